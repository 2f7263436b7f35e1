/*
 * Loads a per-key ratio table from the Diamond config service and answers, per key, whether a call
 * falls outside its ratio. The table is built at class initialization and rebuilt on each
 * non-blank push. Each rebuild fills a new map and then swaps it into the volatile field, so
 * missRation sees either the old table or the new one, never one half filled.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RationControl
{
  /**
   * Declared before RATIO_CONTROL because initValue registers it while that field is still being
   * initialized; a blank push keeps the current table.
   */
  private static ManagerListener listener = new ManagerListenerAdapter()
  {
    public void receiveConfigInfo(String conf) {
      if ((conf == null) || (StringUtils.isBlank(conf))) {
        EagleEye.selfLog("[StressTest] ratio control is blank!");
        return;
      }
      try {
        Map<String, RatioMember> map = new HashMap<String, RatioMember>();
        // The expected form is key:number pairs joined by ';'. For "a:30;b:x;c;d:1:2" only a maps
        // to 30: b logs a parse error, while c and d are skipped silently because they do not
        // split into exactly two parts. A repeated key keeps its last value.
        String[] keyValues = conf.trim().split(";");
        for (String keyValue : keyValues) {
          String[] pair = keyValue.split(":");
          if (pair.length == 2) {
            try {
              String key = pair[0].trim();
              int value = Integer.parseInt(pair[1].trim());
              map.put(key, new RatioMember(key, value));
            } catch (Exception e) {
              EagleEye.selfLog("[StressTest] ratio control error:" + keyValue, e);
            }
          }
        }
        EagleEye.selfLog("[StressTest] ratio control parse:" + map);
        // A push in which no pair parses still replaces the table with an empty map, so missRation
        // then returns false for every key.
        RationControl.RATIO_CONTROL = map;
      } catch (Exception e) {
        EagleEye.selfLog("[StressTest] ratio control error!", e);
      }
    }
  };

  public static volatile Map<String, RatioMember> RATIO_CONTROL = initValue();

  public static final String DATA_ID = "ratio-control";
  public static final String GROUP = "fulllinkstresstesting";

  private static Map<String, RatioMember> initValue()
  {
    String conf = null;
    try {
      // Registered before the first read, so a failed read still takes later pushes.
      Diamond.addListener(DATA_ID, GROUP, listener);

      conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
    }
    catch (IOException e) {
      EagleEye.selfLog("[StressTest] ratio control error!", e);
      return new HashMap<String, RatioMember>();
    }
    if ((conf == null) || (StringUtils.isBlank(conf))) {
      EagleEye.selfLog("[StressTest] ratio control is blank!");
      return new HashMap<String, RatioMember>();
    }
    try {
      Map<String, RatioMember> map = new HashMap<String, RatioMember>();
      String[] keyValues = conf.trim().split(";");
      for (String keyValue : keyValues) {
        String[] pair = keyValue.split(":");
        if (pair.length == 2)
          try {
            String key = pair[0].trim();
            int value = Integer.parseInt(pair[1].trim());
            map.put(key, new RatioMember(key, value));
          } catch (Exception e) {
            EagleEye.selfLog("[StressTest] ratio control error:" + keyValue, e);
          }
      }
      EagleEye.selfLog("[StressTest] ratio control parse:" + map);
      return map;
    } catch (Exception e) {
      EagleEye.selfLog("[StressTest] ratio control error!", e);
    }return new HashMap<String, RatioMember>();
  }

  /**
   * Returns false when the table or the key is absent; otherwise it takes nextValue from the key's
   * RatioMember and returns true when that value is at least the configured ratio.
   */
  public static boolean missRation(String key)
  {
    if (RATIO_CONTROL == null) {
      return false;
    }
    RatioMember value = RATIO_CONTROL.get(key);
    if (value == null) {
      return false;
    }
    int random = value.nextValue();
    if (random >= value.getRatio()) {
      return true;
    }
    return false;
  }
}
