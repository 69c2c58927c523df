/*
 * An accessibility service turns hardware buttons and volume changes into actions: it opens the
 * camera or presses its shutter key, toggles auto-rotation, NFC and mobile data, launches stored
 * intents and switches snooze and flashlight. Most actions pick a path from preferences. With
 * "pref_root" they run shell commands, with "pref_shizuku" they inject key codes through a bound
 * service, and otherwise they fall back to reflection, settings writes or an input-method key
 * send. Static fields hold state that the service and its inner ButtonReceiver share, such as the
 * weak service reference, the foreground package, the pending delayed runnable and the main
 * handler. The receiver follows screen on and off and times volume presses against
 * "pref_doubletap_delay" to tell single presses from double presses.
 */
package flar2.homebutton;
import app.LineListener;
import app.LogLineListener;
import app.ShizukuHelper;
import app.BroadcastHelper;
import app.PrefUtils;
import app.ShellCommand;
import app.SystemUtils;
import app.QuickTileService;
import app.FeatureState;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;

public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {

    public static long lastActionTime;
    public static boolean shellKeyInput;
    public static boolean active;
    /**
     * launchCamera reads this as a Context and the receiver reads it as the service; because the
     * reference is weak, it does not keep the service from being collected, and get() returns null
     * once the service is gone.
     */
    public static WeakReference serviceRef;
    public static volatile boolean suspended;
    public static HashSet allowedPackages;
    public static HashSet appList;
    public static HashSet blockedPackages;
    public static Vibrator vibrator;
    public static volatile boolean busy;
    public static boolean altInput;
    /**
     * Starts at -1, which no KeyEvent key code uses.
     */
    public static int lastKeyCode = -1;
    public static boolean edgeStayInApp;
    /**
     * When true, launchCamera starts the camera even if a camera package is already in front,
     * instead of pressing the shutter key.
     */
    public static boolean cameraFallback;
    public static boolean doubleTapWait;
    /**
     * Volatile because the receiver writes it and mainHandler later runs it, so a write must be
     * seen across threads.
     */
    public static volatile Runnable pendingRunnable;
    public static AudioManager audioManager;
    public static FeatureState helper;
    /**
     * launchCamera overwrites this with the foreground package on every call before it decides
     * between launching and pressing the shutter.
     */
    public static String currentPackage;
    public static boolean initialized;
    public static boolean isWakeLocked;
    public static boolean doubleTapEnabled;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class, so delayed runnables posted here run on that thread.
     */
    public static final Handler mainHandler = new Handler();
    public static Pair lastVolumeEvent = new Pair<>(-1, -1L);
    public flar2.homebutton.shizuku.ShizukuAidlInterface shizukuService;
    public volatile int clickCount2;
    public KeyEvent lastKeyEvent;
    public Handler longPressHandler;
    public boolean accessibilityReady;
    public FingerprintGestureController fingerprintController;
    public boolean fingerprintSupported;
    public AudioManager audioManager2;
    public final BroadcastReceiver screenReceiver;
    public final ServiceConnection shizukuConnection;

    // Opens the camera; if the camera app is already in front, presses the shutter key (27) instead.
    public final synchronized void launchCamera() {
        String cameraPackage;
        Intent intent;
        try {
            // cameraPackage is resolved once for the intents below, while the conditions call
            // getCameraPackage again for their substring tests.
            cameraPackage = getCameraPackage((Context) serviceRef.get());
            currentPackage = getForegroundPackage((Context) serviceRef.get());
            // Locked-screen case: unless the foreground package contains both "amera" and the
            // camera package name, the secure still-image intent is used, limited to the camera
            // package.
            if (isKeyguardLocked((Context) serviceRef.get())
                    && !(currentPackage != null && currentPackage.contains("amera")
                    && currentPackage.contains(getCameraPackage((Context) serviceRef.get())))) {
                intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                // FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts this
                // intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(cameraPackage);
            } else if ((currentPackage == null || !currentPackage.contains("amera") || cameraFallback)
                    && (currentPackage == null
                    || !currentPackage.contains(getCameraPackage((Context) serviceRef.get())) || cameraFallback)) {
                // The screen can only be locked here when the camera is in front and
                // cameraFallback is set, because every other locked case took the first branch.
                if (isKeyguardLocked((Context) serviceRef.get())) {
                    intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(cameraPackage);
                } else {
                    // No intent: the camera's launch intent is used below
                    intent = null;
                }
            } else {
                // Shutter path: root is tried first, then Shizuku injection, then the input
                // method, and each successful route returns before any intent is built.
                if (PrefUtils.getBoolean("pref_root")) {
                    // Below API 34, unless shellKeyInput is set, the key goes through
                    // SystemUtils.sendKeyEvent; otherwise the shell "input keyevent" command sends
                    // it.
                    if (Build.VERSION.SDK_INT < 34 && !shellKeyInput) {
                        SystemUtils.sendKeyEvent(this, "27");
                        return;
                    }
                    ShellCommand.run("input keyevent 27");
                    return;
                }
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    try {
                        injectKeyCode(27);
                        return;
                    } catch (Exception e) {
                        // If injection throws and WRITE_SECURE_SETTINGS is not granted, only an
                        // error message is shown. If it is granted, control falls through to the
                        // input-method send.
                        if (SystemUtils.checkSelfPermission((Context) serviceRef.get(),
                                "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                            showMessage(getString(R.string.shizuku_error));
                            return;
                        }
                    }
                }
                sendKeyViaInputMethod(27);
                return;
            }
        } catch (Exception e) {
            // Any failure while resolving the packages or the keyguard state leads to the same
            // shutter-key sequence as the else branch, so no intent is built in that case.
            e.printStackTrace();
            if (PrefUtils.getBoolean("pref_root")) {
                if (Build.VERSION.SDK_INT < 34 && !shellKeyInput) {
                    SystemUtils.sendKeyEvent(this, "27");
                    return;
                }
                ShellCommand.run("input keyevent 27");
                return;
            }
            if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(27);
                    return;
                } catch (Exception shizukuError) {
                    if (SystemUtils.checkSelfPermission((Context) serviceRef.get(),
                            "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                        showMessage(getString(R.string.shizuku_error));
                        return;
                    }
                }
            }
            sendKeyViaInputMethod(27);
            return;
        }
        // Reached only from the two intent branches, since every shutter route above returns.
        PendingIntent activity;
        try {
            if (intent == null) {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity. setFlags then throws, and the catch below returns without launching
                // anything.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(cameraPackage);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require
                // for every PendingIntent.
                activity = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }
        } catch (Exception e) {
            return;
        }
        try {
            // Send failures are dropped, so a camera that cannot be started leaves no message.
            sendPendingIntent(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the accessibility framework whether fingerprint gestures can be detected, stores the
     * answer in "pref_fp_supported" and broadcasts "enable_fp_options" only when they can. Any
     * exception is swallowed, which leaves fingerprintSupported and the preference unchanged.
     */
    public final void initFingerprintSupport() {
        try {
            P3();
            fingerprintController = this.getFingerprintGestureController();
            if (fingerprintController != null) {
                fingerprintSupported = fingerprintController.isGestureDetectionAvailable();
                PrefUtils.putBoolean("pref_fp_supported", fingerprintSupported);
                if (fingerprintSupported) {
                    BroadcastHelper.getInstance(this).sendBroadcast(new Intent("enable_fp_options"));
                }
            }
            M3();
        } catch (Exception e) {
        }
    }

    public final void toggleAutoRotation() {

        // On Marshmallow and later, writing system settings needs the WRITE_SETTINGS grant;
        // without it t3 runs and no setting is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            t3();
        } else {
            try {
                // Auto-rotate is switched off first, because USER_ROTATION only takes effect while
                // accelerometer rotation is disabled.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                }
                WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                int rotation = windowService.getDefaultDisplay().getRotation();

                // The test is true for 90 and 270 degrees and false for 0 and 180. So a phone in
                // portrait (0) gets USER_ROTATION 1, which is ROTATION_90, and a phone at 270 gets
                // 0, back to portrait.
                if (rotation != Surface.ROTATION_0
                        && (rotation == Surface.ROTATION_90 || rotation != Surface.ROTATION_180)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);

                } else {
                    Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 1);

                }
                // vibrator must already be assigned; only SettingNotFoundException is caught here.
                vibrator.vibrate(80L);

            } catch (Settings.SettingNotFoundException e) {
                // getInt without a default throws SettingNotFoundException when
                // ACCELEROMETER_ROTATION is absent, and that case is reported as not available.
                showMessage(getString(R.string.not_available));
            }
        }
    }

    public final void toggleNfc() {

        try {
            // getDefaultAdapter returns null on devices without NFC; the resulting
            // NullPointerException reaches the catch and shows "not available".
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            boolean enabled = nfcAdapter.isEnabled();
            String successMessage;
            // The message reflects the state read before the command runs, not a fresh read after
            // it.
            if (PrefUtils.getBoolean("pref_root")) {
                if (enabled) {
                    ShellCommand.run("svc nfc disable");
                    successMessage = getString(R.string.nfc_disabled);
                } else {
                    ShellCommand.run("svc nfc enable");
                    successMessage = getString(R.string.nfc_enabled);
                }
                showMessage(successMessage);
            } else {
                if (enabled) {
                    // Without root, the adapter class's declared enable and disable methods are
                    // looked up and called by reflection. A missing method or a refused call
                    // throws, and the catch reports "not available".
                    Method disable = Class.forName(nfcAdapter.getClass().getName())
                            .getDeclaredMethod("disable", (Class<?>[]) null);
                    disable.setAccessible(true);
                    disable.invoke(nfcAdapter, (Object[]) null);
                    successMessage = getString(R.string.nfc_disabled);
                } else {
                    Method enable = Class.forName(nfcAdapter.getClass().getName())
                            .getDeclaredMethod("enable", (Class<?>[]) null);
                    enable.setAccessible(true);
                    enable.invoke(nfcAdapter, (Object[]) null);
                    successMessage = getString(R.string.nfc_enabled);
                }
                showMessage(successMessage);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }


    }

    // Launches the intent whose URI is stored under the given preference key
    public final void launchPackage(String key) {
        // A malformed URI, or any exception from parsing or from handleModeIntent, is swallowed,
        // so a bad preference value does nothing visible.
        try {
            String intentUri = PrefUtils.getString(key);
            Intent intent = parseIntentUri(intentUri);
            handleModeIntent(intent);
        } catch (Exception ignored) {
        }
    }

    public final void toggleMobileData() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Data is read as enabled only with a ready SIM; otherwise isDataEnabled stays false,
            // so the toggle always tries to enable.
            boolean isSimReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            boolean isDataEnabled = false;
            String successMessage;


            if (isSimReady) {
                // Settings.Global "mobile_data" defaults to 1 when missing, so an absent key
                // counts as on and the toggle disables it.
                isDataEnabled = (Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1);
            }


            if (PrefUtils.getBoolean("pref_root")) {

                if (!isDataEnabled) {
                    ShellCommand.run("svc data enable");
                    successMessage = getString(R.string.mobile_enabled);
                } else {
                    ShellCommand.run("svc data disable");
                    successMessage = getString(R.string.mobile_disabled);
                }

            } else {
                // Writing Settings.Global needs WRITE_SECURE_SETTINGS; without it putInt throws a
                // SecurityException, which ends in the "not available" message.
                if (!isDataEnabled) {
                    Settings.Global.putInt(getContentResolver(), "mobile_data", 1);
                    successMessage = getString(R.string.mobile_enabled);
                } else {
                    Settings.Global.putInt(getContentResolver(), "mobile_data", 0);
                    successMessage = getString(R.string.mobile_disabled);
                }
            }

            showMessage(successMessage);

        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Broadcasts "npr" only when state is false. Unboxing a null Boolean throws
     * NullPointerException, so callers must pass a non-null value.
     */
    public final void handleNprState(Boolean state) {
        if (!state)
            BroadcastHelper.getInstance(this).sendBroadcast(new Intent("npr"));
    }

    /**
     * Checks READ_LOGS for the package of the given context, not necessarily this service's own
     * context.
     */
    public final boolean hasReadLogsPermission(Context c) {
        int permission = c.getPackageManager().checkPermission(
                "android.permission.READ_LOGS", c.getPackageName());

        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    public final void setupShizukuIfNeeded() {
        // All three conditions must hold. initInputManager runs before bindShizukuService, and
        // neither runs when Shizuku is unavailable, unpermitted or switched off in preferences.
        if (!ShizukuHelper.unavailable && ShizukuHelper.checkPermission() == 0 && PrefUtils.getBoolean("pref_shizuku")) {
            initInputManager();
            bindShizukuService();
        }
    }

    public final native void z3();

    /**
     * An inner, non-static class, so onReceive can call the enclosing service's methods and pass
     * HomeButtonService.this.
     */
    public class ButtonReceiver extends BroadcastReceiver {
        /**
         * Clears the screen-off pending flag; the volume-down single-press path posts this to run
         * 100 ms after setting the flag.
         */
        public static void clearVolumePending() {
            setScreenOffPending(false);
        }

        @Override
        public void onReceive(Context c, Intent i) {

            // Broadcasts without an action are ignored, since the switch below keys on the action
            // string.
            if (i.getAction() == null) {
                return;
            }

            switch (i.getAction()) {

                case "android.intent.action.HEADSET_PLUG": {
                    if (PrefUtils.getBoolean("pref_headset_detect")) {
                        int state = i.getIntExtra("state", -1);
                        // HEADSET_PLUG is sticky, so registering delivers the last state again;
                        // that replay is skipped so only real plug changes act.
                        if (isInitialStickyBroadcast()) {
                            return;
                        }
                        // A state of 1 shows the headset notification. Any other value, including
                        // the -1 default when the extra is missing, cancels notification 125.
                        if (state == 1) {
                            showHeadsetNotificationNow(c);
                        } else {
                            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(125);
                        }
                    }
                    break;
                }

                case Intent.ACTION_SCREEN_ON:
                    setEnabled(true);
                    // Restores brightness mode and timeout only if "locked_by_ba" is set. If a
                    // settings write throws first, the flag stays set and the next screen-on tries
                    // again.
                    if (PrefUtils.getBoolean("locked_by_ba")) {
                        try {
                            if (PrefUtils.getBoolean("restore_autobrightness")) {
                                Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            }
                            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, PrefUtils.getInt("orig_timeout"));

                            PrefUtils.putBoolean("locked_by_ba", false);
                            BroadcastHelper.getInstance(c).sendBroadcast(new Intent("finish_blankactivity"));
                        } catch (Exception ignore) {
                        }

                    }
                    break;

                // On screen off, long-press handling and the enabled flag are cleared before the
                // package is marked "locked". The long-press setup runs only on Oreo and later
                // with volume-key permission and "pref_screenoff_lp".
                case Intent.ACTION_SCREEN_OFF:
                    setLongPressHandling(false);
                    setEnabled(false);
                    resetScreenState();
                    setCurrentPackage("locked");

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (hasVolumeKeyPermission(c)) {
                                if (PrefUtils.getBoolean("pref_screenoff_lp"))
                                    applyScreenOffLongPress(HomeButtonService.this, c);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (PrefUtils.getBoolean("pref_screenoff_noroot"))
                        BroadcastHelper.getInstance(((HomeButtonService) getServiceReference().get()).getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                    break;

                case "android.media.VOLUME_CHANGED_ACTION":

                    int streamType = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
                    // Only music-stream changes are handled; the volume extras default to 0 when
                    // missing.
                    if (streamType == AudioManager.STREAM_MUSIC) {
                        int newVolume = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                        int oldVolume = i.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);

                        int apiVersion = Build.VERSION.SDK_INT;

                        if (apiVersion >= 34) {

                            // On API 34 and later, the value saved at the end of the previous
                            // event is compared with the new volume. For example, saved 7 and new
                            // 5 gives 2 and takes the previous-track branch, while saved 5 and new
                            // 7 gives -2 and takes next-track.
                            if ((getLastTouchTime(HomeButtonService.this) - newVolume) == 2) {
                                stopFlashlightTimerNow();
                                // Shared pattern: with both skip-track preferences set, a media
                                // key is sent with the old volume. Otherwise, with screen-off
                                // volume skip and a screen-off mode enabled, the volume goes back
                                // to oldVolume and setHeadsetConnected(true) is called; without
                                // screen-off volume skip, it is set false.
                                if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c);
                                } else {
                                    if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                        if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                            getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                            setHeadsetConnected(true);
                                        }
                                    } else {
                                        setHeadsetConnected(false);
                                    }
                                }
                            } else if ((getLastTouchTime(HomeButtonService.this) - newVolume) == -2) {
                                stopFlashlightTimerNow();
                                if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c);
                                } else {
                                    if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                        if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                            getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                            setHeadsetConnected(true);
                                        }
                                    } else {
                                        setHeadsetConnected(false);
                                    }
                                }
                            }
                        }

                        // isEnabled is set true on screen on and false on screen off, so the
                        // display scan runs only while the screen was last reported on.
                        if (!isVolumeChanged()) {
                            // Skip handling while any display is not off
                            boolean skip = false;
                            if (isEnabled()) {
                                if (apiVersion < 20) {
                                    skip = true;
                                } else {
                                    try {
                                        for (Display display : ((DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE))
                                                .getDisplays()) {
                                            // A display that is not OFF always sets skip, and a
                                            // missing DisplayManager, which throws
                                            // NullPointerException, is also treated as skip.
                                            if (display.getState() != Display.STATE_OFF || display.getState() == Display.STATE_VR) {
                                                skip = true;
                                                break;
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        skip = true;
                                    }
                                }
                            }
                            if (!skip && apiVersion >= 19) {
                                long now = System.currentTimeMillis();
                                // The double-tap window in milliseconds. For example, with 400 and
                                // a previous up press at 1000, a press at 1300 (300 elapsed)
                                // counts as a double, while one at 1500 does not.
                                int timeout = PrefUtils.getIntPref("pref_doubletap_delay");

                                if (newVolume > oldVolume) {

                                    // The elapsed time must also be positive, so a clock that
                                    // moved backwards, or an event with the same timestamp, never
                                    // counts as a double press.
                                    if ((now - getLastPressTimestamp()) < timeout && (now - getLastPressTimestamp()) > 0) {
                                        stopFlashlightTimerNow();
                                        if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c);
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }
                                    } else {
                                        // A single press with single-press skipping on and
                                        // vibration off posts the next-track runnable after the
                                        // double-tap delay. A second press within that window
                                        // calls stopFlashlightTimerNow before acting.
                                        if (!isVibrateEnabled() &&
                                                (PrefUtils.getBoolean("pref_vol_skip_tracks")) && !PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            setPendingRunnable(createFlashlightRunnable(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c));
                                            getMainHandler().getLooper();
                                            getMainHandler().postDelayed(getPendingRunnable(), PrefUtils.getIntPref("pref_doubletap_delay"));
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }


                                    }
                                    // The timestamp is updated on every up event that gets here,
                                    // so each press in a quick run is measured against the one
                                    // before it.
                                    setLastPressTimestamp(now);
                                } else if (newVolume < oldVolume) {
                                    // Down presses use their own getter and setter pair, so an up
                                    // press followed by a down press is not timed as a double.
                                    long elapsed = now - getLastEventTime();
                                    if ((elapsed) < timeout && (now - getLastEventTime()) > 0) {
                                        stopFlashlightTimerNow();
                                        if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c);
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }
                                    } else {
                                        if (!isVibrateEnabled() &&
                                                (PrefUtils.getBoolean("pref_vol_skip_tracks")) && !PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            // Only the down path raises the screen-off pending
                                            // flag; it is cleared 100 ms later on the context's
                                            // main looper.
                                            setScreenOffPending(true);
                                            Handler handler = new Handler(c.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    clearVolumePending();
                                                }
                                            }, 100L);

                                            setPendingRunnable(createFlashlightRunnable(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c));
                                            getMainHandler().getLooper();
                                            getMainHandler().postDelayed(getPendingRunnable(), PrefUtils.getIntPref("pref_doubletap_delay"));
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioManager(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }

                                    }
                                    setLastReleaseTime(now);
                                }
                            }
                        } else {
                            // When isVolumeChanged is true, all timing is skipped and only
                            // setHeadsetConnected(false) runs.
                            setHeadsetConnected(false);
                        }
                        if (apiVersion >= 34) {
                            try {
                                // Saves the current music volume so the next event's plus-or-minus
                                // 2 comparison on API 34 and later has a baseline; a missing
                                // AudioManager leaves the old value.
                                setLastTouchTime(HomeButtonService.this, getAudioManager(c).getStreamVolume(AudioManager.STREAM_MUSIC));
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                    break;
                case "samsungbuttonsChanged":
                    // Reads the current state, stores it through setPendingFlag and persists it to
                    // "pref_samsungbuttons".
                    setPendingFlag(isSamsungButtonsEnabled(c));
                    PrefUtils.putBoolean("pref_samsungbuttons", isPendingFlag());
                    break;

                case "BM_ACTION_TOGGLE_SNOOZE":
                    // Flips the snooze preference. The three snooze actions then apply the state
                    // and, on Nougat and later where TileService.requestListeningState exists, ask
                    // the quick tile to refresh.
                    PrefUtils.storeBoolean("pref_temp_disable", !PrefUtils.getBoolean("pref_temp_disable"));
                    applySnoozeState(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, QuickTileService.class));
                    }
                    break;

                case "BM_ACTION_SNOOZE":
                    PrefUtils.storeBoolean("pref_temp_disable", true);
                    applySnoozeState(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, QuickTileService.class));
                    }
                    break;

                case "BM_ACTION_UNSNOOZE":
                    PrefUtils.storeBoolean("pref_temp_disable", false);
                    applySnoozeState(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, QuickTileService.class));
                    }
                    break;

                case "BM_ACTION_KEEP_SCREEN_ON_DISABLE":
                    // Both actions hand over to helpers with the service as context; no preference
                    // is checked first.
                    toggleScreenTimeout(HomeButtonService.this);
                    break;

                case "homebutton.intent.action.TOGGLE_FLASHLIGHT":
                    toggleFlashlight(HomeButtonService.this);
                    break;


            }
        }
    }

}
