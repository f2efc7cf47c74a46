package com.evtaria.api;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evtaria.logging.Logger;
import com.evtaria.rest.PGRestClient;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent that an application starts: it registers the user, logs in, opens a session and
 * starts the sensor service.
 */
public final class PGAgent {

  /** The application that started the agent. */
  public static Application application;

  /** The open timed events: their start time and parameters, by name. */
  static Map<String, Pair<Long, Map<String, String>>> timedEvents = new HashMap<>();

  private PGAgent() {
  }

  /**
   * Starts the agent for the application's user.
   *
   * @param app the application
   * @param apiKey the client credentials, id:secret
   * @param username the user name
   * @param password the password
   */
  public static void start(final Application app, final String apiKey, final String username,
      final String password) {
    application = app;
    SensorServiceUtils.saveString(app, "username", username);
    SensorServiceUtils.saveString(app, "api_key", apiKey);
    SensorServiceUtils.saveString(app, "password", password);

    PGSettings settings = PGSettings.getInstance();
    SensorServiceUtils.setLocationTrackingAvailable(app, settings.isLocationSensorSet());
    SensorServiceUtils.setAppScanningAvailable(app, settings.isRunningAppSensorSet());
    SensorServiceUtils.setFbConnectAvailable(app, settings.isFacebookSensorSet());
    SensorServiceUtils.setInstalledAppScanningAvailable(app, settings.isInstalledAppSensorSet());
    SensorServiceUtils.setAppScanning(app, settings.isAppSensorEnabled());

    IntentFilter filter = new IntentFilter("com.pg.DISABLE_LOGS");
    filter.addAction("com.pg.ENABLE_LOGS");
    filter.addAction(Intent.ACTION_SHUTDOWN);
    filter.addAction("com.pg.VERIFY_AD_ID");
    app.registerReceiver(new PGIntentReceiver(), filter);

    new Thread(() -> {
      SensorServiceUtils.upgradeUniqueIdStorage(app);
      if (SensorServiceUtils.getUniqueId(app) == null) {
        readAdvertisingId();
      }
      PGRestClient.setPaId(SensorServiceUtils.getUniqueId(app), SensorServiceUtils.getUniqueIdType(app));
      PGRestClient.setAlternatePaId(SensorServiceUtils.getAltUniqueId(app),
          SensorServiceUtils.getAltUniqueIdType(app));
      registerAndLogin();
      String sessionId = EventLogManager.INSTANCE.startSession(Calendar.getInstance().getTimeInMillis());
      SensorServiceUtils.saveString(app, "LAST_SESSION_ID", sessionId);
      new Handler(Looper.getMainLooper()).post(() -> SensorServiceUtils.start(app));
    }).start();
  }

  /**
   * Starts timing an event.
   *
   * @param name the event's name
   * @param params its parameters, logged when there are ten at most
   */
  public static void startTimedEvent(final String name, final Map<String, String> params) {
    timedEvents.put(name, Pair.create(Calendar.getInstance().getTimeInMillis(), params));
  }

  /**
   * Ends a timed event and logs it with its duration.
   *
   * @param name the event's name
   */
  public static void endTimedEvent(final String name) {
    Pair<Long, Map<String, String>> pair = timedEvents.remove(name);
    if (pair != null) {
      int duration = (int) ((Calendar.getInstance().getTimeInMillis() - pair.first) / 1000);
      Map<String, String> value = (pair.second != null && pair.second.size() <= 10) ? pair.second : null;
      EventLogManager.INSTANCE.logSubEvent(4, name, value, duration);
    }
  }

  /**
   * Uploads the pending events now, in the background.
   */
  public static void flushPendingEvents() {
    new Thread(() -> EventLogManager.INSTANCE.uploadPendingEvents(application)).start();
  }

  static void handleSessionEnd(final long time) {
    EventLogManager.INSTANCE.endSession(time);
    SensorServiceUtils.removeKey(application, "LAST_SESSION_ID");
  }

  /**
   * Drops the access token, then registers and logs in again in the background.
   */
  public static void reRegister() {
    new Thread(PGAgent::registerAndLogin).start();
  }

  private static void registerAndLogin() {
    SensorServiceUtils.clearToken(application);
    PGRestClient.registerSilently(SensorServiceUtils.getApiKey(application),
        SensorServiceUtils.getString(application, "username"),
        SensorServiceUtils.getString(application, "password"));
    SensorServiceUtils.loginAndStoreToken(application);
  }

  /**
   * Reads the advertising id again, in the background.
   */
  static void fetchAdvertisingId() {
    new Thread(PGAgent::readAdvertisingId).start();
  }

  private static void readAdvertisingId() {
    try {
      String id = AdvertisingIdClient.getAdvertisingIdInfo(application).getId();
      SensorServiceUtils.saveUniqueId(application, id, "IDFA");
      PGRestClient.setPaId(id, "IDFA");
    } catch (Exception e) {
      Logger.INSTANCE.error("PGAgent", "No advertising id: " + e.getMessage());
    }
  }
}
