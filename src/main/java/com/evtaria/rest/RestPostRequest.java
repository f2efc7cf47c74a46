package com.evtaria.rest;

/**
 * Post request.
 *
 */
public final class RestPostRequest extends RestRequest {

  /**
   * Create a post request for the given url and parameters.
   *
   * @param url
   *          URL to post to.
   * @param params
   *          parameters may be null
   */
  public RestPostRequest(final String url, final RestParams params) {
    super(url, null);

    this.url = url;
    method = HttpMethod.POST;
    contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    if (params != null) {
      body = params.toBytes();
    }
  }
  
  /**
   * Create a post request for the given url, content type and body.
   *
   * @param url
   *          URL to post to.
   * @param contentType
   *          the MIME type of the body.
   * @param body
   *          the body.
   */
  public RestPostRequest(final String url, final String contentType,
      final byte[] body) {
    super(url, null);

    method = HttpMethod.POST;
    this.contentType = contentType;
    this.body = body;
  }
}
