package com.evtaria.sensor.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.evtaria.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the live sensors; each logs what it reads through EventLogManager.
 */
enum SensorLoader {
    INSTANCE;

    static final String LOCATION = "location";
    static final String RUNNING_APPS = "app";
    static final String INSTALLED_APPS = "installed app";

    private final Map<String, Sensor> sensors = new LinkedHashMap<>();

    /** Starts each sensor that is enabled and available. */
    synchronized void startSensors(final Context context) {
        if (SensorServiceUtils.isLocationTracking(context)
                && SensorServiceUtils.isLocationTrackingAvailable(context)) {
            startSensor(context, LOCATION);
        }
        if (SensorServiceUtils.isAppScanning(context)
                && SensorServiceUtils.isAppScanningAvailable(context)) {
            startSensor(context, RUNNING_APPS);
        }
        if (SensorServiceUtils.isInstalledAppScanning(context)
                && SensorServiceUtils.isInstalledAppScanningAvailable(context)) {
            startSensor(context, INSTALLED_APPS);
        }
    }

    synchronized void startSensor(final Context context, final String name) {
        if (sensors.containsKey(name)) {
            return;
        }
        Sensor sensor;
        if (LOCATION.equals(name)) {
            sensor = new LocationSensor();
        } else if (RUNNING_APPS.equals(name)) {
            sensor = new RunningAppsSensor();
        } else if (INSTALLED_APPS.equals(name)) {
            sensor = new InstalledAppsSensor();
        } else {
            return;
        }
        sensors.put(name, sensor);
        sensor.start(context);
    }

    synchronized void stopSensor(final String name) {
        Sensor sensor = sensors.remove(name);
        if (sensor != null) {
            sensor.stop();
        }
    }

    /** Stops each live sensor. */
    synchronized void destroySensors() {
        for (Sensor sensor : sensors.values()) {
            sensor.stop();
        }
    }

    /** Forgets the sensors. */
    synchronized void clearSensors() {
        sensors.clear();
    }

    private interface Sensor {
        void start(Context context);

        void stop();
    }

    /** Logs each location fix. */
    private static final class LocationSensor implements Sensor, LocationListener {
        private LocationManager locationManager;

        @Override
        public void start(final Context context) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 50f, this,
                        Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.INSTANCE.error("SensorLoader", "No location: " + e.getMessage());
            }
        }

        @Override
        public void stop() {
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(final Location location) {
            Map<String, String> data = new HashMap<>();
            data.put("latitude", String.valueOf(location.getLatitude()));
            data.put("longitude", String.valueOf(location.getLongitude()));
            data.put("accuracy", String.valueOf(location.getAccuracy()));
            EventLogManager.INSTANCE.logSubEvent(1, "location", data, 0);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    }

    /** Logs the running processes when started. */
    private static final class RunningAppsSensor implements Sensor {
        @Override
        public void start(final Context context) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<String> names = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    names.add(process.processName);
                }
            }
            Map<String, String> data = new HashMap<>();
            data.put("apps", TextUtils.join(",", names));
            EventLogManager.INSTANCE.logSubEvent(2, "running_apps", data, 0);
        }

        @Override
        public void stop() {
        }
    }

    /** Logs the installed packages when started. */
    private static final class InstalledAppsSensor implements Sensor {
        @Override
        public void start(final Context context) {
            List<String> names = new ArrayList<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                names.add(info.packageName);
            }
            Map<String, String> data = new HashMap<>();
            data.put("packages", TextUtils.join(",", names));
            EventLogManager.INSTANCE.logSubEvent(3, "installed_apps", data, 0);
        }

        @Override
        public void stop() {
        }
    }
}
