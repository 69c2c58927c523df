/*
 * Handles a broadcast that cancels a screenshot notification and deletes the screenshot it refers
 * to. Both extras must be present; the notification ID cancels the notification, and the URI
 * string is parsed and passed to DeleteScreenshotTask on the shared thread-pool executor.
 */
package app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

public abstract class ScreenshotCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("ss_cancel_id") && intent.hasExtra("screenshot_uri_id")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            int intExtra = intent.getIntExtra("ss_cancel_id", 0);
            Uri parse = Uri.parse(intent.getStringExtra("screenshot_uri_id"));
            notificationManager.cancel(intExtra);
            new DeleteScreenshotTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{parse});
        }
    }
}
