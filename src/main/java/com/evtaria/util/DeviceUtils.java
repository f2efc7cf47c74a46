package com.evtaria.util;

import android.content.Context;
import android.os.Build;

import com.evtaria.sensor.service.SensorServiceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device the agent runs on.
 */
public final class DeviceUtils {

  private DeviceUtils() {
  }

  /**
   * @return the current local date and time, for log lines.
   */
  public static String getCurrentDate() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
  }

  /**
   * @param context the context
   * @return the device information sent to the server, as JSON text.
   */
  public static String getDeviceInfo(final Context context) {
    JSONObject device = new JSONObject();
    try {
      device.put("manufacturer", Build.MANUFACTURER);
      device.put("model", Build.MODEL);
      device.put("os_version", Build.VERSION.RELEASE);
      device.put("sdk_int", Build.VERSION.SDK_INT);
      device.put("package", context.getPackageName());
      device.put("unique_id", SensorServiceUtils.getUniqueId(context));
      device.put("unique_id_type", SensorServiceUtils.getUniqueIdType(context));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return device.toString();
  }
}
