package com.evtaria.rest;

/**
 * The status and body of an HTTP response.
 */
public final class HttpResponse {

  private final int statusCode;

  private final String content;

  HttpResponse(final int statusCode, final String content) {
    this.statusCode = statusCode;
    this.content = content;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * @return the body as text, or null when there is none.
   */
  public String getContent() {
    return content;
  }
}
