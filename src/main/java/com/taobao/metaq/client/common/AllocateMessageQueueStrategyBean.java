package com.taobao.metaq.client.common;

/**
 * One line of the strategy config: {"group": "...", "strategy": "class name"}.
 */
public class AllocateMessageQueueStrategyBean {
    private String group;
    private String strategy;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
