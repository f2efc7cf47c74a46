package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;

import com.evtaria.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileRestoreThread extends Thread {
    private Context context;

    ProfileRestoreThread(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public void run() {
        try {
            final String status = DatabaseManager.INSTANCE.getStatus();
            if (status != null) {
                SensorServiceUtils.profile = new JSONObject(status);
                Intent intent = new Intent("com.evtaria.USER_PROFILE_AVAILABLE");
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
