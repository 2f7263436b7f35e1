package com.taobao.metaq.client;

import com.taobao.common.fulllinkstresstesting.SplitEnvUtil;

public class MetaHelper {

    /**
     * False only in a stress-test env that asks this host not to start MetaQ.
     */
    public static boolean needStartMetaqClient() {
        return SplitEnvUtil.needStartMetaq();
    }
}
