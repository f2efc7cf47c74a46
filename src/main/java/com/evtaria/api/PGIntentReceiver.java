/*
 * Reacts to broadcast intents by action. Two actions turn logging off or on, and a third refreshes
 * the advertising id; each acts only when the intent's "package" extra names this app's own
 * package. A device shutdown flushes pending events, closes any still-open timed events as
 * sub-events and ends the stored session. The shutdown path works on static state in PGAgent and
 * the EventLogManager singleton.
 */
package com.evtaria.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.evtaria.logging.Logger;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorServiceUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Listens to intents from other applications.
 *
 */
  final class PGIntentReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if ("com.pg.DISABLE_LOGS".equals(intent.getAction())) {
        String packageName = intent.getStringExtra("package");
        // A missing "package" extra gives null, which fails the comparison, so the broadcast is
        // ignored.
        if (context.getPackageName().equals(packageName)) {
          Logger.INSTANCE.setLoggingEnabled(context, false);
        }

      } else if ("com.pg.ENABLE_LOGS".equals(intent.getAction())) {
        String packageName = intent.getStringExtra("package");
        if (context.getPackageName().equals(packageName)) {
          Logger.INSTANCE.setLoggingEnabled(context, true);
        }

      } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
        // The flush runs before the session check, so it happens even when no session is open.
        PGAgent.flushPendingEvents();

        if (EventLogManager.INSTANCE.getSession() != null) {
          // Process any pending sub-events
          if (PGAgent.timedEvents != null) {
            for (Iterator<Map.Entry<String, Pair<Long, Map<String, String>>>> iter = PGAgent.timedEvents.entrySet().iterator(); iter.hasNext();) {
              Map.Entry<String, Pair<Long, Map<String, String>>> entry = iter.next();
              Pair<Long, Map<String, String>> pair = entry.getValue();
              Long startTime = pair.first;
              // Elapsed whole seconds, truncated by integer division; for example, a start 90500
              // ms ago gives 90.
              int duration = (int) ((Calendar.getInstance().getTimeInMillis() - startTime) / 1000);

              // Attribute maps with more than ten entries are dropped, and the sub-event is logged
              // with null attributes.
              Map<String, String> value = (pair.second != null && pair.second.size() <= 10) ? pair.second : null;
              EventLogManager.INSTANCE.logSubEvent(4, entry.getKey(), value, duration);
              // Removing through the iterator empties the map, so a later shutdown does not log
              // these events again.
              iter.remove();
            }
          }

          String sessionId = SensorServiceUtils.getString(PGAgent.application, "LAST_SESSION_ID");
          if (sessionId != null) {
            PGAgent.handleSessionEnd(Calendar.getInstance().getTimeInMillis());
          }
        }
      } else if ("com.pg.VERIFY_AD_ID".equals(intent.getAction())) {
        String packageName = intent.getStringExtra("package");
        if (context.getPackageName().equals(packageName)) {
          if (SensorServiceUtils.usesIdfaType(context)) {
            PGAgent.fetchAdvertisingId();
          }
        }
      }
    }
}
