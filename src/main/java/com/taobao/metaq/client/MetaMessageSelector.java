package com.taobao.metaq.client;

import org.apache.rocketmq.client.consumer.MessageSelector;

/**
 * Wrapper for a MessageSelector; the field is package-private so MetaPushConsumer can pass it to
 * the implementation.
 */
public class MetaMessageSelector {

    MessageSelector messageSelector;

    private MetaMessageSelector(MessageSelector messageSelector) {
        this.messageSelector = messageSelector;
    }

    /**
     * Selects by an SQL92 expression over the message properties; the broker must allow it.
     */
    public static MetaMessageSelector bySql(String sql) {
        return new MetaMessageSelector(MessageSelector.bySql(sql));
    }

    public static MetaMessageSelector byTag(String tag) {
        return new MetaMessageSelector(MessageSelector.byTag(tag));
    }
}
