package com.taobao.common.fulllinkstresstesting;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The share of stress-test traffic let through for one key: ratio percent of the draws.
 */
public class RatioMember {
    private final String key;
    private final int ratio;

    public RatioMember(String key, int ratio) {
        this.key = key;
        this.ratio = ratio;
    }

    public int getRatio() {
        return ratio;
    }

    /**
     * A draw uniform in [0, 100).
     */
    public int nextValue() {
        return ThreadLocalRandom.current().nextInt(100);
    }

    @Override
    public String toString() {
        return key + ":" + ratio;
    }
}
