/*
 * Checks Kafka consumption from the command line: JCommander fills the option fields, and
 * doCommand starts tsNum threads that each run runATask and waits for all of them. Each task
 * builds its own consumer properties, adding SASL over SSL or SASL over plaintext settings through
 * handleJaasConfig. It then subscribes to the comma-separated topics and polls in a loop, printing
 * records and throttling to the tps rate. A task stops after count records or maxEmptyPolls empty
 * or failed polls unless keepConsuming is set. The threads share the option fields, including
 * sslPath, which a task may fill in.
 */
package client;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.common.util.concurrent.RateLimiter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

import utils.FileUtil;

@Parameters(commandDescription = "\n\tPLAINTEXT: java -jar KafkaChecker.jar consume -s xxx:9092 -t test -g test" +
        "\n\tSASL_SSL: java -jar KafkaChecker.jar consume -sm PLAIN -ss true -u username -psw password -s xxx:9093 -t test -g test" +
        "\n\tSASL_SSL_SCRAM: java -jar KafkaChecker.jar consume -sm SCRAM-SHA-256 -ss true -u username -psw password  -s xxx:9093 -t test -g test")
public class KafkaPoller extends BaseCommand {

    @Parameter(names = {"--servers", "-s"}, description = "Bootstrap servers")
    private String servers = "localhost:9092";

    @Parameter(names = {"--topic", "-t"}, description = "topic1,topic2,topic3")
    private String topic = "test";

    @Parameter(names = {"--group", "-g"}, description = "Consumer Group")
    private String group = "CID-test";

    /**
     * Used both as enable.auto.commit and as the switch for an explicit commitAsync after each
     * poll.
     */
    @Parameter(names = {"--commit"}, description = "Consumer Offsets")
    private boolean commit = false;

    @Parameter(names = {"--keepConsuming"}, description = "Keep consuming")
    private boolean keepConsuming = false;

    /**
     * Counted per thread, so with tsNum threads up to tsNum times this many records are read in
     * total.
     */
    @Parameter(names = {"--count", "-c"}, description = "The number of max pulled messages")
    private long count = 10;

    /**
     * Every printInterval-th record of a thread is printed, e.g. 5 prints records 5, 10 and 15;
     * zero makes the modulo throw, and the loop counts that as a failed poll.
     */
    @Parameter(names = {"--printInterval"}, description = "The interval message to print")
    private int printInterval = 1;

    /**
     * Records per second for each thread, since each thread creates its own RateLimiter.
     */
    @Parameter(names = {"--tps"}, description = "The tps ")
    private int tps = 100;

    @Parameter(names = {"--tsNum"}, description = "The thread numbers ")
    private int tsNum = 1;

    /**
     * Counted over the whole run rather than in a row, because emptyPoll is never reset between
     * polls that return records.
     */
    @Parameter(names = {"--maxEmptyPolls"}, description = "The program will stop if polled so much empty result ")
    private int maxEmptyPolls = 50;

    @Parameter(names = {"--session"}, description = "The session time out")
    private int session = 30000;

    @Parameter(names = {"--offsetReset"}, description = "Auto offset reset: latest or earliest, defalut is latest")
    private String offsetReset = "latest";

    /**
     * Kept as a string and read with Boolean.valueOf, so only "true" in any letter case enables
     * it.
     */
    @Parameter(names = {"--saslSsl", "-ss"}, description = "Enable saslSsl ")
    private String saslSsl = Boolean.FALSE.toString();

    /**
     * Sets a JVM-wide system property, so it applies to every consumer in the process.
     */
    @Parameter(names = {"--authConfig", "-ac"}, description = "java.security.auth.login.config path")
    private String authConfig;

    @Parameter(names = {"--username", "-u"}, description = "sasl.jaas.config username")
    private String username;

    @Parameter(names = {"--password", "-psw"}, description = "sasl.jaas.config password")
    private String password;

    /**
     * When empty under SASL_SSL it is filled from a copied resource file, and since the field is
     * shared, the first thread to do so sets it for the others.
     */
    @Parameter(names = {"--sslPath", "-ssl"}, description = "ssl.truststore.location")
    private String sslPath;

    @Parameter(names = {"--printAll"}, description = "print all record")
    private String printAll = Boolean.FALSE.toString();
    @Parameter(names = {"--saslPlain", "-sp"}, description = "Enable saslPlain ")
    private String saslPlain = Boolean.FALSE.toString();

    @Parameter(names = {"--saslMechanism", "-sm"}, description = "sasl.mechanism")
    private String saslMechanism;


    /**
     * Runs runATask on tsNum threads at once and returns only after every thread has ended.
     */
    @Override
    public void doCommand() throws Exception {
        super.doCommand();
        Thread[] ts = new Thread[tsNum];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    runATask();
                }
            });
        }

        for (Thread t : ts) {
            t.start();
        }

        for (Thread t : ts) {
            t.join();
        }
    }

    public void runATask() {

        Properties props = new Properties();
        props.put("bootstrap.servers", servers);
        // Boolean and Integer values are stored as objects; the Kafka client accepts typed values
        // as well as strings.
        props.put("enable.auto.commit", commit);
        props.put("auto.commit.interval.ms", "1000");
        props.put("session.timeout.ms", session);
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("group.id", group);
        props.put("security.protocol", "PLAINTEXT");
        props.put("max.poll.records", 500);
        props.put("max.partition.fetch.bytes", 16000);
        props.put("fetch.max.wait.ms", 1000);
        props.put("auto.offset.reset", offsetReset);

        // If saslPlain is also true, the next block overwrites security.protocol with
        // SASL_PLAINTEXT and sets the JAAS config again.
        if (Boolean.valueOf(saslSsl)) {
            if (StringUtils.isEmpty(sslPath)) {
                sslPath = FileUtil.copyFileFromResource("mix.4096.client.truststore.jks");
            }

            // Catches the case where copying the resource also yielded no path.
            if (StringUtils.isEmpty(sslPath)) {
                throw new IllegalArgumentException("sslPath can't be null !!");
            }

            handleJaasConfig(props);
            props.put("ssl.truststore.location", sslPath);
            props.put("ssl.truststore.password", "KafkaOnsClient");
            props.put("security.protocol", "SASL_SSL");
            // A missing mechanism defaults to PLAIN, which matches handleJaasConfig choosing
            // PlainLoginModule for null.
            props.put("sasl.mechanism", saslMechanism == null ? "PLAIN" : saslMechanism);
            props.put("ssl.endpoint.identification.algorithm", "https");
        }

        if (Boolean.valueOf(saslPlain)) {
            handleJaasConfig(props);
            props.put("security.protocol", "SASL_PLAINTEXT");
            props.put("sasl.mechanism", saslMechanism == null ? "PLAIN" : saslMechanism);
        }

        KafkaConsumer consumer = new KafkaConsumer<>(props);
        List<String> topics = new ArrayList<>();
        // Pieces are trimmed, so "a, b" subscribes to topics a and b.
        for (String tmp : topic.split(",")) {
            topics.add(tmp.trim());
        }
        consumer.subscribe(topics);

        // Guava rejects a rate of zero or less here, so such a tps value ends the task before any
        // poll.
        RateLimiter rateLimiter = RateLimiter.create(tps);
        boolean stop = false;
        int pollNum = 0;
        int conNum = 0;
        int emptyPoll = 0;
        ConsumerRecords<String, String> records;
        consumer.assignment();
        while (!stop) {
            try {
                long pollStart = System.currentTimeMillis();
                // Blocks for up to 1000 ms when no records are ready.
                records = consumer.poll(1000);
                long pollCost = System.currentTimeMillis() - pollStart;
                pollNum++;
                long consumeStart = System.currentTimeMillis();
                if (records.isEmpty()) {
                    emptyPoll++;
                }
                // Tested before the records are handled, so the loop ends as soon as the limit is
                // reached.
                if (emptyPoll >= maxEmptyPolls && !keepConsuming) {
                    logger.info("Polled 50 times, and get empty result, will break the poll loop");
                    break;
                }

                boolean print = false;
                for (ConsumerRecord<String, String> record : records) {
                    conNum++;

                    if (Boolean.valueOf(printAll)) {
                        print = true;
                        // printAll adds the value; diff is the current time minus the record
                        // timestamp in milliseconds.
                        System.out.println(String.format("\033[0;32m[%s] Poll Consume partition:%d offset:%d key:%s value:%s time:%s diff:%d\033[0m",
                                new Timestamp(System.currentTimeMillis()), record.partition(), record.offset(), record.key(), record.value(), new Timestamp(record.timestamp()), (System.currentTimeMillis() - record.timestamp())));
                    } else if (conNum % printInterval == 0) {
                        print = true;
                        System.out.println(String.format("\033[0;32m[%s] Poll Consume partition:%d offset:%d key:%s time:%s cha:%d\033[0m",
                                new Timestamp(System.currentTimeMillis()), record.partition(), record.offset(), record.key(), new Timestamp(record.timestamp()), (System.currentTimeMillis() - record.timestamp())));
                    }

                    // Checked before acquire, so the last record is not throttled; the break
                    // leaves the rest of the batch unprinted.
                    if (conNum >= count && !keepConsuming) {
                        stop = true;
                        break;
                    }
                    // Blocks until a permit is free, keeping each thread at or below tps records
                    // per second.
                    rateLimiter.acquire();
                }

                if (commit) {
                    // Commits the positions reached by the last poll, which cover the whole
                    // returned batch.
                    consumer.commitAsync();
                }
                long consumeCost = System.currentTimeMillis() - consumeStart;


                // Timings are logged only when at least one record from this poll was printed.
                if (print) {
                    logger.info("Poll cost {} ms, consume cost {} ms", pollCost, consumeCost);
                }
            } catch (Exception e) {
                logger.error("Poll failed", e);
                // a failed poll counts as an empty one, so an error that lasts ends the loop too
                if (++emptyPoll >= maxEmptyPolls && !keepConsuming) {
                    break;
                }
            }

        }
        // Reached by setting stop, by either break, or when the empty-poll limit is hit inside the
        // catch block.
        consumer.close();
    }



    /**
     * Puts sasl.jaas.config into the given properties from username and password, choosing
     * PlainLoginModule for a null or PLAIN mechanism and ScramLoginModule for any other. When
     * authConfig is set, it instead sets the JVM login config property and leaves the properties
     * unchanged.
     */
    private void handleJaasConfig(Properties consumerProps) {
        // 如果设置了auth文件的方式优先于用户名和密码
        if (!StringUtils.isEmpty(authConfig)) {
            System.setProperty("java.security.auth.login.config", authConfig);
        } else {
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                throw new IllegalArgumentException("username and password can't be null !!");
            }

            String prefix = "org.apache.kafka.common.security.scram.ScramLoginModule";

            if (saslMechanism == null || "PLAIN".equalsIgnoreCase(saslMechanism)) {
                prefix = "org.apache.kafka.common.security.plain.PlainLoginModule";
            }
            // For example, mechanism SCRAM-SHA-256 with user u and password p gives
            // "org.apache.kafka.common.security.scram.ScramLoginModule required username="u"
            // password="p";".
            String jaasConfig = String.format("%s required username=\"%s\" password=\"%s\";",
                    prefix, username, password);
            consumerProps.put("sasl.jaas.config", jaasConfig);
        }
    }
}
