/*
 * Shared constants for the trace logging: logger names and log file paths, the three separator
 * characters, the stage labels written with each entry, and the config keys, group and timeout
 * used to read the trace switch. All are implicitly public static final, and MetaQTraceLogUtils
 * implements the interface to use them unqualified.
 */
package com.taobao.metaq.trace.core.common;

public interface MetaQTraceConstants {
    String PUB_TRACE_LOG_NAME = "pubTraceLog";
    String SUB_TRACE_LOG_NAME = "subTraceLog";
    String PUB_TRACE_LOG = "metaq/mqtrace/" + PUB_TRACE_LOG_NAME + ".log";
    String SUB_TRACE_LOG = "metaq/mqtrace/" + SUB_TRACE_LOG_NAME + ".log";
    String DEFAULT_CHARSET = "UTF-8";
    String TRACE_ID_KEY = "eagleTraceId";
    String RPC_ID_KEY = "eagleRpcId";
    String USER_DATA_KEY = "eagleData";
    /**
     * CONTENT_SPLITOR separates the fields of one trace line, FIELD_SPLITOR is given to both
     * logger builders as the entry delimiter, and PROPS_FIELD_SPLITOR separates the key=value
     * pairs of message properties.
     */
    char CONTENT_SPLITOR = (char) 1;
    char FIELD_SPLITOR = (char) 2;
    char PROPS_FIELD_SPLITOR = (char) 3;
    String APP_NAME = "METAQ";
    String SUB_BEFORE = "subBefore";
    String SUB_AFTER = "subAfter";
    String PUB_AFTER = "pubAfter";
    String DIAMOND_TRACE_LOG_SWITCH = "traceLogSwitch";
    String DIAMOND_MQTRACE_APP_LIST_DATAID_OLD = "mqtrace.app.list";
    String DIAMOND_MQTRACE_APP_LIST_DATAID = "mqtrace.app.lists";
    String DIAMOND_MQTRACE_APP_LIST_DATAID_NEW = "mqtrace.app.lists.new";
    String DIAMOND_MQTRACE_APP_PUBPATH_DATAID = "mqtrace.app.pubpath.lists";
    String DIAMOND_MQTRACE_APP_SUBPATH_DATAID = "mqtrace.app.subpath.lists";
    String DIAMOND_GROUP = "MQ_TRACE";
    /**
     * Passed as the timeout of the initial config fetch in the static initializer of
     * MetaQTraceLogUtils.
     */
    long DIAMOND_TIMEOUT = 3000;
    String NEW_LINE = "\r\n";
    /**
     * A regular expression with the pipe escaped, so String.split with it splits on a literal '|'.
     */
    String TAG_SPLITOR = "\\|";
    String PATH_SPLITOR = "=";
    String DEAULT_PATH = "/home/admin/logs/metaq/mqtrace/";
    String NEW_TAG_SPLITOR = "^";


}
