package com.evtaria.rest;

/**
 * A REST request.
 */
public abstract class RestRequest {

  protected String url = "";

  protected HttpMethod method;

  protected String contentType;

  protected byte[] body;

  /**
   * Crate a new HTTP request specifying the full url and optional parameters.
   *
   * @param url the url
   * @param params REST params
   */
  public RestRequest(final String url, final RestParams params) {

    if (url != null) {
      this.url = url;
    }

    if (params != null) {
      String queryParams = params.toQueryString();
      this.url += "?" + queryParams;
    }
  }

  /**
   * Get the URL for the request.
   *
   * @return the url.
   */
  public final String getUrl() {
    return url;
  }

  /**
   * Get the method for the request.
   *
   * @return Method
   */
  public final HttpMethod getMethod() {
    return method;
  }

  /**
   * Get the content type for the request.
   *
   * @return the content type
   */
  public final String getContentType() {
    return contentType;
  }

  /**
   * Get the body of the request.
   *
   * @return the body as an array of bytes.
   */
  public final byte[] getBody() {
    return body;
  }
}
