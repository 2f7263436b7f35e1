package com.ali.unit.rule;

/**
 * Told of the forbidden-user rule when it registers and whenever the rule changes.
 */
public interface RouterForbiddenListener {

    void onChanged(String forbiddenUserRule);
}
