/*
 * Copies the sender's current EagleEye trace onto each outgoing message before it is sent. When a
 * trace id exists and tracing is on for the producer group, the message gets the trace id, a
 * multicast rpc id built from the current rpc id and the topic, and any printable user data as
 * properties. Nothing is done after the send.
 */
package com.taobao.metaq.trace.core.hook;

import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;

import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;

/**
 * Carries the sender's EagleEye trace in the message: its trace id, a child rpc id and the
 * printable user data.
 */
public class MetaQSendMessageHookImpl implements SendMessageHook, MetaQTraceConstants {

    @Override
    public String hookName() {
        return "MetaQSendMessageHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        String traceId = EagleEye.getTraceId();
        // Both a live trace id and tracing enabled for this group are needed; otherwise the
        // message is sent without trace properties.
        if (traceId == null || !MetaQTraceLogUtils.isEagleEyeTraceOn(context.getProducerGroup())) {
            return;
        }
        Message msg = context.getMessage();
        MessageAccessor.putProperty(msg, TRACE_ID_KEY, traceId);
        MessageAccessor.putProperty(msg, RPC_ID_KEY, EagleEye.generateMulticastRpcId(EagleEye.getRpcId(), msg.getTopic()));
        String userData = EagleEye.getRpcContext().exportPrintableUserData();
        // Null user data is skipped rather than stored as a property.
        if (userData != null) {
            MessageAccessor.putProperty(msg, USER_DATA_KEY, userData);
        }
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
    }
}
