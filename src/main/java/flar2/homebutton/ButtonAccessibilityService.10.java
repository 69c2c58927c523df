/*
 * Remaps hardware buttons from inside an accessibility service. onServiceConnected creates the
 * settings store, sets per-device flags from build properties, registers a system broadcast
 * receiver and a local settings receiver, and registers a proximity listener when pocket detection
 * is on. Most state is static so that the nested ScreenEventReceiver, a separate object, can read
 * and change it: screen state, the proximity result, and the timestamps of volume presses. While
 * the screen is off, the receiver turns music-volume changes into single or double press media-key
 * actions. It also handles screen on and off, headset plugging and snooze actions. onUnbind
 * releases resources.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import flar2.homebutton.server.MessageController;
import flar2.homebutton.server.ServerController;
import flar2.homebutton.utils.SettingsStore;
import flar2.homebutton.utils.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * Implements SensorEventListener itself, so the live instance, reached through the weak reference,
 * is what gets registered for proximity events.
 */
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

    private static String currentPackage;
    private static String lastActivityName;
    private static boolean lockedState;
    private static boolean doubleTapEnabled;

    private static ScreenEventReceiver screenReceiver;
    private static SensorManager sensorManager;
    private static Sensor proximitySensor;

    /**
     * Starts true, so until the first screen broadcast arrives the volume handler treats the
     * screen as on.
     */
    private static boolean screenOn = true;
    /**
     * Set just before the service writes the music volume back itself, so that the VOLUME_CHANGED
     * broadcast this causes is consumed once and not read as a new press.
     */
    private static volatile boolean active = false;
    private static volatile boolean keyHeld = false;
    /**
     * True only on API 26 and later when pref_vol_bypass_enabled is set; computed once per
     * connect.
     */
    private static volatile boolean screenOnPending = false;
    private static boolean htcMarshmallow = false;
    private static boolean htcM7 = false;
    private static volatile boolean suspended;

    /**
     * Holds the last proximity result: true while the sensor reads near.
     */
    private static boolean intentHandled;
    /**
     * The single-press media-key task posted to backgroundHandler. A second press inside the
     * double-tap delay cancels it through cancelPendingCallback; it is volatile because it is read
     * and replaced across threads.
     */
    private static volatile Runnable pendingCallback;
    private static boolean asusDevice = false;
    private static MediaPlayer clickSound;
    private static Vibrator vibrator;
    /**
     * Defaults to 3; onServiceConnected changes it to 7 or 2 on some manufacturers.
     */
    private int ringerFlags = 3;
    private AudioManager audioManager;
    private static   boolean airplaneToggled = false;
    private static boolean backLongPressBlocked = false;
    private static boolean bluetoothToggled = false;
    private static boolean samsungButtons = false;
    private static boolean samsungDevice = false;
    private static boolean bluetoothBusy = false;
    private static boolean bbKeyboardEnabled = false;
    private static SettingsStore prefs;
    private static boolean primaryDeviceQuirk = false;
    private static boolean secondaryDeviceQuirk = false;
    private static boolean altInput = false;
    private static boolean altButtonMethod = false;
    private static boolean altHome = false;
    /**
     * Static holders reach the service only weakly, so these statics do not keep a disconnected
     * service alive.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;
    /**
     * Guard held true for 100 ms after a single volume-down press has queued its task.
     */
    private static volatile boolean brightnessRunning = false;
    /**
     * Time of the last volume increase; the volume decrease has its own field below. Both start at
     * 0, so the first press is always far outside the double-tap window.
     */
    private static volatile long lastKeyDownTime;
    private static volatile long lastKeyUpTime;

    private ComponentName adminComponent;
    private  DevicePolicyManager devicePolicyManager;
    private Handler doubleTapHandler;
    private Handler longPressHandler;
    private Intent pendingIntent;
    private KeyEvent lastKeyEvent;
    private static Handler backgroundHandler;
    private static Runnable delayedHomeTask;
    private volatile int lastKeyCode;
    private static int doubleTapCount;

    /**
     * Created without a Looper in onServiceConnected, so its tasks run on that method's thread.
     */
    private static Handler mainHandler;

    private static boolean serviceFlag;
    private static boolean modeFlag;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            // A reading below 10% of the maximum range counts as near. Example: with a 5 cm
            // maximum the threshold is 0.5, so a reading of 0 sets true and a reading of 5 sets
            // false.
            if (sensorEvent.values[0] < (proximitySensor.getMaximumRange() * 0.1f)) {
                intentHandled = true;
            } else {
                    intentHandled = false;
            }
        } catch (NullPointerException e) {
            intentHandled = false;
        }

    }

    /**
     * Calls killBackgroundProcesses for one package twice, 100 ms apart, on the AsyncTask worker
     * thread. The ActivityManager is fetched in onPreExecute, so the task must be started with
     * execute and never by calling doInBackground directly.
     */
    private static class KillProcessTask extends AsyncTask {
        private Context context;
        private ActivityManager activityManager;
        private String packageName;

        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        private Void killProcesses(Object[] args) {
            // Runs exactly twice; an interrupt is swallowed, so the second try still happens.
            for (int triesLeft = 2; triesLeft > 0; triesLeft--) {
                activityManager.killBackgroundProcesses(packageName);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {

                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] args0) {
            return killProcesses(args0);
        }

        @Override
        protected void onPreExecute() {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }

    /**
     * Connect-time setup. prefs must exist before any other step here, and the later lock, verify
     * and init calls depend on the flags set above them.
     */
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels any posted notification with id 96 before the new notification is shown.
        notificationManager.cancel(96);

        // Static, and read by both receivers, so it is assigned before either receiver is
        // registered.
        prefs = new SettingsStore(this);
        loadSettings();

        if (prefs.c("pref_bixby_accessibility")) {
            enableBixby();
        }

        if (prefs.c("pref_enable_service")) {
            // One-shot flag: it is cleared before the launch, so a failed launch is not retried on
            // the next connect.
            prefs.a("pref_enable_service", false);
            try {
                Intent restartIntent = new Intent(this, MainActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(restartIntent);
            } catch (Exception e) {
                // Fallback launch: on one manufacturer at API 24–25 it targets a separately named
                // component in the same package; everywhere else it retries MainActivity.
                try {
                    Intent restartIntent;
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && (Build.VERSION.SDK_INT >= 24) && (Build.VERSION.SDK_INT <= 25)) {
                        restartIntent = new Intent();
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        restartIntent.setComponent(new ComponentName(pInfo.packageName, MainActivity.class.getPackage().getName() + ".MainActivitySamsung"));
                    } else {
                        restartIntent = new Intent(this, MainActivity.class);

                    }
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(restartIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        try {
            showNotification(this, prefs.c("pref_show_notification"));
        } catch (NullPointerException e) {
            showNotification(this, DeviceUtils.a());
        }

        screenReceiver = new ScreenEventReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("samsungbuttonsChanged");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("BM_ACTION_TOGGLE_SNOOZE");
        filter.addAction("BM_ACTION_SNOOZE");
        filter.addAction("BM_ACTION_UNSNOOZE");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Must be set before the proximity registration below, which dereferences instance.get().
        instance = new WeakReference<>(this);

        registerReceiver(screenReceiver, filter);

        // Handlers bind to the calling thread's looper, so their callbacks run on the same thread
        // as this setup.
        longPressHandler = new Handler();
        doubleTapHandler = new Handler();

        mainHandler = new Handler();
        screenOnPending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefs.c("pref_vol_bypass_enabled");

        IntentFilter setFilter = new IntentFilter("homebutton.intent.action.ACTION_CHANGED");
        setFilter.addAction("homebutton.intent.action.SETTINGS_CHANGED");
        setFilter.addAction("screenoffChanged");
        setFilter.addAction("bixby2_server_disabled");
        setFilter.addAction("noroot_server_disabled");
        setFilter.addAction("homebutton.intent.action.SCREENOFF_RESTART");
        setFilter.addAction("bixby_accessibility_changed");
        setFilter.addAction("homebutton.intent.action.RESTART");
        setFilter.addAction("notification_changed");
        setFilter.addAction("pocket_detection_changed");
        setFilter.addAction("stay_in_app_changed");
        setFilter.addAction("bb_keyboard_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                settingsChangeReceiver, setFilter);

        // Reset on every connect, as is pref_temp_disable below, which means any snooze is cleared
        // when the service reconnects.
        prefs.a("pref_custom_listen", false);

        // The sensor fields stay null unless pocket detection is enabled.
        if (prefs.c("pref_pocket_detection")) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(instance.get(), proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        prefs.a("pref_temp_disable", false);

        // MediaPlayer.create returns null if the resource cannot be prepared.
        clickSound = MediaPlayer.create(this, R.raw.button_click);

        initSoundPlayer();

        try {
            vl(this);
        } catch (UnsatisfiedLinkError e) {
        }

        String buildManufacturer = Build.MANUFACTURER;

        // Only the first matching manufacturer branch applies. Two checks ignore case; the others
        // need an exact match.
        if (buildManufacturer.equalsIgnoreCase("samsung")) {
            ringerFlags = 7;
            samsungDevice = true;
        } else if (buildManufacturer.equals("Xiaomi")) {
            backLongPressBlocked = true;
            airplaneToggled = DeviceUtils.a();
        } else if (buildManufacturer.equals("asus")) {
            asusDevice = true;
            if (!(Build.DEVICE.equals("flo") || Build.DEVICE.equals("deb"))) {
                ringerFlags = 2;
            }
        } else if (buildManufacturer.equalsIgnoreCase("LGE")) {
            bluetoothBusy = true;
        } else if (buildManufacturer.equals("HTC")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                htcMarshmallow = true;
            } else if (Build.MODEL.equals("m7")) {
                htcM7 = true;
            }
        } else if (buildManufacturer.equals("OnePlus")) {
            bluetoothToggled = true;
        }

        // On these two models the alt button method preference is forced false before it is read
        // below, so altButtonMethod ends up false.
        if (Build.MODEL.contains("BBB100") || Build.MODEL.contains("BBF100")) {
            bbKeyboardEnabled = true;
            prefs.a("pref_alt_buttonmethod", false);
        }

        if (DeviceUtils.f()) {
            primaryDeviceQuirk = true;
        } else if (DeviceUtils.g()) {
            secondaryDeviceQuirk = true;
        }

        // Computed only on that manufacturer; later refreshed by the samsungbuttonsChanged
        // broadcast.
        if (samsungDevice) {
            samsungButtons = isSamsungButtonsEnabled(this);
        }

        altButtonMethod = prefs.c("pref_alt_buttonmethod");
        altInput = prefs.c("pref_alt_input");
        altHome = prefs.c("pref_alt_home");
        doubleTapEnabled = prefs.c("edge_stay_in_app");

        // A home-screen intent. FLAG_ACTIVITY_NEW_TASK is required because it is started from a
        // service context, not an activity.
        pendingIntent = new Intent(Intent.ACTION_MAIN);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent.addCategory(Intent.CATEGORY_HOME);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, ButtonMapperAdmin.class);

        // With neither the read-logs permission nor the root preference, a feature flag is kept,
        // and lockDevice is called, only when DeviceUtils.h(this) is true. Otherwise the flag is
        // cleared.
        if ((!hasReadLogsPermission(this)) && !prefs.c("pref_root")) {
            if (DeviceUtils.h(this) && prefs.c("pref_bixby_enabled")) {
                lockDevice(this);
            } else {
                prefs.a("pref_bixby_enabled", false);
            }
        }

        // The no-root screen-off option survives only when root is off. With root on it is
        // cleared.
        if (!prefs.c("pref_root") && (prefs.c("pref_screenoff_noroot"))) {
            lockDevice(this);
        } else {
            prefs.a("pref_screenoff_noroot", false);
        }


        // Without the read-logs permission and without root, the edge feature is switched off.
        if ((!hasReadLogsPermission(this)) && !prefs.c("pref_root")) {
            prefs.a("pref_edge_enabled", false);
        }

        if (prefs.c("pref_root") && (prefs.c("pref_screenoff") || prefs.c("pref_bixby_enabled"))) {
            lockDevice(this);
        }

        // verifyServices runs only when DeviceUtils.h(this) is false and either the edge feature
        // or the no-root flag path is enabled.
        if (((!prefs.c("pref_root") && prefs.c("pref_bixby_enabled")) || prefs.c("pref_edge_enabled")) && !DeviceUtils.h(this)) {
            verifyServices();
        }

        // Runs last, so it sees every preference and device flag set above.
        configureButtons();
        initShownVolumeMessages();
        initMoreOptionsLabels();
        initKeyboardTexts();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Resources are released before the superclass unbinds.
        releaseResources();
        return super.onUnbind(intent);
    }

    /**
     * Static nested receiver, so it can touch only static state; prefs must already be assigned,
     * which onServiceConnected ensures before registering it.
     */
    public static class ScreenEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    // Screen off clears suspended and cancels any pending long-press reset.
                    suspended = false;
                    screenOn = false;
                    cancelLongPressReset();
                    break;

                case Intent.ACTION_SCREEN_ON:
                    screenOn = true;

                    // Restores what a lock changed: auto brightness if flagged, and the stored
                    // orig_timeout. It then clears the flag, so this runs once per lock, and tells
                    // the blank activity to finish.
                    if (prefs.c("locked_by_ba")) {
                        if (prefs.c("restore_autobrightness")) {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        }
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, prefs.d("orig_timeout"));
                        prefs.a("locked_by_ba", false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("finish_blankactivity"));
                    }

                    break;

                case Intent.ACTION_HEADSET_PLUG:
                    if (prefs.c("pref_headset_detect")) {
                        // A state of 1 means plugged in. The default of -1 makes a missing extra
                        // count as unplugged, which cancels notification 125.
                        if (intent.getIntExtra("state", -1) == 1) {
                            handleHeadsetPlug(context);
                        } else {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(125);
                        }
                    }
                    break;

                case "samsungbuttonsChanged":
                    samsungButtons = isSamsungButtonsEnabled(context);
                    // Refreshes the flag and stores the new value.
                    prefs.a("pref_samsungbuttons", samsungButtons);
                    break;

                case "android.media.VOLUME_CHANGED_ACTION":
                    int volumeStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);

                    // Only music-stream changes are handled. A missing stream extra defaults to 0
                    // and is ignored.
                    if (volumeStream == AudioManager.STREAM_MUSIC) {

                        // a change made by the service itself is skipped once
                        if (active) {
                            active = false;
                            return;
                        }

                        // With the screen on, a change is ignored when DeviceUtils.a(context) is
                        // true. Below API 20 it is always ignored, so only screen-off changes
                        // reach the press logic there.
                        if (screenOn) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                if (DeviceUtils.a(context))
                                    return;
                            } else
                                return;
                        }

                        int newValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                        int oldValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                            long currentTime = System.currentTimeMillis();
                            // Double-press window. Example with a delay of 400: a press at 1000
                            // then another at 1300 gives a gap of 300, which is a double press; a
                            // gap of 500 takes the single-press path. The "> 0" check rejects
                            // same-millisecond or backward clock readings.
                            int treshold = prefs.a("pref_doubletap_delay");

                            // volume up skips to the next track, volume down to the previous one
                            if (newValue > oldValue) {
                                // Double press: the queued single-press task is cancelled. In
                                // double mode the next-track key is sent; otherwise the volume is
                                // restored when screen-off skip is on.
                                if (((currentTime - lastKeyDownTime) < treshold) && (currentTime - lastKeyDownTime) > 0) {
                                    cancelPendingCallback();
                                    if (prefs.c("pref_vol_skip_tracks") && prefs.c("pref_vol_skip_double")) {
                                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, oldValue, context);
                                    } else {
                                        if (prefs.c("pref_screenoff_vol_skip")) {
                                            getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, oldValue, 0);
                                            active = true;
                                        } else {
                                            active = false;
                                        }
                                    }
                                } else {
                                    // Single press in single mode queues the next-track task for
                                    // the full delay, and a second press within that delay cancels
                                    // it. Otherwise the old volume may be written back, with
                                    // active set so the echoed broadcast is skipped.
                                    if (!brightnessRunning && prefs.c("pref_vol_skip_tracks") && !prefs.c("pref_vol_skip_double")) {
                                        pendingCallback = createDelayedKeyTask(KeyEvent.KEYCODE_MEDIA_NEXT, oldValue, context);
                                        backgroundHandler.postDelayed(pendingCallback, prefs.a("pref_doubletap_delay"));
                                    } else {
                                        if (prefs.c("pref_screenoff_vol_skip")) {
                                            getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, oldValue, 0);
                                            active = true;
                                        } else {
                                            active = false;
                                        }
                                    }
                                }
                                // Stored after every increase, whatever branch was taken, so the
                                // next gap is measured from this press.
                                lastKeyDownTime = currentTime;
                            } else if (newValue < oldValue) {
                                if (((currentTime - lastKeyUpTime) < treshold) && (currentTime - lastKeyUpTime) > 0) {
                                    cancelPendingCallback();
                                    if (prefs.c("pref_vol_skip_tracks") && prefs.c("pref_vol_skip_double")) {
                                        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldValue, context);
                                    } else {
                                        if (prefs.c("pref_screenoff_vol_skip")) {
                                            getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, oldValue, 0);
                                            active = true;
                                        } else {
                                            active = false;
                                        }
                                    }
                                } else {
                                    if (!brightnessRunning && prefs.c("pref_vol_skip_tracks") && !prefs.c("pref_vol_skip_double")) {
                                        // While this 100 ms guard holds, a further single decrease
                                        // does not queue a second task and takes the restore path
                                        // instead.
                                        brightnessRunning = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                brightnessRunning = false;
                                            }
                                        }, 100);
                                        pendingCallback = createDelayedKeyTask(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldValue, context);
                                        backgroundHandler.postDelayed(pendingCallback, prefs.a("pref_doubletap_delay"));
                                    } else {
                                        if (prefs.c("pref_screenoff_vol_skip")) {
                                            getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, oldValue, 0);
                                            active = true;
                                        } else {
                                            active = false;
                                        }
                                    }
                                }
                                lastKeyUpTime = currentTime;
                            }
                        }
                    }
                    break;
                // The three snooze actions toggle, set or clear pref_temp_disable, refresh the
                // notification and, on API 24 and later, ask the tile service to re-listen so the
                // quick-settings tile shows the new state.
                case "BM_ACTION_TOGGLE_SNOOZE":
                    prefs.b("pref_temp_disable", !prefs.c("pref_temp_disable"));
                    showNotification(context, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BMTileService.requestListeningState(context, new ComponentName(context, BMTileService.class));
                    }
                    break;

                case "BM_ACTION_SNOOZE":
                    prefs.b("pref_temp_disable", true);
                    showNotification(context, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BMTileService.requestListeningState(context, new ComponentName(context, BMTileService.class));
                    }
                    break;

                case "BM_ACTION_UNSNOOZE":
                    prefs.b("pref_temp_disable", false);
                    showNotification(context, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BMTileService.requestListeningState(context, new ComponentName(context, BMTileService.class));
                    }
                    break;

            }

        }

    }

}
