package com.evtaria.sensor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that runs the sensors.
 */
public final class SensorService extends Service {

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String command = intent == null ? null : intent.getStringExtra("command");
        if (command == null) {
            SensorLoader.INSTANCE.startSensors(this);
        } else if (command.startsWith("start ")) {
            SensorLoader.INSTANCE.startSensor(this, command.substring("start ".length()));
        } else if (command.startsWith("stop ")) {
            SensorLoader.INSTANCE.stopSensor(command.substring("stop ".length()));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SensorLoader.INSTANCE.destroySensors();
        SensorLoader.INSTANCE.clearSensors();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
