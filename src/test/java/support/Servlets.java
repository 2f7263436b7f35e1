package support;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet requests and responses as a container would hand them in, and a fresh local state. */
public final class Servlets {

    private Servlets() {
    }

    /** Points the config store and the log root at new folders; call before those classes load. */
    public static void freshLocalState() {
        try {
            // Every call makes new temporary folders, so nothing written by an earlier run is
            // found.
            System.setProperty("diamond.store.dir", Files.createTempDirectory("diamond").toString());
            System.setProperty("eagleeye.log.dir", Files.createTempDirectory("eagleeye").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static HttpServletRequest request(Map<String, String> headers, String queryString, String remoteAddr) {
        return (HttpServletRequest) Proxy.newProxyInstance(Servlets.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader":
                            // The lookup is case-sensitive on the map keys, unlike a container's
                            // header lookup.
                            return headers.get((String) args[0]);
                        case "getQueryString":
                            return queryString;
                        case "getRemoteAddr":
                            return remoteAddr;
                        case "getRequestURL":
                            return new StringBuffer("http://127.0.0.1/page");
                        // Every other method returns null, so one with a primitive return type,
                        // such as getContentLength, throws NullPointerException.
                        default:
                            return null;
                    }
                });
    }

    /** A Servlet 3 response with this status; what is set on it goes into the map, the body into the writer. */
    public static HttpServletResponse response(int status, Map<String, Object> set, StringWriter body) {
        return (HttpServletResponse) Proxy.newProxyInstance(Servlets.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getStatus":
                            // After setStatus, the status last set; until then, the one given.
                            return set.containsKey("setStatus") ? set.get("setStatus") : status;
                        case "getWriter":
                            // A new writer on each call, all writing into the same body.
                            return new PrintWriter(body, true);
                        default:
                            // Every one-argument call is recorded under its method name, the last
                            // value winning; two-argument calls such as setHeader(name, value) are
                            // not recorded.
                            if (args != null && args.length == 1) {
                                set.put(method.getName(), args[0]);
                            }
                            return null;
                    }
                });
    }
}
