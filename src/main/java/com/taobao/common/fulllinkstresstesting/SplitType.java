package com.taobao.common.fulllinkstresstesting;

public enum SplitType {
    METAQ, DTS, JINGWEI
}
