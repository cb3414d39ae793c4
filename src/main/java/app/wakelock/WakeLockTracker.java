/*
 * Builds wake lock statistics events and hands them to a logging service through startService. A
 * caller passes the key, event type and details to registerEvent on the shared instance. The event
 * is sent only when the static flag is on, the key is not empty and the type is one of the four
 * accepted values.
 */
package app.wakelock;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.stats.StatsEvent;
import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.List;

import app.util.ProcessUtils;

public class WakeLockTracker {
    private static WakeLockTracker instance = new WakeLockTracker();

    /**
     * Boxed so that an unset value is null; isEnabled turns null into false.
     */
    private static Boolean enabled;
    private static boolean initialized = false;

    public static WakeLockTracker getInstance() {
        return instance;
    }

    private static void sendEvent(Context context, WakeLockEvent event) {
        try {
            // Any exception from starting the service is caught and reported with Log.wtf, so
            // delivery problems never propagate out of registerEvent.
            context.startService(
                    new Intent().setComponent(LogServiceHolder.serviceComponent)
                            .putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", event));
        } catch (Exception e) {
            Log.wtf("WakeLockTracker", e);
        }
    }

    private static boolean isEnabled() {
        if (enabled == null) {
            enabled = Boolean.FALSE;
        }
        return enabled;
    }

    public void registerEvent(Context context, String key, int eventType,
                              String tag, String source, String extras, int pid, List<String> callerPackages,
                              long elapsedRealtime) {
        if (!isEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            Log.e("WakeLockTracker", "missing wakeLock key. " + key);
            return;
        }

        // Any other event type is dropped without logging.
        if (StatsEvent.Types.EVENT_TYPE_ACQUIRE_WAKE_LOCK == eventType
                || StatsEvent.Types.EVENT_TYPE_RELEASE_WAKE_LOCK == eventType
                || 10 == eventType
                || 11 == eventType) {
            final long currentTime = System.currentTimeMillis();
            // Records the wall clock time and the current elapsed realtime alongside the caller's
            // elapsedRealtime. The process name and id come from ProcessUtils, and the GMS package
            // is replaced by null in both package fields.
            WakeLockEvent event =
                    new WakeLockEvent(
                            currentTime,
                            eventType,
                            tag,
                            pid,
                            WakeLockUtils.nullIfGmsOnly(callerPackages),
                            key,
                            SystemClock.elapsedRealtime(),
                            ProcessUtils.getProcessName(context),
                            source,
                            WakeLockUtils.nullIfGms(context.getPackageName()),
                            ProcessUtils.getProcessId(context),
                            elapsedRealtime,
                            extras,
                            false);

            sendEvent(context, event);
        }
    }

}
