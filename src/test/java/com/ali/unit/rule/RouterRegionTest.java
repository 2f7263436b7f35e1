package com.ali.unit.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.DiamondEnv;

import support.Servlets;

/** Router on the env of explicit config servers; region filtering and transfers. */
public class RouterRegionTest {
    private static final String ENV = "127.0.0.1";
    private static final String RULE = "unsh:{(userId % 10000) % 100 in (0..49)}{10.2};CENTER:{(userId % 10000) % 100 in (50..99)}{10.1};unitdb:true";

    static {
        Servlets.freshLocalState();
        System.setProperty("inner.server.ip", "10.2.9.9");
        System.setProperty("unit.diamond.serverips", ENV);
        // Real rule in the named env, conflicting rule in the default env, so results of UNSH and
        // CENTER show the named env was read.
        Diamond.getTargetEnv(ENV).publishSingle("com.ali.unit.routerule", "DEFAULT_GROUP", RULE);
        Diamond.publishSingle("com.ali.unit.routerule", "DEFAULT_GROUP", "other:{1}{10.2};unitdb:false");
    }

    @Test
    public void readsTheNamedEnvTransfersAndFiltersByRegion() {
        assertEquals("UNSH", Router.getCurrentUnit());
        assertEquals("CENTER", Router.getUnitByUserId(55));

        // users that the transfer rule keeps here but the stored rule moves out need a transfer
        Router.setTransferRule(RULE.replace("(0..49)", "(0..59)").replace("(50..99)", "(60..99)"), "unsh");
        assertTrue(Router.isNeedTransfer(123455));
        assertFalse(Router.isNeedTransfer(123420));
        assertFalse(Router.isNeedTransfer(123470));

        DiamondEnv env = Diamond.getTargetEnv(ENV);
        env.publishSingle("region.current", "G", "unsh:{(userId % 10000) % 100 in (0..49)}{10.2};unitdb:true");
        // Codes as tested: 0 when key.current holds a rule with the given region. 1 for a missing
        // env, key or value. 2 for a null region, a region not in the rule, or a rule that does
        // not parse.
        assertEquals(2, Router.initDiamond(ENV, "region", "G", null, null));
        assertEquals(1, Router.initDiamond(null, "region", "G", "unsh", null));
        assertEquals(1, Router.initDiamond(ENV, null, "G", "unsh", null));
        assertEquals("no value for the key", 1, Router.initDiamond(ENV, "absent", "G", "unsh", null));
        assertEquals("no rule for the region", 2, Router.initDiamond(ENV, "region", "G", "sh", null));
        assertEquals(0, Router.initDiamond(ENV, "region", "G", "unsh", null));

        // Codes as tested: 0 when both ids route to UNSH, and 1 when either routes to CENTER,
        // except that two different CENTER ids give 0; a null first id gives 2.
        assertEquals(0, Router.isNeedFiltered("0", "123420", null, null));
        assertEquals(1, Router.isNeedFiltered("0", "123456", null, null));
        assertEquals(1, Router.isNeedFiltered("123456", "0", null, null));
        assertEquals(0, Router.isNeedFiltered("0", "0", null, null));
        assertEquals(1, Router.isNeedFiltered("123456", "123456", null, null));
        assertEquals("different users pass", 0, Router.isNeedFiltered("123456", "123457", null, null));
        assertEquals(2, Router.isNeedFiltered(null, "1", null, null));

        // Unit with a user rule but no ip part, so initDiamond rejects it with 2.
        env.publishSingle("bad.current", "G", "unsh:{(userId % 10000) % 100 in (0..49)}");
        assertEquals(2, Router.initDiamond(ENV, "bad", "G", "unsh", null));
    }
}
