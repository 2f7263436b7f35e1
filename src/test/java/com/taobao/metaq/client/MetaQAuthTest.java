/*
 * Runs MetaQ producers and consumers against a broker started with ACL enabled, taking credentials
 * from a temporary key file named by the rocketmq.client.keyFile property. Each test rewrites that
 * file just before it builds a client, so the contents written last decide what that client works
 * with. One test checks that good keys carry a message end to end and that a wrong secret is
 * refused; the other checks that auth without keys fails and that the ALIYUN channel demands keys
 * even without the AuthEnabled property.
 */
package com.taobao.metaq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.common.message.Message;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.impl.MetaProducerImpl;

import support.RocketMQServers;
import support.Servlets;

/** Signed requests against a broker with ACL on, the keys coming from the key file. */
public class MetaQAuthTest {
    /**
     * Key-file contents, one name=value per line; tests append an OnsChannel line or swap in a
     * wrong secret.
     */
    private static final String GOOD_KEYS = "AccessKey=" + RocketMQServers.ACCESS_KEY + "\nSecretKey=" + RocketMQServers.SECRET_KEY + "\n";
    private static Path keyFile;
    private static RocketMQServers servers;

    @BeforeClass
    public static void start() throws Exception {
        Servlets.freshLocalState();
        keyFile = Files.createTempFile("key", null);
        // Set before any client is built, so every client in the class is pointed at this one
        // file.
        System.setProperty("rocketmq.client.keyFile", keyFile.toString());
        servers = RocketMQServers.get("aclEnable=true");
    }

    private static MetaProducerImpl producer(String group, String keys) throws Exception {
        // Written before the producer is constructed and started, so it sees exactly these keys.
        Files.write(keyFile, keys.getBytes());
        MetaProducerImpl producer = new MetaProducerImpl(group, new ClientRPCHook(new SessionCredentials()));
        producer.setNamesrvAddr(servers.namesrvAddr);
        producer.start();
        return producer;
    }

    /** Starts a consumer of acl-topic built from the key file (and properties), and says whether it got what was sent. */
    private static boolean consumes(MetaProducerImpl producer, String group, Properties properties) throws Exception {
        // The group name doubles as the message body, so finding it in received shows that this
        // consumer got this message.
        List<String> received = new CopyOnWriteArrayList<>();
        MetaPushConsumer consumer = servers.startConsumer(properties == null ? new MetaPushConsumer(group)
                : new MetaPushConsumer(group, properties), "acl-topic", "*", received, new ArrayList<>());
        producer.send(new Message("acl-topic", group.getBytes()));
        RocketMQServers.await(() -> received.contains(group));
        consumer.shutdown();
        // The final contains check, not the await, decides the result, so a message that never
        // arrives yields false.
        return received.contains(group);
    }

    private static Properties authEnabled() {
        Properties properties = new Properties();
        properties.setProperty("AuthEnabled", "true");
        return properties;
    }

    @Test
    public void signedClientsWorkAndWrongKeysAreRefused() throws Exception {
        MetaProducerImpl producer = producer("pg-acl", GOOD_KEYS + "OnsChannel=LOCAL\n");
        // acl-topic is created through the signed producer before any consumer subscribes to it.
        producer.createTopic("TBW102", "acl-topic", 1, null);
        assertTrue(consumes(producer, "cg-acl", authEnabled()));

        MetaProducerImpl wrong = producer("pg-wrong", GOOD_KEYS.replace(RocketMQServers.SECRET_KEY, "wrong-secret"));
        Throwable refused = assertThrows(Exception.class, () -> wrong.send(new Message("acl-topic", "w".getBytes())));
        // Walks to the root cause, where the broker's refusal text is expected to mention the
        // signature.
        while (refused.getCause() != null) {
            refused = refused.getCause();
        }
        assertTrue(refused.toString(), refused.toString().contains("signature"));
        wrong.shutdown();
        producer.shutdown();
    }

    @Test
    public void authWithoutKeysFailsAndTheAliyunChannelTurnsAuthOn() throws Exception {
        // LOCAL channel with AuthEnabled but no keys must fail while the consumer is being
        // constructed.
        Files.write(keyFile, "OnsChannel=LOCAL\n".getBytes());
        RuntimeException e = assertThrows(RuntimeException.class, () -> new MetaPushConsumer("cg-nokey", authEnabled()));
        assertEquals("please set access key", e.getMessage());
        // ALIYUN with no properties fails the same way, so that channel alone turns auth on.
        Files.write(keyFile, "OnsChannel=ALIYUN\n".getBytes());
        e = assertThrows(RuntimeException.class, () -> new MetaPushConsumer("cg-nokey"));
        assertEquals("please set access key", e.getMessage());

        MetaProducerImpl producer = producer("pg-aliyun", GOOD_KEYS + "OnsChannel=ALIYUN\n");
        producer.createTopic("TBW102", "acl-topic", 1, null);
        // With keys present, null properties under ALIYUN still authenticate and receive the
        // message.
        assertTrue(consumes(producer, "cg-aliyun", null));
        producer.shutdown();
    }
}
