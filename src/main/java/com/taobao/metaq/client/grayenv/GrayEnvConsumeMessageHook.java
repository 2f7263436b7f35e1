/*
 * Before messages reach the listener, removes the gray prefix from the topic of every message
 * tagged grayEnvTag="true". Retried messages take the original topic from their RETRY_TOPIC
 * property. After consumption it does nothing.
 */
package com.taobao.metaq.client.grayenv;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.message.MessageExt;

import java.util.List;

public class GrayEnvConsumeMessageHook implements ConsumeMessageHook {

    @Override
    public String hookName() {
        return "GrayEnvConsumeMessageHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        List<MessageExt> msgs = context.getMsgList();
        if (null != msgs) {
            for (MessageExt msg : msgs) {
                // Messages without the tag, or with any value other than "true", keep their topic
                // unchanged.
                String grayEnvTag = msg.getProperty(GrayEnvConstants.GRAY_ENV_TAG);
                if (null != grayEnvTag && grayEnvTag.equals("true")) {
                    String groupRetryTopic = MixAll.getRetryTopic(context.getConsumerGroup());
                    String retryTopic = msg.getProperty("RETRY_TOPIC");
                    // A retried message arrives on the group's retry topic, so its prefixed
                    // original topic comes from RETRY_TOPIC. For example, "Gray_Test_mb5_Orders"
                    // becomes "Orders" once its 14 prefix characters are removed.
                    if (retryTopic != null && groupRetryTopic.equals(msg.getTopic())) {
                        String unwrapTopic = retryTopic.substring(GrayEnvConstants.GRAY_TOPIC_PRE.length(), retryTopic.length());
                        msg.setTopic(unwrapTopic);
                    } else {
                        // Here the topic itself carries the prefix. The topic must be at least 14
                        // characters long, or substring throws.
                        String unwrapTopic = msg.getTopic().substring(GrayEnvConstants.GRAY_TOPIC_PRE.length(), msg.getTopic().length());
                        msg.setTopic(unwrapTopic);
                    }
                }
            }
        }
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
    }
}
