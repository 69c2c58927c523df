/*
 * Intercepts hardware key events and, for each event, either consumes it (returns true) or passes
 * it on to the system through super.onKeyEvent. The keys covered are home, back, menu/recents, the
 * volume keys, camera, headset hook, mute, key code 1082 and any codes in customKeyCodes. Each
 * event passes through a fixed order of gates: global disable, key-capture mode, the filter of
 * handled keys, the swap and orientation settings, the suspended and held states, then per-key
 * haptic feedback. A key down arms a delayed long-press runnable on longPressHandler, and any
 * later key event cancels it. A key up is checked in turn for a long press already handled, a
 * double tap timed against lastKeyEvent, and a single tap that runs at once or is deferred on
 * doubleTapHandler. KillProcessTask calls killBackgroundProcesses twice, 100 ms apart, on a
 * background thread.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;
import flar2.homebutton.control.MessageController;
import flar2.homebutton.control.ServerController;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;
import java.util.HashSet;

/**
 * Most state lives in static fields, so every instance of the service sees the same values, while
 * the handlers and timing fields are per instance. The base AccessibilityService.onKeyEvent
 * returns false, so each super.onKeyEvent return in this class lets the key reach the system
 * unchanged.
 */
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener,
        ServerController.KeyEventListener, MessageController.ServiceCallback {
    /**
     * Recomputed on every key event that passes the early filters. It is true only when
     * pref_swap_vol_orientation holds and the display rotation is 1 or 2 (ROTATION_90 or
     * ROTATION_180). While it is true, volume keys are consumed and sent to adjustVolume. Rotation
     * 3 (ROTATION_270) leaves it false.
     */
    private static boolean lockedState;
    /**
     * Refreshed from pref_media_stream on every event. When set, it makes the volume keys go to
     * adjustVolume in the same way as lockedState.
     */
    private static boolean mediaStreamActive;
    /**
     * Checked only after the button-sound toast, the TV service-info step and the lockedState
     * refresh, so those still run for a suspended key. Volatile so that a write from another
     * thread is seen by the next key event.
     */
    private static volatile boolean suspended;
    /**
     * Key codes are stored as decimal strings, which is why every lookup builds "" + keyCode. A
     * code found here is handled like a built-in button, using preferences named after the code
     * plus _enabled, _single_tap, _double_tap, _long_press and _vibrate.
     */
    private static HashSet<String> customKeyCodes;
    private static Vibrator vibrator;
    private static SettingsStore prefs;
    private static ScreenEventReceiver screenReceiver;
    /**
     * Read only on a HOME key up when pref_homescreen_off holds; its value is not set in the key
     * handling.
     */
    private static boolean onHomeScreen;
    /**
     * Cleared every time the long-press runnable is armed on a key down. On the matching key up,
     * if it is set, the release runs no tap logic at all. It is consumed, or passed on when
     * altButtonMethod is set or when bbKeyboardEnabled is set for a key other than HOME.
     */
    private static boolean longPressHandled;
    private static boolean stateFlag;
    private static Handler mainHandler;
    /**
     * Starts true. A HOME key up is handled as a tap only while this is true; with it false, the
     * HOME release falls through to the final pass-through.
     */
    private static boolean screenOn = true;
    /**
     * When true, no single tap is deferred on doubleTapHandler. The release then runs its action
     * at once, or falls through the switch to the checks written for later keys.
     */
    private static volatile boolean doubleTapDisabled = false;
    /**
     * While true, every event that gets past the early filters is passed to the system and
     * re-posts delayedHomeTask 1500 ms out. The task therefore runs only after 1.5 s with no
     * further key event.
     */
    private static volatile boolean keyHeld = false;
    /**
     * These flags are only read during key handling. They decide whether a down with a DEFAULT
     * long press is consumed or passed on, whether a release after a long press is passed on, and
     * whether the swap setting swallows downs.
     */
    private static boolean homeBackIntercepted = false;
    private static boolean homeIntercepted = false;
    private static boolean asusDevice = false;
    private static boolean backLongPressBlocked = false;
    private static boolean bluetoothToggled = false;
    private static boolean autoBrightness = false;
    private static boolean bbKeyboardEnabled = false;
    private static boolean bbKeyboardBlock = false;
    private static boolean retainFlag = false;
    private static boolean altButtonMethod = false;
    /**
     * Holds the keyHeld value from the previous event. Once keyHeld has just turned false, key ups
     * pass straight to the system until a key down reaches the assignment and clears it.
     */
    private static volatile boolean clickSoundPending;
    private static Runnable pendingRunnable;
    /**
     * Posted on mainHandler with a 1500 ms delay and removed again on every event while keyHeld is
     * set.
     */
    private static Runnable delayedHomeTask;
    private static int doubleTapCount;
    /**
     * Used together with adminComponent: the power key is sent without root only when
     * adminComponent is an active device admin.
     */
    private DevicePolicyManager devicePolicyManager;
    private AudioManager audioManager;
    private ComponentName adminComponent;
    private long lastEventTime2;
    /**
     * Written at the start of every event, before any filter, so passed-through keys update it
     * too.
     */
    private volatile int lastKeyCode;
    /**
     * Holds the deferred singleTapRunnable. A second release within pref_doubletap_delay removes
     * it, so only the double-tap action runs for that pair of taps.
     */
    private Handler doubleTapHandler;
    /**
     * The previous key up that reached tap handling; the double-tap test subtracts its event time
     * from the current one. It is null before the first such release, and the NullPointerException
     * catch then treats the release as no double tap.
     */
    private KeyEvent lastKeyEvent;
    /**
     * Carries the long-press runnable, which is armed on a key down and removed at the start of
     * every key event.
     */
    private Handler longPressHandler;
    /**
     * Set at the start of every event and again just before most long-press arms, so it always
     * names the most recent key.
     */
    private volatile int pendingKeyCode;
    private Intent pendingIntent;
    /**
     * Two-step state for pref_homescreen_off. The first single HOME tap on the home screen sets it
     * and runs the home action; the next single tap sends the power key and clears it. A detected
     * double tap of HOME also clears it.
     */
    private volatile boolean homePressed = false;
    /**
     * Reset at the start of each event. It is set only on a key up that falls within
     * pref_doubletap_delay of the previous counted release, unless a volume key's double tap is
     * NO_ACTION.
     */
    private volatile boolean doubleTapDetected = false;

    /**
     * Holds the package name and context from construction. It fetches the ActivityManager in
     * onPreExecute, so it must be started with execute. Calling doInBackground directly would
     * leave activityManager null.
     */
    private static class KillProcessTask extends AsyncTask {
        private ActivityManager activityManager;
        private Context context;
        private String packageName;

        private KillProcessTask(Context context, String str) {
            this.context = context;
            this.packageName = str;
        }

        /**
         * The loop runs exactly twice (i starts at 2, then 1), sleeping 100 ms after each kill. An
         * interrupt during a sleep is swallowed, so the remaining kill still runs. It always
         * returns null.
         */
        protected Void killProcesses(Object[] objArr) {
            int i = 2;
            while (i > 0) {
                int i2 = i - 1;
                this.activityManager.killBackgroundProcesses(this.packageName);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException unused) {
                }
                i = i2;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return killProcesses(objArr);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the thread that calls execute, before the background work starts, so the
            // manager is in place when killProcesses runs.
            this.activityManager = (ActivityManager) this.context.getSystemService("activity");
            super.onPreExecute();
        }
    }

    /**
     * An exception anywhere in the body lands in the outer catch, which clears longPressHandled
     * and lets the event through. A failed event therefore cannot leave a later release swallowed
     * as a long press.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent keyEvent) {
        try {
            int action = keyEvent.getAction();
            int keyCode = keyEvent.getKeyCode();
            // Cleared first so that a value from an earlier release never leaks into this event's
            // tap decision.
            doubleTapDetected = false;
            try {
                // Every key event, down or up, cancels a pending long-press runnable. For example,
                // with pref_longpress_delay at 500 ms, a down at 0 ms and an up at 300 ms removes
                // the runnable before it fires, so no long press happens. If longPressHandler is
                // not set up yet, the exception passes the event through.
                longPressHandler.removeCallbacks(volumeRepeatRunnable);
            } catch (Exception unused) {
                return super.onKeyEvent(keyEvent);
            }
            // The pref_temp_disable setting switches off all handling, key capture included,
            // before any state below is touched.
            if (prefs.c("pref_temp_disable")) {
                return super.onKeyEvent(keyEvent);
            }
            this.pendingKeyCode = keyCode;
            doubleTapCount = 0;
            this.lastKeyCode = keyCode;
            // Key capture mode: report the pressed key instead of handling it
            if (prefs.c("pref_custom_listen")) {
                // On a TV device, BACK passes to the system even while capturing; every other key
                // is reported and consumed.
                if (DeviceUtils.isTvDevice(this) && keyCode == 4) {
                    return super.onKeyEvent(keyEvent);
                }
                LocalBroadcastManager broadcastManager;
                Intent intent;
                // Volume up and down (24, 25), headset hook (79), 1082 and already registered
                // custom codes are reported with EXISTS=true. HOME (3) is reported with no EXISTS
                // extra at all.
                if (keyCode != 24 && keyCode != 25 && keyCode != 79 && keyCode != 1082
                        && !customKeyCodes.contains("" + keyCode)) {
                    if (keyCode == 3) {
                        broadcastManager = LocalBroadcastManager.getInstance(this);
                        intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode);
                    } else if ((keyCode != 187 && keyCode != 82)
                            || (!KeyCharacterMap.deviceHasKey(187) && !KeyCharacterMap.deviceHasKey(82))) {
                        // All remaining branches send EXISTS=false, except BACK on a device whose
                        // key map has code 4. For example, code 187 on a device reporting neither
                        // 82 nor 187, with MainApp ready, takes the else branch with EXISTS=false.
                        if ((keyCode != 187 && (keyCode != 82 || DeviceUtils.isTvDevice(this)))
                                || KeyCharacterMap.deviceHasKey(187) || KeyCharacterMap.deviceHasKey(82)
                                || !MainApp.isReady()) {
                            if (keyCode == 4 && KeyCharacterMap.deviceHasKey(4)) {
                                broadcastManager = LocalBroadcastManager.getInstance(this);
                                intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", true);
                            } else if (keyCode == 4 && !KeyCharacterMap.deviceHasKey(4) && MainApp.isReady()) {
                                broadcastManager = LocalBroadcastManager.getInstance(this);
                                intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false);
                            } else {
                                broadcastManager = LocalBroadcastManager.getInstance(this);
                                intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false);
                            }
                        } else {
                            broadcastManager = LocalBroadcastManager.getInstance(this);
                            intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false);
                        }
                    } else {
                        broadcastManager = LocalBroadcastManager.getInstance(this);
                        intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", true);
                    }
                } else {
                    broadcastManager = LocalBroadcastManager.getInstance(this);
                    intent = new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", true);
                }
                // Both the down and the up of a press are broadcast, so one physical press sends
                // two broadcasts. Each event is consumed, so the key has no normal effect while
                // capturing.
                broadcastManager.sendBroadcast(intent);
                return true;
            }
            // Keys outside the handled set go straight to the system. Code 1082 also goes straight
            // through whenever pref_root holds.
            if ((keyCode != 3 && keyCode != 4 && keyCode != 187 && keyCode != 82 && keyCode != 27 && keyCode != 164
                    && keyCode != 24 && keyCode != 25 && keyCode != 79 && keyCode != 1082
                    && !customKeyCodes.contains("" + keyCode))
                    || (keyCode == 1082 && prefs.c("pref_root"))) {
                return super.onKeyEvent(keyEvent);
            }
            // Runs on every key down of a handled key when pref_button_sound holds, before the
            // suspended check.
            if (prefs.c("pref_button_sound") && action == 0) {
                scheduleToast(this);
            }
            // On a TV device at API 26 and above, each volume event calls
            // configureServiceInfo(true) and posts its own call to configureServiceInfo(false) 500
            // ms later. Back-to-back events therefore queue several resets.
            if ((keyCode == 24 || keyCode == 25) && DeviceUtils.isTvDevice(this) && Build.VERSION.SDK_INT >= 26) {
                configureServiceInfo(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ButtonAccessibilityService.this.configureServiceInfo(false);
                    }
                }, 500L);
            }
            // pref_swap_backrecents exchanges back and recents. Downs are swallowed (only code 187
            // when asusDevice is set, none when autoBrightness is set). On key up, BACK performs
            // GLOBAL_ACTION_RECENTS (3) and codes 82 and 187 perform GLOBAL_ACTION_BACK (1).
            if (prefs.c("pref_swap_backrecents")) {
                if (action != 1) {
                    if (asusDevice && keyCode == 187) {
                        return true;
                    }
                    if (!autoBrightness && !asusDevice && (keyCode == 187 || keyCode == 82 || keyCode == 4)) {
                        return true;
                    }
                } else if (keyCode == 4) {
                    performGlobalAction(3);
                    return true;
                } else if (keyCode == 82 || keyCode == 187) {
                    performGlobalAction(1);
                    return true;
                }
            }
            if (prefs.c("pref_swap_vol_orientation")) {
                Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
                // For example, a display turned 90 degrees gives rotation 1, which sets
                // lockedState. Portrait (0) and 270 degrees (3) clear it.
                lockedState = defaultDisplay.getRotation() == 1 || defaultDisplay.getRotation() == 2;
            } else {
                lockedState = false;
            }
            if (prefs.c("pref_media_stream")) {
                mediaStreamActive = true;
            } else {
                mediaStreamActive = false;
            }
            if (suspended) {
                return super.onKeyEvent(keyEvent);
            }
            if (action == 1 && !keyHeld && clickSoundPending) {
                return super.onKeyEvent(keyEvent);
            }
            // Sampled here, after the check above, so the next event can tell that the held state
            // has just ended.
            clickSoundPending = keyHeld;
            if (keyHeld) {
                mainHandler.removeCallbacks(delayedHomeTask);
                // Each event pushes the task back by the full delay. For example, events at 0 ms
                // and 1000 ms make it run at 2500 ms.
                mainHandler.postDelayed(delayedHomeTask, 1500L);
                return super.onKeyEvent(keyEvent);
            }
            // With bbKeyboardBlock set, only custom codes go to the system; built-in buttons are
            // still handled below.
            if (bbKeyboardBlock && customKeyCodes.contains("" + keyCode)) {
                return super.onKeyEvent(keyEvent);
            }
            switch (keyCode) {
                case 24:
                    // In screen-off-only mode, a volume key is remapped only through lockedState
                    // or mediaStreamActive. Otherwise it is passed to the system, skipping every
                    // later step, except for the notification-access case below.
                    if (prefs.c("pref_screenoff") && prefs.c("pref_volup_screenoff_only")) {
                        if (lockedState || mediaStreamActive) {
                            if (action == 0) {
                                adjustVolume(true);
                            }
                            return true;
                        }
                        // The up key continues below only when the ringer is silent (mode 0),
                        // pref_voldown_enabled holds, the API level is 23 to 27, and notification
                        // policy access is missing. The user is then sent to the access settings
                        // and handling goes on; every other case passes the key through.
                        if (this.audioManager.getRingerMode() != 0 || !prefs.c("pref_voldown_enabled")) {
                            return super.onKeyEvent(keyEvent);
                        }
                        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
                        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 27 || notificationManager.isNotificationPolicyAccessGranted()) {
                            return super.onKeyEvent(keyEvent);
                        }
                        Toast.makeText(this, R.string.notification_permission, 0).show();
                        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which an activity start from a
                        // service context needs.
                        startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS").addFlags(268435456));
                    }
                    break;
                case 25:
                    if (prefs.c("pref_screenoff") && prefs.c("pref_voldown_screenoff_only")) {
                        if (lockedState || mediaStreamActive) {
                            if (action == 0) {
                                adjustVolume(false);
                            }
                            return true;
                        }
                        return super.onKeyEvent(keyEvent);
                    }
                    break;
                default:
                    break;
            }
            // When pref_zello_ptt holds, both volume keys call sendPttBroadcast(true) on down and
            // sendPttBroadcast(false) on any other action. Both events are consumed, so no later
            // mapping applies to them.
            if (prefs.c("pref_zello_ptt")) {
                switch (keyCode) {
                    case 24:
                        if (action == 0) {
                            sendPttBroadcast(true);
                        } else {
                            sendPttBroadcast(false);
                        }
                        return true;
                    case 25:
                        if (action == 0) {
                            sendPttBroadcast(true);
                        } else {
                            sendPttBroadcast(false);
                        }
                        return true;
                    default:
                        break;
                }
            }
            // Feedback step shared by all keys: on a key down whose single-tap action is not
            // NO_ACTION, handleKeyCode receives the key's _vibrate value. A key whose _enabled
            // flag is off gets only this feedback and is passed on.
            if (customKeyCodes.contains("" + keyCode)) {
                if (!prefs.c(keyCode + "_enabled")) {
                    if (action == 0 && !prefs.b(keyCode + "_single_tap").contains("NO_ACTION")) {
                        handleKeyCode(prefs.d(keyCode + "_vibrate"));
                    }
                    return super.onKeyEvent(keyEvent);
                }
                if (action == 0 && !prefs.b(keyCode + "_single_tap").contains("NO_ACTION")) {
                    handleKeyCode(prefs.d(keyCode + "_vibrate"));
                }
            } else {
                switch (keyCode) {
                    case 3:
                        // HOME is handled here only while the keyguard is not locked. On the lock
                        // screen it skips feedback and goes straight to the down and up logic
                        // below.
                        if (!isKeyguardLocked(this)) {
                            if (!prefs.c("pref_home_enabled") && !prefs.c("pref_homescreen_off")) {
                                // When both home settings are off, homeIntercepted or
                                // homeBackIntercepted suppresses the feedback, but the key still
                                // goes to the system.
                                if (action == 0 && !prefs.b("pref_home_single_tap").contains("NO_ACTION") && !homeBackIntercepted && !homeIntercepted) {
                                    handleKeyCode(prefs.d("pref_home_vibrate"));
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            if (action == 0 && !prefs.b("pref_home_single_tap").contains("NO_ACTION") && !homeBackIntercepted) {
                                handleKeyCode(prefs.d("pref_home_vibrate"));
                            }
                        }
                        break;
                    case 4:
                        if (!prefs.c("pref_back_enabled")) {
                            if (action == 0 && !prefs.b("pref_back_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_back_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_back_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_back_vibrate"));
                        }
                        // With autoBrightness set and a BACK long press other than DEFAULT,
                        // blinkButtonLight runs on every BACK down.
                        if (autoBrightness && !prefs.b("pref_back_long_press").contains("DEFAULT") && action == 0) {
                            blinkButtonLight();
                        }
                        break;
                    case 24:
                        if (!prefs.c("pref_volup_enabled")) {
                            if (action == 0 && !prefs.b("pref_volup_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_vol_vibrate"));
                            }
                            // Even with pref_volup_enabled off, lockedState or mediaStreamActive
                            // take over the key. The down calls adjustVolume(true) and arms the
                            // long-press runnable, and both down and up are consumed.
                            if (lockedState) {
                                if (action == 0) {
                                    adjustVolume(true);
                                    longPressHandled = false;
                                    this.pendingKeyCode = keyCode;
                                    try {
                                        longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                return true;
                            }
                            if (mediaStreamActive) {
                                if (action == 0) {
                                    adjustVolume(true);
                                    longPressHandled = false;
                                    this.pendingKeyCode = keyCode;
                                    try {
                                        longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                return true;
                            }
                            // The condition reads pref_voldown_enabled for the up key. When it
                            // holds and the ringer is silent, adjustVolume(true) runs on both down
                            // and up and the event is consumed. The exception is API 23 to 27
                            // without notification policy access, where the settings screen opens
                            // instead.
                            if (this.audioManager.getRingerMode() == 0 && prefs.c("pref_voldown_enabled")) {
                                NotificationManager notificationManager2 = (NotificationManager) getSystemService("notification");
                                if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 27 && !notificationManager2.isNotificationPolicyAccessGranted()) {
                                    Toast.makeText(this, R.string.notification_permission, 0).show();
                                    startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS").addFlags(268435456));
                                    break;
                                }
                                adjustVolume(true);
                                return true;
                            }
                            // Any other press with the setting off is passed on after
                            // scheduleLongPressReset.
                            scheduleLongPressReset();
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_volup_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_vol_vibrate"));
                        }
                        break;
                    case 25:
                        if (!prefs.c("pref_voldown_enabled")) {
                            if (action == 0 && !prefs.b("pref_voldown_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_vol_vibrate"));
                            }
                            // Same takeover as for volume up, with adjustVolume(false). There is
                            // no silent-ringer branch for this key.
                            if (lockedState) {
                                if (action == 0) {
                                    adjustVolume(false);
                                    longPressHandled = false;
                                    this.pendingKeyCode = keyCode;
                                    try {
                                        longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                return true;
                            }
                            if (mediaStreamActive) {
                                if (action == 0) {
                                    adjustVolume(false);
                                    longPressHandled = false;
                                    this.pendingKeyCode = keyCode;
                                    try {
                                        longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                return true;
                            }
                            // With neither takeover active, the key goes to the system after
                            // scheduleLongPressReset.
                            scheduleLongPressReset();
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_voldown_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_vol_vibrate"));
                        }
                        break;
                    case 27:
                        // Camera, headset hook, mute and 1082 share one pattern: feedback on down,
                        // then pass through when their _enabled flag is off.
                        if (!prefs.c("pref_cam_enabled")) {
                            if (action == 0 && !prefs.b("pref_cam_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_cam_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_cam_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_cam_vibrate"));
                        }
                        break;
                    case 79:
                        if (!prefs.c("pref_headsethook_enabled")) {
                            if (action == 0 && !prefs.b("pref_headsethook_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_headsethook_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_headsethook_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_headsethook_vibrate"));
                        }
                        break;
                    // Menu (82) and app switch (187) share the pref_recents_* settings here and in
                    // the long-press step.
                    case 82:
                    case 187:
                        if (!prefs.c("pref_recents_enabled")) {
                            if (action == 0 && !prefs.b("pref_recents_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_recents_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_recents_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_recents_vibrate"));
                        }
                        if (autoBrightness && !prefs.b("pref_recents_long_press").contains("DEFAULT") && action == 0) {
                            blinkButtonLight();
                        }
                        break;
                    case 164:
                        if (!prefs.c("pref_mute_enabled")) {
                            if (action == 0 && !prefs.b("pref_mute_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_mute_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_mute_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_mute_vibrate"));
                        }
                        break;
                    case 1082:
                        if (!prefs.c("pref_bixby_enabled")) {
                            if (action == 0 && !prefs.b("pref_bixby_single_tap").contains("NO_ACTION")) {
                                handleKeyCode(prefs.d("pref_bixby_vibrate"));
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        if (action == 0 && !prefs.b("pref_bixby_single_tap").contains("NO_ACTION")) {
                            handleKeyCode(prefs.d("pref_bixby_vibrate"));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Key down: arm the long press runnable
            if (action == 0) {
                try {
                    // For a custom code whose long press is DEFAULT, the runnable is still armed,
                    // but pendingKeyCode keeps the value set at the start. The down is consumed
                    // only with altButtonMethod, so the system otherwise sees it and can apply its
                    // own long press.
                    if (customKeyCodes.contains("" + keyCode)) {
                        if (prefs.b(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            longPressHandled = false;
                            try {
                                longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                            } catch (Exception unused2) {
                            }
                            if (altButtonMethod) {
                                return true;
                            }
                            return super.onKeyEvent(keyEvent);
                        }
                        longPressHandled = false;
                        this.pendingKeyCode = keyCode;
                        try {
                            longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                        } catch (Exception unused3) {
                        }
                        // For example, with bbKeyboardEnabled set and pref_bb_keyboard_bypass off,
                        // the down passes to the system while the long press stays armed.
                        if (!altButtonMethod && (!bbKeyboardEnabled || prefs.c("pref_bb_keyboard_bypass"))) {
                            return true;
                        }
                        return super.onKeyEvent(keyEvent);
                    }
                    switch (keyCode) {
                        case 3:
                            if (prefs.b("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused4) {
                                }
                                // A HOME down with a DEFAULT long press is consumed if any of
                                // these six flags is set, and otherwise reaches the system.
                                if (asusDevice || homeBackIntercepted || bluetoothToggled || homeIntercepted || altButtonMethod || bbKeyboardEnabled) {
                                    return true;
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 4:
                            if (prefs.b("pref_back_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused5) {
                                }
                                // For a DEFAULT BACK long press, the down is consumed under
                                // homeBackIntercepted, backLongPressBlocked, bluetoothToggled or
                                // altButtonMethod.
                                if (homeBackIntercepted || backLongPressBlocked || bluetoothToggled || altButtonMethod) {
                                    return true;
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 27:
                            if (prefs.b("pref_cam_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused6) {
                                }
                                // Camera, headset hook, mute and 1082 always pass a
                                // DEFAULT-long-press down to the system after arming.
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 79:
                            if (prefs.b("pref_headsethook_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused7) {
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 82:
                        case 187:
                            if (prefs.b("pref_recents_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused8) {
                                }
                                if (backLongPressBlocked || bluetoothToggled || altButtonMethod) {
                                    return true;
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 164:
                            if (prefs.b("pref_mute_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused9) {
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        case 1082:
                            if (prefs.b("pref_bixby_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                longPressHandled = false;
                                try {
                                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                                } catch (Exception unused10) {
                                }
                                return super.onKeyEvent(keyEvent);
                            }
                            break;
                        default:
                            break;
                    }
                    // Reached by any down whose long press is not DEFAULT. pendingKeyCode is
                    // recorded, the runnable is armed, and the down is always consumed, so the
                    // system never sees this press and this service must act on its release.
                    longPressHandled = false;
                    this.pendingKeyCode = keyCode;
                    try {
                        longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                        return true;
                    } catch (Exception unused11) {
                        return true;
                    }
                } catch (NullPointerException unused12) {
                    longPressHandled = false;
                    this.pendingKeyCode = keyCode;
                    longPressHandler.postDelayed(volumeRepeatRunnable, prefs.a("pref_longpress_delay"));
                    return true;
                }
            }
            // Key-up path. HOME releases are tap-handled only while screenOn; with the screen off
            // they reach the final pass-through.
            if ((action == 1 && keyCode != 3) || (action == 1 && keyCode == 3 && screenOn)) {
                // A release that ends a long press must not also count as a tap.
                if (longPressHandled) {
                    if (altButtonMethod || (bbKeyboardEnabled && keyCode != 3)) {
                        return super.onKeyEvent(keyEvent);
                    }
                    return true;
                }
                try {
                    // For example, with pref_doubletap_delay at 300, releases at 1000 and 1250 ms
                    // differ by 250 and count as a double tap, while 1000 and 1400 ms (400) do
                    // not. Only releases of the same key pair.
                    if (keyEvent.getEventTime() - this.lastKeyEvent.getEventTime() < prefs.a("pref_doubletap_delay")
                            && keyEvent.getKeyCode() == this.lastKeyEvent.getKeyCode()) {
                        doubleTapDetected = true;
                        try {
                            // Cancels the single-tap action that the first release deferred, if
                            // one was posted.
                            doubleTapHandler.removeCallbacks(singleTapRunnable);
                        } catch (Exception unused13) {
                        }
                        if (keyCode == 3) {
                            homePressed = false;
                        }
                        // A volume key whose double-tap action is NO_ACTION is never treated as a
                        // double tap, so each quick release runs its single-tap path.
                        if ((keyCode == 25 && prefs.b("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION"))
                                || (keyCode == 24 && prefs.b("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION"))) {
                            doubleTapDetected = false;
                        }
                    }
                } catch (NullPointerException unused14) {
                }
                // Stored after the comparison, so the next release measures against this one.
                // Three quick taps therefore count as two double taps.
                this.lastKeyEvent = keyEvent;
                // On the lock screen with the screen on, a HOME release is always consumed. A
                // single tap sends the power key only when pref_lockscreen_off holds and either
                // root or an active device admin is available.
                if (isKeyguardLocked(this) && screenOn && keyCode == 3) {
                    if (!doubleTapDetected && prefs.c("pref_lockscreen_off") && (prefs.c("pref_root") || this.devicePolicyManager.isAdminActive(this.adminComponent))) {
                        sendPowerKey();
                    }
                    return true;
                }
                if (prefs.c("pref_homescreen_off") && keyCode == 3 && onHomeScreen && !doubleTapDetected) {
                    // Without root or admin, the second tap is consumed while homePressed stays
                    // set, so each later single tap is swallowed the same way.
                    if (homePressed) {
                        if (prefs.c("pref_root") || this.devicePolicyManager.isAdminActive(this.adminComponent)) {
                            sendPowerKey();
                            homePressed = false;
                        }
                        return true;
                    }
                    homePressed = true;
                    // Feedback here uses pref_home_vibrate regardless of the single-tap setting.
                    // With pref_home_enabled off, the release still goes to the system after the
                    // feedback.
                    handleKeyCode(prefs.d("pref_home_vibrate"));
                    if (!prefs.c("pref_home_enabled")) {
                        return super.onKeyEvent(keyEvent);
                    }
                    if (prefs.b("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                        goHome();
                    } else {
                        dispatchKeyAction(keyCode);
                    }
                    return true;
                }
                if (doubleTapDetected) {
                    try {
                        if (customKeyCodes.contains("" + keyCode)) {
                            // With altButtonMethod, a custom code whose double tap is DEFAULT or
                            // NO_ACTION is left to the system.
                            if (altButtonMethod && (prefs.b(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b(keyCode + "_double_tap").contains("homebutton.intent.action.NO_ACTION"))) {
                                return super.onKeyEvent(keyEvent);
                            }
                            handleDoubleTap(keyCode);
                            // Under bbKeyboardEnabled, the release still reaches the system after
                            // handleDoubleTap has run.
                            if (bbKeyboardEnabled) {
                                return super.onKeyEvent(keyEvent);
                            }
                            return true;
                        }
                        if (keyCode == 3 && prefs.b("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            // A DEFAULT double tap of HOME performs GLOBAL_ACTION_HOME (2) once
                            // now and once more 300 ms later.
                            performGlobalAction(2);
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ButtonAccessibilityService.this.performGlobalAction(2);
                                    }
                                }, 300L);
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                        // On API 24 and above, a DEFAULT double tap of code 187 performs
                        // GLOBAL_ACTION_RECENTS (3). Below that, and for every other key,
                        // handleDoubleTap runs.
                        if (keyCode == 187 && Build.VERSION.SDK_INT >= 24 && prefs.b("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            performGlobalAction(3);
                            return true;
                        }
                        handleDoubleTap(keyCode);
                        return true;
                    } catch (NullPointerException unused15) {
                        // A NullPointerException during double-tap dispatch consumes the release
                        // with no action.
                        return true;
                    }
                }
                try {
                    // Wait for a possible second tap before running the single tap action
                    if (prefs.c("pref_doubletap_wait")) {
                        // A custom code is deferred only when its single tap is neither DEFAULT
                        // nor NO_ACTION and doubleTapDisabled is clear. A second release within
                        // the delay then removes singleTapRunnable and runs handleDoubleTap
                        // instead.
                        if (customKeyCodes.contains("" + keyCode)) {
                            if (!prefs.b(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")
                                    && !prefs.b(keyCode + "_single_tap").contains("homebutton.intent.action.NO_ACTION")
                                    && !doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                } catch (Exception ignored) {
                                }
                                return true;
                            }
                        } else {
                            // With double tap disabled, a key falls through to the checks of the following keys
                            switch (keyCode) {
                                case 25:
                                    // The volume keys are deferred only when a real double-tap
                                    // action is set, while camera, mute and 1082 test their
                                    // single-tap action instead.
                                    if (prefs.b("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION") || prefs.b("pref_voldown_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 24:
                                    if (prefs.b("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION") || prefs.b("pref_volup_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 27:
                                    if (prefs.b("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_cam_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 164:
                                    // A mute key with a DEFAULT single tap calls toggleMute at
                                    // once and is never deferred.
                                    if (prefs.b("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                        toggleMute();
                                        return true;
                                    }
                                    if (prefs.b("pref_mute_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 1082:
                                    if (prefs.b("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_bixby_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 79:
                                    // Code 79 ends the first chain: it breaks or returns and never
                                    // falls into HOME.
                                    if (prefs.b("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_headsethook_single_tap").contains("homebutton.intent.action.NO_ACTION") || doubleTapDisabled) {
                                        break;
                                    }
                                    try {
                                        doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                case 3:
                                    // HOME starts a second chain that runs through BACK and 187
                                    // down to 82 while doubleTapDisabled is set.
                                    if (prefs.b("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_home_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 4:
                                    if (prefs.b("pref_back_double_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_back_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 187:
                                    if (prefs.b("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT") || prefs.b("pref_recents_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                        break;
                                    }
                                    if (!doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    // fall through
                                case 82:
                                    // Code 82 is deferred only when pref_root holds, and when
                                    // reached by fall-through it is the last step of the chain.
                                    if (prefs.c("pref_root") && !doubleTapDisabled) {
                                        try {
                                            doubleTapHandler.postDelayed(singleTapRunnable, prefs.a("pref_doubletap_delay"));
                                        } catch (Exception ignored) {
                                        }
                                        return true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Immediate single-tap path, reached when nothing was deferred. A DEFAULT
                    // action either passes the release on or runs the matching platform action;
                    // anything else goes to dispatchKeyAction.
                    if (customKeyCodes.contains("" + keyCode)) {
                        if (prefs.b(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            return super.onKeyEvent(keyEvent);
                        }
                    } else {
                        switch (keyCode) {
                            case 3:
                                if (!prefs.c("pref_home_enabled")) {
                                    return super.onKeyEvent(keyEvent);
                                }
                                if (prefs.b("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    // Because the down was consumed when its long press was not
                                    // DEFAULT, HOME is carried out here through goHome rather than
                                    // by the system.
                                    goHome();
                                    return true;
                                }
                                break;
                            case 4:
                                if (prefs.b("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    // GLOBAL_ACTION_BACK (1).
                                    performGlobalAction(1);
                                    return true;
                                }
                                break;
                            case 24:
                                if (prefs.b("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    adjustVolume(true);
                                    return true;
                                }
                                break;
                            case 25:
                                if (prefs.b("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    adjustVolume(false);
                                    return true;
                                }
                                break;
                            case 27:
                                // A DEFAULT camera tap is consumed with no action taken.
                                if (prefs.b("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return true;
                                }
                                break;
                            case 79:
                                if (prefs.b("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return super.onKeyEvent(keyEvent);
                                }
                                break;
                            case 82:
                                if (prefs.b("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return super.onKeyEvent(keyEvent);
                                }
                                break;
                            case 164:
                                if (prefs.b("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    toggleMute();
                                    return true;
                                }
                                break;
                            case 187:
                                if (prefs.b("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    // GLOBAL_ACTION_RECENTS (3) for code 187, whereas code 82 with
                                    // the same setting passes the release to the system.
                                    performGlobalAction(3);
                                    return true;
                                }
                                break;
                            case 1082:
                                if (prefs.b("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return super.onKeyEvent(keyEvent);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Every non-DEFAULT single tap ends here, including keys whose single tap is
                    // NO_ACTION, with the key code passed to dispatchKeyAction.
                    dispatchKeyAction(keyCode);
                    return true;
                } catch (NullPointerException unused16) {
                    return true;
                }
            }
            // Only events that are neither a down nor a tap-handled up get here, such as HOME
            // releases with the screen off; all of them are passed on.
            if (!screenOn && action == 1 && keyCode == 3) {
                return super.onKeyEvent(keyEvent);
            }
            return super.onKeyEvent(keyEvent);
        } catch (Exception unused17) {
            // Clearing the flag stops a failed event from making the next release look like a
            // finished long press.
            longPressHandled = false;
            return super.onKeyEvent(keyEvent);
        }
    }
}
