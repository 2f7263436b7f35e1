/*
 * Runs a one-shot pull check against a Kafka topic: it builds a consumer (and a producer when
 * forwarding is asked for) from the command options, logs broker, partition and lag details,
 * places the consumer at a start position, then polls up to a set number of messages. doCommand
 * drives the steps in a fixed order: initClient, checkMetadata, assignPartitions, pollData, then
 * closing the clients. The steps share state through instance fields. initClient sets consumer and
 * metadata, checkMetadata fills allTopicPartitions and the three offset maps, and the later steps
 * read those maps. Each message can be printed and, optionally, forwarded as a bare value to
 * another topic.
 */
package client;

import com.alibaba.fastjson.JSON;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.Metadata;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.internals.ConsumerMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;

import utils.FileUtil;

@Parameters(commandDescription = "\n\tPLAINTEXT: java -jar KafkaChecker.jar pull -s xxx:9092 -t test -g test -p 0 -o 0 -c 10\n"
        + "\tSASL_SSL: java -jar KafkaChecker.jar pull -sm PLAIN -ss true -u username -psw password -s xxx:9093 -t test -g test -p 0 -o 0 -c 10\n"
        + "\tSASL_SSL_SCRAM: java -jar KafkaChecker.jar pull -sm SCRAM-SHA-256 -ss true -u username -psw password -s xxx:9093 -t test -g test -p 0 -o 0 -c 10")
public class KafkaPuller extends BaseCommand {

    @Parameter(names = {"--servers", "-s"}, description = "Bootstrap servers")
    private String servers = "localhost:9092";

    @Parameter(names = {"--topic", "-t"}, description = "Topic")
    private String topic = "test";

    @Parameter(names = {"--group", "-g"}, description = "Consumer Group")
    private String group = "CID-pull-test";

    /**
     * When true, and no time-based start is asked for, each partition starts from the group's
     * committed offset instead of the offset option.
     */
    @Parameter(names = {"--pollFromLastCommitted"}, description = "Poll message from last committed offset of the group")
    private boolean pollFromLastCommitted = false;

    /**
     * The default of -1 means every partition of the topic is assigned; any value of 0 or more
     * assigns just that one partition.
     */
    @Parameter(names = {"--partition", "-p"}, description = "Partition, will poll all partitions if not specified")
    private int partition = -1;

    @Parameter(names = {"--enableTime"}, description = "Enable to pull by time")
    private boolean enableTime = false;

    /**
     * Start timestamp in epoch milliseconds, used only with enableTime; the default is one minute
     * before the object is created.
     */
    @Parameter(names = {"--time"}, description = "Time be star")
    private long time = System.currentTimeMillis() - 60000;

    @Parameter(names = {"--offset", "-o"}, description = "Offset")
    private long offset = 0;

    @Parameter(names = {"--count", "-c"}, description = "The number of max pulled messages")
    private long count = 10;

    /**
     * Parsed with Boolean.valueOf, so only the text "true" in any letter case switches
     * SASL_PLAINTEXT on; any other text counts as false.
     */
    @Parameter(names = {"--saslPlain", "-sp"}, description = "Enable saslPlain ")
    private String saslPlain = Boolean.FALSE.toString();

    @Parameter(names = {"--authConfig", "-ac"}, description = "java.security.auth.login.config path")
    private String authConfig;

    @Parameter(names = {"--username", "-u"}, description = "sasl.jaas.config username")
    private String username;

    @Parameter(names = {"--password", "-psw"}, description = "sasl.jaas.config password")
    private String password;

    /**
     * Parsed the same way as saslPlain; when both are true, the SASL_PLAINTEXT settings are
     * applied last and replace the SASL_SSL protocol.
     */
    @Parameter(names = {"--saslSsl", "-ss"}, description = "Enable saslSsl ")
    private String saslSsl = Boolean.FALSE.toString();

    @Parameter(names = {"--sslPath", "-ssl"}, description = "ssl.truststore.location")
    private String sslPath;

    @Parameter(names = {"--printBody", "-pb"}, description = "Whether to print the body")
    private boolean printBody;

    /**
     * Despite the name, each record is printed while this flag is true, which is the default.
     */
    @Parameter(names = {"--disablePrintMsg", "-pm"}, description = "Whether to print the msg")
    private boolean disablePrintMsg = true;

    @Parameter(names = {"--printLag", "-pl"}, description = "Whether to print the consume lag")
    private boolean printLag;

    /**
     * An empty value means no producer is created and nothing is forwarded.
     */
    @Parameter(names = {"--sendToTopic", "-stt"}, description = "Send the msg to topic")
    private String sendToTopic = "";

    /**
     * Applied after every poll, including empty ones, so it slows the loop without changing how
     * many records each poll returns.
     */
    @Parameter(names = {"--sleepAfterPoll", "-sap"}, description = "Sleep after the poll in ms")
    private int sleepAfterPoll = 0;

    /**
     * Split on commas and then on "=" with Guava's map splitter, so an entry without "=" makes
     * initClient throw. These entries are applied before the security settings, so overlapping
     * keys are replaced when SASL is enabled.
     */
    @Parameter(names = {"--consumerConfig"}, description = "The k1=v1,k2=v2 configs for consumer")
    private String consumerConfig = "";

    @Parameter(names = {"--producerConfig"}, description = "The k1=v1,k2=v2 configs for consumer")
    private String producerConfig = "";

    @Parameter(names = {"--saslMechanism", "-sm"}, description = "sasl.mechanism")
    private String saslMechanism;


    /**
     * Raw types; initClient builds both clients with String keys and values.
     */
    private KafkaConsumer consumer;
    private KafkaProducer producer;

    /**
     * Filled by initTopicPartitions and only appended to, which is why assignPartitions calls it
     * only while the list is empty.
     */
    private List<TopicPartition> allTopicPartitions = new ArrayList<>();
    /**
     * Committed offset per partition, or -1 where the group has none.
     */
    private Map<TopicPartition, Long> fetchOffsets = new HashMap<>();
    private Map<TopicPartition, Long> beginningOffsets = new HashMap<>();
    private Map<TopicPartition, Long> endOffsets = new HashMap<>();
    /**
     * The consumer's internal cluster metadata, read by reflection in initClient;
     * initTopicPartitions uses it to list the brokers.
     */
    private Metadata metadata;

    /**
     * Builds both property sets in three layers: built-in defaults, then the user's key=value
     * overrides, then the security settings. It creates the clients and, when printLag is set,
     * starts the lag reporter. It must run first, because every later step uses the consumer.
     */
    private void initClient() throws Exception {
        Properties consumerProps = new Properties();
        consumerProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        // Auto-commit is off, so polling does not move the group's committed offsets on its own.
        consumerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        consumerProps.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        consumerProps.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "30000");
        consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        consumerProps.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "PLAINTEXT");
        consumerProps.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 100);
        consumerProps.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, 16384);
        consumerProps.put(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, 1048576);
        consumerProps.put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, 1000);

        if (!Strings.isNullOrEmpty(consumerConfig)) {
            consumerProps.putAll(Splitter.on(",").withKeyValueSeparator("=").split(consumerConfig));
        }
        Properties producerProps = new Properties();
        producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        producerProps.put(ProducerConfig.RETRIES_CONFIG, 5);
        producerProps.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, 500);
        producerProps.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 1000);
        producerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 10000);
        producerProps.put(ProducerConfig.LINGER_MS_CONFIG, 5);
        producerProps.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
        producerProps.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, 10000000);

        if (!Strings.isNullOrEmpty(producerConfig)) {
            producerProps.putAll(Splitter.on(",").withKeyValueSeparator("=").split(producerConfig));
        }
        // If no truststore path is given, one bundled with the program is copied out and used; an
        // empty result still aborts with an exception.
        if (Boolean.valueOf(saslSsl)) {
            if (StringUtils.isEmpty(sslPath)) {
                sslPath = FileUtil.copyFileFromResource("mix.4096.client.truststore.jks");
            }
            if (StringUtils.isEmpty(sslPath)) {
                throw new IllegalArgumentException("sslPath can't be null !!");
            }
            handleJaasConfig(consumerProps);
            handleJaasConfig(producerProps);
            //set ssl truststore file path
            consumerProps.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, sslPath);
            //set ssl truststore password
            consumerProps.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, "KafkaOnsClient");
            //set security protocol
            consumerProps.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
            //set SASL mechanism
            consumerProps.put(SaslConfigs.SASL_MECHANISM, (saslMechanism == null ? "PLAIN" : saslMechanism));
            // Setting endpoint identification to https makes the client check the broker's host
            // name against its certificate.
            consumerProps.put(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, "https");

            producerProps.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, sslPath);
            producerProps.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, "KafkaOnsClient");
            producerProps.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
            producerProps.put(SaslConfigs.SASL_MECHANISM, (saslMechanism == null ? "PLAIN" : saslMechanism));
            producerProps.put(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, "https");
        }

        if (Boolean.valueOf(saslPlain)) {

            handleJaasConfig(consumerProps);
            handleJaasConfig(producerProps);
            //set security protocol
            consumerProps.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
            //set SASL mechanism
            consumerProps.put(SaslConfigs.SASL_MECHANISM, (saslMechanism == null ? "PLAIN" : saslMechanism));

            //set security protocol
            producerProps.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
            //set SASL mechanism
            producerProps.put(SaslConfigs.SASL_MECHANISM, (saslMechanism == null ? "PLAIN" : saslMechanism));

        }

        // The consumer connects lazily; the broker is first contacted by the partitionsFor call in
        // checkMetadata.
        consumer = new KafkaConsumer<String, String>(consumerProps);
        // the consumer does not expose its metadata, so read the private field
        Field field = consumer.getClass().getDeclaredField("metadata");
        field.setAccessible(true);
        metadata = (ConsumerMetadata) field.get(consumer);

        if (StringUtils.isNotEmpty(sendToTopic)) {
            producer = new KafkaProducer<String, String>(producerProps);
        }


        if (printLag) {
            // a daemon thread, so the command still ends when the pull is done
            ScheduledExecutorService executors = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
            // Starts after 5 seconds and repeats every second, logging only the
            // consumer-fetch-manager-metrics entries whose name contains records-lag.
            executors.scheduleAtFixedRate(() -> {
                Map<MetricName, ? extends Metric> consumerMetrics = consumer.metrics();
                logger.info("MetricInfo:");
                for (MetricName metricName : consumerMetrics.keySet()) {
                    if (metricName.name().contains("records-lag") && metricName.group().equals("consumer-fetch-manager-metrics")) {
                        Metric metric = consumerMetrics.get(metricName);
                        logger.info("MetricName: " + metricName.toString() + ", metricValue: " + metric.metricValue());
                    }
                }

            }, 5, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Adds SASL login settings to the given properties, whether consumer or producer. A non-empty
     * authConfig takes precedence. It sets the JVM-wide JAAS file property and leaves the
     * properties untouched. Otherwise username and password are required. The PLAIN login module
     * is chosen when no mechanism is given or it is "PLAIN" in any case, and the SCRAM module for
     * anything else. For example, -sm SCRAM-SHA-256 -u a -psw b gives a ScramLoginModule line with
     * username "a" and password "b".
     */
    private void handleJaasConfig(Properties consumerProps) {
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
            String jaasConfig = String.format("%s required username=\"%s\" password=\"%s\";", prefix, username, password);
            consumerProps.put("sasl.jaas.config", jaasConfig);
        }
    }

    /**
     * Asks the broker for the topic's partitions and sorts a copy by ascending partition number.
     * It logs each broker, then each partition's leader, in-sync replicas and replicas. It appends
     * one TopicPartition per partition to allTopicPartitions, so calling it twice would add each
     * partition twice.
     */
    private List<PartitionInfo> initTopicPartitions() {
        List<PartitionInfo> partitionList = consumer.partitionsFor(topic);
        partitionList = new ArrayList<PartitionInfo>(partitionList);
        partitionList.sort(new Comparator<PartitionInfo>() {
            public int compare(PartitionInfo o1, PartitionInfo o2) {
                return o1.partition() - o2.partition();
            }
        });
        // Reads the cluster view that the partitionsFor call just refreshed, so the broker list
        // matches the partitions logged below.
        Cluster cluster = metadata.fetch();
        for (Node node : cluster.nodes()) {
            logger.info("id:{} ip:{} port:{}", node.id(), node.host(), node.port());
        }

        for (PartitionInfo info : partitionList) {
            logger.info("par:{} leader:{} isr:{} replicas:{}",
                    info.partition(),
                    info.leader() == null ? "null" : info.leader().id(),
                    convert(info.inSyncReplicas()),
                    convert(info.replicas()));

        }
        for (PartitionInfo partitionInfo : partitionList) {
            allTopicPartitions.add(new TopicPartition(partitionInfo.topic(), partitionInfo.partition()));
        }
        return partitionList;
    }

    /**
     * Fills beginningOffsets, endOffsets and fetchOffsets for every partition and logs
     * per-partition and total lag. assignPartitions and pollData rely on these maps.
     */
    private void checkMetadata() {
        logger.info("Check Metadata Start ======================================================");
        List<PartitionInfo> partitionList = initTopicPartitions();

        beginningOffsets = consumer.beginningOffsets(allTopicPartitions);
        endOffsets = consumer.endOffsets(allTopicPartitions);

        for (TopicPartition partition : allTopicPartitions) {
            OffsetAndMetadata offsetAndMetadata = consumer.committed(partition);
            fetchOffsets.put(partition, offsetAndMetadata == null ? -1 : offsetAndMetadata.offset());
        }

        long totalAccumulation = 0;
        for (PartitionInfo info : partitionList) {
            long start = findOffsets(beginningOffsets, info);
            long end = findOffsets(endOffsets, info);
            long commit = findOffsets(fetchOffsets, info);
            // without a committed offset the whole retained log is behind
            long lag = end - (commit < 0 ? start : commit);
            totalAccumulation += lag;
            logger.info("par:{} leader:{} startOffset:{} endOffset:{} commitOffset:{} lag:{}",
                    info.partition(),
                    info.leader() == null ? "null" : info.leader().id(),
                    start,
                    end,
                    commit,
                    lag);

        }
        // The text is wrapped in ANSI colour escape sequences so the total stands out in green on
        // a terminal.
        logger.info("{}topic: {}, total accumulation: {} {}", (char) 27 + "[0;32m", topic, totalAccumulation, (char) 27 + "[0m");
        logger.info("Check Metadata End ======================================================");
    }

    /**
     * Assigns partitions manually, with no group rebalance, and seeks each one to its start
     * position. When both enableTime and pollFromLastCommitted are set, the time-based start wins.
     */
    private void assignPartitions() {

        logger.info("Check assignPartitions Start ======================================================");
        //assign partition
        List<TopicPartition> tps = new ArrayList<TopicPartition>();
        if (this.partition >= 0) {
            TopicPartition tp = new TopicPartition(topic, this.partition);
            tps.add(tp);
        } else {
            if (allTopicPartitions == null || allTopicPartitions.size() == 0) {
                //Metadata are not initialized
                initTopicPartitions();
            }
            tps.addAll(allTopicPartitions);
        }

        consumer.assign(tps);

        //seek to the start position: by time, last committed offset or given offset
        if (enableTime) {
            Map<TopicPartition, Long> tpTimes = new HashMap<>();
            for (TopicPartition tp : tps) {
                tpTimes.put(tp, time);
            }

            // For each partition the broker returns the earliest offset whose timestamp is at or
            // after the requested time, or no entry when none exists.
            final Map<TopicPartition, OffsetAndTimestamp> offsetAndMetadataMap = consumer.offsetsForTimes(tpTimes);
            for (TopicPartition tp : tps) {
                if (offsetAndMetadataMap == null || offsetAndMetadataMap.isEmpty() || offsetAndMetadataMap.get(tp) == null || offsetAndMetadataMap.get(tp).offset() == -1) {
                    System.out.println(String.format("\u001b[0;31m[%s] Get offset by time failed %s\u001b[0m", new Timestamp(System.currentTimeMillis()), JSON.toJSONString(offsetAndMetadataMap)));
                    // Any one partition without a time-based offset ends the whole JVM with status
                    // -1, even if other partitions already succeeded.
                    System.exit(-1);
                } else {
                    System.out.println(String.format("\u001b[0;32m[%s] Get offset by time succ %s\u001b[0m", new Timestamp(System.currentTimeMillis()), JSON.toJSONString(offsetAndMetadataMap)));
                    consumer.seek(tp, offsetAndMetadataMap.get(tp).offset());
                }
            }
        } else if (pollFromLastCommitted) {
            // checkMetadata normally fills this map already; this loop covers a call order where
            // it has not run.
            if (fetchOffsets.size() == 0) {
                for (TopicPartition partition : allTopicPartitions) {
                    OffsetAndMetadata offsetAndMetadata = consumer.committed(partition);
                    fetchOffsets.put(partition, offsetAndMetadata == null ? -1 : offsetAndMetadata.offset());
                }
            }
            for (TopicPartition tp : tps) {
                // without a committed offset (-1) the consumer's auto.offset.reset rule applies
                if (fetchOffsets.get(tp) >= 0) {
                    consumer.seek(tp, fetchOffsets.get(tp));
                }
                logger.info("topicPartition: {} pollFromLastCommitted offset: {}", tp, fetchOffsets.get(tp));
            }
        } else {
            for (TopicPartition tp : tps) {
                consumer.seek(tp, offset);
            }

        }
        logger.info("Check assignPartitions End ======================================================");

    }


    /**
     * Polls until count records have been handled or five polls have come back empty or failed.
     * Roughly every 5 seconds it also logs each assigned partition's backlog and consume rate.
     */
    private void pollData() {
        logger.info("Check pollData Start ======================================================");
        //poll data
        boolean stop = false;
        int conNum = 0;
        int emptyPoll = 0;
        // Taken once before the loop; the assignment does not change afterwards because partitions
        // are assigned manually.
        Set<TopicPartition> assignedPartitions = consumer.assignment();
        long lastPrintCostTime = System.currentTimeMillis();
        Map<TopicPartition, Long> lastOffsetMap = new HashMap<>();
        while (!stop) {
            try {
                long pollStart = System.currentTimeMillis();
                // Blocks for up to 1000 ms and returns an empty batch if nothing arrives.
                ConsumerRecords<String, String> records = consumer.poll(1000);
                if (sleepAfterPoll > 0) {
                    Thread.sleep(sleepAfterPoll);
                }
                // The statistics block runs at most once per 5 seconds, on the first poll that
                // finishes after the interval.
                if ((System.currentTimeMillis() - lastPrintCostTime) >= 5000) {
                    logger.info("Poll {} records cost {} ms", records.count(), System.currentTimeMillis() - pollStart);
                    endOffsets = consumer.endOffsets(allTopicPartitions);
                    long totalAccumulation = 0;
                    for (TopicPartition tp : assignedPartitions) {
                        long curOffset = consumer.position(tp);
                        long curEndOffset = endOffsets.get(tp);
                        // The backlog is the log end offset minus the consumer's next fetch
                        // position.
                        long curAccumulation = curEndOffset - curOffset;
                        totalAccumulation += curAccumulation;

                        //compute the consume rate
                        Long lastOffset = lastOffsetMap.get(tp);
                        if (null == lastOffset) {
                            lastOffset = curOffset;
                        }
                        // The elapsed milliseconds are divided by 1000 as integers before the
                        // division. For example, 6400 ms becomes 6 s, and a move from offset 1000
                        // to 1600 gives a rate of 100.0. The first report for a partition always
                        // shows 0, because there is no earlier offset yet.
                        double rate = (double) (curOffset - lastOffset) / ((System.currentTimeMillis() - lastPrintCostTime) / 1000);
                        logger.info("tp: {}, current accumulation: {} consume rate:{} per/s", tp, curAccumulation, rate);

                        lastOffsetMap.put(tp, curOffset); //set the last offset
                    }
                    logger.info("{}topic: {}, total accumulation: {} {}", (char) 27 + "[0;32m", topic, totalAccumulation, (char) 27 + "[0m");
                    lastPrintCostTime = System.currentTimeMillis();
                }
                if (records.isEmpty()) {
                    // This counter is never reset, so five empty polls in total, not five in a
                    // row, end the loop.
                    emptyPoll++;
                }
                if (emptyPoll < 5) {
                    for (ConsumerRecord<String, String> record : records) {
                        conNum++;
                        if (disablePrintMsg) {
                            String body = "";
                            if (printBody) {
                                body = record.value();
                            }
                            // The last field is the age of the record in milliseconds: the current
                            // time minus the record timestamp.
                            System.out.println(String.format("%s[%s]Pull Succ topic:%s partition:%d offset:%d key:%s value:%s header: %s time:%s cha:%d%s",
                                    (char) 27 + "[0;32m",
                                    new Timestamp(System.currentTimeMillis()),
                                    topic,
                                    record.partition(),
                                    record.offset(),
                                    record.key(),
                                    body,
                                    Arrays.asList(record.headers().toArray()),
                                    new Timestamp(record.timestamp()),
                                    System.currentTimeMillis() - record.timestamp(),
                                    (char) 27 + "[0m"
                            ));
                        }
                        if (StringUtils.isNotEmpty(sendToTopic)) {
                            // Only the value is forwarded, with no key, and the send is
                            // asynchronous; closing the producer in doCommand waits for pending
                            // sends.
                            producer.send(new ProducerRecord<>(sendToTopic, record.value()));
                        }
                        // Example: with count 10, the tenth record sets stop and leaves the batch,
                        // and the rest of that batch is skipped.
                        if (conNum >= count) {
                            stop = true;
                            break;
                        }
                    }
                    // Goes back to the while check, so the loop ends here only once stop is set.
                    continue;
                }
                logger.info("Polled 5 times, and get empty result, will break the poll loop");
                break;
            } catch (Exception ex) {
                logger.error("Poll failed", ex);
                // a failed poll counts as an empty one, so an error that lasts ends the loop too
                if (++emptyPoll >= 5) {
                    break;
                }
            }
        }

        logger.info("Check pollData End ======================================================");
    }


    @Override
    public void doCommand() throws Exception {
        super.doCommand();

        // The order matters: the consumer must exist before metadata is read, and the offset maps
        // must be filled before partitions are assigned.
        initClient();
        checkMetadata();
        assignPartitions();
        pollData();
        consumer.close();
        if (producer != null) {
            producer.close();
        }

    }

    /**
     * Joins node ids with commas; for example, nodes 1, 2 and 3 give "1,2,3", and an empty array
     * gives an empty string.
     */
    private String convert(Node[] nodes) {
        if (nodes.length == 0) {
            return "";
        }
        String nodeStr = nodes[0].idString();
        for (int i = 1; i < nodes.length; i++) {
            nodeStr = nodeStr + "," + nodes[i].idString();
        }

        return nodeStr;
    }


    /**
     * Scans the map for an entry with the same topic and partition number as the given
     * PartitionInfo. It returns -1 when no entry exists or the stored value is null. Example: with
     * {test-0: 5}, partition 0 of test gives 5 and partition 1 gives -1.
     */
    private long findOffsets(Map<TopicPartition, Long> partitionMap, PartitionInfo info) {

        for (TopicPartition topicPartition : partitionMap.keySet()) {
            if (topicPartition.topic().equals(info.topic()) && topicPartition.partition() == info.partition()) {
                return partitionMap.get(topicPartition) == null ? -1 : partitionMap.get(topicPartition);
            }
        }
        return -1;
    }

}
