/*
 * Runs as an accessibility service that turns button, gesture and broadcast events into system
 * actions and setting toggles. onServiceConnected does all setup in one pass: it publishes the
 * instance through the static serviceRef, registers two broadcast receivers and the optional
 * proximity listener, copies preferences and device flags into static fields, and starts the
 * key-event daemon and assist services those preferences ask for. Each toggle method then picks a
 * path by privilege: a root shell when pref_root is set, the Shizuku binder when pref_shizuku is
 * set, or direct Settings writes behind a permission check. Most results are reported through
 * showMessage, and most fields only hold usable values once onServiceConnected has run.
 */
package flar2.homebutton;

import app.ActionCallbacks;
import app.ActionHandler;
import app.AdminReceiver;
import app.BinderWrapper;
import app.BroadcastHelper;
import app.ColorUtils;
import app.ConnectionCallback;
import app.DeviceUtils;
import app.FeatureState;
import app.LineListener;
import app.LogLineListener;
import app.PrefUtils;
import app.ServiceLocator;
import app.SettingsActivity;
import app.ShellCommand;
import app.ShizukuConnections;
import app.ShizukuService;
import app.ShizukuServiceBinder;
import app.ShizukuServiceProxy;
import app.ViewAction;
import app.VoidAction;
import app.WifiUtils;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static fields carry state that receivers and other classes read without a service reference;
 * instance fields such as audioManager, vibrator's siblings and shizukuInterface are only
 * reachable through serviceRef.get().
 */
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {
    public static boolean altInput;
    public static boolean altButtonMethod;
    public static boolean altHome;
    public static boolean assistActive;
    public static boolean edgeStayInApp;
    // Weak reference to the running service
    public static WeakReference serviceRef;
    public static Vibrator vibrator;
    // True while the proximity sensor reports something near
    public static boolean isScreenRecording;
    public static ButtonReceiver screenReceiver2;
    public static boolean cameraFallback;
    public static boolean backAfterSearch;
    public static volatile Runnable pendingRunnable;
    public static FeatureState featureState;
    public static Handler mainHandler2;
    public static volatile boolean awaitingVolume;
    public static SensorManager sensorManager;
    public static Sensor proximitySensor;
    // Device compatibility flags, set by manufacturer and model
    public static boolean flashlightEnabled;
    public static boolean dimmed2;
    public static boolean accessibilityGranted;
    public static boolean gestureEnabled;
    public static boolean busy;
    public static boolean isAssistantShown;
    public static boolean holdActive;
    public static boolean isRecentsShown;
    public static boolean altRingVolume;
    public static boolean blackBerryBypass;
    public static String lastActionName = "";
    public int longPressHandler;
    public IInputManager inputManager;
    // Binder to the Shizuku user service
    public ShizukuAidlInterface shizukuInterface;
    public Handler handler;
    public KeyEvent lastKeyEvent;
    public Handler secondaryHandler;
    public volatile int pressCount;
    // Intent that opens the home screen
    public Intent lastIntent;
    public boolean accessibilityReady;
    public FingerprintGestureController fingerprintController;
    public DevicePolicyManager devicePolicyManager;
    public AudioManager audioManager;
    public ComponentName adminComponent;
    public Map actionMap;
    /**
     * Starts at 3; onServiceConnected sets 7 for one manufacturer, and 2 for another on releases
     * before P, leaving 3 everywhere else.
     */
    public int buttonMode = 3;
    public final int displayId;
    public final Handler handler2;
    public final BroadcastReceiver screenReceiver;
    public final ViewAction accessibilityCallback;
    public final VoidAction requestListener;
    public final ServiceConnection shizukuConnection;
    public final ConnectionCallback callbackListener;

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Near means a reading under one tenth of the sensor's maximum range: with a 5 cm
            // maximum, a reading of 0 gives true and 5 gives false. If proximitySensor is null the
            // NullPointerException is caught and the flag reads false.
            isScreenRecording = event.values[0] < proximitySensor.getMaximumRange() * 0.1f;
        } catch (NullPointerException npe) {
            isScreenRecording = false;
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Must come before the sensor registration below and before any action method runs, since
        // those reach the service through serviceRef.get().
        serviceRef = new WeakReference<>(this);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears two notifications by fixed id; cancelling an id that is not showing has no
        // effect.
        mNotificationManager.cancel(96);
        mNotificationManager.cancel(61);
        accessibilityReady = DeviceUtils.isAccessibilityReady(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Set<String> availables = new HashSet<>();

            for (AccessibilityNodeInfo.AccessibilityAction action : getSystemActions()) {
                // Only action ids of 10 or more are kept, stored as strings because the preference
                // holds a string set.
                if (action.getId() >= 10) {
                    availables.add(String.valueOf(action.getId()));
                }
            }
            // Written only when non-empty, so a device reporting no such actions keeps whatever
            // set was stored earlier.
            if (!availables.isEmpty()) {
                PrefUtils.putStringSet("available", availables);
            }
        }
        M3();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PrefUtils.getBoolean("pref_fingerprint_enabled")) {
            configureFingerprintGestures();
        }
        if (PrefUtils.getBoolean("pref_bixby_accessibility")) {
            N3();
        }
        if (PrefUtils.getBoolean("pref_enable_service")) {
            // The flag is cleared before the launch, so the settings screen opens once per request
            // even when the launch throws.
            PrefUtils.putBoolean("pref_enable_service", false);
            try {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch (Exception e) {
                try {
                    Intent i;
                    // The fallback names the activity by an explicit component built from the
                    // package name, but only for one manufacturer on API 24 and 25; elsewhere it
                    // retries the plain class intent, and a second failure is only printed.
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT >= 24 &&
                            Build.VERSION.SDK_INT <= 25) {
                        i = new Intent();
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        i.setComponent(new ComponentName(
                                packageInfo.packageName, SettingsActivity.class.getPackage().getName() + "a.c"));
                    } else {
                        i = new Intent(this, SettingsActivity.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // If reading the preference throws NullPointerException, the DeviceUtils default
            // decides whether the notification shows.
            updateSnoozeNotification(this, PrefUtils.getBoolean("pref_show_notification"));
        } catch (NullPointerException npe) {
            updateSnoozeNotification(this, DeviceUtils.isDefaultEnabled());
        }

        screenReceiver2 = new ButtonReceiver();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction("samsungbuttonsChanged");
        screenFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        screenFilter.addAction("BM_ACTION_TOGGLE_SNOOZE");
        screenFilter.addAction("BM_ACTION_SNOOZE");
        screenFilter.addAction("BM_ACTION_UNSNOOZE");
        screenFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        screenFilter.addAction("BM_ACTION_KEEP_SCREEN_ON_DISABLE");
        screenFilter.addAction("homebutton.intent.action.TOGGLE_FLASHLIGHT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The two callbacks are registered with ActionCallbacks only on R and later; on older
            // releases they are never attached.
            ActionCallbacks.addViewAction(accessibilityCallback);
            ActionCallbacks.addVoidAction(requestListener);
        }
        startScreenOffListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a dynamically registered receiver must declare its export mode; not
            // exported limits it to system broadcasts and those sent by this app.
            registerReceiver(screenReceiver2, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver2, screenFilter);
        }
        // Handlers built without a looper bind to the thread running onServiceConnected, which for
        // a service is the main thread.
        secondaryHandler = new Handler();
        handler = new Handler();
        mainHandler2 = new Handler();
        // True only on O or later with pref_vol_bypass_enabled set; on older releases the
        // preference is ignored.
        awaitingVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PrefUtils.getBoolean("pref_vol_bypass_enabled");

        IntentFilter filter = new IntentFilter("homebutton.intent.action.ACTION_CHANGED");

        filter.addAction("homebutton.intent.action.SETTINGS_CHANGED");
        filter.addAction("screenoffChanged");
        filter.addAction("screenoff_lp_changed");
        filter.addAction("noroot_server_disabled");
        filter.addAction("homebutton.intent.action.SCREENOFF_RESTART");
        filter.addAction("homebutton.intent.action.LOGCAT_RESTART");
        filter.addAction("homebutton.intent.action.KEYEVENT_RESTART");
        filter.addAction("bixby_accessibility_changed");
        filter.addAction("homebutton.intent.action.RESTART");
        filter.addAction("notification_changed");
        filter.addAction("pocket_detection_changed");
        filter.addAction("stay_in_app_changed");
        filter.addAction("bb_keyboard_changed");
        filter.addAction("fp_changed");
        filter.addAction("fp_supported");
        filter.addAction("BM_ACTION_SHIZUKU_STOP_KEYEVENT");
        filter.addAction("BM_ACTION_SHIZUKU_START");
        filter.addAction("BM_ACTION_SHIZUKU_STOP");
        filter.addAction("BM_ACTION_SHIZUKU_SETTINGS_PERM");
        filter.addAction("BM_ACTION_SHIZUKU_LOGS_PERM");

        // The in-app control actions go through BroadcastHelper rather than the Context, so they
        // are delivered separately from screenReceiver2's system actions.
        BroadcastHelper.getInstance(getApplicationContext()).registerReceiver(screenReceiver, filter);

        // Both listening flags are reset on every connect, so a value left from an earlier run
        // never carries over.
        PrefUtils.putBoolean("pref_custom_listen", false);

        // proximity sensor for pocket detection
        if (PrefUtils.getBoolean("pref_pocket_detection")) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // serviceRef.get() is this instance, so onSensorChanged receives proximity readings at
            // the fastest rate; this relies on serviceRef being set at the top of the method.
            sensorManager.registerListener((SensorEventListener) serviceRef.get(), proximitySensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        PrefUtils.putBoolean("pref_temp_disable", false);

        try {
            if (PrefUtils.getBoolean("pref_wg_enabled")) {
                // Any failure, including a device without root or without that sysfs node, is
                // swallowed and setup continues.
                DeviceUtils.runAsRoot("echo 1 > /sys/android_touch/wake_gestures");
            }
        } catch (Exception e) {
        }
        // playClickSound runs on the shared executor, off the thread doing setup.
        HomeButtonApplication.getExecutor().execute(this::playClickSound);
        loadActionMap();

        // The manufacturer branches are exclusive: only the first match sets its flags, and
        // nothing in this method clears flags of other branches.
        if (Build.MANUFACTURER
                .equalsIgnoreCase("samsung")) {
            buttonMode = 7;
            holdActive = true;
        } else if (Build.MANUFACTURER.equals("Xiaomi")) {
            busy = true;
            gestureEnabled = DeviceUtils.isDefaultEnabled();
        } else if (Build.MANUFACTURER.equals("asus")) {
            accessibilityGranted = true;
            // For this manufacturer, except on two device codenames, buttonMode becomes 3 on P and
            // later and 2 before P.
            if (!Build.DEVICE.equals("flo") && !Build.DEVICE.equals("deb")) {
                buttonMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 3 : 2;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
            altRingVolume = true;
        } else if (Build.MANUFACTURER.equals("HTC")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flashlightEnabled = true;
            } else if (Build.MODEL.equals("m7")) {
                dimmed2 = true;
            }
        } else if (Build.MANUFACTURER.equals("OnePlus")) {
            isAssistantShown = true;
        }
        // Two model codes force pref_alt_buttonmethod off; this must run before the preference is
        // read below so that altButtonMethod picks up the override.
        if (Build.MODEL.contains("BBB100") || Build.MODEL.contains("BBF100")) {
            blackBerryBypass = true;
            PrefUtils.putBoolean("pref_alt_buttonmethod", false);
        }
        if (holdActive) {
            // isRecentsShown is computed only when holdActive was set by the manufacturer branch
            // above; otherwise it keeps its previous value.
            isRecentsShown = isSamsungButtonsInstalled(this);
        }
        altButtonMethod = PrefUtils.getBoolean("pref_alt_buttonmethod");
        assistActive = PrefUtils.getBoolean("pref_usescancode");
        altInput = PrefUtils.getBoolean("pref_alt_input");
        altHome = PrefUtils.getBoolean("pref_alt_home");
        edgeStayInApp = PrefUtils.getBoolean("edge_stay_in_app");

        lastIntent = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a service, not an
        // activity.
        lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lastIntent.addCategory(Intent.CATEGORY_HOME);


        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);

        // Without READ_LOGS and without root, pref_bixby_enabled is forced off before the daemon
        // and assist-service checks below read it.
        if (!hasReadLogsPermission(this) && !PrefUtils.getBoolean("pref_root")) {
            PrefUtils.putBoolean("pref_bixby_enabled", false);
        }

        // Without root the daemon starts only for pref_screenoff_noroot; with root that preference
        // is cleared, so it never stays on alongside root.
        if (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_screenoff_noroot")) {
            setupKeyEventDaemon();
        } else {
            PrefUtils.putBoolean("pref_screenoff_noroot", false);
        }

        if (!hasReadLogsPermission(this) && !PrefUtils.getBoolean("pref_root")) {
            PrefUtils.putBoolean("pref_edge_enabled", false);
            PrefUtils.putBoolean("pref_motion_enabled", false);
            PrefUtils.putBoolean("pref_assist_enabled", false);

        }
        // With root the daemon starts when any one of four features needs it.
        if (PrefUtils.getBoolean("pref_root")) {
            if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_bixby_enabled") || PrefUtils.getBoolean("pref_wg_enabled") || PrefUtils.getBoolean("pref_assist_enabled")) {
                setupKeyEventDaemon();
            }
        }
        // && binds tighter than ||, so this reads (no root and bixby) or edge or (no root and
        // assist) or motion; edge or motion alone starts the services even with root.
        if (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_bixby_enabled") || PrefUtils.getBoolean("pref_edge_enabled") || (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_assist_enabled")) || PrefUtils.getBoolean("pref_motion_enabled")) {
            applyAssistServices();
        }
        // The label tables are loaded last, after every preference above has been settled.
        loadVolumeHiddenLabels();
        initVolumePhrases();
        loadMoreOptionsLabels();
        initKeyboardLabels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        j3();
        return super.onUnbind(intent);
    }

    public final boolean isMusicPlaying() {
        // audioManager is assigned in onServiceConnected; calling this before then throws
        // NullPointerException.
        return audioManager.isMusicActive();
    }

    public final native void p3();

    /**
     * Reads AIRPLANE_MODE_ON, counting a missing value as 0, writes the opposite value and sends
     * the AIRPLANE_MODE broadcast with the matching state; for example 0 writes 1, broadcasts
     * state true and shows airplanemode_enabled. With root both steps go through the root shell;
     * otherwise WRITE_SECURE_SETTINGS must be granted, and without it only permission_denied is
     * shown. Any exception, including a failing shell, shows not_available.
     */
    public final void toggleAirplaneMode() {
        try {
            String result;
            if (PrefUtils.getBoolean("pref_root")) {
                boolean isEnabled = Settings.Global.getInt(
                        getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                if (!isEnabled) {
                    DeviceUtils.runAsRoot("settings put global airplane_mode_on 1");
                    DeviceUtils.runAsRoot("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
                    result = getString(R.string.airplanemode_enabled);
                } else {
                    DeviceUtils.runAsRoot("settings put global airplane_mode_on 0");
                    DeviceUtils.runAsRoot("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
                    result = getString(R.string.airplanemode_disabled);
                }
            } else if (ColorUtils.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                result = getString(R.string.permission_denied);
            } else {
                boolean isEnabled = Settings.Global.getInt(
                        getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                if (!isEnabled) {
                    Settings.Global.putString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, "1");
                    DeviceUtils.runShell("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
                    result = getString(R.string.airplanemode_enabled);
                } else {
                    Settings.Global.putString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, "0");
                    DeviceUtils.runShell("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
                    result = getString(R.string.airplanemode_disabled);
                }
            }
            showMessage(result);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    public final native void q3();

    /**
     * Flips the brightness mode between manual and automatic and shows the new state. A missing
     * setting reads as -1 and returns without a message; on M and later without write-settings
     * permission it calls t3 instead, and any exception shows permission_denied.
     */
    public final void toggleAutoBrightness() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                ContentResolver cResolver = getContentResolver();
                int mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
                String result;
                switch (mode) {
                    case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        result = getString(R.string.autobrightness_enabled);
                        break;
                    case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        result = getString(R.string.autobrightness_disabled);
                        break;
                    default:
                        return;
                }
                showMessage(result);
            } else {
                t3();
            }
        } catch (Exception e) {
            showMessage(getString(R.string.permission_denied));
        }
    }

    /**
     * With root it waits 100 ms and force-stops the search app through ShellCommand; with Shizuku
     * it sends the same command through shizukuInterface, and any failure, including a null
     * interface, shows shizuku_error. Otherwise it returns at once when edgeStayInApp is set, and
     * else waits 600 ms and locks the screen, adding a Back action when backAfterSearch is set.
     * The sleeps block whichever thread calls this.
     */
    public final void forceStopSearch() {
        if (PrefUtils.getBoolean("pref_root")) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            ShellCommand.exec("am force-stop com.google.android.googlequicksearchbox");
        } else if (PrefUtils.getBoolean("pref_shizuku")) {
            try {
                shizukuInterface.exec2("am force-stop com.google.android.googlequicksearchbox");
            } catch (Exception ex) {
                showMessage(getString(R.string.shizuku_error));
            }
        } else {
            if (edgeStayInApp) {
                return;
            }
            try {
                Thread.sleep(600L);
            } catch (InterruptedException ignored) {
            }
            if (!cameraFallback && edgeStayInApp) {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }
                ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            } else {
                lockScreen();
            }
            if (backAfterSearch) {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
        }
    }

    public final native void r3();

    /**
     * Flips ACCELEROMETER_ROTATION between 1 and 0; the vibration length tells the user the
     * result, 80 ms for off and 200 ms for on. A missing setting shows not_available, and on M and
     * later without write-settings permission t3 is called instead.
     */
    public final void toggleAutoRotate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            try {
                int autorotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                if (autorotate == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    vibrator.vibrate(80);
                } else {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    vibrator.vibrate(200);
                }
            } catch (Settings.SettingNotFoundException ex) {
                showMessage(getString(R.string.not_available));
            }
        } else {
            t3();
        }
    }

    /**
     * The screen is locked first, then the package getForegroundPackage reports is force-stopped.
     * Without root this happens only when pref_shizuku is set, and a Shizuku failure shows
     * shizuku_error; with root it goes through ShellCommand, and failures are only printed.
     */
    public final void forceStopAssistant() {
        lockScreen();
        try {
            if (!PrefUtils.getBoolean("pref_root")) {
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    try {
                        String assistantPackage = getForegroundPackage((Context) serviceRef.get());
                        shizukuInterface.exec2("am force-stop " + assistantPackage);
                    } catch (Exception ex) {
                        showMessage(getString(R.string.shizuku_error));
                    }
                }
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            String assistantPackage = getForegroundPackage((Context) serviceRef.get());
            ShellCommand.exec("am force-stop " + assistantPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final native void s3();

    /**
     * On S and later BLUETOOTH_CONNECT must be granted or permission_denied is shown. A device
     * without an adapter gets null from getDefaultAdapter; the resulting exception is printed and
     * no message is shown.
     */
    public final void toggleBluetooth() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ColorUtils.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                showMessage(getString(R.string.permission_denied));
                return;
            }
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String result;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
                result = getString(R.string.bluetooth_disabled);
            } else {
                mBluetoothAdapter.enable();
                result = getString(R.string.bluetooth_enabled);
            }
            showMessage(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleIntent(Intent intent) {
        handleIntentAction(intent);
    }

    public final native void t3();

    /**
     * On M and later without write-settings permission it calls t3. Otherwise it turns Wi-Fi off
     * when WifiUtils reports the hotspot on, then invokes setWifiApEnabled with a null
     * configuration and the negation of the hotspot state read again at that moment; failures are
     * only printed.
     */
    public final void toggleHotspot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            t3();
        } else {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            try {
                if (WifiUtils.isHotspotEnabled(this)) {
                    wifiManager.setWifiEnabled(false);
                }
                // setWifiApEnabled is hidden, so it is called by reflection
                wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(wifiManager, null, !WifiUtils.isHotspotEnabled(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when ActionCallbacks.getVersion() is 10 or more; on any failure the error is
     * printed and inputManager keeps its previous value, which is null unless set before.
     */
    public final void initInputManager() {
        try {
            if (ActionCallbacks.getVersion() >= 10) {
                inputManager = IInputManager.Stub.asInterface(new BinderWrapper(ServiceLocator.getService(Context.INPUT_SERVICE)));
            }
        } catch (Throwable th) {
            th.printStackTrace();
            th.toString();
        }
    }

    public final native void u3();

    /**
     * A policy_control value that is missing or contains "null" counts as off and is set to
     * immersive.full=*; any other value is reset to "null". With root the read and the write go
     * through the root shell; without root WRITE_SECURE_SETTINGS is required, and any exception
     * shows not_available.
     */
    public final void toggleImmersiveMode() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                DeviceUtils.runAsRoot(!DeviceUtils.runAsRoot("settings get global policy_control").contains("null")
                        ? "settings put global policy_control null"
                        : "settings put global policy_control immersive.full=*");
            } else if (ColorUtils.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                String policy = Settings.Global.getString(getContentResolver(), "policy_control");
                if (policy == null || policy.contains("null")) {
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                } else {
                    Settings.Global.putString(getContentResolver(), "policy_control", "null");
                }
            } else {
                showMessage(getString(R.string.permission_denied));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.not_available));
        }
    }

    // Binds the Shizuku user service through a raw transaction on the Shizuku binder
    public final void refreshSafely() {
        try {
            // Nothing happens unless ActionCallbacks.getVersion() is 10 or more.
            if (ActionCallbacks.getVersion() >= 10) {
                ConnectionCallback args = callbackListener;
                ServiceConnection connection = shizukuConnection;
                String className = args.componentName.getClassName();
                Map binders = ShizukuConnections.binders;
                // One binder is kept per service class name in ShizukuConnections.binders and
                // reused, so repeated calls add connections to the same binder instead of creating
                // new ones.
                ShizukuServiceBinder binder = (ShizukuServiceBinder) binders.get(className);
                if (binder == null) {
                    binder = new ShizukuServiceBinder(args);
                    binders.put(className, binder);
                }
                // A null connection is skipped, so the binder is still sent but nothing is
                // notified through this call.
                if (connection != null) {
                    binder.connections.add(connection);
                }
                try {
                    ShizukuService service = ActionCallbacks.requireService();
                    Bundle bundle = ConnectionCallback.toBundle(args);
                    ShizukuServiceProxy proxy = (ShizukuServiceProxy) service;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The parcel carries the interface token, the binder, then 1 to mark the
                        // bundle as present before the bundle itself.
                        data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                        data.writeStrongBinder(binder);
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                        proxy.remote.transact(12, data, reply, 0);
                        // readException rethrows an error reported by the remote side; the int
                        // that follows is read and discarded.
                        reply.readException();
                        reply.readInt();
                    } finally {
                        // Both parcels are recycled in finally, so they return to the pool even
                        // when transact throws.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    // The wrapped RemoteException is caught by the outer Throwable handler, so a
                    // failure is only printed and never leaves this method.
                    throw new RuntimeException(e);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            th.toString();
        }
    }

    public final native void v3();

    /**
     * With root it reads the secure inversion key through the root shell and writes 0 when the
     * output contains "1", else writes 1; errors are swallowed. Without root WRITE_SECURE_SETTINGS
     * is required, and the state is read from the secure key, then the system high_contrast key.
     */
    public final void toggleColorInversion() {
        if (PrefUtils.getBoolean("pref_root")) {
            try {
                if (DeviceUtils.runAsRoot("settings get secure accessibility_display_inversion_enabled").contains("1")) {
                    DeviceUtils.runAsRoot("settings put secure accessibility_display_inversion_enabled 0");
                } else {
                    ShellCommand.exec("settings put secure accessibility_display_inversion_enabled 1");
                }
            } catch (Exception ex) {
            }
        } else {
            if (ColorUtils.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                int invert = 0;
                try {
                    invert = Settings.Secure.getInt(getContentResolver(), "accessibility_display_inversion_enabled");
                } catch (Settings.SettingNotFoundException ex) {
                    try {
                        invert = Settings.System.getInt(getContentResolver(), "high_contrast");
                    } catch (Settings.SettingNotFoundException ex2) {
                        showMessage(getString(R.string.not_available));
                    }
                }
                // Each write tries the secure key first and falls back to high_contrast; if both
                // writes fail nothing is reported.
                if (invert == 1) {
                    try {
                        Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 0);
                    } catch (Exception ex3) {
                        try {
                            Settings.System.putInt(getContentResolver(), "high_contrast", 0);
                        } catch (Exception ex4) {
                        }
                    }
                } else {
                    try {
                        Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 1);
                    } catch (Exception ex5) {
                        try {
                            Settings.System.putInt(getContentResolver(), "high_contrast", 1);
                        } catch (Exception ex6) {
                        }
                    }
                }
            } else {
                showMessage(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * Any exception from bindShizukuServiceLocked is printed and not rethrown, so callers cannot
     * tell whether binding succeeded.
     */
    public final void bindShizukuService() {
        try {
            bindShizukuServiceLocked();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the intent mapped to this action, tags it with the action's name under the
     * "gesture" extra and passes it to handleModeIntent. An unmapped action gives a null intent,
     * and the resulting exception is swallowed, so nothing happens. The extra is written into the
     * stored intent itself, so it stays on that intent for later uses.
     */
    public final void dispatchGesture(ActionHandler action) {
        try {
            Intent intent = (Intent) actionMap.get(action);
            intent.putExtra("gesture", action.name());
            handleModeIntent(intent);
        } catch (Exception ex) {
        }
    }
}
