/*
 * DefaultMQProducer subclass. On start it caps message size, makes async sends run on the caller's
 * thread, and registers trace, environment and unit-mode send hooks before starting the base
 * producer and the trace app registration. shutdown cancels that registration before the base
 * shutdown. Constructors that take a group pass it through EnvPlugin.wrapperGroup. Transactional
 * sending is refused outright.
 */
package com.taobao.metaq.client.impl;

import com.google.common.util.concurrent.MoreExecutors;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.RPCHook;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.unit.UnitCheckForbiddenHookImpl;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;
import com.taobao.metaq.trace.core.hook.MetaQSendMessageHookImpl;
import com.taobao.metaq.trace.core.hook.MetaQSendMessageTraceHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import org.slf4j.Logger;

public class MetaProducerImpl extends DefaultMQProducer {
    private final static Logger log = MetaClientLoggerUtil.getClientLogger();
    /**
     * 1024 * 128 = 131072 bytes, applied in init on every start.
     */
    private final static int MAX_MESSAGE_SIZE = 1024 * 128; //max message size 128KB


    public MetaProducerImpl() {
    	super();
    }


    public MetaProducerImpl(String producerGroup) {
    	// Only constructors given a group pass it through EnvPlugin.wrapperGroup; the no-group
    	// ones leave the default group as is.
    	super(EnvPlugin.wrapperGroup(producerGroup));
    }


    public MetaProducerImpl(RPCHook rpcHook) {
        super(rpcHook);
    }


    public MetaProducerImpl(String producerGroup, RPCHook rpcHook) {
        super(EnvPlugin.wrapperGroup(producerGroup), rpcHook);
    }


    @Override
    public void start() throws MQClientException {
        // Runs before super.start so the size limit, executor and hooks are all in place before
        // the producer starts.
        this.init();

        super.start();
        //register
        RegisterMetaQTraceApp.register();
    }

    private void init() {
        this.setMaxMessageSize(MAX_MESSAGE_SIZE);
        // An async send, hooks included, runs on the calling thread, where its EagleEye trace is.
        this.setAsyncSenderExecutor(MoreExecutors.newDirectExecutorService());
        defaultMQProducerImpl.registerSendMessageHook(new MetaQSendMessageHookImpl());
        defaultMQProducerImpl.registerSendMessageHook(new MetaQSendMessageTraceHookImpl());
        // The environment hook is optional; EnvPlugin may return null, and then none is added.
        SendMessageHook envSendMessageHook = EnvPlugin.getEnvSendMessageHook();
        if (null != envSendMessageHook) {
            defaultMQProducerImpl.registerSendMessageHook(envSendMessageHook);
        }

        // Read at start, so setUnitMode must be called before start to get the forbidden-message
        // check.
        if (isUnitMode()) {
            defaultMQProducerImpl.registerCheckForbiddenHook(new UnitCheckForbiddenHookImpl());
        }
    }

    @Override
    public void shutdown() {
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
    }

    @Override
    public TransactionSendResult sendMessageInTransaction(Message msg, LocalTransactionExecuter tranExecuter, Object arg) throws MQClientException {
        // Always throws, so the message is not sent and tranExecuter is never run.
        throw new RuntimeException("We do not recommend to use this distributed transaction feature, please use taobao notify product!");
    }

}
