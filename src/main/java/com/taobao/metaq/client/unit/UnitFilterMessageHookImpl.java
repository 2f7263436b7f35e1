/*
 * Consume-side filter for unit mode that removes from the pulled message list, in place, each
 * message whose buyer does not route to the current unit. The message's own buyerId decides. When
 * it is blank and a MessageRouteCallback has been set, the callback's result supplies it. Messages
 * with no buyerId from either source are kept, and outside unit mode nothing is removed.
 */
package com.taobao.metaq.client.unit;

import com.ali.unit.rule.Router;
import org.apache.rocketmq.client.hook.FilterMessageContext;
import org.apache.rocketmq.client.hook.FilterMessageHook;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.message.MessageExt;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * 单元化中的异常购买流过滤
 */
public class UnitFilterMessageHookImpl implements FilterMessageHook {
    private static Logger log = MetaClientLoggerUtil.getClientLogger();
    /**
     * Optional and set through setMessageRoute; while null, messages without a buyerId are never
     * filtered.
     */
    private MessageRouteCallback messageRoute = null;

    @Override
    public String hookName() {
        return "UnitFilterMessageHook";
    }

    @Override
    public void filterMessage(FilterMessageContext context) {
        List<MessageExt> msgs = context.getMsgList();
        if (!msgs.isEmpty()) {
            Iterator<MessageExt> msgIt = msgs.iterator();
            while (msgIt.hasNext()) {
                MessageExt msg = msgIt.next();
                // Checked per message although the context is the same for the whole list; outside
                // unit mode the loop only walks the list.
                if (context.isUnitMode()) {
                    String buyerId = msg.getBuyerId();
                    if (!UtilAll.isBlank(buyerId)) {
                        // buyerId有值，以buyerId为准
                        if (!Router.isInCurrentUnit(Long.parseLong(buyerId))) {
                            // Removal goes through the iterator because removing from a standard
                            // list directly during iteration throws
                            // ConcurrentModificationException.
                            msgIt.remove();
                            if (log.isDebugEnabled()) {
                                log.debug("[msg-filter] buyer not in current unit. buyerId={}, currentUnit={}, correctUnit={}", buyerId,
                                    Router.getCurrentUnit(), Router.getUnitByUserId(Long.parseLong(buyerId)));
                            }
                        }
                    } else {
                        // buyerId无值，则以路由回调反算buyerId为准，没有注册路由回调时不做过滤
                        if (messageRoute != null) {
                            // Only the buyerId of the object the callback returns is used; a blank
                            // result keeps the message.
                            buyerId = messageRoute.handleRouteUser(msg).getBuyerId();
                            if (!UtilAll.isBlank(buyerId) && !Router.isInCurrentUnit(Long.parseLong(buyerId))) {
                                msgIt.remove();
                                if (log.isDebugEnabled()) {
                                    log.debug("[msg-filter] buyer not in current unit. buyerId={}, currentUnit={}, correctUnit={}",
                                        buyerId, Router.getCurrentUnit(), Router.getUnitByUserId(Long.parseLong(buyerId)));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }
}
