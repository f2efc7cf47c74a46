package com.evtaria.sensor.service;

import static com.evtaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evtaria.TestSupport;
import com.evtaria.database.DatabaseManager;
import com.evtaria.stub.SensorProfileServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

  private static List<String> serviceCommands(final Application app) {
    List<String> commands = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
      commands.add(intent.getStringExtra("command"));
    }
    return commands;
  }

  @Test
  public void statusCheckFetchesAndAppliesTheSettings() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 1 | 2 | 8);
    TestSupport.saveSettings(SensorServiceUtils.getToken(app), "running_app_sensor", "off",
        "location_sensor", "on", "installed_app_sensor", "on", "metadata_version", "7",
        "paweburl", "https://web.example", "partner_type", "retail",
        "profile_cache_valid_duration", "600", "profile_status_check_freq", "900");
    serviceCommands(app);
    TestSupport.fire(app, "STATUS_CHECK");
    await(() -> "7".equals(SensorServiceUtils.getString(app, "METADATA_VERSION")));
    assertEquals("https://web.example", SensorServiceUtils.getString(app, "PAWEB_URL"));
    assertEquals("retail", SensorServiceUtils.getString(app, "PARTNER_TYPE"));
    assertEquals(600L, SensorServiceUtils.getLong(app, "profile_cache_valid_duration", 0));
    assertEquals(900L, SensorServiceUtils.getLong(app, "profile_update_frequency", 0));
    assertEquals(List.of("stop app", "start location", "start installed app"), serviceCommands(app));
    assertFalse(SensorServiceUtils.isAppScanning(app));
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> "com.pg.VERIFY_AD_ID".equals(i.getAction())));
  }

  @Test
  public void serviceRunsTheEnabledSensorsAndStopsThem() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 1 | 2 | 8);
    SensorServiceUtils.setAppScanning(app, true);
    SensorServiceUtils.setInstalledAppScanning(app, false);
    ServiceController<SensorService> service = Robolectric.buildService(SensorService.class,
        new Intent("com.evtaria.SensorService")).create().startCommand(0, 1);
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.5);
    fix.setLongitude(9.25);
    simulate(locations, fix);
    JSONArray events = TestSupport.pendingEvents(app);
    assertEquals("48.5", TestSupport.find(events, "location").getJSONObject("data").getString("latitude"));
    assertNotNull(TestSupport.find(events, "running_apps"));
    assertNull(TestSupport.find(events, "installed_apps"));

    service.withIntent(new Intent().putExtra("command", "stop location")).startCommand(0, 2);
    service.withIntent(new Intent().putExtra("command", "start installed app")).startCommand(0, 3);
    simulate(locations, fix);
    events = TestSupport.pendingEvents(app);
    assertEquals(1, count(events, "location"));
    assertTrue(TestSupport.find(events, "installed_apps").getJSONObject("data")
        .getString("packages").contains(app.getPackageName()));

    service.withIntent(new Intent().putExtra("command", "start location")).startCommand(0, 4);
    SensorServiceUtils.stop(app);
    simulate(locations, fix);
    assertEquals(1, count(TestSupport.pendingEvents(app), "location"));
  }

  private static void simulate(final LocationManager locations, final Location fix) {
    shadowOf(locations).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int count(final JSONArray events, final String name) {
    int n = 0;
    for (int i = 0; i < events.length(); i++) {
      n += name.equals(events.optJSONObject(i).optString("name")) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void profileIsDownloadedStoredRestoredAndClearedOnUnknownId() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
    TestSupport.server().putProfile(adId, new JSONArray("[{\"segment\": \"runner\"}]"));
    TestSupport.fire(app, "com.pg.CHECK_PROFILE_AUTHORIZATION");
    await(() -> SensorServiceUtils.getProfile() != null);
    assertEquals("runner", SensorServiceUtils.getProfile().getJSONArray("array").getJSONObject(0).getString("segment"));
    assertTrue(DatabaseManager.INSTANCE.getStatus().contains("runner"));
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> "com.evtaria.USER_PROFILE_AVAILABLE".equals(i.getAction())));

    TestSupport.reset();
    SensorServiceUtils.start(app);
    await(() -> SensorServiceUtils.getProfile() != null);

    SensorServiceUtils.removeKey(app, "unique_id");
    SensorServiceUtils.saveUniqueId(app, "no-profile-" + adId, "IDFA");
    TestSupport.fire(app, "com.pg.CHECK_PROFILE_AUTHORIZATION");
    await(() -> SensorServiceUtils.getInt(app, "profile_error_code", 0) == 1601);
    assertNull(SensorServiceUtils.getProfile());
    assertNull(DatabaseManager.INSTANCE.getStatus());
  }

  @Test
  public void optOutIsAskedAtStartAndStopsTheAgentWhenOptedOut() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 1 | 2);
    SensorServiceUtils.saveString(app, "OPT_OUT", "yes");
    SensorServiceUtils.start(app);
    await(() -> !SensorServiceUtils.isOptedOut(app));
    assertTrue(SensorServiceUtils.isLocationTracking(app));

    TestSupport.server().markOptedOut(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
    SensorServiceUtils.saveString(app, "OPT_OUT", "yes");
    SensorServiceUtils.start(app);
    await(() -> !SensorServiceUtils.isLocationTracking(app));
    assertFalse(SensorServiceUtils.isAppScanning(app));
    assertTrue(SensorServiceUtils.isOptedOut(app));
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    assertEquals(SensorService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());

    serviceCommands(app);
    SensorServiceUtils.applySettings(app, new JSONArray("[{\"name\": \"running_app_sensor\", \"value\": \"on\"}]"));
    assertEquals(List.of(), serviceCommands(app));
  }

  @Test
  public void deviceInfoIsSentOnceAndAgainWhenThePushTimestampChanges() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    String token = SensorServiceUtils.getToken(app);
    SensorProfileServer server = TestSupport.server();
    int before = server.deviceInfo().size();
    TestSupport.saveSettings(token, "device_last_push_timestamp", "100");
    TestSupport.fire(app, "STATUS_CHECK");
    await(() -> SensorServiceUtils.isDeviceInfoSent(app));
    assertEquals(before + 1, server.deviceInfo().size());
    assertTrue(server.deviceInfo().get(before).contains(app.getPackageName()));

    await(() -> "100".equals(SensorServiceUtils.getString(app, "device_last_push_timestamp")));
    TestSupport.saveSettings(token, "device_last_push_timestamp", "200");
    TestSupport.fire(app, "STATUS_CHECK");
    await(() -> server.deviceInfo().size() == before + 2);
  }
}
