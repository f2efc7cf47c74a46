package com.evtaria.api;

import static com.evtaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evtaria.TestSupport;
import com.evtaria.rest.PGRestClient;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorServiceUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    assertEquals(EventLogManager.INSTANCE.getSession(), SensorServiceUtils.getString2(app, "LAST_SESSION_ID"));
    assertTrue(SensorServiceUtils.isLocationTrackingAvailable(app));
    assertFalse(SensorServiceUtils.isAppScanningAvailable(app));
    assertFalse(SensorServiceUtils.isFbConnectAvailable(app));
    assertTrue(SensorServiceUtils.isInstalledAppScanningAvailable(app));
    assertTrue(SensorServiceUtils.isAppScanning(app));
  }
}
