/*
 * Command-line tool that walks one commit log file from its start and prints each stored message,
 * decoding the message body as Kafka record batches of string keys and values. main loads the
 * mapped files of a directory and picks the one whose name is the directory joined with the given
 * file name. It then calls checkMessageAndReturnSize once per message; that method moves the
 * shared buffer past one record and leaves the body in the static bodyByte field for main to read.
 * The walk stops at the first blank record or the first record that fails to parse. getData reads
 * the same layout but returns only the body.
 */
package store;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.BufferSupplier;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.CloseableIterator;
import org.apache.kafka.common.utils.Utils;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.store.DispatchRequest;
import org.apache.rocketmq.store.MappedFileQueue;
import org.apache.rocketmq.store.MessageExtBrokerInner;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.store.logfile.MappedFile;

public class MQCommitLogStoreCheck {
    /**
     * Body of the last message parsed with readBody set, empty when it had none or could not be
     * read that far; main reads it right after each parse.
     */
    private static byte[] bodyByte;
    /**
     * The second int of each record holds the magic code: MESSAGE_MAGIC_CODE marks a stored
     * message, and BLANK_MAGIC_CODE is treated as the end of the file's messages.
     */
    private static final int BLANK_MAGIC_CODE = -875286124;
    public static final int MESSAGE_MAGIC_CODE = -626843481;
    public static void main(String[] args) throws Exception{
        // Expects the directory, the file name inside it, the mapped file size, the commit log
        // offset where printing starts, and how many message values to decode.
        if(args.length != 5){
            System.out.println("args format: commitLogPath commitLogFile fileSize printStartOffset maxPrintNum.");
            System.exit(1);
        }
        new MessageStoreConfig();
        String storePath_commitLog = args[0] + "/" + args[1];
        System.out.println("commitlog file:" + storePath_commitLog);
        // The queue covers the whole directory; the loop below keeps only the file whose full name
        // equals storePath_commitLog.
        MappedFileQueue commitlogs = new MappedFileQueue(args[0], Integer.parseInt(args[2]),null);
        //get commitLog starting offset
        long printStartOffset = Long.parseLong(args[3]);
        //get maximum print number
        long maxPrintNum = Integer.parseInt(args[4]);
        long printNum = 0;
        boolean load = commitlogs.load();
        System.out.println("Load:" + load);
        System.out.println("fileSize:" + commitlogs.getMappedFiles().size());
        int lastFileIndex = commitlogs.getMappedFiles().size() - 1;
        boolean isPrint = false;
        StringDeserializer stringDeserializer = new StringDeserializer();
        //find the commitLog file
        for (int i=0; i<=lastFileIndex; i++){
            MappedFile mappedFile = commitlogs.getMappedFiles().get(i);
            if(storePath_commitLog.equals(mappedFile.getFileName())){
                // Reads start at the slice's position, and each parse moves that position past one
                // record.
                ByteBuffer byteBuffer = mappedFile.sliceByteBuffer();
                while (true) {
                    // CRC checking is off and the body is read, so bodyByte holds it for the
                    // decoding below.
                    DispatchRequest dispatchRequest = checkMessageAndReturnSize(byteBuffer, false, true);
                    String value = null;
                    // Printing turns on at the first message whose offset reaches printStartOffset
                    // and then stays on; a negative start offset never turns it on.
                    if(printStartOffset >= 0 && dispatchRequest.getCommitLogOffset() >= printStartOffset){
                        isPrint = true;
                    }
                    // printNum counts only messages after printing began. Once maxPrintNum is
                    // reached, messages are still listed but their value stays null; for example,
                    // start 0 and max 2 decode only the first two messages.
                    if(isPrint && printNum++ < maxPrintNum){
                        StringBuilder stringBuilder = new StringBuilder();
                        // The body is read as Kafka record batches, and each record is printed as
                        // a string key and value; a body that is no batch is a parse error.
                        try {
                            for (RecordBatch batch : MemoryRecords.readableRecords(ByteBuffer.wrap(bodyByte)).batches()) {
                                try (CloseableIterator<Record> recordsIterator = batch.streamingIterator(BufferSupplier.create())) {
                                    while (recordsIterator.hasNext()) {
                                        Record record = recordsIterator.next();
                                        Headers headers = new RecordHeaders(record.headers());
                                        stringBuilder.append(stringDeserializer.deserialize(dispatchRequest.getTopic(), headers, Utils.toNullableArray(record.key()))).append(" => ").append(
                                                stringDeserializer.deserialize(dispatchRequest.getTopic(), headers, Utils.toNullableArray(record.value()))).append(" | ");
                                    }
                                    // value is rebuilt after each batch from the shared builder,
                                    // so it ends up holding every record of every batch in the
                                    // body.
                                    value = stringBuilder.toString();
                                }
                            }
                        } catch (KafkaException e) {
                            value = "value parse error";
                        }
                    }
                    // A successful parse with size 0 comes only from the blank magic code and ends
                    // the walk. A failed parse also ends it, after printing what the request
                    // holds.
                    int size = dispatchRequest.getMsgSize();
                    if (dispatchRequest.isSuccess() && size > 0) {
                        System.out.printf("Normal message, getCommitLogOffset:%d, getConsumeQueueOffset:%d, getMsgBaseOffset:%d, getMsgSize:%d, getBatchSize:%d, topic:%s, queueId:%d, storeTime:%s, value: %s \n",
                                dispatchRequest.getCommitLogOffset(), dispatchRequest.getConsumeQueueOffset(), dispatchRequest.getMsgBaseOffset(), dispatchRequest.getMsgSize(), dispatchRequest.getBatchSize(), dispatchRequest.getTopic(), dispatchRequest.getQueueId(), new Timestamp(dispatchRequest.getStoreTimestamp()), value);
                    }
                    else if (dispatchRequest.isSuccess() && size == 0) {
                        System.out.println("end file");
                        break;
                    }else {
                        System.out.printf("Failed message, getCommitLogOffset:%d, getConsumeQueueOffset:%d, getMsgBaseOffset:%d, getMsgSize:%d, getBatchSize:%d, topic:%s, queueId:%d, storeTime:%s \n",
                                dispatchRequest.getCommitLogOffset(), dispatchRequest.getConsumeQueueOffset(), dispatchRequest.getMsgBaseOffset(), dispatchRequest.getMsgSize(), dispatchRequest.getBatchSize(), dispatchRequest.getTopic(), dispatchRequest.getQueueId(), new Timestamp(dispatchRequest.getStoreTimestamp()));
                        break;
                    }
                }
            }

        }
    }

    public static DispatchRequest checkMessageAndReturnSize(java.nio.ByteBuffer byteBuffer, final boolean checkCRC,
                                                            final boolean readBody) {
        // The reset comes first, so a record that fails or has no body never leaves the previous
        // message's body behind for main.
        bodyByte = new byte[0];
        try {
            // 1 TOTAL SIZE
            int totalSize = byteBuffer.getInt();

            // 2 MAGIC CODE
            int magicCode = byteBuffer.getInt();
            switch (magicCode) {
                case MESSAGE_MAGIC_CODE:
                    break;
                case BLANK_MAGIC_CODE:
                    return new DispatchRequest(0, true /* success */);
                default:
                    // Unknown magic codes fail with size -1.
                    return new DispatchRequest(-1, false /* success */);
            }

            // Scratch array sized to the whole record. It receives the two 8-byte host fields, the
            // topic and the properties, so a record too short for them fails through the exception
            // handler.
            byte[] bytesContent = new byte[totalSize];
            int bodyCRC = byteBuffer.getInt();

            int queueId = byteBuffer.getInt();
            int flag = byteBuffer.getInt();
            long queueOffset = byteBuffer.getLong();
            long physicOffset = byteBuffer.getLong();
            int sysFlag = byteBuffer.getInt();
            long bornTimeStamp = byteBuffer.getLong();


            // Skips the 8-byte born host field by reading it into the scratch array; the next
            // 8-byte read skips the store host the same way.
            byteBuffer.get(bytesContent, 0, 8);

            long storeTimestamp = byteBuffer.getLong();

            byteBuffer.get(bytesContent, 0, 8);

            int reconsumeTimes = byteBuffer.getInt();

            long preparedTransactionOffset = byteBuffer.getLong();
            int bodyLen = byteBuffer.getInt();
            // The body is read into bodyByte only with readBody set; otherwise the position jumps
            // over it. The CRC check needs the body bytes, so it runs only when both flags are
            // set.
            if (bodyLen > 0) {
                if (readBody) {
                    bodyByte = new byte[bodyLen];
                    byteBuffer.get(bodyByte, 0, bodyLen);

                    if (checkCRC) {
                        int crc = UtilAll.crc32(bodyByte, 0, bodyLen);
                        if (crc != bodyCRC) {
                            return new DispatchRequest(-1, false/* success */);
                        }
                    }
                } else {
                    byteBuffer.position(byteBuffer.position() + bodyLen);
                }
            }

            // The topic length is a signed byte and the properties length a signed short. A
            // negative topic length makes the read throw and the record fail, while a properties
            // length of zero or less means no properties.
            byte topicLen = byteBuffer.get();
            byteBuffer.get(bytesContent, 0, topicLen);
            String topic = new String(bytesContent, 0, topicLen, MessageDecoder.CHARSET_UTF8);

            long tagsCode = 0;
            String keys = "";
            String uniqKey = null;

            short propertiesLength = byteBuffer.getShort();
            Map<String, String> propertiesMap = null;
            if (propertiesLength > 0) {
                byteBuffer.get(bytesContent, 0, propertiesLength);
                String properties = new String(bytesContent, 0, propertiesLength, MessageDecoder.CHARSET_UTF8);
                propertiesMap = MessageDecoder.string2messageProperties(properties);

                // keys and uniqKey become null when the properties lack those entries; keys stays
                // empty only when there are no properties at all.
                keys = propertiesMap.get("KEYS");

                uniqKey = propertiesMap.get("UNIQ_KEY");

                String tags = propertiesMap.get("TAGS");
                if (tags != null && tags.length() > 0) {
                    // tagsCode stays 0 without tags; otherwise it is derived from the tag string
                    // and the filter type taken from sysFlag.
                    tagsCode = MessageExtBrokerInner.tagsString2tagsCode(MessageExt.parseTopicFilterType(sysFlag), tags);
                }
            }

            // The length recomputed from the three variable fields must equal the stored total
            // size; a mismatch fails but still reports totalSize.
            int readLength = calMsgLength(bodyLen, topicLen, propertiesLength);
            if (totalSize != readLength) {
                return new DispatchRequest(totalSize, false/* success */);
            }

            DispatchRequest dispatchRequest = new DispatchRequest(
                    topic,
                    queueId,
                    physicOffset,
                    totalSize,
                    tagsCode,
                    storeTimestamp,
                    queueOffset,
                    keys,
                    uniqKey,
                    sysFlag,
                    preparedTransactionOffset,
                    propertiesMap
            );

            // Batch base offset and size are set only when both entries are present. A value that
            // does not parse as a number throws inside the handler, and the whole record fails.
            if (null != propertiesMap && propertiesMap.containsKey("INNER_NUM")
                    && propertiesMap.containsKey("INNER_BASE")) {
                dispatchRequest.setMsgBaseOffset(Long.valueOf(propertiesMap.get("INNER_BASE")));
                dispatchRequest.setBatchSize(Short.valueOf(propertiesMap.get("INNER_NUM")));
            }

            return dispatchRequest;
        } catch (Exception e) {
        }

        // Any exception while reading, such as a record cut off at the buffer's end, ends up here
        // as a failure with size -1.
        return new DispatchRequest(-1, false /* success */);
    }

    /**
     * Reads the same header layout as checkMessageAndReturnSize but returns only the body. The
     * result is an empty array for a body length of 0, and null for a blank or unknown magic code
     * or on any exception, which is printed.
     */
    public static byte[] getData(java.nio.ByteBuffer byteBuffer, final boolean checkCRC,
                                                            final boolean readBody) {
        try {
            // 1 TOTAL SIZE
            int totalSize = byteBuffer.getInt();

            // 2 MAGIC CODE
            int magicCode = byteBuffer.getInt();
            switch (magicCode) {
                case MESSAGE_MAGIC_CODE:
                    break;
                case BLANK_MAGIC_CODE:
                    return null;
                default:
                    return null;
            }

            byte[] bytesContent = new byte[totalSize];
            int bodyCRC = byteBuffer.getInt();

            int queueId = byteBuffer.getInt();
            int flag = byteBuffer.getInt();
            long queueOffset = byteBuffer.getLong();
            long physicOffset = byteBuffer.getLong();
            int sysFlag = byteBuffer.getInt();
            long bornTimeStamp = byteBuffer.getLong();

            byteBuffer.get(bytesContent, 0, 8);

            long storeTimestamp = byteBuffer.getLong();

            byteBuffer.get(bytesContent, 0, 8);

            int reconsumeTimes = byteBuffer.getInt();

            long preparedTransactionOffset = byteBuffer.getLong();
            int bodyLen = byteBuffer.getInt();
            byte[] body = new byte[bodyLen];
            if (bodyLen > 0) {
                byteBuffer.get(body, 0, bodyLen);
            }
            return body;
        } catch (Exception e) {
            System.out.println("get data error: " + e.toString());
        }
        return null;
    }
    private static int calMsgLength(int bodyLength, int topicLength, int propertiesLength) {
        // Fixed fields total 91 bytes, plus the body, topic and properties lengths. Example: body
        // 100, topic 5 and properties 20 give 91 + 100 + 5 + 20 = 216. Negative body or properties
        // lengths count as 0.
        final int msgLen = 4 //TOTALSIZE
                + 4 //MAGICCODE
                + 4 //BODYCRC
                + 4 //QUEUEID
                + 4 //FLAG
                + 8 //QUEUEOFFSET
                + 8 //PHYSICALOFFSET
                + 4 //SYSFLAG
                + 8 //BORNTIMESTAMP
                + 8 //BORNHOST
                + 8 //STORETIMESTAMP
                + 8 //STOREHOSTADDRESS
                + 4 //RECONSUMETIMES
                + 8 //Prepared Transaction Offset
                + 4 + (Math.max(bodyLength, 0)) //BODY
                + 1 + topicLength //TOPIC
                + 2 + (Math.max(propertiesLength, 0)) //propertiesLength
                + 0;

        return msgLen;
    }
}
