package com.taobao.diamond.client;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;

/**
 * Stand-in for the config server client (the server cannot be had): the default environment of the
 * local file store in {@link DiamondEnv}.
 */
public class Diamond {
    private static final Map<String, DiamondEnv> ENVS = new ConcurrentHashMap<>();
    private static final DiamondEnv DEFAULT = getTargetEnv();

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return DEFAULT.getConfig(dataId, group, timeoutMs);
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        DEFAULT.addListeners(dataId, group, Collections.singletonList(listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        DEFAULT.removeListener(dataId, group, listener);
    }

    public static boolean publishSingle(String dataId, String group, String content) {
        return DEFAULT.publishSingle(dataId, group, content);
    }

    /** The environment of these servers; none names the default one. */
    public static DiamondEnv getTargetEnv(String... serverIps) {
        return ENVS.computeIfAbsent(String.join(",", serverIps), ips -> new DiamondEnv(serverIps));
    }
}
