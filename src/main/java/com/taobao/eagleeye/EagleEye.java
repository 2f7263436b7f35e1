package com.taobao.eagleeye;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

/**
 * Request tracing: a trace context bound to the thread, its rpc log line written when the trace
 * ends, business trace loggers, and EagleEye's own log, all under the log root (the system property
 * {@code eagleeye.log.dir}, default {@code ~/logs}).
 */
public final class EagleEye {
    public static final String LOG_ROOT = System.getProperty("eagleeye.log.dir",
            System.getProperty("user.home") + File.separator + "logs");
    public static final String CLASS_LOCATION = classLocation();
    private static final char RPC_LOG_DELIMITER = '|';
    private static final EagleEyeAppender SELF_LOG = new EagleEyeRollingFileAppender(
            new File(LOG_ROOT, "eagleeye/eagleeye-self.log").getPath(), 200L * 1024 * 1024, 1);
    private static final EagleEyeAppender RPC_LOG = new EagleEyeRollingFileAppender(
            new File(LOG_ROOT, "eagleeye/eagleeye.log").getPath(), 300L * 1024 * 1024, 3);

    static volatile boolean userDataEnabled = true;
    static volatile boolean clusterTestEnabled = true;
    static volatile boolean contextDumpEnabled = false;
    private static volatile boolean bizOff = false;
    private static volatile boolean rpcOff = false;
    private static volatile int samplingInterval = 1;

    private EagleEye() {
    }

    private static String classLocation() {
        try {
            return EagleEye.class.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Binds a new context to this thread: a blank trace id is generated, a blank rpc id is "0".
     */
    public static void startTrace(String traceId, String rpcId, String url) {
        RpcContext_inner ctx = new RpcContext_inner(EagleEyeCoreUtils.isBlank(traceId) ? generateTraceId(null) : traceId,
                EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId);
        ctx.traceName = url;
        RpcContext_inner.set(ctx);
    }

    /**
     * Writes the trace's rpc log line (unless rpc logs are off or the trace is not sampled) and
     * unbinds the context: trace id, start time, type, name, result code, cost, rpc id, user data.
     */
    public static void endTrace(String resultCode, int type) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        RpcContext_inner.set(null);
        if (rpcOff || !isSampled(ctx.traceId)) {
            return;
        }
        char d = RPC_LOG_DELIMITER;
        String userData = ctx.exportPrintableUserData();
        RPC_LOG.append(new StringBuilder(256).append(ctx.traceId).append(d).append(ctx.startTime).append(d).append(type)
                .append(d).append(ctx.traceName).append(d).append(resultCode).append(d)
                .append(System.currentTimeMillis() - ctx.startTime).append(d).append(ctx.rpcId).append(d)
                .append(userData == null ? "" : userData).append('\n').toString());
    }

    /**
     * With an interval x in [2, 9999], one trace in x is sampled, chosen by its id; otherwise all are.
     */
    static boolean isSampled(String traceId) {
        int interval = samplingInterval;
        return interval < 2 || (traceId.hashCode() & 0x7fffffff) % interval == 0;
    }

    public static RpcContext_inner getRpcContext() {
        return RpcContext_inner.get();
    }

    public static String getTraceId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.traceId;
    }

    public static String getRpcId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.rpcId;
    }

    public static String getUserData(String key) {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.getUserData(key);
    }

    public static void putUserData(String key, String value) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.putUserData(key, value);
        }
    }

    public static void traceName(String name, String appName) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.traceName = name;
        }
    }

    public static String generateTraceId(String ip) {
        return TraceIdGenerator.generate(ip);
    }

    /**
     * One child level under rpcId, numbered 1 to 1000 from the key: the same key gives the same child.
     */
    public static String generateMulticastRpcId(String rpcId, String key) {
        int child = (key == null ? 0 : key.hashCode() & 0x7fffffff) % 1000 + 1;
        return (EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId) + "." + child;
    }

    public static void selfLog(String log) {
        SELF_LOG.append("[" + new Timestamp(System.currentTimeMillis()) + "] " + log + "\n");
    }

    public static void selfLog(String log, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        selfLog(log + "\n" + trace);
    }

    public static void dumpImportant(String type, String url, Map<String, String[]> params) {
        StringBuilder sb = new StringBuilder("[dump] ").append(type).append(' ').append(url);
        if (params != null) {
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                sb.append(' ').append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
            }
        }
        selfLog(sb.toString());
    }

    public static boolean isUserDataEnabled() {
        return userDataEnabled;
    }

    public static boolean isClusterTestEnabled() {
        return clusterTestEnabled;
    }

    public static boolean isContextDumpEnabled() {
        return contextDumpEnabled;
    }

    public static boolean isBizOff() {
        return bizOff;
    }

    public static void turnBizOff() {
        bizOff = true;
    }

    public static void turnBizOn() {
        bizOff = false;
    }

    public static boolean isRpcOff() {
        return rpcOff;
    }

    public static void turnRpcOff() {
        rpcOff = true;
    }

    public static void turnRpcOn() {
        rpcOff = false;
    }

    public static int getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Values in [2, 9999] sample one trace in x; any other value samples all (stored as 1).
     */
    public static void setSamplingInterval(int interval) {
        samplingInterval = interval >= 2 && interval <= 9999 ? interval : 1;
    }

    /**
     * The business trace loggers built so far, one "name=file" line each.
     */
    public static String exportIndexes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TraceLogger> entry : TraceLogger.LOGGERS.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue().appender).append("\r\n");
        }
        return sb.toString();
    }

    public static TraceLogger.Builder traceLoggerBuilder(String name) {
        return new TraceLogger.Builder(name);
    }
}
