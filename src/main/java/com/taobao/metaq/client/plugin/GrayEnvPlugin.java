/*
 * Decides once, while the class loads, whether this host is in a gray environment, and afterwards
 * rewrites names and messages to match. The static block asks an HTTP registry for the local
 * host's tags. A matching tag value stores the topic and group prefixes in shared GrayEnvConstants
 * fields and sets the flag, and the gray consume hook class is then loaded by name. isGrayEnv only
 * reads that flag, and the wrapper methods prepend the prefixes chosen at detection time. Messages
 * are redirected only when EagleEye user data does not mark the current call as online traffic.
 */
package com.taobao.metaq.client.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.message.Message;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.grayenv.GrayEnvConstants;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;
import com.taobao.metaq.trace.core.utils.HttpUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 灰度环境隔离，代码内部修改，逻辑如下:
 * 1. MetaQ client启动时，通过vipserver获取本机的环境tag，属于灰度环境集合时自动切换成灰度环境；
 * 2. getConsumeMessageHook()在MetaQ灰度环境下提供消费时候的hook；
 * 3. wrapperTopic，wrapperGroup，isGrayEnv，wrapperMsg几个方法提供外部接口；
 * 4. wrapperMsg给灰度环境发送的消息打上灰度标记；
 */
public class GrayEnvPlugin {
    public static Logger log = MetaClientLoggerUtil.getClientLogger();
    /**
     * Written only during class initialization; it stays false unless a matching tag was found.
     */
    private static boolean grayEnv = false;

    /**
     * Loaded by name only after detection succeeds; getConsumeMessageHook builds a new instance
     * from it on each call.
     */
    private static Class consumeMessageClass;

    static {
        try {
            if (isGrayEnvIP()) {
                consumeMessageClass = Class.forName("com.taobao.metaq.client.grayenv.GrayEnvConsumeMessageHook");
                grayEnv = true;
                log.warn("Enable MetaQ gray enviroment.");
            }
        } catch (ClassNotFoundException e) {
        }
    }

    private static boolean isGrayEnvIP() {
        try {
            String hostIp = MixAll.LOCALHOST;
            String url = "http://env-registry.example/vipserver/api/armoryNode?action=view&ip=" + hostIp;
            HttpUtils.HttpResult httpResult = HttpUtils.httpGet(url, null, null, "GBK", 3000);
            // A non-200 answer means normal mode; a body that lacks the expected fields throws and
            // is swallowed below with the same result.
            if (httpResult.code != 200) {
                grayEnv = false;
            } else {
                String result = httpResult.content;
                log.info("Get env from vipServer retrun : " + result);
                // The "msg" field holds another JSON document as text, so it is parsed twice:
                // {"msg":"{\"tags\":[...]}"} yields the inner object holding the tags array.
                JSONObject jsonObject = JSON.parseObject(JSON.parseObject(result).get("msg").toString());
                if (null != jsonObject) {  // 接下来判断jsonObject是否是已灰度
                    JSONArray tags = jsonObject.getJSONArray("tags");
                    if (null != tags && tags.size() > 0) {
                        for (int i = 0; i < tags.size(); i++) {
                            JSONObject tag = jsonObject.getJSONArray("tags").getJSONObject(i);
                            // Only the first tag named METAQ_VIPSERVER_TAG whose value is in
                            // envSet switches the mode; a null name throws and is swallowed.
                            if (tag.get("name").equals(GrayEnvConstants.METAQ_VIPSERVER_TAG)) {
                                String value = (String)tag.get("value");
                                if (null != value && GrayEnvConstants.envSet.contains(value)) {
                                    // Both prefixes are looked up by the same tag value, so the
                                    // topic and group prefixes always belong to one environment.
                                    GrayEnvConstants.ENV_TOPIC_PRE = GrayEnvConstants.envTopicPreMap.get(value);
                                    GrayEnvConstants.ENV_GROUP_PRE = GrayEnvConstants.envGroupPreMap.get(value);
                                    grayEnv = true;
                                    log.info("enable gray env : " + value);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception leaves the flag as it was, false at class load, so a failed lookup means
        // normal mode.
        return grayEnv;
    }

    public static ConsumeMessageHook getConsumeMessageHook() {
        try {
            if (!isGrayEnv()) {
                return null;
            }
            // Uses the no-arg constructor; any reflection failure is logged and yields null.
            return (ConsumeMessageHook)consumeMessageClass.newInstance();
        } catch (Exception e) {
            log.error("getConsumeMessageHook never expected.", e);
            return null;
        }
    }

    public static Message wrapperMsg(Message msg) {
        if (isGrayEnv() && null != msg) {
            if (!isOnlineEnv4EagleEye()) { // 只有启用灰度，而且 EagleEye 判断不是线上流量才给 topic 加前缀
                msg.setTopic(GrayEnvConstants.ENV_TOPIC_PRE + msg.getTopic());
                // The user property is written only when it is absent or not "true"; the topic
                // prefix, however, is added on each call.
                String grayEnvTag = msg.getProperty(GrayEnvConstants.GRAY_ENV_TAG);
                if (null == grayEnvTag || (!grayEnvTag.equals("true"))) {
                    msg.putUserProperty(GrayEnvConstants.GRAY_ENV_TAG, "true");
                }
            }
        }
        return msg;
    }

    public static String wrapperTopic(String topic) {
        // Unlike wrapperMsg, this ignores EagleEye traffic marks: in gray mode with prefix "P_",
        // any non-null topic "T" becomes "P_T", and null passes through.
        if (isGrayEnv() && null != topic) {
            topic = GrayEnvConstants.ENV_TOPIC_PRE + topic;
        }
        return topic;
    }

    /**
     * 灰度环境下给group加上环境前缀
     *
     * @param group
     * @return
     */
    public static String wrapperGroup(String group) {
        if (isGrayEnv()) {
            group = GrayEnvConstants.ENV_GROUP_PRE + group;
        }
        log.warn("client group is " + group);
        return group;
    }

    public static boolean isGrayEnv() {
        return grayEnv;
    }

    /**
     * 基于 EagleEye 判断是否为线上流量
     *
     * @return
     */
    private static boolean isOnlineEnv4EagleEye() {
        String t = EagleEye.getUserData("t");
        String ufe = EagleEye.getUserData("ufe");
        // Online traffic means both "t" and "ufe" are blank, or "ufe" is exactly UFE_ONLINE.
        return (StringUtils.isBlank(t) && StringUtils.isBlank(ufe)) || GrayEnvConstants.UFE_ONLINE.equals(ufe);
    }
}
