package com.evtaria.api;

import static com.evtaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.evtaria.logging.Logger;

import com.evtaria.TestSupport;
import com.evtaria.rest.PGRestClient;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PGAgentTest {

  @Test
  public void startRegistersLogsInOpensSessionAndSetsAlarms() throws Exception {
    String user = TestSupport.newUser();
    Application app = TestSupport.reset();
    PGSettings.getInstance().sensors = 1 | 8;
    PGSettings.getInstance().appSensorState = PGSensorState.SENSOR_STATE_ENABLED;
    PGAgent.start(app, "client:secret", user, "pw");
    await(() -> TestSupport.alarm(app, "STATUS_CHECK") != null);

    String token = SensorServiceUtils.getToken(app);
    PGRestClient.sendEvents(token, "[]");
    String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
    assertEquals(adId, SensorServiceUtils.getUniqueId(app));
    assertEquals("IDFA", SensorServiceUtils.getUniqueIdType(app));
    assertEquals(adId, TestSupport.server().paIdOf(user));
    assertNotNull(EventLogManager.INSTANCE.getSession());
    assertEquals(EventLogManager.INSTANCE.getSession(), SensorServiceUtils.getString(app, "LAST_SESSION_ID"));
    assertTrue(SensorServiceUtils.isLocationTrackingAvailable(app));
    assertFalse(SensorServiceUtils.isAppScanningAvailable(app));
    assertFalse(SensorServiceUtils.isFbConnectAvailable(app));
    assertTrue(SensorServiceUtils.isInstalledAppScanningAvailable(app));
    assertTrue(SensorServiceUtils.isAppScanning(app));
  }

  private static boolean logs() {
    ShadowLog.clear();
    Logger.INSTANCE.info("probe", "line");
    return !ShadowLog.getLogsForTag("probe").isEmpty();
  }

  private static void broadcast(final Application app, final String action, final String pkg) {
    app.sendBroadcast(new Intent(action).putExtra("package", pkg));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void logIntentsSwitchTheLoggerForTheOwnPackageOnly() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    broadcast(app, "com.pg.DISABLE_LOGS", "com.other.app");
    assertTrue(logs());
    broadcast(app, "com.pg.DISABLE_LOGS", app.getPackageName());
    assertFalse(logs());
    broadcast(app, "com.pg.ENABLE_LOGS", "com.other.app");
    assertFalse(logs());
    broadcast(app, "com.pg.ENABLE_LOGS", app.getPackageName());
    assertTrue(logs());
  }

  @Test
  public void timedEventsAreLoggedAndShutdownFlushesAndEndsTheSession() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    Map<String, String> many = new HashMap<>();
    for (int i = 0; i < 11; i++) {
      many.put("k" + i, "v");
    }
    Map<String, String> one = new HashMap<>();
    one.put("screen", "home");
    long now = System.currentTimeMillis();
    PGAgent.startTimedEvent("watch", one);
    PGAgent.timedEvents.put("watch", Pair.create(now - 5000, one));
    PGAgent.endTimedEvent("watch");
    JSONObject watch = TestSupport.find(TestSupport.pendingEvents(app), "watch");
    assertEquals(4, watch.getInt("type"));
    assertEquals(5, watch.getInt("duration"));
    assertEquals("home", watch.getJSONObject("data").getString("screen"));

    PGAgent.timedEvents.put("many", Pair.create(now - 3000, many));
    PGAgent.startTimedEvent("one", one);
    broadcast(app, Intent.ACTION_SHUTDOWN, null);
    await(() -> TestSupport.find(TestSupport.server().events(), "watch") != null);
    assertNull(SensorServiceUtils.getString(app, "LAST_SESSION_ID"));
    assertNull(EventLogManager.INSTANCE.getSession());
    assertTrue(PGAgent.timedEvents.isEmpty());
    JSONArray all = TestSupport.server().events();
    for (int i = 0; i < TestSupport.pendingEvents(app).length(); i++) {
      all.put(TestSupport.pendingEvents(app).get(i));
    }
    assertEquals(0, TestSupport.find(all, "many").getJSONObject("data").length());
    assertEquals(4, TestSupport.find(all, "many").getInt("type"));
    assertEquals("home", TestSupport.find(all, "one").getJSONObject("data").getString("screen"));
  }

  @Test
  public void verifyAdIdReadsTheIdAgainAndSetsItAsPaId() throws Exception {
    String user = TestSupport.newUser();
    Application app = TestSupport.reset();
    SensorServiceUtils.saveUniqueId(app, "old-id", "IDFA");
    TestSupport.startAgent(user, 0);
    assertEquals("old-id", TestSupport.server().paIdOf(user));
    String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();

    broadcast(app, "com.pg.VERIFY_AD_ID", "com.other.app");
    broadcast(app, "com.pg.VERIFY_AD_ID", app.getPackageName());
    await(() -> SensorServiceUtils.getString(app, "unique_id").contains(adId));
    assertEquals("old-id#IDFA$" + adId + "#IDFA", SensorServiceUtils.getString(app, "unique_id"));
    await(() -> PGRestClient.loginForAccessToken("client:secret", user, "secret-" + user) != null
        && adId.equals(TestSupport.server().paIdOf(user)));
  }

  @Test
  public void invalidTokenAnswerMakesTheAgentRegisterAndLogInAgain() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    SensorServiceUtils.setToken(app, "stale");
    PGRestClient.sendDeviceInfoAsync("stale", "{}", new PGRestClient.RawResponseListener());
    await(() -> SensorServiceUtils.getToken(app) != null && !"stale".equals(SensorServiceUtils.getToken(app)));
    PGRestClient.sendEvents(SensorServiceUtils.getToken(app), "[]");
  }

  @Test
  public void uniqueIdsAreStoredAsIdTypePairs() throws Exception {
    Application app = TestSupport.reset();
    SensorServiceUtils.saveString(app, "unique_id", "legacy");
    SensorServiceUtils.saveString(app, "unique_id_type", "ANDROID_ID");
    SensorServiceUtils.upgradeUniqueIdStorage(app);
    assertEquals("legacy#ANDROID_ID", SensorServiceUtils.getString(app, "unique_id"));
    assertNull(SensorServiceUtils.getString(app, "unique_id_type"));

    SensorServiceUtils.saveUniqueId(app, "ad-1", "IDFA");
    SensorServiceUtils.saveUniqueId(app, "legacy", "ANDROID_ID");
    assertEquals("legacy", SensorServiceUtils.getUniqueId(app));
    assertEquals("ANDROID_ID", SensorServiceUtils.getUniqueIdType(app));
    assertEquals("ad-1", SensorServiceUtils.getAltUniqueId(app));
    assertEquals("IDFA", SensorServiceUtils.getAltUniqueIdType(app));
    assertTrue(SensorServiceUtils.usesIdfaType(app));
    SensorServiceUtils.removeAlternateId(app);
    assertEquals("legacy#ANDROID_ID", SensorServiceUtils.getString(app, "unique_id"));
    assertNull(SensorServiceUtils.getAltUniqueId(app));
  }
}
