package com.taobao.pandora.api;

/**
 * Stand-in for the host container's command API (the container cannot be had): a provider of
 * console commands, each an underscore method named after its command.
 */
public interface CommandProvider {

    String getHelp();
}
