package com.taobao.pandora.common.domain;

/**
 * Stand-in for the host container's module status (the container cannot be had).
 */
public class ModuleStatus {
}
