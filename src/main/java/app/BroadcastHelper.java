/*
 * Wraps LocalBroadcastManager so that intents sent between the screens and the service stay inside
 * the app process.
 */
package app;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts between the screens and the service.
 */
public class BroadcastHelper {

    public final LocalBroadcastManager manager;

    public BroadcastHelper(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /**
     * Each call builds a new wrapper, but the manager inside is the per-process singleton, so
     * every wrapper reaches the same receivers.
     */
    public static BroadcastHelper getInstance(Context context) {
        return new BroadcastHelper(LocalBroadcastManager.getInstance(context));
    }

    /**
     * Returns true only when at least one registered receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
