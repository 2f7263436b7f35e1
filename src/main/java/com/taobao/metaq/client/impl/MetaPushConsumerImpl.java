/*
 * DefaultMQPushConsumer subclass. Constructors that take a group wrap it with
 * EnvPlugin.wrapperGroup. On start it registers, in order, the trace consume hook, a unit-mode
 * filter hook with the route callback, an optional second-environment filter, an optional
 * environment consume hook, and the trace app registration, and only then calls the base start.
 * shutdown cancels the trace app registration before the base shutdown.
 */
package com.taobao.metaq.client.impl;

import org.apache.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.hook.FilterMessageHook;
import org.apache.rocketmq.remoting.RPCHook;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;
import com.taobao.metaq.trace.core.hook.MetaQConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import org.slf4j.Logger;

public class MetaPushConsumerImpl extends DefaultMQPushConsumer {
    private final static Logger log = MetaClientLoggerUtil.getClientLogger();
    /**
     * Read only in init, so it must be set before start to reach the unit filter hook.
     */
    private MessageRouteCallback messageRoute = null;


    public MetaPushConsumerImpl() {
    	super();
    }


    public MetaPushConsumerImpl(final String consumerGroup) {
        super(EnvPlugin.wrapperGroup(consumerGroup));

    }


    public MetaPushConsumerImpl(RPCHook rpcHook) {
        super(rpcHook);
    }


    public MetaPushConsumerImpl(String consumerGroup, RPCHook rpcHook) {
        // This overload names AllocateMessageQueueAveragely explicitly; the next one lets the
        // caller pick the rebalance strategy.
        super(EnvPlugin.wrapperGroup(consumerGroup), rpcHook, new AllocateMessageQueueAveragely());
    }

    public MetaPushConsumerImpl(String consumerGroup, RPCHook rpcHook, AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        super(EnvPlugin.wrapperGroup(consumerGroup), rpcHook, allocateMessageQueueStrategy);
    }


    /**
     * Builds a settings summary with one "Name: value" line per field, ending with the current
     * subscription table.
     */
    private String buildExtMsg() {
        String msg = "MessageModel: %s\n"
                + "ConsumeFromWhere: %s\n"
                + "ConsumeThreadMin: %d\n"
                + "ConsumeThreadMax: %d\n"
                + "ConsumeMessageBatchMaxSize: %d\n"
                + "Subscription: %s\n";
        return String.format(msg, this.getMessageModel(), this.getConsumeFromWhere().toString(), this.getConsumeThreadMin(), this.getConsumeThreadMax(), this.getConsumeMessageBatchMaxSize(), this.defaultMQPushConsumerImpl.subscriptions().toString());
    }


    @Override
    public void start() throws MQClientException {
    	// Hooks must be registered before super.start, so they are in place before any message is
    	// delivered.
    	this.init();
        super.start();
    }

    private void init() {
        
     // register consume message hook
        defaultMQPushConsumerImpl.registerConsumeMessageHook(new MetaQConsumeMessageHookImpl());

        // Unit mode is checked at start time; changing it later does not add or remove the filter.
        if (isUnitMode()) {
            UnitFilterMessageHookImpl filterMessageHook = new UnitFilterMessageHookImpl();
            filterMessageHook.setMessageRoute(messageRoute);
            defaultMQPushConsumerImpl.registerFilterMessageHook(filterMessageHook);
        }


        // Only added when the plugin is enabled and returns a hook; otherwise no extra filtering
        // is done.
        if (SecondEnvPlugin.isEnabled()) {
            FilterMessageHook secondFilterMessageHook = SecondEnvPlugin.getFilterMessageHook();
            if (null != secondFilterMessageHook) {
                defaultMQPushConsumerImpl.registerFilterMessageHook(secondFilterMessageHook);
            }
        }

        // Registered after the trace hook, and only when EnvPlugin supplies one.
        ConsumeMessageHook consumeMessageHook = EnvPlugin.getEnvConsumeMessageHook();
        if (null != consumeMessageHook) {
            defaultMQPushConsumerImpl.registerConsumeMessageHook(consumeMessageHook);
        }

        //register
        RegisterMetaQTraceApp.register();
    }


    @Override
    public void shutdown() {
        // Trace registration is cancelled before the base consumer stops.
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }

}
