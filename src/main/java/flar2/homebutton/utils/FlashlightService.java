/*
 * Foreground service that switches the camera torch on and off through the legacy Camera API. Only
 * TOGGLE_FLASHLIGHT intents act, and each one flips the state under the service lock. turnOn opens
 * the camera, sets torch mode, starts a preview, enters the foreground with a notification whose
 * tap sends the toggle again, takes a partial wake lock, and schedules an automatic turnOff after
 * timeoutMillis. Each turnOn and turnOff broadcasts FLASHLIGHT_STATUS_CHANGED with the status.
 * turnOff, an error, and onDestroy all end the service.
 */
package flar2.homebutton.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import flar2.homebutton.R;

public class FlashlightService extends Service {

    /**
     * Opened lazily in turnOn and released and set to null in turnOff, so a later turnOn opens it
     * again.
     */
    private Camera camera;

    // 1 = on, 0 = off, -1 = error
    private int status;
    /**
     * Built once in onCreate and reused by every startForeground call.
     */
    private Notification notification;
    /**
     * Targets this service with the toggle action, so tapping the notification while the torch is
     * on turns it off.
     */
    private PendingIntent toggleIntent;

    /**
     * A new lock is created on each turnOn, and turnOff releases and clears it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Delay before automatic shut-off. onCreate sets it to at least 10000 ms, with 300000 ms as
     * the fallback.
     */
    private int timeoutMillis;
    private Handler handler;
    /**
     * Posted on the handler, which is created on the main thread in onCreate, so the automatic
     * shut-off runs there and takes the same lock as toggle.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            turnOff();
        }
    };

    private void toggle() {
        synchronized (this) {
            // An error status of -1 counts as off, so toggling after a failure tries to turn the
            // torch on again.
            if (status != 1) {
                turnOn();
            } else {
                turnOff();
            }
        }
    }

    private void turnOn() {
        synchronized(this) {
            try {
                if (camera == null) {
                    camera = Camera.open();
                }
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);

                // A SurfaceTexture with texture name 0 gives the preview an output target without
                // any visible view.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();

                status = 1;

                // Foreground notification id 2. The notification tap acts as the off switch.
                startForeground(2, notification);

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "homebutton:flashlight");

                // The timed acquire lasts timeoutMillis when it is positive, otherwise one hour
                // (3600000 ms), so the lock expires on its own even if turnOff never runs.
                wakeLock.acquire(timeoutMillis > 0 ? timeoutMillis : 3600000);

                // Removes any earlier pending shut-off before posting a new one, so at most one
                // automatic turnOff is queued.
                handler.removeCallbacks(timeoutRunnable);
                if (timeoutMillis > 0) {
                    handler.postDelayed(timeoutRunnable, timeoutMillis);
                }
            } catch (Exception ex) {
                // Any failure, including Camera.open, sets the error status; the finally block
                // then reports it and stops the service.
                status = -1;
            }
            finally {
                sendBroadcast(new Intent("homebutton.intent.action.FLASHLIGHT_STATUS_CHANGED")
                        .putExtra("flashlightStatus", status));

                if (status == -1) {
                    stopSelf();
                }
            }
        }
    }

    private void turnOff() {
        synchronized (this) {
            try {
                // Teardown order: cancel the pending timeout, release the wake lock, switch the
                // flash mode off, stop the preview, release the camera. The finally block leaves
                // the foreground state and stops the service even after an error.
                handler.removeCallbacks(timeoutRunnable);

                // The isHeld check skips a timed lock that has already expired.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }

                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }

                status = 0;

            } catch (Exception ex) {
                status = -1;
            }
            finally {
                sendBroadcast(new Intent("homebutton.intent.action.FLASHLIGHT_STATUS_CHANGED")
                        .putExtra("flashlightStatus", status));

                stopForeground(true);
                stopSelf();
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        status = 0;

        // An immutable PendingIntent that the system sends to this service with the toggle action.
        toggleIntent = PendingIntent.getService(this, 0, new Intent("homebutton.intent.action.TOGGLE_FLASHLIGHT", null, this, FlashlightService.class), PendingIntent.FLAG_IMMUTABLE);

        // The channel is created only on Android O and later. The builder's initial channel string
        // is replaced by setChannelId, so the notification uses the id of the channel created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("BM_NOTIF_ID_GENERAL", "BM_NOTIF_GENERAL", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "BM_NOTIF_GENERAL");
        notificationBuilder.setChannelId("BM_NOTIF_ID_GENERAL")
                .setContentTitle((CharSequence) getString(R.string.flashlight_on))
                .setContentText((CharSequence) getString(R.string.flash_off_notif))
                .setSmallIcon(R.drawable.ic_flashlight)
                .setContentIntent(toggleIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent));
        notification = notificationBuilder.build();

        try {
            SettingsStore prefs = new SettingsStore(this);
            // Values below 10000 ms, including 0 and negative values, fall back to 300000; for
            // example, 60000 is kept and 5000 becomes 300000. A parse or read failure also gives
            // 300000.
            int timeout = prefs.getParsedInt("pref_flashlight_timeout");
            timeoutMillis = timeout < 10000 ? 300000 : timeout;
        } catch (Exception e) {
            timeoutMillis = 300000;
        }
        // Created here on the main thread, so posted runnables run on the main looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Releases the camera and wake lock whenever the system destroys the service.
        turnOff();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action stops the service without touching the torch.
        // START_REDELIVER_INTENT makes the system restart a killed service with the last toggle
        // intent delivered again.
        if (intent == null || !"homebutton.intent.action.TOGGLE_FLASHLIGHT".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        toggle();

        return START_REDELIVER_INTENT;
    }

}
