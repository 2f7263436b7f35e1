package com.ali.unit.rule;

import java.util.Map;

/**
 * The users of a unit: those whose last four id digits modulo mod fall in [min, max], or, for an id
 * list rule, the listed ids (mod, min and max are then 0).
 */
public class UnitUserRule {
    private final String unitName;
    private final int mod;
    private final int min;
    private final int max;
    private final Map<Long, String> userIds;

    public UnitUserRule(String unitName, int mod, int min, int max) {
        this.unitName = unitName;
        this.mod = mod;
        this.min = min;
        this.max = max;
        this.userIds = null;
    }

    public UnitUserRule(String unitName, Map<Long, String> userIds) {
        this.unitName = unitName;
        this.mod = 0;
        this.min = 0;
        this.max = 0;
        this.userIds = userIds;
    }

    /**
     * The listed ids, or null for a modulo rule.
     */
    public Map<Long, String> getUserIds() {
        return userIds;
    }

    public int getMod() {
        return mod;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return userIds != null ? unitName + ":" + userIds.keySet() : unitName + ":" + mod + "(" + min + ".." + max + ")";
    }
}
