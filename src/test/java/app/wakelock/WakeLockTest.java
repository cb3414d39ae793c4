/*
 * Covers binding and unbinding through ConnectionTracker, the event keys and GMS name filters of
 * WakeLockUtils, and WakeLockTracker.registerEvent. Packages are faked through Robolectric's
 * package manager. ShadowApplication records which service intents were bound or unbound.
 */
package app.wakelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WakeLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The callbacks do nothing; only this object's identity matters, for the unbind check at the
     * end.
     */
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Registers a fake installed package whose FLAG_STOPPED bit is what StoppedPackages.isStopped
     * reads.
     */
    private void install(String packageName, boolean stopped) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = stopped ? ApplicationInfo.FLAG_STOPPED : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void bindsUnlessTheExplicitTargetPackageIsStopped() {
        install("org.running", false);
        install("org.stopped", true);
        ConnectionTracker tracker = ConnectionTracker.getInstance();
        ShadowApplication shadowApp = shadowOf(app);

        // A running target binds: the call returns true and its intent is recorded for
        // getNextStartedService.
        assertTrue(tracker.bindService(app, new Intent().setClassName("org.running", "org.running.S"), CONNECTION, Context.BIND_AUTO_CREATE));
        assertEquals("org.running", shadowApp.getNextStartedService().getComponent().getPackageName());

        // A stopped explicit target is refused before binding, so nothing is recorded.
        assertFalse(tracker.bindService(app, new Intent().setClassName("org.stopped", "org.stopped.S"), CONNECTION, Context.BIND_AUTO_CREATE));
        assertNull(shadowApp.getNextStartedService());

        // Without a component the stopped check is skipped, even for a stopped package.
        assertTrue(tracker.bindService(app, new Intent("org.ACTION").setPackage("org.stopped"), CONNECTION, Context.BIND_AUTO_CREATE));
        assertEquals("org.ACTION", shadowApp.getNextStartedService().getAction());

        tracker.unbindService(app, CONNECTION);
        assertTrue(shadowApp.getUnboundServiceConnections().contains(CONNECTION));
    }

    @Test
    public void eventKeysAndGmsNamesAndDisabledTracking() {
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        // The key packs the process id into the high 32 bits and the lock's identity hash into the
        // low ones, e.g. pid 1 and hash 5 give 4294967301; a tag is appended as text after the
        // number.
        long bits = ((long) android.os.Process.myPid() << 32) | System.identityHashCode(lock);
        assertEquals(String.valueOf(bits), WakeLockUtils.createEventKey(lock, null));
        assertEquals(bits + "t5", WakeLockUtils.createEventKey(lock, "t5"));

        // A list holding only the GMS package becomes null, while a list with any other name comes
        // back whole, GMS entry included.
        assertNull(WakeLockUtils.nullIfGmsOnly(Collections.singletonList("com.google.android.gms")));
        assertEquals(2, WakeLockUtils.nullIfGmsOnly(Arrays.asList("com.google.android.gms", "x")).size());
        assertNull(WakeLockUtils.nullIfGms("com.google.android.gms"));
        assertEquals("com.lorrorex", WakeLockUtils.nullIfGms("com.lorrorex"));

        // Registering the event is expected to start no service, so nothing is sent toward
        // LogServiceHolder's component.
        WakeLockTracker.getInstance().registerEvent(app, "key", 7, "tag", null, null, 1, null, 0);
        assertSame(null, shadowOf(app).getNextStartedService());
    }
}
