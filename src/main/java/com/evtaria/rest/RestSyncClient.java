package com.evtaria.rest;

/**
 * Synchronous REST client.
 */
public final class RestSyncClient extends RestBaseClient {
    
    /**
     * Default constructor.
     * Uses default client options.
     */
    public RestSyncClient() {
        this("");
    }
    
    /**
     * Create a new RestSyncClient specifying the base URL.
     * Uses default client options.
     *
     * @param baseUrl
     *          the base URL.
     */

    private RestSyncClient(final String baseUrl) {
        this(baseUrl, new RestClientOptions() {
        });
    }

    /**
     * Create a new RestSyncClient specifying the base URL and client options.
     *
     * @param baseUrl
     *          the base URL.
     * @param options
     *          the client options.
     */
    private RestSyncClient(final String baseUrl, final RestClientOptions options) {
      super(baseUrl, options);
    }
}
