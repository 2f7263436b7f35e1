package com.taobao.eagleeye;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The trace context bound to the current thread, with its user data.
 */
public class RpcContext_inner extends AbstractContext {
    private static final ThreadLocal<RpcContext_inner> CURRENT = new ThreadLocal<RpcContext_inner>();

    final long startTime = System.currentTimeMillis();
    String traceName;
    private final Map<String, String> userData = new LinkedHashMap<String, String>();

    RpcContext_inner(String traceId, String rpcId) {
        super(traceId, rpcId);
    }

    /**
     * This thread's context, or null when no trace is running on it.
     */
    public static RpcContext_inner get() {
        return CURRENT.get();
    }

    static void set(RpcContext_inner ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getUserData(String key) {
        return userData.get(key);
    }

    public void putUserData(String key, String value) {
        userData.put(key, value);
    }

    /**
     * Imports "k=v&k2=v2" pairs as user data; pairs without a key are skipped.
     */
    public void importPrintableUserData(String printable) {
        if (EagleEyeCoreUtils.isBlank(printable)) {
            return;
        }
        for (String pair : printable.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                userData.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /**
     * The user data as "k=v&k2=v2", or null when there is none.
     */
    public String exportPrintableUserData() {
        if (userData.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : userData.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
