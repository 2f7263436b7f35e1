/*
 * Turns second-environment mode on when both its send hook class and its filter class load by name
 * during class initialization. While enabled, getSendMessageHook and getFilterMessageHook hand out
 * fresh instances of those classes. wrapperGroup calls an environment class reflectively to pick a
 * project suffix for consumer groups. Every method checks the enabled flag first and falls back to
 * null or the unchanged group.
 */
package com.taobao.metaq.client.plugin;

import org.apache.rocketmq.client.hook.FilterMessageHook;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.common.MixAll;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * 二环境隔离，完全在代码内部处理，逻辑如下:
 * 1. classpath中存在二环境的hook类时启用，sendMsgHook使用二环境的hook；
 * 2. 消费group按本机所属的二环境project加上后缀；
 */
public class SecondEnvPlugin {
    public static Logger log = MetaClientLoggerUtil.getClientLogger();
    private static boolean enabled = false;
    public final static String SELF = "SELF";

    private static Class sendClass;
    private static Class filterClass;

    static {
        try {
            sendClass = Class.forName("com.taobao.metaq.client.secondenv.SecondSendMessageHook");
            filterClass = Class.forName("com.taobao.metaq.client.secondenv.SecondMessageFilter");
            // Set only after both lookups succeed, so if the filter class is missing, sendClass
            // stays loaded but the mode stays off.
            enabled = true;
            log.warn("enable metaq second enviroment.");
        } catch (ClassNotFoundException e) {
        }
    }

    public static String wrapperGroup(String group) {
        String finalGroup = group;
        if (isEnabled()) {
            try {
                Class clazz = Class.forName("com.taobao.metaq.client.secondenv.SecondEnviroment");
                Method method = clazz.getMethod("getProject", String.class, Boolean.class);
                // The class and methods are looked up on every call, not cached; the project is
                // resolved from the local host address.
                String project = (String)method.invoke(clazz, new Object[] {MixAll.LOCALHOST, true});
                // No project gives "G" the suffix "_SELF", making "G_SELF"; a base project adds
                // nothing; any other project "p" gives "G_p".
                if (null == project) {
                    finalGroup += "_" + SELF;
                } else {
                    method = clazz.getMethod("isBaseProject", String.class);
                    boolean isBase = (boolean)method.invoke(clazz, new Object[] {project});
                    if (!isBase) {
                        finalGroup += "_" + project;
                    }
                }
            } catch (Exception e) {
                // Any reflection failure returns the group unchanged, since the suffix is appended
                // only after both calls succeed.
                log.warn("wrapperGroup never expected", e);
            }
        }
        log.warn("client group is " + finalGroup);
        return finalGroup;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static SendMessageHook getSendMessageHook() {
        try {
            if (!isEnabled()) {
                return null;
            }
            return (SendMessageHook)sendClass.newInstance();
        } catch (Exception e) {
            log.error("getSendMessageHook never expected.", e);
            return null;
        }
    }

    public static FilterMessageHook getFilterMessageHook() {
        try {
            if (!isEnabled()) {
                return null;
            }
            return (FilterMessageHook)filterClass.newInstance();
        } catch (Exception e) {
            log.error("getFilterMessageHook never expected.", e);
            return null;
        }
    }
}
