package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

/**
 * Stand-in for the config server client (the server cannot be had): a listener of one config key.
 */
public interface ManagerListener {

    /** The executor that receives the pushes, or null to receive them on the pushing thread. */
    Executor getExecutor();

    void receiveConfigInfo(String configInfo);
}
