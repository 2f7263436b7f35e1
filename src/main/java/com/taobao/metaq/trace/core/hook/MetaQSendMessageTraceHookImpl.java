/*
 * Writes one pubAfter trace line for each finished send. sendMessageBefore attaches a new
 * MetaQTraceContext to the send context, holding the producer group and a cluster-test flag taken
 * from the EagleEye user data "t". sendMessageAfter takes that same context back and fills a trace
 * bean from the message, broker, queue and send result. It then derives success, result code and
 * cost time and passes the context to MetaQTraceLogUtils.pubAfterTraceLog. The after step relies
 * on the before step having run on the same SendMessageContext.
 */
package com.taobao.metaq.trace.core.hook;

import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.impl.CommunicationMode;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;

import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceBean;
import com.taobao.metaq.trace.core.common.MetaQTraceContext;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;
import com.taobao.metaq.trace.core.utils.MixUtils;

/**
 * Times each send and writes its pubAfter trace line.
 */
public class MetaQSendMessageTraceHookImpl implements SendMessageHook {

    @Override
    public String hookName() {
        return "MetaQSendMessageTraceHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        MetaQTraceContext traceContext = new MetaQTraceContext();
        traceContext.setGroup(context.getProducerGroup());
        // True only when the value is exactly "1"; a missing value or any other text gives false.
        traceContext.setClusterTest("1".equals(EagleEye.getUserData("t")));
        context.setMqTraceContext(traceContext);
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        // Null when sendMessageBefore never ran on this context; the check below then drops the
        // call without logging.
        MetaQTraceContext traceContext = (MetaQTraceContext) context.getMqTraceContext();
        // An async send calls this twice: as the request goes out, with no result yet, and on the reply.
        if (traceContext == null || context.getCommunicationMode() == CommunicationMode.ASYNC
                && context.getSendResult() == null && context.getException() == null) {
            return;
        }
        Message msg = context.getMessage();
        MetaQTraceBean bean = new MetaQTraceBean(msg);
        bean.setClientHost(MixUtils.getLocalAddress());
        bean.setBornHost(context.getBornHost());
        bean.setStoreHost(context.getBrokerAddr());
        bean.setBrokerName(context.getMq().getBrokerName());
        bean.setQueueId(context.getMq().getQueueId());
        bean.setMsgType(context.getMsgType());
        bean.setProps(context.getProps());
        SendResult result = context.getSendResult();
        if (result != null) {
            bean.setMsgId(result.getMsgId());
            bean.setOffset(result.getQueueOffset());
            // The status name is set only when a result exists, so a failed send keeps whatever
            // status the context already had.
            traceContext.setStatus(result.getSendStatus().name());
        }
        // Success needs SEND_OK; a missing result or a status such as FLUSH_DISK_TIMEOUT gives
        // false and then result code 1.
        traceContext.setSuccess(result != null && result.getSendStatus() == SendStatus.SEND_OK);
        traceContext.setResultCode(traceContext.isSuccess() ? 0 : 1);
        if (context.getException() != null) {
            traceContext.setErrorMsg(context.getException().getMessage());
        }
        // Milliseconds from the context's start time to now, so for an async send it covers the
        // wait for the reply.
        traceContext.setCostTime(System.currentTimeMillis() - traceContext.getStartTime());
        traceContext.setRegionId(msg.getProperty(MessageConst.PROPERTY_MSG_REGION));
        traceContext.getTraceBeans().add(bean);
        MetaQTraceLogUtils.pubAfterTraceLog(traceContext);
    }
}
