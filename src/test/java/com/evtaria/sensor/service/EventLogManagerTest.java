package com.evtaria.sensor.service;

import static com.evtaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evtaria.TestSupport;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogManagerTest {

  @Test
  public void logProcessAlarmUploadsKeptEventsAndKeepsThemWhenUploadFails() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    String name = "tap-" + SensorServiceUtils.getString(app, "username");
    EventLogManager.INSTANCE.logSubEvent(7, name, Collections.singletonMap("button", "ok"), 3);
    assertNotNull(TestSupport.find(TestSupport.pendingEvents(app), name));

    SensorServiceUtils.setToken(app, "stale");
    TestSupport.fire(app, "LOG_PROCESS");
    await(() -> TestSupport.alarm(app, "LOG_PROCESS").interval == 180000L
        && SensorServiceUtils.getToken(app) != null && !"stale".equals(SensorServiceUtils.getToken(app)));
    assertNotNull(TestSupport.find(TestSupport.pendingEvents(app), name));
    assertNull(TestSupport.find(TestSupport.server().events(), name));

    TestSupport.fire(app, "LOG_PROCESS");
    await(() -> TestSupport.find(TestSupport.server().events(), name) != null);
    JSONObject event = TestSupport.find(TestSupport.server().events(), name);
    assertEquals(7, event.getInt("type"));
    assertEquals("ok", event.getJSONObject("data").getString("button"));
    assertEquals(3, event.getInt("duration"));
    assertEquals(EventLogManager.INSTANCE.getSession(), event.getString("session"));
    await(() -> TestSupport.pendingEvents(app).length() == 0);
  }

  @Test
  public void uploadIntervalSettingReschedulesTheLogProcessAlarm() throws Exception {
    Application app = TestSupport.startAgent(TestSupport.newUser(), 0);
    EventLogManager.INSTANCE.applySettings(new JSONArray("[{\"name\": \"paweburl\", \"value\": \"x\"}]"));
    assertEquals(180, EventLogManager.INSTANCE.getUploadInterval());
    assertEquals(0L, TestSupport.alarm(app, "LOG_PROCESS").interval);

    TestSupport.saveSettings(SensorServiceUtils.getToken(app), "event_upload_interval", "60");
    TestSupport.fire(app, "STATUS_CHECK");
    await(() -> EventLogManager.INSTANCE.getUploadInterval() == 60);
    assertEquals(60000L, TestSupport.alarm(app, "LOG_PROCESS").interval);
  }
}
