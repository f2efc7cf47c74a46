package com.evtaria.rest;

import static com.evtaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evtaria.TestSupport;
import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGException;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.evtaria.stub.SensorProfileServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGRestClientTest {

  private static final String KEY = "client:secret";

  private Application app;
  private SensorProfileServer server;
  private String user;

  @Before
  public void setUp() throws Exception {
    app = TestSupport.reset();
    server = TestSupport.server();
    user = TestSupport.newUser();
  }

  /** A listener that keeps what it was handed. */
  private static final class Outcome extends PGRestClient.JsonResponseListener {
    final AtomicReference<Object> result = new AtomicReference<>();

    @Override
    public void handleSuccess(final JSONObject response) {
      result.set(response);
    }

    @Override
    public void handleFailure(final Exception ex) {
      result.set(ex);
    }

    Object await() throws Exception {
      TestSupport.await(() -> result.get() != null);
      return result.get();
    }
  }

  private String registeredToken() throws Exception {
    PGRestClient.registerSilently(KEY, user, "pw");
    return PGRestClient.loginForAccessToken(KEY, user, "pw");
  }

  @Test
  public void registerCreatesTheUserOnceAndThenFailsWithUserExists() throws Exception {
    PGRestClient.registerSilently(KEY, user, "pw");
    assertNotNull(PGRestClient.loginForAccessToken(KEY, user, "pw"));

    String other = TestSupport.newUser();
    Outcome created = new Outcome();
    PGRestClient.registerAsync(KEY, other, "pw2", created);
    assertEquals(other, ((JSONObject) created.await()).getString("username"));
    assertNotNull(PGRestClient.loginForAccessToken(KEY, other, "pw2"));

    Outcome again = new Outcome();
    PGRestClient.registerAsync(KEY, other, "pw2", again);
    PGException error = (PGException) again.await();
    assertEquals(1311, error.getErrorCode());
    assertEquals("User already exists", error.getMessage());
  }

  @Test
  public void loginReturnsTheIssuedTokenAndRejectsAWrongPassword() throws Exception {
    String token = registeredToken();
    PGRestClient.sendEvents(token, "[]");
    try {
      PGRestClient.loginForAccessToken(KEY, user, "wrong");
      fail("a wrong password logged in");
    } catch (PGException e) {
      assertEquals(1403, e.getErrorCode());
      assertEquals("Invalid username or password", e.getMessage());
    }
    assertTrue(server.requestUris().stream()
        .noneMatch(uri -> uri.contains("password=") || uri.contains("client_secret=")));
  }

  @Test
  public void eventsReachTheServerAndAnUnknownTokenReRegisters() throws Exception {
    String token = registeredToken();
    PGRestClient.sendEvents(token, "[{\"type\": 1, \"name\": \"sync-" + user + "\"}]");
    Outcome sent = new Outcome();
    PGRestClient.sendEventsAsync(token, new JSONArray("[{\"type\": 2, \"name\": \"async-" + user + "\"}]"), sent);
    assertTrue(sent.await() instanceof JSONObject);
    assertEquals(1, TestSupport.find(server.events(), "sync-" + user).getInt("type"));
    assertEquals(2, TestSupport.find(server.events(), "async-" + user).getInt("type"));

    SensorServiceUtils.saveString(app, "username", user);
    SensorServiceUtils.saveString(app, "api_key", KEY);
    SensorServiceUtils.saveString(app, "password", "pw");
    Outcome refused = new Outcome();
    PGRestClient.sendEventsAsync("unknown", new JSONArray(), refused);
    assertEquals(1402, ((PGException) refused.await()).getErrorCode());
    await(() -> SensorServiceUtils.getToken(app) != null);
    PGRestClient.sendEvents(SensorServiceUtils.getToken(app), "[]");
  }

  @Test
  public void eventErrorsComeBackAsCodes() throws Exception {
    String token = registeredToken();
    for (String[] bad : new String[][] {{"{\"type\": 1}", "1400"}, {"[{\"name\": \"x\"}]", "1430"}}) {
      try {
        PGRestClient.sendEvents(token, bad[0]);
        fail("accepted " + bad[0]);
      } catch (PGException e) {
        assertEquals(Integer.parseInt(bad[1]), e.getErrorCode());
      }
    }
  }

  @Test
  public void settingsAreSavedFromTheFlagsAndFetchedBack() throws Exception {
    String token = registeredToken();
    SensorServiceUtils.setLocationTracking(app, false);
    SensorServiceUtils.setInstalledAppScanningAvailable(app, false);
    SensorServiceUtils.setFbConnected(app, false);
    PGRestClient.saveSensorSettingsAsync(token, app);
    await(() -> server.settings(user).length() == 3);

    Outcome fetched = new Outcome();
    PGRestClient.fetchSettingsAsync(token, fetched);
    JSONArray settings = ((JSONObject) fetched.await()).getJSONArray("array");
    assertEquals("location_sensor", settings.getJSONObject(0).getString("name"));
    assertEquals("off", settings.getJSONObject(0).getString("value"));
    assertEquals("running_app_sensor", settings.getJSONObject(1).getString("name"));
    assertEquals("on", settings.getJSONObject(1).getString("value"));
    assertEquals("facebook_sensor", settings.getJSONObject(2).getString("name"));
    assertEquals("off", settings.getJSONObject(2).getString("value"));

    AtomicInteger successes = new AtomicInteger();
    AtomicReference<PGException> failure = new AtomicReference<>();
    PGEventListener listener = new PGEventListener() {
      public void onFacebookAuthenticationFailure(final PGException error) {
        failure.set(error);
      }
      public void onFacebookAuthenticationCancel() { }
      public void onFacebookAuthenticationSuccess() {
        successes.incrementAndGet();
      }
      public void onFacebookSignOut() { }
    };
    PGRestClient.saveFacebookSensorAsync(token, app, true, listener);
    await(() -> successes.get() == 1);
    assertEquals("on", server.settings(user).getJSONObject(2).getString("value"));
    assertTrue(SensorServiceUtils.isFbConnected(app));

    PGRestClient.saveFacebookSensorAsync(token, app, true, null);
    await(() -> shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> SensorServiceUtils.SETTINGS_SAVED_ACTION.equals(i.getAction())));

    SensorServiceUtils.saveString(app, "username", user);
    SensorServiceUtils.saveString(app, "api_key", KEY);
    SensorServiceUtils.saveString(app, "password", "pw");
    PGRestClient.saveFacebookSensorAsync("unknown", app, true, listener);
    await(() -> failure.get() != null);
    assertEquals(1402, failure.get().getErrorCode());
    assertEquals(1, successes.get());
  }

  @Test
  public void deviceInfoAndExternalUserIdReachTheServer() throws Exception {
    String token = registeredToken();
    AtomicReference<String> answers = new AtomicReference<>("");
    PGRestClient.RawResponseListener listener = new PGRestClient.RawResponseListener() {
      @Override
      public void handleSuccess(final String response) {
        answers.accumulateAndGet(response, (a, b) -> a + b);
      }
    };
    String device = "{\"model\": \"" + user + "\"}";
    PGRestClient.sendDeviceInfoAsync(token, device, listener);
    PGRestClient.sendExternalUserIdAsync(token, "ext id " + user, listener);
    await(() -> answers.get().contains("ext id " + user) && answers.get().contains(user + "\"}"));
    assertTrue(server.deviceInfo().contains(device));
    assertTrue(server.externalIds().contains("ext id " + user));
  }

  @Test
  public void retryingClientTriesThreeTimesThenThrowsWithTheResponse() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
    HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    failing.createContext("/", exchange -> {
      attempts.incrementAndGet();
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    failing.start();
    String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/x";
    try {
      new AsyncRestClient().execute(new RestGetPutRequest(url, (RestParams) null));
      fail("an error status was returned");
    } catch (RestException e) {
      assertEquals(3, attempts.get());
      assertEquals(503, e.getResponse().getStatusCode());
    }
    failing.stop(0);
    try {
      new AsyncRestClient().execute(new RestGetPutRequest(url, (RestParams) null));
      fail("a closed port answered");
    } catch (RestException e) {
      assertNull(e.getResponse());
    }
  }
}
