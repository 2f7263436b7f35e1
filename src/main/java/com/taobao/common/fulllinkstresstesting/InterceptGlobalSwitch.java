/*
 * Keeps a global interception switch from the Diamond config service, read once at class
 * initialization and then updated by pushes; SplitEnvUtil.needIntercept consults it through
 * globalEnable.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class InterceptGlobalSwitch
{
  /**
   * Must stay declared above SWITCH_VALUE, because static fields initialize in order and initValue
   * registers this listener. A push of "2" sets the value to 2, which globalEnable treats as off,
   * and blank or non-numeric pushes are ignored.
   */
  private static ManagerListener listener = new ManagerListenerAdapter()
  {
    public void receiveConfigInfo(String conf) {
      if ((conf == null) || (StringUtils.isBlank(conf)))
        return;
      try
      {
        InterceptGlobalSwitch.SWITCH_VALUE = Integer.parseInt(conf.trim());
        System.out.println("switch update in listener:" + conf);
      } catch (Exception e) {
        EagleEye.selfLog("[StressTest] Intercept global switch parse error!", e);
      }
    }
  };

  public static volatile int SWITCH_VALUE = initValue();
  public static final String DATA_ID = "com.taobao.moses.switch.intercept_yace";
  public static final String GROUP = "DEFAULT_GROUP";

  /**
   * Only the exact value 1 enables interception; 0, which every failed load yields, and any other
   * number leave it off.
   */
  public static boolean globalEnable() {
    return 1 == SWITCH_VALUE;
  }

  private static int initValue()
  {
    String conf = null;
    try {
      // Registered before the first read, so a failed read still takes later pushes.
      Diamond.addListener(DATA_ID, GROUP, listener);

      conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
    }
    catch (IOException e) {
      EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
      return 0;
    }
    if ((conf == null) || (StringUtils.isBlank(conf))) {
      EagleEye.selfLog("[StressTest] Intercept global switch is blank!");
      return 0;
    }
    try {
      return Integer.parseInt(conf.trim());
    } catch (Exception e) {
      EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
    }return 0;
  }
}
