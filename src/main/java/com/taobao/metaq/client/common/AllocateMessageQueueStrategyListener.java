package com.taobao.metaq.client.common;

import org.apache.rocketmq.client.consumer.AllocateMessageQueueStrategy;

/**
 * Offered each strategy read from the config store; returns whether it switched to it.
 */
public interface AllocateMessageQueueStrategyListener {

    boolean strategyChanged(AllocateMessageQueueStrategy strategy);
}
