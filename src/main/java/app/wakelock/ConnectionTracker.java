package app.wakelock;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import app.util.StoppedPackages;

/**
 * Binds and unbinds services, refusing to bind to a service in a stopped package.
 */
public class ConnectionTracker {
    private static final Object instanceLock = new Object();
    /**
     * volatile makes the double-checked lock publish a fully built instance to other threads.
     */
    private static volatile ConnectionTracker instance;

    private ConnectionTracker() {
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static ConnectionTracker getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Binds to a service.
     *
     * @param context        The context to bind the service with.
     * @param intent         The intent to bind the service with.
     * @param connection     The object to receive asynchronous callbacks from the service.
     * @param bindingOptions The flags for binding to the service.
     * @return False if the target package is stopped, otherwise the result of
     * {@link Context#bindService(Intent, ServiceConnection, int)}.
     */
    public boolean bindService(Context context, Intent intent,
                               ServiceConnection connection, int bindingOptions) {
        // The caller key is the context's class name.
        String key = context.getClass().getName();
        return bindIfAllowed(context, key, intent, connection, bindingOptions);
    }

    /**
     * Unbinds a {@link android.content.ServiceConnection} from a service.
     *
     * @param context    The context to unbind the service with.
     * @param connection The connection to unbind.
     * @see #bindService(Context, Intent, ServiceConnection, int)
     */
    @SuppressLint("UntrackedBindService")
    public void unbindService(Context context, ServiceConnection connection) {
        // Unbinding applies no stopped-package check, unlike binding.
        context.unbindService(connection);
    }

    public final boolean bindIfAllowed(Context context, String callerClazz, Intent intent,
                                       ServiceConnection connection, int bindingOptions) {
        ComponentName component = intent.getComponent();
        // An intent with no explicit component is never checked and goes straight to bindService.
        // When the target package is stopped, nothing is bound and the connection gets no
        // callbacks.
        if (component != null && StoppedPackages.isStopped(context, component.getPackageName())) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return context.bindService(intent, connection, bindingOptions);
    }
}
