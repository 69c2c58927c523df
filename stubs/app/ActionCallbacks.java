/*
 * Stand-in for the Shizuku API (the privileged shell host app, which is not on this machine): the
 * calls and types HomeButtonService and MainActivity make of it, reporting Shizuku absent
 * (version -1, permission denied, no service).
 */
package app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import android.view.View;

public class ActionCallbacks {

    public static boolean unavailable = true;
    public static final Map<String, ShizukuServiceBinder> binders = new HashMap<>();

    public static int getVersion() {
        return -1;
    }

    public static int checkSelfPermission() {
        return -1;
    }

    // Whether the service runs in this process (no remote Shizuku server to ask).
    public static boolean isLocal() {
        return true;
    }

    public static void addViewAction(ViewAction listener) {
    }

    public static void addVoidAction(VoidAction listener) {
    }

    public static void removeListener(ConnectionCallback args) {
    }

    public static ShizukuService requireService() {
        throw new IllegalStateException("Shizuku is not running");
    }

    public static IBinder getService(String name) {
        return null;
    }

    // Binder received.
    public interface ViewAction {
        void onBinderReceived();
    }

    // Binder dead.
    public interface VoidAction {
        void onBinderDead();
    }

    // The user-service arguments.
    public static class ConnectionCallback {
        public final ComponentName componentName;
        public boolean daemon;
        public String tag;
        public boolean debug;
        public int version;

        public ConnectionCallback(ComponentName componentName) {
            this.componentName = componentName;
        }

        public static Bundle toBundle(ConnectionCallback args) {
            return new Bundle();
        }
    }

    public static class ShizukuServiceBinder extends Binder {
        public final Set<ServiceConnection> connections = new HashSet<>();

        public ShizukuServiceBinder(ConnectionCallback args) {
        }
    }

    public interface ShizukuService {
    }

    public static class ShizukuServiceProxy implements ShizukuService {
        public IBinder remote;
    }

    public static class BinderWrapper extends Binder {
        public BinderWrapper(IBinder binder) {
        }
    }

    public static boolean blocked;
    public static int pending;

    public interface ClickListener extends View.OnClickListener {
    }

    public static int pendingCount() {
        return pending;
    }

    public static void clearPending() {
        pending = 0;
    }
}
