/*
 * Copies a properties-format Diamond config onto a target object through MixAll.properties2Object,
 * once at construction and again on later pushes. Pushes that arrive within AllowPushInterval of
 * construction are dropped, so the values read at startup stand until then. shutdown removes the
 * listener using the dataId and group kept in fields.
 */
package com.taobao.metaq.client.common;

import org.apache.rocketmq.common.MixAll;
import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.metaq.client.util.MetaClientLoggerUtil;

import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class MetaClientConfigChanged {
    /**
     * Data ids a caller can pass as dataId to read producer or consumer settings.
     */
    public static final String DiamondDataIdProducerConfig = "metaq.producer.config";
    public static final String DiamondDataIdConsumerConfig = "metaq.consumer.config";

    private static final long AllowPushInterval = 1000 * 60;// 60s, pushed configs arriving earlier after creation are ignored

    private static Logger log = MetaClientLoggerUtil.getClientLogger();

    private final String diamondDataId;
    private final String diamondGroup;
    private ManagerListener diamondManagerListener;

    /**
     * Set when the object is created, just before the first fetch; the push listener measures its
     * 60 s window from here.
     */
    private final long accessDiamondTimestamp = System.currentTimeMillis();

    public MetaClientConfigChanged(final String dataId, final String group, final Object obj) {
        this.diamondDataId = dataId;
        this.diamondGroup = group;
        try {
            // Waits at most 3000 ms. A null config, or one that does not parse into Properties,
            // leaves obj untouched.
            String configInfo = Diamond.getConfig(dataId, group, 3000);
            if (configInfo != null) {
                Properties pro = MixAll.string2Properties(configInfo);
                if (pro != null) {
                    log.info("MetaClientConfigChanged got diamond config, {} {}\n{}", dataId, group, configInfo);
                    // Each property is applied to obj through its matching setter, so keys must
                    // match obj's property names.
                    MixAll.properties2Object(pro, obj);
                }
            }
        } catch (Throwable e) {
            log.warn(String.format("MetaClientConfigChanged Diamond.getConfig Exception. %s %s", dataId, group), e);
        }

        try {
            diamondManagerListener = new ManagerListener() {

                @Override
                public Executor getExecutor() {
                    return null;
                }


                @Override
                public void receiveConfigInfo(String configInfo) {
                    // Example: a push 30 s after construction gives 30000 > 60000, which is false,
                    // so it is dropped and not replayed later; a push at 90 s is applied.
                    if (System.currentTimeMillis() - accessDiamondTimestamp > AllowPushInterval) {
                        if (configInfo != null) {
                            try {
                                Properties pro = MixAll.string2Properties(configInfo);
                                if (pro != null) {
                                    log.info("MetaClientConfigChanged got diamond config, {} {}\n{}", dataId, group, configInfo);
                                    MixAll.properties2Object(pro, obj);
                                }
                            } catch (Throwable e) {
                                log.warn(String.format("MetaClientConfigChanged Diamond.receiveConfigInfo Exception. %s %s", dataId, group), e);
                            }
                        }
                    }
                }
            };
            Diamond.addListener(dataId, group, diamondManagerListener);
        } catch (Throwable ignored) {
        }
    }


    public void shutdown() {
        try {
            // Uses the stored fields, because the constructor arguments are not kept anywhere
            // else.
            Diamond.removeListener(diamondDataId, diamondGroup, diamondManagerListener);
        } catch (Throwable ignored) {
        }
    }
}
