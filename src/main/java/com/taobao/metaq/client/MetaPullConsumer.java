/*
 * Wraps one MetaPullConsumerImpl and forwards most calls to it, so this class mainly adds
 * construction, startup and shutdown rules around that delegate. Each constructor chooses the
 * delegate variant from the inherited isAuthEnabled flag, and passes a ClientRPCHook built from
 * the inherited sessionCredentials when the flag is set. start() may disable the VIP channel, and
 * then, only when MetaHelper.needStartMetaqClient() is true, builds the config and
 * allocation-strategy watchers and starts the delegate. shutdown() stops the delegate, then the
 * config watcher if start() created one. Pulls take either a MetaPullMessageSelector, unwrapped to
 * its inner selector, or an explicit expression, offset and count.
 */
package com.taobao.metaq.client;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.QueryResult;
import org.apache.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import org.apache.rocketmq.client.consumer.MessageQueueListener;
import org.apache.rocketmq.client.consumer.PullCallback;
import com.alibaba.rocketmq.client.consumer.PullMessageSelector;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyChanged;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyListener;
import com.taobao.metaq.client.common.MetaClientConfigChanged;
import com.taobao.metaq.client.impl.MetaPullConsumerImpl;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;

import java.util.Properties;
import java.util.Set;

/**
 * Uses the inherited isAuthEnabled, sessionCredentials and isAliyun values from
 * MetaQClientAbstract; the consumer state itself lives in the delegate.
 */
public class MetaPullConsumer extends MetaQClientAbstract {

    /**
     * Final, so whichever constructor runs fixes the delegate for the object's lifetime; every
     * getter and setter below reads or writes the delegate rather than fields of this class.
     */
    private final MetaPullConsumerImpl metaPullConsumerImpl;
    /**
     * Created only inside start() when MetaHelper.needStartMetaqClient() is true, and null
     * otherwise, which is why shutdown() checks it before stopping it.
     */
    private MetaClientConfigChanged metaClientConfigChanged;
    /**
     * Also created only inside start(); its listener replaces the allocation strategy when a
     * strategy with a different name arrives.
     */
    private AllocateMessageQueueStrategyChanged allocateMessageQueueStrategyChanged;

    static {
        // Runs once when the class loads, so these system properties are already set before any
        // constructor creates a delegate.
        System.setProperty("rocketmq.client.log4j.resource.fileName", "log4j_metaq_client.xml");
        System.setProperty("rocketmq.client.logback.resource.fileName", "logback_metaq_client.xml");
    }

    /**
     * Only the inherited isAuthEnabled value decides whether the delegate receives a ClientRPCHook
     * carrying sessionCredentials; no group is given here.
     */
    public MetaPullConsumer() {
        if (isAuthEnabled) {
            metaPullConsumerImpl = new MetaPullConsumerImpl(new ClientRPCHook(sessionCredentials));
        } else {
            metaPullConsumerImpl = new MetaPullConsumerImpl();
        }
    }

    /**
     * Reaches through the delegate to the underlying pull implementation; start() uses the same
     * path to reach the rebalance implementation.
     */
    public DefaultMQPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return metaPullConsumerImpl.getDefaultMQPullConsumerImpl();
    }

    /**
     * Same auth choice as the no-argument constructor, but the group goes to the delegate as
     * given, unlike setConsumerGroup, which first passes it through SecondEnvPlugin.wrapperGroup.
     */
    public MetaPullConsumer(String consumerGroup) {
        if (isAuthEnabled) {
            metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup, new ClientRPCHook(sessionCredentials));
        } else {
            metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup);
        }
    }


    /**
     * The properties go to the superclass first, so the isAuthEnabled check below sees whatever
     * state that constructor set from them.
     */
    public MetaPullConsumer(Properties properties) {
        super(properties);
        if (isAuthEnabled) {
            metaPullConsumerImpl = new MetaPullConsumerImpl(new ClientRPCHook(sessionCredentials));
        } else {
            metaPullConsumerImpl = new MetaPullConsumerImpl();
        }
    }

    /**
     * Combines the properties-driven superclass setup with a named group; the group is again
     * stored without SecondEnvPlugin.wrapperGroup.
     */
    public MetaPullConsumer(String consumerGroup, Properties properties) {
        super(properties);
        if (isAuthEnabled) {
            metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup, new ClientRPCHook(sessionCredentials));
        } else {
            metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup);
        }
    }

    public String buildMQClientId() {
        return metaPullConsumerImpl.buildMQClientId();
    }

    /**
     * hashCode, equals and toString all defer to the implementation: two MetaPullConsumers are
     * equal when their implementations are.
     */
    @Override
    public int hashCode() {
        return metaPullConsumerImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null and for other types, so the cast only runs on another
        // MetaPullConsumer.
        return obj instanceof MetaPullConsumer && metaPullConsumerImpl.equals(((MetaPullConsumer) obj).metaPullConsumerImpl);
    }

    @Override
    public String toString() {
        return metaPullConsumerImpl.toString();
    }

    public void resetClientConfig(final ClientConfig cc) {
        metaPullConsumerImpl.resetClientConfig(cc);
    }

    public ClientConfig cloneClientConfig() {
        return metaPullConsumerImpl.cloneClientConfig();
    }

    public String getNamesrvAddr() {
        return metaPullConsumerImpl.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) {
        metaPullConsumerImpl.setNamesrvAddr(namesrvAddr);
    }

    public String getClientIP() {
        return metaPullConsumerImpl.getClientIP();
    }

    public void setClientIP(String clientIP) {
        metaPullConsumerImpl.setClientIP(clientIP);
    }

    public String getInstanceName() {
        return metaPullConsumerImpl.getInstanceName();
    }

    public void setInstanceName(String instanceName) {
        metaPullConsumerImpl.setInstanceName(instanceName);
    }

    /**
     * Shorthand that fixes topicSysFlag to 0; for example createTopic(k, t, 8) becomes
     * createTopic(k, t, 8, 0).
     */
    public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {
        createTopic(key, newTopic, queueNum, 0);
    }

    public void createTopic(String key, String newTopic, int queueNum, int topicSysFlag) throws MQClientException {
        metaPullConsumerImpl.createTopic(key, newTopic, queueNum, topicSysFlag, null);
    }

    public int getClientCallbackExecutorThreads() {
        return metaPullConsumerImpl.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        metaPullConsumerImpl.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public long searchOffset(MessageQueue mq, long timestamp) throws MQClientException {
        return metaPullConsumerImpl.searchOffset(mq, timestamp);
    }

    /**
     * The public getter and setter keep the spelling Inteval but read and write the delegate's
     * PollNameServerInterval property.
     */
    public int getPollNameServerInteval() {
        return metaPullConsumerImpl.getPollNameServerInterval();
    }

    public void setPollNameServerInteval(int pollNameServerInteval) {
        metaPullConsumerImpl.setPollNameServerInterval(pollNameServerInteval);
    }

    public long maxOffset(MessageQueue mq) throws MQClientException {
        return metaPullConsumerImpl.maxOffset(mq);
    }

    public long minOffset(MessageQueue mq) throws MQClientException {
        return metaPullConsumerImpl.minOffset(mq);
    }

    public int getHeartbeatBrokerInterval() {
        return metaPullConsumerImpl.getHeartbeatBrokerInterval();
    }

    public void setHeartbeatBrokerInterval(int heartbeatBrokerInterval) {
        metaPullConsumerImpl.setHeartbeatBrokerInterval(heartbeatBrokerInterval);
    }

    public long earliestMsgStoreTime(MessageQueue mq) throws MQClientException {
        return metaPullConsumerImpl.earliestMsgStoreTime(mq);
    }

    public int getPersistConsumerOffsetInterval() {
        return metaPullConsumerImpl.getPersistConsumerOffsetInterval();
    }

    public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
        metaPullConsumerImpl.setPersistConsumerOffsetInterval(persistConsumerOffsetInterval);
    }

    public MessageExt viewMessage(String msgId) throws RemotingException, MQBrokerException, InterruptedException,
            MQClientException {
        return metaPullConsumerImpl.viewMessage(msgId);
    }

    public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end) throws MQClientException, InterruptedException {
        return metaPullConsumerImpl.queryMessage(topic, key, maxNum, begin, end);
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return metaPullConsumerImpl.getAllocateMessageQueueStrategy();
    }

    public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        metaPullConsumerImpl.setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
    }

    public long getBrokerSuspendMaxTimeMillis() {
        return metaPullConsumerImpl.getBrokerSuspendMaxTimeMillis();
    }

    public void setBrokerSuspendMaxTimeMillis(long brokerSuspendMaxTimeMillis) {
        metaPullConsumerImpl.setBrokerSuspendMaxTimeMillis(brokerSuspendMaxTimeMillis);
    }

    public long getConsumerPullTimeoutMillis() {
        return metaPullConsumerImpl.getConsumerPullTimeoutMillis();
    }

    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        metaPullConsumerImpl.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
    }

    public long getConsumerTimeoutMillisWhenSuspend() {
        return metaPullConsumerImpl.getConsumerTimeoutMillisWhenSuspend();
    }

    public void setConsumerTimeoutMillisWhenSuspend(long consumerTimeoutMillisWhenSuspend) {
        metaPullConsumerImpl.setConsumerTimeoutMillisWhenSuspend(consumerTimeoutMillisWhenSuspend);
    }

    public MessageModel getMessageModel() {
        return metaPullConsumerImpl.getMessageModel();
    }

    public void setMessageModel(MessageModel messageModel) {
        metaPullConsumerImpl.setMessageModel(messageModel);
    }

    public MessageQueueListener getMessageQueueListener() {
        return metaPullConsumerImpl.getMessageQueueListener();
    }

    public void setMessageQueueListener(MessageQueueListener messageQueueListener) {
        metaPullConsumerImpl.setMessageQueueListener(messageQueueListener);
    }

    public Set<String> getRegisterTopics() {
        return metaPullConsumerImpl.getRegisterTopics();
    }

    public void setRegisterTopics(Set<String> registerTopics) {
        metaPullConsumerImpl.setRegisterTopics(registerTopics);
    }

    public void sendMessageBack(MessageExt msg, int delayLevel) throws RemotingException, MQBrokerException,
            InterruptedException, MQClientException {
        metaPullConsumerImpl.sendMessageBack(msg, delayLevel);
    }

    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
        return metaPullConsumerImpl.fetchSubscribeMessageQueues(topic);
    }

    public void start() throws MQClientException {
        // The VIP channel setting is applied before the delegate starts, so it is already in place
        // at startup.
        if (isAliyun) {
            metaPullConsumerImpl.setVipChannelEnabled(false);
        }

        // When this check is false, start() returns without building either watcher and without
        // calling the delegate's start().
        if (MetaHelper.needStartMetaqClient()) {
            // Passes this wrapper as well as the group, so the watcher has access to the whole
            // consumer.
            metaClientConfigChanged = new MetaClientConfigChanged(MetaClientConfigChanged.DiamondDataIdConsumerConfig, this.getConsumerGroup(), this);
            allocateMessageQueueStrategyChanged = new AllocateMessageQueueStrategyChanged(metaPullConsumerImpl.getConsumerGroup(),
                    new AllocateMessageQueueStrategyListener() {
                        @Override
                        public boolean strategyChanged(AllocateMessageQueueStrategy strategy) {
                            // Strategies are compared by getName(); a strategy with the same name
                            // as the current one is ignored and false is returned, so a repeated
                            // notification of the same strategy changes nothing.
                            if (!metaPullConsumerImpl.getAllocateMessageQueueStrategy().getName().equals(strategy.getName())) {
                                metaPullConsumerImpl.setAllocateMessageQueueStrategy(strategy);
                                // The rebalance implementation has its own strategy setter, so the
                                // new strategy is pushed there as well as into the delegate.
                                metaPullConsumerImpl.getDefaultMQPullConsumerImpl().getRebalanceImpl().setAllocateMessageQueueStrategy(strategy);
                                // True reports that the strategy was replaced.
                                return true;
                            }
                            return false;
                        }
                    });
            // The delegate is started last, after both watchers have been built.
            metaPullConsumerImpl.start();
        }
    }


    public String getConsumerGroup() {
        return metaPullConsumerImpl.getConsumerGroup();
    }

    /**
     * The group is rewritten by SecondEnvPlugin.wrapperGroup before it is stored, so
     * getConsumerGroup may return a different string from the one passed here.
     */
    public void setConsumerGroup(String consumerGroup) {
        metaPullConsumerImpl.setConsumerGroup(SecondEnvPlugin.wrapperGroup(consumerGroup));
    }

    /**
     * Stops the delegate first, then the config watcher if start() created one; after a start()
     * that skipped its main branch, only the delegate's shutdown runs.
     */
    public void shutdown() {
        metaPullConsumerImpl.shutdown();
        if (metaClientConfigChanged != null) {
            metaClientConfigChanged.shutdown();
        }
    }

    public void registerMessageQueueListener(String topic, MessageQueueListener listener) {
        metaPullConsumerImpl.registerMessageQueueListener(topic, listener);
    }

    public PullResult pull(MessageQueue mq, MetaPullMessageSelector messageSelector)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // A null selector falls back to PullMessageSelector.all(); otherwise the wrapper's
        // package-private field is unwrapped, carrying its tag, offset, count, timeout and block
        // settings to the delegate.
        return metaPullConsumerImpl.pull(mq, messageSelector == null ? PullMessageSelector.all() : messageSelector.messageSelector);
    }

    public void pull(MessageQueue mq, MetaPullMessageSelector messageSelector, PullCallback pullCallback)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // Asynchronous form with the same null fallback; the result goes to pullCallback instead
        // of being returned.
        metaPullConsumerImpl.pull(mq, messageSelector == null ? PullMessageSelector.all() : messageSelector.messageSelector, pullCallback);

    }

    public PullResult pull(MessageQueue mq, String subExpression, long offset, int maxNums) throws MQClientException,
            RemotingException, MQBrokerException, InterruptedException {
        // Explicit form: the subscription expression, start offset and maximum message count reach
        // the delegate unchanged.
        return metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums);
    }

    public void pull(MessageQueue mq, String subExpression, long offset, int maxNums, PullCallback pullCallback)
            throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums, pullCallback);
    }

    /**
     * Same as the callback form above, with a timeout passed through as the last argument.
     */
    public void pull(MessageQueue mq, String subExpression, long offset, int maxNums, PullCallback pullCallback,
                     long timeout) throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums, pullCallback, timeout);
    }

    public PullResult pullBlockIfNotFound(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // Takes the same arguments as pull but calls the delegate's pullBlockIfNotFound variant.
        return metaPullConsumerImpl.pullBlockIfNotFound(mq, subExpression, offset, maxNums);
    }

    public void pullBlockIfNotFound(MessageQueue mq, String subExpression, long offset, int maxNums,
                                    PullCallback pullCallback) throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pullBlockIfNotFound(mq, subExpression, offset, maxNums, pullCallback);
    }

    public void updateConsumeOffset(MessageQueue mq, long offset) throws MQClientException {
        metaPullConsumerImpl.updateConsumeOffset(mq, offset);
    }

    public long fetchConsumeOffset(MessageQueue mq, boolean fromStore) throws MQClientException {
        return metaPullConsumerImpl.fetchConsumeOffset(mq, fromStore);
    }

    public Set<MessageQueue> fetchMessageQueuesInBalance(String topic) throws MQClientException {
        return metaPullConsumerImpl.fetchMessageQueuesInBalance(topic);
    }

    public OffsetStore getOffsetStore() {
        return metaPullConsumerImpl.getOffsetStore();
    }

    public void setOffsetStore(OffsetStore offsetStore) {
        metaPullConsumerImpl.setOffsetStore(offsetStore);
    }

    /**
     * Exposes the delegate itself, so callers that use it directly bypass the group wrapping done
     * in setConsumerGroup and the startup steps in start().
     */
    public MetaPullConsumerImpl getMetaPullConsumerImpl() {
        return metaPullConsumerImpl;
    }

    /**
     * Unit routing settings are held by the delegate; this wrapper keeps no copy of them.
     */
    public void setMessageRoute(MessageRouteCallback messageRoute) {
        metaPullConsumerImpl.setMessageRoute(messageRoute);
    }

    public boolean isUnitMode() {
        return metaPullConsumerImpl.isUnitMode();
    }

    public void setUnitMode(boolean isUnitMode) {
        metaPullConsumerImpl.setUnitMode(isUnitMode);
    }

    public String getUnitName() {
        return metaPullConsumerImpl.getUnitName();
    }

    public void setUnitName(String unitName) {
        metaPullConsumerImpl.setUnitName(unitName);
    }

    /**
     * Sets the unit name to the fixed value CENTER, the same effect as setUnitName("CENTER").
     */
    public void send2Center() {
        this.metaPullConsumerImpl.setUnitName("CENTER");
    }
}
