package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evtaria.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileCacheThread extends Thread {
    private Context context;

    ProfileCacheThread(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public void run() {
        try {
            final String status = DatabaseManager.INSTANCE.getStatus();
            if (!TextUtils.isEmpty(status)) {
                SensorServiceUtils.profile = new JSONObject(status);
                Intent intent = new Intent("com.evtaria.USER_PROFILE_AVAILABLE");
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
