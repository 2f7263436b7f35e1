/*
 * Fluent builder around one PullMessageSelector, which MetaPullConsumer.pull unwraps through the
 * package-private messageSelector field. The factories build that selector from a tag expression,
 * with all() using "*". Each setter changes the same selector and returns this, so calls chain.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.consumer.PullMessageSelector;

public class MetaPullMessageSelector {

    /**
     * Package-private so MetaPullConsumer can read it directly; it holds every setting.
     */
    PullMessageSelector messageSelector;

    /**
     * Private, so instances come only from byTag or all().
     */
    private MetaPullMessageSelector(String expression) {
        this.messageSelector = PullMessageSelector.byTag(expression);
    }

    public static MetaPullMessageSelector byTag(String expression) {
        return new MetaPullMessageSelector(expression);
    }

    public static MetaPullMessageSelector all() {
        return new MetaPullMessageSelector("*");
    }

    /**
     * 设置 no_body 属性，拉取的消息不带消息体
     */
    public MetaPullMessageSelector excludeBody() {
        this.messageSelector.getProperties().put("no_body", "1");
        return this;
    }


    public MetaPullMessageSelector from(long offset) {
        this.messageSelector.from(offset);
        return this;
    }

    public MetaPullMessageSelector count(int maxNums) {
        this.messageSelector.count(maxNums);
        return this;
    }


    public MetaPullMessageSelector timeout(long timeout) {
        this.messageSelector.timeout(timeout);
        return this;
    }


    public MetaPullMessageSelector blockIfNotFound(boolean block) {
        this.messageSelector.blockIfNotFound(block);
        return this;
    }
}
