/*
 * Intercepts hardware key presses in an accessibility service and decides for each one whether to
 * consume it, replace it with another action, or let the system deliver it. Preferences are read
 * through PrefUtils on every event, so a settings change applies from the next press. A key down
 * cancels any pending long-press runnable and arms it again on longPressHandler. A release is
 * tested in turn for a finished long press, a double tap against the previous release, the
 * lock-screen and home-screen home modes, and finally a single tap that runs at once or waits on
 * handler for the double-tap window. Public static flags such as held, suspended, dimmed and
 * altButtonMethod are only read here and steer these branches.
 */
package flar2.homebutton;
import app.LineListener;
import app.LogLineListener;
import app.BroadcastHelper;
import app.PrefUtils;
import app.ColorUtils;
import app.ServiceState;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_APP_SWITCH;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_CAMERA;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_HEADSETHOOK;
import static android.view.KeyEvent.KEYCODE_HOME;
import static android.view.KeyEvent.KEYCODE_MENU;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_MUTE;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;

/**
 * Most state is public static, so other parts of the program can change behaviour without a
 * reference to the instance. onKeyEvent reads those flags on every event, so a change takes effect
 * at the next key press. Instance fields hold the two handlers and the timing state for taps.
 */
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener
{
    /**
     * Despite its name, this holds key codes as decimal strings, and every lookup builds the
     * string with "" + keyCode. A key whose code is 200 is found as "200", and its settings live
     * under names such as "200_enabled" and "200_single_tap". It must be non-null before key
     * events arrive, otherwise lookups throw and the catch blocks decide the outcome.
     */
    public static HashSet<String> allowedPackages;
    public static String keyLabel = "";
    public static final Handler mainHandler = new Handler();
    /**
     * Runs homeResetTask and is used only while held is true. If it is null at that point, the
     * event reaches the outer catch, which passes it to the system.
     */
    public static Handler mainHandler2;
    /**
     * Each key event that arrives while held is true posts this on mainHandler2 with a 1500 ms
     * delay. The pending copy is removed first, so it runs 1.5 s after the last such event rather
     * than after the first.
     */
    public static final Runnable homeResetTask = ()-> clearLongPressPending();
    /**
     * Cast to HomeButtonService wherever a global action is performed. If it is unset or its
     * referent is gone, get() yields null, and the catch that surrounds the call decides whether
     * the event is consumed or passed.
     */
    public static WeakReference serviceRef;
    public static ServiceState serviceState;
    /**
     * Cleared whenever a long-press timer is armed, and in the outer catch. If it is still true at
     * key up, the release is treated as the end of a long press and no tap logic runs.
     */
    public static boolean isLongPress;
    /**
     * Recomputed from pref_media_stream at every event that passes the key filter; while true, the
     * volume keys are handled here instead of by the system.
     */
    public static boolean isDoubleClickPending;
    /**
     * Recomputed at every event: true when pref_swap_vol_orientation is on and the default display
     * is rotated 90 or 180 degrees. While true, the volume keys go through adjustVolume instead of
     * the system.
     */
    public static boolean isTriggered;
    /**
     * Gates only home releases: a home key up with this false is passed to the system before any
     * long-press, double-tap or single-tap handling.
     */
    public static boolean enabled = true;
    /**
     * Read only here: it holds back the pass-through of back and recents downs that have a DEFAULT
     * long press, while dimmed2 does the same for home.
     */
    public static boolean dimmed;
    public static boolean dimmed2;
    /**
     * While true, more downs are consumed at the long-press stage, and assigned keys without a
     * custom double tap let a double-tap release through.
     */
    public static boolean altButtonMethod;
    /**
     * Combined with pref_alt_blackberry and pref_bb_keyboard_bypass to decide whether assigned
     * keys are consumed or passed at the down, at a long-press release and at a double tap.
     */
    public static boolean blackBerryBypass;
    public static boolean accessibilityGranted;
    /**
     * While true, deferred single taps are not posted, and for built-in keys the switch falls
     * through into the next key's case.
     */
    public static volatile boolean isAssistantShown;
    public static boolean cameraFallback;
    /**
     * Read at every event; while true, every supported key is passed through and homeResetTask is
     * rescheduled.
     */
    public static volatile boolean held;
    /**
     * Remembers held from the last event that reached the update. This lets the release of a press
     * made while held also pass through, even if held has been cleared since.
     */
    public static volatile boolean isWakeLocked;
    public static boolean flashlightEnabled;
    public static boolean busy;
    /**
     * While true, key codes outside the listed literals are replaced by the hardware scan code at
     * the top of onKeyEvent.
     */
    public static boolean assistActive;
    public static boolean holdActive;
    /**
     * While true, every supported key goes straight to the system after the swap, orientation and
     * media-stream steps have run.
     */
    public static volatile boolean suspended;
    /**
     * One-shot latch set by the key-assignment listener. Outside listen mode, the first event to
     * reach its check clears it and is consumed.
     */
    public static boolean doubleTapEnabled;
    /**
     * While true, keys in allowedPackages are passed through before any of their configured
     * handling runs.
     */
    public static boolean passCustomKeys;
    /**
     * Set to 0 on every key down and to 100 on every other action.
     */
    public static int pressCount = 0;
    /**
     * Carries singleTapRunnable. A single tap posted here with pref_doubletap_delay is removed
     * when a second release arrives inside that window.
     */
    public Handler handler;
    /**
     * Carries longPressRunnable. Every event removes it first, so it runs only if the key stays
     * down for the whole pref_longpress_delay with no other key event in between.
     */
    public Handler longPressHandler;
    /**
     * Queried for the ringer mode when deciding whether a volume-up press goes to the system or
     * needs notification-policy access.
     */
    public AudioManager audioManager2;
    /**
     * The previous release that reached double-tap detection, null until the first one; double
     * taps are measured against its event time.
     */
    public KeyEvent lastKeyEvent;
    /**
     * Overwritten with the current key code at the start of each event, and again wherever a
     * long-press timer is armed.
     */
    public volatile int pressCount2;
    public volatile int clickCount2;
    public boolean accessibilityReady;
    public ShizukuAidlInterface shizukuService;
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    /**
     * Two-release latch for the home key while pref_homescreen_off and cameraFallback are on. The
     * first release sets it, the second runs b3() and clears it, and a detected double tap also
     * clears it.
     */
    public volatile boolean homePending = false;
    /**
     * Reset at the start of every event and set only by double-tap detection, so it always
     * describes the current release.
     */
    public volatile boolean doubleTapFlag = false;

    /**
     * Posted on handler with pref_doubletap_delay when a single tap must wait to see whether a
     * double tap follows; it is removed when a double tap is detected.
     */
    public final Runnable singleTapRunnable;

    /**
     * Posted on longPressHandler at key down with pref_longpress_delay, and removed at the start
     * of every event. With a 500 ms delay, a release 300 ms after the down removes it before it
     * runs; holding for 600 ms with no other key event lets it run.
     */
    public final Runnable longPressRunnable;

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        try {
            int keyAction = event.getAction();
            int keyCode = event.getKeyCode();
            // By precedence this reads keyCode == 0 || (assistActive && not listed). A zero key
            // code always switches to the scan code, and while assistActive so does any code
            // outside the listed literals. From here on the scan code is used for every match,
            // including allowedPackages lookups and preference names.
            if (keyCode == 0 || assistActive && keyCode != 24 && keyCode != 25 && keyCode != 79 && keyCode != 3 && keyCode != 4 && keyCode != 91 && keyCode != 312 && keyCode != 27 && keyCode != 1082) {
                keyCode = event.getScanCode();
            }
            // Cleared first, so a flag left by an earlier event cannot make this one look like a
            // double tap.
            doubleTapFlag = false;
            try {
                // Every event, down or up, cancels a pending long press, so releasing early or
                // pressing another key stops it. If longPressHandler is not ready yet, the event
                // is passed through untouched.
                longPressHandler.removeCallbacks(longPressRunnable);
            } catch (Exception e) {
                return super.onKeyEvent(event);
            }

            // A temporary disable passes every event through, but the long-press cancel above has
            // already happened.
            if (PrefUtils.getBoolean("pref_temp_disable")) {
                return super.onKeyEvent(event);
            }

            // Both counters record the code of the latest event before any branch can return.
            pressCount2 = keyCode;
            if (keyAction == ACTION_DOWN) {
                pressCount = 0;
            } else {
                pressCount = 100;
            }

            clickCount2 = keyCode;

            // While a key is being assigned, report every press to the settings screen
            if (PrefUtils.getBoolean("pref_custom_listen")) {
                // In listen mode no key action runs: each event, down and up alike, is reported by
                // broadcast, and the return value only decides whether the system also sees it.
                // Keys matching this list are reported with EXISTS true.
                if (keyCode == KEYCODE_VOLUME_UP
                        || keyCode == KEYCODE_VOLUME_DOWN
                        || keyCode == KEYCODE_HEADSETHOOK
                        || keyCode == 1082
                        || allowedPackages.contains("" + keyCode)) {
                    BroadcastHelper.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", true));
                    // The check is for the string "4", not for this key: while that entry is
                    // present, every key matched above is also passed to the system.
                    if (allowedPackages.contains("4") )
                        return super.onKeyEvent(event);
                    else
                        return true;
                } else if (keyCode == KEYCODE_HOME) {
                    // Home is reported without the EXISTS extra and then consumed at the shared
                    // return below.
                    BroadcastHelper.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode));
                } else if ((keyCode != KEYCODE_APP_SWITCH && (keyCode != KEYCODE_MENU || accessibilityReady)) ||
                        (!HomeButtonApplication.isActive() && PrefUtils.getBoolean("pref_brp"))) {
                    // The outer branch is taken for any key that is not app-switch, and not menu
                    // unless accessibilityReady is set, or for any key when the application is
                    // inactive and pref_brp is on. Within it, back is reported and consumed at the
                    // shared return, unless pref_brp is on while the application is inactive.
                    if (keyCode == KEYCODE_BACK && (HomeButtonApplication.isActive() || !PrefUtils.getBoolean("pref_brp"))) {
                        BroadcastHelper.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                    } else {
                        // Every other key reaching here is reported, consumed, and sets
                        // doubleTapEnabled, so one more event is swallowed once listening ends.
                        BroadcastHelper.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                        doubleTapEnabled = true;
                        return true;
                    }
                } else {
                    // App-switch, and menu before accessibilityReady is set, are reported and
                    // consumed.
                    BroadcastHelper.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                }
                return true;
            }

            // Reached only outside listen mode; consumes exactly one event and clears the latch.
            if (doubleTapEnabled) {
                doubleTapEnabled = false;
                return true;
            }

            // Any key outside the supported set goes straight to the system. The last clause also
            // passes key 1082 while pref_root is on, even though 1082 is in the set.
            if (!(keyCode == KEYCODE_HOME
                    || keyCode == KEYCODE_BACK
                    || keyCode == KEYCODE_APP_SWITCH
                    || keyCode == KEYCODE_MENU
                    || keyCode == KEYCODE_CAMERA
                    || keyCode == KEYCODE_VOLUME_MUTE
                    || keyCode == KEYCODE_VOLUME_UP
                    || keyCode == KEYCODE_VOLUME_DOWN
                    || keyCode == KEYCODE_HEADSETHOOK
                    || keyCode == 1082
                    || allowedPackages.contains("" + keyCode))
                    || keyCode == 1082 && PrefUtils.getBoolean("pref_root")) {
                return super.onKeyEvent(event);
            }

            // u3() runs once per press, on the down only.
            if (PrefUtils.getBoolean("pref_button_sound")) {
                if (keyAction == ACTION_DOWN) {
                    u3();
                }
            }
            // With back and recents swapped, the remapped action runs on the release and that
            // release is consumed.
            if (PrefUtils.getBoolean("pref_swap_backrecents")) {
                if (keyAction == ACTION_UP) {
                    if (keyCode == KEYCODE_BACK) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                        return true;
                    } else if (keyCode == KEYCODE_APP_SWITCH || keyCode == KEYCODE_MENU) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        return true;
                    }
                } else {
                    // On the down, app-switch is swallowed when accessibilityGranted is set, and
                    // app-switch, menu and back are swallowed when neither holdActive nor
                    // accessibilityGranted is set. Otherwise the down continues, so a long press
                    // can still be armed.
                    if (accessibilityGranted && keyCode == KEYCODE_APP_SWITCH) {
                        return true;
                    }
                    if (!holdActive && !accessibilityGranted && (keyCode == KEYCODE_APP_SWITCH || keyCode == KEYCODE_MENU || keyCode == KEYCODE_BACK)) {
                        return true;
                    }
                }
            }
            if (PrefUtils.getBoolean("pref_swap_vol_orientation")) {
                // Rotation is read from the default display on each event, so turning the device
                // between presses takes effect at the next one.
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                isTriggered = display.getRotation() == Surface.ROTATION_90
                        || display.getRotation() == Surface.ROTATION_180;
            } else {
                isTriggered = false;
            }
            if (PrefUtils.getBoolean("pref_media_stream")) {
                isDoubleClickPending = true;
            } else {
                isDoubleClickPending = false;
            }
            // These pass-through checks come after the flag updates above, so isTriggered and
            // isDoubleClickPending stay current even while suspended.
            if (suspended) {
                return super.onKeyEvent(event);
            }
            // Example: held is true on the down, which sets isWakeLocked. If held is cleared
            // before the release, this check passes the release through and returns before
            // isWakeLocked is updated, so it stays true until a later event reaches the update.
            if (keyAction == ACTION_UP && !held && isWakeLocked) {
                return super.onKeyEvent(event);
            }
            isWakeLocked = held;
            if (held) {
                // Removing before posting keeps a single pending reset, 1500 ms after the latest
                // held event.
                mainHandler2.removeCallbacks(homeResetTask);
                mainHandler2.postDelayed(homeResetTask, 1500L);
                return super.onKeyEvent(event);
            }
            if (passCustomKeys && allowedPackages.contains("" + keyCode)) {
                return super.onKeyEvent(event);
            }
            // For volume up with pref_volup_screenoff_only, rotation or media-stream mode consumes
            // both down and up and changes the volume on the down only; otherwise the ringer and
            // policy checks decide.
            if (keyCode == KEYCODE_VOLUME_UP) {
                if (PrefUtils.getBoolean("pref_volup_screenoff_only")) {
                    if (isTriggered || isDoubleClickPending) {
                        if (keyAction == ACTION_DOWN) {
                            adjustVolume(true);
                        }
                        return true;
                    } else if (audioManager2.getRingerMode() != AudioManager.RINGER_MODE_SILENT || !PrefUtils.getBoolean("pref_voldown_enabled") || PrefUtils.getBoolean("pref_dnd_disable")) {
                        return super.onKeyEvent(event);
                    } else {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Outside SDK 23 to 27, or when hasNotificationPolicyAccess reports true,
                        // the system handles the key.
                        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 27 || ColorUtils.hasNotificationPolicyAccess(notificationManager)) {
                            return super.onKeyEvent(event);
                        } else {
                            // Without access, the user is sent to the notification policy
                            // settings. FLAG_ACTIVITY_NEW_TASK is needed because a service has no
                            // task of its own. The method then carries on below instead of
                            // returning.
                            showMessage(getString(R.string.notification_permission));
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } else if (keyCode == KEYCODE_VOLUME_DOWN && PrefUtils.getBoolean("pref_voldown_screenoff_only")) {
                if (isTriggered || isDoubleClickPending) {
                    if (keyAction == ACTION_DOWN) {
                        adjustVolume(false);
                    }
                    return true;
                } else {
                    return super.onKeyEvent(event);
                }
            }
            // Push-to-talk: the down sends true and every other action sends false. The vibration
            // runs on both, so one press vibrates twice, and both events are consumed.
            if (PrefUtils.getBoolean("pref_zello_ptt")) {
                if (keyCode == KEYCODE_VOLUME_UP) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                    return true;
                } else if (keyCode == KEYCODE_VOLUME_DOWN) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                    return true;
                }
            }
            // The same push-to-talk handling for the camera key, using pref_cam_vibrate.
            if (PrefUtils.getBoolean("pref_cam_zello_ptt")) {
                if (keyCode == KEYCODE_CAMERA) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrate(PrefUtils.getInt("pref_cam_vibrate"));
                    return true;
                }
            }
            // Per-key push-to-talk for assigned keys, switched on by the "<code>_zello" preference
            // and using "<code>_vibrate".
            if (allowedPackages.contains("" + keyCode) && PrefUtils.getBoolean(keyCode + "_zello")) {
                if (keyAction == ACTION_DOWN) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                vibrate(PrefUtils.getInt(keyCode + "_vibrate"));
                return true;
            }

            // Vibrate on key down and pass through keys whose handling is disabled
            if (allowedPackages.contains("" + keyCode)) {
                // An enabled key continues to the long-press and tap logic below. contains() is a
                // substring test, so any stored value with NO_ACTION in it suppresses the
                // vibration.
                if (PrefUtils.getBoolean(keyCode + "_enabled")) {
                    if (keyAction == ACTION_DOWN) {
                        if (!PrefUtils.getString(keyCode + "_single_tap").contains("NO_ACTION")) {
                            vibrate(PrefUtils.getInt(keyCode + "_vibrate"));
                        }
                    }
                } else {
                    if (keyAction == ACTION_DOWN) {
                        if (!PrefUtils.getString(keyCode + "_single_tap").contains("NO_ACTION")) {
                            vibrate(PrefUtils.getInt(keyCode + "_vibrate"));
                        }
                    }
                    return super.onKeyEvent(event);
                }
            } else {
                // For built-in keys, each case vibrates on the down unless its single tap is
                // NO_ACTION, and hands the event to the system here when its enable preference is
                // off.
                switch (keyCode) {
                    case KEYCODE_HOME:
                        // With the keyguard locked, the home key skips this block and is handled
                        // later by the lock-screen branch.
                        if (!isKeyguardLocked(this)) {
                            // Home counts as enabled when either pref_home_enabled or
                            // pref_homescreen_off is set. flashlightEnabled suppresses its
                            // vibration in both states, and dimmed2 also does while home is
                            // disabled.
                            if (PrefUtils.getBoolean("pref_home_enabled") || PrefUtils.getBoolean("pref_homescreen_off")) {
                                if (keyAction == ACTION_DOWN) {
                                    if (!PrefUtils.getString("pref_home_single_tap").contains("NO_ACTION")) {
                                        if (!flashlightEnabled) {
                                            vibrate(PrefUtils.getInt("pref_home_vibrate"));
                                        }
                                    }
                                }
                            } else {
                                if (keyAction == ACTION_DOWN) {
                                    if (!PrefUtils.getString("pref_home_single_tap").contains("NO_ACTION")) {
                                        if (!flashlightEnabled && !dimmed2) {
                                            vibrate(PrefUtils.getInt("pref_home_vibrate"));
                                        }
                                    }
                                }
                                return super.onKeyEvent(event);
                            }
                        }
                        break;
                    case KEYCODE_APP_SWITCH:
                        if (!PrefUtils.getBoolean("pref_recents_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            // B3() is called on the down only while holdActive is set and the
                            // recents long press is not DEFAULT; the down then continues to the
                            // timer code below.
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_recents_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        B3();
                                    }
                                }
                            }
                        }
                        break;
                    case KEYCODE_BACK:
                        if (!PrefUtils.getBoolean("pref_back_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_back_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_back_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_back_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_back_vibrate"));
                                }
                            }
                            // Back follows the same pattern as app-switch, using its own
                            // preferences.
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_back_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        B3();
                                    }
                                }
                            }
                        }
                        break;
                    // Menu shares every recents preference with app-switch.
                    case KEYCODE_MENU:
                        if (!PrefUtils.getBoolean("pref_recents_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_recents_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        B3();
                                    }
                                }
                            }
                        }
                        break;
                    case KEYCODE_CAMERA:
                        if (!PrefUtils.getBoolean("pref_cam_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_cam_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_cam_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_cam_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_cam_vibrate"));
                                }
                            }
                        }
                        break;
                    case KEYCODE_HEADSETHOOK:
                        if (!PrefUtils.getBoolean("pref_headsethook_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_headsethook_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_headsethook_vibrate"));
                                }
                            }
                        }
                        break;
                    // Key 1082 is matched as a bare number and uses the pref_bixby_* preferences.
                    case 1082: {
                        if (!PrefUtils.getBoolean("pref_bixby_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_bixby_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_bixby_vibrate"));
                                }
                            }
                        }
                    }
                    break;
                    case KEYCODE_VOLUME_MUTE: {
                        if (!PrefUtils.getBoolean("pref_mute_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_mute_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_mute_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_mute_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_mute_vibrate"));
                                }
                            }
                        }
                    }
                    break;
                    case KEYCODE_VOLUME_UP:
                        // With pref_volup_enabled off, volume up is still intercepted in rotation
                        // or media-stream mode. The volume changes on the down, a long-press timer
                        // is armed with pressCount2 set, and both down and up are consumed.
                        if (!PrefUtils.getBoolean("pref_volup_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                            if (isTriggered) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(true);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (isDoubleClickPending) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(true);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (audioManager2.getRingerMode() != AudioManager.RINGER_MODE_SILENT || !PrefUtils.getBoolean("pref_voldown_enabled") || PrefUtils.getBoolean("pref_dnd_disable")) {
                                scheduleLongPress();
                                return super.onKeyEvent(event);
                            } else {
                                // With a silent ringer, the key is consumed after
                                // adjustVolume(true) when policy access is not an issue. Without
                                // access the settings screen opens, and the switch breaks to the
                                // timer code below.
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 27 || ColorUtils.hasNotificationPolicyAccess(notificationManager)) {
                                    adjustVolume(true);
                                    return true;
                                } else {
                                    showMessage(getString(R.string.notification_permission));
                                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // An enabled volume up only vibrates here; its action is chosen by the
                            // tap logic further down.
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                        }
                        break;
                    case KEYCODE_VOLUME_DOWN:
                        // Volume down mirrors volume up, without the ringer and policy checks.
                        if (!PrefUtils.getBoolean("pref_voldown_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                            if (isTriggered) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(false);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (isDoubleClickPending) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(false);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else {
                                scheduleLongPress();
                                return super.onKeyEvent(event);
                            }
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                                    vibrate(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Key down: arm the long-press timer
            if (keyAction == ACTION_DOWN) {
                try {
                    if (allowedPackages.contains("" + keyCode)) {
                        // When single tap, double tap and long press of an assigned key are all
                        // DEFAULT, nothing is configured, so the key goes to the system without a
                        // timer.
                        if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT") && PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT") && PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            return super.onKeyEvent(event);
                        } else if (PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            isLongPress = false;
                            try {
                                longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                            } catch (Exception ignored) {
                            }
                            // With pref_alt_blackberry, a key whose double tap is DEFAULT or
                            // NO_ACTION has nothing to wait for, so its single tap runs on the
                            // down and the down is consumed.
                            if (blackBerryBypass) {
                                if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    if (PrefUtils.getString(keyCode + "_double_tap").contains("DEFAULT") || PrefUtils.getString(keyCode + "_double_tap").contains("NO_ACTION")) {
                                        handleSingleTap(keyCode);
                                    }
                                    return true;
                                }
                                return super.onKeyEvent(event);
                            }
                            // altButtonMethod consumes the down; every other case lets the system
                            // see it.
                            if (altButtonMethod) {
                                return true;
                            }
                            return super.onKeyEvent(event);
                        } else {
                            // For a custom long press, the timer is armed the same way, and the
                            // BlackBerry and alternate-method rules below decide whether the down
                            // is consumed or passed.
                            isLongPress = false;
                            pressCount2 = keyCode;
                            try {
                                longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                            } catch (Exception ignored) {
                            }
                            // pref_bb_keyboard_bypass skips the BlackBerry rule and falls through
                            // to the altButtonMethod test.
                            if (blackBerryBypass && !PrefUtils.getBoolean("pref_bb_keyboard_bypass")) {
                                if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    return true;
                                }
                                return super.onKeyEvent(event);
                            }
                            if (altButtonMethod) {
                                // Under altButtonMethod a DEFAULT single tap still reaches the
                                // system, while any custom single tap consumes the down.
                                if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return super.onKeyEvent(event);
                                }
                                return true;
                            }
                            return super.onKeyEvent(event);
                        }

                    } else {
                        // A built-in key whose long press is DEFAULT arms the timer and passes the
                        // down through unless one of the listed state flags is set. A key with a
                        // custom long press skips its case and is consumed after arming below.
                        switch (keyCode) {
                            case KEYCODE_HOME:
                                if (PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Home is passed only when accessibilityGranted,
                                    // flashlightEnabled, busy, dimmed2, altButtonMethod and
                                    // blackBerryBypass are all false; any one of them consumes the
                                    // down.
                                    return !accessibilityGranted && !flashlightEnabled && !busy && !dimmed2 && !altButtonMethod
                                            && !blackBerryBypass ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_BACK:
                                if (PrefUtils.getString("pref_back_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Back uses a different flag set: flashlightEnabled, dimmed,
                                    // busy and altButtonMethod.
                                    return !flashlightEnabled && !dimmed && !busy && !altButtonMethod
                                            ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_MENU:
                            case KEYCODE_APP_SWITCH:
                                if (PrefUtils.getString("pref_recents_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Menu and app-switch share the recents preference and are
                                    // held back only by dimmed, busy or altButtonMethod.
                                    return !dimmed && !busy && !altButtonMethod ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_CAMERA:
                                if (PrefUtils.getString("pref_cam_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case KEYCODE_HEADSETHOOK:
                                if (PrefUtils.getString("pref_headsethook_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case KEYCODE_VOLUME_MUTE:
                                if (PrefUtils.getString("pref_mute_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            default:
                                break;
                        }
                        // Reached for a custom long press on a built-in key. Volume up and down
                        // have no case, so their downs always end here. The timer is armed and the
                        // down is consumed, so the system never sees it.
                        isLongPress = false;
                        pressCount2 = keyCode;
                        try {
                            longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                } catch (NullPointerException e) {
                    isLongPress = false;
                    pressCount2 = keyCode;
                    longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                    return true;
                }
            }
            // Only releases continue past this point: any action other than ACTION_UP, and a home
            // release while enabled is false, are passed to the system.
            if (!((keyAction == ACTION_UP && keyCode != KEYCODE_HOME) || (keyAction == ACTION_UP && (keyCode == KEYCODE_HOME && enabled)))) {
                if (!enabled && keyAction == ACTION_UP && keyCode == KEYCODE_HOME) {
                    return super.onKeyEvent(event);
                } else {
                    return super.onKeyEvent(event);
                }
            }

            // Key up after a long press has fired
            if (isLongPress) {
                // After a long press the release is normally consumed, so no tap action follows.
                // Under BlackBerry bypass, keys other than home are consumed only with
                // pref_alt_blackberry, and assigned keys pass their release to the system.
                // isLongPress stays set until the next armed down.
                if (blackBerryBypass && keyCode != KEYCODE_HOME) {
                    if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                        return true;
                    }
                    return super.onKeyEvent(event);
                } else if (altButtonMethod) {
                    return true;
                } else {
                    if (allowedPackages.contains("" + keyCode))
                        return super.onKeyEvent(event);
                    else
                        return true;
                }
            }

            // A second key up within the double-tap delay counts as a double tap
            try {
                // Times come from KeyEvent.getEventTime() in milliseconds, and lastKeyEvent may be
                // any key's earlier release. With a 300 ms delay, releases at 10,000 and 10,250 ms
                // give 250 < 300, which is a double tap. The first release ever has no
                // lastKeyEvent, so the NullPointerException is ignored and the release is treated
                // as a single tap.
                if ((event.getEventTime() - lastKeyEvent.getEventTime()) < PrefUtils.getLong("pref_doubletap_delay")) {
                    doubleTapFlag = true;
                    try {
                        // Cancels the single tap that the first release posted, so only the
                        // double-tap action runs.
                        handler.removeCallbacks(singleTapRunnable);
                    } catch (Exception ignored) {
                    }
                    if (keyCode == KEYCODE_HOME) {
                        // Clears the home two-release latch, so the second tap of the pair is not
                        // also read as its second release.
                        homePending = false;
                    }

                    // For a volume key whose double tap is NO_ACTION, the flag is dropped again,
                    // so a quick second press is handled as another single tap.
                    if (keyCode == KEYCODE_VOLUME_DOWN && PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                        doubleTapFlag = false;
                    } else if (keyCode == KEYCODE_VOLUME_UP && PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                        doubleTapFlag = false;
                    }
                }
            } catch (NullPointerException ignored) {
            }

            // Stored after the comparison, so each release is compared with the one before it.
            // Three releases at 0, 200 and 400 ms with a 300 ms delay give two double taps.
            lastKeyEvent = event;
            // On the lock screen the home release is always consumed. b3() runs only for a single
            // tap with pref_lockscreen_off on and either pref_root or an active device admin.
            if (isKeyguardLocked(this) && enabled && keyCode == KEYCODE_HOME) {
                if (!doubleTapFlag && PrefUtils.getBoolean("pref_lockscreen_off")
                        && (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent))) {
                    b3();
                }
                return true;
            }
            // In home-screen two-release mode, the first release arms homePending, vibrates and
            // runs the single tap (lockScreen for DEFAULT), and the next release runs b3().
            if (PrefUtils.getBoolean("pref_homescreen_off") && keyCode == KEYCODE_HOME
                    && cameraFallback && !doubleTapFlag) {
                // If neither root nor device admin is available, homePending stays set, and every
                // later home release is consumed here until a double tap clears it.
                if (homePending) {
                    if (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent)) {
                        b3();
                        homePending = false;
                    }
                    return true;
                }
                homePending = true;
                vibrate(PrefUtils.getInt("pref_home_vibrate"));
                // homePending is already set before this pass-through, so the next home release
                // still takes the branch above.
                if (!PrefUtils.getBoolean("pref_home_enabled")) {
                    return super.onKeyEvent(event);
                }
                if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                    lockScreen();
                } else {
                    handleSingleTap(keyCode);
                }
                return true;
            }

            // A double tap on a built-in key never reaches the system: it runs a default global
            // action or dispatchDoubleTap and is consumed.
            if (doubleTapFlag) {
                try {
                    if (!allowedPackages.contains("" + keyCode)) {
                        // A DEFAULT home double tap goes home and then calls pressBack() 300 ms
                        // later on the main looper.
                        if (keyCode == KEYCODE_HOME && PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_HOME);
                            try {
                                new Handler(getMainLooper()).postDelayed(() -> pressBack(), 300L);
                            } catch (Exception ignored) {
                            }
                            return true;
                        } else if (keyCode == KEYCODE_APP_SWITCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
                            return true;
                        }
                        dispatchDoubleTap(keyCode);
                        return true;
                    }
                    // An assigned key under altButtonMethod with no custom double tap lets the
                    // release through.
                    if (altButtonMethod && (PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT")
                            || PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.NO_ACTION"))) {
                        return super.onKeyEvent(event);
                    }
                    dispatchDoubleTap(keyCode);
                    // After dispatchDoubleTap the release is consumed, unless blackBerryBypass is
                    // on without pref_alt_blackberry; in that case it goes to the system below.
                    if (!blackBerryBypass) {
                        return true;
                    }
                    if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    return true;
                }
                try {
                    // The pass-through itself is wrapped, so a NullPointerException there still
                    // ends with the release consumed.
                    return super.onKeyEvent(event);
                } catch (NullPointerException e) {
                    return true;
                }
            }

            try {
                // Wait for a possible second tap before running the single-tap action
                if (PrefUtils.getBoolean("pref_doubletap_wait")) {
                    if (allowedPackages.contains("" + keyCode)) {
                        // For an assigned key with a DEFAULT single tap but a custom double tap or
                        // long press, the key itself is re-sent through sendKeyViaInputMethod when
                        // checkSelfPermission returns 0. The code then continues to the immediate
                        // single-tap check, which passes the release to the system.
                        if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            if (PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT")
                                    && PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            if (ColorUtils.checkSelfPermission((Context) serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") == 0) {
                                // When Build.MODEL contains "SHIELD", gamepad A is re-sent as
                                // ENTER, B as BACK, and other keys as they are. On other devices
                                // nothing is re-sent under blackBerryBypass.
                                if (Build.MODEL.contains("SHIELD")) {
                                    if (keyCode == KEYCODE_BUTTON_A) {
                                        sendKeyViaInputMethod(KEYCODE_ENTER);
                                    } else if (keyCode == KEYCODE_BUTTON_B) {
                                        sendKeyViaInputMethod(KEYCODE_BACK);
                                    } else
                                        sendKeyViaInputMethod(keyCode);
                                } else if (!blackBerryBypass)
                                    sendKeyViaInputMethod(keyCode);
                            }
                        } else if (!PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.NO_ACTION")
                                && !isAssistantShown) {
                            try {
                                // When both double tap and long press are DEFAULT or NO_ACTION
                                // nothing is posted, which matches the down that already ran
                                // handleSingleTap under this mode.
                                if (blackBerryBypass && PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    if (!PrefUtils.getString(keyCode + "_double_tap").contains("DEFAULT")
                                            && !PrefUtils.getString(keyCode + "_double_tap").contains("NO_ACTION")) {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } else if (!(PrefUtils.getString(keyCode + "_long_press").contains("DEFAULT")
                                            || PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION"))) {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    }
                                } else {
                                    handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                }
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    } else {
                        // Cases fall through to the next key's checks on purpose
                        switch (keyCode) {
                            // Each case defers the single tap only when its own key has a custom
                            // action, and a break goes to the immediate single-tap code below.
                            // While isAssistantShown is set, the case falls into the next key's
                            // checks, which read that other key's preferences.
                            case KEYCODE_VOLUME_DOWN:
                                // Volume, home, back and recents look at their double-tap setting:
                                // without a custom double tap there is nothing to wait for.
                                if (PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_VOLUME_UP:
                                if (PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_CAMERA:
                                // Camera, mute, 1082 and headset hook test their single-tap
                                // setting instead.
                                if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_VOLUME_MUTE:
                                // A DEFAULT mute single tap runs h3() at once and consumes the
                                // release.
                                if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    h3();
                                    return true;
                                }
                                if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_HEADSETHOOK:
                                // Headset hook folds isAssistantShown into its break condition, so
                                // the fall-through chain stops here and never reaches the home
                                // case.
                                if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || isAssistantShown) {
                                    break;
                                }
                                try {
                                    handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {
                                }
                                return true;
                            case KEYCODE_HOME:
                                if (PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_BACK:
                                if (PrefUtils.getString("pref_back_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_back_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_APP_SWITCH:
                                if (PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_MENU:
                                // Menu defers only while pref_root is on; otherwise it breaks to
                                // the immediate path.
                                if (PrefUtils.getBoolean("pref_root") && !isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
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

                // On the immediate single-tap path, DEFAULT actions are performed or passed to the
                // system; anything else, including NO_ACTION, reaches handleSingleTap below.
                if (allowedPackages.contains("" + keyCode)) {
                    if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT"))
                        return super.onKeyEvent(event);
                } else {
                    switch (keyCode) {
                        case KEYCODE_HOME:
                            // A disabled home passes its release, and a DEFAULT home single tap
                            // calls lockScreen().
                            if (!PrefUtils.getBoolean("pref_home_enabled")) {
                                return super.onKeyEvent(event);
                            } else if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                lockScreen();
                                return true;
                            }
                            break;
                        case KEYCODE_APP_SWITCH:
                            if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
                                return true;
                            }
                            break;
                        // Menu, 1082 and headset hook with DEFAULT go to the system, while camera
                        // with DEFAULT is consumed without any action.
                        case KEYCODE_MENU:
                            if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_BACK:
                            if (PrefUtils.getString("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_BACK);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_UP:
                            if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                adjustVolume(true);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_DOWN:
                            if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                adjustVolume(false);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_MUTE:
                            if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                h3();
                                return true;
                            }
                            break;
                        case 1082:
                            if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_HEADSETHOOK:
                            if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_CAMERA:
                            if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return true;
                            }
                    }
                }
                // Runs for every case that did not return above. A NullPointerException anywhere
                // in this block is ignored, and the release is still consumed.
                handleSingleTap(keyCode);
            } catch (NullPointerException ignored) {
            }
            return true;
        } catch (Exception e) {
            // Clearing isLongPress stops a half-finished press from swallowing the next release.
            isLongPress = false;
            return super.onKeyEvent(event);
        }
    }

}
