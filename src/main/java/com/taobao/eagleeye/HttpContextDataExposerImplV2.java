/*
 * Exposer that always reports a null status code, which endTrace passes on as the result code.
 */
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

class HttpContextDataExposerImplV2 implements HttpContextDataExposer {
    @Override
    public String getStatusCode(HttpServletResponse httpResponse) {
        return null; // ServletAPI < 3
    }
}
