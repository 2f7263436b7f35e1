/*
 * Checks how the env plugin behaves on a host that the registry tags for a gray env: topic and
 * group names get a gray prefix, and a message is rewritten only when the trace context marks it
 * as test traffic. The class setup starts a registry listing the local host with that tag before
 * any RocketMQ server starts. Each test's trace ends afterwards, so its user data does not carry
 * into the next test. The second test sends a marked message through a real name server and broker
 * and checks what two consumers see.
 */
package com.taobao.metaq.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.MetaMessageSelector;
import com.taobao.metaq.client.MetaPushConsumer;
import com.taobao.metaq.client.impl.MetaProducerImpl;

import support.Registry;
import support.RocketMQServers;
import support.Servlets;

/** A host that the registry tags metaq-mab3 runs in that gray env. */
public class GrayEnvTest {
    private static RocketMQServers servers;

    @BeforeClass
    public static void start() throws Exception {
        Servlets.freshLocalState();
        // The first tag is listed as well, and the host still counts as gray through the
        // metaq.vipserver-tag entry alone.
        Registry.start("[{\"dns_ip\":\"" + MixAll.LOCALHOST + "\",\"tags\":[{\"name\":\"other\",\"value\":\"x\"},"
                + "{\"name\":\"metaq.vipserver-tag\",\"value\":\"metaq-mab3\"}]}]");
        servers = RocketMQServers.get();
    }

    @After
    public void endTrace() {
        // Ends whatever trace a test started, so the user data put into it does not make later
        // wrapping treat messages as test traffic.
        EagleEye.endTrace(null, 0);
    }

    @Test
    public void wrapsNamesAndTagsOnlyNonOnlineMessages() {
        assertTrue(EnvPlugin.isGrayEnv());
        assertEquals("Gray_Test_mb3_t", EnvPlugin.wrapperTopic("t"));
        assertEquals("Gray_Test_mb3_Group_g", EnvPlugin.wrapperGroup("g"));

        // No trace is open yet, so the message keeps its topic and gets no grayEnvTag property.
        Message online = EnvPlugin.wrapperMsg(new Message("t", "x".getBytes()));
        assertEquals("t", online.getTopic());
        assertNull(online.getProperty("grayEnvTag"));
        EagleEye.startTrace(null, null, "test");
        EagleEye.putUserData("t", "1");
        Message test = EnvPlugin.wrapperMsg(new Message("t", "x".getBytes()));
        assertEquals("Gray_Test_mb3_t", test.getTopic());
        assertEquals("true", test.getProperty("grayEnvTag"));
        // With ufe set to A6 on top of t=1, wrapping leaves the topic unchanged again.
        EagleEye.putUserData("ufe", "A6");
        assertEquals("t", EnvPlugin.wrapperMsg(new Message("t", "x".getBytes())).getTopic());
    }

    @Test
    public void consumerGetsGrayMessagesUnderTheTopicItSubscribedAlsoOnRetry() throws Exception {
        MetaProducerImpl producer = new MetaProducerImpl("pg-gray");
        producer.setNamesrvAddr(servers.namesrvAddr);
        producer.start();
        // The broker topic is created under the wrapped name, since that is where a wrapped
        // message is sent.
        producer.createTopic("TBW102", "Gray_Test_mb3_gray-topic", 1, null);
        List<String> received = new CopyOnWriteArrayList<>();
        MetaPushConsumer consumer = new MetaPushConsumer("cg-gray");
        // The group name is already wrapped right after construction, before start.
        assertEquals("Gray_Test_mb3_Group_cg-gray", consumer.getConsumerGroup());
        consumer.setNamesrvAddr(servers.namesrvAddr);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe("gray-topic", "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.forEach(m -> received.add(m.getTopic() + ":" + m.getReconsumeTimes()));
            // The first delivery asks for a retry at delay level 1, and later ones succeed. So
            // received holds the first delivery and one retry, whose reconsume count is 1, and
            // both report the unwrapped topic.
            context.setDelayLevelWhenNextConsume(1);
            return received.size() == 1 ? ConsumeConcurrentlyStatus.RECONSUME_LATER : ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        List<String> bySelector = new CopyOnWriteArrayList<>();
        MetaPushConsumer selectorConsumer = servers.startConsumer(new MetaPushConsumer("cg-gray-selector"), "gray-topic",
                MetaMessageSelector.byTag("*"), bySelector, new ArrayList<>());

        EagleEye.startTrace(null, null, "test");
        EagleEye.putUserData("t", "1");
        // t=1 in the open trace makes wrapperMsg move the message to the gray topic before it is
        // sent.
        producer.send(EnvPlugin.wrapperMsg(new Message("gray-topic", "g1".getBytes())));
        RocketMQServers.await(() -> received.size() >= 2 && !bySelector.isEmpty());
        assertEquals(Arrays.asList("gray-topic:0", "gray-topic:1"), received);
        assertEquals("a selector subscribes in the gray env too", Arrays.asList("g1"), bySelector);
        consumer.shutdown();
        selectorConsumer.shutdown();
        producer.shutdown();
    }
}
