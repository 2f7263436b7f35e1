/*
 * Tests the commit log checking tool, run in a separate JVM, against a small commit log file built
 * here from Kafka record batches, asserting on the text it prints. Each file holds the messages in
 * order at their real offsets, each with a base offset and record count in its properties. The
 * blank end marker follows them, so a clean run ends with "end file". The cases cover the print
 * start offset, a record without a key, empty and non-batch bodies, a wrong message size, a file
 * of zeros and a wrong argument count.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.Jvm;
import support.StoreMessages;

public class MQCommitLogStoreCheckTest {
    private static final int FILE_SIZE = 4096;
    private static final String[][] BATCHES = {{"k1", "v1", "k2", "v2"}, {"k3", "v3"}};

    /**
     * Writes a commit log file of messages carrying Kafka batches (one string alone is written as a
     * plain body, none as an empty one), then the blank end marker.
     */
    private static File writeCommitLog(boolean corruptSecond, String[]... batches) throws Exception {
        File dir = Files.createTempDirectory("commitlog").toFile();
        ByteBuffer file = ByteBuffer.allocate(FILE_SIZE);
        for (int i = 0; i < batches.length; i++) {
            Map<String, String> properties = new HashMap<>();
            // Batch i gets base offset i * 2 and one record per key-value pair; for BATCHES the
            // second message thus has base 2 and one record.
            properties.put("INNER_BASE", String.valueOf(i * 2));
            properties.put("INNER_NUM", String.valueOf(batches[i].length / 2));
            // Queue 3, queue offset i, and the current buffer position as the commit log offset,
            // so each message's recorded offset matches where it lands.
            byte[] bytes = StoreMessages.encode(StoreMessages.message("Kafka_topic", 3, i, file.position(),
                    batches[i].length == 1 ? batches[i][0].getBytes() : StoreMessages.kafkaBatch(i * 2, batches[i]), properties));
            if (corruptSecond && i == 1) {
                // Overwrites the leading total size with one more than the real length, so the
                // message no longer matches its stored size.
                ByteBuffer.wrap(bytes).putInt(0, bytes.length + 1);
            }
            file.put(bytes);
        }
        // The marker is the size of the remaining space followed by the marker code; the rest of
        // the 4096 bytes stays zero.
        file.putInt(FILE_SIZE - file.position()).putInt(-875286124);
        try (RandomAccessFile out = new RandomAccessFile(new File(dir, "00000000000000000000"), "rw")) {
            out.write(file.array());
        }
        return dir;
    }

    /** Runs the checker on the file of that folder, printing up to ten messages from the start offset. */
    private static String check(File dir, String printStartOffset) throws Exception {
        // A maximum of 10 exceeds the message count of every file here, so all messages are
        // printed.
        return Jvm.run(MQCommitLogStoreCheck.class, dir.getPath(), "00000000000000000000", String.valueOf(FILE_SIZE),
                printStartOffset, "10");
    }

    @Test
    public void printsEveryMessageWithItsRecordsFromTheStartOffset() throws Exception {
        File dir = writeCommitLog(false, BATCHES);
        String out = check(dir, "0");
        assertTrue(out, out.contains("getCommitLogOffset:0, getConsumeQueueOffset:0, getMsgBaseOffset:0"));
        assertTrue(out, out.contains("getBatchSize:2, topic:Kafka_topic, queueId:3"));
        assertTrue(out, out.contains("value: k1 => v1 | k2 => v2 | "));
        assertTrue(out, out.contains("getMsgBaseOffset:2, ") && out.contains("value: k3 => v3 | "));
        assertTrue(out, out.trim().endsWith("end file"));

        // values are printed from the first message at or past offset 1: the second one
        out = check(dir, "1");
        // The first message, before offset 1, is listed with value null.
        assertTrue(out, out.contains("value: null"));
        assertTrue(out, out.contains("value: k3 => v3 | "));
    }

    @Test
    public void printsAKeylessRecordAndTheMessagesAfterIt() throws Exception {
        String out = check(writeCommitLog(false, new String[]{null, "v1", "k2", "v2"}, new String[]{"k3", "v3"}), "0");
        assertTrue(out, out.contains("value: null => v1 | k2 => v2 | "));
        assertTrue(out, out.contains("value: k3 => v3 | ") && out.trim().endsWith("end file"));
    }

    @Test
    public void printsEmptyAndNonKafkaBodiesAndGoesOn() throws Exception {
        String out = check(writeCommitLog(false, new String[]{"k1", "v1"}, new String[0],
                new String[]{"an ordinary message body"}, new String[]{"k3", "v3"}), "0");
        // Splitting with limit -1 and counting the pieces gives the occurrences: k1 => v1 must
        // appear once, so the empty batch after it prints no records of its own.
        assertEquals(out, 1, out.split("k1 => v1", -1).length - 1);
        // The empty batch prints value null, the plain body prints a parse error, and reading goes
        // on to the last message.
        assertTrue(out, out.contains("value: null"));
        assertTrue(out, out.contains("value: value parse error"));
        assertTrue(out, out.contains("value: k3 => v3 | ") && out.trim().endsWith("end file"));
    }

    @Test
    public void stopsAtAMessageWhoseSizeIsWrong() throws Exception {
        File dir = writeCommitLog(true, BATCHES);
        String out = check(dir, "0");
        assertTrue(out, out.contains("value: k1 => v1 | k2 => v2 | "));
        assertTrue(out, out.contains("Failed message"));
        // No end file line appears, because reading stops at the bad message.
        assertEquals(out, -1, out.indexOf("end file"));

        // a first entry that cannot be read is reported the same way
        dir = Files.createTempDirectory("commitlog").toFile();
        // A file of zeros has no readable first entry.
        Files.write(new File(dir, "00000000000000000000").toPath(), new byte[FILE_SIZE]);
        out = check(dir, "0");
        assertTrue(out, out.contains("Failed message, getCommitLogOffset:0") && !out.contains("Exception"));
    }

    @Test
    public void wrongArgumentCountPrintsTheFormat() throws Exception {
        String out = Jvm.run(MQCommitLogStoreCheck.class, "only", "two");
        assertTrue(out, out.contains("args format: commitLogPath commitLogFile fileSize printStartOffset maxPrintNum."));
    }
}
