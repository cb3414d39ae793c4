package app.wakelock;

import android.content.ComponentName;

/**
 * The logging service in the GMS package that WakeLockTracker sends its events to.
 */
class LogServiceHolder {
    static final ComponentName serviceComponent = new ComponentName("com.google.android.gms",
            "com.google.android.gms.common.stats.GmsCoreStatsService");
}
