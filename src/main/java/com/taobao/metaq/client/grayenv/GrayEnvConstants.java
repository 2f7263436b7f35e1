/*
 * Constants shared by the gray and yace environment code. They cover the message property that
 * marks gray traffic, default topic and group prefixes, and two tables that map each environment
 * name to its topic prefix and group prefix. envSet and both maps hold the same 16 keys. Each
 * "metaq-mabN" key maps to a Gray_Test_mbN_ prefix, and each "metaq-mabN-yace" key maps to a
 * Yace_Test_mbN_ prefix. ENV_TOPIC_PRE and ENV_GROUP_PRE are the only mutable members, and both
 * start empty.
 */
package com.taobao.metaq.client.grayenv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GrayEnvConstants {
    /**
     * Message property key; GrayEnvConsumeMessageHook acts only on messages where its value is
     * exactly "true".
     */
    public static final String GRAY_ENV_TAG = "grayEnvTag";
    /**
     * UFE_ONLINE is the EagleEye "ufe" value of online traffic; METAQ_VIPSERVER_TAG is the registry
     * tag that names a host's environment.
     */
    public static final String UFE_ONLINE = "A6";
    /**
     * Fourteen characters long, as is every topic prefix in envTopicPreMap. So cutting this length
     * off a topic removes any of them, e.g. "Gray_Test_mb2_Orders" becomes "Orders".
     */
    public static final String GRAY_TOPIC_PRE = "Gray_Test_mb5_";
    /**
     * Twenty characters long, the same as every group prefix in envGroupPreMap.
     */
    public static final String GRAY_GROUP_PRE = "Gray_Test_mb5_Group_";
    public static final String YACE_TOPIC_PRE = "Yace_Test_mb5_";
    public static final String YACE_GROUP_PRE = "Yace_Test_mb5_Group_";


    public static final String METAQ_VIPSERVER_TAG = "metaq.vipserver-tag";
    /**
     * Public, non-final and empty at load time, unlike the constants above; any code may reassign
     * both of these.
     */
    public static String ENV_TOPIC_PRE = "";
    public static String ENV_GROUP_PRE = "";

    /**
     * Double-brace initialisation: an anonymous HashSet subclass fills itself in an instance
     * initializer. It holds 16 names, 8 gray and 8 "-yace".
     */
    public static final Set<String> envSet = new HashSet<String>() {
        {
            add("metaq-mab1");
            add("metaq-mab2");
            add("metaq-mab3");
            add("metaq-mab4");
            add("metaq-mab5");
            add("metaq-mab6");
            add("metaq-mab7");
            add("metaq-mab8");
            add("metaq-mab1-yace");
            add("metaq-mab2-yace");
            add("metaq-mab3-yace");
            add("metaq-mab4-yace");
            add("metaq-mab5-yace");
            add("metaq-mab6-yace");
            add("metaq-mab7-yace");
            add("metaq-mab8-yace");
        }
    };

    /**
     * Looking up a name outside envSet returns null, so callers must handle a missing prefix.
     */
    public static final Map<String, String> envTopicPreMap = new HashMap<String, String>() {
        {
            put("metaq-mab1", "Gray_Test_mb1_");
            put("metaq-mab2", "Gray_Test_mb2_");
            put("metaq-mab3", "Gray_Test_mb3_");
            put("metaq-mab4", "Gray_Test_mb4_");
            put("metaq-mab5", "Gray_Test_mb5_");
            put("metaq-mab6", "Gray_Test_mb6_");
            put("metaq-mab7", "Gray_Test_mb7_");
            put("metaq-mab8", "Gray_Test_mb8_");
            put("metaq-mab1-yace", "Yace_Test_mb1_");
            put("metaq-mab2-yace", "Yace_Test_mb2_");
            put("metaq-mab3-yace", "Yace_Test_mb3_");
            put("metaq-mab4-yace", "Yace_Test_mb4_");
            put("metaq-mab5-yace", "Yace_Test_mb5_");
            put("metaq-mab6-yace", "Yace_Test_mb6_");
            put("metaq-mab7-yace", "Yace_Test_mb7_");
            put("metaq-mab8-yace", "Yace_Test_mb8_");
        }
    };

    /**
     * Same keys as envTopicPreMap; each value is the topic prefix with "Group_" appended.
     */
    public static final Map<String, String> envGroupPreMap = new HashMap<String, String>() {
        {
            put("metaq-mab1", "Gray_Test_mb1_Group_");
            put("metaq-mab2", "Gray_Test_mb2_Group_");
            put("metaq-mab3", "Gray_Test_mb3_Group_");
            put("metaq-mab4", "Gray_Test_mb4_Group_");
            put("metaq-mab5", "Gray_Test_mb5_Group_");
            put("metaq-mab6", "Gray_Test_mb6_Group_");
            put("metaq-mab7", "Gray_Test_mb7_Group_");
            put("metaq-mab8", "Gray_Test_mb8_Group_");
            put("metaq-mab1-yace", "Yace_Test_mb1_Group_");
            put("metaq-mab2-yace", "Yace_Test_mb2_Group_");
            put("metaq-mab3-yace", "Yace_Test_mb3_Group_");
            put("metaq-mab4-yace", "Yace_Test_mb4_Group_");
            put("metaq-mab5-yace", "Yace_Test_mb5_Group_");
            put("metaq-mab6-yace", "Yace_Test_mb6_Group_");
            put("metaq-mab7-yace", "Yace_Test_mb7_Group_");
            put("metaq-mab8-yace", "Yace_Test_mb8_Group_");
        }
    };

}
