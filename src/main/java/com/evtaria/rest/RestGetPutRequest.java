package com.evtaria.rest;

/**
 * This class represents a Rest get/put request.
 */
public final class RestGetPutRequest extends RestRequest {

    /**
     * Constructs a RESTGetPutRequest with the specified url and content type.
     * @param url the put url.
     * @param contentType put request's content type.
     */
    public RestGetPutRequest(final String url, final String contentType) {
      super(url, null);
        method = HttpMethod.PUT;
        this.contentType = contentType;
        body = null;
    }

    /**
     * Constructs a RESTGetPutRequest with the specified url.
     * @param url the get url.
     * @param params parameters to be included in request.
     */
    public RestGetPutRequest(final String url, final RestParams params) {
      super(url, params);
        method = HttpMethod.GET;
    }
}
