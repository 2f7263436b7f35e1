package com.taobao.metaq.client.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;
import com.taobao.metaq.trace.core.hook.MetaQConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import org.slf4j.Logger;

/**
 * Pull consumer whose group name is wrapped by SecondEnvPlugin, unlike the push consumer and
 * producer, which use EnvPlugin.
 */
public class MetaPullConsumerImpl extends DefaultMQPullConsumer {
    private final static Logger log = MetaClientLoggerUtil.getClientLogger();
    private MessageRouteCallback messageRoute = null;


    public MetaPullConsumerImpl() {
        super();
    }


    public MetaPullConsumerImpl(String consumerGroup) {
        super(SecondEnvPlugin.wrapperGroup(consumerGroup));
    }


    public MetaPullConsumerImpl(RPCHook rpcHook) {
        super(rpcHook);
    }


    public MetaPullConsumerImpl(String consumerGroup, RPCHook rpcHook) {
        super(SecondEnvPlugin.wrapperGroup(consumerGroup), rpcHook);
    }


    @Override
    public void start() throws MQClientException {
    	 // init registers hooks that must be present before super.start() begins pulling.
    	 this.init();
        super.start();
    }

    private void init() {

        defaultMQPullConsumerImpl.registerConsumeMessageHook(new MetaQConsumeMessageHookImpl());

        if (isUnitMode()) {
            UnitFilterMessageHookImpl filterMessageHook = new UnitFilterMessageHookImpl();
            // Reads messageRoute at start time, so setMessageRoute must be called before start()
            // to take effect.
            filterMessageHook.setMessageRoute(messageRoute);
            defaultMQPullConsumerImpl.registerFilterMessageHook(filterMessageHook);
        }


        // Second-env filtering is registered after the unit filter, so it runs second when hooks
        // run in registration order.
        if (SecondEnvPlugin.isEnabled()) {
            FilterMessageHook secondFilterMessageHook = SecondEnvPlugin.getFilterMessageHook();
            if (null != secondFilterMessageHook) {
                defaultMQPullConsumerImpl.registerFilterMessageHook(secondFilterMessageHook);
            }
        }

        //register
        RegisterMetaQTraceApp.register();
    }



    @Override
    public void shutdown() {
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }

}
