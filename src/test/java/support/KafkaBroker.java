/*
 * Starts a single-node Kafka broker, which also acts as its own controller, in a separate process
 * for tests that need a real broker. The constructor picks free ports and writes the server and
 * logging properties into a temporary folder. It then formats storage with the cluster id and a
 * SCRAM credential, launches the server and blocks until an admin client can see a node. get()
 * builds the broker once per test JVM and returns the same one on later calls. The instance
 * methods create topics, produce records, build consumers and commit group offsets, all over the
 * plaintext listener.
 */
package support;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;

/**
 * A KRaft Kafka 3.6 broker in its own JVM on loopback, started once for the whole test run and
 * stopped when it ends. Its listeners PLAINTEXT, SASL_PLAINTEXT and SASL_SSL each take PLAIN and
 * SCRAM-SHA-256 for the user {@link #USER}; the SSL keystore is signed by the CA of the shipped
 * client truststore.
 */
public final class KafkaBroker {
    public static final String USER = "checker";
    public static final String PASSWORD = "checker-secret";
    private static final String CLUSTER_ID = "q1Sh-9_ISia_zwGINzRvyQ";
    /**
     * Set once by get(), under the class lock.
     */
    private static KafkaBroker instance;

    public final int plaintextPort;
    public final int saslPlaintextPort;
    public final int saslSslPort;
    /**
     * Temporary folder holding the keystore copy, configs, storage logs and the output of the
     * format and server processes.
     */
    public final Path dir;

    private KafkaBroker() throws Exception {
        dir = Files.createTempDirectory("kafka-broker");
        plaintextPort = freePort();
        saslPlaintextPort = freePort();
        saslSslPort = freePort();
        int controllerPort = freePort();
        // The keystore ships as a class path resource and is copied so the broker, a separate
        // process, can read it by path.
        File keystore = dir.resolve("broker.keystore.jks").toFile();
        try (InputStream in = KafkaBroker.class.getResourceAsStream("/kafka.broker.keystore.jks")) {
            Files.copy(in, keystore.toPath());
        }
        Properties config = new Properties();
        config.put("process.roles", "broker,controller");
        config.put("node.id", "1");
        // This node is the only voter, reached on its controller port.
        config.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        config.put("controller.listener.names", "CONTROLLER");
        // Internal traffic uses the plaintext listener, so no credentials are needed between the
        // broker and itself.
        config.put("inter.broker.listener.name", "PLAINTEXT");
        config.put("listeners", "PLAINTEXT://127.0.0.1:" + plaintextPort + ",SASL_PLAINTEXT://127.0.0.1:"
                + saslPlaintextPort + ",SASL_SSL://127.0.0.1:" + saslSslPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        config.put("listener.security.protocol.map",
                "PLAINTEXT:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT,SASL_SSL:SASL_SSL,CONTROLLER:PLAINTEXT");
        config.put("sasl.enabled.mechanisms", "PLAIN,SCRAM-SHA-256");
        for (String listener : new String[]{"sasl_plaintext", "sasl_ssl"}) {
            // PLAIN users are listed inline in each listener's JAAS line; the SCRAM login module
            // takes none, because its credential is stored by the format step below.
            config.put("listener.name." + listener + ".plain.sasl.jaas.config",
                    "org.apache.kafka.common.security.plain.PlainLoginModule required user_" + USER + "=\"" + PASSWORD + "\";");
            config.put("listener.name." + listener + ".scram-sha-256.sasl.jaas.config",
                    "org.apache.kafka.common.security.scram.ScramLoginModule required;");
        }
        config.put("ssl.keystore.location", keystore.getPath());
        config.put("ssl.keystore.password", "KafkaOnsBroker");
        config.put("ssl.key.password", "KafkaOnsBroker");
        config.put("log.dirs", dir.resolve("logs").toString());
        // There is only one node, so internal topics must use replication factor 1 or creating
        // them would fail.
        config.put("offsets.topic.replication.factor", "1");
        config.put("offsets.topic.num.partitions", "1");
        config.put("transaction.state.log.replication.factor", "1");
        config.put("transaction.state.log.min.isr", "1");
        // No delay before the first group rebalance, so consumers in tests get partitions at once.
        config.put("group.initial.rebalance.delay.ms", "0");
        File serverProperties = dir.resolve("server.properties").toFile();
        try (FileWriter out = new FileWriter(serverProperties)) {
            config.store(out, null);
        }
        Files.write(dir.resolve("log4j.properties"), ("log4j.rootLogger=WARN, out\n"
                + "log4j.appender.out=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.out.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n\n").getBytes());

        // The broker's class path is read from kafka.cp in the servers folder, which is
        // target/servers unless the servers.dir property names another.
        String classPath = new String(Files.readAllBytes(Paths.get(System.getProperty("servers.dir", "target/servers"), "kafka.cp"))).trim();
        String log4j = "-Dlog4j.configuration=file:" + dir.resolve("log4j.properties");
        // KRaft storage must be formatted with the cluster id before the first start; adding the
        // SCRAM credential here is what lets SCRAM logins succeed.
        Process format = new ProcessBuilder(Jvm.java(), log4j, "-cp", classPath, "kafka.tools.StorageTool", "format",
                "-t", CLUSTER_ID, "-c", serverProperties.getPath(),
                "--add-scram", "SCRAM-SHA-256=[name=" + USER + ",password=" + PASSWORD + "]")
                .redirectErrorStream(true).redirectOutput(dir.resolve("format.log").toFile()).start();
        // A format that runs past 120 seconds or exits non-zero stops construction, and the
        // instance stays unset.
        if (!format.waitFor(120, TimeUnit.SECONDS) || format.exitValue() != 0) {
            throw new IllegalStateException("formatting the Kafka storage failed, see " + dir.resolve("format.log"));
        }
        Process server = new ProcessBuilder(Jvm.java(), "-Xmx512m", log4j, "-cp", classPath, "kafka.Kafka",
                serverProperties.getPath()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // The broker is killed when the test JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroyForcibly));
        Properties adminConfig = new Properties();
        adminConfig.put("bootstrap.servers", plaintext());
        try (AdminClient admin = AdminClient.create(adminConfig)) {
            // Blocks for up to 120 seconds until the broker answers with its nodes, so callers get
            // a broker that accepts requests.
            admin.describeCluster().nodes().get(120, TimeUnit.SECONDS);
        }
    }

    /**
     * If construction throws, instance stays null and the next call tries again.
     */
    public static synchronized KafkaBroker get() throws Exception {
        if (instance == null) {
            instance = new KafkaBroker();
        }
        return instance;
    }

    /** Starts the broker for a try, prints where it listens and runs until stopped. */
    public static void main(String[] args) throws Exception {
        KafkaBroker broker = get();
        System.out.printf("PLAINTEXT %s SASL_PLAINTEXT 127.0.0.1:%d SASL_SSL 127.0.0.1:%d user %s password %s%n",
                broker.plaintext(), broker.saslPlaintextPort, broker.saslSslPort, USER, PASSWORD);
        // Joining the current thread never returns, which keeps the broker up until the process is
        // stopped.
        Thread.currentThread().join();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before the broker binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String plaintext() {
        return "127.0.0.1:" + plaintextPort;
    }

    public void createTopic(String topic, int partitions) throws Exception {
        Properties adminConfig = new Properties();
        adminConfig.put("bootstrap.servers", plaintext());
        try (AdminClient admin = AdminClient.create(adminConfig)) {
            // One replica on the only node; waits up to 60 seconds, and fails if the topic already
            // exists.
            admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) 1))).all().get(60, TimeUnit.SECONDS);
        }
    }

    public KafkaConsumer<String, String> consumer(String group) {
        Properties consumerConfig = new Properties();
        consumerConfig.put("bootstrap.servers", plaintext());
        consumerConfig.put("group.id", group);
        // A group without committed offsets starts from the earliest record.
        consumerConfig.put("auto.offset.reset", "earliest");
        consumerConfig.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerConfig.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return new KafkaConsumer<>(consumerConfig);
    }

    public void commit(String group, String topic, int partition, long offset) {
        try (KafkaConsumer<String, String> consumer = consumer(group)) {
            // Commits the offset for the group without subscribing the consumer to anything.
            consumer.commitSync(Collections.singletonMap(new TopicPartition(topic, partition), new OffsetAndMetadata(offset)));
        }
    }

    /** Sends each value to the partition with the timestamp given, and waits until all are written. */
    public void produce(String topic, int partition, long timestamp, String... values) throws Exception {
        Properties producerConfig = new Properties();
        producerConfig.put("bootstrap.servers", plaintext());
        producerConfig.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerConfig.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig)) {
            for (String value : values) {
                // Waiting on each send keeps the records in the given order and surfaces a failed
                // write at once; each key is "key-" plus its value.
                producer.send(new ProducerRecord<>(topic, partition, timestamp, "key-" + value, value)).get(60, TimeUnit.SECONDS);
            }
        }
    }
}
