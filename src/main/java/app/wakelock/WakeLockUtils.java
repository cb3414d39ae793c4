package app.wakelock;

import android.os.PowerManager;
import android.text.TextUtils;

import java.util.List;

public class WakeLockUtils {

    /**
     * Creates the key string for a given wake lock instance.
     * <p>The key is the process id shifted into the upper 32 bits, OR-ed with the identity hash
     * of the wake lock, followed by the given suffix if it is not empty.</p>
     */
    public static String createEventKey(PowerManager.WakeLock wakeLock, String timeoutKey) {
        // Process id in the upper 32 bits, identity hash below. For example, pid 1 and hash 5 give
        // 4294967301.
        long keyBits = ((long) android.os.Process.myPid() << 32) | System.identityHashCode(wakeLock);

        // A null or empty timeoutKey adds no suffix.
        return keyBits + (TextUtils.isEmpty(timeoutKey) ? "" : timeoutKey);
    }

    /**
     * Returns null if the list holds only the GMS package name.
     * Otherwise returns the list.
     */
    static List<String> nullIfGmsOnly(List<String> packageNames) {
        // Only a list holding exactly that one name becomes null. Null, empty and longer lists are
        // returned unchanged.
        if (packageNames != null
                && packageNames.size() == 1
                && "com.google.android.gms".equals(packageNames.get(0))) {
            return null;
        }
        return packageNames;
    }

    static String nullIfGms(String packageName) {
        // A null package name stays null.
        return "com.google.android.gms".equals(packageName) ? null : packageName;
    }
}
