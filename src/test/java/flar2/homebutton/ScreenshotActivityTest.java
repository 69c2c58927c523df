/*
 * Follows a screenshot from the service's fallback action, through ScreenshotActivity, to the
 * saved notification and its delete action. OldMediaStore replaces the media store provider and
 * remembers the file named by the inserted row, so the test can check that the file appears and is
 * then removed. The test hands a bitmap straight to the activity's capture handler and polls until
 * the saved notification carries actions. It then sends the delete action and polls until the file
 * is gone and the notification is cleared.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {

    // Stand-in for the media store of Android 9 and older, where the service starts ScreenshotActivity: a row
    // names its file (_data), and deleting the row deletes the file.
    public static class OldMediaStore extends ContentProvider {
        /**
         * Static so the test can read the path written by the activity's insert. It holds only the
         * last inserted file and is null until an insert happens.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The path comes from the DATA column. The returned uri always ends in id 1, so every
            // insert names the same row.
            file = new File(values.getAsString(MediaStore.Images.ImageColumns.DATA));
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Ignores the uri and selection and deletes the last inserted file. It reports one row
            // only when the file was actually removed.
            return file.delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void savedScreenshotOffersShareAndDeleteAndDeleteRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes the resolver's media store inserts and deletes to OldMediaStore instead of the
        // framework provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OldMediaStore());
        // Grants both storage permissions so that storage permission checks made during the save
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service's screenshot action where the system has no screenshot action of its own.
        HomeButtonService.launchFallbackActivity(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
        // Built from the exact intent the service started, so any extras it set reach the
        // activity.
        final ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, started).setup().get();

        // Stand-in for the projection: the frame its image listener hands over.
        activity.handleCapturedBitmap(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, true, true, Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification saved = null;
        // Saving runs off the main thread, so each round advances the looper clock by 100 ms and
        // sleeps 10 ms. Polling stops once the notification has actions, or after 100 rounds (10 s
        // of looper time, about 1 s real).
        for (int i = 0; i < 100 && (saved == null || saved.actions == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            saved = shadowOf(nm).getNotification(R.id.notification_screenshot);
        }
        // Share sits at index 0 and delete at index 1; the send below relies on that order.
        assertEquals("SHARE", saved.actions[0].title.toString());
        assertEquals("DELETE", saved.actions[1].title.toString());
        assertTrue(OldMediaStore.file.exists());

        // Sending the delete action's pending intent goes through the app's own handling, which
        // ends in OldMediaStore.delete.
        saved.actions[1].actionIntent.send();
        // Up to 100 idle-and-sleep rounds, stopping as soon as the file no longer exists.
        for (int i = 0; i < 100 && OldMediaStore.file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(OldMediaStore.file.exists());
        // The delete handling also cancels the saved notification.
        assertNull(shadowOf(nm).getNotification(R.id.notification_screenshot));
    }
}
