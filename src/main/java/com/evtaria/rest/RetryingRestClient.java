package com.evtaria.rest;

/**
 * Client implementation with asynchronous proxy.
 *
 */
public class RetryingRestClient extends RestBaseClient {

  /** Table of the first twenty numbers of the Fibonacci series. */
  private static int[] fibonacciTable = new int[20];

  private int retryCount = 3;

  static {
    for (int i = 0; i < fibonacciTable.length; i++) {
      fibonacciTable[i] = (i < 2) ? i : fibonacciTable[i - 2]
          + fibonacciTable[i - 1];
    }
  }

  /**
   * Create a new retrying client object with default options.
   */
  public RetryingRestClient(final String baseUrl) {
    this(baseUrl, new RestClientOptions() {
    });
  }

  /**
   * Create a new retrying client object with the given options.
   *
   * @param options client options
   */
  private RetryingRestClient(final String baseUrl, final RestClientOptions options) {
    super(baseUrl, options);
  }

  /**
   * Asynchronously perform an HTTP get.
   *
   * @param url the URL .
   * @param params the params
   * @param listener callback once request is complete
   */
  public final void getAsync(final String url, final RestParams params,
      final ResponseListener listener) {
    RestRequest request = new RestGetPutRequest(url, params);
    executeAsync(request, listener);
  }

  /**
   * Asynchronously perform an HTTP post.
   *
   * @param url the URL.
   * @param params the params
   * @param listener callback once request is complete
   */
  public final void postAsync(final String url, final RestParams params,
      final ResponseListener listener) {
    RestRequest request = new RestPostRequest(url, params);
    executeAsync(request, listener);
  }

  /**
   * Asynchronously perform an HTTP post specifying the entity content type and
   * body.
   *
   * @param url the URL .
   * @param contentType the MIME type of the body.
   * @param body the body.
   * @param listener callback once request is complete
   */
  public final void postRawAsync(final String url, final String contentType,
      final byte[] body, final ResponseListener listener) {
    RestRequest request = new RestPostRequest(url, contentType, body);
    executeAsync(request, listener);
  }

  /**
   * Asynchronously perform an HTTP put.
   *
   * @param url the URL .
   * @param contentType the MIME type of the body.
   * @param listener callback once request is complete
   */
  public final void putAsync(final String url, final String contentType,
      final ResponseListener listener) {
    RestRequest request = new RestGetPutRequest(url, contentType);
    executeAsync(request, listener);
  }

  private void executeAsync(final RestRequest request, final ResponseListener listener) {
    new RestRequestTask(this, listener).execute(request);
  }

  /**
   * Execute a request. Will retry up to the retry count and then
   * throw an exception.
   *
   * @param request The HTTP request
   * @return the HttpResponse or null if an error
   * @throws RestException exception indicate reason for failure
   */
  public final HttpResponse execute(final RestRequest request) throws RestException {

    HttpResponse response = null;

    int count = 0;

    long startTime = System.currentTimeMillis();

    while (count++ < retryCount) {

      try {
        setTimeout(60000);
        startTime = System.currentTimeMillis();
        response = sendRequest(request.getUrl(), request.getMethod(),
            request.getContentType(), request.getBody());
        if (response != null) {
          return response;
        }
      } catch (RestException ex) {

        if (isRetryAllowed(startTime) && count < retryCount) {
          continue;
        }

        boolean retry = false;

        response = ex.getResponse();

        if (response != null && response.getStatusCode() > 0) {
          retry = true;
        }

        if (retry && count < retryCount) {
          try {
            Thread.sleep(this.retryDelay);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ex;
          }
        } else {
          throw ex;
        }
      }
    }
    return null;
  }

  /**
   * Resets the retry count to the default of 3.
   */
  public final void resetRetryCount() {
    this.retryCount = 3;
  }

}
