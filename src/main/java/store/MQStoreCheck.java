/*
 * Compares a RocketMQ batch consume queue on disk against a Kafka partition and prints where their
 * records line up. It loads the queue's mapped files and walks their fixed-size entries. For each
 * entry it seeks a Kafka consumer to the entry's base offset and prints the polled records that
 * fall inside that batch, with timing lags. getConsumer builds a consumer manually assigned to one
 * partition, so main can seek directly. A shared counter, num, caps how much is printed across all
 * files.
 */
package store;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.rocketmq.store.MappedFileQueue;
import org.apache.rocketmq.store.SelectMappedBufferResult;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.store.config.StorePathConfigHelper;
import org.apache.rocketmq.store.logfile.MappedFile;
import org.apache.rocketmq.store.queue.BatchConsumeQueue;

public class MQStoreCheck {


    public static void main(String[] args) throws Exception {
        // Expects exactly nine positional arguments in the order printed below; any other count
        // exits with status 1.
        if (args.length != 9) {
            System.out.println("args format: instanceId topic queueId kafkaPartition readBcqFileSize printMsgCnt kafkaServer diskPath startFileIndex.");
            System.exit(1);
        }
        String diskPath = args[7];
        String path = diskPath + "/kafka/rmqstore";   //rmq存储路径

        // The store topic name is built from the instance id and the Kafka topic, e.g. instance
        // "i1" and topic "t" give "Kafka_i1_t".
        String rmqTopic = "Kafka_" + args[0] + "_" + args[1];   //rmq topic
        String kafkaTopic = args[1];                            //kafka topic
        int queueId = Integer.parseInt(args[2]);              //rmq topic queueId
        int kafkaPartition = Integer.parseInt(args[3]);                       //kafka topic partition
        int readBcqFileSize = Integer.parseInt(args[4]);                      //读取Bcq 文件数量
        int printMsgNum = Integer.parseInt(args[5]);                           //打印msg消息数量
        String server = args[6];
        int startFileIndex = Integer.parseInt(args[8]);

        TopicPartition topicPartition = new TopicPartition(kafkaTopic, kafkaPartition);
        KafkaConsumer<String, String> consumer = getConsumer(server, kafkaTopic, kafkaPartition);

        MessageStoreConfig config = new MessageStoreConfig();
        // Queue files live under the batch consume queue store path, then a topic directory, then
        // a queue id directory.
        String queueDir = StorePathConfigHelper.getStorePathBatchConsumeQueue(path) + File.separator + rmqTopic + File.separator + queueId;

        System.out.println("queueDir:" + queueDir);

        // Uses the config's default batch consume queue file size; load then maps the existing
        // files found in queueDir.
        MappedFileQueue bQueue = new MappedFileQueue(queueDir, config.getMapperFileSizeBatchConsumeQueue(), null);

        boolean load = bQueue.load();
        System.out.println("Load:" + load);

        System.out.println("fileSize:" + bQueue.getMappedFiles().size());


        int lastFileIndex = bQueue.getMappedFiles().size() - 1;


        int num = 0;
        // Walks files from startFileIndex up to but excluding the last mapped file, reading at
        // most readBcqFileSize files; e.g. 5 files, start 1 and size 10 read indices 1 to 3.
        for(int i = startFileIndex; i < lastFileIndex && readBcqFileSize > 0; i ++, readBcqFileSize --) {
            SelectMappedBufferResult bcqSbr = bQueue.getMappedFiles().get(i).selectMappedBuffer(0);
            if (bcqSbr == null) {
                System.out.println("Index buffer is null");
                return;
            }
            // Each step jumps one store unit; the reads below consume 46 bytes from its start
            // (8+4+8+8+8+2+8).
            for (int j = 0; j < bcqSbr.getSize(); j = j + BatchConsumeQueue.CQ_STORE_UNIT_SIZE) {
                bcqSbr.getByteBuffer().position(j);
                long offsetPy = bcqSbr.getByteBuffer().getLong();//getLong(0)
                int sizePy = bcqSbr.getByteBuffer().getInt();//getInt(8)
                // The 8 bytes at offset 12 are read only to advance the position and are
                // discarded.
                bcqSbr.getByteBuffer().getLong();//getLong(12)
                long storeTimeStamp = bcqSbr.getByteBuffer().getLong();//getLong(20)
                long msgBaseOffset = bcqSbr.getByteBuffer().getLong();//getLong(28)
                short batchSize = bcqSbr.getByteBuffer().getShort();//getShort(36)
                long reputTime = bcqSbr.getByteBuffer().getLong();//getLong(38)

                // num counts entries across all files; once it exceeds printMsgNum, the inner loop
                // stops.
                if (++num > printMsgNum) {
                    break;
                }
                // poll waits up to 5000 ms for records starting at the seeked offset.
                consumer.seek(topicPartition, msgBaseOffset);
                ConsumerRecords<String, String> records = consumer.poll(5000);
                for (ConsumerRecord<String, String> record: records) {
                    // Only records in [msgBaseOffset, msgBaseOffset + batchSize) belong to this
                    // entry; e.g. base 100 and batch 3 keep offsets 100 to 102.
                    if(record.offset() >= msgBaseOffset && record.offset() < msgBaseOffset + batchSize) {
                        // sendlag is store time minus the Kafka record timestamp; reputlag is
                        // reput time minus store time.
                        System.out.printf("rmqOffset:%d, kafkaOffset:%d, offsetPy:%d, sizePy:%d, bornTime:%s, storeTime:%s, sendlag:%d, reputlag:%d\n", msgBaseOffset, record.offset(), offsetPy, sizePy, new Timestamp(record.timestamp()), new Timestamp(storeTimeStamp), storeTimeStamp - record.timestamp(), reputTime - storeTimeStamp);
                    }
                }
            }
            // num is also incremented once per file here, so this check ends the outer loop once
            // the limit is passed.
            if (++num > printMsgNum) {
                break;
            }
        }
    }

    private static KafkaConsumer<String, String> getConsumer(String servers, String topic, int partition) {
        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", servers);
        // Auto commit is off, so seeking and polling leave no committed offsets, and the commit
        // interval below has no effect.
        consumerProps.put("enable.auto.commit", false);
        consumerProps.put("auto.commit.interval.ms", "1000");
        consumerProps.put("session.timeout.ms", "30000");
        consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProps.put("security.protocol", "PLAINTEXT");
        consumerProps.put("max.poll.records", 100);
        // Fetches are kept small: 16 KiB per partition, 512 KiB per fetch and at most 100 records
        // per poll.
        consumerProps.put("max.partition.fetch.bytes", 16 * 1024 );
        consumerProps.put("fetch.max.bytes", 512*1024);
        consumerProps.put("fetch.max.wait.ms", 1000);

        KafkaConsumer consumer = new KafkaConsumer<String, String>(consumerProps);

        List<TopicPartition> tps = new ArrayList<TopicPartition>();
        TopicPartition tp = new TopicPartition(topic, partition);
        tps.add(tp);
        // Manual assignment of the single partition, rather than a group subscription, is what
        // lets main call seek at once.
        consumer.assign(tps);
        return consumer;
    }

}
