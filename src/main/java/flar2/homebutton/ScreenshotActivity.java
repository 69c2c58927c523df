/*
 * Takes a single screenshot through the platform screen-capture API, plays a flash-and-shrink
 * animation over it, and saves it as a PNG in the shared Pictures/Screenshots folder with a
 * notification. onCreate checks storage permission and then asks for capture consent;
 * onActivityResult gets the MediaProjection and, after a short delay, mirrors the screen into an
 * ImageReader. The first frame stops the projection and goes through handleCapturedBitmap to
 * playCaptureAnimation, whose end starts SaveTask. SaveTask first posts a non-clearable progress
 * notification, writes the file and MediaStore row off the UI thread, then turns the notification
 * into a clearable one with share and delete actions. The finisher Runnable passed down this chain
 * recycles the bitmap and finishes the activity, and onDestroy ends the app process.
 */
package flar2.homebutton;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Toast;

import flar2.homebutton.utils.DeleteScreenshotReceiver;
import flar2.homebutton.utils.ShareReceiver;
import flar2.homebutton.utils.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity never calls setContentView; everything the user sees is drawn in rootView, which is
 * added as a separate full-screen window through the WindowManager.
 */
public class ScreenshotActivity extends Activity {

    private ImageView backgroundView;
    private ImageView screenshotView;
    private ImageView flashView;
    private View rootView;
    private Matrix matrix;
    private Bitmap screenshotBitmap;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private NotificationManager notificationManager;
    private Display display;
    private DisplayMetrics displayMetrics;
    /**
     * Holds at most one save in flight: startSaveTask cancels whatever is stored here before it
     * starts a new one.
     */
    private AsyncTask<SaveRequest, Void, SaveRequest> saveTask;
    private AnimatorSet animatorSet;
    /**
     * Side length in pixels of the square thumbnail that SaveTask builds as the notification's
     * large icon.
     */
    private int largeIconHeight;
    /**
     * bgPadding is in pixels; paddingRatio is that padding as a fraction of the screen width,
     * added to 1 to get the slightly enlarged starting scale of the animated screenshot.
     */
    private float bgPadding;
    private float paddingRatio;
    /**
     * notifWidth by notifMaxHeight is the size of the desaturated background bitmap used for the
     * expanded big-picture notification.
     */
    private int notifWidth;
    private int notifMaxHeight;

    private MediaProjectionManager projectionManager;
    /**
     * Static, so it is shared by every instance; it is set in onActivityResult, stopped when the
     * first frame arrives and again in onDestroy.
     */
    private static MediaProjection projection;
    private ImageReader imageReader;
    /**
     * The capture thread's looper drives the projection callback, the virtual display and the
     * ImageReader listener, so frame handling happens off the main thread.
     */
    private HandlerThread captureThread;
    private VirtualDisplay virtualDisplay;
    private Looper captureLooper;
    private Handler captureHandler;
    /**
     * Read in onActivityResult and passed to createVirtualDisplay as the mirrored display's
     * density.
     */
    private int densityDpi;
    /**
     * Set by setupVirtualDisplay; ImageAvailableListener uses them as the frame size when copying
     * pixels and cropping.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * True once the capture-consent screen has been launched; saved across recreation so onCreate
     * does not launch it a second time.
     */
    private boolean permissionRequested = false;
    /**
     * Most calls that need a Context go through this reference to the activity itself.
     */
    private WeakReference<ScreenshotActivity> activityRef;
    private Context appContext;

    /*
    Request storage permission
     */
    private void showPermissionDialog(final Activity activity) {
        // Built as a non-cancelable dialog so the user has to pick one of its two buttons.
        AlertDialog.Builder ab = new AlertDialog.Builder(activityRef.get(), android.R.style.Theme_Material_Light_Dialog_Alert);
        ab.setTitle("Permission Denied");
        ab.setCancelable(false);
        ab.setMessage("Can't save screenshot");

        // Giving up ends the activity without a capture.
        ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();

            }
        });

        // Retrying asks only for write permission, with the same request code 124, so the answer
        // returns to onRequestPermissionsResult.
        ab.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
            }
        });

        AlertDialog alert = ab.create();
        alert.show();
    }

    /*
    Failure notification
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void showFailureNotification(Context context, NotificationManager notificationManager) {

        Resources r = context.getResources();
        // Notification channels exist only from Android O onward; creating a channel whose ID
        // already exists updates it instead of making a duplicate, so this can run on every
        // failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "BM_NOTIF_ID_GENERAL";
            String CHANNEL_NAME = "BM_NOTIF_GENERAL";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager1.createNotificationChannel(notificationChannel);

        }
        // The builder is passed both channel IDs in turn; the later setChannelId call wins, which
        // matches the channel created above.
        NotificationCompat.Builder failureBuilder =
                new NotificationCompat.Builder(context, "BM_NOTIF_GENERAL")
                        .setChannelId("BM_NOTIF_ID_GENERAL") //For Android 8.0 notification
                        .setTicker(r.getString(R.string.screenshot_failed_title))
                        .setContentTitle(r.getString(R.string.screenshot_failed_title))
                        .setContentText(r.getString(R.string.screenshot_failed_text))
                        .setSmallIcon(R.drawable.ic_screenshot)
                        .setWhen(System.currentTimeMillis())
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory("err")
                        .setAutoCancel(true)
                        .setPriority(-2)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent));

        // Posts under R.id.notification_screenshot, the same ID that startSaveTask gives SaveTask,
        // so a failure replaces any saving or saved notification from this flow.
        notificationManager.notify(R.id.notification_screenshot,
                new NotificationCompat.BigTextStyle(failureBuilder)
                        .bigText(r.getString(R.string.screenshot_failed_text))
                        .build());
    }

    /*
    Messy async saving
     */
    class SaveRequest {
        /**
         * 0 means saved and 1 means failed; onSaveFinished treats any value above 0 as a failure.
         */
        int status;
        Bitmap bitmap;
        int iconSize;
        int targetWidth;
        int targetHeight;
        Uri resultUri;
        Context context;
        /**
         * Runs when the save completes or is cancelled; in the shown flow it recycles the bitmap
         * and finishes the activity.
         */
        Runnable callback;

        /*
        Clear bitmap resources
         */
        void reset() {
            // Drops the references to the pixel data and the result so that a failed or cancelled
            // request keeps neither.
            bitmap = null;
            resultUri = null;
            iconSize = 0;
        }

        /**
         * Kept separate from reset so the success path can keep its Uri but still let go of the
         * Context once the notification is done.
         */
        void releaseContext() {
            context = null;
        }
    }

    /*
    More messy async saving
     */
    class SaveTask extends AsyncTask {
        /**
         * Constructed on the calling thread, where it renders both notification bitmaps and posts
         * the progress notification before any background work starts.
         */
        private final int bitmapWidth;
        private final int bitmapHeight;
        private final File screenshotDir;
        private final String fileName;
        private final String filePath;
        private final long timestamp;
        private boolean isTickerSpaced;
        private final int notifId;
        private final NotificationCompat.Builder progressBuilder;
        private final NotificationCompat.Builder completeBuilder;
        private final NotificationCompat.BigPictureStyle pictureStyle;
        private final NotificationManager notifManager;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        SaveTask(Context context, SaveRequest request, NotificationManager manager, int notifyId) {
            Resources r = context.getResources();

            // One timestamp drives the file name, the MediaStore dates and the share subject, so
            // all of them agree.
            timestamp = System.currentTimeMillis();
            // The name is "Screenshot_" plus the local date and time to the second, then ".png";
            // two captures within the same second get the same path.
            fileName = String.format("Screenshot_%s.png",
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(timestamp)));
            // Files go in a Screenshots folder under the shared external Pictures directory, which
            // saveScreenshot creates if needed.
            screenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            filePath = new File(screenshotDir, fileName).getAbsolutePath();

            // Read while request.bitmap is still set; saveScreenshot later recycles this bitmap,
            // but these sizes are still needed for the MediaStore row.
            bitmapWidth = request.bitmap.getWidth();
            bitmapHeight = request.bitmap.getHeight();
            int iconSize = request.iconSize;

            int targetWidth = request.targetWidth;
            int targetHeight = request.targetHeight;
            // Create background bitmap
            Bitmap bgBitmap;

            // A single Canvas and Paint are reused for both bitmaps; the paint's color filter cuts
            // saturation to a quarter, so both previews come out mostly grey.
            Canvas c = new Canvas();
            Paint paint = new Paint();
            ColorMatrix desat = new ColorMatrix();
            desat.setSaturation(0.25f);
            paint.setColorFilter(new ColorMatrixColorFilter(desat));
            Matrix matrix = new Matrix();
            bgBitmap = Bitmap.createBitmap(targetWidth, targetHeight, request.bitmap.getConfig());

            // Centers the full-size screenshot on the smaller target using integer division; for a
            // 1080x2340 screenshot on a 1080x256 target the offset is (0, (256 - 2340) / 2) = (0,
            // -1042), so only the middle strip shows.
            matrix.setTranslate((targetWidth - bitmapWidth) / 2,
                    (targetHeight - bitmapHeight) / 2);
            c.setBitmap(bgBitmap);
            c.drawBitmap(request.bitmap, matrix, paint);
            // A translucent white wash over the desaturated image lightens it further;
            // setBitmap(null) then detaches the canvas before it is reused.
            c.drawColor(0x40FFFFFF);
            c.setBitmap(null);


            // Create notification-sized bitmap
            Bitmap croppedBitmap = null;
            // Scales the shorter side to iconSize and centers the longer one, a center crop; with
            // iconSize 128 and a 1080x2340 screenshot the scale is 128/1080 ≈ 0.1185, the scaled
            // height is about 277, and the vertical shift is (128 - 277.3) / 2 ≈ -74.7.
            float scale = iconSize / (float) Math.min(bitmapWidth, bitmapHeight);
            croppedBitmap = Bitmap.createBitmap(iconSize, iconSize, request.bitmap.getConfig());
            matrix.setScale(scale, scale);
            matrix.postTranslate((iconSize - (scale * bitmapWidth)) / 2,
                    (iconSize - (scale * bitmapHeight)) / 2);
            c.setBitmap(croppedBitmap);
            c.drawBitmap(request.bitmap, matrix, paint);
            c.drawColor(0x40FFFFFF);
            c.setBitmap(null);
            // Same channel setup as in showFailureNotification, using the activity's own
            // notification service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "BM_NOTIF_ID_GENERAL";
                String CHANNEL_NAME = "BM_NOTIF_GENERAL";

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager1 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager1.createNotificationChannel(notificationChannel);

            }

            isTickerSpaced = !isTickerSpaced;
            notifId = notifyId;
            notifManager = manager;

            // shared params
            long now = System.currentTimeMillis();
            // The builder updated across the whole save: it shows "saving" now and is rebuilt in
            // onSaveFinished as the saved notification with share and delete actions.
            progressBuilder = new NotificationCompat.Builder(context, "BM_NOTIF_GENERAL")
                    .setChannelId("BM_NOTIF_ID_GENERAL") //For Android 8.0 notification
                    .setTicker(r.getString(R.string.screenshot_saving_ticker)
                            + (isTickerSpaced ? " " : ""))
                    .setContentTitle(r.getString(R.string.screenshot_saving_title))
                    .setContentText(r.getString(R.string.screenshot_saving_text))
                    .setSmallIcon(R.drawable.ic_screenshot)
                    .setWhen(now)
                    .setPriority(-2)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent));


            // The big picture is the background strip built above, not the full screenshot.
            pictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bgBitmap);
            progressBuilder.setStyle(pictureStyle);

            // A version without the picture; it is attached as the public version, which is what
            // the lock screen may show in place of the full notification.
            completeBuilder = new NotificationCompat.Builder(context, "BM_NOTIF_GENERAL")
                    .setChannelId("BM_NOTIF_ID_GENERAL") //For Android 8.0 notification
                    .setContentTitle(r.getString(R.string.screenshot_saving_title))
                    .setContentText(r.getString(R.string.screenshot_saving_text))
                    .setSmallIcon(R.drawable.ic_screenshot)
                    .setCategory("progress")
                    .setWhen(now)
                    .setPriority(-2)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent));

            progressBuilder.setPublicVersion(completeBuilder.build());

                // Posted at once so the user sees progress; FLAG_NO_CLEAR keeps it from being
                // swiped away until onSaveFinished clears the flag.
                Notification n = progressBuilder.build();
                n.flags |= Notification.FLAG_NO_CLEAR;
                notifManager.notify(notifId, n);

            // Set after the first post, so the thumbnail appears only when the notification is
            // posted again in onSaveFinished.
            progressBuilder.setLargeIcon(croppedBitmap);
            // No large icon in the expanded picture view
            pictureStyle.bigLargeIcon((Bitmap) null);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected SaveRequest saveScreenshot(SaveRequest... params) {

            // Exactly one request is expected; any other count returns null, which onSaveFinished
            // cannot use.
            if (params.length != 1) return null;

            // A task cancelled before it starts drops its data and skips the write.
            if (isCancelled()) {
                params[0].reset();
                params[0].releaseContext();
                return null;
            }

            // Raises this worker thread to foreground priority so the PNG encode and write finish
            // sooner.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

            Context context = params[0].context;
            Bitmap image = params[0].bitmap;
            try {
                // Save the screenshot to the MediaStore

                screenshotDir.mkdirs();
                // MediaStore takes DATE_TAKEN in milliseconds but DATE_ADDED and DATE_MODIFIED in
                // seconds, hence the division.
                long dateSeconds = timestamp / 1000;
                // Quality 100 has no effect for PNG, which is lossless; try-with-resources closes
                // the stream even if compress throws.
                try (OutputStream out = new FileOutputStream(filePath)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }

                // Registers the file written above with MediaStore under its path, so galleries
                // find it and the share and delete actions can use a content Uri.
                ContentValues values = new ContentValues();
                ContentResolver resolver = context.getContentResolver();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp);
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.ImageColumns.WIDTH, bitmapWidth);
                values.put(MediaStore.Images.ImageColumns.HEIGHT, bitmapHeight);
                // Measured after the stream is closed, so it is the final file size on disk.
                values.put(MediaStore.Images.ImageColumns.SIZE, new File(filePath).length());
                // If insert returns null, the uri.toString() call for the delete action below
                // throws and the outer catch marks the request as failed.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Create a share intent
                String subjectDate = DateFormat.getDateTimeInstance().format(new Date(timestamp));
                // Used as the email-style subject when the image is shared.
                String subject = String.format("Screenshot (%s)", subjectDate);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/png");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // When the chooser is built with this sender, the system fires this broadcast with the
        // notification ID so ShareReceiver can act on that notification after the user picks a
        // share target.
        PendingIntent chooserArg = PendingIntent.getBroadcast(context,
                0, new Intent(context, ShareReceiver.class)
                        .putExtra("ss_cancel_id", notifId),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent sharingChooserIntent;

        // The createChooser overload that takes an IntentSender exists only from API 22; on older
        // releases the plain send intent is launched without a chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            sharingChooserIntent =
                    Intent.createChooser(sharingIntent, null, chooserArg.getIntentSender());
        } else {
            sharingChooserIntent = new Intent(sharingIntent);
        }


        // Both flags are needed because the intent starts from a notification, outside any
        // activity task.
        sharingChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String shareCTA;
        // The button label is upper-cased; if that fails the plain string is used.
        try {
            shareCTA = getString(R.string.share).toUpperCase();
        } catch (Exception e) {
            shareCTA = getString(R.string.share);
        }

        // Only the builder changes here; the new actions become visible when onSaveFinished posts
        // it again.
        progressBuilder.addAction(R.drawable.ic_share, shareCTA,
                PendingIntent.getActivity(context, 0, sharingChooserIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Carries the notification ID and the MediaStore Uri as a string, so
        // DeleteScreenshotReceiver gets the Uri of the inserted row and the ID of the
        // notification.
        PendingIntent deleteAction = PendingIntent.getBroadcast(context,
                0, new Intent(context, DeleteScreenshotReceiver.class)
                        .putExtra("ss_cancel_id", notifId)
                        .putExtra("screenshot_uri_id", uri.toString()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String deleteCTA;
        try {
            deleteCTA = getString(R.string.delete).toUpperCase();
        } catch (Exception e) {
            deleteCTA = getString(R.string.delete);
        }

        progressBuilder.addAction(R.drawable.ic_delete, deleteCTA, deleteAction);

                // Success keeps the Uri for the view intent and drops the pixel reference, since
                // the file now holds the image.
                params[0].resultUri = uri;
                params[0].bitmap = null;
                params[0].status = 0;
            } catch (Exception e) {
                // Any failure while writing, inserting or building the actions lands here and
                // yields status 1, leading to the failure notification.
                params[0].reset();
                params[0].status = 1;
            }

            // Recycled on both paths; this is the same bitmap the activity captured, so nothing
            // may draw it after this point.
            if (image != null) {
                image.recycle();
            }

            return params[0];
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected void onSaveFinished(SaveRequest result) {

            // A cancelled task still runs the callback so the activity is finished, then frees its
            // request.
            if (isCancelled()) {
                result.callback.run();
                result.reset();
                result.releaseContext();
                return;
            }

            // Replaces the progress notification with the failure one under the same ID.
            if (result.status > 0) {
                showFailureNotification(result.context, notifManager);
            } else {

                // Show a message that we've saved the screenshot
                Resources r = result.context.getResources();
                // Tapping the saved notification opens the image with any viewer for PNG content.
                Intent sIntent = new Intent(Intent.ACTION_VIEW);
                sIntent.setDataAndType(result.resultUri, "image/png");
                sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                long now = System.currentTimeMillis();
                // Same builder as the progress notification, so the big picture, thumbnail and
                // share and delete actions added earlier are kept; setAutoCancel removes it once
                // tapped.
                progressBuilder
                        .setChannelId("BM_NOTIF_ID_GENERAL")
                        .setContentTitle(r.getString(R.string.screenshot_saved_title))
                        .setContentText(r.getString(R.string.screenshot_saved_text))
                        .setContentIntent(PendingIntent.getActivity(result.context, 0, sIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setWhen(now)
                        .setAutoCancel(true)
                        .setPriority(-2)
                        .setColor(ContextCompat.getColor(activityRef.get(), R.color.colorAccent));


                // The lock-screen version is updated to the "saved" text too, so it does not keep
                // saying "saving".
                completeBuilder
                        .setChannelId("BM_NOTIF_ID_GENERAL")
                        .setContentTitle(r.getString(R.string.screenshot_saved_title))
                        .setContentText(r.getString(R.string.screenshot_saved_text))
                        .setContentIntent(PendingIntent.getActivity(result.context, 0, sIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setWhen(now)
                        .setAutoCancel(true)
                        .setPriority(-2)
                        .setColor(ContextCompat.getColor(activityRef.get(), R.color.colorAccent));


                progressBuilder.setPublicVersion(completeBuilder.build());

                // Clears the no-clear flag set at the start so the finished notification can be
                // swiped away.
                Notification n = progressBuilder.build();
                n.flags &= ~Notification.FLAG_NO_CLEAR;
                notifManager.notify(notifId, n);
            }

            // Runs on both success and failure.
            result.callback.run();

            result.releaseContext();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected Object doInBackground(Object[] params) {
            // AsyncTask is used raw here, so both overrides only cast and forward to the typed
            // methods.
            return saveScreenshot((SaveRequest[]) params);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected void onPostExecute(Object result) {
            onSaveFinished((SaveRequest) result);
        }

    }

    /**
     * Starts saving the screenshot in the background.
     */
    private void startSaveTask(Runnable finisher) {

        // Prep the request and callbacks
        SaveRequest saveRequest = new SaveRequest();
        // Snapshots the activity's current bitmap and sizes into a request; the task owns the
        // bitmap from here on.
        saveRequest.context = activityRef.get();
        saveRequest.bitmap = screenshotBitmap;
        saveRequest.iconSize = largeIconHeight;
        saveRequest.callback = finisher;
        saveRequest.targetWidth = notifWidth;
        saveRequest.targetHeight = notifMaxHeight;

        // Kick off the task
        if (saveTask != null) {
            // cancel(false) does not interrupt a save already running; that task finishes on its
            // own, and one that has not started skips its work in saveScreenshot.
            saveTask.cancel(false);
        }
        try {
            // The constructor already posts the progress notification, so if it throws partway
            // nothing is saved and only a toast reports the failure.
            saveTask = new SaveTask(activityRef.get(), saveRequest, notificationManager, R.id.notification_screenshot).execute(new SaveRequest[]{saveRequest});
        } catch (Exception e) {
            try {
                Toast.makeText(activityRef.get(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Plays the screenshot animation.
     */
    private void playCaptureAnimation(final Runnable finisher, int w, int h, boolean statusBarVisible, boolean navBarVisible) {

        // Shows the captured bitmap in the overlay's image view before the window is added.
        screenshotView.setImageBitmap(screenshotBitmap);

        rootView.requestFocus();

        // Stops any earlier animation and removes its listeners so its end callback cannot start a
        // second save.
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet.removeAllListeners();
        }

        // Add the view for the animation
        try {
            // An IllegalStateException from adding the overlay runs the finisher, which finishes
            // the activity.
            windowManager.addView(rootView, windowParams);
        } catch (IllegalStateException e) {
            finisher.run();
        }

        ValueAnimator flashInAnim = createFlashAnimator();
        ValueAnimator screenshotDropInAnim = createMoveAnimator(w, h, statusBarVisible, navBarVisible);
        // The flash plays first and the move animation follows; createMoveAnimator also adds its
        // own 500 ms start delay.
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(flashInAnim, screenshotDropInAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The save starts only after the animation ends, so the bitmap is not recycled by
                // the save while it is still on screen.
                startSaveTask(finisher);
                try {
                    // If removing the overlay fails, the finisher runs here too; the save task
                    // will still run it again when it completes.
                    windowManager.removeView(rootView);
                } catch (Exception e) {
                    finisher.run();
                }
                // The animation and the view drop their references; the save request now holds the
                // only one this class keeps.
                screenshotBitmap = null;
                screenshotView.setImageBitmap(null);
            }
        });

        // Posted so the sound, layer build and animation start run after the overlay has been
        // attached.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The shutter sound plays only when the user's stored preference is on;
                    // MediaPlayer.create returns null if the clip cannot be loaded.
                    SettingsStore settingsStore = new SettingsStore(activityRef.get());
                    if (settingsStore.getBoolean("pref_screenshot_sound")) {
                        MediaPlayer player = MediaPlayer.create(activityRef.get(), R.raw.camera_click);
                        if (player != null) {
                            player.start();
                        }
                    }
                    // A hardware layer makes the scale and alpha changes cheap;
                    // createMoveAnimator's end listener sets the layer type back to none.
                    screenshotView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    screenshotView.buildLayer();
                    animatorSet.start();
                } catch (NullPointerException e) {
                }

            }
        });
    }

    /**
     * Shows the animation for a captured bitmap, or a failure notification if there is none.
     */

    public void handleCapturedBitmap(final Runnable finisher, boolean statusBarVisible, boolean navBarVisible, Bitmap bitmap) {

        // Stored in the field so playCaptureAnimation and startSaveTask can reach the bitmap.
        screenshotBitmap = bitmap;
        // Bail if we couldn't take the previewBitmap
        if (screenshotBitmap == null) {
            // A null frame gets the failure notification and the finisher, with no animation or
            // save.
            showFailureNotification(activityRef.get(), notificationManager);
            finisher.run();
            return;
        }
        // Optimizations
        screenshotBitmap.setHasAlpha(false);
        // Screenshots have no transparency, so dropping alpha and preparing the bitmap for drawing
        // ahead of time lightens the animation's work.
        screenshotBitmap.prepareToDraw();

        // Start the post-screenshot animation
        playCaptureAnimation(finisher, displayMetrics.widthPixels, displayMetrics.heightPixels, statusBarVisible, navBarVisible);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than granted consent for request 104 ends the activity.
        if (requestCode != 104 || resultCode != RESULT_OK) {
            finish();
        }
        else {
            permissionRequested = false;
            // The consent result can be turned into a projection only once; it is stored in the
            // static field for the frame listener and onDestroy.
            projection = projectionManager.getMediaProjection(resultCode, data);
            try {
                if (projection != null) {
                    densityDpi = getResources().getDisplayMetrics().densityDpi;
                    // The stop callback runs on the capture thread, where it releases the virtual
                    // display.
                    projection.registerCallback(new ProjectionCallback(), captureHandler);

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs on the main looper 200 ms after the consent result; if
                                // setup throws, only a toast reports it and the activity stays
                                // open.
                                setupVirtualDisplay();
                            } catch (Exception e) {
                                try {
                                    Toast.makeText(activityRef.get(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }, 200);
                }
            } catch (SecurityException e) {
                finish();
            }
        }
    }



    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The weak reference points at this same activity, and later code reaches the Context
        // through it.
        appContext = ScreenshotActivity.this;
        activityRef = new WeakReference<>(this);
        if (savedInstanceState != null) {
            // Restores whether the consent screen was already launched, so a recreated activity
            // does not launch it again while the first request is still pending.
            permissionRequested = savedInstanceState.getBoolean("permission_request", false);
        }

        Resources r = activityRef.get().getResources();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        matrix = new Matrix();

        // Inflated with no parent because it becomes the root of its own overlay window rather
        // than part of an activity layout.
        rootView = layoutInflater.inflate(R.layout.screenshot, null);

        backgroundView = rootView.findViewById(R.id.screenshot_background);
        screenshotView = rootView.findViewById(R.id.screenshot);
        flashView = rootView.findViewById(R.id.screenshot_flash);

        rootView.setFocusable(true);
        // Returning true consumes every touch, so the user cannot act through the overlay while
        // the animation plays.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // A full-screen translucent application window that also shows over the lock screen, so
        // the animation's transparent areas let the screen below show through.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        windowParams.setTitle("ScreenshotAnimation");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        display = windowManager.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so the sizes match the full captured frame.
        display.getRealMetrics(displayMetrics);
        largeIconHeight = r.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        bgPadding = r.getDimensionPixelSize(R.dimen.global_screenshot_bg_padding);
        // For example, a 20 px padding on a 1080 px wide screen gives about 0.0185, so the
        // screenshot starts about 1.85% larger than the screen.
        paddingRatio = bgPadding / displayMetrics.widthPixels;

        // Falls back to the screen width when the notification panel width is missing or not
        // positive.
        notifWidth = 0;
        try {
            notifWidth = r.getDimensionPixelSize(R.dimen.notification_panel_width);
        } catch (Resources.NotFoundException e) {}
        if (notifWidth <= 0) {
            notifWidth = displayMetrics.widthPixels;
        }
        notifMaxHeight = r.getDimensionPixelSize(R.dimen.notification_max_height);

        projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);


        // Started here so its looper exists before onActivityResult registers the projection
        // callback on it.
        captureThread = new HandlerThread("capture_thread");
        captureThread.start();
        captureLooper = captureThread.getLooper();
        captureHandler = new Handler(captureLooper);

        // Screen capture needs Lollipop or later; older releases just finish.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // Only read permission is checked, but both read and write are requested under code
            // 124; onRequestPermissionsResult launches the consent screen once that is granted.
            if (ContextCompat.checkSelfPermission(activityRef.get(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activityRef.get(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
            else if (!permissionRequested) {
                permissionRequested = true;
                // Request code 104 is what onActivityResult checks for before it uses the consent
                // data.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 104);
            }
        } else {
            finish();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        super.onDestroy();
        // Stopping the projection here also triggers ProjectionCallback.onStop if it is still
        // running.
        if (projection != null) {
            projection.stop();
        }
        if (captureHandler != null) {
            captureHandler.removeCallbacks(captureThread);
            captureHandler = null;
        }
        if (captureThread != null) {
            captureThread.interrupt();
            // Quitting the looper lets the capture thread's run loop end; the thread field is then
            // dropped.
            captureLooper.quit();
            captureThread = null;
        }
        try {
            // Kills the whole app process, so nothing from this capture stays alive afterwards.
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A result for a different code, or an empty result from an interrupted request, ends the
        // activity.
        if (requestCode != 124 || grantResults.length == 0)
            finish();
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first requested permission's result is checked before the consent screen is
            // launched.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 104);
        } else {
            // A denial offers a retry instead of finishing right away.
            showPermissionDialog(activityRef.get());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the consent-launched flag that onCreate reads back.
        outState.putBoolean("permission_request", permissionRequested);
    }

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     private void setupVirtualDisplay() {


         // Measured again at setup time so the reader and virtual display match the current full
         // screen size, including after a rotation.
         DisplayMetrics metrics = new DisplayMetrics();
         display.getRealMetrics(metrics);

         screenWidth = metrics.widthPixels;
         screenHeight = metrics.heightPixels;

         // RGBA_8888 frames, with up to 5 buffered; the listener only ever takes the latest one.
         imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 5);
         // The mirror draws into the reader's surface, and its callbacks run on the capture
         // thread.
         virtualDisplay = projection.createVirtualDisplay("Screenshot", screenWidth, screenHeight, densityDpi, 10, imageReader.getSurface(), null, captureHandler);
         // Set after the display is created; the first frame that arrives triggers the whole
         // capture flow.
         imageReader.setOnImageAvailableListener(new ImageAvailableListener(), captureHandler);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            try {
                // Cleanup is posted to the capture thread, where the reader and display callbacks
                // also run.
                captureHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (virtualDisplay != null) {
                                // Releasing the virtual display stops frames going to the reader,
                                // and removing the listener means a stray queued frame is ignored.
                                virtualDisplay.release();
                            }
                            if (imageReader != null) {
                                imageReader.setOnImageAvailableListener(null, null);
                            }
                            projection.unregisterCallback(ProjectionCallback.this);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            } catch (NullPointerException e) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {

            Image image = null;
            Bitmap bitmap = null;

            try {
                try {
                    // acquireLatestImage skips older queued frames and returns the newest one, or
                    // null if none is ready.
                    image = imageReader.acquireLatestImage();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // Stops the projection and removes the listener straight after the first
                    // frame, so only one screenshot comes out of each consent grant.
                    if (projection != null) {
                        projection.stop();
                    }
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                    }
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int offset = 0;

                        // screen width and height
                        int width = screenWidth;
                        int height = screenHeight;
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows in the buffer can be wider than the image; with width 1080,
                        // pixelStride 4 and rowStride 4352, rowPadding is 32 bytes, so the bitmap
                        // below is 1080 + 32/4 = 1088 pixels wide and copyPixelsFromBuffer reads
                        // rows in step with the buffer.
                        int rowPadding = rowStride - pixelStride * width;

                        // create bitmap
                        bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                        // The buffer and bitmap layouts must match exactly; if rowStride is not a
                        // multiple of pixelStride, the bitmap is too small for the buffer and the
                        // copy throws.
                        bitmap.copyPixelsFromBuffer(buffer);

                        // trim extra
                        final Bitmap cropped = Bitmap.createBitmap(bitmap, offset, 0, screenWidth, screenHeight);

                        // The finisher recycles the cropped copy and finishes the activity; it is
                        // handed down to the animation and save code and runs once they are done.
                        handleCapturedBitmap(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cropped.recycle();
                                } catch (NullPointerException ignored) {
                                }
                                finish();
                            }


                        }, true, true, cropped);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // The padded bitmap was only needed for the crop, and closing the Image returns
                // its buffer to the reader.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null) {
                    image.close();
                }

            }
        }
    }

    /**
     * Creates a flash animation that "drops" the screenshot into view.
     */
    private ValueAnimator createFlashAnimator() {
        // A single sine bump: 0 at t=0, peak 1 at t≈0.302, back to 0 at t≈0.605, and 0 afterwards;
        // at t≈0.151 it gives sin(π/4) ≈ 0.707.
        Interpolator brightenInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                if (t <= 0.60465115f) {
                    return (float) Math.sin(3.141592653589793 * (t / 0.60465115f));
                }
                return 0.0f;
            }
        };
        // Returns 0 until t reaches 0.302 and exactly 1 at t=1; the update listener multiplies it
        // by 0.275 for the shrink and by 0.5 for the background dimming.
        Interpolator scaleInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                if (t < 0.30232558f) {
                    return 0.0f;
                }
                return (t - 0.60465115f) / 0.39534885f;
            }
        };

        // Runs 0 to 1 over 430 ms; the listeners read the raw fraction t and turn it into alpha
        // and scale values.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(430);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets every view's alpha, position and scale at the start so an earlier run
                // leaves nothing behind.
                backgroundView.setAlpha(0f);
                backgroundView.setVisibility(View.VISIBLE);

                screenshotView.setAlpha(0f);
                screenshotView.setTranslationX(0f);
                screenshotView.setTranslationY(0f);
                screenshotView.setScaleX(1f + paddingRatio);
                screenshotView.setScaleY(1f + paddingRatio);
                screenshotView.setVisibility(View.VISIBLE);

                flashView.setAlpha(0f);
                flashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                flashView.setVisibility(View.GONE);
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                // At t=1 the scale is 1 + paddingRatio - 0.275 = paddingRatio + 0.725 and the
                // background alpha is 0.5, exactly where createMoveAnimator starts, so the two
                // phases join without a jump.
                float scaleT = 1.0f + paddingRatio - scaleInterpolator.getInterpolation(t) * 0.27499998f;
                 backgroundView.setAlpha(scaleInterpolator.getInterpolation(t) * 0.5f);
                screenshotView.setAlpha(t);
                screenshotView.setScaleX(scaleT);
                screenshotView.setScaleY(scaleT);
                flashView
                        .setAlpha(brightenInterpolator.getInterpolation(t));
            }
        });
        return anim;


    }

    /**
     * Creates the animation that shrinks and fades the screenshot out.
     */
    private ValueAnimator createMoveAnimator(int w, int h, boolean statusBarVisible,
                                             boolean navBarVisible) {


        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // Holds the shrunken, fully opaque screenshot on screen for half a second after the flash
        // before it moves.
        anim.setStartDelay(500);
        ValueAnimator.AnimatorUpdateListener updateListener;
        // With both bars visible the screenshot slides toward the top-left corner while it
        // shrinks; otherwise it just shrinks and fades in place.
        if (statusBarVisible && navBarVisible) {
            final Interpolator scaleInterpolator = new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    if (t < 0.8604651f) {
                        // An ease-out curve that reaches 1 at t≈0.860 and stays there; at t=0.430
                        // it gives 1 - 0.5² = 0.75, so the scale is paddingRatio + 0.725 - 0.75 ×
                        // 0.275 ≈ paddingRatio + 0.519.
                        return (float) (1.0 - Math.pow(1.0f - t / 0.8604651f, 2.0));
                    }
                    return 1.0f;
                }
            };
            // Move the screenshot towards the corner while it shrinks
            float halfWidth = (w - bgPadding * 2.0f) / 2.0f;
            // Half the padded size, used as the offset from the center toward the corner; with
            // w=1080 and bgPadding=20, halfWidth is 520 and the final x is -520 + 234 = -286.
            float halfHeight = (h - bgPadding * 2.0f) / 2.0f;
            final PointF finalPos = new PointF(-halfWidth + halfWidth * 0.45f, -halfHeight + halfHeight * 0.45f);
            anim.setDuration(430);
            updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (Float) animation.getAnimatedValue();
                    // Starts at paddingRatio + 0.725, the flash's final scale, and ends at
                    // paddingRatio + 0.45, while alpha follows the same eased curve down to 0.
                    float scaleT = paddingRatio + 0.725f - scaleInterpolator.getInterpolation(t) * 0.27500004f;
                    backgroundView.setAlpha((1f - t) * 0.5f);
                    screenshotView.setAlpha(1f - scaleInterpolator.getInterpolation(t));
                    screenshotView.setScaleX(scaleT);
                    screenshotView.setScaleY(scaleT);
                    // Translation grows linearly with t, while scale and alpha follow the eased
                    // curve.
                    screenshotView.setTranslationX(finalPos.x * t);
                    screenshotView.setTranslationY(t * finalPos.y);
                }
            };
        } else {
            // A shorter fade in place: scale drops linearly from paddingRatio + 0.725 to
            // paddingRatio + 0.6 while the screenshot and background fade out.
            anim.setDuration(320);
            updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (Float) animation.getAnimatedValue();
                    float scaleT = (paddingRatio + 0.725f - 0.125f * t);
                    backgroundView.setAlpha(0.5f * (1f - t));
                    screenshotView.setAlpha(1f - t);
                    screenshotView.setScaleX(scaleT);
                    screenshotView.setScaleY(scaleT);
                }
            };
        }
        anim.addUpdateListener(updateListener);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the overlay's views and drops the hardware layer built before the start;
                // the window itself is removed by the AnimatorSet listener in
                // playCaptureAnimation.
                backgroundView.setVisibility(View.GONE);
                screenshotView.setVisibility(View.GONE);
                screenshotView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        return anim;
    }

}
