package com.ali.unit.rule;

/**
 * Told when a unit change guarded by the forbidden-user rule begins (the units reach the expected
 * count) and when it ends (the rule is cleared).
 */
public interface RouterUnitsListener {

    enum STATUS {
        BEGIN, END
    }

    void onChanged(STATUS status);
}
