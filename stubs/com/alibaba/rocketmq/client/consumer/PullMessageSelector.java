package com.alibaba.rocketmq.client.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the older RocketMQ client's pull selector, which Apache RocketMQ does not have: what
 * one pull asks for (tag expression, offset, count, timeout, whether to wait for messages) and
 * extra properties such as no_body.
 */
public class PullMessageSelector {
    private final String subExpression;
    private final Map<String, String> properties = new HashMap<String, String>();
    private long offset;
    private int maxNums = 32;
    private long timeout = 10 * 1000;
    private boolean blockIfNotFound;

    private PullMessageSelector(String subExpression) {
        this.subExpression = subExpression;
    }

    public static PullMessageSelector byTag(String subExpression) {
        return new PullMessageSelector(subExpression);
    }

    public static PullMessageSelector all() {
        return byTag("*");
    }

    public PullMessageSelector from(long offset) {
        this.offset = offset;
        return this;
    }

    public PullMessageSelector count(int maxNums) {
        this.maxNums = maxNums;
        return this;
    }

    public PullMessageSelector timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public PullMessageSelector blockIfNotFound(boolean block) {
        this.blockIfNotFound = block;
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getSubExpression() {
        return subExpression;
    }

    public long getOffset() {
        return offset;
    }

    public int getMaxNums() {
        return maxNums;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isBlockIfNotFound() {
        return blockIfNotFound;
    }
}
