package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trace ids: the IPv4 address in 8 hex digits, the time in milliseconds (13 digits) and a 4-digit
 * sequence from 1000 to 9999.
 */
class TraceIdGenerator {
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);

    static String generate(String ip) {
        if (EagleEyeCoreUtils.isBlank(ip)) {
            ip = EagleEyeCoreUtils.getLocalAddress();
        }
        StringBuilder sb = new StringBuilder(25);
        for (String octet : ip.trim().split("\\.")) {
            String hex = Integer.toHexString(Integer.parseInt(octet) & 0xff);
            sb.append(hex.length() == 1 ? "0" : "").append(hex);
        }
        int next = SEQUENCE.getAndUpdate(v -> v >= 9999 ? 1000 : v + 1);
        return sb.append(System.currentTimeMillis()).append(next).toString();
    }
}
