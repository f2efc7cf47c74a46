package com.evtaria.logging;

import android.content.Context;
import android.util.Log;

/**
 * The agent's log, written to android.util.Log while logging is enabled.
 */
public enum Logger {
  INSTANCE;

  private volatile boolean loggingEnabled = true;

  /**
   * Turns the agent's logging on or off.
   *
   * @param context the context of the request
   * @param enabled true to write log lines
   */
  public void setLoggingEnabled(final Context context, final boolean enabled) {
    loggingEnabled = enabled;
  }

  public void debug(final String tag, final String message) {
    if (loggingEnabled) {
      Log.d(tag, message);
    }
  }

  public void info(final String tag, final String message) {
    if (loggingEnabled) {
      Log.i(tag, message);
    }
  }

  public void error(final String tag, final String message) {
    if (loggingEnabled) {
      Log.e(tag, message);
    }
  }
}
