/*
 * Holds settings read from JVM system properties when the class is first loaded, each falling back
 * to a fixed default when its property is absent.
 */
package client;

import org.apache.rocketmq.remoting.common.RemotingUtil;

public class ConfigUtils {

    public static String server = System.getProperty("server", RemotingUtil.getLocalAddress() + ":" + 9092);
    public static String topic = System.getProperty("topic", "test");
    public static String cid = System.getProperty("cid", "CID-test");
    public static boolean autoCommit = Boolean.valueOf(System.getProperty("commit", "false"));
    /**
     * -1 is the default when no partition property is set; a non-numeric value makes
     * Integer.valueOf throw during class loading.
     */
    public static int partition = Integer.valueOf(System.getProperty("partition", "-1"));
    public static int offset = Integer.valueOf(System.getProperty("kafka.offset", "0"));
    public static int num = Integer.valueOf(System.getProperty("kafka.num", "10"));

}
