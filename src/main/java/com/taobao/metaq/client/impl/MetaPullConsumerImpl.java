/*
 * DefaultMQPullConsumer subclass. On start it registers the trace consume hook, a unit-mode filter
 * hook carrying the route callback, and an optional second-environment filter hook, then registers
 * the trace app before the base start. Constructors that take a group wrap it with SecondEnvPlugin
 * rather than EnvPlugin. Two pull overloads take a PullMessageSelector: they choose between a
 * blocking and a timed pull, then blank every message body when the selector property no_body is
 * "1".
 */
package com.taobao.metaq.client.impl;

import com.alibaba.rocketmq.client.consumer.PullMessageSelector;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullCallback;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.FilterMessageHook;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;
import com.taobao.metaq.trace.core.hook.MetaQConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import org.slf4j.Logger;

public class MetaPullConsumerImpl extends DefaultMQPullConsumer {
    private final static Logger log = MetaClientLoggerUtil.getClientLogger();
    /**
     * Read only in init, so setMessageRoute must be called before start; a null route is passed to
     * the filter hook as it is.
     */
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
    	 // Hooks are registered before super.start so they are in place before the first pull.
    	 this.init();
        super.start();
    }

    private void init() {

        defaultMQPullConsumerImpl.registerConsumeMessageHook(new MetaQConsumeMessageHookImpl());

        // Unit mode is read at start; the filter hook gets whatever route was set by then.
        if (isUnitMode()) {
            UnitFilterMessageHookImpl filterMessageHook = new UnitFilterMessageHookImpl();
            filterMessageHook.setMessageRoute(messageRoute);
            defaultMQPullConsumerImpl.registerFilterMessageHook(filterMessageHook);
        }


        // The second-environment filter is added only when the plugin is enabled and supplies a
        // non-null hook.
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

    /**
     * Pulls with the selector's tag expression, offset, count and timeout, waiting for messages when
     * it asks to; with no_body=1 the bodies are dropped from what comes back.
     */
    public PullResult pull(MessageQueue mq, PullMessageSelector selector)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // The blocking variant takes no timeout, so getTimeout only matters when isBlockIfNotFound
        // is false.
        PullResult result = selector.isBlockIfNotFound()
                ? pullBlockIfNotFound(mq, selector.getSubExpression(), selector.getOffset(), selector.getMaxNums())
                : pull(mq, selector.getSubExpression(), selector.getOffset(), selector.getMaxNums(), selector.getTimeout());
        // The same PullResult is returned, with its messages changed in place.
        return dropBodiesIfAsked(selector, result);
    }

    /**
     * Asynchronous form of the selector pull. It picks the same blocking or timed call, and wraps
     * the caller's callback so bodies are dropped before onSuccess sees them.
     */
    public void pull(MessageQueue mq, final PullMessageSelector selector, final PullCallback pullCallback)
            throws MQClientException, RemotingException, InterruptedException {
        PullCallback callback = new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                pullCallback.onSuccess(dropBodiesIfAsked(selector, pullResult));
            }

            @Override
            public void onException(Throwable e) {
                // Errors reach the caller's callback unchanged.
                pullCallback.onException(e);
            }
        };
        if (selector.isBlockIfNotFound()) {
            pullBlockIfNotFound(mq, selector.getSubExpression(), selector.getOffset(), selector.getMaxNums(), callback);
        } else {
            pull(mq, selector.getSubExpression(), selector.getOffset(), selector.getMaxNums(), callback, selector.getTimeout());
        }
    }

    private static PullResult dropBodiesIfAsked(PullMessageSelector selector, PullResult result) {
        // Only the exact string "1" triggers this, so "true" keeps the bodies. A null found list
        // is skipped. getProperties must not return null.
        if ("1".equals(selector.getProperties().get("no_body")) && result.getMsgFoundList() != null) {
            for (MessageExt msg : result.getMsgFoundList()) {
                msg.setBody(null);
            }
        }
        return result;
    }

}
