/*
 * Handles hardware-button remapping inside an accessibility service. The constructor only builds
 * the Runnables, receiver and listeners that the service uses later, so every final field is set
 * before any press or broadcast arrives. Button presses go to posted Runnables that read the
 * chosen action from PrefUtils. When the stored action holds the DEFAULT action, they fall back to
 * the system behaviour: recents, back, home or a volume step. The broadcast receiver re-reads
 * preferences on each settings change and starts or stops the screen-off server, the Shizuku user
 * service and the proximity sensor. Static fields hold state shared across the process, while
 * instance fields belong to the running service object.
 */
package flar2.homebutton;

import app.ActionHandler;
import app.BinderDeadListener;
import app.BinderReceivedListener;
import app.BroadcastHelper;
import app.ConnectionCallback;
import app.DeviceUtils;
import app.KeyController;
import app.KeyControllerListener;
import app.LineListener;
import app.LogLineListener;
import app.PrefUtils;
import app.PrivilegedApi;
import app.ServerController;
import app.SettingsActivity;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import flar2.homebutton.shizuku.ShizukuAidlInterface;
import flar2.homebutton.shizuku.ShizukuProcessService;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Accessibility service that handles hardware button actions.
 */

public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {

    /**
     * Static fields exist once per process. A second service instance would overwrite these values
     * rather than get its own copy.
     */
    public static boolean screenReceiverOn;
    public static boolean accessibilityGranted;
    public static boolean altButtonMethod;
    public static boolean autoRotate;
    /**
     * Callers cast get() to HomeButtonService, Context or SensorEventListener, so the reference
     * must point at this service. Once it is cleared, get() returns null and the next call through
     * it throws.
     */
    public static WeakReference serviceRef;
    /**
     * These are raw HashSets, so element types are not checked. The settings broadcast hands the
     * setters newly built copies of the preference sets.
     */
    public static HashSet excludedPackages;
    public static HashSet customButtons;
    public static HashSet allowedApps;
    public static HashSet clickableDescriptions;
    public static HashSet activeComponents;
    public static MediaPlayer buttonSoundPlayer;
    public static Vibrator vibrator;
    /**
     * Marked volatile so that a write made on one thread is visible to readers on another without
     * locking. The plain boolean fields around it carry no such guarantee.
     */
    public static volatile boolean awaitingVolume;
    public static boolean headsetPlugged;
    public static ServiceHelper serviceHelper;
    public static boolean enabled = true;
    public static boolean busy;
    public static Notification foregroundNotification;
    public static boolean isTriggered;
    public static boolean isDoubleClickPending;
    public static boolean dimmed;
    public static volatile Runnable pendingRunnable;
    public static volatile boolean longPressActive;
    public static volatile boolean keyHandled;
    public static volatile long lastEventTime;
    public static KeyController keyController;
    public static volatile long lastKeyTime;
    public static Handler mainHandler;
    public static volatile boolean screenOffActive;
    public static SensorManager sensorManager;
    public static Sensor proximitySensor;
    public static String lastActivityName;
    public static boolean inRecents;
    public static boolean backAfterSearch;
    public static boolean closeSystemDialogs;
    public static boolean altInput;
    public static boolean useScanCode;
    public static boolean altHome;
    public static boolean volBypass;
    public static boolean stayInApp;
    public static boolean swipeActive;
    public static boolean keepScreenOn;
    /**
     * One shared instance, so the exact object that was posted can also be passed to
     * Handler.removeCallbacks to cancel it.
     */
    public static final Runnable homeResetTask = () -> resetHomeState();
    public static int pressCount = 0;
    public static String keyLabel = "";
    /**
     * Holds a key code paired with a time. The starting pair of -1 and -1L matches no key code,
     * since key codes are non-negative.
     */
    public static Pair lastVolumeEvent = new Pair<>(-1, -1L);
    /**
     * Starts empty rather than null, so string calls on it before the first update do not throw.
     */
    public static String currentPackage = "";

    /**
     * The constructor never sets these instance fields, so they stay null until assigned and any
     * reader must expect null.
     */
    public IInputManager inputManager;
    public ShizukuAidlInterface shizukuService;
    public NotificationManager notificationManager;
    public KeyEvent lastKeyEvent;
    public volatile int pendingKeyCode;
    public FingerprintGestureController.FingerprintGestureCallback fingerprintCallback;
    public boolean fingerprintSupported;
    public DevicePolicyManager devicePolicyManager;
    public AudioManager audioManager;
    public long downTime;
    /**
     * Fixed at 1 for every instance, since it is final and assigned only in the constructor.
     */
    public final int defaultMode;
    /**
     * new Handler() binds to the looper of the thread that constructs the service. The system
     * creates services on the main thread, so work posted here runs there.
     */
    public final Handler handler;
    public final Runnable buttonSoundTask;
    public final Runnable soundTask;
    public int clickCount;
    public final Runnable dismissTask;
    public final Runnable singleTapRunnable;
    public final Runnable longPressRunnable;
    public final BroadcastReceiver screenReceiver;
    public final KeyControllerListener keyListener;
    public final BinderReceivedListener binderReceivedListener;
    public final BinderDeadListener binderDeadListener;
    public final ServiceConnection shizukuConnection;
    public final ConnectionCallback callbackListener;

    /**
     * Builds every callback object up front so the final fields are complete before the system
     * calls any lifecycle method. Nothing is registered or started here.
     */
    public HomeButtonService() {
        defaultMode = 1;
        handler = new Handler();
        // Plays the click only while "pref_button_sound" is on. Any exception from
        // getMediaPlayer() or start() is swallowed, so a sound failure never interrupts button
        // handling.
        buttonSoundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (PrefUtils.getBoolean("pref_button_sound")) {
                        getMediaPlayer().start();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        // Unlike buttonSoundTask, this plays without checking any preference. Failures are
        // swallowed in the same way.
        soundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    getMediaPlayer().start();
                } catch (Exception ignored) {
                }
            }
        };
        clickCount = 0;
        // Wraps dismissPending in one fixed object, so the same instance can be posted and later
        // removed.
        dismissTask = () -> dismissPending();
        singleTapRunnable = new Runnable() {
            @Override
            public void run() {
                // The lockscreen flag is set for the whole dispatch. Both the normal path and the
                // catch call releaseKey and then setLockscreenActive(false), so the key is
                // released and the flag cleared even if an action throws.
                setLockscreenActive(true);
                try {

                    // The value from getClickCount is compared with key codes, so it picks which
                    // button's single-tap preference is read. For example, KEYCODE_BACK with
                    // "pref_back_single_tap" holding the DEFAULT action runs GLOBAL_ACTION_BACK. A
                    // value matching no branch only reaches releaseKey.
                    int i = getClickCount(HomeButtonService.this);
                    // If the service reference was cleared, the cast call through
                    // getServiceReference().get() throws. The catch below still releases the key
                    // in that case.
                    if (i == KeyEvent.KEYCODE_APP_SWITCH) {
                        if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) getServiceReference().get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
                        }
                    } else if (i == KeyEvent.KEYCODE_MENU) {
                        // APP_SWITCH and MENU both read "pref_recents_single_tap", so one
                        // preference governs both keys. It opens recents for one key and calls
                        // handleMenuKey for the other.
                        if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            handleMenuKey(HomeButtonService.this);
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_UP) {
                        // Matching uses contains, so any stored string that includes the DEFAULT
                        // action selects the built-in volume step. true steps the volume up and
                        // false steps it down.
                        if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            adjustVolume(HomeButtonService.this, true);
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            adjustVolume(HomeButtonService.this, false);
                        }
                    } else if (i == KeyEvent.KEYCODE_BACK) {
                        if (PrefUtils.getString("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) getServiceReference().get()).performGlobalAction(GLOBAL_ACTION_BACK);
                        }
                    } else if (i == KeyEvent.KEYCODE_HOME) {
                        if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            // goHome runs only when "pref_home_single_tap" holds the DEFAULT
                            // action. A custom action leaves only the key release below.
                            goHome(HomeButtonService.this);
                        }
                    }

                    // Calls getClickCount again instead of reusing i, so releaseKey receives
                    // whatever that method returns at this moment.
                    releaseKey(HomeButtonService.this, getClickCount(HomeButtonService.this));
                    setLockscreenActive(false);

                } catch (Exception ignored) {
                    releaseKey(HomeButtonService.this, getClickCount(HomeButtonService.this));
                    setLockscreenActive(false);
                }

            }

        };
        //code for volume key long-press
        longPressRunnable = new Runnable() {

            // Each pass first disables the screen timeout and may wake the screen. It then picks a
            // branch by the key code from getTouchCount and the volume long-press preferences.
            @Override
            public void run() {
                try {

                    // Runs on every pass, and nothing in this Runnable turns it back off.
                    setScreenTimeoutDisabled(true);
                    // When isEnabled() is false and "pref_screenon" is set, the screen is woken
                    // before any branch acts.
                    if (!isEnabled() && PrefUtils.getBoolean("pref_screenon")) {
                        wakeScreen(HomeButtonService.this);
                    }
                    // Only the two volume key codes have branches. Any other value skips them and
                    // goes straight to handleLongPress at the end.
                    int i = getTouchCount(HomeButtonService.this);
                    if (i == KeyEvent.KEYCODE_VOLUME_UP) {
                        // Scroll mode applies when the single tap is set to scroll up and the long
                        // press is left at DEFAULT. It scrolls, then reposts getTimeoutRunnable
                        // after 90 ms with no hold-count limit, unlike the 60 ms branches below.
                        // This branch and the media branch have no return, so execution goes on to
                        // handleLongPress.
                        if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP") && PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollUp(HomeButtonService.this);
                            try {
                                getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 90L);
                            } catch (Exception ignored) {
                            }
                        } else if (!isEnabled() && isMusicActive(HomeButtonService.this) && PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && PrefUtils.getBoolean("pref_volup_enabled")) {
                            // Sets STREAM_MUSIC to its current level minus one and shows the
                            // volume UI. For example, a level of 7 becomes 6. The level is read
                            // and written through two separate getAudioManager calls.
                            getAudioManager((Context) getServiceReference().get()).setStreamVolume(AudioManager.STREAM_MUSIC, getAudioManager((Context) getServiceReference().get()).getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
                        } else if (PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT") || !PrefUtils.getBoolean("pref_volup_enabled")) {
                            adjustVolume(HomeButtonService.this, true);
                            // Repeats are capped by getStateCode. With a state code of 3, the hold
                            // count goes 0, 1, 2, 3; the pass that finds 3 steps the volume but
                            // posts nothing more. The count is raised only after the post is
                            // attempted, and it is raised even if the post throws.
                            if (getKeyHoldCount() < getStateCode(HomeButtonService.this)) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            // This return skips handleLongPress, so a custom long-press action is
                            // never run from this branch.
                            return;
                        } else if (isServiceRunning()) {
                            // Reached when a custom long-press action is set but
                            // isServiceRunning() is true. It then gives the same stepping as the
                            // DEFAULT branch.
                            adjustVolume(HomeButtonService.this, true);
                            if (getKeyHoldCount() < getStateCode(HomeButtonService.this)) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            return;
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // Mirrors the volume-up scroll branch: it scrolls down and reposts after
                        // 90 ms with no count limit.
                        if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN") && PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollDown(HomeButtonService.this);
                            try {
                                getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 90L);
                            } catch (Exception ignored) {
                            }
                        } else if (!isEnabled() && isMusicActive(HomeButtonService.this) && PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && PrefUtils.getBoolean("pref_voldown_enabled")) {
                            // Raises the music level by one, for example from 7 to 8. It applies
                            // only with the screen state off, music playing and the MEDIA_CONTROL
                            // long press chosen.
                            getAudioManager((Context) getServiceReference().get()).setStreamVolume(AudioManager.STREAM_MUSIC, getAudioManager((Context) getServiceReference().get()).getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
                        } else if (PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT") || !PrefUtils.getBoolean("pref_voldown_enabled")) {
                            adjustVolume(HomeButtonService.this, false);

                            if (getKeyHoldCount() < getStateCode(HomeButtonService.this)) {

                                // Before a repeat is scheduled, the Runnable stops when the ringer
                                // is silent or vibrate and either the SDK is below P (API 28) or
                                // isDismissOnLock is false while isKeyRepeatEnabled is true. The
                                // single adjustVolume above has already run, and returning here
                                // leaves the hold count unchanged.
                                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (!isDismissOnLock() && isKeyRepeatEnabled())) && (getServiceAudioManager(HomeButtonService.this).getRingerMode() == AudioManager.RINGER_MODE_SILENT || getServiceAudioManager(HomeButtonService.this).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                                    return;
                                }
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);

                            }
                            return;
                        } else if (isServiceRunning()) {
                            adjustVolume(HomeButtonService.this, false);

                            // This fallback always checks the ringer mode, whatever the SDK or
                            // repeat settings. The check shares one condition with the hold limit,
                            // so silent or vibrate mode ends repeats after the first step.
                            if (getKeyHoldCount() < getStateCode(HomeButtonService.this) && getServiceAudioManager(HomeButtonService.this).getRingerMode() != AudioManager.RINGER_MODE_SILENT && getServiceAudioManager(HomeButtonService.this).getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            return;
                        }
                    }
                    // Calls getTouchCount again for the key passed on. The surrounding catch
                    // discards any exception from the whole body, so a failed long press is
                    // dropped silently.
                    handleLongPress(HomeButtonService.this, getTouchCount(HomeButtonService.this));
                } catch (Exception ignored) {
                }
            }

        };
        // Dispatches on the intent action string. Every branch reads PrefUtils at the time the
        // broadcast arrives, so it acts on the settings stored at that moment rather than on
        // cached copies.
        screenReceiver = new BroadcastReceiver() {
            // Runs once, three seconds after a restart request. The first test starts the
            // screen-off service; because && binds tighter than ||, "pref_wg_enabled" alone is
            // enough. The second test can also call applyAssistServices in the same pass.
            private void reapplyScreenoff() {
                try {
                    if (PrefUtils.getBoolean("pref_screenoff") && PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_wg_enabled")
                            || PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff")
                            || PrefUtils.getBoolean("pref_bixby_enabled") && PrefUtils.getBoolean("pref_root")
                            || PrefUtils.getBoolean("pref_assist_enabled") && PrefUtils.getBoolean("pref_root")
                            || !PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        startScreenOffService(HomeButtonService.this);
                    }
                    if (PrefUtils.getBoolean("pref_bixby_enabled") && !PrefUtils.getBoolean("pref_root")
                            || PrefUtils.getBoolean("pref_assist_enabled") && !PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_edge_enabled")
                            || PrefUtils.getBoolean("pref_motion_enabled")) {
                        applyAssistServices();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an action is ignored. Checking first keeps action.equals
                // from throwing on null.
                if (intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();

                // Expects an "action" extra naming an ActionHandler constant. An unknown or
                // missing name makes valueOf throw, and the catch discards that, so the key map
                // stays unchanged.
                if (action.equals("homebutton.intent.action.ACTION_CHANGED") && intent.hasExtra("action")) {
                    String actionName = intent.getStringExtra("action");
                    try {
                        ActionHandler action2 = ActionHandler.valueOf(actionName);
                        if (action2 != null) {
                            // getStringExtra returns null when "intentUri" is absent. The value
                            // goes to parseIntent as-is, and its result replaces any earlier
                            // mapping for that action.
                            final String uri = intent.getStringExtra("intentUri");
                            if (action.equals("homebutton.intent.action.ACTION_CHANGED")) {
                                //Button action changed
                                getKeyMap(HomeButtonService.this).put(action2, parseIntent(HomeButtonService.this, uri));
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                } else if (action.equals("homebutton.intent.action.SETTINGS_CHANGED")) {
                    // Reloads the cached flags from preferences. Each string set is copied into a
                    // new HashSet, so the static fields never share the set object PrefUtils
                    // returned; a null set would make the HashSet constructor throw here.
                    setHomescreenOff(HomeButtonService.this, PrefUtils.getBoolean("pref_homescreen_off"));
                    Set<String> excludedPackages = PrefUtils.getStringSet("pref_apps_bypass");
                    setExcludedPackages(new HashSet<>(excludedPackages));
                    setAltInput(PrefUtils.getBoolean("pref_alt_input"));
                    setUseScanCode(PrefUtils.getBoolean("pref_usescancode"));
                    setAltButtonMethod(PrefUtils.getBoolean("pref_alt_buttonmethod"));
                    setAltHome(PrefUtils.getBoolean("pref_alt_home"));
                    setVolBypass(PrefUtils.getBoolean("pref_vol_bypass_enabled"));
                    Set<String> allowed = PrefUtils.getStringSet("pref_custom_buttons");
                    setCustomButtons(new HashSet<>(allowed));

                } else if (action.equals("noroot_server_disabled")) {
                    //noroot service disabled
                    ServerController.stop();

                } else if (action.equals("BM_ACTION_SHIZUKU_START")) {

                    try {
                        // Proceeds only when PrivilegedApi.checkSelfPermission returns 0, and only
                        // binds on Android 11 (R, API 30) or later. Below that, the broadcast does
                        // nothing.
                        if (PrivilegedApi.checkSelfPermission() == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                bindUserService(HomeButtonService.this);
                                startShizukuKeyEvents(HomeButtonService.this);
                            }
                        }

                    } catch (Exception ignored) {
                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_STOP")) {
                    try {

                        // Kills keyeventd before stopping the server and unbinding. If exec2
                        // throws, including when getShizukuService yields null, the remaining
                        // steps are skipped without notice.
                        getShizukuService(HomeButtonService.this).exec2("killall keyeventd");
                        ServerController.stop();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            unbindUserService(HomeButtonService.this);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_LOGS_PERM")) {

                    try {
                        // Runs pm grant through the Shizuku service and shows a toast only after
                        // exec2 returns. On failure the stack trace is printed and no toast
                        // appears.
                        getShizukuService(HomeButtonService.this).exec2("pm grant flar2.homebutton android.permission.READ_LOGS");
                        showToast(HomeButtonService.this, getString(R.string.permission_granted));

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_SETTINGS_PERM")) {

                    try {
                        getShizukuService(HomeButtonService.this).exec2("pm grant flar2.homebutton android.permission.WRITE_SECURE_SETTINGS");
                        showToast(HomeButtonService.this, getString(R.string.permission_granted));

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                } else if (action.equals("BM_ACTION_SHIZUKU_STOP_KEYEVENT")) {
                    // The order is the reverse of BM_ACTION_SHIZUKU_STOP: the server is stopped
                    // first, so it stops even when the exec2 call that follows throws.
                    try {
                        //noroot has been disabled
                        ServerController.stop();
                        getShizukuService(HomeButtonService.this).exec2("killall keyeventd");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("bb_keyboard_changed")) {
                    // Clears the swipe flag when the keyboard changes, so any swipe in progress is
                    // no longer treated as active.
                    setSwipeActive(false);
                } else if (action.equals("fp_changed")) {
                    // Re-reads the fingerprint gesture setting through updateFingerprintGestures.
                    // Support is checked separately in the "fp_supported" branch.
                    updateFingerprintGestures(HomeButtonService.this);

                } else if (action.equals("fp_supported")) {
                    checkFingerprintSupport(HomeButtonService.this);

                } else if (action.equals("screenoffChanged")) {
                    // The root path restarts the screen-off server by stopping it before starting
                    // it, so two servers never run at once. It does this when screen-off or the
                    // dedicated-key feature is on; otherwise it tries the wake-gesture and
                    // assist-key checks, and stops the server if none applies.
                    if (PrefUtils.getBoolean("pref_root")) {
                        if (PrefUtils.getBoolean("pref_screenoff") || ((DeviceUtils.hasBixbyKey() && PrefUtils.getBoolean("pref_bixby_enabled")))) {
                            stopScreenOffServer(HomeButtonService.this);
                            startScreenOffService(HomeButtonService.this);
                        } else {
                            boolean screenoffRoot = PrefUtils.getBoolean("pref_root");
                            boolean result = false;
                            if (screenoffRoot) {
                                try {
                                    // fileExists may throw NullPointerException. That is caught,
                                    // leaving result false, so the flow falls to the assist-key
                                    // check.
                                    result = DeviceUtils.fileExists("/sys/android_touch/wake_gestures", screenoffRoot);
                                } catch (NullPointerException ignored) {
                                }
                                if (result && PrefUtils.getBoolean("pref_wg_enabled")) {
                                    stopScreenOffServer(HomeButtonService.this);
                                    startScreenOffService(HomeButtonService.this);
                                } else if ((DeviceUtils.hasAssistKey() && PrefUtils.getBoolean("pref_assist_enabled"))) {
                                    stopScreenOffServer(HomeButtonService.this);
                                    startScreenOffService(HomeButtonService.this);
                                } else {
                                    ServerController.stop();
                                }
                            } else if ((DeviceUtils.hasAssistKey() && PrefUtils.getBoolean("pref_assist_enabled"))) {
                                stopScreenOffServer(HomeButtonService.this);
                                startScreenOffService(HomeButtonService.this);
                            } else {
                                ServerController.stop();
                            }
                        }
                        // On edge-sensor devices with edge or motion enabled, applyAssistServices
                        // runs and the branch returns. Otherwise stopScreenOffServer runs here,
                        // after any restart made earlier in this same pass.
                        if (DeviceUtils.hasEdgeSensor()) {
                            if (PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) {
                                applyAssistServices();
                                return;
                            }
                            stopScreenOffServer(HomeButtonService.this);
                        }
                        return;
                    } else if (PrefUtils.getBoolean("pref_root")) {

                        return;
                    }
                    // The non-root path starts the screen-off service for Shizuku screen-off or
                    // no-root screen-off. Otherwise it sends BM_ACTION_SHIZUKU_STOP_KEYEVENT,
                    // which this receiver handles by stopping the server and killing keyeventd.
                    if (PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        startScreenOffService(HomeButtonService.this);
                    } else {
                        BroadcastHelper b = BroadcastHelper.getInstance(context.getApplicationContext());
                        Intent keyeventIntent = new Intent("BM_ACTION_SHIZUKU_STOP_KEYEVENT");
                        b.sendBroadcast(keyeventIntent);
                        ServerController.stop();
                    }
                    // A feature that needs the server but finds isServerRunning false is switched
                    // off in preferences, and "screenoffNoServerMsg" is broadcast. For example,
                    // with the feature enabled and no server, the preference becomes false, the
                    // message goes out and the server is stopped.
                    if (DeviceUtils.hasBixbyKey()) {
                        if ((PrefUtils.getBoolean("pref_bixby_enabled") && !isServerRunning(HomeButtonService.this, context))) {
                            PrefUtils.putBoolean("pref_bixby_enabled", false);
                            BroadcastHelper b = BroadcastHelper.getInstance(context);
                            Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                            b.sendBroadcast(screenoffIntent);
                            stopScreenOffServer(HomeButtonService.this);

                        } else if ((PrefUtils.getBoolean("pref_bixby_enabled") && isServerRunning(HomeButtonService.this, context))) {
                            applyAssistServices();
                        } else {
                            stopScreenOffServer(HomeButtonService.this);
                        }
                    }
                    // For edge and motion together, both preferences are cleared only if at least
                    // one was on and the server is not running. In every non-running case the
                    // server is then stopped.
                    if (DeviceUtils.hasEdgeSensor()) {
                        if ((PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) && isServerRunning(HomeButtonService.this, context)) {
                            applyAssistServices();
                        } else {
                            if ((PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) && !isServerRunning(HomeButtonService.this, context)) {
                                PrefUtils.putBoolean("pref_edge_enabled", false);
                                PrefUtils.putBoolean("pref_motion_enabled", false);
                                BroadcastHelper b = BroadcastHelper.getInstance(context);
                                Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                                b.sendBroadcast(screenoffIntent);
                            }
                            stopScreenOffServer(HomeButtonService.this);
                        }
                    }
                    if (DeviceUtils.hasAssistKey()) {
                        if (PrefUtils.getBoolean("pref_assist_enabled") && isServerRunning(HomeButtonService.this, context)) {
                            applyAssistServices();
                            // Only the assist-key block returns early. The earlier blocks fall
                            // through, so one broadcast can run several of these checks.
                            return;
                        } else if ((PrefUtils.getBoolean("pref_assist_enabled") && !isServerRunning(HomeButtonService.this, context))) {
                            PrefUtils.putBoolean("pref_assist_enabled", false);

                            BroadcastHelper b = BroadcastHelper.getInstance(context);
                            Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                            b.sendBroadcast(screenoffIntent);
                        }
                        stopScreenOffServer(HomeButtonService.this);
                    }

                } else if (action.equals("homebutton.intent.action.SCREENOFF_RESTART")) {
                    // Waits 3000 ms on a new Handler bound to the thread receiving the broadcast,
                    // then calls reapplyScreenoff.
                    new Handler().postDelayed(() -> reapplyScreenoff(), 3000L);

                } else if (action.equals("screenoff_lp_changed")) {
                    // Turning the preference on starts the key controller. Turning it off stops
                    // the controller only on Android 8 (O) or later and only when
                    // hasVolumeKeyPermission is true.
                    if (PrefUtils.getBoolean("pref_screenoff_lp")) {
                        startKeyController(HomeButtonService.this, context);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (HomeButtonService.hasVolumeKeyPermission((Context) getServiceReference().get())) {
                                HomeButtonService.getKeyController().stop();
                            }
                        }
                    }

                } else if (action.equals("bixby_accessibility_changed")) {
                    // Follows the current "pref_bixby_accessibility" value each time, enabling or
                    // disabling that handling.
                    if (PrefUtils.getBoolean("pref_bixby_accessibility")) {

                        enableBixbyAccessibility(HomeButtonService.this);
                    } else {

                        disableBixbyAccessibility(HomeButtonService.this);
                    }

                } else if (action.equals("homebutton.intent.action.RESTART")) {
                    // Restart sequence: build the activity Intent, arm an alarm and exit the
                    // process. The alarm is what launches the activity again after the process is
                    // gone.
                    Intent i;
                    try {
                        i = new Intent(context, SettingsActivity.class);
                    } catch (Exception e) {
                        try {
                            // This fallback is used only if the plain Intent constructor throws.
                            // It builds a component from the package name plus "a.c" for one
                            // manufacturer on N and N_MR1, and otherwise retries the plain Intent;
                            // if that fails, the restart is abandoned.
                            if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                i = new Intent();
                                String packageName = getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                                String desiredClassName = SettingsActivity.class.getPackage().getName() + "a.c";
                                i.setComponent(new ComponentName(packageName, desiredClassName));
                            } else {
                                i = new Intent(context, SettingsActivity.class);
                            }
                        } catch (Exception ex) {
                            return;
                        }
                    }

                    try {
                        // A random request code and FLAG_CANCEL_CURRENT keep an earlier
                        // PendingIntent from being reused. FLAG_IMMUTABLE is required for
                        // PendingIntents on Android 12 and later.
                        PendingIntent pendingIntent = PendingIntent.getActivity
                                (context, UUID.randomUUID().hashCode(), i,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                                | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // A one-shot RTC alarm fires 500 ms ahead. System.exit runs only if
                        // creating the PendingIntent and setting the alarm both succeeded, so any
                        // failure leaves the process running.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, pendingIntent);
                        System.exit(0);
                    } catch (Exception ignored) {
                    }

                } else if (action.equals("notification_changed")) {
                    boolean result = PrefUtils.getBoolean("pref_show_notification");
                    // Passes the current "pref_show_notification" value to updateNotification, so
                    // it can be shown or removed.
                    updateNotification(context, result);
                } else if (action.equals("pocket_detection_changed")) {
                    // Enabling looks up the proximity sensor and registers the service at
                    // SENSOR_DELAY_FASTEST. Disabling unregisters only when both the manager and
                    // the sensor are set, then clears both, so a later enable starts from a fresh
                    // lookup.
                    if (PrefUtils.getBoolean("pref_pocket_detection")) {
                        setSensorManager((SensorManager) HomeButtonService.this.getSystemService(Context.SENSOR_SERVICE));
                        setProximitySensor(getSensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY));
                        getSensorManager().registerListener((SensorEventListener) getServiceReference().get(), getProximitySensor(), SensorManager.SENSOR_DELAY_FASTEST);
                    } else {
                        if (getSensorManager() != null && getProximitySensor() != null) {
                            getSensorManager().unregisterListener((SensorEventListener) getServiceReference().get());
                        }
                        setSensorManager((SensorManager) null);
                        setProximitySensor((Sensor) null);
                    }

                } else if (action.equals("stay_in_app_changed")) {
                    // Reads the "edge_stay_in_app" key, which has no "pref_" prefix, unlike the
                    // other keys here.
                    setStayInApp(PrefUtils.getBoolean("edge_stay_in_app"));
                }
            }
        };
        keyListener = new KeyControllerListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {
                // Only system-generated or long-press key events are handled
                int flags = event.getFlags();
                // The test is equality, not a bit test. An event carrying both FLAG_FROM_SYSTEM
                // and FLAG_LONG_PRESS, or any extra flag, equals neither value and is dropped.
                if (flags != KeyEvent.FLAG_FROM_SYSTEM && flags != KeyEvent.FLAG_LONG_PRESS) {
                    return;
                }
                // Acts only when screen-off long press is on, isServiceRunning and isEnabled are
                // both false, temporary disable and no-root screen-off are off, and the action is
                // a key down. repeatCount of 0 or 1 admits the first press and the first repeat.
                if (PrefUtils.getBoolean("pref_screenoff_lp") && !isServiceRunning() && !PrefUtils.getBoolean("pref_temp_disable") && !isEnabled()
                        && !PrefUtils.getBoolean("pref_screenoff_noroot") && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 1) {
                    int keyCode = event.getKeyCode();
                    // If the key is not VOLUME_UP, the condition holds only for VOLUME_DOWN with
                    // its feature enabled and a non-DEFAULT long press. VOLUME_UP checks its own
                    // pair of preferences. A DEFAULT long press therefore never reaches
                    // handleLongPress from here.
                    if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
                            ? keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && PrefUtils.getBoolean("pref_voldown_enabled")
                            && !PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT")
                            : PrefUtils.getBoolean("pref_volup_enabled")
                            && !PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        handleLongPress(HomeButtonService.this, keyCode);
                    }
                }
            }
        };
        // Method-reference lambdas stored in final fields, so the same listener objects can be
        // added and later removed.
        binderReceivedListener = () -> onBinderReceived();
        binderDeadListener = () -> onBinderDead();
        shizukuConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                className.getClassName();
                // Only a live binder, where pingBinder returns true, is wrapped by asInterface and
                // stored. A dead or null binder leaves the stored service as it was.
                if (service != null && service.pingBinder()) {
                    setShizukuService(HomeButtonService.this, ShizukuAidlInterface.ShizukuAidlStub.asInterface(service));
                    try {
                        if (PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff")) {
                            // Starts screen-off 800 ms after connecting, on a Handler bound to the
                            // thread that delivers onServiceConnected.
                            new Handler().postDelayed(this::startScreenOff, 800L);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.getStackTraceString(ex);
                    }
                } else {
                    className.toString();
                }
            }

            // Does nothing on disconnect, so the stored Shizuku interface stays set after the
            // connection drops.
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

            private void startScreenOff() {
                startScreenOffService(HomeButtonService.this);
            }
        };
        // Names ShizukuProcessService in this package as the user-service component. Every option
        // is filled in before the object is stored in the final field, so the field never holds a
        // partly set-up object.
        ConnectionCallback serviceArgs = new ConnectionCallback(new ComponentName("flar2.homebutton", ShizukuProcessService.class.getName()));
        serviceArgs.daemon = false;
        serviceArgs.tag = "service";
        serviceArgs.debug = false;
        serviceArgs.version = 335;
        callbackListener = serviceArgs;
    }

}
