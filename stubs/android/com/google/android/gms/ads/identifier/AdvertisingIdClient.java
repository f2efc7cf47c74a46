/*
 * Stand-in for Google Play services' AdvertisingIdClient, which is not on these machines.
 * It keeps one random advertising id per device in its own preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

  private AdvertisingIdClient() {
  }

  public static Info getAdvertisingIdInfo(final Context context) throws IOException {
    SharedPreferences prefs = context.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE);
    String id = prefs.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("id", id).commit();
    }
    return new Info(id);
  }

  /** The advertising id. */
  public static final class Info {
    private final String id;

    Info(final String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
