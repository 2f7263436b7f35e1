/*
 * Tests how Router follows config-store publishes of the route, forbidden-user, app,
 * forbidden-update and cold-center rules. The static block seeds all of them before Router is
 * first used. It writes the forbidden-user rule straight into the local store file, so a trailing
 * line break is present, and records the rule Router holds after loading. One test covers routing
 * of user ids and IPs and the rejection of bad route rules. The other covers the forbidden rules
 * and the forbidden, units and observer listeners. Both share Router's static state, so each
 * republishes the route rule it needs first.
 */
package com.ali.unit.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.taobao.diamond.client.Diamond;

import support.Servlets;

/** Router loads its rules from the config store when its class loads and follows their publishes. */
public class RouterTest {
    private static final String GROUP = "DEFAULT_GROUP";
    private static final String ROUTE_RULE = "unsh:{(userId % 10000) % 100 in (0..49)}{10.2.0.0/16,10.3};"
            + "CENTER:{(userId % 10000) % 100 in (50..99)}{10.0.0.0/15,10.2.3.0/24};unitdb:true";

    /**
     * Forbidden rule as Router held it right after its class loaded.
     */
    private static final String FORBIDDEN_RULE_AT_LOAD;

    static {
        Servlets.freshLocalState();
        System.setProperty("inner.server.ip", "10.2.9.9");
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, ROUTE_RULE);
        try {
            // written as echo writes it, with a final line break
            Files.write(Paths.get(System.getProperty("diamond.store.dir"), "default", GROUP, "com.ali.unit.forbiddenuserrule"),
                    "(userId % 10000) % 100 in (90..99);2\n".getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Diamond.publishSingle("com.ali.unit.apprule", GROUP, "tddl_app:{UNSH,other}");
        Diamond.publishSingle("com.ali.unit.forbiddenuserupdaterule", GROUP,
                "(userId % 10000) % 100 in (0..9)&(20..29);{2030-01-02 03:04:05}|(userId % 10000) % 100 in (40..49);{2031-01-01 00:00:00}");
        Diamond.publishSingle("com.ali.unit.coldcenterconfig", GROUP, "coldcenter:true;bad");
        // First use of Router, made once every rule is in place, so this reads what loading picked
        // up.
        FORBIDDEN_RULE_AT_LOAD = Router.getCurrentForbiddenUserRule();
    }

    @Test
    public void routesUsersAndIpsByTheRouteRule() throws Exception {
        // Republished because the other test leaves a different route rule behind.
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, ROUTE_RULE);
        assertTrue(Router.isUnitMode());
        assertEquals(new HashSet<>(Arrays.asList("UNSH", "CENTER")), Router.getUnits());
        assertEquals("UNSH", Router.getCurrentUnit());
        assertFalse(Router.isCenterUnit());
        assertTrue(Router.isUnitDBUsed());
        // 123420 % 10000 = 3420, % 100 = 20, which falls in 0..49, so UNSH; 123456 gives 56, so
        // CENTER.
        assertEquals("UNSH", Router.getUnitByUserId(123420));
        assertEquals("CENTER", Router.getUnitByUserId(123456));
        assertTrue(Router.isInCurrentUnit(123420));
        assertFalse(Router.isInCurrentUnit(123456));
        assertEquals(Arrays.asList("10.2.", "10.3."), Router.getUnitIPList(123420));
        assertEquals(Arrays.asList("10.0.", "10.1.", "10.2.3."), Router.getUnitIPList(123456));
        // Lower-case unit name for the UNSH user, null for the CENTER one.
        assertEquals("unsh", Router.getDomainPrefix(123420));
        assertNull(Router.getDomainPrefix(123456));
        assertEquals("longest prefix wins", "CENTER", Router.getUnitByIP("10.2.3.4"));
        assertEquals("UNSH", Router.getUnitByIP("10.3.1.1"));
        assertEquals("CENTER", Router.getUnitByIP("10.1.255.1"));
        assertNull("whole octets only", Router.getUnitByIP("10.30.1.1"));
        // coldcenter:true is read even though a malformed "bad" entry follows it.
        assertTrue(Router.isColdCenter());

        String error = null;
        try {
            // The listener is called directly, so the exception for the rejected rule reaches the
            // test.
            new Router.RouteRuleListener().receiveConfigInfo("unitdb:true;A:{1}{10.5};unitdb:false");
        } catch (IllegalArgumentException e) {
            error = e.getMessage();
        }
        assertEquals("unit route rule error,unitdb:false/true should at last,but current route rule is:"
                + "unitdb:true;A:{1}{10.5};unitdb:false", error);
        try {
            new Router.RouteRuleListener().receiveConfigInfo("A:{1}{10.5}{x};unitdb:false");
        } catch (IllegalArgumentException e) {
            error = e.getMessage();
        }
        assertEquals("unit route rule error,should be unitname:{user rule}{ip rule},but current is:A:{1}{10.5}{x}", error);
        assertEquals("a rejected rule keeps the routing", "UNSH", Router.getCurrentUnit());

        // Id-list rule: 1001 routes to unit A, now upper-cased, other ids fall to CENTER, and
        // unitdb:false turns off unit db use.
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, "a:{1001,1002}{10.2};unitdb:false");
        assertEquals("A", Router.getUnitByUserId(1001));
        assertEquals("CENTER", Router.getUnitByUserId(1003));
        assertFalse(Router.isUnitDBUsed());

        // The text null, even padded with spaces, turns unit mode off. The current unit then
        // counts as the center, no user has a unit, and every user counts as in the current unit.
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, " null ");
        assertFalse(Router.isUnitMode());
        assertTrue(Router.isCenterUnit());
        assertNull(Router.getUnitByUserId(123420));
        assertTrue(Router.isInCurrentUnit(123420));
    }

    @Test
    public void forbiddenRulesAndTheirListeners() throws Exception {
        // The trailing line break written by the static block is gone from the loaded rule.
        assertEquals("(userId % 10000) % 100 in (90..99);2", FORBIDDEN_RULE_AT_LOAD);
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, ROUTE_RULE);
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "(userId % 10000) % 100 in (90..99);2");
        List<String> forbidden = new ArrayList<>();
        List<RouterUnitsListener.STATUS> statuses = new ArrayList<>();
        List<Map<String, List<String>>> ipRules = new ArrayList<>();
        // Each listener is told the current state when it registers: one forbidden rule, one BEGIN
        // status and one IP rule map.
        Router.registerForbiddenListener(forbidden::add);
        Router.registerUnitsListener(statuses::add);
        Router.registerObserver(rules -> ipRules.add(rules) && rules != null);
        assertEquals(Arrays.asList("(userId % 10000) % 100 in (90..99);2"), forbidden);
        assertEquals("two units as expected", Arrays.asList(RouterUnitsListener.STATUS.BEGIN), statuses);
        assertEquals(1, ipRules.size());

        // 123495 gives 95, inside 90..99, so the user is forbidden and no longer counted in the
        // current unit; 89 is outside the range.
        assertTrue(Router.isUserForbiddened(123495));
        assertFalse(Router.isInCurrentUnit(123495));
        assertFalse(Router.isUserForbiddened(123489));
        // App rule tddl_app:{UNSH,other}: the app name matches regardless of case. UNSH users (20)
        // are forbidden for it, CENTER users (56) are not, and an unlisted app forbids no one.
        assertTrue(Router.isUserForbiddenedForApp("TDDL_app", 123420));
        assertFalse(Router.isUserForbiddenedForApp("tddl_app", 123456));
        assertFalse(Router.isUserForbiddenedForApp("other_app", 123420));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // In the update rule, & joins ranges and | separates entries, each with its own end time.
        // 05 and 25 hit the first entry, 45 the second, and 15 neither, giving null.
        assertEquals(format.parse("2030-01-02 03:04:05"), Router.isUserUpdateForbiddened(123405));
        assertEquals(format.parse("2030-01-02 03:04:05"), Router.isUserUpdateForbiddened(123425));
        assertEquals(format.parse("2031-01-01 00:00:00"), Router.isUserUpdateForbiddened(123445));
        assertNull(Router.isUserUpdateForbiddened(123415));
        Diamond.publishSingle("com.ali.unit.forbiddenuserupdaterule", GROUP,
                "1001,1002;{2032-01-01 00:00:00}|(userId % 10000) % 100 in (40..49);{2031-01-01 00:00:00}");
        // An id-list entry gives its time to the listed ids only.
        assertEquals(format.parse("2032-01-01 00:00:00"), Router.isUserUpdateForbiddened(1001));
        assertEquals(format.parse("2031-01-01 00:00:00"), Router.isUserUpdateForbiddened(123445));
        assertNull("an id list matches its ids only", Router.isUserUpdateForbiddened(1003));

        // Taken before the publish, so the notification that follows counts as after this time.
        long beforePublish = System.currentTimeMillis();
        // Moving an UNSH IP from 10.3 to 10.4 pushes a new IP map to observers and another BEGIN
        // to units listeners.
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, ROUTE_RULE.replace("10.3}", "10.4}"));
        assertEquals(2, ipRules.size());
        assertEquals(Arrays.asList("10.2.", "10.4."), ipRules.get(1).get("UNSH"));
        assertTrue(Router.getNotifyObserverResult(beforePublish));
        assertFalse("not pushed yet", Router.getNotifyObserverResult(System.currentTimeMillis() + 60000));
        assertEquals(Arrays.asList(RouterUnitsListener.STATUS.BEGIN, RouterUnitsListener.STATUS.BEGIN), statuses);
        // Only unitdb changes, so the IP map is the same.
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, ROUTE_RULE.replace("10.3}", "10.4}").replace("unitdb:true", "unitdb:false"));
        assertEquals("same IP rules: observers not told", 2, ipRules.size());

        // The id list replaces the range rule: 1002 becomes forbidden and 123495 no longer is.
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "1001,1002");
        assertTrue(Router.isUserForbiddened(1002));
        assertFalse(Router.isUserForbiddened(123495));
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "null");
        assertFalse(Router.isUserForbiddened(1002));
        assertEquals(Arrays.asList("(userId % 10000) % 100 in (90..99);2", "1001,1002", "null"), forbidden);
        assertEquals("no count with an id list: no END", 3, statuses.size());

        // A rule with a count after ";", then cleared with an empty rule, ends with END sent to
        // units listeners.
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "1001;2");
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "");
        assertEquals(RouterUnitsListener.STATUS.END, statuses.get(statuses.size() - 1));

        // no route rule: a units listener is added all the same, and told of the rule's end
        Diamond.publishSingle("com.ali.unit.routerule", GROUP, "null");
        // Count rule set while no route rule exists; a listener registered after it still hears
        // END when the rule is cleared.
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "7;2");
        List<RouterUnitsListener.STATUS> later = new ArrayList<>();
        Router.registerUnitsListener(later::add);
        Diamond.publishSingle("com.ali.unit.forbiddenuserrule", GROUP, "");
        assertEquals(Arrays.asList(RouterUnitsListener.STATUS.END), later);
    }
}
