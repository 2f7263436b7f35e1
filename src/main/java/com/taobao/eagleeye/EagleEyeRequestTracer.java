/*
 * Ties servlet requests to EagleEye traces. getTraceId takes a trace id from the current
 * RpcContext_inner, the query string or a request header, and generates one when none of these
 * yields an id. startTrace opens the trace with the request URL and the incoming rpc id, then
 * imports user data from a header and from tb_eagleeyex_ query parameters. It also tags traces
 * whose id was not generated on this host with this host's address. endTrace closes the trace with
 * the response status read through an HttpContextDataExposer, while getRemoteAddress resolves the
 * client IP on its own.
 */
package com.taobao.eagleeye;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EagleEyeRequestTracer {
    /**
     * Headers are tried in this order and the first usable value wins, so X-Forwarded-For takes
     * precedence over X-Real-IP.
     */
    private final static String[] IP_HEADERS = { "X-Forwarded-For",
                                                 "Proxy-Client-IP",
                                                 "WL-Proxy-Client-IP",
                                                 "X-Real-IP",
                                                 "NS-Client-IP" };

    public static final String    EAGLEEYE_TRACEID_PARAM_KEY = "tb_eagleeye_traceid";
    /**
     * A prefix, not a full key: each query parameter whose name contains it carries one user-data
     * entry keyed by the rest of the name, so tb_eagleeyex_k=v gives key k.
     */
    public static final String    EAGLEEYE_USERDATA_PARAM_KEY = "tb_eagleeyex_";

    public static final String    EAGLEEYE_TRACEID_HEADER_KEY = "EagleEye-TraceId";
    public static final String    EAGLEEYE_RPCID_HEADER_KEY = "EagleEye-RpcId";
    public static final String    EAGLEEYE_USERDATA_HEADER_KEY = "EagleEye-UserData";

    public static final String    EAGLEEYE_URL_CLASSIFIER_KEY = "i";

    /**
     * User-data key under which startTraceInner stores this host's address for traces whose id
     * came from elsewhere.
     */
    public static final String    EAGLEEYE_ROOT_CLASSIFIER_KEY = "r";

    // prefix of trace ids generated on this host
    private static final String   LOCAL_TRACE_ID_PREFIX = EagleEye.generateTraceId(null).substring(0, 8);

    /**
     * Null, empty and the literal "unknown" in any letter case all count as no address.
     */
    private static final boolean checkIP(String ip) {
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            return false;
        }
        return true;
    }

    public final static String getRemoteAddress(HttpServletRequest request) {
        String ip = null;
        boolean valid = false;
        for (String header : IP_HEADERS) {
            ip = request.getHeader(header);
            valid = checkIP(ip);
            if (valid) {
                break;
            }
        }

        // No header was usable, so the socket peer address is used.
        if (!valid) {
            ip = request.getRemoteAddr();
        }

        int index = ip.indexOf(',');
        if (index != -1) {
            String firstIp = ip.substring(0, index).trim();
            if (checkIP(firstIp)) {
                ip = firstIp;
            }
        }

        return ip;
    }

    public final static String getThreadLocalTraceId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx != null ? ctx.traceId : null;
    }

    public final static String getTraceId(HttpServletRequest request) {
        return getTraceId(request, null);
    }

    /**
     * The context id is accepted when it is merely non-blank, but query and header ids must pass
     * isValidTraceId; serverIp is used only when a new id has to be generated.
     */
    public final static String getTraceId(HttpServletRequest httpRequest, String serverIp) {
        // case 0: thread local trace id
        String traceId = getThreadLocalTraceId();
        if (!EagleEyeCoreUtils.isBlank(traceId)) {
            return traceId;
        }

        // case 1: query parameter key-value
        String queryString = httpRequest.getQueryString();
        traceId = getParamFromUrl(queryString, EAGLEEYE_TRACEID_PARAM_KEY);
        if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
            return traceId;
        }

        // case 2: request header EagleEye-TraceId
        traceId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
        if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
            return traceId;
        }

        // case 3: NO trace id
        return TraceIdGenerator.generate(serverIp);
    }

    /**
     * Matches the first occurrence of paramKey anywhere in the string; for
     * "a=1&tb_eagleeye_traceid=abc&b=2", left is 4 and keyEnd is 4+19+1=24, '=' sits at 23, and
     * the value runs up to the '&' at 27, giving "abc".
     */
    static final String getParamFromUrl(String queryString, String paramKey) {
        if (queryString != null) {
            int left = queryString.indexOf(paramKey);
            int keyEnd = left + paramKey.length() + 1;
            if (left != -1 && keyEnd < queryString.length()) {
                // Requires '=' right after the key and rejects an empty value, so
                // "tb_eagleeye_traceid=&x" returns null; a key ending the string also gives null
                // because keyEnd reaches its length.
                if (queryString.charAt(keyEnd - 1) == '=' && queryString.charAt(keyEnd) != '&') {
                    int right = queryString.indexOf('&', keyEnd);
                    if (right != -1) {
                        return queryString.substring(keyEnd, right);
                    } else {
                        return queryString.substring(keyEnd);
                    }
                }
            }
        }
        return null;
    }

    public static final void startTrace(String traceId, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        String url = getRequestUrl(httpRequest);
        String rpcId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));
        String queryString = httpRequest.getQueryString();
        startTraceInner(traceId, rpcId, url, queryString, httpRequest, httpResponse);
    }

    /**
     * getRequestURL includes scheme, host and path; the URI, which holds only the path, is used
     * when it returns null.
     */
    private final static String getRequestUrl(HttpServletRequest httpRequest) {
        StringBuffer sb = httpRequest.getRequestURL();
        String url;
        if (sb != null) {
            url = sb.toString();
        } else {
            url = httpRequest.getRequestURI();
        }
        return url;
    }

    public static final void startTraceInner(String traceId, String rpcId, String url, String queryString, HttpServletRequest httpRequest,
                                             HttpServletResponse httpResponse) {
        EagleEye.startTrace(traceId, rpcId, url);

        // The context is read only after EagleEye.startTrace, and if it is still null the header
        // user data is skipped.
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            String printableUserData = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_USERDATA_HEADER_KEY));
            ctx.importPrintableUserData(printableUserData);
        }

        processUserData(url, queryString);

        // trace id not generated on this host: record this host as root classifier
        if (traceId != null && !traceId.startsWith(LOCAL_TRACE_ID_PREFIX)) {
            RpcContext_inner rpcContext = EagleEye.getRpcContext();
            // A root classifier already present is kept, and it may come from the user data
            // imported above.
            if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
                rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
            }
        }
    }

    /**
     * With user data disabled, neither the trace name nor any query-string entry is recorded.
     */
    private final static void processUserData(String url, String queryString) {
        if (!EagleEye.isUserDataEnabled()) {
            return;
        }

        if (url != null) {
            EagleEye.traceName(url, null);
        }

        parseQueryString(queryString);
    }

    static void parseQueryString(String queryString) {
        // 15 characters is the shortest possible entry: the 13-character prefix, one key character
        // and '='.
        if (queryString == null || queryString.length() < (EAGLEEYE_USERDATA_PARAM_KEY.length() + 2)) { // e.g. tb_eagleeyex_a=
            return;
        }

        int left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY);
        // Counts stored entries only, so at most 64 pairs are put per query string.
        int mapSize = 0; // limit DoS attack

        while (left != -1 && mapSize < 64) {
            left += EAGLEEYE_USERDATA_PARAM_KEY.length();
            int eq = queryString.indexOf('=', left);
            // Stops on a missing '=' (eq is -1) or an empty key (eq equals left).
            if (eq <= left) {
                break;
            }

            String key = queryString.substring(left, eq);

            int right = queryString.indexOf('&', eq + 1);
            String value;
            if (right != -1) {
                value = queryString.substring(eq + 1, right);
                // The next entry is searched for only after this '&', so a prefix inside the value
                // is not picked up.
                left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY, right + 1);
            } else {
                value = queryString.substring(eq + 1);
                left = -1;
            }

            // For "tb_eagleeyex_k=v%20w", key is "k" and value decodes to "v w"; if decoding fails
            // the raw text is kept.
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
            }

            // A single-character key "t" is stored only when cluster test is enabled; otherwise it
            // is dropped without counting toward the cap.
            if (key.length() == 1 && key.charAt(0) == 't') { // cluster test tag
                if (EagleEye.isClusterTestEnabled()) {
                    EagleEye.putUserData(key, value);
                    ++mapSize;
                }
                continue;
            }

            EagleEye.putUserData(key, value);
            ++mapSize;
        }
    }

    public static final void endTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // Under the V2 exposer the status code is null, and type 0 is passed through to
        // EagleEye.endTrace.
        HttpContextDataExposer exposer = getDataExposer(httpResponse);
        String resultCode = exposer.getStatusCode(httpResponse);
        endTrace(httpRequest, httpResponse, resultCode, 0);
    }

    public static final void endTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String resultCode, int type) {
        // The request URL and parameters are dumped before EagleEye.endTrace is called.
        if (EagleEye.isContextDumpEnabled()) {
            EagleEye.dumpImportant("http-trace", getRequestUrl(httpRequest), httpRequest.getParameterMap());
        }

        EagleEye.endTrace(resultCode, type);
    }

    /**
     * getDataExposer returns this field when it is non-null.
     */
    private static HttpContextDataExposer exposer = null;

    // must not throw exception
    private final static HttpContextDataExposer getDataExposer(HttpServletResponse httpResponse) {
        // The field is read once into a local, so the null check and the returned value agree.
        HttpContextDataExposer e = exposer;
        if (e != null) {
            return e;
        }
        // When the field is null, the factory builds and probes a new exposer on every call.
        return HttpContextDataExposerFactory.createDataExposer(httpResponse);
    }
}
