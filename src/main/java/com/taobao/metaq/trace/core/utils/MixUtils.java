package com.taobao.metaq.trace.core.utils;

import java.io.File;
import java.util.Properties;

import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.remoting.common.RemotingUtil;

import com.alibaba.fastjson.JSON;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;

public class MixUtils {

    /**
     * "k=v" lines as properties, or null when they cannot be read.
     */
    public static Properties string2Properties(String str) {
        return MixAll.string2Properties(str);
    }

    /**
     * Null becomes the empty string; any other value, empty included, is returned unchanged.
     */
    public static String replaceNull(String str) {
        return str == null ? "" : str;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String getLocalAddress() {
        return RemotingUtil.getLocalAddress();
    }

    /**
     * The folder of the MetaQ trace logs, ending in a separator.
     */
    public static String getCurrentLogPath() {
        // The folder comes from the pub log's own path, so any subfolder in PUB_TRACE_LOG is kept
        // in it.
        return new File(EagleEye.LOG_ROOT, MetaQTraceConstants.PUB_TRACE_LOG).getParent() + File.separator;
    }
}
