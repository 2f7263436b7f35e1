/*
 * Checks the full-link stress-testing helpers against values published to the Diamond config store
 * and against the EagleEye user datum "t" that marks a flow. Keys are published once before the
 * class runs. Each test opens a trace through flow, which sets "t" only when given one, and
 * endFlow closes the trace and clears the two system properties the split-env test sets. Several
 * tests republish keys and assert that readers pick up the new values, so the published store is
 * state shared across tests.
 */
package com.taobao.common.fulllinkstresstesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.taobao.diamond.client.Diamond;
import com.taobao.eagleeye.EagleEye;

import support.Servlets;

public class StressTestingTest {
    /**
     * Ids the assertions expect to count as test data: real flows must refuse them and test flows
     * must take them.
     */
    private static final long TEST_USER = 6000000000000000000L;
    private static final long TEST_ITEM = 900000000000000000L;
    private static final long TEST_SHOP = 1536000000L;

    /** The keys are in the config store before the classes that read them load. */
    @BeforeClass
    public static void publishKeys() throws Exception {
        Servlets.freshLocalState();
        // Only two of the four entries are well formed; the ratio test expects "bad" and "x:y" to
        // be dropped, leaving order at 30 and cart at 100.
        Diamond.publishSingle("ratio-control", "fulllinkstresstesting", "order:30;cart:100;bad;x:y");
        // The spaces matter: the split-env test expects " 1 " to count as the stress env, while a
        // later "1\n" does not.
        Diamond.publishSingle("com.taobao.moses.env_yace", "DEFAULT_GROUP", " 1 ");
        Diamond.publishSingle("com.taobao.moses.switch.intercept_yace", "DEFAULT_GROUP", "1");
        Diamond.publishSingle("com.taobao.wagbridge.switch.split_yace", "DEFAULT_GROUP", "1");
        // Padded as well; getShadowTbapiUrl is expected to return it trimmed.
        Diamond.publishSingle("com.taobao.csp.shadowtbapi.url", "shadowtbapi", " http://shadow.example/gateway.do ");
    }

    /**
     * Starts a trace with no parent; a null t leaves the flow unmarked, which the tests treat as
     * real traffic.
     */
    private static void flow(String t) {
        EagleEye.startTrace(null, null, "test");
        if (t != null) {
            EagleEye.putUserData("t", t);
        }
    }

    @After
    public void endFlow() {
        // Closing the trace and clearing the properties here keeps one test's flow and switches
        // from leaking into the next.
        EagleEye.endTrace(null, 0);
        System.clearProperty("interceptionAllowed_yace");
        System.clearProperty("unStartMetaq_yace");
    }

    @Test
    public void realFlowsTakeRealDataOnly() {
        flow(null);
        assertFalse(StressTestingUtil.isIllegalViaUserId(1));
        assertTrue(StressTestingUtil.isIllegalViaUserId(TEST_USER));
        assertTrue(StressTestingUtil.isIllegalViaItemId(TEST_ITEM));
        assertTrue(StressTestingUtil.isIllegalViaShopId(TEST_SHOP));
        // TEST_SHOP is the boundary: one below it is treated as a real shop.
        assertFalse(StressTestingUtil.isIllegalViaShopId(TEST_SHOP - 1));
        assertFalse(StressTestingUtil.isIllegalViaUserIdItemId(1, 1));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1, TEST_ITEM));
        // With an array, every item must be test data to pass, so one test item is enough to
        // refuse; a null array is refused too.
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1, new long[]{1, TEST_ITEM}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1, (long[]) null));
        assertFalse(StressTestingUtil.isTestFlowAll());
    }

    @Test
    public void testFlowsTakeTestDataOnlyAndTwoIsNotATestFlow() {
        flow("1");
        assertFalse(StressTestingUtil.isIllegalViaUserId(TEST_USER));
        assertTrue(StressTestingUtil.isIllegalViaUserId(1));
        assertFalse(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, new long[]{TEST_ITEM}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, new long[]{TEST_ITEM, 1}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, 1));
        assertFalse(StressTestingUtil.isIllegalViaShopId(TEST_SHOP));
        // Ends the first trace so the t=2 flow starts from an empty context.
        EagleEye.endTrace(null, 0);

        flow("2");
        // A t of 2 counts for isTestFlowAll, but the id checks treat it as real traffic and it
        // never misses a ratio.
        assertTrue(StressTestingUtil.isTestFlowAll());
        assertTrue(StressTestingUtil.isIllegalViaUserId(TEST_USER));
        assertFalse(StressTestingUtil.isTestFlowMissRatio("order"));
    }

    @Test
    public void ratioControlParsesTheStoreAndAPublishReplacesIt() {
        // Read before any republish, so these reflect the keys from publishKeys.
        assertEquals(30, RationControl.RATIO_CONTROL.get("order").getRatio());
        assertEquals(2, RationControl.RATIO_CONTROL.size());
        flow("1");
        // Repeated so a miss on any single call would show: a ratio of 100 and an unlisted key
        // must never miss.
        for (int i = 0; i < 100; i++) {
            assertFalse(StressTestingUtil.isTestFlowMissRatio("cart"));
            assertFalse(RationControl.missRation("unknown"));
        }
        // A publish replaces the whole map: cart disappears, the malformed entry is dropped, and
        // order at 0 always misses.
        Diamond.publishSingle("ratio-control", "fulllinkstresstesting", "order:0;bad:1:2");
        assertEquals(1, RationControl.RATIO_CONTROL.size());
        assertTrue(StressTestingUtil.isTestFlowMissRatio("order"));
        assertFalse(StressTestingUtil.isTestFlowMissRatio("cart"));
    }

    @Test
    public void splitEnvDecidesInterceptionAndStarts() {
        flow(null);
        // The padded " 1 " published before the class marks this host as the stress env.
        assertTrue(SplitEnvUtil.isYaceEnv());
        // Interception also needs the interceptionAllowed_yace property, and even then a flow with
        // t=2 is let through.
        assertFalse("interception not allowed on this host", SplitEnvUtil.needIntercept());
        System.setProperty("interceptionAllowed_yace", "1");
        assertTrue(SplitEnvUtil.needIntercept());
        EagleEye.putUserData("t", "2");
        assertFalse("stress flows pass", SplitEnvUtil.needIntercept());

        assertTrue(SplitEnvUtil.needStartMetaq());
        // In the stress env unStartMetaq_yace stops MetaQ from starting but, per the assertions,
        // not a JINGWEI split.
        System.setProperty("unStartMetaq_yace", "1");
        assertFalse(SplitEnvUtil.needStartMetaq());
        assertTrue(SplitEnvUtil.needStart(SplitType.JINGWEI));

        // With "1\n" the host is no longer the stress env, so MetaQ starts again even with the
        // property still set.
        Diamond.publishSingle("com.taobao.moses.env_yace", "DEFAULT_GROUP", "1\n");
        assertFalse(SplitEnvUtil.isYaceEnv());
        assertTrue(SplitEnvUtil.needStartMetaq());
        Diamond.publishSingle("com.taobao.moses.env_yace", "DEFAULT_GROUP", "1");
        assertTrue(SplitEnvUtil.isYaceEnv());
    }

    @Test
    public void switchesReadTheirKeysAndFollowPublishes() {
        // Values come from publishKeys; for a t=2 flow isUseTestGroup follows the split switch.
        assertEquals(1, DayStressSwitch.SWITCH_VALUE);
        assertTrue(InterceptGlobalSwitch.globalEnable());
        assertEquals("http://shadow.example/gateway.do", StressTestingUtil.getShadowTbapiUrl());
        flow("2");
        assertTrue(StressTestingUtil.isUseTestGroup());

        // Each publish is expected to reach the static fields without reloading any class.
        Diamond.publishSingle("com.taobao.wagbridge.switch.split_yace", "DEFAULT_GROUP", "0");
        Diamond.publishSingle("com.taobao.moses.switch.intercept_yace", "DEFAULT_GROUP", "2");
        Diamond.publishSingle("com.taobao.csp.shadowtbapi.url", "shadowtbapi", "http://other.example/");
        assertEquals(0, DayStressSwitch.SWITCH_VALUE);
        assertFalse(StressTestingUtil.isUseTestGroup());
        assertFalse(InterceptGlobalSwitch.globalEnable());
        assertEquals("http://other.example/", ShadowTbapi.URL_VALUE);

        // A value that does not parse as a number must leave the switch at its last parsed value.
        Diamond.publishSingle("com.taobao.wagbridge.switch.split_yace", "DEFAULT_GROUP", "abc");
        assertEquals("an unparsable value keeps the last", 0, DayStressSwitch.SWITCH_VALUE);
    }

    @Test
    public void blockRequestAnswers400InGbk() throws Exception {
        Map<String, Object> set = new HashMap<>();
        StringWriter body = new StringWriter();
        // The stub response starts at status 200 and records each setter call by method name in
        // set, so the assertions read what blockRequest applied.
        AbstractStressTestingFilter.blockRequest(Servlets.response(200, set, body));
        assertEquals(400, set.get("setStatus"));
        assertEquals("text/html;charset=GBK", set.get("setContentType"));
        assertEquals("<p>发现错误的压测请求...</p>", body.toString());
    }
}
