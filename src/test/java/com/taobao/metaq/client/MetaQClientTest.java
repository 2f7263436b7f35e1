package com.taobao.metaq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.BeforeClass;
import org.junit.Test;

import com.taobao.diamond.client.Diamond;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.impl.MetaProducerImpl;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import support.RocketMQServers;
import support.Servlets;

/** The MetaQ client against a real name server and broker. */
public class MetaQClientTest {
    private static RocketMQServers servers;
    private static MetaProducerImpl producer;

    @BeforeClass
    public static void start() throws Exception {
        Servlets.freshLocalState();
        servers = RocketMQServers.get();
        producer = new MetaProducerImpl("pg-test");
        producer.setNamesrvAddr(servers.namesrvAddr);
        producer.start();
    }

    private static Message message(String topic, String tag, String body) {
        return new Message(topic, tag, body.getBytes(StandardCharsets.UTF_8));
    }

    /** A started push consumer that records the bodies it receives and the EagleEye trace ids it sees. */
    private static MetaPushConsumer consumer(String group, String topic, Object selector, List<String> bodies,
                                             List<String> traceIds) throws Exception {
        producer.createTopic("TBW102", topic, 2, null);
        return servers.startConsumer(new MetaPushConsumer(group), topic, selector, bodies, traceIds);
    }

    @Test
    public void producerRefusesOversizedMessagesAndTransactions() throws Exception {
        producer.createTopic("TBW102", "size-topic", 1, null);
        MQClientException e = assertThrows(MQClientException.class,
                () -> producer.send(new Message("size-topic", new byte[128 * 1024 + 1])));
        assertTrue(e.getMessage(), e.getMessage().contains("131072"));
        assertEquals(org.apache.rocketmq.client.producer.SendStatus.SEND_OK,
                producer.send(new Message("size-topic", new byte[128 * 1024])).getSendStatus());
        RuntimeException tx = assertThrows(RuntimeException.class,
                () -> producer.sendMessageInTransaction(message("size-topic", "t", "x"), null, null));
        assertEquals("We do not recommend to use this distributed transaction feature, please use taobao notify product!",
                tx.getMessage());
    }

    @Test
    public void pushConsumerReceivesByTagAndBySelector() throws Exception {
        List<String> byTag = new CopyOnWriteArrayList<>();
        MetaPushConsumer tagConsumer = consumer("cg-tag", "push-topic", "TagA", byTag, new ArrayList<>());
        assertEquals("outside a gray env names stay as given", "cg-tag", tagConsumer.getConsumerGroup());
        List<String> bySql = new CopyOnWriteArrayList<>();
        MetaPushConsumer sqlConsumer = consumer("cg-sql", "push-topic", MetaMessageSelector.bySql("a > 5"), bySql, new ArrayList<>());
        List<String> bySelectorTag = new CopyOnWriteArrayList<>();
        MetaPushConsumer selectorTagConsumer = consumer("cg-selector-tag", "push-topic", MetaMessageSelector.byTag("TagB"),
                bySelectorTag, new ArrayList<>());

        Message a = message("push-topic", "TagA", "a3");
        a.putUserProperty("a", "3");
        Message b = message("push-topic", "TagB", "b7");
        b.putUserProperty("a", "7");
        producer.send(a);
        producer.send(b);
        RocketMQServers.await(() -> byTag.size() + bySql.size() + bySelectorTag.size() >= 3);
        assertEquals(Arrays.asList("a3"), byTag);
        assertEquals(Arrays.asList("b7"), bySql);
        assertEquals(Arrays.asList("b7"), bySelectorTag);
        tagConsumer.shutdown();
        sqlConsumer.shutdown();
        selectorTagConsumer.shutdown();
    }

    @Test
    public void pushConsumerDoesNotStartWhereTheStressEnvSaysNot() throws Exception {
        System.setProperty("unStartMetaq_yace", "1");
        Diamond.publishSingle("com.taobao.moses.env_yace", "DEFAULT_GROUP", "1");
        try {
            MetaPushConsumer consumer = consumer("cg-yace", "yace-topic", "*", new ArrayList<>(), new ArrayList<>());
            assertEquals(ServiceState.CREATE_JUST, consumer.getDefaultMQPushConsumerImpl().getServiceState());
        } finally {
            Diamond.publishSingle("com.taobao.moses.env_yace", "DEFAULT_GROUP", "0");
            System.clearProperty("unStartMetaq_yace");
        }
    }

    private static List<String> bodies(PullResult result) {
        List<String> bodies = new ArrayList<>();
        for (MessageExt msg : result.getMsgFoundList()) {
            bodies.add(msg.getBody() == null ? null : new String(msg.getBody(), StandardCharsets.UTF_8));
        }
        return bodies;
    }

    @Test
    public void pullConsumerPullsWhatTheSelectorAsks() throws Exception {
        producer.createTopic("TBW102", "pull-topic", 1, null);
        MessageQueue mq = new MessageQueue("pull-topic", "broker-test", 0);
        producer.send(message("pull-topic", "TagA", "p0"), mq);
        producer.send(message("pull-topic", "TagB", "p1"), mq);
        producer.send(message("pull-topic", "TagA", "p2"), mq);
        MetaPullConsumer consumer = new MetaPullConsumer("cg-pull");
        consumer.setNamesrvAddr(servers.namesrvAddr);
        consumer.start();

        assertEquals(Arrays.asList("p0", "p2"), bodies(consumer.pull(mq, MetaPullMessageSelector.byTag("TagA").from(0).timeout(3000))));
        PullResult first = consumer.pull(mq, MetaPullMessageSelector.byTag("TagA").from(0).count(1));
        assertEquals(Arrays.asList("p0"), bodies(first));
        assertEquals(1, first.getNextBeginOffset());
        assertEquals(Arrays.asList(null, null), bodies(consumer.pull(mq, MetaPullMessageSelector.all().from(1).excludeBody())));
        assertEquals(Arrays.asList("p0", "p1", "p2"), bodies(consumer.pull(mq, null)));
        assertEquals(PullStatus.NO_NEW_MSG, consumer.pull(mq, MetaPullMessageSelector.all().from(3)).getPullStatus());

        new Thread(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
                producer.send(message("pull-topic", "TagA", "p3"), mq);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        long before = System.currentTimeMillis();
        assertEquals(Arrays.asList("p3"), bodies(consumer.pull(mq, MetaPullMessageSelector.all().from(3).blockIfNotFound(true))));
        assertTrue(System.currentTimeMillis() - before >= 900);
        consumer.shutdown();
    }

    private static List<String> lines(String log, String... parts) throws Exception {
        File file = new File(EagleEye.LOG_ROOT, "metaq/mqtrace/" + log);
        List<String> found = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    @Test
    public void traceLinesFollowTheMessageFromSendToConsume() throws Exception {
        producer.createTopic("TBW102", "trace-topic", 2, null);
        EagleEye.startTrace(null, "0.1", "test");
        String traceId = EagleEye.getTraceId();
        EagleEye.putUserData("k", "v");
        SendResult sent = producer.send(message("trace-topic", "TagA", "t1"));
        CompletableFuture<SendResult> asyncSend = new CompletableFuture<>();
        producer.send(message("trace-topic", "TagA", "a1"), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                asyncSend.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                asyncSend.completeExceptionally(e);
            }
        });
        EagleEye.endTrace(null, 0);
        SendResult asyncSent = asyncSend.get(30, TimeUnit.SECONDS);
        List<String> pub = lines("pubTraceLog.log", traceId, "\u0002pubAfter\u0002pg-test\u0001trace-topic\u0001" + sent.getMsgId() + "\u0001");
        assertEquals(1, pub.size());
        assertTrue(pub.get(0), pub.get(0).startsWith(traceId + "\u00020.1.") && pub.get(0).contains("\u0001broker-test\u0001"));
        assertEquals("one line for each send, the async one included", 2, lines("pubTraceLog.log", traceId).size());
        pub = lines("pubTraceLog.log", traceId, "\u0001trace-topic\u0001" + asyncSent.getMsgId() + "\u0001");
        assertEquals(1, pub.size());
        assertTrue(pub.get(0), pub.get(0).contains("\u0001" + asyncSent.getQueueOffset() + "\u0001")
                && pub.get(0).contains("\u0001true\u0001SEND_OK\u00010\u0001"));

        List<String> bodies = new CopyOnWriteArrayList<>();
        List<String> traceIds = new CopyOnWriteArrayList<>();
        MetaPushConsumer consumer = consumer("cg-trace", "trace-topic", "*", bodies, traceIds);
        RocketMQServers.await(() -> bodies.size() >= 2);
        assertEquals("the async send carries the trace too", Arrays.asList(traceId, traceId), traceIds);
        for (String type : new String[]{"subBefore", "subAfter"}) {
            RocketMQServers.await(() -> {
                try {
                    return !lines("subTraceLog.log", "\u0002" + type + "\u0002cg-trace\u0001").isEmpty();
                } catch (Exception e) {
                    return false;
                }
            });
            List<String> sub = lines("subTraceLog.log", "\u0002" + type + "\u0002cg-trace\u0001trace-topic\u0001" + sent.getMsgId());
            assertEquals(type, 1, sub.size());
            assertTrue(sub.get(0), sub.get(0).startsWith(traceId + "\u00020.1."));
        }
        consumer.shutdown();

        Diamond.publishSingle("traceLogSwitch", "MQ_TRACE", "switch=false\ngroups=pg-test");
        MetaProducerImpl other = new MetaProducerImpl("pg-other");
        other.setNamesrvAddr(servers.namesrvAddr);
        other.start();
        other.send(message("trace-topic", "TagA", "t2"));
        producer.send(message("trace-topic", "TagA", "t3"));
        assertEquals("only listed groups", 0, lines("pubTraceLog.log", "\u0002pg-other\u0001").size());
        assertEquals(3, lines("pubTraceLog.log", "\u0002pg-test\u0001trace-topic\u0001").size());
        Diamond.publishSingle("traceLogSwitch", "MQ_TRACE", "switch=true");
        other.send(message("trace-topic", "TagA", "t4"));
        assertEquals(1, lines("pubTraceLog.log", "\u0002pg-other\u0001").size());
        other.shutdown();
    }

    @Test
    public void theConfigStoreDrivesTheConsumer() throws Exception {
        Diamond.publishSingle("metaq.consumer.config", "cg-config", "consumeThreadMin=3\nconsumeThreadMax=7\npullBatchSize=9");
        Diamond.publishSingle("metaq.rebalance.strategy", "metaq", "{\"group\":\"cg-config\",\"strategy\":"
                + "\"org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueConsistentHash\"}");
        MetaPushConsumer consumer = consumer("cg-config", "config-topic", "*", new ArrayList<>(), new ArrayList<>());
        assertEquals(7, consumer.getConsumeThreadMax());
        assertEquals(9, consumer.getPullBatchSize());
        assertEquals("CONSISTENT_HASH", consumer.getAllocateMessageQueueStrategy().getName());

        Diamond.publishSingle("metaq.rebalance.strategy", "metaq", "{\"group\":\"cg-config\",\"strategy\":\"no.such.Strategy\"}");
        assertEquals("CONSISTENT_HASH", consumer.getAllocateMessageQueueStrategy().getName());
        Diamond.publishSingle("metaq.rebalance.strategy", "metaq", "{\"group\":\"cg-other\",\"strategy\":\"no.such.Strategy\"}");
        assertEquals("no line for the group: the default", "AVG", consumer.getAllocateMessageQueueStrategy().getName());
        assertEquals("AVG", consumer.getDefaultMQPushConsumerImpl().getRebalanceImpl().getAllocateMessageQueueStrategy().getName());
        consumer.shutdown();
    }

    @Test
    public void loggerUtilMapsTheLogPropertiesWithinBounds() {
        System.setProperty("JM.LOG.ROOT", "/tmp/metaq-logs");
        System.setProperty("JM.LOG.LEVEL", " debug ");
        System.setProperty("JM.LOG.RETAIN.COUNT", "0");
        assertEquals("RocketmqClient", MetaClientLoggerUtil.getClientLogger().getName());
        assertEquals("/tmp/metaq-logs", System.getProperty("rocketmq.client.logRoot"));
        assertEquals("DEBUG", System.getProperty("rocketmq.client.logLevel"));
        assertEquals("10", System.getProperty("rocketmq.client.logFileMaxIndex"));
        System.setProperty("JM.LOG.LEVEL", "TRACE");
        System.setProperty("JM.LOG.RETAIN.COUNT", "100");
        MetaClientLoggerUtil.getClientLogger();
        assertEquals("INFO", System.getProperty("rocketmq.client.logLevel"));
        assertEquals("100", System.getProperty("rocketmq.client.logFileMaxIndex"));
        System.clearProperty("JM.LOG.ROOT");
        MetaClientLoggerUtil.getClientLogger();
        assertEquals(System.getProperty("user.home") + "/logs", System.getProperty("rocketmq.client.logRoot"));
    }
}
