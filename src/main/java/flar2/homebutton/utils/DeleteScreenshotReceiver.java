/*
 * Handles the delete action of a screenshot notification. Both the ss_cancel_id and
 * screenshot_uri_id extras must be present, or nothing happens. The receiver first cancels the
 * notification, then passes the parsed content Uri to a ScreenshotDeleteTask, which runs
 * ContentResolver.delete on a background thread so the main thread does not wait on the provider.
 */
package flar2.homebutton.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

public class DeleteScreenshotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("ss_cancel_id") ||
                !intent.hasExtra("screenshot_uri_id")) return;

        int cancelNotifId = 0;
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The value is 0 only if the extra holds a non-int value, since the earlier hasExtra check
        // rules out a missing extra.
        cancelNotifId = intent.getIntExtra("ss_cancel_id",cancelNotifId);
        Uri screenshotUri = Uri.parse(
                intent.getStringExtra("screenshot_uri_id"));

        // Dismiss the notification that brought us here.
        nm.cancel(cancelNotifId);

        // Delete the screenshot
        new ScreenshotDeleteTask(context).execute(screenshotUri);

    }

    /**
     * Holds the Context given by the receiver so that the background thread can reach a
     * ContentResolver.
     */
    public class ScreenshotDeleteTask extends AsyncTask<Uri, Void, Void> {
        private Context context;

        ScreenshotDeleteTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Exactly one Uri is expected; any other count deletes nothing.
            if (params.length != 1) return null;

            Uri screenshotUri = params[0];

            ContentResolver resolver = context.getContentResolver();
            // The returned row count is ignored, so a Uri that matches nothing is treated the same
            // as a successful delete.
            resolver.delete(screenshotUri, null, null);
            return null;
        }
    }

}
