package com.taobao.eagleeye;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A business trace log: each entry is one line of the trace id, rpc id, log type, service, method
 * and content, joined by the entry delimiter, in a rolling file under the EagleEye log root.
 */
public class TraceLogger {
    static final Map<String, TraceLogger> LOGGERS = new ConcurrentHashMap<String, TraceLogger>();

    private final char delimiter;
    final EagleEyeAppender appender;

    private TraceLogger(char delimiter, EagleEyeAppender appender) {
        this.delimiter = delimiter;
        this.appender = appender;
    }

    public Entry traceWithContext(String traceId, String rpcId, int logType, String service, String method) {
        return new Entry(new StringBuilder(256).append(traceId).append(delimiter).append(rpcId).append(delimiter)
                .append(logType).append(delimiter).append(service).append(delimiter).append(method).append(delimiter));
    }

    public class Entry {
        private final StringBuilder line;

        private Entry(StringBuilder line) {
            this.line = line;
        }

        /**
         * Writes the entry with this content as one line, unless biz logs are turned off.
         */
        public void logLine(String content) {
            if (!EagleEye.isBizOff()) {
                appender.append(line.append(content).append('\n').toString());
            }
        }
    }

    public static class Builder {
        private final String name;
        private char entryDelimiter = '|';
        private String baseLogFilePath;
        private long maxFileSizeMB = 200;
        private int maxBackupIndex = 5;

        Builder(String name) {
            this.name = name;
            this.baseLogFilePath = name + ".log";
        }

        public Builder entryDelimiter(char entryDelimiter) {
            this.entryDelimiter = entryDelimiter;
            return this;
        }

        /**
         * The log file, relative to the EagleEye log root.
         */
        public Builder baseLogFilePath(String baseLogFilePath) {
            this.baseLogFilePath = baseLogFilePath;
            return this;
        }

        public Builder maxFileSizeMB(long maxFileSizeMB) {
            this.maxFileSizeMB = maxFileSizeMB;
            return this;
        }

        public Builder maxBackupIndex(int maxBackupIndex) {
            this.maxBackupIndex = maxBackupIndex;
            return this;
        }

        /**
         * One logger per name: a second build of the same name returns the first.
         */
        public TraceLogger buildSingleton() {
            return LOGGERS.computeIfAbsent(name, n -> new TraceLogger(entryDelimiter, new EagleEyeRollingFileAppender(
                    new File(EagleEye.LOG_ROOT, baseLogFilePath).getPath(), maxFileSizeMB * 1024 * 1024, maxBackupIndex)));
        }
    }
}
