/*
 * Holds an integer switch read from the Diamond config service and kept current by a push
 * listener, and StressTestingUtil.isUseTestGroup treats the value 1 as on. The first read and the
 * listener registration both run during class initialization, while SWITCH_VALUE is being set.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DayStressSwitch
{
  /**
   * Declared before SWITCH_VALUE, so it is already built when initValue registers it during static
   * initialization; a blank or non-numeric push leaves the current value unchanged.
   */
  private static ManagerListener listener = new ManagerListenerAdapter()
  {
    public void receiveConfigInfo(String conf) {
      if ((conf == null) || (StringUtils.isBlank(conf)))
        return;
      try
      {
        DayStressSwitch.SWITCH_VALUE = Integer.parseInt(conf.trim());
      } catch (Exception e) {
        EagleEye.selfLog("[StressTest] switch parse error!", e);
      }
    }
  };

  public static volatile int SWITCH_VALUE = initValue();
  public static final String DATA_ID = "com.taobao.wagbridge.switch.split_yace";
  public static final String GROUP = "DEFAULT_GROUP";

  private static int initValue()
  {
    String conf = null;
    try {
      // Registered before the first read, so a failed read still takes later pushes. The read
      // waits up to 5000 ms; every failure path leaves the switch at 0 until a push.
      Diamond.addListener(DATA_ID, GROUP, listener);

      conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
    }
    catch (IOException e) {
      EagleEye.selfLog("[StressTest] switch error!", e);
      return 0;
    }
    if ((conf == null) || (StringUtils.isBlank(conf))) {
      EagleEye.selfLog("[StressTest] switch is blank!");
      return 0;
    }
    try {
      // Surrounding spaces are trimmed, so " 1 " reads as 1, while text such as "on" falls through
      // to 0.
      return Integer.parseInt(conf.trim());
    } catch (Exception e) {
      EagleEye.selfLog("[StressTest] switch error!", e);
    }return 0;
  }
}
