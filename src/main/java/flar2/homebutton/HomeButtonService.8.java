/*
 * Turns hardware key presses, gestures and related events into user-configured actions from inside
 * an accessibility service. Single taps and long presses map a key code either to a per-key
 * package launch or to an ActionHandler constant that is passed to dispatchGesture. Long presses
 * first give feedback through runKeyAction. Other paths return to the previous app, lock the
 * screen, fake a headset-hook key and open the input method picker, each picking a strategy from
 * the SDK level and from the root, Shizuku and permission state. Shared state sits in static
 * fields, serviceRef chief among them, and most settings are read again through PrefUtils on each
 * call.
 */
package flar2.homebutton;

import app.AppContext;
import app.BroadcastHelper;
import common.ColorUtils;
import common.DaemonInstaller;
import app.DeviceUtils;
import app.FeatureState;
import common.HelperActivity;
import common.KeyActions.ActionHandler;
import common.LineSource.LineListener;
import common.LogSource.LogLineListener;
import app.PrefUtils;
import app.RootUtils;
import app.ServerChecker;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {
    /**
     * Weak handle to the running instance; many methods cast its get() result to HomeButtonService
     * or Context, so they rely on it being set while the service is alive.
     */
    public static WeakReference serviceRef;

    /**
     * When true, lockScreen takes the plain home action instead of relaunching lastIntent.
     */
    public static boolean dimmed2 = false;

    /**
     * With root, makes simulateHeadsetHook use the shell input command even below the SDK level
     * that otherwise forces it.
     */
    public static boolean altInput = false;
    /**
     * Either this flag or altLauncher sends a home long press whose action is the default one to
     * i3 rather than to the configured gesture.
     */
    public static boolean altHome = false;
    public static boolean altLauncher;
    /**
     * Opens recents on a home long press with the default action, but only when neither altHome
     * nor altLauncher is set.
     */
    public static boolean recentsOnHomeLongPress;
    /**
     * When set on SDK 24 and up, returnToPreviousApp skips the recents switch and relaunches
     * lastActivityName through its launch intent instead.
     */
    public static boolean disableRecentsSwitch;
    /**
     * When true, handleModeIntent drops every intent, even one with a "mode" extra.
     */
    public static boolean ignoreModeIntents;

    public boolean fingerprintSupported;

    public static int pressCount = 0;

    public volatile int pressCount2;

    public KeyEvent lastKeyEvent;

    public DevicePolicyManager devicePolicyManager;

    public static volatile Runnable pendingRunnable;
    public final Handler handler2;
    public ShizukuAidlInterface shizuku;
    /**
     * Key codes stored as decimal strings; a key listed here skips the fixed mapping and launches
     * the package saved under "<code>_single_tap" or "<code>_long_press", so code 24 launches from
     * "24_single_tap".
     */
    public static HashSet allowedPackages;

    public AudioManager audioManager2;

    public NotificationManager notificationManager;

    /**
     * Set by initScreenOffListener on Android O and up; holds the reflected target, method and
     * argument it invokes.
     */
    public static FeatureState helper;
    public final FeatureState.Callback stateCallback;

    /**
     * Package name of the app to go back to; returnToPreviousApp matches it against recent tasks
     * or resolves its launch intent.
     */
    public static String lastActivityName;

    /**
     * Intent that lockScreen sends again; lockScreen expects it to be set before it runs.
     */
    public Intent lastIntent;

    /**
     * Creates the NotificationManager on first use and returns that cached instance on later
     * calls.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        }
        return notificationManager;
    }

    /**
     * The secure setting holds a flattened "package/class" component, and only the package part is
     * returned. A missing setting returns null; a value that can't be parsed throws, which is
     * caught and gives "inputmethod".
     */
    public final String getDefaultInputMethodPackage() {
        try {
            String str = Settings.Secure.getString(this.getContentResolver(), "default_input_method");
            return str != null ? ComponentName.unflattenFromString(str).getPackageName() : str;
        } catch (Exception ignored) {
        }
        return "inputmethod";
    }

    /**
     * Picks one of three ways back by SDK level: a double switch through recents on 24 and up, a
     * direct task move below 21, and a relaunch of the package otherwise, which also covers 24 and
     * up when disableRecentsSwitch is set.
     */
    public final void returnToPreviousApp(String pkg_name) {
        int sdk = Build.VERSION.SDK_INT;
        // Recents must be on screen before switchToLastTask runs, so that call is delayed: 250 ms
        // on SDK 28 and up, 100 ms below.
        if (sdk >= 24 && !disableRecentsSwitch) {
            ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
            try {
                new Handler(getMainLooper()).postDelayed(() -> switchToLastTask(), sdk >= 28 ? 250L : 100L);
            } catch (Exception ignored) {
            }
        } else if (sdk < 21) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most five recent tasks; with fewer than three, nothing happens.
            List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(5, 2);
            if (recentTasks != null) {
                try {
                    if (recentTasks.size() >= 3) {
                        ActivityManager.RecentTaskInfo info = null;
                        // Takes the first task whose base package equals lastActivityName; with
                        // none, the third task is used, so for tasks [current, launcher, mail] the
                        // mail task comes forward.
                        for (int index = 0; index < recentTasks.size(); index++) {
                            if (recentTasks.get(index).baseIntent.getComponent().getPackageName().equals(lastActivityName)) {
                                info = recentTasks.get(index);
                                break;
                            }
                        }
                        // Fall back to the third recent task when the last app is not found
                        activityManager.moveTaskToFront(info != null ? info.id : recentTasks.get(2).id, 0);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // A null lastActivityName does nothing. A package without a launch intent makes
            // setFlags throw, and the outer catch then shows the not-available message.
            try {
                if (lastActivityName != null) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                    launchIntent.setFlags(269484032);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 67108864);
                    try {
                        // If the PendingIntent send throws, a fresh launch intent with the same
                        // flags is started directly.
                        sendPendingIntent(pendingIntent);
                    } catch (Exception e) {
                        Intent fallbackIntent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                        fallbackIntent.addFlags(269484032);
                        startActivity(fallbackIntent);
                    }
                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
            }
        }
    }

    /**
     * A per-key package override always comes first. Otherwise the switch picks a fixed
     * ActionHandler constant per code, and any exception from the action is swallowed so that one
     * bad press is silently ignored.
     */
    public final void handleSingleTap(int keyCode) {
        try {
            if (allowedPackages.contains("" + keyCode)) {
                launchPackage(keyCode + "_single_tap");
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    dispatchGesture(ActionHandler.HOME_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    dispatchGesture(ActionHandler.BACK_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_MENU:
                // Menu and app-switch keys share the recents single-tap action.
                case KeyEvent.KEYCODE_APP_SWITCH:
                    dispatchGesture(ActionHandler.RECENTS_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    dispatchGesture(ActionHandler.CAM_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    dispatchGesture(ActionHandler.HEADSETHOOK_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    dispatchGesture(ActionHandler.VOLUP_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    dispatchGesture(ActionHandler.VOLDOWN_SINGLE_TAP);
                    break;
                // Codes 9999, 377, 1082, 9994 and the multiples of 10000 are not platform key
                // codes handled above; each is passed straight to its own ActionHandler constant.
                case 9999:
                    dispatchGesture(ActionHandler.EDGE_SINGLE_TAP);
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    dispatchGesture(ActionHandler.MUTE_SINGLE_TAP);
                    break;

                case 377:
                    dispatchGesture(ActionHandler.ASSIST_SINGLE_TAP);
                    break;
                case 1082:
                    dispatchGesture(ActionHandler.BIXBY_SINGLE_TAP);
                    break;
                case 9994:
                    dispatchGesture(ActionHandler.MOTION_SINGLE_TAP);
                    break;
                case 50000:
                    dispatchGesture(ActionHandler.WG_DOUBLE_TAP);
                    break;
                case 20000:
                    dispatchGesture(ActionHandler.WG_SWEEP_LEFT);
                    break;
                case 10000:
                    dispatchGesture(ActionHandler.WG_SWEEP_RIGHT);
                    break;
                case 30000:
                    dispatchGesture(ActionHandler.WG_SWEEP_UP);
                    break;
                case 40000:
                    dispatchGesture(ActionHandler.WG_SWEEP_DOWN);
                    break;
                default:
                    if (allowedPackages.contains("" + keyCode)) {
                        launchPackage(keyCode + "_single_tap");
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public final native void b3();

    public final native void c3();

    /**
     * Long presses give feedback before the action: runKeyAction gets the stored vibration value
     * unless the key's action string contains NO_ACTION, SOUNDMODE or VIBMODE. Then the mapped
     * gesture or package launch runs, and exceptions are swallowed.
     */
    public final void handleLongPress(int keyCode) {
        try {
            // For an overridden key only NO_ACTION suppresses the feedback; SOUNDMODE and VIBMODE
            // still give it here.
            if (allowedPackages.contains("" + keyCode)) {
                if (!PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION")) {
                    runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                }
                launchPackage(keyCode + "_long_press");
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    if (!PrefUtils.getString("pref_home_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_home_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_home_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }

                    // With "pref_home_long_press" holding the default action, altHome false,
                    // altLauncher false and recentsOnHomeLongPress true, recents opens. With
                    // either alt flag set, i3 runs. Any other action string goes to
                    // HOME_LONG_PRESS.
                    if ((altHome || altLauncher) && PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        i3();
                    } else if (recentsOnHomeLongPress && PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
                    } else {
                        dispatchGesture(ActionHandler.HOME_LONG_PRESS);
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_APP_SWITCH:
                    if (!PrefUtils.getString("pref_recents_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_recents_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_recents_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.RECENTS_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    if (!PrefUtils.getString("pref_cam_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_cam_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_cam_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.CAM_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (!PrefUtils.getString("pref_headsethook_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_headsethook_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_headsethook_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.HEADSETHOOK_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (!PrefUtils.getString("pref_back_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_back_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_back_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.BACK_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    // Volume keys read their feedback strength from "pref_vol_vibrate_long". They
                    // also skip feedback when the single-tap action for the same key contains the
                    // scroll action.
                    if (!PrefUtils.getString("pref_volup_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP") && !PrefUtils.getString("pref_volup_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_volup_long_press").contains("VIBMODE")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate_long"));
                    }

                    dispatchGesture(ActionHandler.VOLUP_LONG_PRESS);
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (!PrefUtils.getString("pref_voldown_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN") && !PrefUtils.getString("pref_voldown_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_voldown_long_press").contains("VIBMODE")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.VOLDOWN_LONG_PRESS);
                    break;
                }

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    if (!PrefUtils.getString("pref_mute_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_mute_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_mute_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.MUTE_LONG_PRESS);
                    break;

                case 377:
                    if (!PrefUtils.getString("pref_assist_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_assist_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_assist_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.ASSIST_LONG_PRESS);
                    break;
                case 1082:
                    if (!PrefUtils.getString("pref_bixby_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_bixby_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_bixby_long_press").contains("VIBMODE")) {
                        runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.BIXBY_LONG_PRESS);
                    break;
                // Unlisted codes act only if they are in allowedPackages, with the same three-word
                // feedback test as the fixed keys.
                default:
                    if (allowedPackages.contains("" + keyCode)) {
                        if (!PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION") && !PrefUtils.getString(keyCode + "_long_press").contains("SOUNDMODE") && !PrefUtils.getString(keyCode + "_long_press").contains("VIBMODE")) {
                            runKeyAction(PrefUtils.getInt("pref_vibrate_long"));
                        }
                        launchPackage(keyCode + "_long_press");
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the gesture server only when bixby or assist is on without root, or edge or motion
     * is on. The server is stopped first, and the access checks and device test are captured now
     * for the call posted 400 ms later. That delayed call is queued before startServer's result is
     * known, so it runs either way.
     */
    public void reapplyRootMode() {
        try {
            if (PrefUtils.getBoolean("pref_bixby_enabled") && !PrefUtils.getBoolean("pref_root")
                    || PrefUtils.getBoolean("pref_assist_enabled") && !PrefUtils.getBoolean("pref_root")
                    || PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) {
                stopGestureServerAsync();
                boolean inputAccess = DeviceUtils.checkInputAccess();
                String device = Build.DEVICE;
                // Pixel 4 (coral / flame)
                boolean isPixel4 = device.contains("coral") || device.contains("flame");
                boolean sensorAccess = DeviceUtils.checkSensorAccess();
                new Handler().postDelayed(() -> applyRootSettingAsync(inputAccess, isPixel4, sensorAccess), 400L);
                // On a failed start the server is stopped again, all four feature prefs are turned
                // off and the user is asked to restart.
                if (DeviceUtils.startServer(getFilesDir().getPath(), PrefUtils.getBoolean("pref_root"))) {
                    return;
                }
                stopGestureServerAsync();
                PrefUtils.putBoolean("pref_bixby_enabled", false);
                PrefUtils.putBoolean("pref_edge_enabled", false);
                PrefUtils.putBoolean("pref_assist_enabled", false);
                PrefUtils.putBoolean("pref_motion_enabled", false);
                try {
                    showMessage(getString(R.string.not_available) + " Please restart your phone");
                    return;
                } catch (Exception ignored) {
                }
            }
            // Reached when no feature needs the server, or when showing the failure message
            // throws; either way the server is stopped.
            stopGestureServerAsync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the music stream's maximum while music plays, and the ring stream's while in a call,
     * each only when isVolumeInRange accepts that stream; in every other case it returns 26.
     */
    public final int getMaxVolume() {
        if (isMusicPlaying() && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
            return audioManager2.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        if (isInCall() && isVolumeInRange(AudioManager.STREAM_RING)) {
            return audioManager2.getStreamMaxVolume(AudioManager.STREAM_RING);
        }
        return 26;
    }

    /**
     * Does anything only when "pref_screenoff_lp" is on. On O and up it builds a FeatureState
     * around stateCallback, keeps it in the static helper, and with the volume-key permission
     * invokes its stored method. Below O nothing is registered; a missing permission only shows a
     * message.
     */
    public final void initScreenOffListener(Context context) {
        if (PrefUtils.getBoolean("pref_screenoff_lp")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                helper = new FeatureState(context, stateCallback);
                if (hasVolumeKeyPermission(context) && PrefUtils.getBoolean("pref_screenoff_lp")) {
                    FeatureState state = helper;
                    // Registers the listener through reflection
                    try {
                        state.method.invoke(state.target, state.argument, null);
                    } catch (Exception e) {
                        // Reflection failures are printed, not rethrown, so the service keeps
                        // running without the listener.
                        e.printStackTrace();
                    }
                }
            } else if (!hasVolumeKeyPermission(context)) {
                showMessage(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * A null intent, one without a "mode" extra, or ignoreModeIntents set all leave the mode
     * unchanged.
     */
    public final void handleModeIntent(Intent intent) {
        if (intent != null && intent.hasExtra("mode") && !ignoreModeIntents) {
            applyMode(intent);
        }
    }

    public final native void f3();

    /**
     * Runs stopGestureServer on TaskExecutor and returns before the stop finishes, so callers
     * continue without waiting.
     */
    public final void stopGestureServerAsync() {
        TaskExecutor.get().execute(() -> stopGestureServer());
    }

    public final native void g3();

    public final native void h3();

    /**
     * On SDK 21 and up with dimmed2 false, system dialogs are closed first: by broadcast before S,
     * by the dismiss-shade global action from S on. lastIntent is then sent as a PendingIntent,
     * with a plain startActivity if sending throws. In every other case the home action runs.
     */
    public final void lockScreen() {
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && !dimmed2) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    this.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                } catch (Exception ignored) {
                }
            } else {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            }
            try {
                sendPendingIntent(PendingIntent.getActivity(this, 0, lastIntent, 67108864));
            } catch (Exception e) {
                startActivity(lastIntent);
            }
        } else {
            ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    /**
     * Tries the ways to fake a headset-hook press in a fixed order. First comes the global action
     * when the "available" value contains "10" on S and up, then root, then Shizuku, then the
     * input-method path. Any uncaught failure shows the not-available message.
     */
    public final void simulateHeadsetHook() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PrefUtils.readString("available").contains("10")) {
                performGlobalAction(10); //GLOBAL_ACTION_KEYCODE_HEADSETHOOK
            } else if (PrefUtils.getBoolean("pref_root")) {
                int SDK_CHECK = Build.VERSION.SDK_INT;
                // On SDK 34 and up, or with altInput, root sends a shell input command; below that
                // ColorUtils.injectKey is used.
                if (SDK_CHECK >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE || altInput) {
                    Intent[] intents = DeviceUtils.intents;
                    RootUtils.runCommand("input keyevent KEYCODE_HEADSETHOOK");
                } else {
                    ColorUtils.injectKey(this, String.valueOf(KeyEvent.KEYCODE_HEADSETHOOK));
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    // If the Shizuku injection throws, the input-method path is used only with
                    // WRITE_SECURE_SETTINGS granted; otherwise a Shizuku error is shown.
                    injectKeyCode(KeyEvent.KEYCODE_HEADSETHOOK);
                } catch (Exception f) {
                    if (ColorUtils.checkPermission((Context) serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                        sendKeyViaInputMethod(KeyEvent.KEYCODE_HEADSETHOOK);
                    } else {
                        showMessage(getString(R.string.shizuku_error));
                    }
                }
            } else {
                int granted = ColorUtils.checkPermission((Context) serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS");
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    sendKeyViaInputMethod(KeyEvent.KEYCODE_HEADSETHOOK);
                } else {
                    ServerChecker checker = new ServerChecker();
                    // When the server check fails, the user is told and key simulation is turned
                    // off through two prefs, so later presses stop trying this path.
                    if (!ServerChecker.isAvailable("079k45tT8s1")) {
                        showMessage(getString(R.string.keycode_server_msg));
                        PrefUtils.putBoolean("keycode_server_disabled", true);
                        PrefUtils.putBoolean("pref_simulate_keycodes", false);
                    }
                }
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Root, or no Shizuku, uses the server path and returns early. That path starts the server
     * when a feature that needs it is on, with finishRootSetup queued 800 ms ahead, and otherwise
     * only calls AppContext.reset. Shizuku without root copies keyeventd into /data/local/tmp and
     * restarts it through Shizuku.
     */
    public final void setupKeyEventDaemon() {
        try {
            if (PrefUtils.getBoolean("pref_root") || !PrefUtils.getBoolean("pref_shizuku")) {
                if ((PrefUtils.getBoolean("pref_screenoff") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_bixby_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_wg_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_assist_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (!(PrefUtils.getBoolean("pref_root")) && PrefUtils.getBoolean("pref_screenoff_noroot"))) {

                    AppContext.reset();
                    new Handler().postDelayed(this::finishRootSetup, 800);

                    // Marks that the server was started without root for screen-off handling; the
                    // flag is set before startServer runs.
                    if (!(PrefUtils.getBoolean("pref_root")) && PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        PrefUtils.putBoolean("noroot_server", true);
                    }

                    // A failed start resets the context again and turns off bixby, assist and
                    // screen-off so they are not retried on the next call.
                    if (!(DeviceUtils.startServer(getFilesDir().getPath(), PrefUtils.getBoolean("pref_root")))) {
                        AppContext.reset();
                        PrefUtils.putBoolean("pref_bixby_enabled", false);
                        PrefUtils.putBoolean("pref_assist_enabled", false);
                        PrefUtils.putBoolean("pref_screenoff", false);
                        try {
                            showMessage(((HomeButtonService) serviceRef.get()).getString(R.string.not_available) + "Please restart your phone");
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    AppContext.reset();
                }
                return;
            }

            // The non-root screen-off option is cleared on the Shizuku path, since it belongs to
            // the server path.
            PrefUtils.putBoolean("pref_screenoff_noroot", false);
            // With screen-off disabled, the running daemon is told to stop by local broadcast and
            // no binary is copied or started.
            if (!PrefUtils.getBoolean("pref_screenoff")) {
                BroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_STOP_KEYEVENT"));
                AppContext.reset();
                return;
            }
            Context applicationContext = getApplicationContext();
            ShizukuAidlInterface service = shizuku;
            File file = DaemonInstaller.extractBinary(applicationContext);
            // If extraction returns null the copy is skipped, but the restart below still runs
            // whatever binary already sits at that path.
            if (file != null) {
                try {
                    service.runCommand("cp " + file.getAbsolutePath() + " /data/local/tmp/keyeventd");
                    service.runCommand("chmod 0755 /data/local/tmp/keyeventd");
                } catch (RemoteException ignored) {
                }
            }
        } catch (Exception e) {
            // Any failure while preparing returns before the restart, so a half-copied binary is
            // not launched.
            e.printStackTrace();
            return;
        }

        // Restart the daemon through Shizuku
        try {
            // The old daemon is killed before the new start so only one keyeventd runs; output
            // containing "fail" turns Shizuku off for later calls.
            shizuku.runCommand("killall keyeventd");
            if (shizuku.runCommand("/data/local/tmp/keyeventd").contains("fail")) {
                PrefUtils.putBoolean("pref_shizuku", false);
                showMessage(getString(R.string.shizuku_error));
                return;
            }
            AppContext.reset();
            // restoreRootMode runs 800 ms later, after the reset and the daemon start.
            new Handler().postDelayed(this::restoreRootMode, 800);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without root below SDK 29 the picker opens directly, below O always and from O on only with
     * WRITE_SECURE_SETTINGS. With root, or on SDK 29 and up, HelperActivity is launched when root
     * or that permission is present. Any other case falls through to the permission message, for
     * example SDK 27 without root or permission.
     */
    public final void openInputMethodPicker() {
        if (!PrefUtils.getBoolean("pref_root") && Build.VERSION.SDK_INT < 29) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ColorUtils.checkPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                return;
            }
        } else if (PrefUtils.getBoolean("pref_root") || ColorUtils.checkPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent((Context) serviceRef.get(), HelperActivity.class);
            intent.setFlags(268435456);
            PendingIntent pendingIntent = PendingIntent.getActivity((Context) serviceRef.get(), 0, intent, 67108864);
            try {
                // A failed send is ignored and the method returns without the permission message.
                sendPendingIntent(pendingIntent);
            } catch (Exception ignored) {
            }
            return;
        }
        showMessage(getString(R.string.permission_denied));
    }

}
