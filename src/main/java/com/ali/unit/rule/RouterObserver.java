package com.ali.unit.rule;

import java.util.List;
import java.util.Map;

/**
 * Told of each change of the units' IP prefixes (null when unit mode is off); returns whether it
 * took the change.
 */
public interface RouterObserver {

    boolean onUnitIPRuleChanged(Map<String, List<String>> unitIPRules);
}
