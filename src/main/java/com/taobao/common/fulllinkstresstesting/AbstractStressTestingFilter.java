/*
 * Base class for servlet filters that reject stress-test requests: init and destroy do nothing,
 * and subclasses call blockRequest to answer a request instead of passing it on.
 */
package com.taobao.common.fulllinkstresstesting;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractStressTestingFilter
  implements Filter
{
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
  }

  public void destroy()
  {
  }

  public static void blockRequest(ServletResponse servletResponse)
    throws IOException
  {
    // The cast fails for a non-HTTP response, and the GBK charset is set before getWriter so the
    // writer encodes the message with it.
    HttpServletResponse response = (HttpServletResponse)servletResponse;
    response.setContentType("text/html;charset=GBK");
    response.setStatus(400);
    PrintWriter writer = response.getWriter();
    writer.print("<p>发现错误的压测请求...</p>");
  }
}
