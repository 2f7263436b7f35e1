/*
 * Tracks whether this process runs in the yace environment, set when the Diamond config value is
 * "1". The flag decides whether calls are intercepted and whether METAQ, DTS or JINGWEI consumers
 * start, and the class itself is the push listener that rewrites it.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.IOException;

public class SplitEnvUtil extends ManagerListenerAdapter
{
  private static final String DATA_ID = "com.taobao.moses.env_yace";
  private static final String GROUP = "DEFAULT_GROUP";
  private static volatile boolean isYaceEnv = false;

  /**
   * Reads before registering the listener; an IOException leaves the flag false, and registration
   * still happens.
   */
  static
  {
    try
    {
      String yaceEnv = Diamond.getConfig(DATA_ID, GROUP, 5000L);
      if ((yaceEnv != null) && (yaceEnv.trim().equals("1")))
        isYaceEnv = true;
      else {
        isYaceEnv = false;
      }
      System.out.println("current env is yace: " + isYaceEnv);
    } catch (IOException ie) {
      System.out.println("get yace env from diamond failed. DataId is com.taobao.moses.env_yace");
    }
    Diamond.addListener(DATA_ID, GROUP, new SplitEnvUtil());
  }

  public void receiveConfigInfo(String configInfo)
  {
    System.out.println("in listener data update:" + configInfo);
    // Compared without trimming, so only the exact text "1" sets the flag, and null or any other
    // text clears it.
    if ((configInfo != null) && (configInfo.equals("1")))
      isYaceEnv = true;
    else
      isYaceEnv = false;
  }

  public static boolean isYaceEnv()
  {
    return isYaceEnv;
  }

  public static boolean needIntercept()
  {
    // True only when all four hold: the yace environment, the global switch at 1, the current
    // trace not marked t=1 or t=2, and the system property interceptionAllowed_yace equal to "1".
    if ((isYaceEnv()) && (InterceptGlobalSwitch.globalEnable()) && (!StressTestingUtil.isTestFlowAll())) {
      String interAllowed = System.getProperty("interceptionAllowed_yace");
      if ((null != interAllowed) && ("1".equals(interAllowed)))
        return true;
    }
    return false;
  }

  public static boolean needStartMetaq()
  {
    return needStart(SplitType.METAQ);
  }

  public static boolean needStartDTS()
  {
    return needStart(SplitType.DTS);
  }
  public static boolean needStart(SplitType type) {
    System.out.println("decide whether to start. Type is: " + type);
    // Outside yace, or for a type with no matching property, the result is true; inside yace, a
    // property value of "1" suppresses the start.
    if (isYaceEnv()) {
      String unstart = null;
      if (SplitType.METAQ == type)
        unstart = System.getProperty("unStartMetaq_yace");
      else if (SplitType.DTS == type)
        unstart = System.getProperty("unStartDTS_yace");
      else if (SplitType.JINGWEI == type)
        unstart = System.getProperty("unStartJingwei_yace");
      if ((null != unstart) && ("1".equals(unstart)))
        return false;
    }
    return true;
  }
}
