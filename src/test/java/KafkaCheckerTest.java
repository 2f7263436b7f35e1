/*
 * Runs the consume and pull commands end to end against a shared broker fixture and checks their
 * printed output. Each test makes its own topics, produces known values whose keys print as key-
 * plus the value, and commits offsets straight through the broker. It then runs the command and
 * checks both the records printed and the ones that must be missing. One test runs the command in
 * a JVM of its own, so that forwarded records only show up if they were really sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Jvm;
import support.KafkaBroker;

/** The consume and pull commands, run through Bootstrap against a real broker. */
public class KafkaCheckerTest {
    /**
     * One broker for all tests; each test uses its own topics so that their records do not mix.
     */
    private static KafkaBroker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = KafkaBroker.get();
    }

    /**
     * Counts occurrences of part. Pattern.quote makes it literal, and limit -1 keeps trailing
     * empty pieces: "xPxP" split on "P" gives three pieces, so the count is two.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String consume(String servers, String topic, String... options) throws Exception {
        // A new group for each call (topic plus nanoTime) has no committed offset, so earliest
        // reset reads from offset 0, and printAll prints each record.
        List<String> args = new ArrayList<>(java.util.Arrays.asList("consume", "-s", servers, "-t", topic,
                "-g", "g-" + topic + "-" + System.nanoTime(), "--offsetReset", "earliest", "--printAll", "true"));
        Collections.addAll(args, options);
        return BootstrapTest.run(args.toArray(new String[0]));
    }

    @Test
    public void consumeStopsAtTheCountOrAfterEmptyPolls() throws Exception {
        broker.createTopic("consume-plain", 1);
        broker.produce("consume-plain", 0, System.currentTimeMillis(), "v0", "v1", "v2", "v3", "v4");
        // Five records and a count of three: exactly three Poll Consume lines, v0 to v2 printed,
        // and v3 missing, which shows the loop stopped at the count.
        String out = consume(broker.plaintext(), "consume-plain", "-c", "3");
        assertEquals(out, 3, count(out, "Poll Consume"));
        assertTrue(out, out.contains("offset:0 key:key-v0 value:v0") && out.contains("value:v2"));
        assertFalse(out, out.contains("value:v3"));

        broker.createTopic("consume-empty", 1);
        // An empty topic with maxEmptyPolls 2 ends the loop through empty polls and prints no
        // records.
        out = consume(broker.plaintext(), "consume-empty", "--maxEmptyPolls", "2");
        assertTrue(out, out.contains("get empty result, will break the poll loop"));
        assertEquals(out, 0, count(out, "Poll Consume"));
    }

    @Test
    public void consumeOverSaslPlaintextSaslSslAndAJaasFile() throws Exception {
        broker.createTopic("consume-sasl", 1);
        broker.produce("consume-sasl", 0, System.currentTimeMillis(), "s0", "s1");
        // SASL over plaintext with a username and password given as options.
        String out = consume("127.0.0.1:" + broker.saslPlaintextPort, "consume-sasl", "-c", "2",
                "-sp", "true", "-u", KafkaBroker.USER, "-psw", KafkaBroker.PASSWORD);
        assertTrue(out, out.contains("value:s0") && out.contains("value:s1"));

        // no -ssl: the truststore shipped in the jar verifies the broker
        out = consume("127.0.0.1:" + broker.saslSslPort, "consume-sasl", "-c", "2",
                "-sm", "SCRAM-SHA-256", "-ss", "true", "-u", KafkaBroker.USER, "-psw", KafkaBroker.PASSWORD);
        assertTrue(out, out.contains("value:s0") && out.contains("value:s1"));

        Path jaas = Files.createTempFile("client", ".jaas");
        Files.write(jaas, ("KafkaClient { org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                + KafkaBroker.USER + "\" password=\"" + KafkaBroker.PASSWORD + "\"; };\n").getBytes());
        // Credentials come from the JAAS file instead of -u and -psw.
        out = consume("127.0.0.1:" + broker.saslPlaintextPort, "consume-sasl", "-c", "2", "-sp", "true", "-ac", jaas.toString());
        assertTrue(out, out.contains("value:s0") && out.contains("value:s1"));

        // SASL over SSL without credentials fails with this exact message, thrown out of
        // Bootstrap.main.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> BootstrapTest.run("pull", "-s", "127.0.0.1:" + broker.saslSslPort, "-ss", "true"));
        assertEquals("username and password can't be null !!", e.getMessage());
    }

    @Test(timeout = 120000)
    public void pullPrintsTheMetadataAndPullsFromAnOffset() throws Exception {
        broker.createTopic("pull-meta", 2);
        broker.produce("pull-meta", 0, System.currentTimeMillis(), "a0", "a1", "a2");
        broker.produce("pull-meta", 1, System.currentTimeMillis(), "b0");
        // g-meta commits 1 on partition 0, so its lag is end offset 3 minus 1 = 2. Partition 1 has
        // no commit and shows -1, with lag equal to its end offset 1. The total accumulation is 2
        // + 1 = 3.
        broker.commit("g-meta", "pull-meta", 0, 1);
        // -p 0 -o 1 -c 2 should print offsets 1 and 2 of partition 0 only.
        String out = BootstrapTest.run("pull", "-s", broker.plaintext(), "-t", "pull-meta", "-g", "g-meta",
                "-p", "0", "-o", "1", "-c", "2", "-pb");
        assertTrue(out, out.contains("par:0 leader:1 startOffset:0 endOffset:3 commitOffset:1 lag:2"));
        assertTrue(out, out.contains("par:1 leader:1 startOffset:0 endOffset:1 commitOffset:-1 lag:1"));
        assertTrue(out, out.contains("topic: pull-meta, total accumulation: 3"));
        assertTrue(out, out.contains("partition:0 offset:1 key:key-a1 value:a1") && out.contains("partition:0 offset:2 key:key-a2 value:a2"));
        assertFalse(out, out.contains("offset:0 key:key-a0"));

        // partition 1 holds fewer records than the count: the run ends after the empty polls
        out = BootstrapTest.run("pull", "-s", broker.plaintext(), "-t", "pull-meta", "-p", "1", "-o", "0", "-c", "10");
        assertTrue(out, out.contains("partition:1 offset:0 key:key-b0") && out.contains("will break the poll loop"));
        // Only the pulled partition is reported, and no poll fails along the way.
        assertTrue(out, out.contains("tp: pull-meta-1, current accumulation: 0"));
        assertFalse(out, out.contains("tp: pull-meta-0") || out.contains("Poll failed"));
    }

    @Test
    public void pullSeeksByTimeAndFromTheCommittedOffset() throws Exception {
        // Records stamped 60 s ago and now. A search from now minus 30 s finds the first record at
        // or after that time, offset 1, so "old" at offset 0 is skipped.
        long now = System.currentTimeMillis();
        broker.createTopic("pull-time", 1);
        broker.produce("pull-time", 0, now - 60000, "old");
        broker.produce("pull-time", 0, now, "new1", "new2");
        String out = BootstrapTest.run("pull", "-s", broker.plaintext(), "-t", "pull-time", "-p", "0",
                "--enableTime", "--time", String.valueOf(now - 30000), "-c", "2");
        assertTrue(out, out.contains("Get offset by time succ"));
        assertTrue(out, out.contains("offset:1 key:key-new1") && out.contains("offset:2 key:key-new2"));
        assertFalse(out, out.contains("key:key-old"));

        // A commit of 2 makes pollFromLastCommitted start at offset 2, so -c 1 reads new2 only.
        broker.commit("g-time", "pull-time", 0, 2);
        out = BootstrapTest.run("pull", "-s", broker.plaintext(), "-t", "pull-time", "-g", "g-time", "-p", "0",
                "--pollFromLastCommitted", "-c", "1");
        assertTrue(out, out.contains("pollFromLastCommitted offset: 2") && out.contains("offset:2 key:key-new2"));
        assertFalse(out, out.contains("offset:1 key:key-new1"));

        // a group that has committed nothing starts where the consumer's reset rule puts it
        out = BootstrapTest.run("pull", "-s", broker.plaintext(), "-t", "pull-time", "-g", "g-none", "-p", "0",
                "--pollFromLastCommitted", "-c", "1", "--consumerConfig", "auto.offset.reset=earliest");
        assertTrue(out, out.contains("offset:0 key:key-old"));
    }

    @Test(timeout = 120000)
    public void pullForwardsToAnotherTopicAndPassesConfigsThrough() throws Exception {
        broker.createTopic("pull-src", 1);
        broker.createTopic("pull-dst", 1);
        broker.produce("pull-src", 0, System.currentTimeMillis(), "f0", "f1", "f2");
        // The commit is made as g-other while -g names g-unused; the lag line showing commitOffset
        // 1 proves that group.id from --consumerConfig wins over -g.
        broker.commit("g-other", "pull-src", 0, 1);
        // in a JVM of its own, which ends when the command returns (the lag printer of -pl too): records still
        // lingering are lost unless sent
        String out = Jvm.run(Bootstrap.class, "pull", "-s", broker.plaintext(), "-t", "pull-src", "-g", "g-unused", "-p", "0",
                "-c", "3", "-pl", "-stt", "pull-dst", "--consumerConfig", "group.id=g-other", "--producerConfig", "acks=1,linger.ms=2000");
        assertTrue(out, out.contains("par:0 leader:1 startOffset:0 endOffset:3 commitOffset:1 lag:2"));
        List<String> forwarded = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = broker.consumer("g-check")) {
            TopicPartition dst = new TopicPartition("pull-dst", 0);
            // An end offset of 3 shows that exactly three records reached pull-dst before they are
            // read.
            assertEquals(out, 3L, (long) consumer.endOffsets(Collections.singleton(dst)).get(dst));
            consumer.assign(Collections.singleton(dst));
            consumer.seekToBeginning(Collections.singleton(dst));
            // Polls until three values arrive; the test timeout bounds this loop if fewer were
            // sent.
            while (forwarded.size() < 3) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    forwarded.add(record.value());
                }
            }
        }
        assertEquals(java.util.Arrays.asList("f0", "f1", "f2"), forwarded);

        // An invalid acks value fails the producer's config check, and the ConfigException escapes
        // main naming the key.
        ConfigException e = assertThrows(ConfigException.class, () -> BootstrapTest.run("pull", "-s", broker.plaintext(),
                "-t", "pull-src", "-stt", "pull-dst", "--producerConfig", "acks=bogus"));
        assertTrue(e.getMessage(), e.getMessage().contains("acks"));
    }
}
