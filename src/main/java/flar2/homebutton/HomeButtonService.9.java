/*
 * Implements an accessibility service that turns configured button and gesture actions into
 * intents, broadcasts, screenshots and key events, picking a method from the Android version and
 * the user's preferences. loadActionMap reads each preference string through parseIntentUri into
 * actionMap and copies the preference sets into the static fields. launchPrefIntent rebuilds a
 * target intent from string extras and sends it as an activity or a broadcast. performScreenshot
 * and sendSearchKey try root shell, shizukuInterface, the keycode server or platform APIs in a
 * fixed order. ensureServiceAllowed shuts the service down and posts a notification when
 * MainActivity reports it disabled. Several paths reach the running instance through the static
 * serviceRef.
 */
package flar2.homebutton;

import app.ActionHandler;
import app.NotificationBuilder;
import app.LineListener;
import app.LogLineListener;
import app.RootUtils;
import app.BroadcastHelper;
import common.ColorUtils;
import app.DeviceUtils;
import app.PrefUtils;
import app.ServerChecker;
import app.AccessibilityMonitorService;
import app.FeatureState;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import androidx.annotation.RequiresApi;
import flar2.homebutton.shizuku.ShizukuAidlInterface;
import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Abstract, so a subclass supplies the accessibility, line and sensor callbacks of the implemented
 * interfaces; the methods here are the shared action and screenshot logic they call.
 */
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener,
        SensorEventListener {

    /**
     * A weak reference, so this static field does not keep a destroyed service alive. It must hold
     * the live service before performScreenshot, captureScreenshotShell, captureScreenshotShizuku
     * or sendSearchKey run, because they call get() on it without a null check.
     */
    public static WeakReference<HomeButtonService> serviceRef;
    public static volatile Runnable pendingRunnable;
    public static boolean flashlightEnabled;
    public static boolean dimmed2;
    public static boolean isLongPress;
    /**
     * Read by ensureServiceAllowed; a null value is tolerated there because the
     * NullPointerException is caught.
     */
    public static String currentPackage;
    public static boolean altInput;
    /**
     * Holds a copy of the pref_apps_bypass string set; loadActionMap replaces it with a new set on
     * each call.
     */
    public static HashSet activeListeners;
    /**
     * Holds a copy of the pref_custom_buttons string set; loadActionMap replaces it with a new set
     * on each call.
     */
    public static HashSet allowedPackages;
    public static FeatureState helper;
    public volatile int pressCount2;
    public KeyEvent lastKeyEvent;
    /**
     * Maps ActionHandler constants to the Intent parsed from each matching preference, or to null
     * when the preference is absent or unparsable. loadActionMap assigns a new map instead of
     * clearing this one.
     */
    public Map actionMap;
    /**
     * Mirrors the pref_homescreen_off boolean as of the last loadActionMap call.
     */
    public boolean homescreenOff;
    /**
     * Used by captureScreenshotShizuku. If it is null, the resulting exception is caught there and
     * the fallback screenshot path runs.
     */
    public ShizukuAidlInterface shizukuInterface;
    /**
     * Must be assigned before isInCall or isVolumeInRange is called; neither method checks it for
     * null.
     */
    public AudioManager audioManager2;

    public final native void i3();

    public final native void j3();

    public final native void k3();

    /**
     * Only MODE_IN_CALL counts, so modes such as MODE_IN_COMMUNICATION or MODE_RINGTONE give
     * false.
     */
    public final boolean isInCall() {
        return audioManager2.getMode()==AudioManager.MODE_IN_CALL;
    }

    /**
     * Returns true at once when MainActivity.isServiceEnabled reports the service enabled.
     * Otherwise it returns false. When the foreground package is the settings app it returns
     * without side effects; in every other case it first stops the related services and posts a
     * notification pointing to accessibility settings. It is synchronized, so two concurrent
     * callers cannot run the teardown at the same time.
     */
    public final synchronized boolean ensureServiceAllowed(Context context) {
        if (!MainActivity.isServiceEnabled(context)) {
            try {
                // A null currentPackage throws here; the catch below swallows it, so the teardown
                // still runs.
                if (currentPackage.equals("com.android.settings") ) {
                    return false;
                }
            } catch (NullPointerException e) {
            }

            // The three teardown steps share one try, so if one step throws, the later ones are
            // skipped. The notification below is still posted either way.
            try {
                BroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_STOP"));
                // disableSelf exists only from API 24, so older versions rely on stopping
                // AccessibilityMonitorService alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    disableSelf();
                }
                context.stopService(new Intent(context, AccessibilityMonitorService.class));
            } catch (Exception e) {

            }

            try {
                // Android 8 and later show no notification without a channel, so the channel is
                // created first. Calling createNotificationChannel again with the same id does not
                // create a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel("BM_NOTIF_ID_GENERAL",
                                    "BM_NOTIF_GENERAL",
                                    NotificationManager.IMPORTANCE_MIN);
                    channel.setShowBadge(true);
                    channel.setImportance(NotificationManager.IMPORTANCE_MIN);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                }

                NotificationBuilder builder = new NotificationBuilder(context, "BM_NOTIF_GENERAL");
                // Pins the notification to the channel id created above rather than to the name
                // passed to the constructor.
                builder.channelId = "BM_NOTIF_ID_GENERAL";
                builder.notification.icon = R.drawable.ic_bm_notif;
                builder.setContentTitle("Please restart Button Mapper");
                builder.setContentText("Go to Accessbility Services");
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                final Intent notifIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
                // FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent with request code 0
                // instead of keeping its old contents.
                builder.contentIntent = PendingIntent.getActivity(context, 0, notifIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(96, builder.build());
            } catch (Exception e) {

            }
            // False is returned even if posting the notification failed, because the exception
            // above is swallowed.
            return false;
        }

        return true;
    }


    /**
     * Rebuilds every mapping from preferences in one pass. Each value goes through parseIntentUri,
     * so a missing or malformed preference stores a null Intent under its key instead of dropping
     * the key.
     */
    public final void loadActionMap() {
        actionMap = new HashMap(18);
        actionMap.put(ActionHandler.HOME_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_home_single_tap")));

        actionMap.put(ActionHandler.HOME_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_home_long_press")));
        actionMap.put(ActionHandler.HOME_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_home_double_tap")));


        actionMap.put(ActionHandler.BACK_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_back_single_tap")));
        actionMap.put(ActionHandler.BACK_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_back_long_press")));
        actionMap.put(ActionHandler.BACK_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_back_double_tap")));
        actionMap.put(ActionHandler.RECENTS_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_recents_single_tap")));
        actionMap.put(ActionHandler.RECENTS_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_recents_long_press")));
        actionMap.put(ActionHandler.RECENTS_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_recents_double_tap")));
        actionMap.put(ActionHandler.VOLUP_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_volup_single_tap")));
        actionMap.put(ActionHandler.VOLUP_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_volup_long_press")));
        actionMap.put(ActionHandler.VOLUP_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_volup_double_tap")));
        actionMap.put(ActionHandler.VOLDOWN_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_voldown_single_tap")));
        actionMap.put(ActionHandler.VOLDOWN_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_voldown_long_press")));
        actionMap.put(ActionHandler.VOLDOWN_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_voldown_double_tap")));
        actionMap.put(ActionHandler.CAM_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_cam_single_tap")));
        actionMap.put(ActionHandler.CAM_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_cam_long_press")));
        actionMap.put(ActionHandler.CAM_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_cam_double_tap")));
        actionMap.put(ActionHandler.MUTE_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_mute_single_tap")));
        actionMap.put(ActionHandler.MUTE_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_mute_long_press")));
        actionMap.put(ActionHandler.MUTE_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_mute_double_tap")));
        actionMap.put(ActionHandler.BIXBY_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_bixby_single_tap")));
        actionMap.put(ActionHandler.BIXBY_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_bixby_long_press")));
        actionMap.put(ActionHandler.BIXBY_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_bixby_double_tap")));
        actionMap.put(ActionHandler.EDGE_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_edge_single_tap")));
        actionMap.put(ActionHandler.ASSIST_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_assist_single_tap")));
        actionMap.put(ActionHandler.ASSIST_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_assist_long_press")));
        actionMap.put(ActionHandler.ASSIST_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_assist_double_tap")));
        actionMap.put(ActionHandler.MOTION_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_motion_single_tap")));

        // The gesture mappings use short preference keys, so a key renamed here must match
        // whatever writes those preferences.
        actionMap.put(ActionHandler.WG_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_wg_dt")));
        actionMap.put(ActionHandler.WG_SWEEP_DOWN, parseIntentUri(PrefUtils.getString("pref_wg_sd")));
        actionMap.put(ActionHandler.WG_SWEEP_UP, parseIntentUri(PrefUtils.getString("pref_wg_su")));
        actionMap.put(ActionHandler.WG_SWEEP_LEFT, parseIntentUri(PrefUtils.getString("pref_wg_sl")));
        actionMap.put(ActionHandler.WG_SWEEP_RIGHT, parseIntentUri(PrefUtils.getString("pref_wg_sr")));
        actionMap.put(ActionHandler.HEADSETHOOK_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_headsethook_single_tap")));
        actionMap.put(ActionHandler.HEADSETHOOK_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_headsethook_long_press")));
        actionMap.put(ActionHandler.HEADSETHOOK_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_headsethook_double_tap")));
        actionMap.put(ActionHandler.FINGERPRINT_UP, parseIntentUri(PrefUtils.getString("pref_fp_up")));
        actionMap.put(ActionHandler.FINGERPRINT_DOWN, parseIntentUri(PrefUtils.getString("pref_fp_down")));
        actionMap.put(ActionHandler.FINGERPRINT_RIGHT, parseIntentUri(PrefUtils.getString("pref_fp_right")));

        actionMap.put(ActionHandler.FINGERPRINT_LEFT, parseIntentUri(PrefUtils.getString("pref_fp_left")));

        // Passing null to the HashSet copy constructor throws, so PrefUtils.getStringSet must
        // return a set, possibly empty, for both keys.
        Set customButtons = PrefUtils.getStringSet("pref_custom_buttons");
        allowedPackages = new HashSet(customButtons);

        homescreenOff = PrefUtils.getBoolean("pref_homescreen_off");

        Set bypassApps = PrefUtils.getStringSet("pref_apps_bypass");
        activeListeners = new HashSet(bypassApps);

    }

    /**
     * Returns null in two cases, a null argument or a URISyntaxException, so callers cannot tell a
     * missing preference from a malformed one. Flags 0 means the string is read as a plain intent
     * URI, as produced by Intent.toUri.
     */
    public final Intent parseIntentUri(String uri) {
        if (uri == null)
            return null;

        Intent intent = null;
        try {
            intent = Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {

        }
        return intent;
    }

    /**
     * Builds intent2 from string extras on the given intent: prefLabel becomes the action, and
     * prefPackage, prefData and prefComp narrow the target. prefExtra and prefExtra2 each add one
     * typed extra. prefActivity then selects delivery through an activity PendingIntent or through
     * a plain broadcast. Any failure shows the not_available message instead of throwing.
     */
    public final void launchPrefIntent(Intent intent) {
        try {
            String prefLabel = intent.getStringExtra("prefLabel");
            String prefPackage = intent.getStringExtra("prefPackage");
            String prefData = intent.getStringExtra("prefData");
            String prefComp = intent.getStringExtra("prefComp");
            String prefExtra = intent.getStringExtra("prefExtra");
            String prefExtra2 = intent.getStringExtra("prefExtra2");
            boolean prefActivity;
            prefActivity = intent.getBooleanExtra("prefActivity", false);
            Intent intent2 = new Intent(prefLabel);
            // A package is set only when it is longer than two characters, so values such as "" or
            // "0" leave the intent unrestricted.
            if (prefPackage != null) {
                if (prefPackage.length() > 2)
                    intent2.setPackage(prefPackage);
            }
            if (prefData != null) {
                if (prefData.length() > 0)
                    intent2.setData(Uri.parse(prefData));
            }

            // The component needs prefPackage to be non-null but not longer than two characters,
            // so a short package can still be combined with a class name here even though
            // setPackage skipped it.
            if (prefComp != null && prefPackage != null) {
                if (prefComp.length() > 0) {
                    ComponentName comp = new ComponentName(prefPackage, prefComp);
                    intent2.setComponent(comp);
                }
            }
            try {
                if (prefExtra != null) {
                    if (prefExtra.contains(":")) {
                        try {
                            String[] extraArray = prefExtra.split(":");
                            String key = extraArray[0];
                            String value = extraArray[1];
                            // Picks the extra's type in this order: exact "true" or "false"
                            // becomes a boolean. Any letter triggers a suffix check, where "2.5D"
                            // gives a double, "2.5F" a float and "7L" a long, and any other
                            // lettered value such as "abc" or "1e5" stays a string. Otherwise a
                            // value with digits gives a float if it contains "." or ",", and an
                            // int if not.
                            if (value.equals("true") || value.equals("false")) {
                                boolean b = Boolean.parseBoolean(value);
                                intent2.putExtra(key, b);
                            } else if (Pattern.matches(".*[a-zA-Z]+.*", value)) {
                                if (value.substring(value.length() - 1).equals("D")) {
                                    value = value.substring(0, value.length() - 1);
                                    double dd = Double.parseDouble(value);
                                    intent2.putExtra(key, dd);
                                } else if (value.substring(value.length() - 1).equals("F")) {
                                    value = value.substring(0, value.length() - 1);
                                    float f = Float.parseFloat(value);
                                    intent2.putExtra(key, f);
                                } else if (value.substring(value.length() - 1).equals("L")) {
                                    value = value.substring(0, value.length() - 1);
                                    long l = Long.parseLong(value);
                                    intent2.putExtra(key, l);
                                } else {
                                    intent2.putExtra(key, value);
                                }
                            } else {
                                try {
                                    // Dots and commas are removed before the digit test, so "."
                                    // alone has no digits and is stored as a string. "1,5" passes
                                    // the test, but Float.parseFloat throws on it, and the inner
                                    // catch drops the extra.
                                    if (Pattern.matches(".*[0-9]+.*", value.replace(".", "").replace(",", ""))) {
                                        if (value.contains(".") || value.contains(",")) {
                                            float ff = Float.parseFloat(value);
                                            intent2.putExtra(key, ff);
                                        } else {
                                            int ii = Integer.parseInt(value);
                                            intent2.putExtra(key, ii);
                                        }
                                    } else {
                                        intent2.putExtra(key, value);
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
                return;
            }


            try {
                // Uses the same parsing rules as prefExtra. Because putExtra replaces an existing
                // key, a prefExtra2 with the same key overwrites the first value.
                if (prefExtra2 != null) {
                    if (prefExtra2.contains(":")) {
                        try {
                            String[] extraArray2 = prefExtra2.split(":");
                            String key2 = extraArray2[0];
                            String value2 = extraArray2[1];
                            if (value2.equals("true") || value2.equals("false")) {
                                boolean b2 = Boolean.parseBoolean(value2);
                                intent2.putExtra(key2, b2);
                            } else if (Pattern.matches(".*[a-zA-Z]+.*", value2)) {
                                if (value2.substring(value2.length() - 1).equals("D")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    double dd = Double.parseDouble(value2);
                                    intent2.putExtra(key2, dd);
                                } else if (value2.substring(value2.length() - 1).equals("F")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    float f = Float.parseFloat(value2);
                                    intent2.putExtra(key2, f);
                                } else if (value2.substring(value2.length() - 1).equals("L")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    long l = Long.parseLong(value2);
                                    intent2.putExtra(key2, l);
                                } else {
                                    intent2.putExtra(key2, value2);
                                }
                            } else {
                                try {
                                    if (Pattern.matches(".*[0-9]+.*", value2.replace(".", "").replace(",", ""))) {
                                        if (value2.contains(".") || value2.contains(",")) {
                                            float ff = Float.parseFloat(value2);
                                            intent2.putExtra(key2, ff);
                                        } else {
                                            int ii = Integer.parseInt(value2);
                                            intent2.putExtra(key2, ii);
                                        }
                                    } else {
                                        intent2.putExtra(key2, value2);
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
                return;
            }

            // prefActivity true means intent2 is started as an activity. FLAG_ACTIVITY_NEW_TASK is
            // needed because a service has no task to launch into.
            if (prefActivity) {
                try {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                    return;
                }

                try {
                    try {
                        // Request code 0 with FLAG_IMMUTABLE is used on every call. If sending
                        // throws ActivityNotFoundException, the same intent is retried as a
                        // broadcast PendingIntent, and any other failure shows not_available.
                        final PendingIntent pI = PendingIntent.getActivity(this, 0,
                                intent2, PendingIntent.FLAG_IMMUTABLE);
                        sendPendingIntent(pI);
                    } catch (ActivityNotFoundException e) {
                        final PendingIntent pI = PendingIntent.getBroadcast(this, 0,
                                intent2, PendingIntent.FLAG_IMMUTABLE);
                        sendPendingIntent(pI);
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                }

            } else {
                try {
                    // Without prefActivity the intent is only broadcast, so it reaches receivers
                    // and never an activity.
                    sendBroadcast(intent2);
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                }
            }

        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
            return;
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
     * AsyncTasks on the default serial executor. The intent is handed to HttpGetTask unchanged.
     */
    public final void runIntentTask(Intent intent) {
        try {
            new HttpGetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * True when the stream's current volume does not exceed that stream's maximum, as both values
     * are reported by AudioManager.
     */
    public final boolean isVolumeInRange(int streamType) {
        return audioManager2.getStreamVolume(streamType) <= audioManager2.getStreamMaxVolume(streamType);
    }

    /**
     * The method chosen depends on the Android version. On R and later with pref_alt_screenshot
     * set, the order is Shizuku, then root, then the accessibility screenshot API. On P without
     * pref_screenshot_sound, the fallback activity is used. Below P it tries a key event, then the
     * keycode server, then the fallback activity. Every other case ends at the global action at
     * the end.
     */
    public final void performScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PrefUtils.getBoolean("pref_alt_screenshot")) {
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    captureScreenshotShizuku();
                } else if (PrefUtils.getBoolean("pref_root")) {
                    captureScreenshotShell();
                } else {
                    takeScreenshotApi();
                }
                return;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            if (!PrefUtils.getBoolean("pref_screenshot_sound")) {
                launchFallbackActivity(this);
                return;
            }
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            if (PrefUtils.getBoolean("pref_root")) {
                // altInput chooses between a root shell input command and ColorUtils.sendKeycode
                // for the same key code.
                if (altInput) {
                    RootUtils.runCommand("input keyevent 120");
                } else {
                    ColorUtils.sendKeycode(this, "120");
                }
                return;
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(KeyEvent.KEYCODE_SYSRQ);
                    return;
                } catch (RemoteException e) {

                }
            } else if (!PrefUtils.getBoolean("pref_screenshot_sound")) {
                Context ctx = serviceRef.get();
                if (DeviceUtils.isKeycodeServerEnabled()) {
                    ServerChecker serverChecker = new ServerChecker();
                    if (!serverChecker.sendCommand("120KEYCODE_SERVER_TOKEN")) {
                        PrefUtils.putBoolean("keycode_server_disabled", true);
                        PrefUtils.putBoolean("pref_simulate_keycodes", false);
                    } else {
                        return;
                    }
                }
            }
            // Reached whenever the root, Shizuku or keycode-server paths did not return, including
            // when the server is not enabled.
            launchFallbackActivity(this);
            return;
        }
        // Android 10, Android 9 with the screenshot sound, or Android 11+ without the alternative method
        ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
    }

    /**
     * Runs screencap through RootUtils to write a PNG into Pictures/Screenshots, named
     * Screenshot_yyyyMMdd-HHmmss.png from the current time. Two captures within the same second
     * get the same name. After the command, a shutter sound plays and the saved path is shown. Any
     * exception switches to the global screenshot action on Q and later, or to the fallback
     * activity below Q.
     */
    public final void captureScreenshotShell() {
        try {
            final long time = System.currentTimeMillis();
            final String fileName = String.format("Screenshot_%s.png",
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
            final File screenshotsDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            final File screenshotFile = new File(screenshotsDir, fileName);
            final String path = screenshotFile.getAbsolutePath();
            String cmd = "screencap -p " + path;
            RootUtils.execCommand(cmd);

            final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
            mp.start();
            showMessage(getString(R.string.saved_to) + "/" + path);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            } else {
                launchFallbackActivity(getApplicationContext());
            }
        }
    }

    /**
     * Follows the same steps as captureScreenshotShell, but runs screencap through
     * shizukuInterface.exec2 and shows no saved-path message. A null or failing interface lands in
     * the catch and uses the same version-based fallback.
     */
    public final void captureScreenshotShizuku() {
        try {
            final long time = System.currentTimeMillis();
            final String fileName = String.format("Screenshot_%s.png",
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
            final File screenshotsDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            final File screenshotFile = new File(screenshotsDir, fileName);
            final String path = screenshotFile.getAbsolutePath();
            String cmd = "screencap -p " + path;
            shizukuInterface.exec2(cmd);

            final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
            mp.start();
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            } else {
                launchFallbackActivity(getApplicationContext());
            }
        }
    }

    /**
     * Uses the accessibility takeScreenshot API from R onward on the default display. The
     * callbacks run on the executor from ExecutorHolder, not necessarily on the main thread.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public final void takeScreenshotApi() {
        takeScreenshot(Display.DEFAULT_DISPLAY, ExecutorHolder.getExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onFailure(int errorCode) {
                postMessage(HomeButtonService.this, getString(R.string.screenshot_failed_title));
            }

            @Override
            public void onSuccess(ScreenshotResult screenshot) {
                // The hardware buffer is wrapped into a Bitmap and closed by the
                // try-with-resources. The PNG is then written to the Uri from saveBitmapForward.
                // Only after a successful write does the shutter play and handleScreenshotSaved
                // receive the bitmap.
                Bitmap bitmap = null;
                final long time = System.currentTimeMillis();
                try (HardwareBuffer hardwareBuffer = screenshot.getHardwareBuffer()) {
                    bitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, screenshot.getColorSpace());
                }
                final String fileName = String.format("Screenshot_%s.png",
                        new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
                Uri uri = saveBitmapForward(HomeButtonService.this, bitmap, time, fileName);

                // A relative display path built from DIRECTORY_PICTURES, not a filesystem path,
                // and it is passed to handleScreenshotSaved alongside the Uri.
                String path = Environment.DIRECTORY_PICTURES + "/Screenshots/" + fileName;
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    postMessage(HomeButtonService.this, getString(R.string.screenshot_failed_title));
                    return;
                }
                final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
                mp.start();

                handleScreenshotSaved(HomeButtonService.this, bitmap, time, uri, path);
                // Recycling must stay after handleScreenshotSaved, because that call still
                // receives the bitmap.
                bitmap.recycle();
            }
        });
    }


    /**
     * Sends KEYCODE_SEARCH by the first available method: root shell, then Shizuku injection, then
     * the keycode server when WRITE_SECURE_SETTINGS is not granted. Only the remaining cases reach
     * sendKeyViaInputMethod. The not_available message is shown when the input-method send throws
     * or when an outer step fails.
     */
    public final void sendSearchKey() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                RootUtils.runCommand("input keyevent KEYCODE_SEARCH");
                return;
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(KeyEvent.KEYCODE_SEARCH);
                    return;
                } catch (Exception e) {
                    if (ColorUtils.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                            != PackageManager.PERMISSION_GRANTED) {
                        showMessage(getString(R.string.shizuku_error));
                        return;
                    }
                }
            } else if (ColorUtils.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED
                    && ColorUtils.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // This branch returns whether or not the server accepted the command. On failure
                // it shows keycode_server_msg and records keycode_server_disabled with
                // pref_simulate_keycodes off.
                ServerChecker serverChecker = new ServerChecker();
                if (!serverChecker.sendCommand("084KEYCODE_SERVER_TOKEN")) {
                    showMessage(getString(R.string.keycode_server_msg));
                    PrefUtils.putBoolean("keycode_server_disabled", true);
                    PrefUtils.putBoolean("pref_simulate_keycodes", false);
                }
                return;
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
            return;
        }
        // Reached only when the permission is granted, or after a Shizuku failure with the
        // permission granted.
        try {
            sendKeyViaInputMethod(KeyEvent.KEYCODE_SEARCH);
            return;
        } catch (Exception e) {
        }
        showMessage(getString(R.string.not_available));
    }
}
