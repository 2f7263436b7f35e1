package com.taobao.metaq.client.util;

import org.apache.rocketmq.common.constant.LoggerName;

import java.util.Arrays;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the JM.LOG.* system properties onto the rocketmq.client.* properties, then returns the
 * slf4j logger of the client's log name, so the properties are set before that logger reads them.
 */
public class MetaClientLoggerUtil {
    private static final String META_CLIENT_LOG_ROOT = "JM.LOG.ROOT";
    private static final String META_CLIENT_LOG_SIZE = "JM.LOG.FILE.SIZE";
    private static final String META_CLIENT_LOG_MAX_INDEX = "JM.LOG.RETAIN.COUNT";
    private static final String META_CLIENT_LOG_LEVEL = "JM.LOG.LEVEL";
    private static final String LOG_SIZE = "client.logFileMaxSize";

    private static final String[] levelArray = {
            "ERROR", "WARN", "INFO", "DEBUG"
    };

    public static Logger getClientLogger() {
        String metaClientLogRoot = System.getProperty(META_CLIENT_LOG_ROOT, System.getProperty("user.home") + "/logs");
        System.setProperty("rocketmq.client.logRoot", metaClientLogRoot);

        String metaClientLogLevel = System.getProperty(META_CLIENT_LOG_LEVEL, "INFO").trim().toUpperCase();
        // Only ERROR, WARN, INFO and DEBUG are accepted after trimming and upper-casing. For
        // example " debug " becomes "DEBUG", and "TRACE" falls back to "INFO".
        if (!Arrays.asList(levelArray).contains(metaClientLogLevel)) {
            metaClientLogLevel = "INFO";
        }
        System.setProperty("rocketmq.client.logLevel", metaClientLogLevel);


        // Falls back to "10" when the retain count is not an integer or is outside 1..100. For
        // example "0" or "abc" becomes "10".
        String metaClientLogMaxIndex = System.getProperty(META_CLIENT_LOG_MAX_INDEX, "10").trim();
        try {
            int maxIndex = Integer.parseInt(metaClientLogMaxIndex);
            if (maxIndex<=0 || maxIndex>100) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            metaClientLogMaxIndex = "10";
        }
        System.setProperty("rocketmq.client.logFileMaxIndex", metaClientLogMaxIndex);

        // The file size is a number of bytes, as the client reads it; other text is ignored.
        String metaClientLogSize = System.getProperty(META_CLIENT_LOG_SIZE, "").trim();
        if (NumberUtils.toInt(metaClientLogSize) > 0) {
            System.setProperty("rocketmq." + LOG_SIZE, metaClientLogSize);
        }

        return LoggerFactory.getLogger(LoggerName.CLIENT_LOGGER_NAME);
    }
}
