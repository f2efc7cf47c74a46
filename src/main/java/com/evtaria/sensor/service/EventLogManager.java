package com.evtaria.sensor.service;

import android.content.Context;
import android.text.TextUtils;

import com.evtaria.api.PGAgent;
import com.evtaria.logging.Logger;
import com.evtaria.rest.PGRestClient;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the logged sub-events in the preferences until the server has taken them,
 * and the current session.
 */
public enum EventLogManager {
    INSTANCE;

    private static final String PENDING_EVENTS = "PENDING_EVENTS";

    private static final int SESSION_EVENT = 1;

    private int uploadInterval = 180;

    private String session;

    private long sessionStart;

    /**
     * @return the current session id, or null when no session is open.
     */
    public synchronized String getSession() {
        return session;
    }

    /**
     * Opens a new session.
     *
     * @return its id
     */
    public synchronized String startSession(final long time) {
        session = UUID.randomUUID().toString();
        sessionStart = time;
        return session;
    }

    /**
     * Closes the current session, logging its length.
     */
    public synchronized void endSession(final long time) {
        if (session != null) {
            logSubEvent(SESSION_EVENT, "session", null, (int) ((time - sessionStart) / 1000));
            session = null;
        }
    }

    /**
     * Adds an event to the pending events.
     */
    public synchronized void logSubEvent(final int type, final String name,
            final Map<String, String> params, final int durationSeconds) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("name", name);
            event.put("data", params == null ? new JSONObject() : new JSONObject(params));
            event.put("duration", durationSeconds);
            event.put("session", session);
            event.put("time", System.currentTimeMillis());
            JSONArray events = pendingEvents();
            events.put(event);
            SensorServiceUtils.saveString(PGAgent.application, PENDING_EVENTS, events.toString());
        } catch (JSONException e) {
            Logger.INSTANCE.error("EventLogManager", "Event not logged: " + e.getMessage());
        }
    }

    /**
     * @return the events that the server has not taken yet.
     */
    private synchronized JSONArray pendingEvents() throws JSONException {
        String stored = SensorServiceUtils.getString(PGAgent.application, PENDING_EVENTS);
        return TextUtils.isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
    }

    /**
     * Sends the pending events to the server and drops those it took. Blocks: call it off the
     * main thread.
     */
    public void uploadPendingEvents(final Context context) {
        try {
            JSONArray events = pendingEvents();
            if (events.length() == 0) {
                return;
            }
            PGRestClient.sendEvents(SensorServiceUtils.getToken(context), events.toString());
            synchronized (this) {
                JSONArray kept = new JSONArray();
                JSONArray current = pendingEvents();
                for (int i = events.length(); i < current.length(); i++) {
                    kept.put(current.get(i));
                }
                SensorServiceUtils.saveString(context, PENDING_EVENTS, kept.toString());
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("EventLogManager", "Events kept for the next upload: " + e.getMessage());
        }
    }

    /**
     * @return seconds between event uploads.
     */
    public int getUploadInterval() {
        return uploadInterval;
    }

    /**
     * Reads the upload interval from the settings and reschedules the upload when it changed.
     */
    public void applySettings(final JSONArray settings) {
        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.optJSONObject(i);
            if ("event_upload_interval".equals(setting.optString("name"))) {
                int interval = setting.optInt("value", uploadInterval);
                if (interval != uploadInterval) {
                    uploadInterval = interval;
                    SensorServiceUtils.scheduleLogProcess();
                }
            }
        }
    }
}
