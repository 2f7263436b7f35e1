/*
 * A push-consumer front end that hands almost every configuration, query and lifecycle call to one
 * MetaPushConsumerImpl built in the constructor. The superclass constructor runs first and sets
 * isAuthEnabled and sessionCredentials. Those decide whether the impl is built with a
 * ClientRPCHook. start() creates two change watchers and only then starts the impl, and shutdown()
 * stops the impl first and then whichever watchers exist. Consumer group names given to
 * setConsumerGroup, and topic names given to subscribe and unsubscribe, pass through EnvPlugin
 * wrappers before they reach the impl.
 */
package com.taobao.metaq.client;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.QueryResult;
import org.apache.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyChanged;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyListener;
import com.taobao.metaq.client.common.MetaClientConfigChanged;
import com.taobao.metaq.client.impl.MetaPushConsumerImpl;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MetaPushConsumer extends MetaQClientAbstract {
	/**
	 * The single delegate, assigned once in each constructor; nearly every public method forwards
	 * to it, so its state is this consumer's state.
	 */
	private final MetaPushConsumerImpl metaPushConsumerImpl;
	
	/**
	 * Both watchers stay null until start() gets past the needStartMetaqClient check, which is why
	 * shutdown() tests them for null.
	 */
	private MetaClientConfigChanged metaClientConfigChanged;
	private AllocateMessageQueueStrategyChanged allocateMessageQueueStrategyChanged;
	
	static{
		// Runs once when the class loads, so these two system properties are already set before
		// any consumer instance is built.
		System.setProperty("rocketmq.client.log4j.resource.fileName", "log4j_metaq_client.xml");
		System.setProperty("rocketmq.client.logback.resource.fileName", "logback_metaq_client.xml");
	}

    /**
     * super() passes null properties, so isAuthEnabled can only come from the key file read there;
     * when it is true the impl gets a ClientRPCHook wrapping sessionCredentials.
     */
    public MetaPushConsumer() {
        super();
        if (isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(new ClientRPCHook(sessionCredentials));
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl();
        }
    }

    /**
     * The group is passed to the impl as given, without the EnvPlugin.wrapperGroup call that
     * setConsumerGroup applies.
     */
    public MetaPushConsumer(String consumerGroup) {
        super();
        if (isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup, new ClientRPCHook(
                sessionCredentials));
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup);
        }

    }

    /**
     * Properties reach the superclass, where AuthEnabled or OnsChannel set to ALIYUN can turn on
     * the RPC hook used here.
     */
    public MetaPushConsumer(Properties properties) {
        super(properties);
        if (isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(new ClientRPCHook(sessionCredentials));
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl();
        }
    }

    public MetaPushConsumer(String consumerGroup, Properties properties) {
        super(properties);
        if (isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup, new ClientRPCHook(
                sessionCredentials));
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup);
        }
    }



	public String buildMQClientId() {
		return metaPushConsumerImpl.buildMQClientId();
	}

	/**
	 * hashCode and equals both delegate to the impl: two MetaPushConsumers are equal when their
	 * impls are.
	 */
	@Override
	public int hashCode() {
		return metaPushConsumerImpl.hashCode();
	}

	/**
	 * instanceof is false for null and for other types, so those never match; otherwise the result
	 * is whatever the two impls' equals returns.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetaPushConsumer && metaPushConsumerImpl.equals(((MetaPushConsumer) obj).metaPushConsumerImpl);
	}

	@Override
	public String toString() {
		return metaPushConsumerImpl.toString();
	}

	public void resetClientConfig(ClientConfig cc) {
		metaPushConsumerImpl.resetClientConfig(cc);
	}

	public ClientConfig cloneClientConfig() {
		return metaPushConsumerImpl.cloneClientConfig();
	}

	public String getNamesrvAddr() {
		return metaPushConsumerImpl.getNamesrvAddr();
	}

	public void setNamesrvAddr(String namesrvAddr) {
		metaPushConsumerImpl.setNamesrvAddr(namesrvAddr);
	}

	public String getClientIP() {
		return metaPushConsumerImpl.getClientIP();
	}

	public void setClientIP(String clientIP) {
		metaPushConsumerImpl.setClientIP(clientIP);
	}

	public String getInstanceName() {
		return metaPushConsumerImpl.getInstanceName();
	}

	public void setInstanceName(String instanceName) {
		metaPushConsumerImpl.setInstanceName(instanceName);
	}

	public int getClientCallbackExecutorThreads() {
		return metaPushConsumerImpl.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		metaPushConsumerImpl.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	public int getPollNameServerInteval() {
		return metaPushConsumerImpl.getPollNameServerInterval();
	}

	public void setPollNameServerInteval(int pollNameServerInteval) {
		metaPushConsumerImpl.setPollNameServerInterval(pollNameServerInteval);
	}

	public int getHeartbeatBrokerInterval() {
		return metaPushConsumerImpl.getHeartbeatBrokerInterval();
	}

	public void setHeartbeatBrokerInterval(int heartbeatBrokerInterval) {
		metaPushConsumerImpl.setHeartbeatBrokerInterval(heartbeatBrokerInterval);
	}

	/**
	 * Same as the four-argument form with topicSysFlag 0.
	 */
	public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {
		createTopic(key, newTopic, queueNum, 0);
	}

	public void createTopic(String key, String newTopic, int queueNum, int topicSysFlag)
			throws MQClientException {
		// The impl's fifth argument is always null from this class.
		metaPushConsumerImpl.createTopic(key, newTopic, queueNum, topicSysFlag, null);
	}

	public int getPersistConsumerOffsetInterval() {
		return metaPushConsumerImpl.getPersistConsumerOffsetInterval();
	}

	public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
		metaPushConsumerImpl.setPersistConsumerOffsetInterval(persistConsumerOffsetInterval);
	}

	public long searchOffset(MessageQueue mq, long timestamp) throws MQClientException {
		return metaPushConsumerImpl.searchOffset(mq, timestamp);
	}

	public long maxOffset(MessageQueue mq) throws MQClientException {
		return metaPushConsumerImpl.maxOffset(mq);
	}
	
	

	public long minOffset(MessageQueue mq) throws MQClientException {
		return metaPushConsumerImpl.minOffset(mq);
	}

	public long earliestMsgStoreTime(MessageQueue mq) throws MQClientException {
		return metaPushConsumerImpl.earliestMsgStoreTime(mq);
	}

	public MessageExt viewMessage(String msgId) throws RemotingException, MQBrokerException,
			InterruptedException, MQClientException {
		return metaPushConsumerImpl.viewMessage(msgId);
	}

	public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end)
			throws MQClientException, InterruptedException {
		return metaPushConsumerImpl.queryMessage(topic, key, maxNum, begin, end);
	}

	public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
		return metaPushConsumerImpl.getAllocateMessageQueueStrategy();
	}

	public void setAllocateMessageQueueStrategy(
			AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
		metaPushConsumerImpl.setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
	}

	public int getConsumeConcurrentlyMaxSpan() {
		return metaPushConsumerImpl.getConsumeConcurrentlyMaxSpan();
	}

	public void setConsumeConcurrentlyMaxSpan(int consumeConcurrentlyMaxSpan) {
		metaPushConsumerImpl.setConsumeConcurrentlyMaxSpan(consumeConcurrentlyMaxSpan);
	}

	public ConsumeFromWhere getConsumeFromWhere() {
		return metaPushConsumerImpl.getConsumeFromWhere();
	}

	public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
		metaPushConsumerImpl.setConsumeFromWhere(consumeFromWhere);
	}

	public int getConsumeMessageBatchMaxSize() {
		return metaPushConsumerImpl.getConsumeMessageBatchMaxSize();
	}

	public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
		metaPushConsumerImpl.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
	}

	public int getConsumeThreadMax() {
		return metaPushConsumerImpl.getConsumeThreadMax();
	}

	public void setConsumeThreadMax(int consumeThreadMax) {
		metaPushConsumerImpl.setConsumeThreadMax(consumeThreadMax);
	}

	public int getConsumeThreadMin() {
		return metaPushConsumerImpl.getConsumeThreadMin();
	}

	public void setConsumeThreadMin(int consumeThreadMin) {
		metaPushConsumerImpl.setConsumeThreadMin(consumeThreadMin);
	}

	/**
	 * The inner consumer returned here is also the one whose rebalance object receives strategy
	 * changes in start().
	 */
	public DefaultMQPushConsumerImpl getDefaultMQPushConsumerImpl() {
		return metaPushConsumerImpl.getDefaultMQPushConsumerImpl();
	}

	public MessageListener getMessageListener() {
		return metaPushConsumerImpl.getMessageListener();
	}

	public void setMessageListener(MessageListener messageListener) {
		metaPushConsumerImpl.setMessageListener(messageListener);
	}

	public MessageModel getMessageModel() {
		return metaPushConsumerImpl.getMessageModel();
	}

	public void setMessageModel(MessageModel messageModel) {
		metaPushConsumerImpl.setMessageModel(messageModel);
	}

	public int getPullBatchSize() {
		return metaPushConsumerImpl.getPullBatchSize();
	}

	public void setPullBatchSize(int pullBatchSize) {
		metaPushConsumerImpl.setPullBatchSize(pullBatchSize);
	}

	public long getPullInterval() {
		return metaPushConsumerImpl.getPullInterval();
	}

	public void setPullInterval(long pullInterval) {
		metaPushConsumerImpl.setPullInterval(pullInterval);
	}

	public int getPullThresholdForQueue() {
		return metaPushConsumerImpl.getPullThresholdForQueue();
	}

	public void setPullThresholdForQueue(int pullThresholdForQueue) {
		metaPushConsumerImpl.setPullThresholdForQueue(pullThresholdForQueue);
	}

	public Map<String, String> getSubscription() {
		return metaPushConsumerImpl.getSubscription();
	}

	public void setSubscription(Map<String, String> subscription) {
		metaPushConsumerImpl.setSubscription(subscription);
	}

	public void sendMessageBack(MessageExt msg, int delayLevel) throws RemotingException,
			MQBrokerException, InterruptedException, MQClientException {
		metaPushConsumerImpl.sendMessageBack(msg, delayLevel);
	}

	public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
		return metaPushConsumerImpl.fetchSubscribeMessageQueues(topic);
	}

	/**
	 * Order matters: the watchers must exist before the impl starts, and the ALIYUN setting is
	 * applied even when the early return below is taken.
	 */
	public void start() throws MQClientException {
            // On the ALIYUN channel the VIP channel is turned off before anything else, even if
            // the client is not started afterwards.
            if (isAliyun) {
                this.metaPushConsumerImpl.setVipChannelEnabled(false);
            }
        // When this returns early, the impl is never started and both watcher fields stay null.
        if(!MetaHelper.needStartMetaqClient()) return;
		// getConsumerGroup() reads the impl's group, so the group must be set before start() for
		// the watcher to get it.
		metaClientConfigChanged = new MetaClientConfigChanged(MetaClientConfigChanged.DiamondDataIdConsumerConfig, getConsumerGroup(), this);
		// The listener returns true only when it actually replaced the strategy, and false when
		// the incoming one has the same name.
		allocateMessageQueueStrategyChanged = new AllocateMessageQueueStrategyChanged(metaPushConsumerImpl.getConsumerGroup(),new AllocateMessageQueueStrategyListener() {
			@Override
			public boolean strategyChanged(AllocateMessageQueueStrategy strategy) {
				// Strategies are compared by getName(), so a different object with the same name,
				// for example a second instance of the same kind, counts as no change.
				if(!MetaPushConsumer.this.metaPushConsumerImpl.getAllocateMessageQueueStrategy().getName().equals(strategy.getName())){
					 MetaPushConsumer.this.metaPushConsumerImpl.setAllocateMessageQueueStrategy(strategy);
					 // The new strategy goes to the rebalance object as well as to the impl, so
					 // both holders are updated together.
					 MetaPushConsumer.this.metaPushConsumerImpl.getDefaultMQPushConsumerImpl().getRebalanceImpl().setAllocateMessageQueueStrategy(strategy);
					 return true;
				}
				return false;
			}});
		// The impl starts last, after both watchers have been created.
		metaPushConsumerImpl.start();
	}

	public String getConsumerGroup() {
		return metaPushConsumerImpl.getConsumerGroup();
	}

	public void setConsumerGroup(String consumerGroup) {
		// Only this setter wraps the group with EnvPlugin.wrapperGroup; the constructors pass it
		// through unchanged.
		metaPushConsumerImpl.setConsumerGroup(EnvPlugin.wrapperGroup(consumerGroup));
	}

	/**
	 * The impl is stopped first, and then only the watchers that start() actually created.
	 */
	public void shutdown() {
		metaPushConsumerImpl.shutdown();
		if(metaClientConfigChanged != null) 
			metaClientConfigChanged.shutdown();
		if(allocateMessageQueueStrategyChanged != null)
			allocateMessageQueueStrategyChanged.shutdown();
	}

	/**
	 * Takes the generic MessageListener; the two typed overloads below take the concurrent or the
	 * orderly listener.
	 */
	@Deprecated
	public void registerMessageListener(MessageListener messageListener) {
		metaPushConsumerImpl.registerMessageListener(messageListener);
	}

	public void registerMessageListener(MessageListenerConcurrently messageListener) {
		metaPushConsumerImpl.registerMessageListener(messageListener);
	}

	public void registerMessageListener(MessageListenerOrderly messageListener) {
		metaPushConsumerImpl.registerMessageListener(messageListener);
	}

	/**
	 * The topic goes through EnvPlugin.wrapperTopic in both subscribe forms and in unsubscribe,
	 * so they all register the same topic name.
	 */
	public void subscribe(String topic, String subExpression) throws MQClientException {
		metaPushConsumerImpl.subscribe(EnvPlugin.wrapperTopic(topic), subExpression);
	}
	public void subscribe(String topic, MetaMessageSelector messageSelector) throws MQClientException {
		// A null selector subscribes with a null expression; otherwise the selector's
		// messageSelector field is passed on.
		metaPushConsumerImpl.subscribe(EnvPlugin.wrapperTopic(topic), messageSelector == null ? null:messageSelector.messageSelector);
	}

	public void unsubscribe(String topic) {
		metaPushConsumerImpl.unsubscribe(EnvPlugin.wrapperTopic(topic));
	}

	public void updateCorePoolSize(int corePoolSize) {
		metaPushConsumerImpl.updateCorePoolSize(corePoolSize);
	}

	public void suspend() {
		metaPushConsumerImpl.suspend();
	}

	public void resume() {
		metaPushConsumerImpl.resume();
	}

	public OffsetStore getOffsetStore() {
		return metaPushConsumerImpl.getOffsetStore();
	}

	public void setOffsetStore(OffsetStore offsetStore) {
		metaPushConsumerImpl.setOffsetStore(offsetStore);
	}

	/**
	 * Returns the delegate field itself, giving callers the same object this class forwards to.
	 */
	public MetaPushConsumerImpl getMetaPushConsumerImpl() {
		return metaPushConsumerImpl;
	}

	public String getConsumeTimestamp() {
		return metaPushConsumerImpl.getConsumeTimestamp();
	}

	public void setConsumeTimestamp(String consumeTimestamp) {
		metaPushConsumerImpl.setConsumeTimestamp(consumeTimestamp);
	}

	public void setMessageRoute(MessageRouteCallback messageRoute) {
		metaPushConsumerImpl.setMessageRoute(messageRoute);
	}

	public boolean isUnitMode() {
		return metaPushConsumerImpl.isUnitMode();
	}

	public void setUnitMode(boolean isUnitMode) {
		metaPushConsumerImpl.setUnitMode(isUnitMode);
	}

	public boolean isPostSubscriptionWhenPull() {
		return metaPushConsumerImpl.isPostSubscriptionWhenPull();
	}

	public void setPostSubscriptionWhenPull(boolean postSubscriptionWhenPull) {
		metaPushConsumerImpl.setPostSubscriptionWhenPull(postSubscriptionWhenPull);
	}

	public long getAdjustThreadPoolNumsThreshold() {
		return metaPushConsumerImpl.getAdjustThreadPoolNumsThreshold();
	}

	public void setAdjustThreadPoolNumsThreshold(long adjustThreadPoolNumsThreshold) {
		metaPushConsumerImpl.setAdjustThreadPoolNumsThreshold(adjustThreadPoolNumsThreshold);
	}
	
	public String getUnitName() {
		return metaPushConsumerImpl.getUnitName();
	}

	public void setUnitName(String unitName) {
		metaPushConsumerImpl.setUnitName(unitName);
	}
	
	/**
	 * Has the same effect as setUnitName("CENTER").
	 */
	public void send2Center(){
		metaPushConsumerImpl.setUnitName("CENTER");
	}
}
