package com.evtaria.sensor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.api.PGException;
import com.evtaria.util.DeviceUtils;
import com.evtaria.logging.Logger;
import com.evtaria.database.DatabaseManager;
import com.evtaria.rest.HttpResponse;
import com.evtaria.rest.PGRestClient;
import com.evtaria.rest.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is intended to provide support for managing service.
 */

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused", "BooleanMethodIsAlwaysInverted", "PointlessBooleanExpression", "ConstantConditions"})
public final class SensorServiceUtils {

    /**
     * Pending intent
     */
    static PendingIntent statusCheckIntent = null;

    private static PendingIntent logProcessIntent = null;

    /**
     * Alarm manager instance.
     */
    static AlarmManager alarmManager = null;
    private static String baseUrl;
    private static final String tokenKey;

    public static final class ServerConfig {
        public String url;
    }

    public enum Environment {
        LOCAL,
        DEVELOPMENT,
        DEMO,
        QA,
        QA1,
        STAGING,
        PRODUCTION;
    }

    static {
        ServerConfig cfg = new ServerConfig();
        final Environment TARGET = Environment.DEVELOPMENT;

        switch (TARGET) {
            case LOCAL:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case DEVELOPMENT:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case DEMO:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case QA:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case QA1:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case STAGING:
                cfg.url = "https://apis.sensorprofile.example";
                break;
            case PRODUCTION:
            default:
                cfg.url = "https://apis.sensorprofile.example";
                break;
        }

        baseUrl = System.getProperty("evtaria.server.url", cfg.url);
        tokenKey = baseUrl;
    }

    /**
     * Private constructor
     */
    private SensorServiceUtils() {

    }

    static JSONObject profile = null;
    public static String statusCheckAction = "STATUS_CHECK";
    static String logProcessAction = "LOG_PROCESS";
    public static String profileUpdateAction = "com.pg.UPDATE_PROFILE_DATA";
    public static String profileAuthAction = "com.pg.CHECK_PROFILE_AUTHORIZATION";
    public static final String SETTINGS_SAVED_ACTION = "com.pg.SETTINGS_SAVED";

    private static PendingIntent profileUpdateIntent = null;
    private static PendingIntent profileAuthIntent = null;

    public static void start(final Context ctx) {
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        final String token = getToken(ctx);
        profile = null;
        profileAuthAction = "com.pg.CHECK_PROFILE_AUTHORIZATION" + token;
        profileUpdateAction = "com.pg.UPDATE_PROFILE_DATA" + token;
        statusCheckAction = "STATUS_CHECK" + token;
        logProcessAction = "LOG_PROCESS" + token;
        serviceStoppedAction = "service stopped" + token;

        if (statusCheckIntent == null) {
            statusCheckIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(statusCheckAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (logProcessIntent == null) {
            logProcessIntent = PendingIntent.getBroadcast(ctx, 1, new Intent(logProcessAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (profileUpdateIntent == null) {
            profileUpdateIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (profileAuthIntent == null) {
            profileAuthIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(profileAuthAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String optedOut = getString(ctx, flagKeys.OPT_OUT);
        if (optedOut != null) {
            checkOptOut(ctx);
        } else {

            Logger.INSTANCE.info("SensorServiceUtils", "--> Util, try to start service");

            final IntentFilter intentFilter = new IntentFilter(statusCheckAction);
            intentFilter.addAction(logProcessAction);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(serviceStoppedAction);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(profileAuthAction);
            intentFilter.addAction(profileUpdateAction);
            intentFilter.addAction("com.pg.SEND_DEV_INFO");
            ctx.registerReceiver(sensorReceiver, intentFilter);

            new ProfileRestoreThread(ctx).start();

            // Schedule recurring jobs that are managed by alarms.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), getStatusCheckIntent(ctx));
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 180000, getLogProcessIntent(ctx));

            scheduleProfileAuthCheck(ctx);
            scheduleProfileDownload(ctx);

            Logger.INSTANCE.info("SensorServiceUtils", "--> Util, start service");
            final Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(ctx.getPackageName(), SensorService.class.getName()));
            serviceIntent.setAction("com.evtaria.SensorService");
            ctx.startService(serviceIntent);
        }
    }

    public static void stop(final Context ctx) {
        Logger.INSTANCE.info("SensorServiceUtils", "Stopping service...");
        SensorLoader.INSTANCE.destroySensors();
        SensorLoader.INSTANCE.clearSensors();

        Intent stopIntent = new Intent();
        stopIntent.setComponent(new ComponentName(ctx.getPackageName(), SensorService.class.getName()));
        stopIntent.setAction("com.evtaria.SensorService");
        ctx.stopService(stopIntent);
    }

    /**
     * Preferences
     */
    static final class flagKeys {
        static final String APP_SCANNING = "APP_SCANNING";
        static final String LOCATION_TRACKING = "LOCATION_TRACKING";
        static final String OPT_OUT = "OPT_OUT";
        static final String PA_APP = "PA_APP";
        static final String LOG_ID = "LOG_ID";

        static final String INSTALLED_APP_SCANNING = "INSTALLED_APP_SCANNING";
        static final String LOCATION_TRACKING_AVAILABLE = "LOCATION_TRACKING_AVAILABLE";
        static final String APP_SCANNING_AVAILABLE = "APP_SCANNING_AVAILABLE";
        static final String INSTALLED_APP_SCANNING_AVAILABLE = "INSTALLED_APP_SCANNING_AVAILABLE";
        static final String APP_SCANNING_ALERT_SHOWN = "APP_SCANNING_ALERT_SHOWN";
        static final String FB_CONNECT_AVAILABLE = "FB_CONNECT_AVAILABLE";
        static final String FB_CONNECTED = "FB_CONNECTED";
        static final String FB_TOKEN = "FB_TOKEN";
        static final String DEVICE_INFO_SENT = "device_info_sent";
        static final String UNIQUE_ID = "unique_id";
        static final String UNIQUE_ID_TYPE = "unique_id_type";
    }

    private static SharedPreferences prefsFor(Context ctx, String key) {
        final SharedPreferences prefs = ctx.getSharedPreferences("PGPrefFile", Context.MODE_PRIVATE);

        if (key.equals(flagKeys.APP_SCANNING) || key.equals(flagKeys.LOCATION_TRACKING) ||
                key.equals(flagKeys.FB_TOKEN) || key.equals(flagKeys.LOG_ID) ||
                key.equals(flagKeys.DEVICE_INFO_SENT) || key.equals("send_device_info") ||
                key.equals(DEVICE_LAST_PUSH_TIME_KEY) || key.equals(flagKeys.FB_CONNECTED) ||
                "profile_error_code".equals(key) || "profile_error_msg".equals(key) ||
                key.equals(flagKeys.APP_SCANNING_ALERT_SHOWN)) {
            String userName = prefs.getString("username", "") + "_pref";
            return ctx.getSharedPreferences(userName, Context.MODE_PRIVATE);
        }
        return prefs;

    }

    public static void clearPreferences(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("PGPrefFile", Context.MODE_PRIVATE);
        String userName = prefs.getString("username", "") + "_pref";
        ctx.getSharedPreferences(userName, Context.MODE_PRIVATE).edit().clear().commit();
        prefs.edit().clear().commit();
    }

    public static void saveString(final Context act, final String key, final String value) {
        SharedPreferences.Editor editor = prefsFor(act, key).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveBoolean(final Context act, final String key, final boolean value) {
        SharedPreferences.Editor editor = prefsFor(act, key).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getString(final Context act, final String key) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.getString(key, null);
    }

    private static boolean getFlagDefaultTrue(final Context act, final String key) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.getBoolean(key, true);
    }

    public static boolean getBoolean(final Context act, final String key, boolean defaultValue) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void saveLong(final Context act, final String key, final long value) {
        SharedPreferences.Editor editor = prefsFor(act, key).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(final Context act, final String key, long defaultValue) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.getLong(key, defaultValue);

    }

    public static void saveInt(final Context act, final String key, final int value) {
        SharedPreferences.Editor editor = prefsFor(act, key).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(final Context act, final String key, int defaultValue) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.getInt(key, defaultValue);
    }

    public static void removeKey(final Context act, final String key) {
        SharedPreferences.Editor editor = prefsFor(act, key).edit();
        editor.remove(key);
        editor.commit();
    }

    public static boolean hasKey(final Context act, final String key) {
        final SharedPreferences prefs = prefsFor(act, key);
        return prefs.contains(key);
    }

    /**
     * @param act Context instance
     * @return Access token.
     */
    public static String getToken(final Context act) {
        String ret = getString(act, tokenKey);
        Logger.INSTANCE.debug("SensorServiceUtils", "Token present: " + !TextUtils.isEmpty(ret));
        return ret;
    }

    // Older storage kept unique_id and unique_id_type as separate keys.
    // All ids are now stored under unique_id as id#type pairs joined by '$',
    // e.g. unique_id = 123#IDFA$456#OTHER

    public static void upgradeUniqueIdStorage(final Context act) {
        String oldUniqueIdType = getString(act, flagKeys.UNIQUE_ID_TYPE);
        if (!TextUtils.isEmpty(oldUniqueIdType)) {
            String oldUniqueId = getString(act, flagKeys.UNIQUE_ID);
            removeKey(act, flagKeys.UNIQUE_ID);
            removeKey(act, flagKeys.UNIQUE_ID_TYPE);
            saveUniqueId(act, oldUniqueId, oldUniqueIdType);
            Logger.INSTANCE.debug("SensorServiceUtils", "checkAndUpgradeToSingleKeyForUniqueIdAndType DONE");
            String uniqueIdRead = getUniqueId(act);
            boolean readMatchesOldUniqueId = TextUtils.equals(uniqueIdRead, oldUniqueId);
            Logger.INSTANCE.debug("SensorServiceUtils", "checkAndUpgradeToSingleKeyForUniqueIdAndType TEST SUCCESS: " + readMatchesOldUniqueId);
        }
    }

    private static List<Pair<String, String>> getUniqueIdList(final Context act) {
        final String uniqueIdSingleKey = flagKeys.UNIQUE_ID;
        List<Pair<String, String>> list = new ArrayList<>();
        final String fullStr = getString(act, uniqueIdSingleKey);
        Logger.INSTANCE.debug("SensorServiceUtils", "getUniqueIdAndTypeList stored:" + fullStr);
        if (!TextUtils.isEmpty(fullStr)) {
            final String[] pairs = fullStr.split("\\$");
            if (pairs != null && pairs.length > 0) {
                Logger.INSTANCE.debug("SensorServiceUtils", "getUniqueIdAndTypeList pairs count:" + pairs.length);
                for (final String pair : pairs) {
                    final String[] e = pair.split("\\#");
                    if (e != null && e.length == 2) {
                        Pair<String, String> p = new Pair<>(e[0], e[1]);
                        list.add(p);
                        Logger.INSTANCE.debug("SensorServiceUtils", "getUniqueIdAndTypeList found and added pair: " + p.first + "," + p.second);
                    }
                }
            }
        }
        return list;
    }

    public static boolean usesIdfaType(final Context act) {
        return "IDFA".equals(getUniqueIdType(act)) || "IDFA".equals(getAltUniqueIdType(act));
    }

    public static void saveUniqueId(final Context act, final String id, final String idType) {
        final String uniqueIdSingleKey = flagKeys.UNIQUE_ID;
        final String newEntry = id + "#" + idType;
        final String oldEntry = getString(act, uniqueIdSingleKey);
        Logger.INSTANCE.debug("SensorServiceUtils", "saveUniqueId new Pair:" + newEntry);
        Logger.INSTANCE.debug("SensorServiceUtils", "saveUniqueId old Saved If Any:" + oldEntry);
        if (TextUtils.isEmpty(oldEntry)) {
            saveString(act, uniqueIdSingleKey, newEntry);
            Logger.INSTANCE.debug("SensorServiceUtils", "saveUniqueId final added: " + newEntry);
        } else if (!("$" + oldEntry).contains("$" + id + "#")) { // Don't append an id that is already stored.
            String finalStrForStore = oldEntry + "$" + newEntry;
            saveString(act, uniqueIdSingleKey, finalStrForStore);
            Logger.INSTANCE.debug("SensorServiceUtils", "saveUniqueId final appended: " + finalStrForStore);
        }
    }

    public static String getUniqueId(final Context act) {
        List<Pair<String, String>> list = getUniqueIdList(act);
        Logger.INSTANCE.debug("SensorServiceUtils", "getUniqueId list size: " + list.size());
        if (list.size() > 0) {
            final Pair<String, String> one = list.get(0);
            return one.first;
        }
        return null;
    }

    public static String getUniqueIdType(final Context act) {
        List<Pair<String, String>> list = getUniqueIdList(act);
        Logger.INSTANCE.debug("SensorServiceUtils", "getUniqueIdType list size: " + list.size());
        if (list.size() > 0) {
            final Pair<String, String> one = list.get(0);
            return one.second;
        }
        return null;
    }

    public static String getAltUniqueId(final Context act) {
        List<Pair<String, String>> list = getUniqueIdList(act);
        Logger.INSTANCE.debug("SensorServiceUtils", "getAltUniqueId list size: " + list.size());
        if (list.size() > 1) {
            final Pair<String, String> two = list.get(1);
            return two.first;
        }
        return null;
    }

    public static String getAltUniqueIdType(final Context act) {
        List<Pair<String, String>> list = getUniqueIdList(act);
        Logger.INSTANCE.debug("SensorServiceUtils", "getAltUniqueIdType list size: " + list.size());
        if (list.size() > 1) {
            final Pair<String, String> two = list.get(1);
            return two.second;
        }
        return null;
    }

    public static void removeAlternateId(final Context act) {
        List<Pair<String, String>> list = getUniqueIdList(act);
        Logger.INSTANCE.debug("SensorServiceUtils", "removeAlternateIdTypeIfAny list size: " + list.size());
        if (list.size() > 1) {
            removeKey(act, flagKeys.UNIQUE_ID);
            final Pair<String, String> one = list.get(0);
            saveUniqueId(act, one.first, one.second);
        }
    }

    /**
     * @param act   Context instance
     * @param token Access token
     */
    public static void setToken(final Context act, final String token) {
        if (token != null && token.trim().length() > 0) {
            saveString(act, tokenKey, token);
        }
    }

    /**
     * @param act Context instance
     */
    public static void clearToken(final Context act) {
        removeKey(act, tokenKey);
    }

    /**
     * @param act Context instance
     */
    public static void clearFbToken(final Context act) {
        removeKey(act, flagKeys.FB_TOKEN);

    }

    /**
     * Checks if user is connected to facebook or not
     *
     * @param act
     * @return boolean
     */
    public static boolean isFbConnected(final Context act) {
        return getBoolean(act, flagKeys.FB_CONNECTED, false);
    }

    public static void setFbConnected(final Context act, boolean value) {
        saveBoolean(act, flagKeys.FB_CONNECTED, value);
    }

    /**
     * @param act Context instance
     */
    public static void setLogId(final Context act, final int logId) {
        String value = String.valueOf(logId);
        saveString(act, flagKeys.LOG_ID, value);
    }

    /**
     * @param endPoint
     * @return url
     */

    public static String buildUrl(final String endPoint) {
        return baseUrl + "/sensorprofile" + endPoint;
    }

    /**
     * @param act Context instance
     * @param enabled true, if location tracking is enabled
     */
    public static void setLocationTracking(final Context act, boolean enabled) {
        if (!isOptedOut(act)) {
            saveBoolean(act, flagKeys.LOCATION_TRACKING, enabled);
            if (!TextUtils.isEmpty(getToken(act))) {
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(act.getPackageName(), SensorService.class.getName()));
                serviceIntent.setAction("com.evtaria.SensorService");
                if (enabled) {
                    serviceIntent.putExtra("command", "start location");
                } else {
                    serviceIntent.putExtra("command", "stop location");
                }
                act.startService(serviceIntent);
            }
        }
    }

    /**
     * Checks if users opted out or not!
     *
     * @param act Context Instance
     * @return opt out value
     */
    public static boolean isOptedOut(final Context act) {
        return getString(act, flagKeys.OPT_OUT) != null;
    }

    /*
     ** Whether app scanning is enabled
     * */
    public static boolean isAppScanning(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.APP_SCANNING);
    }

    public static boolean isInstalledAppScanning(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.INSTALLED_APP_SCANNING);
    }

    /**
     * Enables or disables app scanning
     *
     * @param act Context instance
     * @param enabled Set true to allow app scanning
     */
    public static void setAppScanning(final Context act, final boolean enabled) {
        if (!isOptedOut(act)) {
            saveBoolean(act, flagKeys.APP_SCANNING, enabled);
        }
        if (!isOptedOut(act) && !TextUtils.isEmpty(getToken(act))) {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(act.getPackageName(), SensorService.class.getName()));
            serviceIntent.setAction("com.evtaria.SensorService");
            if (enabled) {
                serviceIntent.putExtra("command", "start app");
            } else {
                serviceIntent.putExtra("command", "stop app");
            }
            act.startService(serviceIntent);
        }
    }

    /*
     ** Enables or disables installed app scanning
     * */
    public static void setInstalledAppScanning(final Context act, final boolean enabled) {
        if (!isOptedOut(act)) {
            saveBoolean(act, flagKeys.INSTALLED_APP_SCANNING, enabled);
        }

        if (!isOptedOut(act) && !TextUtils.isEmpty(getToken(act))) {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(act.getPackageName(), SensorService.class.getName()));
            serviceIntent.setAction("com.evtaria.SensorService");
            if (enabled) {
                serviceIntent.putExtra("command", "start installed app");
            } else {
                serviceIntent.putExtra("command", "stop installed app");
            }

            act.startService(serviceIntent);
        }
    }

    public static void setAppScanningAvailable(final Context act, boolean availability) {
        saveBoolean(act, flagKeys.APP_SCANNING_AVAILABLE, availability);
    }

    public static void setInstalledAppScanningAvailable(final Context act, boolean availability) {
        saveBoolean(act, flagKeys.INSTALLED_APP_SCANNING_AVAILABLE, availability);
    }

    public static void setLocationTrackingAvailable(final Context act, boolean availability) {
        saveBoolean(act, flagKeys.LOCATION_TRACKING_AVAILABLE, availability);
    }

    /**
     * Checks if location scanning available
     *
     * @param act Context Instance
     * @return
     */
    public static boolean isLocationTrackingAvailable(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.LOCATION_TRACKING_AVAILABLE);
    }

    /**
     * Checks if app scanning available
     *
     * @param act Context Instance
     * @return
     */
    public static boolean isAppScanningAvailable(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.APP_SCANNING_AVAILABLE);
    }

    public static boolean isInstalledAppScanningAvailable(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.INSTALLED_APP_SCANNING_AVAILABLE);
    }

    public static boolean isAppScanningAlertShown(final Context context) {
        return getBoolean(context, flagKeys.APP_SCANNING_ALERT_SHOWN, false);
    }

    public static void markAppScanningAlertShown(final Context context) {
        saveBoolean(context, flagKeys.APP_SCANNING_ALERT_SHOWN, true);
    }

    public static void setFbConnectAvailable(final Context act, boolean availability) {
        saveBoolean(act, flagKeys.FB_CONNECT_AVAILABLE, availability);
    }

    public static boolean isFbConnectAvailable(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.FB_CONNECT_AVAILABLE);
    }

    public static boolean isLocationTracking(final Context act) {
        return getFlagDefaultTrue(act, flagKeys.LOCATION_TRACKING);
    }

    public static String getApiKey(final Context act) {
        return getString(act, "api_key");
    }

    public static void loginAndStoreToken(final Context act) {

        final String apiKeyFromPrefs = getApiKey(act);
        final String usernameFromPrefs = getString(act, "username");
        final String passwordFromPrefs = getString(act, "password");

        try {
            final String result = PGRestClient.loginForAccessToken(apiKeyFromPrefs, usernameFromPrefs, passwordFromPrefs);
            setToken(act, result);

        } catch (Exception e) {
            // attempt to login, on failure do nothing
        }
    }

    /*
     ** Reads available sensor settings from a JSONArray and applies the value by enabling/disabling the corresponding sensors
     */
    public static void applySettings(final Context ctx, final JSONArray settings) {

        if (settings == null) {
            return;
        }
        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.optJSONObject(i);
            final String settingName = setting.optString("name");
            final String settingVal = setting.optString("value");

            if ("metadata_version".equals(settingName)) {
                saveString(ctx, "METADATA_VERSION", settingVal);
                saveString(ctx, "METADATA_LAST_UPDATE", setting.optString("time"));
            }
            else if ("paweburl".equals(settingName)) {
                saveString(ctx, "PAWEB_URL", settingVal);
            }
            else if ("partner_type".equals(settingName)) {
                saveString(ctx, "PARTNER_TYPE", settingVal);
            }
            else if (getFlagDefaultTrue(ctx, SensorServiceUtils.flagKeys.APP_SCANNING_AVAILABLE) && "running_app_sensor".equals(settingName)) {
                if ("on".equals(settingVal)) {
                    SensorServiceUtils.setAppScanning(ctx, true);
                    Logger.INSTANCE.debug("", "RUNNING_APP_SENSOR_ON");
                } else {
                    SensorServiceUtils.setAppScanning(ctx, false);
                    Logger.INSTANCE.debug("", "RUNNING_APP_SENSOR_OFF");
                }

            } else if (getFlagDefaultTrue(ctx, SensorServiceUtils.flagKeys.INSTALLED_APP_SCANNING_AVAILABLE) && "installed_app_sensor".equals(settingName)) {
                if ("on".equals(settingVal)) {
                    SensorServiceUtils.setInstalledAppScanning(ctx, true);
                    Logger.INSTANCE.debug("", "INSTALLED_APP_SENSOR_ON");
                } else {
                    SensorServiceUtils.setInstalledAppScanning(ctx, false);
                    Logger.INSTANCE.debug("", "INSTALLED_APP_SENSOR_OFF");
                }

            } else if (getFlagDefaultTrue(ctx, SensorServiceUtils.flagKeys.LOCATION_TRACKING_AVAILABLE) && "location_sensor".equals(settingName)) {
                if ("on".equals(settingVal)) {
                    SensorServiceUtils.setLocationTracking(ctx, true);
                    Logger.INSTANCE.debug("", "LOCATION_SENSOR_ON");
                } else {
                    SensorServiceUtils.setLocationTracking(ctx, false);
                    Logger.INSTANCE.debug("", "LOCATION_SENSOR_OFF");
                }

            } else if (getFlagDefaultTrue(ctx, SensorServiceUtils.flagKeys.FB_CONNECT_AVAILABLE) && "facebook_sensor".equals(settingName)) {
                if ("on".equals(settingVal)) {
                    SensorServiceUtils.saveBoolean(ctx, SensorServiceUtils.flagKeys.FB_CONNECTED, true);
                    Logger.INSTANCE.debug("", "FACEBOOK_SENSOR_ON");
                } else {
                    SensorServiceUtils.saveBoolean(ctx, SensorServiceUtils.flagKeys.FB_CONNECTED, false);
                    Logger.INSTANCE.debug("", "FACEBOOK_SENSOR_OFF");
                }

            }
            // A changed push timestamp means device info needs to be sent again
            else if ("device_last_push_timestamp".equals(settingName)) {
                String newTs = setting.optString("value");
                String oldTs = SensorServiceUtils.getString(ctx, DEVICE_LAST_PUSH_TIME_KEY);
                if (TextUtils.isEmpty(oldTs)) {
                    SensorServiceUtils.setDeviceLastPushTimestamp(ctx, newTs);
                } else {
                    if (!TextUtils.equals(oldTs, newTs)) {
                        SensorServiceUtils.setDeviceLastPushTimestamp(ctx, newTs);
                        SensorServiceUtils.requestDeviceInfoSend(ctx, 2);
                    }
                }
            }
            else if ("profile_cache_valid_duration".equals(settingName)) {
                long cacheValidDuration = setting.optLong("value");  // in secs
                SensorServiceUtils.saveLong(ctx, "profile_cache_valid_duration", cacheValidDuration);
                scheduleProfileDownload(ctx);
            }
            else if ("profile_status_check_freq".equals(settingName)) {
                long authCheckFreq = setting.optLong("value"); // in secs
                SensorServiceUtils.saveLong(ctx, "profile_update_frequency", authCheckFreq);
                scheduleProfileAuthCheck(ctx);
            }
        }
        EventLogManager.INSTANCE.applySettings(settings);
    }


    static void checkOptOut(final Context ctx) {
        boolean isPARegistered = getString(ctx, flagKeys.PA_APP) != null;

        if (!isPARegistered) {
            Logger.INSTANCE.info("SensorServiceUtils", "Check Opt-Out");

            PGRestClient.optOutAsync(new ResponseListener() {
                @Override
                public void onResponse(HttpResponse resp) {

                    String body = resp != null ? resp.getContent() : null;
                    JSONObject object = null;
                    try {
                        if (!TextUtils.isEmpty(body)) {
                            object = new JSONObject(body);
                        }
                    } catch (JSONException e) {
                        Logger.INSTANCE.error("SensorServiceUtils", "Error parsing opt-out response: " + e.getMessage());
                    }

                    if (resp == null || resp.getStatusCode() != 200 || object == null || object.opt("value") == null) {
                        Logger.INSTANCE.info("SensorServiceUtils", "Response: Device is NOT opted out");
                        removeKey(ctx, flagKeys.OPT_OUT);
                    } else {
                        Logger.INSTANCE.info("SensorServiceUtils", "Response: Device is already opted out");
                        saveString(ctx, flagKeys.OPT_OUT, "yes");

                        if (alarmManager == null) {
                            alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                        }

                        // Cancel all jobs
                        alarmManager.cancel(SensorServiceUtils.getStatusCheckIntent(ctx));
                        alarmManager.cancel(SensorServiceUtils.getLogProcessIntent(ctx));
                        alarmManager.cancel(SensorServiceUtils.getProfileUpdateIntent(ctx));
                        alarmManager.cancel(SensorServiceUtils.getProfileAuthIntent(ctx));

                        saveBoolean(ctx, SensorServiceUtils.flagKeys.LOCATION_TRACKING, false);
                        saveBoolean(ctx, SensorServiceUtils.flagKeys.APP_SCANNING, false);
                        removeKey(ctx, flagKeys.FB_TOKEN);

                        final Intent serviceIntent = new Intent();
                        serviceIntent.setComponent(new ComponentName(ctx.getPackageName(), SensorService.class.getName()));
                        serviceIntent.setAction("com.evtaria.SensorService");
                        serviceIntent.putExtra("command", "stop");
                        ctx.stopService(serviceIntent);
                    }
                }
            });
        }

    }

    private static final String DEVICE_LAST_PUSH_TIME_KEY = "device_last_push_timestamp";

    public static void setDeviceLastPushTimestamp(final Context ctx, final String lastPushTimestamp) {
        saveString(ctx, DEVICE_LAST_PUSH_TIME_KEY, lastPushTimestamp);
    }

    public static boolean isDeviceInfoSent(final Context ctx) {
        return getBoolean(ctx, flagKeys.DEVICE_INFO_SENT, false);
    }

    public static void markDeviceInfoSent(final Context ctx) {
        saveBoolean(ctx, flagKeys.DEVICE_INFO_SENT, true);
    }


    //BEGIN - Centralize handling of pending intents
    public static String serviceStoppedAction = "service stopped";
    /**
     * Broadcastreceiver instance.
     */
    static BroadcastReceiver sensorReceiver = new SensorBroadcastReceiver();

    private static PendingIntent getStatusCheckIntent(final Context ctx) {
        if (SensorServiceUtils.statusCheckIntent == null) {
            SensorServiceUtils.statusCheckIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(SensorServiceUtils.statusCheckAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return SensorServiceUtils.statusCheckIntent;
    }

    private static PendingIntent getLogProcessIntent(final Context ctx) {
        if (SensorServiceUtils.logProcessIntent == null) {
            SensorServiceUtils.logProcessIntent = PendingIntent.getBroadcast(ctx, 1, new Intent(SensorServiceUtils.logProcessAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return SensorServiceUtils.logProcessIntent;
    }

    private static PendingIntent getProfileUpdateIntent(final Context ctx) {
        if (SensorServiceUtils.profileUpdateIntent == null) {
            SensorServiceUtils.profileUpdateIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(SensorServiceUtils.profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return SensorServiceUtils.profileUpdateIntent;
    }

    private static PendingIntent getProfileAuthIntent(final Context ctx) {
        if (SensorServiceUtils.profileAuthIntent == null) {
            SensorServiceUtils.profileAuthIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(SensorServiceUtils.profileAuthAction), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return SensorServiceUtils.profileAuthIntent;
    }
    //END - Centralize handling of pending intents

    /**
     * Requests the sensor settings from the server and applies them.
     */
    static void requestSettings(final Context ctx) {
        PGRestClient.fetchSettingsAsync(getToken(ctx), new SettingsCallback(ctx));
    }

    /**
     * Checks authorization or downloads the profile when due, else restores a cached profile.
     */
    static void checkProfileState(final Context ctx) {
        if (hasProfileAuthCheck(ctx) && isProfileAuthCheckDue(ctx)) {
            checkProfileAuthorization(ctx);
        } else if (hasProfileAuthCheck(ctx) && hasNoProfileError(ctx) && isProfileCacheExpired(ctx)) {
            fetchProfile(ctx);
        } else if (profile == null) {
            new ProfileCacheThread(ctx).start();
        }
    }

    static void refreshProfileIfExpired(final Context ctx) {
        if (isProfileCacheExpired(ctx) && (isProfileAuthCheckDue(ctx) || hasNoProfileError(ctx))) {
            fetchProfile(ctx);
        }
    }

    public static void scheduleLogProcess() {
        alarmManager.cancel(logProcessIntent);
        final long initialDelay = System.currentTimeMillis() + EventLogManager.INSTANCE.getUploadInterval() * 1000L;
        alarmManager.setRepeating(AlarmManager.RTC, initialDelay, EventLogManager.INSTANCE.getUploadInterval() * 1000L, logProcessIntent);
        Logger.INSTANCE.debug("SensorServiceUtils", "Scheduled a repeating alarm: " + EventLogManager.INSTANCE.getUploadInterval() + " seconds");
    }

    public static void requestDeviceInfoSend(final Context context, int seconds) {
        saveInt(context, "send_device_info", seconds);
        Intent intent = new Intent("com.pg.SEND_DEV_INFO");
        context.sendBroadcast(intent);
    }

    public static void fetchProfile(final Context ctx) {

        PGRestClient.sendAdvertiserInfoAsync(getApiKey(ctx),
                SensorServiceUtils.getToken(ctx),
                "",
                SensorServiceUtils.getUniqueId(ctx), new PGRestClient.JsonResponseListener() {
                    @Override
                    public void handleSuccess(JSONObject jsonObject) {
                        removeKey(ctx, "profile_error_code");
                        removeKey(ctx, "profile_error_msg");

                        saveLong(ctx, "profile_download_time", System.currentTimeMillis());
                        scheduleProfileDownload(ctx);
                        Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_CHECK_DATE_" + DeviceUtils.getCurrentDate());
                        Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_DATA_" + jsonObject.toString());
                        if (jsonObject.has("array")) {
                            String ownerUserName = getString(ctx, "username");
                            DatabaseManager.INSTANCE.countMatching(ownerUserName, jsonObject.toString());
                            try {
                                JSONArray array = jsonObject.getJSONArray("array");
                                if (array.length() > 0) {
                                    profile=jsonObject;
                                    Intent intent = new Intent("com.evtaria.USER_PROFILE_AVAILABLE");
                                    ctx.sendBroadcast(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        super.handleSuccess(jsonObject);
                    }

                    @Override
                    public void handleFailure(Exception exception) {
                        int errCode = 0;
                        if (exception instanceof PGException) {
                            errCode = ((PGException) exception).getErrorCode();
                            if (errCode > 0) {
                                Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_CHECK_DATE_" + DeviceUtils.getCurrentDate());
                                Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_DATA_" + exception.getMessage());
                                saveLong(ctx, "profile_download_time", System.currentTimeMillis());
                                scheduleProfileDownload(ctx);
                                if (errCode > 0) {
                                    switch (errCode) {
                                        case 1601:
                                            profile=null;
                                            removeKey(ctx, "profile_download_time");
                                            DatabaseManager.INSTANCE.clearAll();
                                            saveInt(ctx, "profile_error_code", errCode);
                                            saveString(ctx, "profile_error_msg", exception.getMessage());
                                            break;
                                        default:
                                            break;
                                    }

                                }

                            } else {

                                if (profileUpdateIntent == null) {
                                    profileUpdateIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                // retry after 5 minutes
                                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L, profileUpdateIntent);
                            }
                        }
                        Logger.INSTANCE.debug("SensorServiceUtils", "Profile failed: " + exception.getMessage() + " Code: " + errCode);
                        super.handleFailure(exception);
                    }
                });
    }

    public static void checkProfileAuthorization(final Context ctx) {
        Logger.INSTANCE.debug("SensorServiceUtils", "Checking Profile authorization status...");

        final String accessToken = SensorServiceUtils.getToken(ctx);
        if (!TextUtils.isEmpty(accessToken)) {
            PGRestClient.verifyAdIdAsync(getApiKey(ctx),
                    accessToken,
                    "",
                    SensorServiceUtils.getUniqueId(ctx), new PGRestClient.JsonResponseListener() {

                        @Override
                        public void handleSuccess(JSONObject jsonObject) {
                            removeKey(ctx, "profile_error_code");
                            removeKey(ctx, "profile_error_msg");

                            saveLong(ctx, "profile_auth_check_time", System.currentTimeMillis());
                            scheduleProfileAuthCheck(ctx);

                            Logger.INSTANCE.debug("SensorServiceUtils", "USER_AUTH_CHECK_DATE_" + DeviceUtils.getCurrentDate());
                            Logger.INSTANCE.debug("SensorServiceUtils", "AUTH_STATE_" + "AUTHORISED");

                            // Download the profile when none is stored or the cache has expired
                            if (TextUtils.isEmpty(DatabaseManager.INSTANCE.getStatus()) || isProfileCacheExpired(ctx)) {
                                Logger.INSTANCE.debug("SensorServiceUtils", "We are authorized, but profile is empty. Initiating a check...");
                                SensorServiceUtils.fetchProfile(ctx);
                            }

                            super.handleSuccess(jsonObject);
                        }


                        @Override
                        public void handleFailure(Exception exception) {
                            int errCode = 0;
                            if (exception instanceof PGException) {
                                errCode = ((PGException) exception).getErrorCode();
                                if (errCode > 0) {
                                    Logger.INSTANCE.debug("SensorServiceUtils", "USER_AUTH_CHECK_DATE_" + DeviceUtils.getCurrentDate());
                                    Logger.INSTANCE.debug("SensorServiceUtils", "AUTH_STATE_" + "UNAUTHORISED");

                                    saveLong(ctx, "profile_auth_check_time", System.currentTimeMillis());
                                    scheduleProfileAuthCheck(ctx);
                                } else {
                                    if (profileAuthIntent == null) {
                                        profileAuthIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(SensorServiceUtils.profileAuthAction), PendingIntent.FLAG_UPDATE_CURRENT);
                                    }
                                    // retry after 5 minutes
                                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L, profileAuthIntent);
                                }
                                if (errCode > 0) {
                                    switch (errCode) {
                                        case 1601:
                                            profile=null;
                                            removeKey(ctx, "profile_download_time");
                                            DatabaseManager.INSTANCE.clearAll();
                                            saveInt(ctx, "profile_error_code", errCode);
                                            saveString(ctx, "profile_error_msg", exception.getMessage());
                                            break;
                                        default:
                                            break;
                                    }

                                }

                            }
                            Logger.INSTANCE.debug("SensorServiceUtils", "Profile auth failed: " + exception.getMessage() + " Code: " + errCode);
                            super.handleFailure(exception);
                        }
                    });
        }
    }

    public static void scheduleProfileAuthCheck(final Context ctx) {
        alarmManager.cancel(getProfileAuthIntent(ctx));
        long prevRun = getLong(ctx, "profile_auth_check_time", -1);
        long alarmInterval = getLong(ctx, "profile_update_frequency", 3600L);
        alarmInterval = alarmInterval * 1000;
        long startTimeDelay = prevRun == -1 ? alarmInterval : ((prevRun + alarmInterval) > System.currentTimeMillis() ? ((prevRun + alarmInterval) - System.currentTimeMillis()) : 1000);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + startTimeDelay, alarmInterval, getProfileAuthIntent(ctx));
    }

    public static void scheduleProfileDownload(final Context ctx) {
        alarmManager.cancel(getProfileUpdateIntent(ctx));
        long prevRun = getLong(ctx, "profile_download_time", -1);
        long alarmInterval = getLong(ctx, "profile_cache_valid_duration", 3600L);
        alarmInterval = alarmInterval * 1000;
        long startTimeDelay = prevRun == -1 ? alarmInterval : ((prevRun + alarmInterval) > System.currentTimeMillis() ? (prevRun + alarmInterval) - System.currentTimeMillis() : 1000);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + startTimeDelay, alarmInterval, getProfileUpdateIntent(ctx));
    }

    public static JSONObject getProfile() {

        return profile;
    }

    static boolean isProfileAuthCheckDue(final Context ctx) {
        return (getLong(ctx, "profile_auth_check_time", -1) + getLong(ctx, "profile_update_frequency", 3600L) * 1000) < System.currentTimeMillis();
    }

    static boolean hasProfileAuthCheck(final Context ctx) {
        return getLong(ctx, "profile_auth_check_time", -1) != -1;
    }

    static boolean isProfileCacheExpired(final Context ctx) {
        return (getLong(ctx, "profile_download_time", -1) + getLong(ctx, "profile_cache_valid_duration", 3600L) * 1000) < System.currentTimeMillis();
    }

    static boolean hasNoProfileError(final Context ctx) {
        return getInt(ctx, "profile_error_code", -1) == -1;
    }


}
