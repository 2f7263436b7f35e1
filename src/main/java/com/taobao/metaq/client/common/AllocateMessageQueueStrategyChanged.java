/*
 * Reads the per-group rebalance strategy from Diamond once when the object is built, and again on
 * every pushed update. The class name for the given consumer group is turned into an instance by
 * reflection and handed to the listener. The config is one JSON object per line, each naming a
 * group and a strategy class. A group with no entry gets DEFAULT_STRATEGY. shutdown only detaches
 * the Diamond listener.
 */
package com.taobao.metaq.client.common;

import org.apache.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import org.apache.rocketmq.remoting.protocol.RemotingSerializable;
import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class AllocateMessageQueueStrategyChanged {
    public static final String diamondSubStrategyDataId = "metaq.rebalance.strategy";
    public static final String diamondGroupId = "metaq";
    public static final String DEFAULT_STRATEGY = "org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely";
    public static final String NEW_LINE = "\n";

    private static Logger log = MetaClientLoggerUtil.getClientLogger();

    private ManagerListener diamondManagerListener;


    public AllocateMessageQueueStrategyChanged(final String group, final AllocateMessageQueueStrategyListener listener) {
        try {
            // The first fetch waits at most 3000 ms. A throw here, including a bad JSON line
            // inside parserConfig, is only logged, and the push listener is still registered
            // below.
            String configInfo = Diamond.getConfig(diamondSubStrategyDataId, diamondGroupId, 3000);
            parserConfig(configInfo, group, listener);
        } catch (Throwable e) {
            log.warn("Allocate messageQueue strategy changed from diamond Exception. dataId={}, groupId={}", diamondSubStrategyDataId, diamondGroupId,
                    e);
        }

        try {
            diamondManagerListener = new ManagerListener() {

                @Override
                public Executor getExecutor() {
                    return null;
                }


                @Override
                public void receiveConfigInfo(String configInfo) {
                    parserConfig(configInfo, group, listener);
                }


            };
            // If this throws, the field may already hold the listener even though it was never
            // added; shutdown then still tries to remove it and swallows any error.
            Diamond.addListener(diamondSubStrategyDataId, diamondGroupId, diamondManagerListener);
        } catch (Throwable ignored) {
        }
    }


    private void parserConfig(final String configInfo, final String group, final AllocateMessageQueueStrategyListener listener) {
        if (configInfo != null) {
            Map<String, String> strategyMap = new HashMap<String, String>();
            // The trimmed text is split on "\n", and each line must parse on its own. For example,
            // lines for groups A and B give the map {A→classA, B→classB}.
            String[] strategyJsonArr = configInfo.trim().split(NEW_LINE);
            // Convert the JSON data to objects
            for (String strategy : strategyJsonArr) {
                AllocateMessageQueueStrategyBean bean = RemotingSerializable.fromJson(strategy, AllocateMessageQueueStrategyBean.class);
                // A group that appears on two lines keeps the strategy from the later line,
                // because HashMap.put overwrites.
                strategyMap.put(bean.getGroup(), bean.getStrategy());
            }
            // Select the consume MessageQueue strategy
            String name = strategyMap.get(group);
            // A config without this group still produces a strategy, so a push that drops the
            // group's line switches it back to the averaging class.
            if (name == null) {
                name = DEFAULT_STRATEGY;
            }

            AllocateMessageQueueStrategy allocateMessageQueueStrategy = selectStrategy(name);
            // A null here means the class could not be loaded or created; the listener is then not
            // called, and the current strategy stays.
            if (allocateMessageQueueStrategy != null) {
                // The listener decides whether anything really changed; the line is logged only
                // when it reports true.
                boolean isChanged = listener.strategyChanged(allocateMessageQueueStrategy);
                if (isChanged) {
                    log.info("allocate messageQueue strategy changed from diamond. group={}, strategyName={}", group, name);
                }
            }
        }
    }


    private AllocateMessageQueueStrategy selectStrategy(String strategyName) {
        try {
            // The name must be a fully qualified class with an accessible no-argument constructor,
            // since newInstance calls exactly that.
            Class<?> clazz = Class.forName(strategyName);
            return (AllocateMessageQueueStrategy) clazz.newInstance();
        } catch (InstantiationException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        } catch (IllegalAccessException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        } catch (ClassNotFoundException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        }
        return null;
    }


    /**
     * Only removes the listener; the strategy already handed over stays in effect.
     */
    public void shutdown() {
        try {
            Diamond.removeListener(diamondSubStrategyDataId, diamondGroupId, diamondManagerListener);
        } catch (Throwable ignored) {
        }
    }
}
