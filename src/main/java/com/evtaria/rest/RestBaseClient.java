package com.evtaria.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends REST requests over HttpURLConnection.
 */
public abstract class RestBaseClient {

  private final String baseUrl;

  private int timeout = 60000;

  /** Milliseconds to wait before retrying a failed request. */
  protected int retryDelay = 1000;

  public RestBaseClient(final String baseUrl, final RestClientOptions options) {
    this.baseUrl = baseUrl;
  }

  /**
   * @param timeout connect and read timeout in milliseconds
   */
  public final void setTimeout(final int timeout) {
    this.timeout = timeout;
  }

  /**
   * @param startTime when the failed attempt started
   * @return true when the attempt ended before the timeout ran out
   */
  protected final boolean isRetryAllowed(final long startTime) {
    return System.currentTimeMillis() - startTime < timeout;
  }

  /**
   * Sends one request.
   *
   * @return the response
   * @throws RestException for a status of 400 or more (carrying the response) or an I/O failure
   */
  protected final HttpResponse sendRequest(final String url, final HttpMethod method,
      final String contentType, final byte[] body) throws RestException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(baseUrl + url).openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod(method.name());
      if (contentType != null) {
        connection.setRequestProperty("Content-Type", contentType);
      }
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      HttpResponse response = new HttpResponse(status, in == null ? null : read(in));
      if (status >= 400) {
        throw new RestException(new IOException("HTTP status " + status), response);
      }
      return response;
    } catch (IOException e) {
      throw new RestException(e, null);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static String read(final InputStream in) throws IOException {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = stream.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      return out.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Sends the request once.
   *
   * @return the response, the error response, or null when none came
   */
  public HttpResponse executeRequest(final RestRequest request) {
    try {
      return sendRequest(request.getUrl(), request.getMethod(), request.getContentType(),
          request.getBody());
    } catch (RestException e) {
      return e.getResponse();
    }
  }

  /**
   * Performs an HTTP get once.
   */
  public final HttpResponse getSync(final String url, final RestParams params) {
    return executeRequest(new RestGetPutRequest(url, params));
  }
}
