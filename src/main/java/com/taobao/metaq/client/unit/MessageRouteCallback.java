package com.taobao.metaq.client.unit;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Recovers the routing user of a message that carries no buyer id: the returned message's buyer id
 * decides its unit.
 */
public interface MessageRouteCallback {

    Message handleRouteUser(MessageExt msg);
}
