/*
 * Tests the store checking tool, run in a separate JVM. The tool reads batch consume queue units
 * from disk and prints each Kafka record they cover, fetched from a live broker, with timing lags.
 * The test produces five records with a birth time 10 seconds back, writes two units under the
 * instance and topic folder, and checks the printed offsets and lags. A call with two arguments
 * prints the expected format.
 */
package store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import support.Jvm;
import support.KafkaBroker;

public class MQStoreCheckTest {
    private static final int BCQ_FILE_SIZE = 13800000;

    private static void unit(ByteBuffer units, long offsetPy, int sizePy, long storeTime, long baseOffset,
                             int batchSize, long reputTime) {
        // Each unit is 46 bytes, 8 + 4 + 8 + 8 + 8 + 2 + 8, hence the buffer of 2 * 46.
        units.putLong(offsetPy).putInt(sizePy).putLong(0).putLong(storeTime).putLong(baseOffset)
                .putShort((short) batchSize).putLong(reputTime);
    }

    @Test
    public void printsTheRecordsOfEachUnitWithTheirLags() throws Exception {
        KafkaBroker broker = KafkaBroker.get();
        broker.createTopic("bcq-topic", 1);
        long born = System.currentTimeMillis() - 10000;
        broker.produce("bcq-topic", 0, born, "r0", "r1", "r2", "r3", "r4");

        Path disk = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "disk");
        Path queue = Files.createDirectories(disk.resolve("kafka/rmqstore/batchconsumequeue/Kafka_inst1_bcq-topic/0"));
        ByteBuffer units = ByteBuffer.allocate(2 * 46);
        // Unit one covers Kafka offsets 0..1 with send lag 300 (store minus born) and reput lag 50
        // (reput minus store); unit two covers 2..4 with 400 and 100.
        unit(units, 0, 100, born + 300, 0, 2, born + 350);
        unit(units, 100, 200, born + 400, 2, 3, born + 500);
        try (RandomAccessFile first = new RandomAccessFile(queue.resolve("00000000000000000000").toFile(), "rw");
             RandomAccessFile second = new RandomAccessFile(queue.resolve("00000000000013800000").toFile(), "rw")) {
            first.write(units.array());
            first.setLength(BCQ_FILE_SIZE);
            second.setLength(BCQ_FILE_SIZE);
        }

        // Arguments follow the format line: queue 0, partition 0, read size 1, two units printed,
        // broker address, disk folder, start file 0.
        String out = Jvm.run(MQStoreCheck.class, "inst1", "bcq-topic", "0", "0", "1", "2", broker.plaintext(),
                disk.toString(), "0");
        assertTrue(out, out.contains("rmqOffset:0, kafkaOffset:0, offsetPy:0, sizePy:100,"));
        assertTrue(out, out.contains("rmqOffset:0, kafkaOffset:1, offsetPy:0, sizePy:100,"));
        assertTrue(out, out.contains("sendlag:300, reputlag:50"));
        for (int offset = 2; offset <= 4; offset++) {
            assertTrue(out, out.contains("rmqOffset:2, kafkaOffset:" + offset + ", offsetPy:100, sizePy:200,"));
        }
        assertTrue(out, out.contains("sendlag:400, reputlag:100"));
        // Offset 2 belongs to the second unit only.
        assertFalse(out, out.contains("rmqOffset:0, kafkaOffset:2"));

        out = Jvm.run(MQStoreCheck.class, "inst1", "bcq-topic");
        assertTrue(out, out.contains("args format: instanceId topic queueId kafkaPartition readBcqFileSize printMsgCnt kafkaServer diskPath startFileIndex."));
    }
}
