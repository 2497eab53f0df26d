package com.google.cloud.trace.servlet;

import com.google.cloud.trace.core.Labels;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class to provide {@link Labels} for a request/response.
 */
public class RequestLabelsHelper {

  /**
   * Builds the span name from the request's context path, servlet path and path info.
   */
  public static String overrideName(HttpServletRequest request) {
    // The three parts are joined directly, with no separator inserted between them.
    return request.getContextPath() + request.getServletPath() + request.getPathInfo();
  }

  /**
   * Adds labels to the builder that describe the HTTP request.
   *
   * @param request servlet request object
   * @param builder trace labels to add HTTP request related labels to
   */
  public static void addRequestLabels(HttpServletRequest request, Labels.Builder builder) {
    builder.add("/http/method", request.getMethod());
    builder.add("/http/url", request.getRequestURL().toString());
    // A value of -1 skips the size label; any other value, zero included, is recorded.
    if (request.getContentLength() != -1) {
      builder.add("/http/request/size", Integer.toString(request.getContentLength()));
    }
    builder.add("/http/host", request.getServerName());
    // The user agent label is added only when the header is present.
    if (request.getHeader("user-agent") != null) {
      builder.add("/http/user_agent", request.getHeader("user-agent"));
    }
  }

  /**
   * Adds labels to the builder that describe the HTTP response.
   *
   * @param response servlet response object.
   * @param builder trace labels to add HTTP response related labels to
   */
  public static void addResponseLabels(HttpServletResponse response, Labels.Builder builder) {
    // Only positive sizes are recorded, so a zero response size is dropped, unlike a zero request
    // size.
    if (response.getBufferSize() > 0) {
      builder.add("/http/response/size", Integer.toString(response.getBufferSize()));
    }
  }
}
