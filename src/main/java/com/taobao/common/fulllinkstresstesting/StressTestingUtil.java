/*
 * Classifies the current request as stress-test traffic from EagleEye user data, and checks that
 * the user, item or shop IDs it touches match that classification. Test IDs are recognised by
 * fixed lower bounds. When flow type and ID type disagree, the isIllegal methods log the trace and
 * RPC IDs and return true. Other helpers derive stress-test names for keys and domains and expose
 * the ratio control and shadow URL holders.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class StressTestingUtil
{
  /**
   * IDs at or above these bounds count as test data, and any ID below them counts as real,
   * negatives included.
   */
  private static final long TEST_USER_ID_BEGIN = 6000000000000000000L;
  private static final long TEST_ITEM_ID_BEGIN = 900000000000000000L;
  private static final int TEST_SHOP_ID_BEGIN = 1536000000;

  public static boolean isTestUser(long userId)
  {
    return userId >= TEST_USER_ID_BEGIN;
  }

  public static boolean isTestItem(long itemId) {
    return itemId >= TEST_ITEM_ID_BEGIN;
  }

  public static boolean isTestShop(long shopId) {
    return shopId >= TEST_SHOP_ID_BEGIN;
  }

  /**
   * Only t equal to "1" counts here; isTestFlowAll also accepts "2", so every isIllegal check
   * treats t=2 traffic as real.
   */
  public static boolean isTestFlow() {
    return "1".equals(EagleEye.getUserData("t"));
  }

  public static boolean isFuncTestFlow() {
    if (("1".equals(EagleEye.getUserData("t"))) && (StringUtils.isNotEmpty(EagleEye.getUserData("f"))))
    {
      return true;
    }
    return false;
  }

  public static boolean isPreviewFlow() {
    if (("1".equals(EagleEye.getUserData("t"))) && (StringUtils.isNotEmpty(EagleEye.getUserData("p"))))
    {
      return true;
    }
    return false;
  }

  public static boolean isTestFlowAll() {
    String t = EagleEye.getUserData("t");
    return ("1".equals(t)) || ("2".equals(t));
  }

  /**
   * Legal only when the flow and both IDs agree, all real or all test. Example: a test flow with
   * userId 6000000000000000000 and itemId 5 mixes kinds, so it logs and returns true.
   */
  public static boolean isIllegalViaUserIdItemId(long userId, long itemId)
  {
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestUser(userId)) && (!isTestItem(itemId))) {
      return false;
    }
    if ((isTestFlow) && (isTestUser(userId)) && (isTestItem(itemId))) {
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId + ", itemId=" + itemId);

    return true;
  }

  public static boolean isIllegalViaUserIdItemId(long userId, long[] itemIds)
  {
    if (itemIds == null) {
      EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId + ", itemIds=null");

      return true;
    }
    // A null array is rejected above. An empty array is legal when the user matches the flow,
    // since neither loop finds a mismatch, while a user that disagrees with the flow is illegal
    // whatever the items.
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestUser(userId))) {
      for (long id : itemIds) {
        if (isTestItem(id)) {
          EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId + ", itemIds=" + Arrays.toString(itemIds));

          return true;
        }
      }
      return false;
    }
    if ((isTestFlow) && (isTestUser(userId))) {
      for (long id : itemIds) {
        if (!isTestItem(id)) {
          EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId + ", itemIds=" + Arrays.toString(itemIds));

          return true;
        }
      }
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId + ", itemIds=" + Arrays.toString(itemIds));

    return true;
  }

  public static boolean isIllegalViaUserId(long userId) {
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestUser(userId))) {
      return false;
    }
    if ((isTestFlow) && (isTestUser(userId))) {
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, userId=" + userId);

    return true;
  }

  /**
   * Same rule as isIllegalViaUserId, with its own log tag.
   */
  public static boolean isTDDLIllegalFlow(long buyerId){
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestUser(buyerId))) {
      return false;
    }
    if ((isTestFlow) && (isTestUser(buyerId))) {
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", TDDL illegal flow, buyerId=" + buyerId);

    return true;
  }

  public static boolean isIllegalViaItemId(long itemId) {
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestItem(itemId))) {
      return false;
    }
    if ((isTestFlow) && (isTestItem(itemId))) {
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, itemId=" + itemId);

    return true;
  }

  public static boolean isIllegalViaShopId(long shopId) {
    boolean isTestFlow = isTestFlow();
    if ((!isTestFlow) && (!isTestShop(shopId))) {
      return false;
    }
    if ((isTestFlow) && (isTestShop(shopId))) {
      return false;
    }
    EagleEye.selfLog("[StressTest] " + EagleEye.getTraceId() + ", " + EagleEye.getRpcId() + ", illegal flow, shopId=" + shopId);

    return true;
  }

  /**
   * Requires t of 1 or 2 and DayStressSwitch at 1; the first call loads DayStressSwitch, which
   * does its config read at that point.
   */
  public static boolean isUseTestGroup(){
    boolean notReal = ("1".equals(EagleEye.getUserData("t"))) || ("2".equals(EagleEye.getUserData("t")));
    boolean switchOn = DayStressSwitch.SWITCH_VALUE == 1;
    return (notReal) && (switchOn);
  }

  public static boolean isIsolationFlow(){
    return "1".equals(EagleEye.getUserData("geli"));
  }

  /**
   * Plain concatenation, so a null key yields "null_yace".
   */
  public static String getStressVipserverKey(String originVipserverKey){
    return originVipserverKey + "_yace";
  }

  /**
   * Inserts -yace before the first dot, so "order.svc.local" becomes "order-yace.svc.local". A
   * first label that already contains -yace, a name with no dot, or null comes back unchanged.
   */
  public static String getIsolationDomain(String originDomain){
    int pos = -1;
    if ((originDomain != null) && ((pos = originDomain.indexOf(".")) > -1)) {
      String firPart = originDomain.substring(0, pos);
      if (firPart.contains("-yace")) {
        return originDomain;
      }
      return firPart + "-yace" + originDomain.substring(pos);
    }
    return originDomain;
  }

  /**
   * Real traffic and t=2 traffic never miss; only t=1 traffic is checked against RationControl.
   */
  public static boolean isTestFlowMissRatio(String key){
    if (!isTestFlow()) {
      return false;
    }
    return RationControl.missRation(key);
  }

  public static String getShadowTbapiUrl(){
    return ShadowTbapi.URL_VALUE;
  }
}
