package com.taobao.metaq.trace.core.common;

import java.util.Map;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageType;

/**
 * The traced facts of one message.
 */
public class MetaQTraceBean {
    private String topic;
    private String msgId;
    private String originMsgId;
    private String tags;
    private String keys;
    private String buyerId;
    /**
     * The unit transfer and correction flags; nothing in this client sets them, so they log empty.
     */
    private String transferFlag;
    private String correctionFlag;
    private int bodyLength;
    private String clientHost;
    private String bornHost;
    private String storeHost;
    private long storeTime;
    private String brokerName;
    private int queueId;
    private long offset;
    private int retryTimes;
    private Map<String, String> props;
    private MessageType msgType;
    private String traceId;
    private String rpcId;

    /**
     * Takes the topic, tags, keys, buyer id, body length, origin message id and the EagleEye ids
     * from the message.
     */
    public MetaQTraceBean(Message msg) {
        this.topic = msg.getTopic();
        this.tags = msg.getTags();
        this.keys = msg.getKeys();
        this.buyerId = msg.getBuyerId();
        this.bodyLength = msg.getBody() == null ? 0 : msg.getBody().length;
        this.originMsgId = msg.getProperty(MessageConst.PROPERTY_ORIGIN_MESSAGE_ID);
        this.traceId = msg.getProperty(MetaQTraceConstants.TRACE_ID_KEY);
        this.rpcId = msg.getProperty(MetaQTraceConstants.RPC_ID_KEY);
    }

    public String getTopic() {
        return topic;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getOriginMsgId() {
        return originMsgId;
    }

    public String getTags() {
        return tags;
    }

    public String getKeys() {
        return keys;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public String getCorrectionFlag() {
        return correctionFlag;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getBornHost() {
        return bornHost;
    }

    public void setBornHost(String bornHost) {
        this.bornHost = bornHost;
    }

    public String getStoreHost() {
        return storeHost;
    }

    public void setStoreHost(String storeHost) {
        this.storeHost = storeHost;
    }

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRpcId() {
        return rpcId;
    }
}
