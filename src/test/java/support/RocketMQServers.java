/*
 * Runs one name server and one broker as child JVMs on loopback, sharing a temp home that holds
 * their logback, ACL and config files. The constructor picks ports and writes broker.conf with the
 * caller's overrides applied last. It then launches the name server, then the broker, and blocks
 * until the master appears in cluster info. get hands every caller the same instance, and
 * startConsumer collects bodies and trace ids into caller lists that await can poll.
 */
package support;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.MetaMessageSelector;
import com.taobao.metaq.client.MetaPushConsumer;

/**
 * A RocketMQ 5.0 name server and broker, each in its own JVM on loopback, started once for the test
 * run and stopped when it ends. Broker settings given as arguments (such as aclEnable=true) are
 * added to its config.
 */
public final class RocketMQServers {
    /**
     * Keys of the single admin account written to plain_acl.yml; clients sign with these when the
     * broker runs with ACL on.
     */
    public static final String ACCESS_KEY = "checker-ak";
    public static final String SECRET_KEY = "checker-sk";
    /**
     * Set only inside the synchronized get, so at most one pair of servers is started per test
     * JVM.
     */
    private static RocketMQServers instance;

    public final String namesrvAddr;
    public final Path home;

    private RocketMQServers(String... brokerSettings) throws Exception {
        home = Files.createTempDirectory("rocketmq");
        Files.createDirectories(home.resolve("conf"));
        for (String name : new String[]{"namesrv", "broker"}) {
            Files.write(home.resolve("conf/logback_" + name + ".xml"), ("<configuration>"
                    + "<appender name=\"out\" class=\"ch.qos.logback.core.ConsoleAppender\"><encoder><pattern>%d %p %m%n</pattern></encoder></appender>"
                    + "<root level=\"WARN\"><appender-ref ref=\"out\"/></root></configuration>").getBytes());
        }
        // with aclEnable=true the broker takes only this admin account
        Files.write(home.resolve("conf/plain_acl.yml"), ("globalWhiteRemoteAddresses: []\naccounts:\n"
                + "- accessKey: " + ACCESS_KEY + "\n  secretKey: " + SECRET_KEY + "\n  admin: true\n").getBytes());
        int namesrvPort = freePort();
        int brokerPort = freePort();
        namesrvAddr = "127.0.0.1:" + namesrvPort;
        Properties broker = new Properties();
        broker.put("brokerClusterName", "TestCluster");
        broker.put("brokerName", "broker-test");
        broker.put("brokerId", "0");
        broker.put("brokerIP1", "127.0.0.1");
        broker.put("namesrvAddr", namesrvAddr);
        broker.put("listenPort", String.valueOf(brokerPort));
        broker.put("storePathRootDir", home.resolve("store").toString());
        broker.put("storePathCommitLog", home.resolve("store/commitlog").toString());
        broker.put("autoCreateTopicEnable", "true");
        broker.put("enablePropertyFilter", "true");
        broker.put("mappedFileSizeCommitLog", String.valueOf(64 * 1024 * 1024));
        // Caller settings are put after the defaults, so they override them. Each is split at its
        // first '=': "a=b=c" gives key a and value b=c, while a setting with no '=' makes
        // substring(0, -1) throw.
        for (String setting : brokerSettings) {
            broker.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        File brokerConf = home.resolve("conf/broker.conf").toFile();
        try (FileWriter out = new FileWriter(brokerConf)) {
            broker.store(out, null);
        }
        Files.write(home.resolve("conf/namesrv.conf"), ("listenPort=" + namesrvPort + "\n").getBytes());

        // The broker's config points at the name server's address, and waitForBroker below blocks
        // until the broker has registered there.
        start("namesrv", "org.apache.rocketmq.namesrv.NamesrvStartup", "-c", home.resolve("conf/namesrv.conf").toString());
        start("broker", "org.apache.rocketmq.broker.BrokerStartup", "-c", brokerConf.getPath());
        waitForBroker();
    }

    private void start(String name, String mainClass, String... args) throws Exception {
        // Class path of the server jars, read from rocketmq.cp under the servers.dir property
        // (default target/servers); trim drops a trailing line break.
        String classPath = new String(Files.readAllBytes(Paths.get(System.getProperty("servers.dir", "target/servers"), "rocketmq.cp"))).trim();
        java.util.List<String> command = Jvm.command(classPath, mainClass, args);
        // Inserted after the command's first element, so the heap limit and home property become
        // elements 1 and 2; the list must be mutable.
        command.addAll(1, java.util.Arrays.asList("-Xmx512m", "-Drocketmq.home.dir=" + home));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(home.resolve(name + ".log").toFile());
        builder.environment().put("ROCKETMQ_HOME", home.toString());
        Process process = builder.start();
        // Nothing else stops the child process; this hook kills it forcibly when the test JVM
        // shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
    }

    /** Waits until the broker has registered and serves topic creation. */
    private void waitForBroker() throws Exception {
        DefaultMQProducer producer = new DefaultMQProducer("servers-check");
        producer.setNamesrvAddr(namesrvAddr);
        producer.start();
        try {
            // Deadline two minutes out; with a 500 ms pause after each failed try, that allows at
            // most about 240 tries.
            long end = System.currentTimeMillis() + 120000;
            while (true) {
                try {
                    // Cluster info is queried with a 3000 ms timeout. Before registration the
                    // broker-test entry is missing, so the chain throws a NullPointerException,
                    // which is caught below like any other failure; key 0L is the brokerId
                    // configured above.
                    if (producer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl()
                            .getBrokerClusterInfo(3000).getBrokerAddrTable().get("broker-test").getBrokerAddrs().get(0L) != null) {
                        return;
                    }
                    throw new IllegalStateException("no master yet");
                } catch (Exception notYet) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("the RocketMQ broker did not start, see " + home, notYet);
                    }
                    Thread.sleep(500);
                }
            }
        } finally {
            producer.shutdown();
        }
    }

    /** Starts the servers for a try, prints the name server address and runs until stopped. */
    public static void main(String[] args) throws Exception {
        System.out.println("name server " + get(args).namesrvAddr);
        Thread.currentThread().join();
    }

    /**
     * Lazily creates the one instance, so settings count only on the first call: a
     * get("aclEnable=true") made after get() returns the same servers without ACL.
     */
    public static synchronized RocketMQServers get(String... brokerSettings) throws Exception {
        if (instance == null) {
            instance = new RocketMQServers(brokerSettings);
        }
        return instance;
    }

    /** Waits up to 30 seconds for what the servers deliver asynchronously. */
    /**
     * Starts the consumer on the topic from its first offset, subscribed by a tag expression or a
     * MetaMessageSelector. It records the body of each message it receives, and the EagleEye trace
     * id seen with it.
     */
    public MetaPushConsumer startConsumer(MetaPushConsumer consumer, String topic, Object selector, List<String> bodies,
                                          List<String> traceIds) throws MQClientException {
        consumer.setNamesrvAddr(namesrvAddr);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        // Any selector that is not a MetaMessageSelector is cast to String as a tag expression, so
        // another type fails with ClassCastException.
        if (selector instanceof MetaMessageSelector) {
            consumer.subscribe(topic, (MetaMessageSelector) selector);
        } else {
            consumer.subscribe(topic, (String) selector);
        }
        // Called from the consumer's threads, possibly for several batches at once, so the lists
        // given should accept concurrent adds. Every batch is reported as consumed, so nothing is
        // redelivered.
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                bodies.add(new String(msg.getBody(), StandardCharsets.UTF_8));
                traceIds.add(String.valueOf(EagleEye.getTraceId()));
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        return consumer;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 checks 100 ms apart, about 30 seconds. It stops as soon as the condition
        // holds and returns quietly on timeout, so the caller must assert afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
    }

    private static int freePort() throws Exception {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                // the broker also listens two below (its VIP channel) and one above (HA)
                if (port > 1024 && free(port - 2) && free(port + 1)) {
                    return port;
                }
            }
        }
    }

    private static boolean free(int port) {
        // Binds and releases at once. Any failure counts as taken, including an out-of-range port:
        // for 65535, port + 1 = 65536 throws, and freePort tries again.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
