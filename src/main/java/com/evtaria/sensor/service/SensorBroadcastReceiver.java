package com.evtaria.sensor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evtaria.rest.PGRestClient;
import com.evtaria.util.DeviceUtils;

/**
 * Handles the broadcasts of the agent's alarms, registered by SensorServiceUtils.start.
 */
final class SensorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (SensorServiceUtils.statusCheckAction.equals(action)) {
            SensorServiceUtils.requestSettings(context);
            SensorServiceUtils.checkProfileState(context);
            if (!SensorServiceUtils.isDeviceInfoSent(context)) {
                SensorServiceUtils.requestDeviceInfoSend(context, 2);
            }
        } else if (SensorServiceUtils.logProcessAction.equals(action)) {
            new Thread(() -> {
                EventLogManager.INSTANCE.uploadPendingEvents(context);
                SensorServiceUtils.scheduleLogProcess();
            }).start();
        } else if (SensorServiceUtils.profileAuthAction.equals(action)) {
            SensorServiceUtils.checkProfileAuthorization(context);
        } else if (SensorServiceUtils.profileUpdateAction.equals(action)) {
            SensorServiceUtils.refreshProfileIfExpired(context);
        } else if ("com.pg.SEND_DEV_INFO".equals(action)) {
            int seconds = SensorServiceUtils.getInt(context, "send_device_info", 0);
            new Handler(Looper.getMainLooper()).postDelayed(() -> PGRestClient.sendDeviceInfoAsync(
                    SensorServiceUtils.getToken(context), DeviceUtils.getDeviceInfo(context),
                    new PGRestClient.RawResponseListener() {
                        @Override
                        public void handleSuccess(final String response) {
                            super.handleSuccess(response);
                            SensorServiceUtils.markDeviceInfoSent(context);
                        }
                    }), seconds * 1000L);
        }
    }
}
