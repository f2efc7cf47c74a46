/*
 * Builds and sends the agent's HTTP calls to the PG server: registration and login with client
 * credentials plus device identifiers, event uploads, settings reads and saves, device, advertiser
 * and external-id posts, and opt-out. Calls go through one lazily created synchronous client,
 * whose callers get parsed JSON or an exception, or through one lazily created retrying async
 * client, whose results reach a ResponseListener. parseResponse is the shared error path, and code
 * 1402 triggers PGAgent.reRegister before the throw. The static pa_id values must be set through
 * setPaId before calls that send them.
 */
package com.evtaria.rest;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGException;
import com.evtaria.logging.Logger;
import com.evtaria.sensor.service.SensorServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NoHttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides a convenience layer over {@link RestSyncClient} and
 * {@link AsyncRestClient} and handles nuances associated with PG access tokens.
 */
public final class PGRestClient {
  
  /**
   * Shared synchronous client, created on first use by getSyncClient with a 2000 ms timeout.
   */
  private static RestSyncClient syncClient = null;

  /**
   * Shared asynchronous client, created on first use by getAsyncClient and reused by every async
   * call in this class.
   */
  private static AsyncRestClient asyncClient = null;
  
  // The string representation of the id type
  private static String paIdType;
  
  // The unique PA ID
  private static String paId;
  
  // The string representation of the alternate PA Id type.
  private static String alternatePaIdType;
  
  // Alternate PaId
  private static String alternatePaId;
  
  /**
   * Only static members are used, and the private constructor keeps callers from creating
   * instances.
   */
  private PGRestClient() {
  }
  
  /**
   * Allow external setting of the paId and paId type
   */
  public static void setPaId(String id, String type) {
    
    System.out.println("Devic ID: " + id);
    
    // Stored statically and read by addPaIds and optOutAsync; a later call replaces the values for
    // all following requests.
    paIdType = type;
    
    paId = id;
  }
  
  /**
   * Allow external setting of the alternate paId and paId type
   */
  public static void setAlternatePaId(String alternateId, String alternateType) {
    // addPaIds sends this pair only when alternateId is non-empty, so passing null or an empty
    // string leaves it out.
    alternatePaIdType = alternateType;
    alternatePaId = alternateId;
  }

  /**
   * The retry count is reset only when the client is first created, not on later calls.
   */
  private static AsyncRestClient getAsyncClient() {

    if (asyncClient == null) {
      asyncClient = new AsyncRestClient();
      asyncClient.resetRetryCount();
    }
    return asyncClient;
  }

  /**
   * The timeout is set once at creation, and callers of executeRequest on this client wait for the
   * response.
   */
  private static RestSyncClient getSyncClient() throws PGException {
    if (syncClient == null) {
      syncClient = new RestSyncClient();
      syncClient.setTimeout(2000);
    }
    return syncClient;
  }

  /**
   * Turns a response into JSON or an exception. Status 400 or above always throws. With "error"
   * and "code" keys, the code comes from "code" and the message from "error". With only "error",
   * the code is parsed from "error" and the message is "error_description". Otherwise an
   * IOException is thrown. A success body starting with "[" is wrapped under the key "array", and
   * empty or other bodies give an empty object.
   */
  private static JSONObject parseResponse(final HttpResponse response) throws PGException,
      IOException {

    JSONObject json = null;

    try {
      if (response == null) {
        // NoHttpResponseException is an IOException, which matches the declared throws.
        throw new NoHttpResponseException("No response from server");
      }

      String content = response.getContent();
      if (response.getStatusCode() >= 400) {

        if (content == null) {
          throw new IOException("Server Error");
        }

        json = new JSONObject(content);
        int code = 0;

        if (json.has("error") && json.has("code")) {
        	Logger.INSTANCE.info("RESTClient", json.toString());
        	// A non-numeric "code" makes parseInt throw NumberFormatException, which is not
        	// converted to IOException.
        	code = Integer.parseInt(json.optString("code"));
          // reRegister starts before the throw, so the caller still sees this request fail.
          if (code == 1402) {
            Logger.INSTANCE.debug("RESTClient", "Invalid access token...");
            PGAgent.reRegister();
          }
          throw new PGException(json.optString("error"), code);
        } else if (json.has("error")){
        	Logger.INSTANCE.info("RESTClient", json.toString());
          // Here the numeric code sits in "error" itself; for example,
          // {"error":"1402","error_description":"x"} gives code 1402, and PGException.getMessage
          // then replaces "x" with its own text for known codes.
          code = Integer.parseInt(json.optString("error"));
          if (code == 1402) {
            Logger.INSTANCE.debug("RESTClient", "Invalid access token...");
            PGAgent.reRegister();
          }
          throw new PGException(json.optString("error_description"), code);
        } else {
          throw new IOException("Server Error");
        }

      }

      if (content == null || content.length() == 0) {
        json = new JSONObject();
      } else if (content.trim().startsWith("{")) {
        json = new JSONObject(content);
      } else if (content.trim().startsWith("[")) {
        // For example, a body of [1,2] becomes an object whose "array" key holds [1,2], which the
        // settings listener in saveFacebookSensorAsync reads with optJSONArray("array").
        json = new JSONObject("{array: " + content + "}");
      } else {
        json = new JSONObject();
      }
      return json;

    } catch (JSONException e) {
      // JSON parse failures surface as IOException, the same type callers see for network errors.
      throw new IOException(e);
    }
  }

  /**
   * pa_id and pa_id_type are always added, while the alternate pair is added only when
   * alternatePaId is non-empty.
   */
  private static void addPaIds(RestParams params){
    params.add("pa_id", paId);
    params.add("pa_id_type", paIdType);
    
    if (!TextUtils.isEmpty(alternatePaId)) {
    	params.add("alternate_pa_id", alternatePaId);
    	params.add("alternate_pa_id_type", alternatePaIdType);
    }

  }
  /**
   * Perform the specified client registration.
   * 
   * @param cred
   *          the client credentials.
   * @param username
   *          the user name
   * @param password
   *          the password
   * @param listener
   *          listener to notify with response
   */
  public static void registerAsync(final String cred, final String username,
      final String password, final JsonResponseListener listener) {

    // cred carries the client id and secret joined by a colon; see splitCredentials for how it is
    // split.
    Pair<String, String> pair = splitCredentials(cred);

    RestParams params = new RestParams().add("client_id", pair.first)
        .add("client_secret", pair.second).add("username", username)
        .add("password", password);

    addPaIds(params);

    // The outcome reaches listener through its response callbacks, not through a return value.
    getAsyncClient().postAsync(SensorServiceUtils.buildUrl("/personalagent"), params, listener);
  }

  /**
   * Synchronous login that posts the same form as loginAsync to /userlogin. It returns
   * "access_token", or an empty string when a successful response lacks it. It throws through
   * parseResponse on status 400 or above.
   */
  public static String loginForAccessToken(final String cred, final String username,
      final String password) throws PGException, IOException {

    Pair<String, String> pair = splitCredentials(cred);

    RestParams params = new RestParams().add("client_id", pair.first)
        .add("client_secret", pair.second).add("username", username)
        .add("password", password).add("grant_type", "password");

    addPaIds(params);

    HttpResponse response = getSyncClient().executeRequest(new RestPostRequest(SensorServiceUtils.buildUrl("/userlogin"), params));

    JSONObject json = parseResponse(response);
    return json.optString("access_token");
  }

  /**
   * Sends the same request as loginForAccessToken but skips parseResponse, so status codes are
   * left to the caller and code 1402 does not trigger reRegister here.
   */
  public static HttpResponse loginForResponse(final String cred, final String username,
      final String password) throws PGException, IOException {

    Pair<String, String> pair = splitCredentials(cred);

    RestParams params = new RestParams().add("client_id", pair.first)
        .add("client_secret", pair.second).add("username", username)
        .add("password", password).add("grant_type", "password");

    addPaIds(params);
    return getSyncClient().executeRequest(new RestPostRequest(SensorServiceUtils.buildUrl("/userlogin"), params));

  }

  /**
   * Sends the same form as registerAsync through the async client's executeRequest with no
   * listener, and the returned response is not used.
   */
  public static void registerSilently(final String cred, final String username,
      final String password) {

    Pair<String, String> pair = splitCredentials(cred);

    RestParams params = new RestParams().add("client_id", pair.first)
        .add("client_secret", pair.second).add("username", username)
        .add("password", password);
    addPaIds(params);

    getAsyncClient().executeRequest(new RestPostRequest(SensorServiceUtils.buildUrl("/personalagent"), params));

  }

  /**
   * Perform the specified login.
   * 
   * @param cred
   *          the client credentials.
   * @param username
   *          the user name
   * @param password
   *          the password
   * @param listener
   *          listener to notify with response
   */
  public static void loginAsync(final String cred, final String username,
      final String password, final JsonResponseListener listener) {

    Pair<String, String> pair = splitCredentials(cred);

    RestParams params = new RestParams().add("client_id", pair.first)
        .add("client_secret", pair.second).add("username", username)
        .add("password", password).add("grant_type", "password");

    addPaIds(params);

    // Only the grant_type field sets this form apart from registerAsync's, and it targets
    // /userlogin.
    getAsyncClient().postAsync(SensorServiceUtils.buildUrl("/userlogin"), params, listener);
  }

  /**
   * Send events to the server asynchronously.
   * 
   * @param accessToken
   *          the access token
   * @param events
   *          events to send
   * @param listener
   *          listener to call with response
   */
  public static void sendEventsAsync(final String accessToken, final JSONArray events,
      final JsonResponseListener listener) {
    // A null array sends an empty body.
    byte[] body = (events == null) ? new byte[] {} : events.toString().getBytes();

    // The access token travels as a query parameter in the URL, not in the body.
    getAsyncClient().postRawAsync(
        SensorServiceUtils.buildUrl("/events/2.0?access_token=" + accessToken),
        "application/json", body, listener);
  }

  /**
   * Send events to the server synchronously.
   * 
   * @param accessToken
   *          the access token
   * @param events
   *          events to send
   * @throws PGException
   *           for invalid data
   * @throws IOException
   *           for connection issues
   */
  public static void sendEvents(final String accessToken, final String events) throws PGException,
      IOException {

    byte[] body = (events == null) ? new byte[] {} : events.getBytes();

    RestBaseClient client = getSyncClient();
    String url = SensorServiceUtils.buildUrl("/events/2.0?access_token=" + accessToken);
    RestRequest request = new RestPostRequest(url, "application/json", body);
    HttpResponse response = client.executeRequest(request);
    
    // The parsed JSON is discarded; the call is kept for its exceptions, so status 400 or above
    // reaches the caller as PGException or IOException.
    parseResponse(response);
  }

  /**
   * Perform the specified opt out operation.
   * 
   * @param listener
   *          the response listener to notify
   */
  public static void optOutAsync(final ResponseListener listener) {

    // The target is /optout/ followed by the stored paId with no query parameters, so setPaId must
    // have run first.
    getAsyncClient().getAsync(SensorServiceUtils.buildUrl("/optout/"+ paId), null, listener);
  }

  /**
   * Save Facebook sensor settings on the server.
   * 
   * @param accessToken
   *          the access token
   * @param listener
   *          the event listener to notify
   */
  public static void saveFacebookSensorAsync(final String accessToken, final Context context,final  boolean isFacebookSCRegister, final PGEventListener listener) {
    // Only a facebook_sensor "on" entry is saved here. When Facebook connect is unavailable, the
    // array stays empty, nothing is sent and no listener callback fires.
    final JSONArray array = new JSONArray();

    if (SensorServiceUtils.isFbConnectAvailable(context)) {
      try {
        JSONObject item = new JSONObject();
        item.put("name", "facebook_sensor");
        item.put("value", "on");
        array.put(item);
      } catch (final JSONException e1) {
        e1.printStackTrace();
      }
    }

    if (array.length() > 0) {
      try {
        JSONObject data = new JSONObject();
        data.put("operation", "save");
        data.put("data", array);
        JSONArray arr = new JSONArray();
        arr.put(data);
        
        // The body is a one-element array:
        // [{"operation":"save","data":[{"name":"facebook_sensor","value":"on"}]}].
        final byte[] body = arr.toString().getBytes();
       
        getAsyncClient().postRawAsync(
            SensorServiceUtils.buildUrl("/settings?access_token=" + accessToken),
            "application/json", body, new JsonResponseListener() {
          @Override
          public void handleSuccess(JSONObject response) {
            super.handleSuccess(response);

            // Without a listener, the save is announced by broadcasting SETTINGS_SAVED_ACTION.
            // With one, the settings are fetched again so the listener hears the state the server
            // stored.
            if (listener == null) {
              context.sendBroadcast(new Intent(SensorServiceUtils.SETTINGS_SAVED_ACTION));
            } else {
              // read the settings back to learn the Facebook sensor state
              fetchSettingsAsync(accessToken, new JsonResponseListener() {
                @Override
                public synchronized void handleSuccess(JSONObject settings) {
                  super.handleSuccess(settings);

                  // An "error" key inside a successful response is still reported as a failure.
                  if (settings.has("error")) {
                    listener.onFacebookAuthenticationFailure(new PGException(settings.optString("error")));
                    return;
                  }

                  // The settings arrive as a JSON array, which parseResponse wraps under "array".
                  JSONArray sets = settings.optJSONArray("array");
                  if (sets != null) {
                    for (int i = 0; i < sets.length(); i++) {
                      JSONObject setting = sets.optJSONObject(i);
                      String name  = setting.optString("name");
                      String value = setting.optString("value");

                      //check if server contains facebook sensor
                      if (name.equals("facebook_sensor")) {
                        // The first facebook_sensor entry decides the outcome, and the stored
                        // connected flag follows the server either way; "off" clears it and
                        // reports failure with an empty message.
                        if (value.equals("on")) {
                          //update 
                          SensorServiceUtils.setFbConnected(context, true);

                          listener.onFacebookAuthenticationSuccess();
                          Logger.INSTANCE.info("", "FACEBOOK_SENSOR_ON");
                          return;
                        } else {
                          // update facebook status
                          SensorServiceUtils.setFbConnected(context, false);

                          Logger.INSTANCE.info("", "FACEBOOK_SENSOR_OFF");
                          listener.onFacebookAuthenticationFailure(new PGException(""));
                          return;
                        }
                      }
                    }
                    // no Facebook entry among the settings
                    listener.onFacebookAuthenticationFailure(new PGException(""));
                  } else {
                    // no settings returned by the server
                    listener.onFacebookAuthenticationFailure(new PGException(""));
                  }
                }

                @Override
                public void handleFailure(Exception ex) {
                  super.handleFailure(ex);
                  // Exceptions that are not PGException are wrapped, so the listener always gets a
                  // PGException; the message carries over but the code is 0.
                  listener.onFacebookAuthenticationFailure(ex instanceof PGException ? (PGException) ex : new PGException(ex.getMessage()));
                }
              });
            }
          }

          @Override
          public void handleFailure(Exception ex) {
            super.handleFailure(ex);
            // With a null listener, a failed save is only logged by the base handler.
            if (listener != null) {
              listener.onFacebookAuthenticationFailure(ex instanceof PGException ? (PGException) ex : new PGException(ex.getMessage()));
            }
          }
        });
      } catch (final JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fetch config settings from the server.
   * 
   * @param accessToken
   *          the access token
   * @param listener
   *          the response listener to notify
   */
  public static void fetchSettingsAsync(final String accessToken, final JsonResponseListener listener) {
    
    // Here the token goes into the query string through RestParams, while the save calls append it
    // to the /settings URL directly.
    RestParams params = new RestParams().add("access_token", accessToken);

    getAsyncClient().getAsync(SensorServiceUtils.buildUrl("/settings"), params, listener);
  }

  /**
   * Save sensor settings on the server.
   * 
   * @param accessToken
   *          the access token
   */
  public static void saveSensorSettingsAsync(final String accessToken, final Context context) {

    // A null or empty token skips the save entirely.
    if (!TextUtils.isEmpty(accessToken)) {
      final JSONArray array = new JSONArray();

      // Each available sensor adds one entry with its current on/off state, and unavailable
      // sensors are left out rather than sent as off. For example, with only location available
      // and tracking enabled, the data is [{"name":"location_sensor","value":"on"}].
      if (SensorServiceUtils.isLocationTrackingAvailable(context)) {
        try {
          JSONObject item = new JSONObject();
          item.put("name", "location_sensor");
          item.put("value", SensorServiceUtils.isLocationTracking(context) ? "on" : "off");
          array.put(item);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }

      if (SensorServiceUtils.isAppScanningAvailable(context)) {
        try {
          JSONObject item = new JSONObject();
          item.put("name", "running_app_sensor");
          item.put("value", SensorServiceUtils.isAppScanning(context) ? "on" : "off");
          array.put(item);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

      }

      if (SensorServiceUtils.isInstalledAppScanningAvailable(context)) {
        try {
          JSONObject item = new JSONObject();
          item.put("name", "installed_app_sensor");
          item.put("value", SensorServiceUtils.isInstalledAppScanning(context) ? "on" : "off");
          array.put(item);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }

      if (SensorServiceUtils.isFbConnectAvailable(context)) {
        try {
          JSONObject item = new JSONObject();
          item.put("name", "facebook_sensor");
          item.put("value", SensorServiceUtils.isFbConnected(context) ? "on" : "off");
          array.put(item);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }

      // When no sensor is available, nothing is posted.
      if (array.length() > 0) {
        try {
          JSONObject data = new JSONObject();
          data.put("operation", "save");
          data.put("data", array);
          JSONArray arr = new JSONArray();
          arr.put(data);
          byte[] body = arr.toString().getBytes();

          // A plain JsonResponseListener only logs the outcome, and no caller is notified.
          getAsyncClient().postRawAsync(
              SensorServiceUtils.buildUrl("/settings?access_token=" + accessToken),
              "application/json", body, new JsonResponseListener());

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Send device information to the server asynchronously.
   * 
   * @param accessToken
   *          the access token
   * @param device
   *          device information
   * @param listener
   *          listener to call with response
   */
  public static void sendDeviceInfoAsync(final String accessToken, final String device,
      final RawResponseListener listener) {
    Logger.INSTANCE.info("RESTClient", "sending device info");
    // device is posted unchanged as the JSON body and must not be null, since getBytes is called
    // on it directly.
    byte[] body = device.getBytes();

    getAsyncClient().postRawAsync(
        SensorServiceUtils.buildUrl("/device?access_token=" + accessToken), "application/json",
        body, listener);
  }
  
  public static void sendAdvertiserInfoAsync(final String clientId, final String accessToken,
                                     final String partnerUserId, final String advertiserId, final JsonResponseListener listener) {
    // Builds {"app_key":clientId,"data":{"partner_user_id":...,"advertiser_id":...}}. A
    // JSONException is only printed, and whatever was built so far is still sent.
    JSONObject data = new JSONObject();
    JSONObject parent = new JSONObject();
    try {
      parent.put("app_key", clientId);
      data.put("partner_user_id", partnerUserId);
      data.put("advertiser_id", advertiserId);

      parent.put("data", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    getAsyncClient().postRawAsync(
        SensorServiceUtils.buildUrl("/user/1.0?access_token=" + accessToken),
        "application/json", parent.toString().getBytes(), listener);
  }

  /**
   * Send external user id to the server asynchronously.
   * 
   * @param accessToken
   *          the access token
   * @param eid
   *          the external user id
   * @param listener
   *          listener to call with response
   */
  public static void sendExternalUserIdAsync(final String accessToken, final String eid,
      final RawResponseListener listener) {
    Logger.INSTANCE.info("RESTClient", "sending external user id");
    try {
      // Only the external id is URL-encoded, so characters such as '/' or spaces stay within one
      // path segment, and the PUT carries no body.
      getAsyncClient().putAsync(
          SensorServiceUtils.buildUrl("/personalagent/partner/" + URLEncoder.encode(eid, "utf-8")
              + "?access_token=" + accessToken), "application/string", listener);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the same body and endpoint as sendAdvertiserInfoAsync, differing only in the extra
   * size=0 query parameter.
   */
  public static void verifyAdIdAsync(final String clientId, final String accessToken,
                                     final String partnerUserId, final String advertiserId, final JsonResponseListener listener) {
    JSONObject data = new JSONObject();
    JSONObject parent = new JSONObject();
    try {
      parent.put("app_key", clientId);
      data.put("partner_user_id", partnerUserId);
      data.put("advertiser_id", advertiserId);

      parent.put("data", data);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    getAsyncClient().postRawAsync(
        SensorServiceUtils.buildUrl("/user/1.0?access_token=" + accessToken + "&size=0"),
        "application/json", parent.toString().getBytes(), listener);
  }

  /**
   * Splits at the first colon: "abc:de:f" gives ("abc", "de:f"), and a string with no colon gives
   * (cred, ""), an empty secret. A null cred throws NullPointerException.
   */
  private static Pair<String, String> splitCredentials(final String cred) {

    Pair<String, String> pair = null;

    int pos = cred.indexOf(':');
    if (pos >= 0) {
      pair = Pair.create(cred.substring(0, pos), cred.substring(pos + 1));
    } else {
      pair = Pair.create(cred, "");
    }
    return pair;
  }

  /**
   * Asynchronous request response listener for raw string responses.
   */
  public static class RawResponseListener extends ResponseListener {

    /** Notification of a successful request with the raw response. */
    public void handleSuccess(final String response) {
      Logger.INSTANCE.info("RESTClient", "Success: " + response);

    }

    /** Notification that there was an error. */
    public void handleFailure(final Exception ex) {
      Logger.INSTANCE.info("RESTClient", "Fail: " + ex.getMessage());
    }

    /**
     * Unlike parseResponse, only the "error" key format is read here, and a success body is passed
     * on as an unparsed string. Every exception, including the PGException thrown below, goes to
     * handleFailure rather than to the caller.
     */
    @Override
    public void onResponse(final HttpResponse response) {

      try {
        String content = response.getContent();
        if (response.getStatusCode() >= 400) {

          if (content == null) {
            throw new IOException("Server Error");
          }

          JSONObject json = new JSONObject(content);
          int code = 0;

          if (json.has("error")) {
            // A non-numeric "error" value raises NumberFormatException, which the catch also
            // passes to handleFailure.
            code = Integer.parseInt(json.optString("error"));

            if (code == 1402) {
              Logger.INSTANCE.debug("RESTClient", "Invalid access token...");
              PGAgent.reRegister();
            }
            throw new PGException(json.optString("error_description"), code);

          } else {
            throw new IOException("Server Error");
          }

        }
        // Reached only for status below 400; content may be null here.
        handleSuccess(content);
      } catch (Exception ex) {
        handleFailure(ex);
      }
    }

    /**
     * Because this is final, subclasses change failure handling only through handleFailure, where
     * transport failures and bad responses both end.
     */
    @Override
    public final void onFailure(final Exception ex) {
      handleFailure(ex);
      Logger.INSTANCE.info("RESTClient", "Error: " + ex.getMessage());
    }
  }

  /** Asynchronous request response listener that notifies of successes or failures. */
  public static class JsonResponseListener extends ResponseListener {

    /** {@inheritDoc} */
    @Override
    public void onResponse(final HttpResponse response) {
      try {
        // parseResponse handles status and errors, including reRegister on 1402, and each
        // exception it throws goes to handleFailure.
        JSONObject json = parseResponse(response);
        handleSuccess(json);
      } catch (Exception ex) {
        handleFailure(ex);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void onFailure(final Exception ex) {
      handleFailure(ex);
      Logger.INSTANCE.info("RESTClient", "Error: " + ex.getMessage());
    }

    /** Notification that there was an error. */
    public void handleFailure(final Exception ex) {
      Logger.INSTANCE.info("RESTClient", "Fail: " + ex.getMessage());
    }

    /** Notification of a successful request with the parsed response. */
    public void handleSuccess(final JSONObject response) {
      // Subclasses that call super.handleSuccess, as saveFacebookSensorAsync does, keep this log
      // line.
      Logger.INSTANCE.info("RESTClient", "Success: " + response.toString());
    }
  }
}
