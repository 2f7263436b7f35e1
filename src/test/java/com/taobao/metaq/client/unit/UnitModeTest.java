/*
 * Exercises unit mode against router rules published to the config store and a registry that lists
 * this host with a product name. Class setup publishes the rules and trace lists, starts the
 * servers and one unit-mode producer that all tests share. The producer test expects either
 * success or a refusal whose response code is read by unwrapping the exception chain. The consumer
 * test checks which buyers a unit-mode consumer keeps. The trace test checks that the trace app
 * registers under the product name, or under the host's ip once the registry no longer lists it.
 */
package com.taobao.metaq.client.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.Message;
import org.junit.BeforeClass;
import org.junit.Test;

import com.taobao.diamond.client.Diamond;
import com.taobao.metaq.client.MetaPushConsumer;
import com.taobao.metaq.client.impl.MetaProducerImpl;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.trace.core.utils.ArmoryUtils;
import com.taobao.metaq.trace.core.utils.MixUtils;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import support.Registry;
import support.RocketMQServers;
import support.Servlets;

/** Unit mode with Router rules from the config store, and the registry telling this host's product. */
public class UnitModeTest {
    /**
     * Local address as the registry is told, so the first node entry matches this host.
     */
    private static final String IP = MixUtils.getLocalAddress();
    private static RocketMQServers servers;
    private static MetaProducerImpl unitProducer;
    private static File nodes;

    @BeforeClass
    public static void start() throws Exception {
        Servlets.freshLocalState();
        // The returned file is the registry's node list, which the trace test rewrites to make the
        // host unknown.
        nodes = Registry.start("[{\"dns_ip\":\"" + IP + "\",\"nodename\":\"n1\",\"nodegroup\":\"grp\",\"product_name\":\"unit-product\","
                + "\"state\":\"working_online\",\"tags\":[]},{\"dns_ip\":\"192.0.2.99\",\"nodegroup\":\"grp\",\"state\":\"offline\"}]");
        // The inner server ip begins with the prefix in braces of the first router rule, the one
        // covering 0..49, and the sends below expect this host to be in that unit.
        System.setProperty("inner.server.ip", "10.2.9.9");
        // A buyer id maps to (id % 10000) % 100: 123420 gives 3420, then 20, inside 0..49, while
        // 123456 gives 56, inside 50..99.
        Diamond.publishSingle("com.ali.unit.routerule", "DEFAULT_GROUP",
                "unsh:{(userId % 10000) % 100 in (0..49)}{10.2};CENTER:{(userId % 10000) % 100 in (50..99)}{10.1};unitdb:true");
        Diamond.publishSingle("mqtrace.app.lists.new", "MQ_TRACE", "existing-app");
        Diamond.publishSingle("mqtrace.app.pubpath.lists", "MQ_TRACE", "existing-app=/old/pubTraceLog.log");
        servers = RocketMQServers.get();
        System.setProperty("rocketmq.namesrv.addr", servers.namesrvAddr);
        unitProducer = new MetaProducerImpl("pg-unit");
        unitProducer.setNamesrvAddr(servers.namesrvAddr);
        unitProducer.setUnitMode(true);
        unitProducer.start();
    }

    /**
     * The body is buyerId/owner, with null for a missing one by string concatenation, so the
     * consumer test can tell from the body which message got through.
     */
    private static Message message(String topic, String buyerId, String owner) {
        Message msg = new Message(topic, "TagA", (buyerId + "/" + owner).getBytes());
        if (buyerId != null) {
            msg.setBuyerId(buyerId);
        }
        if (owner != null) {
            msg.putUserProperty("owner", owner);
        }
        return msg;
    }

    /** The code of the hook's refusal, which the producer's retry loop wraps. */
    private static int refusal(Message msg) {
        Throwable e = assertThrows(MQClientException.class, () -> unitProducer.send(msg));
        // Walks down while the cause is itself an MQClientException, ending at the innermost one,
        // which carries the refusal code.
        while (e.getCause() instanceof MQClientException) {
            e = e.getCause();
        }
        return ((MQClientException) e).getResponseCode();
    }

    @Test
    public void unitProducerRefusesMessagesOutsideTheUnitAndOrderTopicsWhileForbidden() throws Exception {
        assertFalse("an untagged host stays out of gray mode", EnvPlugin.isGrayEnv());
        unitProducer.createTopic("TBW102", "unit-topic", 1, null);
        unitProducer.createTopic("TBW102", "unit-order-topic", 1, null);
        // A message without a buyer id is refused with 204, as is buyer 123456, whose value 56
        // falls in the other unit's range.
        assertEquals(204, refusal(message("unit-topic", null, null)));
        assertEquals(204, refusal(message("unit-topic", "123456", null)));
        // Buyer 123420, value 20, is in this host's unit and is sent.
        unitProducer.send(message("unit-topic", "123420", null));

        // Registers unit-order-topic as an order topic in the name server's key-value config.
        unitProducer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl()
                .putKVConfigValue("ORDER_TOPIC_CONFIG", "unit-order-topic", "broker-test:1", 3000);
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", "DEFAULT_GROUP", "(userId % 10000) % 100 in (90..99)");
        // While a forbidden-user rule is published, the order topic is refused with 16 even for
        // buyer 123420, whose value 20 lies outside 90..99. The plain unit topic still accepts the
        // same buyer.
        assertEquals(16, refusal(message("unit-order-topic", "123420", null)));
        unitProducer.send(message("unit-topic", "123420", null));
        // Publishing an empty rule lifts the refusal, so the same order-topic send now succeeds.
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", "DEFAULT_GROUP", "");
        unitProducer.send(message("unit-order-topic", "123420", null));
    }

    @Test
    public void unitConsumerDropsBuyersOutsideTheUnit() throws Exception {
        MetaProducerImpl producer = new MetaProducerImpl("pg-plain");
        producer.setNamesrvAddr(servers.namesrvAddr);
        producer.start();
        producer.createTopic("TBW102", "unit-consume-topic", 1, null);
        List<String> received = new CopyOnWriteArrayList<>();
        MetaPushConsumer consumer = new MetaPushConsumer("cg-unit");
        consumer.setUnitMode(true);
        // The route hands the consumer a message whose buyer id is the owner property.
        consumer.setMessageRoute(msg -> {
            Message routed = new Message();
            routed.setBuyerId(msg.getUserProperty("owner"));
            return routed;
        });
        servers.startConsumer(consumer, "unit-consume-topic", "*", received, new ArrayList<>());
        // By body: buyer 123420 (20), owner 123421 (21) and buyer 123401 (1) are kept, buyer
        // 123456 (56) and owner 123457 (57) are dropped, and a message with neither id is kept.
        for (Message msg : Arrays.asList(message("unit-consume-topic", "123420", null), message("unit-consume-topic", "123456", null),
                message("unit-consume-topic", null, "123421"), message("unit-consume-topic", null, "123457"),
                message("unit-consume-topic", null, null), message("unit-consume-topic", "123401", null))) {
            producer.send(msg);
        }
        // Waits for the last message sent, one the unit keeps; the set comparison then shows the
        // two out-of-unit messages did not arrive.
        RocketMQServers.await(() -> received.contains("123401/null"));
        assertEquals(new HashSet<>(Arrays.asList("123420/null", "null/123421", "null/null", "123401/null")), new HashSet<>(received));
        consumer.shutdown();
        producer.shutdown();
    }

    private static String config(String dataId) {
        try {
            // A missing config or any read failure gives an empty string, so the awaits and
            // contains checks below never see null or throw.
            String value = Diamond.getConfig(dataId, "MQ_TRACE", 0);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void traceAppRegistersTheProductNameOrElseTheIp() throws Exception {
        // Registration runs without this test calling it, so the test waits until the sub path
        // list names the product.
        RocketMQServers.await(() -> config("mqtrace.app.subpath.lists").contains("unit-product"));
        // Lists are joined with \r\n; the entry published in setup stays and the product is added
        // beside it.
        assertEquals(new HashSet<>(Arrays.asList("existing-app", "unit-product")),
                new HashSet<>(Arrays.asList(config("mqtrace.app.lists.new").split("\r\n"))));
        assertEquals(new HashSet<>(Arrays.asList("existing-app=/old/pubTraceLog.log",
                "unit-product=" + MixUtils.getCurrentLogPath() + "pubTraceLog.log")),
                new HashSet<>(Arrays.asList(config("mqtrace.app.pubpath.lists").split("\r\n"))));
        // The sub path list had no entry before, so it holds only the product's line.
        assertEquals("unit-product=" + MixUtils.getCurrentLogPath() + "subTraceLog.log", config("mqtrace.app.subpath.lists"));

        // Group grp has two nodes in the registry, one working_online and one offline; with the
        // flag set only one is returned.
        assertEquals(1, ArmoryUtils.queryByNodeGroup("grp", true).size());
        assertEquals(2, ArmoryUtils.queryByNodeGroup("grp", false).size());
        assertEquals(IP, ArmoryUtils.queryByNodeName("n1").dns_ip);

        // An empty node list leaves the registry without this host, so registering again falls
        // back to the ip.
        Files.write(nodes.toPath(), "[]".getBytes());
        RegisterMetaQTraceApp.cancel();
        RegisterMetaQTraceApp.register();
        RocketMQServers.await(() -> config("mqtrace.app.lists.new").contains(IP));
        assertTrue(config("mqtrace.app.lists.new"), Arrays.asList(config("mqtrace.app.lists.new").split("\r\n")).contains(IP));
        assertTrue(config("mqtrace.app.pubpath.lists").contains(IP + "=" + MixUtils.getCurrentLogPath() + "pubTraceLog.log"));
    }
}
