/*
 * Exposer that turns the response's getStatus value into its decimal text, such as "404".
 */
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerImplV3 implements HttpContextDataExposer {
    @Override
    public String getStatusCode(HttpServletResponse httpResponse) {
        int code = httpResponse.getStatus();
        return (code == 200 ? "200" : Integer.toString(code));
    }
}
