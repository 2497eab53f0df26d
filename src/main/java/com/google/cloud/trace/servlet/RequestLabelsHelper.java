package com.google.cloud.trace.servlet;

import com.google.cloud.trace.core.Labels;

import javax.b.a.a_2;
import javax.b.a.b_2;

/**
 * Helper class to provide {@link Labels} for a request/response.
 */
public class RequestLabelsHelper {

  /**
   * Builds the span name from the request's context path, servlet path and path info.
   */
  public static String overrideName(a_2 request) {
    // The three parts are joined directly, with no separator inserted between them.
    String spanName =
        request.e() + request.g() + request.d();
    return spanName;
  }

  /**
   * Adds labels to the builder that describe the HTTP request.
   *
   * @param request servlet request object
   * @param builder trace labels to add HTTP request related labels to
   */
  public static void addRequestLabels(a_2 request, Labels.Builder builder) {
    builder.add("/http/method", request.c());
    builder.add("/http/url", request.f().toString());
    // A value of -1 skips the size label; any other value, zero included, is recorded.
    if (request.a() != -1) {
      builder.add("/http/request/size", Integer.toString(request.a()));
    }
    builder.add("/http/host", request.b());
    // The user agent label is added only when the header is present.
    if (request.a("user-agent") != null) {
      builder.add("/http/user_agent", request.a("user-agent"));
    }
  }

  /**
   * Adds labels to the builder that describe the HTTP response.
   *
   * @param response servlet response object.
   * @param builder trace labels to add HTTP response related labels to
   */
  public static void addResponseLabels(b_2 response, Labels.Builder builder) {
    // Only positive sizes are recorded, so a zero response size is dropped, unlike a zero request
    // size.
    if (response.a() > 0) {
      builder.add("/http/response/size", Integer.toString(response.a()));
    }
  }
}
