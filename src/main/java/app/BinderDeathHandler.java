/*
 * Runs when a watched binder dies: marks the service disconnected and reports it gone with null
 * arguments.
 */
package app;

import android.os.IBinder;

public final class BinderDeathHandler implements IBinder.DeathRecipient {
    @Override
    public final void binderDied() {
        ActionCallbacks.connected = false;
        ActionCallbacks.onServiceGone(null, null);
    }
}
