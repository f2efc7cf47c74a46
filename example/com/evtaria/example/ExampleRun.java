package com.evtaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evtaria.TestSupport;
import com.evtaria.api.PGAgent;
import com.evtaria.rest.PGRestClient;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.evtaria.stub.SensorProfileServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleApplication under Robolectric against the stand-in server on loopback and prints
 * what came back. Not one of the tests: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

  private static SensorProfileServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = TestSupport.server();
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestSupport.await(() -> TestSupport.alarm(app, "STATUS_CHECK") != null);
    String token = SensorServiceUtils.getToken(app);
    System.out.println("token: " + token);

    PGRestClient.saveSensorSettingsAsync(token, app);
    TestSupport.await(() -> server.settings("example-user").length() > 0);
    TestSupport.fire(app, "STATUS_CHECK");
    TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> "com.pg.VERIFY_AD_ID".equals(i.getAction())));
    System.out.println("settings applied: " + server.settings("example-user")
        + " -> location " + SensorServiceUtils.isLocationTracking(app)
        + ", running apps " + SensorServiceUtils.isAppScanning(app)
        + ", installed apps " + SensorServiceUtils.isInstalledAppScanning(app));

    PGAgent.startTimedEvent("example screen", null);
    PGAgent.endTimedEvent("example screen");
    PGAgent.flushPendingEvents();
    TestSupport.await(() -> server.events().length() > 0);
    System.out.println("events received: " + server.events());
  }
}
