/*
 * Stand-in for the sensor-profile server, which can't be had here: a small in-memory server on
 * loopback (JDK com.sun.net.httpserver) for the paths that PGRestClient calls under /sensorprofile.
 * Every answer is computed from what it was sent or told by its Java API.
 */
package com.evtaria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorProfileServer {

  private static final String ROOT = "/sensorprofile";

  private final HttpServer server;

  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, String> paIds = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, Map<String, JSONObject>> settings = new HashMap<>();
  private final Set<String> optedOut = new HashSet<>();
  private final Map<String, JSONArray> profiles = new HashMap<>();
  private final JSONArray events = new JSONArray();
  private final List<String> deviceInfo = new ArrayList<>();
  private final List<String> externalIds = new ArrayList<>();
  private final List<String> requestUris = new ArrayList<>();

  private SensorProfileServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(ROOT, this::handle);
  }

  /** Starts a server on a free loopback port. */
  public static SensorProfileServer start() throws IOException {
    SensorProfileServer stub = new SensorProfileServer();
    stub.server.start();
    return stub;
  }

  /** @return the URL that evtaria.server.url takes to reach this server. */
  public String baseUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized void markOptedOut(final String paId) {
    optedOut.add(paId);
  }

  public synchronized void putProfile(final String advertiserId, final JSONArray profile) {
    profiles.put(advertiserId, profile);
  }

  /** @return every event received, in order. */
  public synchronized JSONArray events() throws JSONException {
    return new JSONArray(events.toString());
  }

  /** @return the user's saved settings. */
  public synchronized JSONArray settings(final String username) {
    Map<String, JSONObject> saved = settings.get(username);
    return new JSONArray(saved == null ? new ArrayList<>() : saved.values());
  }

  /** @return the pa_id last received with the user's registration or login. */
  public synchronized String paIdOf(final String username) {
    return paIds.get(username);
  }

  public synchronized List<String> deviceInfo() {
    return new ArrayList<>(deviceInfo);
  }

  public synchronized List<String> externalIds() {
    return new ArrayList<>(externalIds);
  }

  /** @return the URI of every request received, query included. */
  public synchronized List<String> requestUris() {
    return new ArrayList<>(requestUris);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    String answer;
    int status = 200;
    try {
      answer = answer(exchange);
    } catch (CodedError e) {
      status = e.status;
      answer = "{\"error\": \"" + e.code + "\", \"error_description\": "
          + JSONObject.quote(e.getMessage()) + "}";
    } catch (JSONException e) {
      throw new IOException(e);
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized String answer(final HttpExchange exchange) throws IOException, JSONException {
    requestUris.add(exchange.getRequestURI().toString());
    String path = exchange.getRequestURI().getRawPath().substring(ROOT.length());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
      params.putAll(parse(body));
    }
    String username = params.get("username");

    if (path.equals("/personalagent")) {
      if (username == null) {
        throw new CodedError(400, 1400, "Invalid data");
      }
      if (passwords.containsKey(username)) {
        throw new CodedError(400, 1311, "User already exists");
      }
      passwords.put(username, params.get("password"));
      paIds.put(username, params.get("pa_id"));
      return new JSONObject().put("username", username).toString();
    }
    if (path.equals("/userlogin")) {
      String password = passwords.get(username);
      if (password == null || !password.equals(params.get("password"))) {
        throw new CodedError(401, 1403, "Invalid username or password");
      }
      String token = UUID.randomUUID().toString();
      tokens.put(token, username);
      paIds.put(username, params.get("pa_id"));
      return new JSONObject().put("access_token", token).toString();
    }
    if (path.startsWith("/optout/")) {
      String paId = URLDecoder.decode(path.substring("/optout/".length()), "UTF-8");
      return optedOut.contains(paId) ? new JSONObject().put("value", paId).toString() : "{}";
    }

    String user = tokens.get(params.get("access_token"));
    if (user == null) {
      throw new CodedError(401, 1402, "Invalid access token");
    }
    if (path.equals("/events/2.0")) {
      JSONArray received;
      try {
        received = new JSONArray(body);
      } catch (JSONException e) {
        throw new CodedError(400, 1400, "Invalid data");
      }
      for (int i = 0; i < received.length(); i++) {
        JSONObject event = received.optJSONObject(i);
        if (event == null || !event.has("type")) {
          throw new CodedError(400, 1430, "Invalid event type");
        }
      }
      for (int i = 0; i < received.length(); i++) {
        events.put(received.get(i));
      }
      return new JSONObject().put("received", received.length()).toString();
    }
    if (path.equals("/settings")) {
      Map<String, JSONObject> saved = settings.computeIfAbsent(user, k -> new LinkedHashMap<>());
      if ("POST".equals(exchange.getRequestMethod())) {
        JSONArray operations = new JSONArray(body);
        for (int i = 0; i < operations.length(); i++) {
          JSONObject operation = operations.getJSONObject(i);
          JSONArray data = operation.getJSONArray("data");
          for (int j = 0; "save".equals(operation.optString("operation")) && j < data.length(); j++) {
            saved.put(data.getJSONObject(j).getString("name"), data.getJSONObject(j));
          }
        }
      }
      return settings(user).toString();
    }
    if (path.equals("/device")) {
      deviceInfo.add(body);
      return body;
    }
    if (path.equals("/user/1.0")) {
      String advertiserId = new JSONObject(body).getJSONObject("data").optString("advertiser_id");
      JSONArray profile = profiles.get(advertiserId);
      if (profile == null) {
        throw new CodedError(400, 1601, "No profile for this advertiser id");
      }
      return "0".equals(params.get("size"))
          ? new JSONObject().put("advertiser_id", advertiserId).toString() : profile.toString();
    }
    if (path.startsWith("/personalagent/partner/")) {
      String eid = URLDecoder.decode(path.substring("/personalagent/partner/".length()), "UTF-8");
      externalIds.add(eid);
      return new JSONObject().put("external_user_id", eid).toString();
    }
    throw new CodedError(404, 1400, "Unknown path " + path);
  }

  private static Map<String, String> parse(final String form) throws IOException {
    Map<String, String> params = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return params;
  }

  /** An error answer with the server's code. */
  private static final class CodedError extends RuntimeException {
    private final int status;
    private final int code;

    CodedError(final int status, final int code, final String description) {
      super(description);
      this.status = status;
      this.code = code;
    }
  }
}
