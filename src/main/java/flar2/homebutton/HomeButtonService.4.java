/*
 * Turns hardware keys, fingerprint swipes and shortcut intents into device actions such as
 * toggling Wi-Fi, Do Not Disturb or the ringer, stepping screen brightness, sending media keys,
 * launching shortcuts and running double-tap actions. Most actions read boolean preferences
 * through PrefUtils to choose between a root shell command, a Shizuku binder call or the public
 * framework API, then report the outcome through showMessage. Static fields carry state shared
 * with other code: a weak reference to the running service, press flags, and label sets that stay
 * null until loadMoreOptionsLabels and loadVolumeHiddenLabels fill them. Most methods catch and
 * drop exceptions, so a failed action leaves the accessibility service running instead of ending
 * it.
 */
package flar2.homebutton;
import app.ActionCallbacks;
import app.ActionHandler;
import app.ConnectionCallback;
import app.DeviceUtils;
import app.FeatureState;
import app.LineListener;
import app.LogLineListener;
import app.PrefUtils;
import app.ShellCommand;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Being abstract, the class does not have to implement the line, log-line and sensor listener
 * callbacks itself; a concrete subclass supplies them.
 */
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class, so that thread must have a looper when the class is loaded.
     */
    public static final Handler mainHandler = new Handler();
    /**
     * clickActiveWindowRoot reads the service through this reference rather than through this; if
     * it is unset or has been cleared, the NullPointerException is caught there and nothing is
     * clicked.
     */
    public static WeakReference serviceRef;
    public static boolean active;
    /**
     * Holds key codes as decimal strings, for example "1082". handleDoubleTap looks a code up here
     * first, and a listed key runs its own per-key preference instead of the built-in double-tap
     * action.
     */
    public static HashSet allowedPackages;
    /**
     * Filled by loadVolumeHiddenLabels with label text, not package names; it stays null until
     * that method runs.
     */
    public static HashSet blockedApps;
    /**
     * Filled by loadMoreOptionsLabels, which replaces the whole set on each call, so a reference
     * held from an earlier call keeps the older set.
     */
    public static HashSet clickableDescriptions;
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean held;
    public static FeatureState helper;
    /**
     * triggerHomeAction checks this flag first, and a long press takes precedence over the admin
     * or API-level path.
     */
    public static boolean isLongPress;
    /**
     * Volatile for the same cross-thread visibility as held.
     */
    public static volatile Runnable pendingRunnable;
    public static int counter = 0;
    public final Handler handler2;
    public final ConnectionCallback callbackListener;
    public AudioManager audioManager2;
    /**
     * Passed as the flags argument to adjustStreamVolume when toggleSilentMode silences the ringer
     * below API 23.
     */
    public int buttonMode = 3;
    /**
     * triggerHomeAction passes this component and devicePolicyManager to isAdminActive, so both
     * must be set before a short press or the exception is swallowed and nothing happens.
     */
    public ComponentName adminComponent;
    public ShizukuAidlInterface shizuku;

    public DevicePolicyManager devicePolicyManager;

    public boolean fingerprintSupported;
    public android.accessibilityservice.FingerprintGestureController fingerprintController;
    /**
     * Kept in a field so that the instance registered when the feature is enabled is the same one
     * unregistered when it is disabled.
     */
    public android.accessibilityservice.FingerprintGestureController.FingerprintGestureCallback fingerprintCallback;

    public final synchronized native void K3();

    public final synchronized native void L3();

    public final native void M3();

    /**
     * Toggles Wi-Fi through root, Shizuku or the WifiManager, depending on the preferences.
     */
    public final void toggleWifi() {
        try {
            String message;
            // The root path runs only on API 29 and later; below that, pref_root is ignored and
            // control falls through to the Shizuku or WifiManager branch.
            if (Build.VERSION.SDK_INT >= 29 && PrefUtils.getBoolean("pref_root")) {
                // The current state is read once and the opposite svc command is issued, so every
                // call flips the radio from whatever state it was in.
                if (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("svc wifi enable");
                    message = getString(R.string.wifi_enabled);
                } else {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("svc wifi disable");
                    message = getString(R.string.wifi_disabled);
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                try {
                    String status;
                    if (wifiManager.isWifiEnabled()) {
                        shizuku.runCommand("svc wifi disable");
                        status = getString(R.string.wifi_disabled);
                    } else {
                        shizuku.runCommand("svc wifi enable");
                        status = getString(R.string.wifi_enabled);
                    }
                    // The Shizuku branch shows its own status and returns, so the shared
                    // showMessage below does not run a second time for it.
                    showMessage(status);
                    return;
                } catch (Exception e) {
                    // A failed binder call, for example when shizuku is null or the server is not
                    // running, sets the error text, which then falls through to the shared
                    // showMessage.
                    message = getString(R.string.shizuku_error);
                }
            } else {
                // Without root or Shizuku this uses WifiManager.setWifiEnabled, and the message is
                // chosen from the state read before the call.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    message = getString(R.string.wifi_enabled);
                } else {
                    wifiManager.setWifiEnabled(false);
                    message = getString(R.string.wifi_disabled);
                }
            }
            showMessage(message);
        } catch (Exception e) {
            // Any failure in any branch, such as a missing system service or a shell error, ends
            // in the same not_available message.
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * active is not written here, so repeated calls keep sending the same value until other code
     * updates it.
     */
    public final void toggleActive() {
        try {
            if (active) {
                sendPttBroadcast(false);
            } else {
                sendPttBroadcast(true);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    public final void dispatchMediaKey(KeyEvent event) {
        // audioManager2 must be set before any key is sent; sendKeyPress routes both its down and
        // up events through here.
        audioManager2.dispatchMediaKeyEvent(event);
    }

    /**
     * Adjusts the user's ringer mode.
     */
    public final void toggleSilentMode() {
        NotificationManager dndManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without notification policy access on API 23 and later, the method opens the grant
        // screen and returns without changing anything, so the user has to press again after
        // granting access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !dndManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // NONE, ALARMS and PRIORITY all count as Do Not Disturb being on, and in that case
                // the else branch restores ALL. From any other filter, pref_dnd_option chooses the
                // new filter: 0 gives NONE, 1 gives ALARMS, 2 gives PRIORITY, and any other value
                // leaves the filter unchanged. For example, with option 1 and filter ALL, one
                // press sets ALARMS and the next press restores ALL.
                if (dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE &&
                        dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALARMS &&
                        dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                    switch (PrefUtils.getInt("pref_dnd_option")) {
                        case 0:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                            break;
                        case 1:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                            break;
                        case 2:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                            break;
                    }
                } else {
                    dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }
            } else {
                // silent
                if (audioManager2.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager2.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } else {
                    audioManager2.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    // After silencing, the system stream is also lowered one step, using
                    // buttonMode as the flags.
                    audioManager2.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_LOWER, buttonMode);
                }
            }
        } catch (Exception e) {
            // setInterruptionFilter throws a SecurityException if policy access was revoked after
            // the check above, so the grant screen is opened here as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Copies the pref_light_selection value into the system setting "button_key_light". Writing
     * system settings needs write-settings permission, and a refused write is dropped without
     * notice.
     */
    public final void setKeyLight() {
        try {
            android.provider.Settings.System.putInt(getContentResolver(),
                    "button_key_light", PrefUtils.getIntValue("pref_light_selection"));
        } catch (Exception ignored) {
        }
    }

    /**
     * On a long press, ensureInputAccess is posted to the main looper 300 ms later instead of
     * being run at once.
     */
    public final void triggerHomeAction() {
        try {

            if (isLongPress) {

                new Handler(getMainLooper()).postDelayed(() -> {
                    HomeButtonService.this.ensureInputAccess();
                }, 300);

            } else if (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28) {
                b3();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the configuration and drops any failure, so callers can change the service info
     * without handling exceptions.
     */
    public final void setServiceInfoSafely(AccessibilityServiceInfo serviceInfo) {
        try {
            this.setServiceInfo(serviceInfo);
        } catch (Exception ignored) {
        }
    }

    /**
     * callbackListener is removed only when ActionCallbacks reports version 10 or later. Any
     * Throwable is printed rather than rethrown, so a missing or older library does not stop the
     * caller.
     */
    public final void refreshAppState() {
        try {
            if (ActionCallbacks.getVersion() >= 10) {
                ActionCallbacks.removeListener(callbackListener);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            t.toString();
        }
    }

    /**
     * Applies the service info and turns off the volume key preferences.
     *
     * @param info the service info to apply
     */
    public final void disableVolumeKeyService(AccessibilityServiceInfo info) {
        try {
            // setServiceInfo runs first, so if it throws, the four volume-key preferences keep
            // their old values because the catch skips the writes.
            this.setServiceInfo(info);
            PrefUtils.putBoolean("pref_volup_enabled", false);
            PrefUtils.putBoolean("pref_voldown_enabled", false);
            PrefUtils.putBoolean("pref_swap_vol_orientation", false);
            PrefUtils.putBoolean("pref_media_stream", false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a PendingIntent, allowing a background activity start on Android 14+.
     *
     * @param pi the intent to send
     * @throws PendingIntent.CanceledException
     */
    public final void sendPendingIntent(PendingIntent pi) throws PendingIntent.CanceledException {
        // On API 34 and later, the background-activity-start mode is passed in an options bundle;
        // earlier versions send without options. CanceledException is left for the caller to
        // handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            activityOptions.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            Bundle bundle = activityOptions.toBundle();
            pi.send(bundle);
        } else {
            pi.send();
        }
    }

    /**
     * Launches a shortcut intent according to its "mode" extra.
     *
     * @param intent the shortcut intent
     */
    public final void launchShortcut(Intent intent) {

        // A missing "mode" extra counts as 1. Any value other than 0 to 5 falls through the switch
        // and launches nothing.
        switch (intent.getIntExtra("mode", 1)) {
            case 1:
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    PendingIntent pendingIntent;
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    try {
                        this.sendPendingIntent(pendingIntent);
                    } catch (Exception f) {
                        f.printStackTrace();
                        // If sending the PendingIntent fails, the intent is started directly. A
                        // SecurityException from this fallback, or from creating the
                        // PendingIntent, reaches the outer catch and shows permission_denied.
                        startActivity(intent);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.permission_denied));
                }
                break;
            case 2:
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Mode 2 goes through a PendingIntent only when pref_shortcut_immediate is on;
                // otherwise it starts the activity directly. Mode 2 has no SecurityException
                // handling, so such a failure reaches the caller.
                if (PrefUtils.getBoolean("pref_shortcut_immediate")) {
                    PendingIntent pendingIntent;
                    pendingIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    try {
                        this.sendPendingIntent(pendingIntent);
                    } catch (Exception e) {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
                break;
            case 0:
            case 4:
            case 3:
            case 5:
                // Modes 0, 3, 4 and 5 run handleIntent on the application's executor, so this
                // method returns without waiting for them.
                HomeButtonApplication.getExecutor().execute(() -> handleIntent(intent));
        }
    }

    /**
     * Same apply-and-ignore behaviour as setServiceInfoSafely.
     */
    public final void applyServiceInfo(AccessibilityServiceInfo info) {
        try {
            this.setServiceInfo(info);
        } catch (Exception ignored) {
        }
    }

    public final void sendKeyPress(int keyCode) {
        try {
            // The down event uses one uptime value for both its down time and event time, with
            // repeat count 0, and changeAction copies those times into the up event, so the pair
            // reads as a single press.
            long eventtime = SystemClock.uptimeMillis();

            KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN,
                    keyCode, 0);
            // Both events go to the current media session through AudioManager; if audioManager2
            // is unset, the failure is dropped.
            dispatchMediaKey(downEvent);
            KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
            dispatchMediaKey(upEvent);
        } catch (Exception ignored) {
        }
    }

    public final void clickActiveWindowRoot() {
        try {
            HomeButtonService service = (HomeButtonService) serviceRef.get();
            AccessibilityNodeInfo rootnodeInfo = getRootInActiveWindow();
            // findClearFocus is called on the service taken from serviceRef. Only
            // NullPointerException is caught, so other failures reach the caller.
            AccessibilityNodeInfo nodeInfo = service.findClearFocus(rootnodeInfo);

            if (nodeInfo != null) {
                // ACTION_CUT is performed only on a non-null node that findClearFocus returns;
                // when it returns null, nothing happens.
                nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CUT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void adjustBrightness(boolean up) {
        // Records whether automatic brightness was switched off here, so it can be switched back
        // on after the new level is written.
        boolean wasAuto = false;
        try {
            int mode = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);

            // In automatic mode the setting is first changed to manual. On API 23 and later this
            // needs write permission, and without it t3 runs while wasAuto stays false.
            if (mode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.provider.Settings.System.canWrite(this)) {
                        android.provider.Settings.System.putInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        wasAuto = true;
                    } else {
                        t3();
                    }
                } else {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    wasAuto = true;
                }
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }

        try {
            int curBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            if (up) {
                // The level moves in steps of 10 on the 0 to 255 range.
                curBrightness += 10;
            } else
                curBrightness -= 10;

            // Out-of-range results are clamped. For example, 250 plus 10 gives 260, stored as 255,
            // and 5 minus 10 gives -5, stored as 0.
            if (curBrightness < 0)
                curBrightness = 0;
            else if (curBrightness > 255)
                curBrightness = 255;

            // Below API 23 the write needs no runtime check; from API 23 on it needs canWrite, and
            // t3 runs in its place if that is false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                android.provider.Settings.System.putInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightness);
            } else {
                if (android.provider.Settings.System.canWrite(this)) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightness);
                } else {
                    t3();
                }
            }

            // set the mode back to automatic if user had it on
            if (wasAuto) {
                // Automatic mode is restored only when this call turned it off, under the same
                // permission rule as the write above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    if (android.provider.Settings.System.canWrite(this)) {
                        android.provider.Settings.System.putInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else {
                        t3();
                    }
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // This runs only if SCREEN_BRIGHTNESS itself cannot be read.
            showMessage(getString(R.string.permission_denied));
        }
    }

    public final void applyServiceInfoQuietly(AccessibilityServiceInfo info) {
        try {
            this.setServiceInfo(info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the double tap action for a key code; custom key codes use their own preference key.
     */
    public final void handleDoubleTap(int keyCode) {
        try {
            // Codes listed in allowedPackages skip the built-in mapping and run the per-key
            // preference directly; for example, a listed 1082 runs
            // performKeyAction("1082_double_tap") instead of the BIXBY action.
            if (!allowedPackages.contains("" + keyCode)) {
                ActionHandler action;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        action = ActionHandler.HOME_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        action = ActionHandler.BACK_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        action = ActionHandler.VOLUP_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        action = ActionHandler.VOLDOWN_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_CAMERA:
                        action = ActionHandler.CAM_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // When the headset hook is enabled and its double-tap preference holds the
                        // default action, it sends media skip-forward on API 23 and later, does
                        // nothing on older versions, and never reaches performAction.
                        if (PrefUtils.getBoolean("pref_headsethook_enabled") && PrefUtils.getString("pref_headsethook_double_tap")
                                .contains("homebutton.intent.action.DEFAULT")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                sendKeyPress(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                            }
                            return;
                        }
                        action = ActionHandler.HEADSETHOOK_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        // MENU and APP_SWITCH both map to the recents double-tap action.
                        action = ActionHandler.RECENTS_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        action = ActionHandler.MUTE_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_APP_SWITCH:
                        action = ActionHandler.RECENTS_DOUBLE_TAP;
                        break;
                    case 377:
                        action = ActionHandler.ASSIST_DOUBLE_TAP;
                        break;
                    case 1082:
                        action = ActionHandler.BIXBY_DOUBLE_TAP;
                        break;
                    default:
                        // A code that is neither listed in allowedPackages nor mapped above
                        // returns without running any action.
                        if (allowedPackages.contains("" + keyCode)) {
                            performKeyAction(keyCode + "_double_tap");
                        }
                        return;
                }
                performAction(action);
                return;
            }
            performKeyAction(keyCode + "_double_tap");
        } catch (Exception ignored) {
        }
    }

    /**
     * Only NullPointerException is absorbed; any other exception from showMessage reaches the
     * caller.
     */
    public final void showStatus(String message) {
        try {
            showMessage(message);
        } catch (NullPointerException ignored) {
        }
    }

    public final void loadMoreOptionsLabels() {
        // A new set is built on each call, so the previous set is replaced rather than extended.
        clickableDescriptions = new HashSet();

        // HashSet lookups compare whole strings exactly, so text that differs from an entry by
        // case or by one character does not match.
        clickableDescriptions.add("More options");
        clickableDescriptions.add("Plus d'options");
        clickableDescriptions.add("M\u00e1s opciones");
        clickableDescriptions.add("Weitere Optionen");
        clickableDescriptions.add("Opsi lainnya");
        clickableDescriptions.add("Wi\u0119cej opcji");
        clickableDescriptions.add("Meer opties");
        clickableDescriptions.add("Flere alternativer");
        clickableDescriptions.add("\u66f4\u591a\u9078\u9805");
        clickableDescriptions.add("\u0415\u0449\u0451");
        clickableDescriptions.add("Mais op\u00e7\u00f5es");
        clickableDescriptions.add("Lis\u00e4\u00e4 asetuksia");
        clickableDescriptions.add("Dal\u0161\u00ed mo\u017enosti");
        clickableDescriptions.add("\u305d\u306e\u4ed6\u306e\u30aa\u30d7\u30b7\u30e7\u30f3");
        clickableDescriptions.add("\u66f4\u591a\u9009\u9879");
        clickableDescriptions.add("Daugiau parink\u010di\u0173");
        clickableDescriptions.add("Tov\u00e1bbi lehet\u0151s\u00e9gek");
        clickableDescriptions.add("T\u00f9y ch\u1ecdn kh\u00e1c");
        clickableDescriptions.add("Di\u011fer se\u00e7enekler");
        clickableDescriptions.add("Altre opzioni");
        clickableDescriptions.add("\u03a0\u03b5\u03c1\u03b9\u03c3\u03c3\u03cc\u03c4\u03b5\u03c1\u03b5\u03c2 \u03b5\u03c0\u03b9\u03bb\u03bf\u03b3\u03ad\u03c2");
        clickableDescriptions.add("\u0627\u0644\u0645\u0632\u064a\u062f \u0645\u0646 \u0627\u0644\u062e\u064a\u0627\u0631\u0627\u062a");
    }

    public final void loadVolumeHiddenLabels() {

        // Replaces the whole set on each call; membership tests compare whole strings exactly, so
        // each entry matches only identical text.
        blockedApps = new HashSet();
        blockedApps.add("controls hidden");
        blockedApps.add("\u5df2\u96b1\u85cf\u97f3\u91cf\u63a7\u5236\u9805");
        blockedApps.add("\u5df2\u9690\u85cf\u97f3\u91cf\u63a7\u4ef6");
        blockedApps.add("\u0648\u0627\u0644\u06cc\u0648\u0645 \u06a9\u06d2 \u06a9\u0646\u0679\u0631\u0648\u0644\u0632 \u0645\u062e\u0641\u06cc \u06c1\u06cc\u06ba");
        blockedApps.add("Ses denetimleri gizlendi");
        blockedApps.add("\u062a\u0645 \u0625\u062e\u0641\u0627\u0621 \u0639\u0646\u0627\u0635\u0631 \u0627\u0644\u062a\u062d\u0643\u0645 \u0641\u064a \u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0635\u0648\u062a");
        blockedApps.add("Ovl\u00e1dac\u00ed prvky hlasitosti jsou skryty");
        blockedApps.add("Lautst\u00e4rkeregler ausgeblendet");
        blockedApps.add("rkeregler ausgeblendet");
        blockedApps.add("\u0388\u03b3\u03b9\u03bd\u03b5 \u03b1\u03c0\u03cc\u03ba\u03c1\u03c5\u03c8\u03b7 \u03c4\u03c9\u03bd \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03c9\u03bd \u03b5\u03bb\u03ad\u03b3\u03c7\u03bf\u03c5 \u03ad\u03bd\u03c4\u03b1\u03c3\u03b7\u03c2");
        blockedApps.add("\u00c4\u00e4nenvoimakkuuden s\u00e4\u00e4timet piilotettiin");
        blockedApps.add("Commandes de volume masqu\u00e9es");
        blockedApps.add("\u0935\u0949\u0932\u094d\u092f\u0942\u092e \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0923 \u091b\u093f\u092a\u0947 \u0939\u0941\u090f \u0939\u0948\u0902");
        blockedApps.add("Hangvez\u00e9rl\u0151k elrejtve");
        blockedApps.add("Comandi del volume nascosti");
        blockedApps.add("\u97f3\u91cf\u8abf\u7bc0\u3092\u975e\u8868\u793a\u306b\u3057\u307e\u3057\u305f");
        blockedApps.add("\ubcfc\ub968 \ucee8\ud2b8\ub864 \uc228\uae40");
        blockedApps.add("Garsumo valdikliai pasl\u0117pti");
        blockedApps.add("Volumeknoppen verborgen");
        blockedApps.add("Elementy sterowania g\u0142o\u015bno\u015bci\u0105 ukryte");
        blockedApps.add("Controles de volume ocultos");
        blockedApps.add("\u0420\u0435\u0433\u0443\u043b\u044f\u0442\u043e\u0440\u044b \u0433\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u0438 \u0441\u043a\u0440\u044b\u0442\u044b");
        blockedApps.add("Ovl\u00e1dacie prvky hlasitosti s\u00fa skryt\u00e9");
        blockedApps.add("Kontrolniki za glasnost so skriti.");
        blockedApps.add("C\u00e1c \u0111i\u1ec1u khi\u1ec3n \u00e2m l\u01b0\u1ee3ng b\u1ecb \u1ea9n");
        blockedApps.add("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0442\u0435 \u0437\u0430 \u0441\u0438\u043b\u0430\u0442\u0430 \u043d\u0430 \u0437\u0432\u0443\u043a\u0430 \u0441\u0430 \u0441\u043a\u0440\u0438\u0442\u0438");
        blockedApps.add("Els controls de volum estan amagats");
        blockedApps.add("Lydstyrkeknapperne er skjult");
        blockedApps.add("Controles de volumen ocultos");
        blockedApps.add("\u067e\u0646\u0647\u0627\u0646 \u0647\u0633\u062a\u0646\u062f");
        blockedApps.add("Kontrole glasno\u0107e skrivene");
        blockedApps.add("Kontrol volume disembunyikan");
        blockedApps.add("St\u00fdringar fyrir hlj\u00f3\u00f0styrk faldar");
        blockedApps.add("\u05e4\u05e7\u05d3\u05d9 \u05e2\u05d5\u05e6\u05de\u05ea \u05d4\u05e7\u05d5\u05dc \u05de\u05d5\u05e1\u05ea\u05e8\u05d9\u05dd");
        blockedApps.add("Kawalan kelantangan disembunyikan");
        blockedApps.add("Comenzile de volum sunt ascunse");
        blockedApps.add("Volymkontrollerna \u00e4r dolda");
        blockedApps.add("\u0e15\u0e31\u0e27\u0e04\u0e27\u0e1a\u0e04\u0e38\u0e21\u0e23\u0e30\u0e14\u0e31\u0e1a\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e0b\u0e48\u0e2d\u0e19\u0e2d\u0e22\u0e39\u0e48");
        blockedApps.add("Nakatago ang mga kontrol ng volume");
        blockedApps.add("\u0d35\u0d4b\u0d33\u0d3f\u0d2f\u0d02 \u0d28\u0d3f\u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d7e \u0d2e\u0d31\u0d1a\u0d4d\u0d1a\u0d3f\u0d30\u0d3f\u0d15\u0d4d\u0d15\u0d41\u0d28\u0d4d\u0d28\u0d41");
    }

    public final void configureFingerprintGestures() {
        // The enabled branch runs P3 before asking for the controller; the disabled branch runs M3
        // before unregistering.
        if (PrefUtils.getBoolean("pref_fingerprint_enabled")) {
            P3();
            fingerprintController = getFingerprintGestureController();
            // With no controller available, the method returns before any callback is built, so
            // fingerprintSupported and fingerprintCallback keep their earlier values.
            if (fingerprintController == null) {
                return;
            }
            fingerprintSupported = fingerprintController.isGestureDetectionAvailable();
            fingerprintCallback = new android.accessibilityservice.FingerprintGestureController.FingerprintGestureCallback() {
                @Override
                public void onGestureDetected(int gesture) {
                    // Every detected gesture vibrates with the pref_fingerprint_vibrate strength
                    // first; a gesture value other than the four swipes only vibrates.
                    vibrate(PrefUtils.getInt("pref_fingerprint_vibrate"));

                    switch (gesture) {
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT:
                            dispatchAction(HomeButtonService.this, ActionHandler.FINGERPRINT_RIGHT);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT:
                            dispatchAction(HomeButtonService.this, ActionHandler.FINGERPRINT_LEFT);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP:
                            dispatchAction(HomeButtonService.this, ActionHandler.FINGERPRINT_UP);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN:
                            dispatchAction(HomeButtonService.this, ActionHandler.FINGERPRINT_DOWN);
                            break;
                    }
                }

                @Override
                public void onGestureDetectionAvailabilityChanged(boolean available) {
                    // Each availability change is passed on through setDragging together with the
                    // new flag.
                    setDragging(HomeButtonService.this, available);
                }
            };
            // A null handler means the framework delivers these callbacks on the main thread.
            fingerprintController.registerFingerprintGestureCallback(fingerprintCallback, null);
        } else {
            M3();
            // Only a controller obtained by an earlier enabled call is used here; if none was
            // obtained, disabling only runs M3.
            if (fingerprintController != null) {
                fingerprintController.unregisterFingerprintGestureCallback(fingerprintCallback);
            }
        }
    }

}
