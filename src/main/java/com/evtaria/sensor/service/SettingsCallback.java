package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;

import com.evtaria.logging.Logger;
import com.evtaria.rest.PGRestClient;

import org.json.JSONObject;

final class SettingsCallback extends PGRestClient.JsonResponseListener {
    private Context context;

    SettingsCallback(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public synchronized void handleSuccess(JSONObject jsonObject) {
        super.handleSuccess(jsonObject);
        if (!jsonObject.has("error")) {
            SensorServiceUtils.applySettings(context, jsonObject.optJSONArray("array"));

            Logger.INSTANCE.debug("SensorServiceUtils", "Settings call. Checking auth");
            if (SensorServiceUtils.isProfileAuthCheckDue(context)) {
                SensorServiceUtils.checkProfileAuthorization(context);
            }

            Intent intent = new Intent("com.pg.VERIFY_AD_ID");
            intent.putExtra("package", context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
