package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

/**
 * Stand-in for the config server client (the server cannot be had): a listener without an executor.
 */
public abstract class ManagerListenerAdapter implements ManagerListener {

    @Override
    public Executor getExecutor() {
        return null;
    }
}
