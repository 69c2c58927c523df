/*
 * Remaps hardware and virtual key presses from an accessibility service, deciding per key whether
 * to run the system default, a single-tap action, a repeating volume or scroll step, or a
 * long-press action. Key state lives mostly in static fields shared by the service instance,
 * posted runnables and a settings receiver, and the service itself is reached through a weak
 * reference. The settings receiver reacts to local broadcasts by rereading preferences, replacing
 * one button's intent, starting or stopping the key and message servers, toggling the proximity
 * listener or relaunching the app. A static initializer loads the native library and prepares the
 * main handler and shared runnables, and a small background task kills another package's
 * background processes twice.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import flar2.homebutton.server.MessageController;
import flar2.homebutton.server.ServerController;
import flar2.homebutton.utils.ButtonAction;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as accessibility service, proximity sensor listener, key-event listener for
 * ServerController and callback for MessageController; all four roles read and write the same
 * static state, so a value set on one path, such as suspended or screenOn, changes how the others
 * behave.
 */
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

    private static String lastActivityName;
    private static String currentPackage;
    private static boolean mediaStreamActive;
    private static boolean lockedState;
    private static long lastEventTime;
    private static boolean doubleTapEnabled;
    /**
     * Read by the volume repeat runnable: when set, a remapped volume long press still steps the
     * volume instead of falling through to handleLongPress.
     */
    private static volatile boolean suspended;
    private static HashSet<String> appBlacklist;
    private static HashSet<String> customKeyCodes;
    private static volatile Runnable pendingCallback;
    private static AudioManager audioManager;
    private static HashSet<String> launcherPackages;
    private static HashSet<String> keyboardPackages;
    private static HashSet<String> cameraPackages;
    private static HashSet<String> gamePackages;
    private static HashSet<String> ignoredPackages;
    private static MediaPlayer clickSound;
    private static Vibrator vibrator;
    private static boolean clickSoundPending;
    private static SettingsStore prefs;
    private static ScreenEventReceiver screenReceiver;
    private static boolean fastMode;
    private static boolean longPressHandled;
    private static boolean intentHandled;
    private static boolean edgeActive;
    private static volatile long lastKeyDownTime;
    private static volatile long lastKeyUpTime;
    private static Handler delayHandler;
    private static SensorManager sensorManager;
    private static Sensor proximitySensor;
    /**
     * Starts true; while false, a media-control long press of a volume key with music active
     * changes the music stream by one step directly.
     */
    private static boolean screenOn = true;
    private static volatile boolean doubleTapDisabled = false;
    private static volatile boolean keyConsumed = false;
    private static volatile boolean keyHeld = false;
    private static volatile boolean screenOnPending = false;
    private static boolean bbKeyboardEnabled = false;
    private static boolean samsungButtons = false;
    private static boolean bixbyFlag = false;
    private static boolean autoBrightness = false;
    private static boolean airplaneToggled = false;
    private static boolean bluetoothToggled = false;
    private static boolean backLongPressBlocked = false;
    private static boolean asusDevice = false;
    private static boolean bluetoothBusy = false;
    private static boolean altAppSwitcher = false;
    private static boolean bbKeyboardBlock = false;
    private static boolean navBarHidden = false;
    private static boolean edgeShown = false;
    private static boolean altInput = false;
    private static boolean altButtonMethod = false;
    private static boolean altHome = false;
    /**
     * Weak reference so the static runnables and the receiver can reach the live service without
     * keeping it alive; instance.get() yields null once the service has been collected.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;
    private static volatile boolean serviceStarted = false;
    private static volatile boolean screenOffPending;
    private static Handler mainHandler;
    private static Runnable pendingRunnable;
    private static boolean musicPaused;
    private static boolean musicResumed;
    static boolean flagForceHideNav;
    private static Runnable delayedHomeTask;
    /**
     * Counts repeat steps of a held volume key; the repeat runnable stops re-posting itself once
     * this reaches getMaxVolume().
     */
    private static int doubleTapCount;
    private static Handler backgroundHandler;

    private DevicePolicyManager mDPM;
    private AudioManager mAudioManager;
    private ComponentName mAdminComponentName;
    /**
     * Maps each ButtonAction.Action to the intent it launches; entries are replaced one at a time
     * by ACTION_CHANGED broadcasts.
     */
    private Map<ButtonAction.Action, Intent> buttonActions;
    private boolean homescreenOff;
    private long lastKeyEventTime;
    /**
     * Volatile so a code written on the key path is visible to singleTapRunnable when it later
     * runs from a handler.
     */
    private volatile int lastKeyCode;
    private Handler keyHandler;
    private KeyEvent lastKeyEvent;
    private Handler longPressHandler;
    /**
     * Held key; volumeRepeatRunnable picks its branch from it on every run, so a change mid-hold
     * switches behavior on the next tick.
     */
    private volatile int pendingKeyCode;
    private Intent pendingIntent;
    private volatile boolean doubleTapDetected = false;
    private volatile boolean homePressed = false;
    private int volumeStream = 3;
    private int volumeFlags = 1;

    /**
     * Runs once the double-tap window has passed with no second tap. It performs the built-in
     * action only when the key's single-tap preference contains the DEFAULT action, then always
     * passes the code to dispatchKeyAction; doubleTapDisabled stays true while this runs and is
     * cleared on both the normal and the exception path.
     */
    private Runnable singleTapRunnable = new Runnable() {

        @Override
        public void run() {
            doubleTapDisabled = true;

            // Any exception from the switch still dispatches the key and clears doubleTapDisabled,
            // so a failed lookup never leaves the flag set.
            try {
            switch (lastKeyCode)
            {
                case KeyEvent.KEYCODE_HOME:
                    if (prefs.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT"))
                    goHome();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (prefs.getString("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT"))
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (prefs.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT"))
                    adjustVolume(true);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (prefs.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT"))
                    adjustVolume(false);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (prefs.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT"))
                    sendMenuKey();
                    break;
                // Key code 187 shares pref_recents_single_tap with the menu key but opens recents
                // through performGlobalAction instead of sending a menu key.
                case 187:
                    if (prefs.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT"))
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    break;
                default:
                    break;
            }
            // Reached for every key code, including ones the switch ignores, so dispatchKeyAction
            // always sees the key after any default action has run.
            dispatchKeyAction(lastKeyCode);
            doubleTapDisabled = false;
        } catch (Exception e) {
                dispatchKeyAction(lastKeyCode);
                doubleTapDisabled = false;
            }
        }
    };

    // Repeats while a volume key is held down
    private Runnable volumeRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run marks the long press as handled, then acts once and re-posts itself, or
            // acts once and returns, or breaks out to handleLongPress.
            try {
                longPressHandled = true;

                switch (pendingKeyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // A scroll-up tap mapping with a default long press turns holding into
                        // continuous scrolling every 90 ms with no count limit: a one-second hold
                        // gives about eleven scrolls.
                        if (prefs.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP") && prefs.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollUp();
                            try {
                                longPressHandler.postDelayed(this, 90);
                            } catch (Exception e) {
                            }
                        } else if (!screenOn && isMusicActive() && prefs.getString("pref_volup_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && prefs.getBoolean("pref_volup_enabled")) {
                            // Screen off, music playing and media control mapped to the long
                            // press: one run moves STREAM_MUSIC by one step with the volume UI
                            // shown, does not re-post, and then breaks to handleLongPress.
                            getAudioManager(instance.get()).setStreamVolume(AudioManager.STREAM_MUSIC, (getAudioManager(instance.get()).getStreamVolume(AudioManager.STREAM_MUSIC) - 1), AudioManager.FLAG_SHOW_UI);
                        } else if (!prefs.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT") && prefs.getBoolean("pref_volup_enabled")) {
                            // With a remapped long press the volume only repeats while suspended;
                            // otherwise the switch breaks and handleLongPress runs the mapped
                            // action instead.
                            if (suspended) {
                                adjustVolume(true);
                                    // Repeat ceiling: from a doubleTapCount of 0 and a
                                    // getMaxVolume() of 15, the check passes for counts 0 to 14,
                                    // giving 16 volume steps about 60 ms apart before the chain
                                    // stops.
                                    if (doubleTapCount < getMaxVolume()) {
                                        try {
                                            longPressHandler.postDelayed(this, 60);
                                        } catch (Exception ignored) {
                                        }
                                        doubleTapCount++;
                                    }
                                // Returning skips handleLongPress, so a repeating volume step
                                // never also fires the long-press action.
                                return;
                            }
                        } else {
                            adjustVolume(true);
                            if (doubleTapCount < getMaxVolume()) {
                                try {
                                    longPressHandler.postDelayed(this, 60);
                                } catch (Exception ignored) {
                                }
                                doubleTapCount++;
                            }
                            return;
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Mirrors the volume-up branches for scrolling down, with the same 90 ms
                        // cadence and no count limit.
                        if (prefs.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN") && prefs.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollDown();
                            try {
                                longPressHandler.postDelayed(this, 90);
                            } catch (Exception ignored) {
                            }
                        } else if (!screenOn && isMusicActive() && prefs.getString("pref_voldown_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && prefs.getBoolean("pref_voldown_enabled")) {
                            getAudioManager(instance.get()).setStreamVolume(AudioManager.STREAM_MUSIC, (getAudioManager(instance.get()).getStreamVolume(AudioManager.STREAM_MUSIC) + 1), AudioManager.FLAG_SHOW_UI);
                        } else if (!prefs.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT") && prefs.getBoolean("pref_voldown_enabled")) {
                            if (suspended) {
                                adjustVolume(false);
                                // Volume down also stops repeating once the ringer is silent or
                                // vibrate, so a held key stops stepping after the ringer leaves
                                // normal mode.
                                if (doubleTapCount < getMaxVolume()
                                        && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                                        && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                                    try {
                                        longPressHandler.postDelayed(this, 60);
                                    } catch (Exception ignored) {
                                    }
                                    doubleTapCount++;

                                }
                                return;
                            }
                        } else {
                            adjustVolume(false);
                            if (doubleTapCount < getMaxVolume()
                                    && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                                    && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                                try {
                                    longPressHandler.postDelayed(this, 60);
                                } catch (Exception ignored) {
                                }
                                doubleTapCount++;

                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Reached only from branches that did not return: scrolling, media control, a
                // remapped long press while not suspended, and any other key code.
                handleLongPress(pendingKeyCode);

            } catch (Exception e) {

            }
        }
    };

    /**
     * Dispatches on the action string alone; each branch updates shared static state, a server or
     * the process itself.
     */
    private BroadcastReceiver settingsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            // ACTION_CHANGED carries the enum name in the action extra and the target as an
            // intentUri string; valueOf throws for an unknown name, which lands in the catch and
            // is only logged, leaving the map unchanged.
            if (str.equals("homebutton.intent.action.ACTION_CHANGED") && intent.hasExtra("action")) {
                try {
                    ButtonAction.Action localButtonAction = ButtonAction.Action.valueOf(intent.getStringExtra("action"));
                    if (localButtonAction != null) {
                        String localObject = intent.getStringExtra("intentUri");
                        if (str.equals("homebutton.intent.action.ACTION_CHANGED")) {
                            // Replaces only this action's entry with the intent buildIntent makes
                            // from the URI string; other entries are kept.
                            ButtonAccessibilityService.this.buttonActions.put(localButtonAction, ButtonAccessibilityService.this.buildIntent(localObject));
                        }
                    }
                } catch (Exception e) {
                    Log.d("ButtonMapper", "ACTION_CHANGED error: " + e.getMessage());
                }
            } else if (str.equals("homebutton.intent.action.SETTINGS_CHANGED")) {
                // SETTINGS_CHANGED rereads every cached preference; the string sets are copied
                // into new HashSets so the cached sets never share an instance with the store's
                // set.
                homescreenOff = prefs.getBoolean("pref_homescreen_off");
                Set<String> localSet1 = prefs.getStringSet("pref_apps_bypass");
                appBlacklist = new HashSet<String>(localSet1);
                altInput = prefs.getBoolean("pref_alt_input");
                altButtonMethod = prefs.getBoolean("pref_alt_buttonmethod");
                altHome = prefs.getBoolean("pref_alt_home");
                screenOnPending = prefs.getBoolean("pref_vol_bypass_enabled");
                Set<String> localSet2 = prefs.getStringSet("pref_custom_buttons");
                customKeyCodes = new HashSet<String>(localSet2);
            } else if (str.equals("bixby2_server_disabled") || str.equals("noroot_server_disabled")) {
                ServerController.stop();
            } else if (str.equals("bb_keyboard_changed")) {
                bbKeyboardBlock = false;
            } else if (str.equals("screenoffChanged")) {
                // With root, lockDevice is called when screen-off is on or an enabled Bixby button
                // needs it, and the key server is stopped otherwise.
                if (prefs.getBoolean("pref_root")) {
                    if (!prefs.getBoolean("pref_screenoff")
                            && (!DeviceUtils.hasBixbyButton() || !prefs.getBoolean("pref_bixby_enabled"))) {
                        ServerController.stop();
                    } else {
                        lockDevice(context);
                    }
                    // Returning early here skips the MessageController.stop() at the end of this
                    // branch, as does the edge-enabled return below.
                    if (!DeviceUtils.hasEdgeGestures()) {
                        return;
                    }
                    if (prefs.getBoolean("pref_edge_enabled")) {
                        startKeyServer();
                        return;
                    }
                } else {
                    if (prefs.getBoolean("pref_root")) {
                        return;
                    }
                    // Without root, lockDevice is called when a remappable Bixby button is enabled
                    // or the no-root screen-off option is on; otherwise the key server stops.
                    if (DeviceUtils.hasBixbyButton() && DeviceUtils.supportsBixbyRemap(context) && prefs.getBoolean("pref_bixby_enabled")
                            || prefs.getBoolean("pref_screenoff_noroot")) {
                        lockDevice(context);
                    } else {
                        ServerController.stop();
                    }
                    // A Bixby button that cannot be remapped directly needs the read-logs
                    // permission: without it the option is switched off, the UI is told through
                    // screenoffNoServerMsg and the message server stops; with it the key server
                    // starts.
                    if (DeviceUtils.hasBixbyButton() && !DeviceUtils.supportsBixbyRemap(context)) {
                        if (prefs.getBoolean("pref_bixby_enabled") && !hasReadLogsPermission(context)) {
                            prefs.putBoolean("pref_bixby_enabled", false);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("screenoffNoServerMsg"));
                            MessageController.stop();
                        } else if (prefs.getBoolean("pref_bixby_enabled") && hasReadLogsPermission(context)) {
                            startKeyServer();
                        } else {
                            MessageController.stop();
                        }
                    }
                    if (!DeviceUtils.hasEdgeGestures()) {
                        return;
                    }
                    // Edge gestures follow the same permission rule; the early return keeps
                    // MessageController running, while every other path reaches the stop below.
                    if (prefs.getBoolean("pref_edge_enabled") && hasReadLogsPermission(context)) {
                        startKeyServer();
                        return;
                    }
                    if (prefs.getBoolean("pref_edge_enabled") && !hasReadLogsPermission(context)) {
                        prefs.putBoolean("pref_bixby_enabled", false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("screenoffNoServerMsg"));
                    }
                }
                // Reached when the device has edge gestures but none of the early returns fired.
                MessageController.stop();
            } else if (str.equals("homebutton.intent.action.SCREENOFF_RESTART")) {
                try {
                    // Waits three seconds before calling lockDevice again with the current
                    // service; the Handler binds to the looper of the thread delivering this
                    // broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ButtonAccessibilityService.lockDevice(ButtonAccessibilityService.instance.get());
                        }
                    }, 3000L);
                } catch (Exception ignored) {
                }
            } else if (str.equals("bixby_accessibility_changed")) {
                if (prefs.getBoolean("pref_bixby_accessibility")) {
                    enableBixby();
                } else {
                    loadSettings();
                }
            } else if (str.equals("homebutton.intent.action.RESTART")) {
                // RESTART schedules MainActivity to open 200 ms from now through AlarmManager,
                // then ends the process with System.exit so the alarm relaunches the app in a
                // fresh process.
                Intent localIntent;

                try {
                    localIntent = new Intent(context, MainActivity.class);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // Only used if building the plain intent throws: on Samsung with SDK 24 or
                        // 25 it targets a MainActivitySamsung component in the same package, and
                        // any further failure abandons the restart.
                        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT >= 24
                                && Build.VERSION.SDK_INT <= 25) {
                            localIntent = new Intent();
                            PackageInfo info = getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            localIntent.setComponent(new ComponentName(info.packageName, MainActivity.class.getPackage().getName() + ".MainActivitySamsung"));
                        } else {
                                localIntent = new Intent(context, MainActivity.class);
                        }
                    } catch (Exception e1) {
                        return;
                    }
                }
                try {
                    // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request
                    // code, so the newest intent is the one launched.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // If anything here throws, the catch swallows it and System.exit is skipped,
                    // so the process keeps running without a restart.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
                    System.exit(0);
                } catch (Exception e1) {

                }

            } else if (str.equals("notification_changed")) {
                showNotification(context, prefs.getBoolean("pref_show_notification").booleanValue());
            } else if (str.equals("pocket_detection_changed")) {
                // Enabling registers the service for proximity events at the fastest rate;
                // disabling unregisters only when both references are set, then clears them so a
                // later enable starts from scratch.
                if (prefs.getBoolean("pref_pocket_detection")) {
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    sensorManager.registerListener(instance.get(), proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                } else {
                    if (!(sensorManager == null || proximitySensor == null)) {
                        sensorManager.unregisterListener(instance.get());
                    }
                    sensorManager = null;
                    proximitySensor = null;
                }
            } else if (str.equals("stay_in_app_changed")) {
                // Stored in doubleTapEnabled from the edge_stay_in_app preference, which has no
                // pref_ prefix.
                doubleTapEnabled = prefs.getBoolean("edge_stay_in_app");
            }
        }
    };

    static {
        // Native part of the key handling
        System.loadLibrary("buttonmapper");
        // Runs once per process when the class loads, before any service instance exists, so these
        // shared objects outlive individual service instances; the handler binds to the looper of
        // the loading thread.
        screenOffPending = false;
        mainHandler = new Handler();
        // Plays the click sound when the preference is on; any exception, such as from a
        // clickSound or prefs not yet assigned, is swallowed so the sound never breaks key
        // handling.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (prefs.getBoolean("pref_button_sound")) {
                        clickSound.start();
                    }
                } catch (Exception e) {

                }
            }
        };
        musicPaused = false;
        musicResumed = false;
        flagForceHideNav = false;
        // Clears keyHeld when run, ending the held state after whatever delay it was posted with.
        delayedHomeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    keyHeld = false;
                } catch (Exception e) {
                }
            }
        };
        // Repeat counter starts at zero for the first held volume key.
        doubleTapCount = 0;
        backgroundHandler = new Handler();
    }

/**
 * Kills another package's background processes off the main thread; onPreExecute must run first
 * because it sets the activityManager that killProcesses uses.
 */
private static class KillProcessTask extends AsyncTask {
private ActivityManager activityManager;
private Context context;
private String packageName;

/**
 * Private, so only the enclosing service creates tasks; the context is kept only to look up
 * ActivityManager.
 */
private KillProcessTask(Context paramContext, String paramString) {
        context = paramContext;
        packageName = paramString;
        }

/**
 * The loop runs exactly twice (i = 2, then 1), calling killBackgroundProcesses with a 100 ms pause
 * after each call; an interrupted sleep is ignored and the loop carries on.
 */
protected Void killProcesses(Object[] paramArrayOfVoid) {
        for (int i = 2; i > 0; i--) {
        activityManager.killBackgroundProcesses(packageName);
        try {
        Thread.sleep(100L);
        } catch (InterruptedException localInterruptedException) {
        }
        }
        return null;
        }

@Override
protected Object doInBackground(Object[] objects) {
        return killProcesses(objects);
        }

@Override
protected void onPreExecute() {
        // Runs on the thread that calls execute, before doInBackground starts, so activityManager
        // is set by the time killProcesses reads it.
        activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        super.onPreExecute();
        }
        }
        }
