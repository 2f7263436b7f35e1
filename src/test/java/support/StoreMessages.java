/*
 * Builds broker-side messages for tests and turns them into bytes: message fills in the fields the
 * commit log encoding needs, encode serialises one message, and kafkaBatch makes an uncompressed
 * Kafka record batch. APPEND is an append callback that writes each encoded message into the
 * buffer it is handed and reports the result the store expects; it refuses batches.
 */
package support;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.store.AppendMessageCallback;
import org.apache.rocketmq.store.AppendMessageResult;
import org.apache.rocketmq.store.AppendMessageStatus;
import org.apache.rocketmq.store.MessageExtBatch;
import org.apache.rocketmq.store.MessageExtBrokerInner;
import org.apache.rocketmq.store.PutMessageContext;

/** Messages in the store's commit log format, and a callback that appends them as the store does. */
public final class StoreMessages {

    private StoreMessages() {
    }

    /**
     * Both timestamps are the current time and both hosts are fixed loopback addresses; null
     * properties leave none set.
     */
    public static MessageExtBrokerInner message(String topic, int queueId, long queueOffset, long commitLogOffset,
                                                byte[] body, Map<String, String> properties) {
        MessageExtBrokerInner msg = new MessageExtBrokerInner();
        msg.setTopic(topic);
        msg.setQueueId(queueId);
        msg.setQueueOffset(queueOffset);
        msg.setCommitLogOffset(commitLogOffset);
        msg.setBody(body);
        msg.setBornTimestamp(System.currentTimeMillis());
        msg.setStoreTimestamp(System.currentTimeMillis());
        msg.setBornHost(new InetSocketAddress("127.0.0.1", 1000));
        msg.setStoreHost(new InetSocketAddress("127.0.0.1", 1001));
        if (properties != null) {
            MessageAccessor.setProperties(msg, properties);
        }
        return msg;
    }

    public static byte[] encode(MessageExtBrokerInner msg) throws Exception {
        // Compression is off, so the body is encoded as given.
        return MessageDecoder.encode(msg, false);
    }

    /** A Kafka record batch holding the given key/value pairs; a null key makes a keyless record. */
    public static byte[] kafkaBatch(long baseOffset, String... keyValues) {
        // Keys and values alternate, and an odd trailing element is dropped by the division, so
        // ("a", "b", "c") gives one record. Strings become bytes in the platform charset, and a
        // null value throws.
        SimpleRecord[] records = new SimpleRecord[keyValues.length / 2];
        for (int i = 0; i < records.length; i++) {
            records[i] = new SimpleRecord(keyValues[2 * i] == null ? null : keyValues[2 * i].getBytes(), keyValues[2 * i + 1].getBytes());
        }
        // The buffer is copied out from its position to its limit, so the array holds exactly the
        // batch bytes.
        ByteBuffer buffer = MemoryRecords.withRecords(baseOffset, CompressionType.NONE, records).buffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Appends each message encoded, with its physical offset set to where it lands. */
    public static final AppendMessageCallback APPEND = new AppendMessageCallback() {
        @Override
        public AppendMessageResult doAppend(long fileFromOffset, ByteBuffer byteBuffer, int maxBlank,
                                            MessageExtBrokerInner msg, PutMessageContext context) {
            // The physical offset is the file's start plus the write position, e.g. 1048576 + 200
            // = 1048776. It is set before encoding so the encoded bytes carry it.
            long wroteOffset = fileFromOffset + byteBuffer.position();
            msg.setCommitLogOffset(wroteOffset);
            try {
                byte[] bytes = encode(msg);
                // The message is too large for the space left, so nothing is written and
                // END_OF_FILE is reported.
                if (bytes.length > maxBlank) {
                    return new AppendMessageResult(AppendMessageStatus.END_OF_FILE);
                }
                byteBuffer.put(bytes);
                return new AppendMessageResult(AppendMessageStatus.PUT_OK, wroteOffset, bytes.length, "",
                        msg.getStoreTimestamp(), msg.getQueueOffset(), 0);
            } catch (Exception e) {
                // doAppend declares no checked exception, so encoding failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AppendMessageResult doAppend(long fileFromOffset, ByteBuffer byteBuffer, int maxBlank,
                                            MessageExtBatch batch, PutMessageContext context) {
            throw new UnsupportedOperationException();
        }
    };
}
