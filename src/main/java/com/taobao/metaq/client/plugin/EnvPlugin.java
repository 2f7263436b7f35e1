/*
 * Static facade that chooses environment-isolation behavior for a client. Send hooks come only
 * from SecondEnvPlugin, while consume hooks and message and topic wrapping come only from
 * GrayEnvPlugin. Group naming goes to whichever mode applies, and gray mode takes precedence.
 * Every method only reads flags that the two plugins set in their static initializers, so the
 * first call triggers their detection and later calls are cheap. Outside both modes, hooks are
 * null and names and messages come back unchanged.
 */
package com.taobao.metaq.client.plugin;

import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.common.message.Message;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import org.slf4j.Logger;

public class EnvPlugin {
    public static Logger log = MetaClientLoggerUtil.getClientLogger();

    public static SendMessageHook getEnvSendMessageHook() {
        if (SecondEnvPlugin.isEnabled()) {
            SendMessageHook secondSendMessageHook = SecondEnvPlugin.getSendMessageHook();
            if (null != secondSendMessageHook) {
                return secondSendMessageHook;
            }
        }
        // Null tells the caller to register no send hook; it also comes back when the plugin is
        // enabled but creating the hook failed.
        return null;
    }

    public static ConsumeMessageHook getEnvConsumeMessageHook() {
        if (GrayEnvPlugin.isGrayEnv()) {
            ConsumeMessageHook consumeMessageHook = GrayEnvPlugin.getConsumeMessageHook();
            if (null != consumeMessageHook) {
                return consumeMessageHook;
            }
        }
        return null;
    }

    public static Message wrapperMsg(Message msg) {
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperMsg(msg);
        }
        return msg;
    }

    /**
     * 包裹topic，加上环境隔离信息，外网环境的topic保持不变，如果是灰度环境，topic前面会加上GrayEnvConstants.ENV_TOPIC_PRE
     *
     * @param topic
     * @return 返回经过修改后的topic
     */
    public static String wrapperTopic(String topic) {
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperTopic(topic);
        }
        return topic;
    }

    /**
     * 包裹group，加上环境隔离信息，如果是灰度环境，group前面会加上GrayEnvConstants.ENV_GROUP_PRE，否则交由SecondEnvPlugin处理
     *
     * @param group
     * @return返回经过修改后的group
     */
    public static String wrapperGroup(String group) {
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperGroup(group);
        }
        // Reached whenever gray mode is off; SecondEnvPlugin returns the group unchanged when it
        // is not enabled, so "G" stays "G" outside both modes.
        return SecondEnvPlugin.wrapperGroup(group);
    }

    /**
     * 判断是否是灰度环境，如果是，第一次调用时会连接vip server来动态获取环境tag信息
     *
     * @return 如果是灰度环境返回true, 外网环境返回false
     */
    public static boolean isGrayEnv() {
        return GrayEnvPlugin.isGrayEnv();
    }
}
