package com.taobao.metaq.trace.core.hook;

import java.util.List;
import java.util.UUID;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.common.RemotingHelper;

import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceBean;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;
import com.taobao.metaq.trace.core.common.MetaQTraceContext;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;
import com.taobao.metaq.trace.core.utils.MixUtils;

/**
 * Writes the subBefore and subAfter trace lines of each consumed batch, and runs the consumption
 * inside the EagleEye trace that the first message carries.
 */
public class MetaQConsumeMessageHookImpl implements ConsumeMessageHook, MetaQTraceConstants {

    @Override
    public String hookName() {
        return "MetaQConsumeMessageHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        List<MessageExt> msgs = context.getMsgList();
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        MetaQTraceContext traceContext = new MetaQTraceContext();
        traceContext.setGroup(context.getConsumerGroup());
        traceContext.setRequestId(UUID.randomUUID().toString());
        for (MessageExt msg : msgs) {
            MetaQTraceBean bean = new MetaQTraceBean(msg);
            bean.setMsgId(msg.getMsgId());
            bean.setClientHost(MixUtils.getLocalAddress());
            bean.setBornHost(msg.getBornHostString());
            bean.setStoreHost(RemotingHelper.parseSocketAddressAddr(msg.getStoreHost()));
            bean.setStoreTime(msg.getStoreTimestamp());
            bean.setBrokerName(context.getMq() == null ? null : context.getMq().getBrokerName());
            bean.setQueueId(msg.getQueueId());
            bean.setOffset(msg.getQueueOffset());
            bean.setRetryTimes(msg.getReconsumeTimes());
            bean.setProps(context.getProps());
            traceContext.getTraceBeans().add(bean);
        }
        MetaQTraceBean first = traceContext.getTraceBeans().get(0);
        traceContext.setRegionId(msgs.get(0).getProperty(MessageConst.PROPERTY_MSG_REGION));
        if (first.getTraceId() != null) {
            EagleEye.startTrace(first.getTraceId(), EagleEye.generateMulticastRpcId(first.getRpcId(), first.getStoreHost()),
                    first.getTopic());
            EagleEye.getRpcContext().importPrintableUserData(msgs.get(0).getProperty(USER_DATA_KEY));
        }
        traceContext.setClusterTest("1".equals(EagleEye.getUserData("t")));
        context.setMqTraceContext(traceContext);
        MetaQTraceLogUtils.traceBeforeSubMessages(traceContext);
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        MetaQTraceContext traceContext = (MetaQTraceContext) context.getMqTraceContext();
        if (traceContext == null) {
            return;
        }
        traceContext.setCostTime(System.currentTimeMillis() - traceContext.getStartTime());
        traceContext.setSuccess(context.isSuccess());
        traceContext.setStatus(context.getStatus());
        traceContext.setResultCode(context.isSuccess() ? 0 : 1);
        MetaQTraceLogUtils.traceAfterSubMessages(traceContext);
        if (traceContext.getTraceBeans().get(0).getTraceId() != null) {
            EagleEye.endTrace(context.getStatus(), 0);
        }
    }
}
