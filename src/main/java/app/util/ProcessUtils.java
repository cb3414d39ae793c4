package app.util;

import android.content.Context;

/**
 * Describes the calling process in the types of the WakeLockEvent slots these values fill.
 */
public class ProcessUtils {

    /**
     * The process name of the context's application, as its hash code.
     */
    public static int getProcessName(Context context) {
        return String.valueOf(context.getApplicationInfo().processName).hashCode();
    }

    public static float getProcessId(Context context) {
        return android.os.Process.myPid();
    }
}
