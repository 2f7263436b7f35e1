/*
 * Wraps the GET of RocketMQ's HttpTinyClient so callers get this package's own result type,
 * holding the HTTP status code and the body text.
 */
package com.taobao.metaq.trace.core.utils;

import java.io.IOException;
import java.util.List;

import org.apache.rocketmq.common.utils.HttpTinyClient;

public class HttpUtils {

    public static class HttpResult {
        public final int code;
        public final String content;

        public HttpResult(int code, String content) {
            this.code = code;
            this.content = content;
        }
    }

    /**
     * GET with optional headers and query parameters, each a list of alternating names and values.
     */
    public static HttpResult httpGet(String url, List<String> headers, List<String> paramValues, String encoding,
                                     long readTimeoutMs) throws IOException {
        // An IOException from the client reaches the caller unchanged; the read timeout is in
        // milliseconds.
        HttpTinyClient.HttpResult result = HttpTinyClient.httpGet(url, headers, paramValues, encoding, readTimeoutMs);
        return new HttpResult(result.code, result.content);
    }
}
