package com.evtaria.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, sent URL-encoded as a query string or a form body.
 */
public final class RestParams {

  private final Map<String, String> params = new LinkedHashMap<>();

  /**
   * Adds a parameter; a null value is left out.
   *
   * @return this
   */
  public RestParams add(final String name, final String value) {
    if (value != null) {
      params.put(name, value);
    }
    return this;
  }

  /**
   * @return the parameters in the form a=1&amp;b=2.
   */
  public String toQueryString() {
    StringBuilder query = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (query.length() > 0) {
          query.append('&');
        }
        query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return query.toString();
  }

  public byte[] toBytes() {
    return toQueryString().getBytes(StandardCharsets.UTF_8);
  }
}
