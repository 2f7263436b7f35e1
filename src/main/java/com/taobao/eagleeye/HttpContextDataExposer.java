/*
 * Reads a response's status code as text; the implementations differ by Servlet API level.
 */
package com.taobao.eagleeye;

import javax.servlet.http.HttpServletResponse;

interface HttpContextDataExposer {
    String getStatusCode(HttpServletResponse httpResponse);
}
