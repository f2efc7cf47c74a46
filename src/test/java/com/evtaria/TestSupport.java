package com.evtaria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGSettings;
import com.evtaria.database.DatabaseManager;
import com.evtaria.logging.Logger;
import com.evtaria.rest.PGRestClient;
import com.evtaria.rest.RestPostRequest;
import com.evtaria.rest.RestSyncClient;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.evtaria.stub.SensorProfileServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Shared set-up of the tests: the stand-in server, the agent's static state, waiting. */
public final class TestSupport {

  private static SensorProfileServer server;

  private TestSupport() {
  }

  /** The stand-in server, started once per class loader before SensorServiceUtils reads its URL. */
  public static SensorProfileServer server() throws Exception {
    if (server == null) {
      server = SensorProfileServer.start();
      System.setProperty("evtaria.server.url", server.baseUrl());
    }
    return server;
  }

  /** Puts the agent's static state back as a new process has it; returns the application. */
  public static Application reset() throws Exception {
    server();
    CountDownLatch drained = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
    drained.await(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    Application app = RuntimeEnvironment.getApplication();
    PGAgent.application = app;
    for (String name : new String[] {"statusCheckIntent", "logProcessIntent", "profileUpdateIntent",
        "profileAuthIntent", "alarmManager", "profile"}) {
      set(SensorServiceUtils.class, null, name, null);
    }
    set(SensorServiceUtils.class, null, "statusCheckAction", "STATUS_CHECK");
    set(SensorServiceUtils.class, null, "logProcessAction", "LOG_PROCESS");
    set(SensorServiceUtils.class, null, "profileUpdateAction", "com.pg.UPDATE_PROFILE_DATA");
    set(SensorServiceUtils.class, null, "profileAuthAction", "com.pg.CHECK_PROFILE_AUTHORIZATION");
    set(SensorServiceUtils.class, null, "serviceStoppedAction", "service stopped");
    Field helper = DatabaseManager.class.getDeclaredField("helper");
    helper.setAccessible(true);
    if (helper.get(DatabaseManager.INSTANCE) != null) {
      ((SQLiteOpenHelper) helper.get(DatabaseManager.INSTANCE)).close();
    }
    helper.set(DatabaseManager.INSTANCE, null);
    set(EventLogManager.class, EventLogManager.INSTANCE, "session", null);
    set(EventLogManager.class, EventLogManager.INSTANCE, "uploadInterval", 180);
    set(PGSettings.class, null, "instance", null);
    set(PGAgent.class, null, "timedEvents", new java.util.HashMap<>());
    Class<?> loader = Class.forName("com.evtaria.sensor.service.SensorLoader");
    Object sensors = loader.getEnumConstants()[0];
    set(loader, sensors, "sensors", new java.util.LinkedHashMap<>());
    Logger.INSTANCE.setLoggingEnabled(app, true);
    PGRestClient.setPaId(null, null);
    PGRestClient.setAlternatePaId(null, null);
    return app;
  }

  private static void set(final Class<?> type, final Object target, final String name,
      final Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  /** A user name that no other test uses. */
  public static String newUser() {
    return "user-" + UUID.randomUUID();
  }

  /** Starts the agent as an app does and waits until it is logged in with the alarms set. */
  public static Application startAgent(final String user, final int sensors) throws Exception {
    Application app = reset();
    PGSettings.getInstance().sensors = sensors;
    PGAgent.start(app, "client:secret", user, "secret-" + user);
    await(() -> SensorServiceUtils.getToken(app) != null && alarm(app, "STATUS_CHECK") != null);
    return app;
  }

  /** Runs the main looper, advancing the clock, until the condition holds. */
  public static void await(final Callable<Boolean> condition) throws Exception {
    for (int i = 0; !condition.call(); i++) {
      if (i > 500) {
        fail("condition not met in time");
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }

  /** The scheduled alarm whose broadcast's action starts with the prefix, or null. */
  public static ShadowAlarmManager.ScheduledAlarm alarm(final Context ctx, final String prefix) {
    AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(prefix)) {
        return alarm;
      }
    }
    return null;
  }

  /** Lets the alarm go off: its broadcast is sent as AlarmManager sends it. */
  public static void fire(final Context ctx, final String prefix) throws Exception {
    PendingIntent operation = alarm(ctx, prefix).operation;
    operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Saves settings for the token's user on the server, as the settings page would. */
  public static void saveSettings(final String token, final Object... namesAndValues) throws Exception {
    JSONArray data = new JSONArray();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      data.put(new JSONObject().put("name", namesAndValues[i]).put("value", namesAndValues[i + 1]));
    }
    JSONArray body = new JSONArray().put(new JSONObject().put("operation", "save").put("data", data));
    new RestSyncClient().executeRequest(new RestPostRequest(
        SensorServiceUtils.buildUrl("/settings?access_token=" + token), "application/json",
        body.toString().getBytes()));
  }

  /** The events the device still keeps. */
  public static JSONArray pendingEvents(final Context ctx) throws Exception {
    String stored = SensorServiceUtils.getString(ctx, "PENDING_EVENTS");
    return stored == null ? new JSONArray() : new JSONArray(stored);
  }

  /** The first event of the array with the name, or null. */
  public static JSONObject find(final JSONArray events, final String name) {
    for (int i = 0; i < events.length(); i++) {
      if (name.equals(events.optJSONObject(i).optString("name"))) {
        return events.optJSONObject(i);
      }
    }
    return null;
  }
}
