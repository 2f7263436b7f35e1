/*
 * Send-side check for unit mode: each message needs a numeric buyerId that routes to the current
 * unit, and while a forbidden-user rule is active, sends to order topics are refused. A Router
 * listener receives rule changes. A non-blank rule sets the flag, loads the order topic list from
 * the name server at once and starts one thread that refreshes it every 60 seconds. A blank rule
 * clears the flag and stops that thread. checkForbidden runs on sending threads and reads the flag
 * and the shared topic table.
 */
package com.taobao.metaq.client.unit;

import com.ali.unit.rule.Router;
import com.ali.unit.rule.RouterForbiddenListener;
import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.CheckForbiddenContext;
import org.apache.rocketmq.client.hook.CheckForbiddenHook;
import org.apache.rocketmq.client.impl.MQClientAPIImpl;
import org.apache.rocketmq.common.namesrv.NamesrvUtil;
import org.apache.rocketmq.common.protocol.ResponseCode;
import org.apache.rocketmq.common.protocol.body.KVTable;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;

/**
 * metaq单元化异地保护
 */
public class UnitCheckForbiddenHookImpl implements CheckForbiddenHook {
    /**
     * Static, so every instance shares one table of order topics; access goes through the static
     * synchronized methods, which hold the class lock.
     */
    private static final Map<String/* topic */, String> orderConfigTable = new HashMap<String, String>();
    private static Logger log = MetaClientLoggerUtil.getClientLogger();

    /**
     * A name server client of its own; the constructor sets its address source and starts it
     * before any rule change can trigger a fetch.
     */
    private final MQClientAPIImpl client = new MQClientAPIImpl(new NettyClientConfig(), null, null,
        new ClientConfig());

    /**
     * Volatile because the listener callback writes it while sending threads read it in
     * checkForbidden.
     */
    private volatile boolean isForbidden;

    /**
     * Non-null only while a rule is active; it is recreated after each change from a blank rule to
     * a non-blank one.
     */
    private ScheduledExecutorService scheduledExecutorService;

    public UnitCheckForbiddenHookImpl() {
        // A fresh default config: when it has no name server address, the address list is fetched
        // instead; otherwise the configured list is used.
        ClientConfig clientConfig = new ClientConfig();
        if (null == clientConfig.getNamesrvAddr()) {
            client.fetchNameServerAddr();
        } else {
            client.updateNameServerAddressList(clientConfig.getNamesrvAddr());
        }
        client.start();

        // 初始化异地保护的开关状态
        Router.registerForbiddenListener(new RouterForbiddenListener() {
            public void onChanged(String forbiddenUserRule) {
                isForbidden(forbiddenUserRule);
            }
        });

    }

    private void isForbidden(String forbiddenUserRule) {
        log.info("[forbidden-change] forbidden user rule changed. rule={}", forbiddenUserRule);
        if (StringUtils.isBlank(forbiddenUserRule)) {
            isForbidden = false;
            // shutdownNow interrupts a running refresh; clearing the field lets a later non-blank
            // rule start a new scheduler.
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
        } else {
            isForbidden = true;
            // 异地保护开启后，获取一次顺序消息的topic
            getOrderTopics();

            // Another non-blank rule while one is active fetches once but keeps the existing
            // scheduler, so there is at most one refresh thread.
            if (scheduledExecutorService == null) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "UnitCheckForbiddenHookThread");
                    }
                });

                scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        // Catching Throwable keeps the periodic task alive, because an exception
                        // escaping run would cancel all later executions.
                        try {
                            // 异地保护开启后，定时获取顺序消息的topic
                            getOrderTopics();
                        } catch (Throwable e) {
                            log.error("[UnitCheckForbiddenHookThread-error] scheduledExecutorService exception.", e);
                        }
                    }
                }, 60, 60, TimeUnit.SECONDS);
            }
        }
    }

    public void getOrderTopics() {
        try {
            // Checked again because the scheduled task can still run after the rule was cleared;
            // nothing is fetched then.
            if (isForbidden) {
                KVTable kvTable = client.getKVListByNamespace(
                    NamesrvUtil.NAMESPACE_ORDER_TOPIC_CONFIG, 3000L);
                // A failed call or a null response ends in the catch below, and the previous table
                // stays in place.
                changeTopics(kvTable.getTable());
            }
        } catch (Exception e) {
            log.error("[unit-check-forbidden] get all order topics from nameserver exception.", e);
        }
    }

    /**
     * Replaces the whole table under the class lock so readers see old or new contents, never a
     * mix.
     */
    private static synchronized void changeTopics(HashMap<String, String> orderConfigTable) {
        UnitCheckForbiddenHookImpl.orderConfigTable.clear();
        UnitCheckForbiddenHookImpl.orderConfigTable.putAll(orderConfigTable);
    }

    @Override
    public String hookName() {
        return "CheckForbiddenHook";
    }

    @Override
    public void checkForbidden(CheckForbiddenContext context) throws MQClientException {
        // 如果不是单元化模式，直接返回不做校验
        if (!context.isUnitMode()) {
            return;
        }

        // 检查buyerId必须不能为空
        if (StringUtils.isBlank(context.getMessage().getBuyerId())) {
            String errorMsg = String.format("send message failed, please set buyerId. topic=%s, currentUnit=%s",
                context.getMessage().getTopic(), Router.getCurrentUnit());
            log.error("[unit-check-forbidden] " + errorMsg);
            // Blank covers null, empty and whitespace-only ids.
            throw new MQClientException(ResponseCode.NO_BUYER_ID, errorMsg);
        }

        // 检查当前发送消息的BuyerId是否在当前单元内
        String buyerId = context.getMessage().getBuyerId();
        // A buyerId that is not a number is in no unit, and refused like one outside this unit.
        if (!NumberUtils.isDigits(buyerId) || !Router.isInCurrentUnit(Long.parseLong(buyerId))) {
            String errorMsg = String.format(
                "send message failed, buyerId is not in current unit. topic=%s, buyerId=%s, currentUnit=%s",
                context.getMessage().getTopic(), buyerId, Router.getCurrentUnit());
            log.error("[unit-check-forbidden] " + errorMsg);
            // A plain numeric code, unlike the named ResponseCode constants used for the other two
            // refusals.
            throw new MQClientException(204, errorMsg);
        }

        // 异地保护开启，并且对顺序消息进行检测
        if (isForbidden) {
            // Only the topic is checked against the table's keys; the stored values are not used.
            boolean isOrder = isOrderTopic(context.getMessage().getTopic());
            if (isOrder) {
                String errorMsg =
                        String.format(
                                "send message failed, because the forbidden user rule is open. topic=%s, isOrder=%s, currentUnit=%s",
                                context.getMessage().getTopic(), isOrder, Router.getCurrentUnit());
                log.error("[unit-check-forbidden] " + errorMsg);
                throw new MQClientException(ResponseCode.NO_PERMISSION, errorMsg);
            }
        }
    }

    /**
     * Shares the class lock with changeTopics; before the first successful fetch the table is
     * empty, and no topic counts as an order topic.
     */
    private static synchronized boolean isOrderTopic(String topic) {
        return orderConfigTable.containsKey(topic);
    }
}
