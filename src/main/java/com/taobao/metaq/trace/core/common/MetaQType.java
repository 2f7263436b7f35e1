package com.taobao.metaq.trace.core.common;

/**
 * MetaQ searvice 类型
 */
public enum MetaQType {

    METAQ,

    MQType,

    NOTIFY;
}
