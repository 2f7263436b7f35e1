/*
 * Writes per-message trace lines for publishing and consuming to two rolling trace loggers, gated
 * by a switch that a config listener can change at run time. A static initializer registers the
 * listener and then fetches the current config once, and both feed setTraceLogSwitch, which
 * updates the volatile flags and adds to the group sets shared with sending and consuming threads.
 * pubAfterTraceLog writes one line for the first bean after a send, while traceBeforeSubMessages
 * and traceAfterSubMessages write one line per bean around consumption. Each joins its fields with
 * CONTENT_SPLITOR and tags the line with the bean's trace id and an RPC id.
 */
package com.taobao.metaq.trace.core.common;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.TraceLogger;
import com.taobao.metaq.trace.core.utils.MixUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class MetaQTraceLogUtils implements MetaQTraceConstants {
    /**
     * Both loggers are built once at class load, roll at 200 MB per file and keep five backups.
     */
    public static final TraceLogger subTraceLog = EagleEye.traceLoggerBuilder(SUB_TRACE_LOG_NAME)
            .entryDelimiter(FIELD_SPLITOR).baseLogFilePath(SUB_TRACE_LOG).maxFileSizeMB(200L)
            .maxBackupIndex(5).buildSingleton();
    public static final TraceLogger pubTraceLog = EagleEye.traceLoggerBuilder(PUB_TRACE_LOG_NAME)
            .entryDelimiter(FIELD_SPLITOR).baseLogFilePath(PUB_TRACE_LOG).maxFileSizeMB(200L)
            .maxBackupIndex(5).buildSingleton();
    /**
     * These are volatile, and the sets concurrent, because the config listener thread rewrites
     * them while sending and consuming threads read them.
     */
    private static volatile boolean traceLogOn = true;
    /**
     * Groups still logged while traceLogOn is false; this class only adds to the set and never
     * removes, so a listed group stays listed across later config pushes.
     */
    private static volatile Set<String> groups = ConcurrentHashMap.newKeySet();

    private static volatile boolean eagleEyeTraceOn = true;
    /**
     * Whitelist read by isEagleEyeTraceOn; like groups, it only grows.
     */
    private static volatile Set<String> eagleEyeTraceGroupWl = ConcurrentHashMap.newKeySet();

    static {
        // An IOException from the initial fetch is swallowed, so logging stays on by default; the
        // listener, registered first, still takes later pushes.
        try {
            Diamond.addListener(DIAMOND_TRACE_LOG_SWITCH, DIAMOND_GROUP, new ManagerListenerAdapter() {
                @Override
                public void receiveConfigInfo(final String configInfo) {
                    MetaQTraceLogUtils.setTraceLogSwitch(configInfo);
                }
            });

            // A null or blank result leaves every flag at its default of on, since
            // setTraceLogSwitch ignores blank input.
            String configInfo = Diamond.getConfig(DIAMOND_TRACE_LOG_SWITCH, DIAMOND_GROUP, DIAMOND_TIMEOUT);
            setTraceLogSwitch(configInfo);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the keys switch, groups, eagleEyeTraceOn and eagleEyeTraceGroupWl from the parsed
     * properties; a missing or blank key leaves the current value. Example: a config whose switch
     * is false and whose groups is g1,g2 turns logging off except for groups g1 and g2.
     */
    private static void setTraceLogSwitch(final String configInfo) {
        if (StringUtils.isNotBlank(configInfo)) {
            Properties props = MixUtils.string2Properties(configInfo.trim());
            String tmp = (String) props.get("switch");
            if (StringUtils.isNotBlank(tmp)) {
                // Boolean.valueOf yields true only for "true" in any case, so any other text, such
                // as "yes" or "1", turns logging off.
                traceLogOn = Boolean.valueOf(tmp);
            }

            // Groups are read only while the switch is off; a push that turns it on leaves the set
            // as it was, and isTraceLogOn(group) then returns true without consulting it.
            if (!traceLogOn) {
                tmp = (String) props.get("groups");
                if (StringUtils.isNotBlank(tmp)) {
                    // Parts keep any spaces around the commas, and isTraceLogOn matches group
                    // names exactly.
                    String[] groupArr = tmp.trim().split(",");
                    groups.addAll(Arrays.asList(groupArr));
                }
            }

            tmp = props.getProperty("eagleEyeTraceOn");
            if (StringUtils.isNotBlank(tmp)) {
                eagleEyeTraceOn = Boolean.valueOf(tmp);
            }

            tmp = props.getProperty("eagleEyeTraceGroupWl");
            String[] groupArr;
            if (StringUtils.isNotBlank(tmp)) {
                if ((groupArr = tmp.trim().split(",")) != null) {
                    eagleEyeTraceGroupWl.addAll(Arrays.asList(groupArr));
                }

            }
        }
    }

    public static boolean isTraceLogOn() {
        return traceLogOn;
    }

    /**
     * When traceLogOn is true this short-circuits; otherwise the concurrent key set is queried,
     * and it rejects a null group with a NullPointerException.
     */
    public static boolean isTraceLogOn(String group) {
        return traceLogOn || groups.contains(group);
    }

    /**
     * Same rule for the EagleEye flag and its whitelist.
     */
    public static boolean isEagleEyeTraceOn(String group) {
        return eagleEyeTraceOn || eagleEyeTraceGroupWl.contains(group);
    }

    /**
     * Only the first trace bean is logged, so the context must hold at least one bean. The line
     * has 24 fields, from group and topic through hosts, broker position, cost, outcome and
     * properties to region and message type.
     */
    public static void pubAfterTraceLog(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            MetaQTraceBean traceBean = ctx.getTraceBeans().get(0);
            StringBuilder sb = new StringBuilder(256);
            sb.append(ctx.getGroup()).append(CONTENT_SPLITOR)
                    .append(traceBean.getTopic()).append(CONTENT_SPLITOR)
                    .append(traceBean.getMsgId()).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getOriginMsgId())).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getTags())).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getKeys())).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getBuyerId())).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getTransferFlag())).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(traceBean.getCorrectionFlag())).append(CONTENT_SPLITOR)
                    .append(traceBean.getBodyLength()).append(CONTENT_SPLITOR)
                    .append(traceBean.getClientHost()).append(CONTENT_SPLITOR)
                    .append(traceBean.getBornHost()).append(CONTENT_SPLITOR)
                    .append(traceBean.getStoreHost()).append(CONTENT_SPLITOR)
                    .append(traceBean.getBrokerName()).append(CONTENT_SPLITOR)
                    .append(traceBean.getQueueId()).append(CONTENT_SPLITOR)
                    .append(traceBean.getOffset()).append(CONTENT_SPLITOR)
                    .append(ctx.getCostTime()).append(CONTENT_SPLITOR)
                    .append(ctx.isSuccess()).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(ctx.getStatus())).append(CONTENT_SPLITOR)
                    .append(ctx.getResultCode()).append(CONTENT_SPLITOR)
                    .append(MixUtils.replaceNull(ctx.getErrorMsg())).append(CONTENT_SPLITOR)
                    .append(printProps(traceBean.getProps())).append(CONTENT_SPLITOR)
                    .append(ctx.getRegionId()).append(CONTENT_SPLITOR)
                    .append(traceBean.getMsgType());
            String traceId = traceBean.getTraceId();
            String rpcId = traceBean.getRpcId();
            // Cluster-test contexts are logged with type 1, all others with 0.
            int logType = ctx.isClusterTest() ? 1 : 0;
            // MetaQType.METAQ.toString() gives the enum name METAQ, the same text as APP_NAME used
            // by the consume-side lines.
            pubTraceLog.traceWithContext(traceId, rpcId, logType, MetaQType.METAQ.toString(), PUB_AFTER).logLine(sb.toString());
        }
    }

    /**
     * Writes one line of 20 fields per bean before consumption, adding the request id, store time
     * and retry count that the publish line lacks.
     */
    public static void traceBeforeSubMessages(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            StringBuilder sb = new StringBuilder(256);
            for (MetaQTraceBean traceBean : ctx.getTraceBeans()) {
                // The builder is shared across beans, so it is emptied at the start of each pass;
                // without this each line would also carry all earlier lines.
                sb.delete(0, sb.length());
                sb.append(ctx.getGroup()).append(CONTENT_SPLITOR)
                        .append(traceBean.getTopic()).append(CONTENT_SPLITOR)
                        .append(traceBean.getMsgId()).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getOriginMsgId())).append(CONTENT_SPLITOR)
                        .append(ctx.getRequestId()).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getTags())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getKeys())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getBuyerId())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getTransferFlag())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getCorrectionFlag())).append(CONTENT_SPLITOR)
                        .append(traceBean.getBodyLength()).append(CONTENT_SPLITOR)
                        .append(traceBean.getClientHost()).append(CONTENT_SPLITOR)
                        .append(traceBean.getBornHost()).append(CONTENT_SPLITOR)
                        .append(traceBean.getStoreHost()).append(CONTENT_SPLITOR)
                        .append(traceBean.getStoreTime()).append(CONTENT_SPLITOR)
                        .append(traceBean.getBrokerName()).append(CONTENT_SPLITOR)
                        .append(traceBean.getQueueId()).append(CONTENT_SPLITOR)
                        .append(traceBean.getOffset()).append(CONTENT_SPLITOR)
                        .append(traceBean.getRetryTimes()).append(CONTENT_SPLITOR)
                        .append(ctx.getRegionId());
                String traceId = traceBean.getTraceId();
                String rpcId = traceBean.getRpcId();
                // Each bean's RPC id is derived by EagleEye.generateMulticastRpcId from the bean's
                // own rpc id and the text of its store host, so the store host must be non-null
                // here.
                String newRpcId = EagleEye.generateMulticastRpcId(rpcId, traceBean.getStoreHost().toString());
                int logType = ctx.isClusterTest() ? 1 : 0;
                subTraceLog.traceWithContext(traceId, newRpcId, logType, MetaQTraceConstants.APP_NAME, MetaQTraceConstants.SUB_BEFORE).logLine(sb.toString());
            }
        }
    }

    /**
     * Writes one line of 12 fields per bean after consumption; cost, success, status, result code
     * and error message come from the context, so every bean in the batch shares them.
     */
    public static void traceAfterSubMessages(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            StringBuilder sb = new StringBuilder(256);
            for (MetaQTraceBean traceBean : ctx.getTraceBeans()) {
                sb.delete(0, sb.length());
                sb.append(ctx.getGroup()).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getTopic())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(traceBean.getMsgId())).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(ctx.getRequestId())).append(CONTENT_SPLITOR)
                        .append(traceBean.getClientHost()).append(CONTENT_SPLITOR)
                        .append(ctx.getCostTime()).append(CONTENT_SPLITOR)
                        .append(ctx.isSuccess()).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(ctx.getStatus())).append(CONTENT_SPLITOR)
                        .append(ctx.getResultCode()).append(CONTENT_SPLITOR)
                        .append(MixUtils.replaceNull(ctx.getErrorMsg())).append(CONTENT_SPLITOR)
                        .append(printProps(traceBean.getProps())).append(CONTENT_SPLITOR)
                        .append(ctx.getRegionId());
                String traceId = traceBean.getTraceId();
                String rpcId = traceBean.getRpcId();
                // Derived from the same inputs as in traceBeforeSubMessages, the bean's rpc id and
                // store host.
                String newRpcId = EagleEye.generateMulticastRpcId(rpcId, traceBean.getStoreHost().toString());
                int logType = ctx.isClusterTest() ? 1 : 0;
                subTraceLog.traceWithContext(traceId, newRpcId, logType, MetaQTraceConstants.APP_NAME, SUB_AFTER).logLine(sb.toString());
            }
        }
    }

    /**
     * Joins the properties as key=value pairs in the map's iteration order and returns an empty
     * string for a null or empty map. Example: a map iterating a=1 then b=2 gives "a=1",
     * PROPS_FIELD_SPLITOR, then "b=2"; a null value prints as "null".
     */
    private static String printProps(final Map<String, String> props) {
        if (props == null || props.isEmpty()) {
            return StringUtils.EMPTY;
        }

        StringBuilder sb = new StringBuilder(256);
        char splitor = 0;
        boolean isFirst = true;
        for (String key : props.keySet()) {
            // The separator goes before every pair except the first, so none trails the last pair.
            if (!isFirst) {
                splitor = PROPS_FIELD_SPLITOR;
                sb.append(splitor);
            }
            sb.append(key).append("=").append(props.get(key));
            isFirst = false;
        }

        return sb.toString();
    }
}
