/*
 * Maps users and hosts to named units using rule texts held in Diamond config. The static
 * initializer fetches five configs: route rule, forbidden-user rule, app rule, forbidden-update
 * rule and cold-center config. It parses them into static tables and registers listeners that
 * re-parse each config when it changes. A route rule yields the unit set, each unit's IP prefix
 * list, and each unit's user rule, which is either an id list or a range on the last four digits
 * modulo a number. The host's own IP selects currentUnit. Lookups read these tables, while
 * observers hear of IP-rule changes and unit listeners hear BEGIN and END, timed by the
 * forbidden-user rule.
 */
package com.ali.unit.rule;

import com.ali.unit.rule.RouterUnitsListener.STATUS;
import com.ali.unit.rule.util.ApacheSubnetUtils;
import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * All state is static and is built when the class initializes, so the first touch of any member
 * triggers the Diamond fetches and can end the JVM if they fail.
 */
public final class Router {

    /**
     * Each observer receives the IP-rule map once on registration and again after every detected
     * IP-rule change. The list is guarded by its own monitor, not by the class lock.
     */
    private static final List<RouterObserver>       observers                                     = new ArrayList<RouterObserver>();
    /**
     * Unit listeners receive STATUS.BEGIN and STATUS.END, driven jointly by the forbidden-user
     * rule and the unit count.
     */
    private static final List<RouterUnitsListener>  listeners                                     = new ArrayList<RouterUnitsListener>();
    /**
     * Forbidden listeners receive the raw forbidden-user rule text, including null or empty text
     * when the rule is cleared.
     */
    private static final List<RouterForbiddenListener> forbiddenlisteners                                     = new ArrayList<RouterForbiddenListener>();
    // 拆分后的规则diamond ID
    private static final String                     ROUTERULE_NAME                                = "com.ali.unit.routerule";
    private static final String                     FORBIDDEN_USER_RULE                           = "com.ali.unit.forbiddenuserrule";
    private static final String                     FORBIDDEN_USER_UPDATE_RULE                           = "com.ali.unit.forbiddenuserupdaterule";
    private static final String                     COLD_CENTER_CONFIG = "com.ali.unit.coldcenterconfig";

    /**
     * Not final: the static initializer replaces it with the unit.routerule.group system property,
     * when that is set and not blank, before any fetch uses it.
     */
    private static String                           RULE_GROUP                                    = "DEFAULT_GROUP";

    private static final String                     CENTER_UNIT                                   = "CENTER";
    private static final int                        TIME_OUT                                      = 1500;
    private static final Pattern                    unitRuleSplitPattern;
    private static final Pattern                    userRuleSplitPattern;

    /**
     * Computed once at class load. The trailing dot matches the form getUnitByIP gives its
     * argument before comparing prefixes.
     */
    private static final String                     LOCAL_IP                                      = getLocalIP()
                                                                                                  + ".";

    /**
     * Unit name (uppercase) to IP prefix list. It is null when no route rule is active, and is
     * replaced as a whole on each change, never edited in place.
     */
    private static Map<String, List<String>>        unitIPRules                                   = null;
    /**
     * Unit name to user rule, read by every user-to-unit lookup. It is written both by
     * onRouteRuleChanged and by initDiamond, and whichever runs last wins.
     */
    private static Map<String, UnitUserRule>        unitUserRules                                 = null;
    /**
     * The region rule chosen by initDiamond. isNeedFiltered reads it.
     */
    private static UnitUserRule                     unitUserFilterRule                            = null;
    /**
     * True when the local IP falls in the CENTER unit's prefixes, or when no route rule is active.
     */
    private static boolean                          centerUnit                                    = false;
    /**
     * A non-null value here is what isUnitMode reports as unit mode.
     */
    private static Set<String>                      units                                         = null;
    private static String                           currentUnit                                   = null;
    /**
     * Result of the last notifyObservers run: false if any observer returned false.
     */
    private static boolean                          notifyObserverResult                          = false;

    public static final String                      CROSS_UNIT_FLAG                               = "_y";
    public static final String                      ROUTER_ID                                     = "b";
    /**
     * Set by RouteRuleListener just before a new route rule is applied. getNotifyObserverResult
     * compares callers' times against it.
     */
    private static long                             lastNotifyTime                                = 0;
   private static String                           currentRouteRule                              = null;
   private static UnitUserRule                     forbiddenUsers                                = null;
   private static String                           currentForbiddenUserRule                      = null;
   private static String                           currentForbiddenUserUpdateRule                = null;
   private static String                           currentColdCenterConfig = null;
    /**
     * Unit count carried after the ';' in the forbidden-user rule. -1 means no count was given or
     * the rule is cleared. BEGIN fires only when units.size() equals this value.
     */
    private static int                              expectedUnitNums                              = -1;
    private static boolean                          unitDBUsed                                    = false;
    private static ManagerListener forbiddenUserRuleListener = null;
    private static ManagerListener routeRuleListener = null;
    private static ManagerListener forbiddenUserUpdateRuleListener = null;
    private static ManagerListener coldCenterSignListener = null;
    private static DiamondEnv env = null;

	/**
	 * Splits a forbidden-update user rule on all of its punctuation and keywords, so that only the
	 * numbers and the word userId remain as tokens.
	 */
	private static final Pattern forbiddenUpdateRuleSplitPattern = Pattern.compile("[:{(% )in.&}]+");
    private static final Pattern forbiddenUpdateRuleKvSplitPattern = Pattern.compile("[{}]+");
    /**
     * Each forbidden-update user rule mapped to its end time. It is null when that config is
     * empty.
     */
    private static Map<UnitUserRule, Date> forbiddenUpdateMap = null;
    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable parse state and is not
     * thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FMT = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    private static final String APPRULE_NAME = "com.ali.unit.apprule";
    private static String currentAppRuleStr = null;
    /**
     * Uppercased app name to the list of unit names that app may not serve users from. The entries
     * are kept exactly as written.
     */
    private static Map<String, List> currentAppRuleMap = null;

    private static ManagerListener appRuleListener = null;
    /**
     * User rules parsed from the route rule by the listener that setTransferRule adds.
     * isNeedTransfer compares them with unitUserRules.
     */
    private static Map<String, UnitUserRule> unitUserRulesForTransfer = null;

    static {
        // These two patterns are assigned here rather than at their declarations, but still before
        // the onRouteRuleChanged call below, which needs them.
        unitRuleSplitPattern = Pattern.compile("[:{}]+");
        userRuleSplitPattern = Pattern.compile("[(% )in.]+");
        String routeRule = null;
        String forbiddenUserRule = null;
        String appRule = null;
        String forbiddenUserUpdateRule = null;
        String coldCenterSign = null;

        try {
            // The group override must be read before the fetches below, because every getConfig
            // and addListener call uses RULE_GROUP.
            String routeRuleGroup = System.getProperty("unit.routerule.group");
            if (routeRuleGroup != null && !"".equals(routeRuleGroup.trim())) {
                RULE_GROUP = routeRuleGroup;
            }

            // A comma-separated list of server IPs selects a dedicated DiamondEnv. When it is
            // absent, the default Diamond client is used, and env stays null; later code branches
            // on that null.
            String diamondServerIP = System.getProperty("unit.diamond.serverips");
            if (diamondServerIP != null && !"".equals(diamondServerIP.trim())) {
                env = Diamond.getTargetEnv(diamondServerIP
                        .split(","));
                routeRule = env.getConfig(ROUTERULE_NAME, RULE_GROUP, TIME_OUT);
                forbiddenUserRule = env.getConfig(FORBIDDEN_USER_RULE, RULE_GROUP, TIME_OUT);
                appRule = env.getConfig(APPRULE_NAME, RULE_GROUP, TIME_OUT);
                forbiddenUserUpdateRule = env.getConfig(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, TIME_OUT);
                coldCenterSign = env.getConfig(COLD_CENTER_CONFIG, RULE_GROUP, TIME_OUT);
            } else {
                routeRule = Diamond.getConfig(ROUTERULE_NAME, RULE_GROUP, TIME_OUT);
                forbiddenUserRule = Diamond.getConfig(FORBIDDEN_USER_RULE, RULE_GROUP, TIME_OUT);
                appRule = Diamond.getConfig(APPRULE_NAME, RULE_GROUP, TIME_OUT);
                forbiddenUserUpdateRule = Diamond.getConfig(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, TIME_OUT);
                coldCenterSign = Diamond.getConfig(COLD_CENTER_CONFIG, RULE_GROUP, TIME_OUT);
            }
        } catch (Exception e) {
            System.err.print("Get Unit Router Rule from Diamond Failed: " + e);
            e.printStackTrace();
            // Any failure while fetching ends the process, so the class never comes up with
            // half-loaded rules.
            System.exit(-1);
        }

        // The forbidden rule is applied first, so that expectedUnitNums and forbiddenUsers are set
        // when onRouteRuleChanged compares the unit count to decide on BEGIN.
        onForbiddenUserRuleChanged(forbiddenUserRule);
        onRouteRuleChanged(routeRule);
        currentAppRuleMap = parseAppRule(appRule);
        currentAppRuleStr = appRule;
        // The current*Rule strings are set only after parsing succeeds. The listeners compare
        // incoming text against them to skip unchanged pushes.
        currentRouteRule = routeRule;
        currentForbiddenUserRule = forbiddenUserRule;
        currentForbiddenUserUpdateRule = forbiddenUserUpdateRule;
        currentColdCenterConfig = coldCenterSign;

        forbiddenUserRuleListener = new ForbiddenUserRuleListener();
        routeRuleListener = new RouteRuleListener();
        appRuleListener = new AppRuleListener();
        // Unlike the other handlers, the forbidden-update handler returns its map and the caller
        // stores it.
        forbiddenUpdateMap = onForbiddenUserUpdateRuleChanged(forbiddenUserUpdateRule);
        forbiddenUserUpdateRuleListener = new ForbiddenUserUpdateRuleListener();
        coldCenterSignListener = new ColdCenterConfigListener();
        // Listeners go to the same source the rules were read from, either the default client or
        // env.
        if(env == null) {
            Diamond.addListener(FORBIDDEN_USER_RULE, RULE_GROUP, forbiddenUserRuleListener);
            Diamond.addListener(ROUTERULE_NAME, RULE_GROUP, routeRuleListener);
            Diamond.addListener(APPRULE_NAME, RULE_GROUP, appRuleListener);
            Diamond.addListener(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, forbiddenUserUpdateRuleListener);
            Diamond.addListener(COLD_CENTER_CONFIG, RULE_GROUP, coldCenterSignListener);
        } else {
            env.addListeners(FORBIDDEN_USER_RULE, RULE_GROUP, Arrays.asList(forbiddenUserRuleListener));
            env.addListeners(ROUTERULE_NAME, RULE_GROUP, Arrays.asList(routeRuleListener));
            env.addListeners(APPRULE_NAME, RULE_GROUP, Arrays.asList(appRuleListener));
            env.addListeners(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, Arrays.asList(forbiddenUserUpdateRuleListener));
            env.addListeners(COLD_CENTER_CONFIG, RULE_GROUP, Arrays.asList(coldCenterSignListener));
        }
        // Starts empty, so isNeedTransfer finds no transfer unit until setTransferRule installs a
        // rule.
        unitUserRulesForTransfer = new HashMap<String, UnitUserRule>();
    }
    /**
     * This switches every rule to a new Diamond environment and re-reads it. The listeners on the
     * previous env or the default client are removed first, so that source no longer overwrites
     * the rules; new listener instances replace the stored references.
     */
    public static void changeDiamond(DiamondEnv newEnv) {
        // The two arrays are parallel: index i pairs a data id with the listener that was
        // registered for it.
        String[] dataIds = {FORBIDDEN_USER_RULE, ROUTERULE_NAME, APPRULE_NAME, FORBIDDEN_USER_UPDATE_RULE, COLD_CENTER_CONFIG};
        ManagerListener[] oldListeners = {forbiddenUserRuleListener, routeRuleListener, appRuleListener, forbiddenUserUpdateRuleListener, coldCenterSignListener};
        for (int i = 0; i < dataIds.length; i++) {
            if (env != null) {
                env.removeListener(dataIds[i], RULE_GROUP, oldListeners[i]);
            } else {
                Diamond.removeListener(dataIds[i], RULE_GROUP, oldListeners[i]);
            }
        }
        env = newEnv;
        String routeRule = null;
        String forbiddenUserRule = null;
        String appRule = null;
        String forbiddenUserUpdateRule = null;
        String coldCenterConfig = null;
        try {
            // Every fetch goes to the new env. From here on env is non-null, so later test setters
            // remove listeners from it.
            routeRule = env.getConfig(ROUTERULE_NAME, RULE_GROUP, TIME_OUT);
            forbiddenUserRule = env.getConfig(FORBIDDEN_USER_RULE, RULE_GROUP, TIME_OUT);
            appRule = env.getConfig(APPRULE_NAME, RULE_GROUP, TIME_OUT);
            forbiddenUserUpdateRule = env.getConfig(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, TIME_OUT);
            coldCenterConfig = env.getConfig(COLD_CENTER_CONFIG, RULE_GROUP, TIME_OUT);
        } catch (Exception e) {
            System.err.print("Get Unit Router Rule from Diamond Failed: " + e);
            e.printStackTrace();
            System.exit(-1);
        }
        // The same order as the static initializer: the forbidden rule comes before the route
        // rule, so the BEGIN check sees the new expected count.
        onForbiddenUserRuleChanged(forbiddenUserRule);
        onRouteRuleChanged(routeRule);
        currentAppRuleMap = parseAppRule(appRule);
        currentAppRuleStr = appRule;
        currentRouteRule = routeRule;
        currentForbiddenUserRule = forbiddenUserRule;
        currentForbiddenUserUpdateRule = forbiddenUserUpdateRule;
        currentColdCenterConfig = coldCenterConfig;
        forbiddenUpdateMap = onForbiddenUserUpdateRuleChanged(forbiddenUserUpdateRule);

        // Fresh listener objects replace the old references, so the removal loop in a later call
        // targets the ones registered here.
        forbiddenUserRuleListener = new ForbiddenUserRuleListener();
        routeRuleListener = new RouteRuleListener();
        appRuleListener = new AppRuleListener();
        forbiddenUserUpdateRuleListener = new ForbiddenUserUpdateRuleListener();
        coldCenterSignListener = new ColdCenterConfigListener();
        env.addListeners(FORBIDDEN_USER_RULE, RULE_GROUP, Arrays.asList(forbiddenUserRuleListener));
        env.addListeners(ROUTERULE_NAME, RULE_GROUP, Arrays.asList(routeRuleListener));
        env.addListeners(APPRULE_NAME, RULE_GROUP, Arrays.asList(appRuleListener));
        env.addListeners(FORBIDDEN_USER_UPDATE_RULE, RULE_GROUP, Arrays.asList(forbiddenUserUpdateRuleListener));
        env.addListeners(COLD_CENTER_CONFIG, RULE_GROUP, Arrays.asList(coldCenterSignListener));
    }
    /**
     * Returns 0 on success. It returns 1 when the address, data id or group is null, or when the
     * fetch fails or yields null. It returns 2 when regionNo is null, when the rule does not
     * parse, or when regionNo names no unit. On success it replaces the shared unitUserRules and
     * picks the region rule.
     */
    public static int initDiamond(String diamondAddr,String dataId,String groupId,String regionNo,String errMsg) {
        if(null == regionNo) return 2;
        if(null == diamondAddr) return 1;
        if(null == dataId || null == groupId) return 1;
        String[] diamondIpStrArr = diamondAddr.split(",");
        DiamondEnv diamondEnv = new DiamondEnv(diamondIpStrArr);
        /** 注意规则会在dataId后面自动拼上“current”,需预先规定好**/
        String dataIdFULL = dataId+".current";
        String routerRule = "";
        try{
            // A key without a value (null) counts as a failed fetch.
            routerRule = diamondEnv.getConfig(dataIdFULL,groupId,TIME_OUT);
        }catch (Exception e){
            e.printStackTrace();
            return 1;
        }
        if(null == routerRule) return 1;
        // Unlike onRouteRuleChanged, an unitdb:true or unitdb:false segment is skipped wherever it
        // appears. Unit names keep their case, so regionNo must match them as written.
        String[] unitRules = routerRule.split(";");
        Map<String, UnitUserRule> newUnitUserRules = new HashMap<String, UnitUserRule>();
        /** 规则格式校验和拆分 **/
        try {
            // 规则遍历
            for (int i = 0; i < unitRules.length; i++) {
                String[] unitRule = unitRuleSplitPattern.split(unitRules[i]);
                // A valid segment splits into exactly three parts: the name, the user rule and the
                // IP rule. Only the first two are used here.
                if (unitRule == null || unitRule.length != 3) {
                    if(unitRules[i] != null && ( unitRules[i].trim().equalsIgnoreCase("unitdb:false")|| unitRules[i].trim().equalsIgnoreCase("unitdb:true"))){
                        continue;
                    } else {
                        errMsg = "Fail to parse unit rule!";
                        return 2;
                    }
                }
                String unitName = unitRule[0];
                String unitUserRule = unitRule[1];
                UnitUserRule unitUsers = parseUnitUserRule(unitName, unitUserRule);
                if (unitUsers == null) {
                    errMsg = "Fail to parse unit rule!";
                    return 2;
                }
                newUnitUserRules.put(unitName, unitUsers);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            errMsg = "Fail to parse unit rule!";
            return 2;
        }
        // Both unitUserRules and unitUserFilterRule are assigned only after every segment has
        // parsed, so a rejected rule leaves the previous tables untouched.
        unitUserRules = newUnitUserRules;
        unitUserFilterRule = unitUserRules.get(regionNo);
        if(null == unitUserFilterRule) return 2;
        return 0;
    }

    /**
     * Codes: 0 means keep, 1 means filter, 2 means a null argument. "0" stands for no user. If
     * exactly one id is non-zero, or both ids are equal and non-zero, that id's tail is tested
     * against the region rule. Example: nextUserId 1234567 with mod 100 and range 0..49 gives 4567
     * % 100 = 67, so the result is 1. Two different non-zero ids always give 0.
     */
    public static int isNeedFiltered(String preUserId,String nextUserId,String ruleType,String errMsg) {
        if(null == preUserId || null == nextUserId) return 2;
        long userId = 0L;
        int tailNum = 0;
        if("0".equals(preUserId) && !"0".equals(nextUserId)){
            userId = Long.parseLong(nextUserId);
            // Parsing throws NumberFormatException for a non-numeric id. It also requires
            // initDiamond to have succeeded first, so that unitUserFilterRule is set.
            tailNum = (int)((userId % 10000) % unitUserFilterRule.getMod());
            if(tailNum >= unitUserFilterRule.getMin() && tailNum <= unitUserFilterRule.getMax()){
                return 0;
            } else {
                return 1;
            }
        } else if(!"0".equals(preUserId) && "0".equals(nextUserId)){
            userId = Long.parseLong(preUserId);
            tailNum = (int)((userId % 10000) % unitUserFilterRule.getMod());
            if(tailNum >= unitUserFilterRule.getMin() && tailNum <= unitUserFilterRule.getMax()){
                return 0;
            } else {
                return 1;
            }
        } else if("0".equals(preUserId) && "0".equals(nextUserId)){
            return 0;
        } else {
            if(preUserId.equals(nextUserId)){
                userId = Long.parseLong(preUserId);
                tailNum = (int)((userId % 10000) % unitUserFilterRule.getMod());
                if(tailNum >= unitUserFilterRule.getMin() && tailNum <= unitUserFilterRule.getMax()){
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }
    }
    public static boolean isUnitMode() {
        return units != null;
    }

    public static Set<String> getUnits() {
        return units;
    }

    public static Map<String, List<String>> getUnitIPRules() {
        return unitIPRules;
    }

    public static Map<String, UnitUserRule> getUnitUserRules() {
        return unitUserRules;
    }

    public static String getCurrentUnit() {
        return currentUnit;
    }

    /**
     * Re-parses the config on every call. The text is a ';'-separated list of key:value pairs, and
     * only the exact text true under the key coldcenter counts. A pair without exactly one ':' is
     * ignored.
     */
    public static boolean isColdCenter() {
        if(currentColdCenterConfig == null || currentColdCenterConfig.trim() == "") {
            return false;
        }
        String[] values = currentColdCenterConfig.split(";");
        Map<String, String> map = new HashMap<String, String>();
        for(String value : values) {
            String[] tvs = value.split(":");
            if(tvs != null && tvs.length == 2) {
                map.put(tvs[0], tvs[1]);
            }
        }
        return "true".equals(map.get("coldcenter"));
    }

    /**
     * A forbidden user is never in the current unit. A user whom no route rule covers, because the
     * unit is null, counts as in the current unit.
     */
    public static boolean isInCurrentUnit(long userId) {
        if (isUserForbiddened(userId)) {
            return false;
        }
        // getUnitByUserId0 throws IllegalArgumentException for userId <= 0.
        String userUnit = getUnitByUserId0(userId);
        if (userUnit != null && !userUnit.equals(currentUnit)) {
            return false;
        }

        return true;
    }

    /**
     * The same test as isInCurrentUnit, except that the app-specific forbidden list is checked
     * before the global one.
     */
    public static boolean isInCurrentUnitForApp(String tddlAppName, long userId) {
        if (isUserForbiddenedForApp(tddlAppName, userId)) {
            return false;
        }
        String userUnit = getUnitByUserId0(userId);
        if (userUnit != null && !userUnit.equals(currentUnit)) {
            return false;
        }

        return true;
    }

    /**
     * True only when the transfer rules place the user outside currentUnit while the current rules
     * still place the user in it, or place the user nowhere. Example: if transfer gives UNITB and
     * current gives UNITA == currentUnit, the result is true. If both give UNITB, it is false.
     */
    public static boolean isNeedTransfer(long userId) {
        String userUnit = getUnitByUserId0ForTransfer(userId);
        if (userUnit != null && !userUnit.equals(currentUnit)) {
            String userTransferUnit = getUnitByUserId0(userId);
            if(userTransferUnit != null && !userTransferUnit.equals(currentUnit)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 用户是否不能使用应用
     */
    public static boolean isUserForbiddened(long userId) {
        if (forbiddenUsers == null) {
            return false;
        }
        // An id-list rule matches only its listed ids. Otherwise the last four digits, reduced
        // modulo mod, must fall in min..max inclusive. Example: id 1234567 gives 4567, and 4567 %
        // 100 = 67, which is outside 0..49, so the user is not forbidden.
        if (forbiddenUsers.getUserIds() != null) {
            if (forbiddenUsers.getUserIds().containsKey(userId)) {
                return true;
            }
        } else {
            int userIdLast4 = Integer.parseInt("" + userId % 10000);
            int userIdLast4Mod = userIdLast4 % forbiddenUsers.getMod();
            if (userIdLast4Mod >= forbiddenUsers.getMin() && userIdLast4Mod <= forbiddenUsers.getMax()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户是否不能在指定的应用
     */
    public static boolean isUserForbiddenedForApp(String tddlAppName, long userId) {
        if (forbiddenUsers == null && currentAppRuleMap == null) {
            return false;
        }

        // App names are looked up uppercased, and list entries are uppercased before comparison
        // against the unit name, which onRouteRuleChanged has already uppercased.
        if (currentAppRuleMap != null && tddlAppName != null) {
            List unitsList = currentAppRuleMap.get(tddlAppName.toUpperCase());
            if (unitsList != null) {
                // This can return CENTER, so listing CENTER for an app forbids every user who
                // matches no other unit's rule.
                String unitName = getUnitByUserId(userId);
                if (unitName != null) {
                    for (int i = 0; i < unitsList.size(); i++) {
                        if (unitName.equals(((String) unitsList.get(i)).toUpperCase())) {
                            return true;
                        }
                    }
                }
            }
        }

        // Falls through to the global forbidden rule, which also covers apps that have no entry.
        return isUserForbiddened(userId);
    }

    /**
     * Returns the end time of the first rule that matches, or null. HashMap order decides which
     * entry wins when more than one rule matches the same user.
     */
    public static Date isUserUpdateForbiddened(long userId) {
        if (forbiddenUpdateMap == null) {
            return null;
        }

        for(Map.Entry<UnitUserRule, Date> entry : forbiddenUpdateMap.entrySet()) {
            UnitUserRule unitUserRule = entry.getKey();

            // An id-list rule (mod 0) matches its own ids only; the others test the modulo range.
            if (unitUserRule.getUserIds() != null) {
                if (unitUserRule.getUserIds().containsKey(userId)) {
                    return entry.getValue();
                }
                continue;
            }
            // userId % 10000 is already an int-sized value. The string round trip only converts
            // it, and for a positive id it yields 0..9999.
            int userIdLast4 = Integer.parseInt("" + userId % 10000);
            int userIdLast4Mod = userIdLast4 % unitUserRule.getMod();
            if (userIdLast4Mod >= unitUserRule.getMin() && userIdLast4Mod <= unitUserRule.getMax()) {
                return entry.getValue();
            }
        }

        return null;
    }
    public static boolean isCenterUnit() {
        return centerUnit;
    }

    /**
     * A host whose IP matches no prefix, or any host when no IP rules exist, counts as in the
     * center unit.
     */
    public static boolean isInCenterUnit(String ip) {
        String unit = getUnitByIP(ip);
        if (unit != null && !CENTER_UNIT.equalsIgnoreCase(unit)) {
            return false;
        }

        return true;
    }

    public static boolean isUnitDBUsed() {
    	return unitDBUsed;
    }
    
    /**
     * This returns null when the user maps to no unit or no IP rules are loaded. The center unit
     * is looked up like any other.
     */
    public static List<String> getUnitIPList(long userId) {
        String userUnit = getUnitByUserId0(userId);
        if (userUnit == null) {
            return null;
        }
        return getUnitIPList(userUnit);
    }

    public static List<String> getCurrentUnitIPList() {
        if (currentUnit == null) {
            return null;
        }
        return getUnitIPList(currentUnit);
    }

    public static List<String> getCenterUnitIPList() {
        return getUnitIPList(CENTER_UNIT);
    }

    /**
     * Synchronized like the rule updates, so units and unitIPRules are read as one pair.
     */
    public synchronized static String getUnitByIP(String ip) {
        if (unitIPRules == null || ip == null || "".equals(ip.trim())) {
            return null;
        }

        // Picks the unit with the longest matching prefix across all units. Example: for
        // "10.1.2.3.", prefix "10.1.2." beats "10.1.", whatever order the set is iterated in.
        // Equal-length matches keep the first one found.
        ip = ip + ".";
        String findUnitName = null;
        int findIpPrefixLen = 0;
        // This iterates units and indexes unitIPRules by each name. It relies on both being
        // assigned together in onRouteRuleChanged.
        for (String unitName : units) {
            List<String> ipRules = unitIPRules.get(unitName);
            for (String ipPrefix : ipRules) {
                if (ip.startsWith(ipPrefix)) {
                    if (ipPrefix.length() > findIpPrefixLen) {
                        findIpPrefixLen = ipPrefix.length();
                        findUnitName = unitName;
                    }
                }
            }
        }

        return findUnitName;
    }

    public static String getUnitByUserId(long userId) {
        return getUnitByUserId0(userId);
    }

    /**
     * Returns the user's unit lowercased for use as a prefix. It returns null for CENTER or when
     * no user rules exist.
     */
    public static String getDomainPrefix(long userId) {
        String prefix = getUnitByUserId0(userId);
        if (prefix == null || CENTER_UNIT.equals(prefix)) {
            return null;
        } else {
            return prefix.toLowerCase();
        }
    }

    /**
     * The observer is called with the current map before it joins the list, and outside the list's
     * lock. A change in between may be delivered again through notifyObservers.
     */
    public static void registerObserver(RouterObserver observer) {
        observer.onUnitIPRuleChanged(unitIPRules);
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /**
     * BEGIN is sent right away only when a forbidden rule is active and the unit count already
     * equals the expected count (or there are no units and 0 are expected).
     */
    public static void registerUnitsListener(RouterUnitsListener listener) {
        boolean needNotifyListener = false;
        if (forbiddenUsers != null) {
            if (units == null && expectedUnitNums == 0) {
                needNotifyListener = true;
            } else if (units != null && units.size() == expectedUnitNums) {
                needNotifyListener = true;
            }
        }
        if (needNotifyListener) {
            listener.onChanged(STATUS.BEGIN);
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * The listener first receives the current raw rule, which may be null, and then every later
     * change.
     */
    public static void registerForbiddenListener(RouterForbiddenListener listener) {
        listener.onChanged(currentForbiddenUserRule);
        synchronized (forbiddenlisteners) {
            forbiddenlisteners.add(listener);
        }
    }

    /**
     * False when the caller's notifyTime is later than the last route-rule change, meaning no
     * notification has happened since then. Otherwise it returns the stored outcome of the last
     * observer round.
     */
    public static boolean getNotifyObserverResult(long notifyTime) {
        if (lastNotifyTime < notifyTime) {
            return false;
        }
        return notifyObserverResult;
    }

    public static String getCurrentRouterRule() {
        return currentRouteRule;
    }

    public static String getCurrentForbiddenUserRule() {
        return currentForbiddenUserRule;
    }

    public static String getCurrentAppRule() {
        return currentAppRuleStr;
    }
    // ////////////////////////////////////////private methods////////////////////////////////////////////

    private synchronized static void onRouteRuleChanged(String routeRule) {
        if (routeRule == null || "".equals(routeRule.trim()) || "null".equals(routeRule.trim())) {

            if (units != null) {
                units = null;
                if (forbiddenUsers != null && expectedUnitNums == 0) {
                    notifyListeners(STATUS.BEGIN);
                }
            }
            unitUserRules = null;

            if (unitIPRules != null) {
                unitIPRules = null;
                notifyObservers();
            }

            currentUnit = null;
            centerUnit = true;
            unitDBUsed = false;
            return;
        }

        boolean needNotifyObservers = false;
        String[] unitRules = routeRule.split(";");
        Set<String> newUnits = new HashSet<String>();
        Map<String, List<String>> newUnitIPRules = new HashMap<String, List<String>>();
        Map<String, UnitUserRule> newUnitUserRules = new HashMap<String, UnitUserRule>();

        // 规则遍历
        for (int i = 0; i < unitRules.length - 1; i++) {
            String[] unitRule = unitRuleSplitPattern.split(unitRules[i]);
            if (unitRule == null || unitRule.length != 3) {
                if(unitRules[i] != null && ( unitRules[i].trim().equalsIgnoreCase("unitdb:false")|| unitRules[i].trim().equalsIgnoreCase("unitdb:true"))){
                    throw new IllegalArgumentException(
                            "unit route rule error,unitdb:false/true should at last,but current route rule is:" + routeRule);
                }else{
                    throw new IllegalArgumentException(
                        "unit route rule error,should be unitname:{user rule}{ip rule},but current is:" + unitRules[i]);
            }}
            // Unit names are uppercased, so the CENTER comparisons and the app-rule matching are
            // case-insensitive with respect to the rule text.
            String unitName = unitRule[0].toUpperCase();
            String unitUserRule = unitRule[1];
            String unitIPRule = unitRule[2];
            List<String> unitIPs = parseUnitIPRule(unitIPRule);
            // Observers are notified when some unit's IP prefix set differs from the previous
            // rules, or when a unit is removed (checked after this loop).
            if (unitIPRules == null) {
                needNotifyObservers = true;
            } else {
                List<String> currentUnitIPs = unitIPRules.get(unitName);
                if (currentUnitIPs == null) {
                    needNotifyObservers = true;
                } else if (currentUnitIPs.size() != unitIPs.size()) {
                    needNotifyObservers = true;
                } else {
                    // Tests only membership of the new prefixes in the old list, given equal
                    // sizes. Reordering the same prefixes triggers no notification.
                    for (String newUnitIP : unitIPs) {
                        boolean find = false;
                        for (String currentUnitIP : currentUnitIPs) {
                            if (newUnitIP.equals(currentUnitIP)) {
                                find = true;
                            }
                        }
                        if (!find) {
                            needNotifyObservers = true;
                        }
                    }
                }
            }

            UnitUserRule unitUsers = parseUnitUserRule(unitName, unitUserRule);

            newUnits.add(unitName);
            if (unitIPs != null) {
                newUnitIPRules.put(unitName, unitIPs);
            }
            if (unitUsers != null) {
                newUnitUserRules.put(unitName, unitUsers);
            }
        }

        // A changed unit count in the IP maps also counts as a change, which catches units that
        // were removed.
        if (unitIPRules != null && unitIPRules.size() != newUnitIPRules.size()) {
            needNotifyObservers = true;
        }

        // An exception thrown anywhere before the assignments below leaves units, unitIPRules and
        // unitUserRules as they were, and the caller's currentRouteRule is not updated either.
        String[] unitDBStatus = unitRules[unitRules.length - 1].split(":");
        if (unitDBStatus.length != 2) {
            throw new IllegalArgumentException("unitdb format error,should be unitdb:false,now is: "
                    + unitRules[unitRules.length - 1]);
        }
        if (!"unitdb".equalsIgnoreCase(unitDBStatus[0])) {
            throw new IllegalArgumentException("unitdb format error,should be unitdb:false,now is: "
                    + unitRules[unitRules.length - 1]);
        }
        // Anything other than true, in any letter case, reads as false.
        unitDBUsed = Boolean.parseBoolean(unitDBStatus[1].trim());

        // units and unitIPRules must be assigned before getUnitByIP runs, because it reads them.
        // Both are synchronized on the class, so the nested call re-enters the lock.
        units = newUnits;
        unitIPRules = newUnitIPRules;
        unitUserRules = newUnitUserRules;
        currentUnit = getUnitByIP(LOCAL_IP);
        if (CENTER_UNIT.equals(currentUnit)) {
            centerUnit = true;
        } else {
            centerUnit = false;
        }

        boolean needNotifyListeners = false;
        // BEGIN fires on every applied route rule while the forbidden rule is active and the count
        // matches, not only on the first match.
        if (forbiddenUsers != null && units.size() == expectedUnitNums) {
            needNotifyListeners = true;
        }
        if (needNotifyListeners) {
            notifyListeners(STATUS.BEGIN);
        }

        if (needNotifyObservers) {
            notifyObservers();
        }
    }

    /**
     * Parses the same route-rule format as onRouteRuleChanged but keeps only the user rules, and
     * it validates the unitdb segment the same way. Nothing is notified.
     */
    private synchronized static void onRouteRuleChangedForTransfer(String routeRule) {
        if (routeRule == null || "".equals(routeRule.trim()) || "null".equals(routeRule.trim())) {

            unitUserRulesForTransfer = null;
            return;
        }

        String[] unitRules = routeRule.split(";");
        Map<String, UnitUserRule> newUnitUserRules = new HashMap<String, UnitUserRule>();

        // 规则遍历
        for (int i = 0; i < unitRules.length - 1; i++) {
            String[] unitRule = unitRuleSplitPattern.split(unitRules[i]);
            if (unitRule == null || unitRule.length != 3) {
                if(unitRules[i] != null && ( unitRules[i].trim().equalsIgnoreCase("unitdb:false")|| unitRules[i].trim().equalsIgnoreCase("unitdb:true"))){
                    throw new IllegalArgumentException(
                            "unit route rule error,unitdb:false/true should at last,but current route rule is:" + routeRule);
                }else{
                    throw new IllegalArgumentException(
                        "unit route rule error,should be unitname:{user rule}{ip rule},but current is:" + unitRules[i]);
                }
            }
            String unitName = unitRule[0].toUpperCase();
            String unitUserRule = unitRule[1];

            UnitUserRule unitUsers = parseUnitUserRule(unitName, unitUserRule);

            if (unitUsers != null) {
                newUnitUserRules.put(unitName, unitUsers);
            }
        }

        String[] unitDBStatus = unitRules[unitRules.length - 1].split(":");
        if (unitDBStatus.length != 2) {
            throw new IllegalArgumentException("unitdb format error,should be unitdb:false,now is: "
                    + unitRules[unitRules.length - 1]);
        }
        if (!"unitdb".equalsIgnoreCase(unitDBStatus[0])) {
            throw new IllegalArgumentException("unitdb format error,should be unitdb:false,now is: "
                    + unitRules[unitRules.length - 1]);
        }

        unitUserRulesForTransfer = newUnitUserRules;
    }
    /**
     * Format is "user rule" or "user rule;N", where N is the expected unit count. Clearing an
     * active rule tells forbidden listeners first and then sends END, but only if an expected
     * count was set. An unparsable N throws NumberFormatException before forbiddenUsers changes.
     */
    private synchronized static void onForbiddenUserRuleChanged(String forbiddenUserRule) {
        if (forbiddenUserRule == null || "".equals(forbiddenUserRule.trim())
                || "null".equals(forbiddenUserRule.trim())) {
            if (forbiddenUsers != null) {
                // tell listener the chanage is end and notify
                notifyForbiddenListeners(forbiddenUserRule);
                if (expectedUnitNums >= 0) {
                    notifyListeners(STATUS.END);
                }
                forbiddenUsers = null;
            }
            expectedUnitNums = -1;
            return;
        }

        String[] tmps = forbiddenUserRule.split(";");
        if (tmps.length == 2) {
            expectedUnitNums = Integer.parseInt(tmps[1]);
        } else {
            expectedUnitNums = -1;
        }
        // forbiddenUsers is replaced unconditionally. A blank user-rule part yields null, which
        // leaves no user forbidden.
        forbiddenUsers = parseUnitUserRule("", tmps[0]);

        notifyForbiddenListeners(forbiddenUserRule);
    }

    /**
     * Rules are separated by '|'. Each has the form "user rule;{end time}" with the time in
     * yyyy-MM-dd HH:mm:ss. Any failure inside a rule, including a missing time part or a bad date,
     * is rethrown as IllegalArgumentException, and the listener then keeps its previous map.
     */
    private synchronized static Map<UnitUserRule, Date> onForbiddenUserUpdateRuleChanged(String forbiddenUserUpdateRule) {
        if (forbiddenUserUpdateRule == null || "".equals(forbiddenUserUpdateRule.trim())
                || "null".equals(forbiddenUserUpdateRule.trim())) {
            return null;
        }
        String[] rules = forbiddenUserUpdateRule.split("\\|");
        if (rules == null || rules.length <= 0) {
            throw new IllegalArgumentException("forbidden update rule error, current rule is : " + forbiddenUserUpdateRule);
        }
        Map<UnitUserRule, Date> forbiddenUpdateMap = new HashMap<UnitUserRule, Date>();
        for (String currentRule : rules) {
            String[] ruleSnippets = currentRule.split(";");
            if (ruleSnippets == null) {
                throw new IllegalArgumentException("forbidden update rule error, current rule is : " + forbiddenUserUpdateRule);
            }
            try {
                List<UnitUserRule> userRules = parseForbiddenUpdateRule("",
                        ruleSnippets[0]);
                for (UnitUserRule unitUserRule : userRules) {
                    if (null == ruleSnippets[1]) {
                        throw new IllegalArgumentException("forbidden update rule error, current rule is : "
                                + forbiddenUserUpdateRule);
                    }
                    // Splitting "{time}" on braces gives a leading empty token, so index 1 holds
                    // the time text.
                    String endTime = forbiddenUpdateRuleKvSplitPattern.split(ruleSnippets[1].trim())[1];
                    forbiddenUpdateMap.put(unitUserRule, DATE_FMT.get().parse(endTime));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("forbidden update rule format error, now is: "
                        + forbiddenUserUpdateRule);
            }
        }
        return forbiddenUpdateMap;


    }


    /**
     * Format is "APP:{UNIT1,UNIT2};...". Example: "ORDER:{UNITA,UNITB}" maps ORDER to [UNITA,
     * UNITB]. Any malformed entry rejects the whole rule with IllegalArgumentException.
     */
    private static Map<String, List> parseAppRule(String appRule) {
        if (appRule == null || "".equals(appRule.trim()) || "null".equals(appRule)) {
            return null;
        }

        appRule = appRule.trim();
        Map<String, List> appInfoMap = new HashMap();
        try {
            String[] appRulesInfo = appRule.split(";");
            for (int i = 0; i < appRulesInfo.length; i++) {
                String[] appInfo = unitRuleSplitPattern.split(appRulesInfo[i]);
                if (appInfo.length != 2) {
                    throw new IllegalArgumentException("app route rule error, should be appname:{unit1,unit2};, but current is:"
                            + appRule);
                }
                String appName = appInfo[0].toUpperCase();
                String appTagListInfo = appInfo[1];
                String[] appTagList = appTagListInfo.split(",");
                List<String> unitList = new ArrayList<String>();
                for (int j = 0; j < appTagList.length; j++) {
                    unitList.add(appTagList[j]);
                }
                appInfoMap.put(appName, unitList);

            }
        } catch (Exception e) {
            throw new IllegalArgumentException("app rule format error, should be: appname:{unit1,unit2};, now is: " + appRule);
        }

        return appInfoMap;
    }
    /**
     * Each comma-separated descriptor is expanded by ApacheSubnetUtils into its prefixes, and the
     * results are concatenated in order. An empty IP rule is an error, not an empty list.
     */
    private static List<String> parseUnitIPRule(String unitIPRule) {
        if (unitIPRule == null || "".equals(unitIPRule.trim())) {
            throw new IllegalArgumentException("unit ip rule cannot be null or empty");
        }

        unitIPRule = unitIPRule.trim();
        String[] unitIPDescs = unitIPRule.split(",");
        List<String> results = new ArrayList<String>();
        for (int j = 0; j < unitIPDescs.length; j++) {
            results.addAll(new ApacheSubnetUtils(unitIPDescs[j]).getIPPrefixs());
        }
        return results;
    }
    /**
     * A rule that contains "userId % 10000" is a modulo rule. Example: "(userId % 10000) % 100 in
     * (0..49)" splits into "", userId, 10000, 100, 0, 49. The leading parenthesis yields the empty
     * token. Tokens 3, 4 and 5 hold 100, 0 and 49, which are passed in that order. Any other text
     * is read as comma-separated user ids.
     */
    private static UnitUserRule parseUnitUserRule(String unitName, String unitUserRule) {
        if (unitUserRule == null || "".equals(unitUserRule.trim())) {
            return null;
        }
        unitUserRule = unitUserRule.trim();
        if (unitUserRule.contains("userId % 10000")) {
            String[] unitUserRuleSnippet = userRuleSplitPattern.split(unitUserRule);
            if (unitUserRuleSnippet.length != 6) {
                throw new IllegalArgumentException("user rule format error,should be: (userId % 10000) % x in (y..z),now is: "
                        + unitUserRule);
            }
            return new UnitUserRule(unitName, Integer.parseInt(unitUserRuleSnippet[3]), Integer
                    .parseInt(unitUserRuleSnippet[4]), Integer.parseInt(unitUserRuleSnippet[5]));
        } else {
            String[] unitUserIds = unitUserRule.split(",");
            Map<Long, String> userIds = new HashMap<Long, String>();
            for (int j = 0; j < unitUserIds.length; j++) {
                // The map values are unused placeholders; only containsKey is ever consulted.
                userIds.put(Long.parseLong(unitUserIds[j]), "");
            }
            return new UnitUserRule(unitName, userIds);
        }
    }

    private static List<String> getUnitIPList(String unit) {
        if (unitIPRules == null) {
            return null;
        }

        return unitIPRules.get(unit);
    }

    private static String getUnitByUserId0(long userId) {
        return getUnitByUserId0(userId,unitUserRules);
    }
    private static String getUnitByUserId0ForTransfer(long userId) {
        return getUnitByUserId0(userId,unitUserRulesForTransfer);
    }
    /**
     * Returns the first unit whose rule matches, in HashMap key order, so overlapping rules
     * resolve arbitrarily. A user who matches no rule falls into CENTER. The result is null only
     * when there are no rules at all.
     */
    private static String getUnitByUserId0(long userId, Map<String, UnitUserRule> userRules) {
        if (userId <= 0) {
            throw new IllegalArgumentException("userId is illegal: " + userId);
        }
        if (userRules == null || userRules.size() == 0) {
            return null;
        }

        for (Iterator<String> units = userRules.keySet().iterator(); units.hasNext();) {
            String unitName = units.next();
            UnitUserRule rule = userRules.get(unitName);
            if (rule.getUserIds() != null) {
                if (rule.getUserIds().containsKey(userId)) {
                    return unitName;
                }
            } else {
                int userIdLast4 = Integer.parseInt("" + userId % 10000);
                int userIdLast4Mod = userIdLast4 % rule.getMod();
                if (userIdLast4Mod >= rule.getMin() && userIdLast4Mod <= rule.getMax()) {
                    return unitName;
                }
            }
        }
        return CENTER_UNIT;
    }

    /**
     * Every observer is called even after one fails. The result records whether all of them
     * returned true.
     */
    private static void notifyObservers() {
        boolean notifyError = false;
        synchronized (observers) {
            for (RouterObserver observer : observers) {
                if (!observer.onUnitIPRuleChanged(unitIPRules)) {
                    notifyError = true;
                }
            }
        }
        if (notifyError) {
            notifyObserverResult = false;
        } else {
            notifyObserverResult = true;
        }
    }

    private static void notifyListeners(STATUS status) {
        synchronized (listeners) {
            for (RouterUnitsListener listener : listeners) {
                listener.onChanged(status);
            }
        }
    }

    private static void notifyForbiddenListeners(String forbiddenUserRule) {
        synchronized (forbiddenlisteners) {
            for (RouterForbiddenListener listener : forbiddenlisteners) {
                listener.onChanged(forbiddenUserRule);
            }
        }
    }
    
    /**
     * The inner.server.ip system property wins. Otherwise the first non-loopback address without
     * ':' is used, which excludes IPv6. It returns null if nothing qualifies or the interfaces
     * cannot be listed.
     */
    private static String getLocalIP() {
        try {
        	String localIp = System.getProperty("inner.server.ip");
        	if(null != localIp) return localIp;
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> nii = ni.getInetAddresses();
                while (nii.hasMoreElements()) {
                    ip = nii.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        return ip.getHostAddress();
                        }
					}
			}
		} catch (SocketException e) {
            e.printStackTrace();
		}
        return null;
    }

    /**
     * Like parseUnitUserRule, but a modulo rule may list several ranges sharing one mod. Example:
     * "{(userId % 10000) % 100 in (0..9)&(20..29)}" yields "", userId, 10000, 100, 0, 9, 20, 29.
     * That gives rangeCnt = (8-4)/2 = 2, producing one rule for 0..9 and one for 20..29.
     */
    private static List<UnitUserRule> parseForbiddenUpdateRule(String unitName, String unitUserRule) {
        List<UnitUserRule> unitUserRules = new ArrayList<UnitUserRule>();
        if (unitUserRule == null || "".equals(unitUserRule.trim())
                || "null".equals(unitUserRule.trim())) {
            return null;
        }
        unitUserRule = unitUserRule.trim();
        if (unitUserRule.contains("userId % 10000")) {
            String[] unitUserRuleSnippets = forbiddenUpdateRuleSplitPattern.split(unitUserRule);
            if (unitUserRuleSnippets == null || unitUserRuleSnippets.length < 6) {
                throw new IllegalArgumentException("forbidden update userrule error, current rule is : " + unitUserRule);
            }
            int rangeCnt = (unitUserRuleSnippets.length -4) / 2;
            for (int i = 0; i < rangeCnt; i++) {
                UnitUserRule userRule = new UnitUserRule(unitName, Integer.parseInt(unitUserRuleSnippets[3]),
                        Integer.parseInt(unitUserRuleSnippets[4 + i * 2]),
                        Integer.parseInt(unitUserRuleSnippets[5 + i * 2]));
                unitUserRules.add(userRule);
            }
        } else {
            String[] unitUserIds = unitUserRule.split(",");
            Map<Long, String> userIds = new HashMap<Long, String>();
            for (int j = 0; j < unitUserIds.length; j++) {
                userIds.put(Long.parseLong(unitUserIds[j]), "");
            }
            UnitUserRule userRule = new UnitUserRule(unitName, userIds);
            unitUserRules.add(userRule);
        }
        return unitUserRules;
    }
    // /////////////// test ////////////////////
    
    static void setAppRule(String appRule) {
    	if(env!=null){
    		env.removeListener(APPRULE_NAME, RULE_GROUP, appRuleListener);
    	}else{
    		Diamond.removeListener(APPRULE_NAME, RULE_GROUP, appRuleListener);
    	}
        currentAppRuleMap = parseAppRule(appRule);
        currentAppRuleStr = appRule;
    }

    static void setForbiddenUserRule(String forbiddenUserRule) {
    	if(env!=null){
    		env.removeListener(FORBIDDEN_USER_RULE, RULE_GROUP, forbiddenUserRuleListener);
    	}else{
    		Diamond.removeListener(FORBIDDEN_USER_RULE, RULE_GROUP, forbiddenUserRuleListener);
    	}
        onForbiddenUserRuleChanged(forbiddenUserRule);
    }
    // only for test
    static void setTestData(String testRouteRule, String testCurrentUnit) {
    	if(env!=null){
    		env.removeListener(ROUTERULE_NAME, RULE_GROUP, routeRuleListener);
    	}else{
    		Diamond.removeListener(ROUTERULE_NAME, RULE_GROUP, routeRuleListener);
    	}
        onRouteRuleChanged(testRouteRule);
        currentUnit = testCurrentUnit == null ? testCurrentUnit : testCurrentUnit.toUpperCase();
    }
    /**
     * Applies the given rule to the main tables. It then fetches the live route rule into the
     * transfer tables and adds an extra listener that keeps them updated. Each call adds another
     * such listener, and a fetch IOException is ignored.
     */
    static void setTransferRule(String transferRouteRule, String testCurrentUnit) {
        if(env!=null){
            env.removeListener(ROUTERULE_NAME, RULE_GROUP, routeRuleListener);
        }else{
            Diamond.removeListener(ROUTERULE_NAME, RULE_GROUP, routeRuleListener);
        }
        onRouteRuleChanged(transferRouteRule);
        {
            try {
                String routeRule = null;
                ManagerListener ruleListener = new ManagerListener() {

                    @Override
                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String routeRule) {
                        onRouteRuleChangedForTransfer(routeRule);
                    }

                };
                if (env != null) {
                    routeRule = env.getConfig(ROUTERULE_NAME, RULE_GROUP, TIME_OUT);
                    env.addListeners(ROUTERULE_NAME, RULE_GROUP, Arrays.asList(ruleListener));
                } else {
                    routeRule = Diamond.getConfig(ROUTERULE_NAME, RULE_GROUP, TIME_OUT);
                    Diamond.addListener(ROUTERULE_NAME, RULE_GROUP, ruleListener);
                }
                onRouteRuleChangedForTransfer(routeRule);
            } catch (IOException e) {
            }
        }
        currentUnit = testCurrentUnit == null ? testCurrentUnit : testCurrentUnit.toUpperCase();
    }

    static class ForbiddenUserRuleListener implements ManagerListener {

		@Override
		public void receiveConfigInfo(String forbiddenUserRule) {
			// Skips pushes whose text equals the current rule. currentForbiddenUserRule is updated
			// only after the handler returns, so a push that throws is retried on the next
			// delivery.
			if ((forbiddenUserRule == null & currentForbiddenUserRule == null)
					|| (forbiddenUserRule != null && forbiddenUserRule
							.equals(currentForbiddenUserRule))) {
				return;
			}

			onForbiddenUserRuleChanged(forbiddenUserRule);
			currentForbiddenUserRule = forbiddenUserRule;

		}

		@Override
		public Executor getExecutor() {
			return null;
		}
	}
    static class ForbiddenUserUpdateRuleListener implements ManagerListener {

        @Override
        public void receiveConfigInfo(String forbiddenUserUpdateRule) {
            // The map is replaced only if parsing succeeds. An exception keeps both the old map
            // and the old text.
            if ((forbiddenUserUpdateRule == null & currentForbiddenUserUpdateRule == null)
                    || (forbiddenUserUpdateRule != null && forbiddenUserUpdateRule
                    .equals(currentForbiddenUserUpdateRule))) {
                return;
            }

            forbiddenUpdateMap = onForbiddenUserUpdateRuleChanged(forbiddenUserUpdateRule);
            currentForbiddenUserUpdateRule = forbiddenUserUpdateRule;

        }

        @Override
        public Executor getExecutor() {
            return null;
        }
    }
    static class RouteRuleListener implements ManagerListener {

		@Override
		public void receiveConfigInfo(String routeRule) {
			if ((routeRule == null & currentRouteRule == null)
					|| (routeRule != null && routeRule.equals(currentRouteRule))) {
				return;
			}
			// 设置notify Observer的时间
			lastNotifyTime = System.currentTimeMillis();
			onRouteRuleChanged(routeRule);
			currentRouteRule = routeRule;

		}

		@Override
		public Executor getExecutor() {
			return null;
		}

	}
    static class AppRuleListener implements ManagerListener {

		@Override
		public void receiveConfigInfo(String appRule) {
			// Compares against the parsed map for null and against the stored text otherwise. A
			// parse exception leaves both the old map and the old text in place.
			if ((appRule== null & currentAppRuleMap == null)
					|| (appRule!= null && appRule.equals(currentAppRuleStr)))  {
				return;
			}
			currentAppRuleMap = parseAppRule(appRule);
			currentAppRuleStr = appRule;
		}

		@Override
		public Executor getExecutor() {
			return null;
		}
	}
    static class ColdCenterConfigListener implements ManagerListener {

		@Override
		public void receiveConfigInfo(String config) {
			// A null push is ignored, so the last non-null cold-center config stays in effect.
			if(null == config ||  (config!= null && config.equals(currentColdCenterConfig))){
				return;
			}
			currentColdCenterConfig = config;
		}

		@Override
		public Executor getExecutor() {
			return null;
		}
	}

    // //////////end///////////////////
}
