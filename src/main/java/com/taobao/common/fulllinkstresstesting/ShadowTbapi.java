/*
 * Supplies the gateway URL returned by StressTestingUtil.getShadowTbapiUrl, read from the Diamond
 * config service at class initialization and replaced on each non-blank push.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ShadowTbapi
{
  /**
   * Stays above URL_VALUE so it exists when initValue registers it. Only trimmed, non-blank text
   * is stored, so a blank push keeps the current URL; the text is not checked as a URL.
   */
  private static ManagerListener listener = new ManagerListenerAdapter()
  {
    public void receiveConfigInfo(String conf) {
      if ((conf == null) || (StringUtils.isBlank(conf)))
        return;
      try
      {
        ShadowTbapi.URL_VALUE = conf.trim();
      } catch (Exception e) {
        EagleEye.selfLog("[StressTest] ShadowTbapi url parse error!", e);
      }
    }
  };

  public static volatile String URL_VALUE = initValue();

  private static final String DATA_ID = "com.taobao.csp.shadowtbapi.url";
  private static final String GROUP = "shadowtbapi";

  private static final String DEFAULT_REAL_URL = "https://tbapi.alipay.com/gateway.do";

  private static String initValue()
  {
    String conf = null;
    try {
      // Registered before the first read, so a failed read still takes later pushes.
      Diamond.addListener(DATA_ID, GROUP, listener);

      conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
    }
    catch (IOException e) {
      EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
      // Every failed or blank read falls back to DEFAULT_REAL_URL, so URL_VALUE is never null or
      // empty after initialization.
      return DEFAULT_REAL_URL;
    }
    if ((conf == null) || (StringUtils.isBlank(conf))) {
      EagleEye.selfLog("[StressTest] shadetbapi url is blank!");
      return DEFAULT_REAL_URL;
    }
    try {
      return conf.trim();
    } catch (Exception e) {
      EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
    }return DEFAULT_REAL_URL;
  }
}
