/*
 * Chooses how to read response status codes. It checks reflectively whether the response class
 * declares a getStatus method that returns a non-null value, and only then loads
 * HttpContextDataExposerImplV3 by name and test-calls it. Any failure along that path yields
 * HttpContextDataExposerImplV2, so the method returns an exposer instead of throwing.
 */
package com.taobao.eagleeye;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerFactory {
    public final static HttpContextDataExposer createDataExposer(HttpServletResponse httpResponse) {
        if (isGreaterThanVersion3(httpResponse)) { // NOT likely throw exception
            try {
                // Loading by name means the V3 class, which calls getStatus directly, is only
                // instantiated on this path.
                HttpContextDataExposer exposer = (HttpContextDataExposer) Class.forName("com.taobao.eagleeye.HttpContextDataExposerImplV3")
                        .newInstance();
                // probe call; falls back to V2 if it throws
                exposer.getStatusCode(httpResponse);
                return exposer;
            } catch (Throwable t) {
            }
        }
        return new HttpContextDataExposerImplV2();
    }

    // HttpServletResponse.getStatus() support since Servlet API v3
    private final static boolean isGreaterThanVersion3(HttpServletResponse httpResponse) {
        if (httpResponse != null) {
            Class<? extends HttpServletResponse> responseClass = httpResponse.getClass();
            // Walks up from the concrete class to just below Object, because getDeclaredMethod
            // sees only the methods declared on that exact class.
            for (Class<?> clazz = responseClass; clazz != null && !clazz.equals(Object.class); clazz = clazz.getSuperclass()) {
                try {
                    Method method = clazz.getDeclaredMethod("getStatus");
                    if (method == null) {
                        continue;
                    }
                    // getStatus returns an int, so a successful call gives a boxed Integer; an
                    // access or invocation error is caught and the search moves on to the
                    // superclass.
                    Object result = method.invoke(httpResponse);
                    if (result == null) {
                        continue;
                    }
                    return true;
                } catch (Throwable t) {
                    // throwable happens if method not found
                }
            }
        }
        return false;
    }
}
