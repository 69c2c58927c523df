/*
 * Accessibility service base that remaps hardware buttons. Its static helpers reach the running
 * service through a weak reference to send keys, vibrate, show toasts and post or cancel ongoing
 * notifications. Keys go out either as media key events through AudioManager or by switching the
 * default input method to the app's own one. Much of the state is static and shared, including the
 * foreground package, hold and double-click flags, timestamps and the saved input method, and it
 * is written through plain setters and read back by getters. Long presses are tracked by a held
 * flag that scheduleLongPress sets and a delayed reset task on mainHandler2 clears. Instance work
 * is reached through static invoke helpers that forward to the given service.
 */
package flar2.homebutton;
import app.NotificationBuilder;
import app.LineListener;
import app.LogLineListener;
import app.VoidAction;
import app.ConnectionCallback;
import app.DeviceUtils;
import app.PrefUtils;
import app.KeyPressRunnable;
import app.ColorUtils;
import app.FeatureState;
import app.KeyControllerListener;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Accessibility service behind the button remapping: key sending, vibration, notifications
// and the state shared between its parts.
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {

    public static long lastActionTime;

    public static boolean isPowerMenuShown;

    public static boolean active;

    public static boolean initialized;

    public static boolean headsetConnected;

    public static boolean edgeStayInApp;

    /**
     * Weak reference to the running service; the static helpers cast its referent to Context or
     * HomeButtonService, and once it is unset or cleared get() returns null, which goHome
     * tolerates by catching the NullPointerException.
     */
    public static WeakReference serviceRef;

    /**
     * Written by setLongPressHandling; volatile, so a write on one thread is seen by others
     * without locking.
     */
    public static volatile boolean suspended;

    public static HashSet activeListeners;

    public static HashSet allowedApps;

    public static HashSet clickableDescriptions;
    public static HashSet buttonMethodAlt;
    public static HashSet blockedApps;
    public static HashSet allowedPackages;
    public static HashSet activeComponents;

    public static MediaPlayer buttonSoundPlayer;

    public static Vibrator vibrator;

    public static volatile boolean isScreenRecording;

    public static volatile boolean isWakeLocked;

    public static boolean assistActive;

    public static boolean backAfterSearch;

    public static ButtonReceiver buttonReceiver;

    /**
     * -1 marks that no key code has been recorded yet.
     */
    public static int lastKeyCode = -1;

    /**
     * Starts true, so isEnabled reports enabled until setEnabled(false) is called.
     */
    public static boolean enabled = true;

    public static boolean headsetOn;
    public static boolean headsetOff;

    public static boolean cameraFallback;

    public static boolean altHome;

    public static Notification flashlightNotification;

    public static boolean doubleTapEnabled;

    public static boolean altInput;

    public static boolean closeSystemDialogs;

    /**
     * Volatile holder for a runnable handed over through setPendingRunnable and read back with
     * getPendingRunnable; nothing shown here runs it.
     */
    public static volatile Runnable pendingRunnable;

    public static volatile boolean isDoubleClick;

    /**
     * Raised by adjustVolumeAndKey after it sends a key and sets the volume; nothing shown here
     * lowers it again.
     */
    public static volatile boolean volumeKeyPending;

    /**
     * Cached by getAudioService on first use, so the context passed on that first call decides
     * which service is kept.
     */
    public static AudioManager audioManager;

    public static volatile long lastKeyTime;

    public static FeatureState featureState;

    public static volatile long lastEventTime;

    /**
     * Handler on which scheduleLongPress posts homeResetTask and from which cancelLongPress
     * removes it; it is not assigned in the shown code, and while it is null both methods swallow
     * the resulting exception.
     */
    public static Handler mainHandler2;

    /**
     * True from scheduleLongPress until homeResetTask or cancelLongPress clears it, so at most
     * 1500 ms after the last schedule.
     */
    public static volatile boolean held;

    public static volatile boolean isTriggered;

    public static SensorManager sensorManager;

    public static Sensor proximitySensor;

    /**
     * Last known foreground package; getForegroundPackage overwrites it when usage stats give an
     * answer and otherwise returns whatever was stored here last, including by setCurrentPackage.
     */
    public static String currentPackage;

    public static boolean isDoubleClickPending;

    public static boolean holdActive;

    public static boolean screenOnFlag;

    public static boolean repeatKeyEnabled;

    public static boolean altButtonMethod;

    /**
     * Posted with a 1500 ms delay by scheduleLongPress; running it only clears held, so a hold
     * that is not renewed expires on its own.
     */
    public static final Runnable homeResetTask = () -> clearHeld();

    /**
     * Static counter read by getKeyHoldCount and written by setKeyHoldCount, separate from the
     * per-instance pressCount2.
     */
    public static int pressCount = 0;

    /**
     * Created during class initialisation with the no-argument constructor, so it is bound to the
     * looper of the thread that first loads this class.
     */
    public static final Handler mainHandler = new Handler();

    /**
     * Key code and wall-clock time of the last key sent through the input-method path; the pair
     * (-1, -1) means none has been sent yet.
     */
    public static Pair lastVolumeEvent = new Pair<>(-1, -1L);
    /**
     * Default input method saved before switching to the app's own one; it stays empty until
     * sendKeyViaInputMethod first sees a different method.
     */
    public static String previousInputMethod = "";

    public Handler delayHandler;

    public IInputManager inputManager;

    public ShizukuAidlInterface shizukuManager;

    public NotificationManager notificationManager;

    /**
     * Volatile per-instance counters and timestamp, reached from other classes only through the
     * static getters and setters that take a service.
     */
    public volatile int clickCount2;

    public Handler longPressHandler;

    public volatile int pressCount2;

    public volatile long lastTimestamp;

    public boolean isBackPending;

    public AudioManager audioManager2;

    public Map actionMap;

    public boolean dragging;

    public final Runnable delayedTask;
    public final Runnable resetTask;
    public final Runnable repeatTask;

    public final Runnable longPressRunnable;

    public final BroadcastReceiver screenReceiver;

    public final KeyControllerListener keyListener;

    public final VoidAction requestListener;

    public final ServiceConnection shizukuConnection;

    public final ConnectionCallback callbackListener;

    /**
     * Reports repeatKeyEnabled, the flag that setSwipeActive writes.
     */
    public static boolean isKeyRepeatEnabled() {
        return repeatKeyEnabled;
    }

    /**
     * Removes any pending homeResetTask and clears held; held is also cleared in the catch, so a
     * null mainHandler2 still ends with held false.
     */
    public static void cancelLongPress() {
        try {
            mainHandler2.removeCallbacks(homeResetTask);
            held = false;
        } catch (Exception e){
            held = false;
        }
    }
    public static void setCurrentPackage(String pn) {
        currentPackage = pn;
    }
    /**
     * Asks usage stats for the most recently used package and caches it in currentPackage. On API
     * level 21 or lower, without usage access, or with no stats, it returns the cached value
     * unchanged, which may be null.
     */
    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Intent[] intentArr = DeviceUtils.intents;
            if (Build.VERSION.SDK_INT >= 21) {
                boolean usageAccessGranted;
                try {
                    // Usage access is read from the get_usage_stats app op for this app's own uid;
                    // any failure during the lookup counts as not granted.
                    ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) context.getApplicationContext().getSystemService("appops");
                    usageAccessGranted = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
                } catch (Exception ignored) {
                    usageAccessGranted = false;
                }
                if (usageAccessGranted) {
                    long currentTimeMillis = System.currentTimeMillis();
                    UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
                    // The window covers the last 1000 * 1000 = 1,000,000 ms, about 16.7 minutes,
                    // of daily buckets.
                    List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 1000 * 1000, currentTimeMillis);
                    if (usageStatsList != null && usageStatsList.size() > 0) {
                        // Keyed by last-used time so that lastKey gives the newest entry; entries
                        // with equal times overwrite each other, and the later one in the list
                        // wins.
                        TreeMap<Long, UsageStats> treeMap = new TreeMap<Long, UsageStats>();
                        for (UsageStats usageStats : usageStatsList) {
                            treeMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        if (!treeMap.isEmpty()) {
                            // Example: stats for A used at 1000 and B used at 2000 leave 2000 as
                            // lastKey, so B becomes currentPackage.
                            currentPackage = treeMap.get(treeMap.lastKey()).getPackageName();
                        }
                    }
                }
            }
        }
        return currentPackage;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isVolumeKeyPending() {
        return volumeKeyPending;
    }

    /**
     * True only when a package with the fixed id is installed; the lookup throwing
     * NameNotFoundException is the not-installed case.
     */
    public static boolean isSamsungButtonsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("flar2.samsungbuttons", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Both toast helpers use the service from serviceRef as context and must be called on a thread
     * with a looper; showToastOnMainThread provides that for callers on other threads.
     */
    public static void showToast(String message) {
        Toast.makeText((Context) serviceRef.get(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessage(String message) {
        Toast.makeText((Context) serviceRef.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exposes the instance's longPressHandler to callers outside the service.
     */
    public static Handler getCallbackHandler(HomeButtonService service) {
        return service.longPressHandler;
    }

    /**
     * Injects a synchronous down-and-up key with Instrumentation, which may not run on the main
     * thread, so the caller starts a new thread for it. If injection throws, the fallback makes
     * the app's own input method the default, as the path for other foreground apps does.
     */
    public static void sendKeyAndRestoreIme(int originalKeyCode, ContentResolver contentResolver) {
        try {
            new Instrumentation().sendKeyDownUpSync(originalKeyCode);
        } catch (Exception e) {
            Settings.Secure.putString(contentResolver, "default_input_method", "flar2.homebutton/.utils.BMIME");
        }
    }

    /**
     * A fresh handler on the main looper lets any thread ask for a toast; the toast is shown
     * later, on the main thread.
     */
    public static void showToastOnMainThread(String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            showToastMessage(message);
        });
    }

    /**
     * Posts notification id 92 for the keep-screen-on state, or cancels it when on is false.
     * Tapping it sends the BM_ACTION_KEEP_SCREEN_ON_DISABLE broadcast. Every exception is
     * swallowed, including a missing notification service.
     */
    public static void updateKeepScreenNotification(Context context, boolean on) {
        int path = flar2.homebutton.R.string.keep_screen_on;
        String nid = "BM_NOTIF_ID_SERVICE_HIGH";
        String nname = "BM_NOTIF_SERVICE_HIGH";

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (on) {
                // Channels exist only from Android O; this high channel id is the same one
                // updateSnoozeNotification uses when priority is preferred.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(nid, nname, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                NotificationBuilder notification = new NotificationBuilder(context, nname);
                notification.channelId = nid;
                notification.notification.icon = flar2.homebutton.R.drawable.ic_bm_notif;
                notification.setFlag(2, true);
                notification.setFlag(16, false);
                notification.priority = Notification.PRIORITY_HIGH;
                notification.color = context.getResources().getColor(flar2.homebutton.R.color.colorAccent);
                notification.showWhen = false;

                // The layout depends on the version: below N the message goes into the content
                // text under the app name, from O it is split into title and text, and on N and
                // N_MR1 the whole message becomes the title.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notification.setContentText(context.getString(path) + " - " + context.getString(flar2.homebutton.R.string.tap_to_disable));
                    notification.setContentTitle(context.getString(flar2.homebutton.R.string.app_name));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification.setContentTitle(context.getString(path));
                    notification.setContentText(context.getString(flar2.homebutton.R.string.tap_to_disable));
                } else {
                    notification.setContentTitle(context.getString(path) + " - " + context.getString(flar2.homebutton.R.string.tap_to_disable));
                }

                // Request code 0 with FLAG_UPDATE_CURRENT makes a repost reuse and update the same
                // pending intent instead of adding another; FLAG_IMMUTABLE keeps the sent intent
                // from being filled in by others.
                PendingIntent pendingIntentDisable = PendingIntent.getBroadcast(context, 0, new Intent("BM_ACTION_KEEP_SCREEN_ON_DISABLE"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                notification.contentIntent = pendingIntentDisable;

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(92, notification.build());

            } else {
                // Cancelling an id that is not showing does nothing, so repeated calls with false
                // are harmless.
                notificationManager.cancel(92);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts or cancels notification id 97, which says whether remapping is active or paused.
     * Tapping it broadcasts BM_ACTION_TOGGLE_SNOOZE, and exceptions are swallowed as in
     * updateKeepScreenNotification.
     */
    public static void updateSnoozeNotification(Context context, boolean on) {
        String nName;
        String path1;
        String path2;
        String nId;
        String nid = "BM_NOTIF_ID_SERVICE";
        String nname = "BM_NOTIF_SERVICE";

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel;
                    // pref_notification_priority chooses between the high channel at default
                    // importance and the normal channel at minimum importance.
                    if (PrefUtils.getBoolean("pref_notification_priority")) {
                        nId = "BM_NOTIF_ID_SERVICE_HIGH";
                        nName = "BM_NOTIF_SERVICE_HIGH";
                        notificationChannel = new NotificationChannel(nId, nName, NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notificationChannel = new NotificationChannel(nid, nname, NotificationManager.IMPORTANCE_MIN);
                    }
                    notificationChannel.setShowBadge(false);

                    if (PrefUtils.getBoolean("pref_notification_priority")) {
                        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
                    }
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                NotificationBuilder notification;
                // The same preference is read again for the builder's channel and priority, so all
                // three agree unless the value changes during the call.
                if (PrefUtils.getBoolean("pref_notification_priority")) {
                    nname = "BM_NOTIF_SERVICE_HIGH";
                    notification = new NotificationBuilder(context, nname);
                    notification.channelId = "BM_NOTIF_ID_SERVICE_HIGH";
                } else {
                    notification = new NotificationBuilder(context, nname);
                    notification.channelId = nid;
                }
                notification.notification.icon = flar2.homebutton.R.drawable.ic_bm_notif;
                notification.setFlag(2, true);
                notification.setFlag(16, false);

                if (PrefUtils.getBoolean("pref_notification_priority")) {
                    notification.priority = Notification.PRIORITY_HIGH;
                } else {
                    notification.priority = Notification.PRIORITY_MIN;
                }
                notification.color = context.getResources().getColor(flar2.homebutton.R.color.colorAccent);
                notification.showWhen = false;

                // pref_temp_disable selects the paused wording with a resume hint, otherwise the
                // enabled wording with a pause hint; the per-version layout follows the
                // keep-screen-on notification.
                if (PrefUtils.getBoolean("pref_temp_disable")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notification.setContentText(context.getString(flar2.homebutton.R.string.service_paused) + " - " + context.getString(flar2.homebutton.R.string.tap_to_resume));
                        path2 = context.getString(flar2.homebutton.R.string.app_name);
                        notification.setContentTitle(path2);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_paused));
                        path1 = context.getString(flar2.homebutton.R.string.tap_to_resume_remapping);
                        notification.setContentText(path1);
                    } else {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_paused) + " - " + context.getString(flar2.homebutton.R.string.tap_to_resume));
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notification.setContentText(context.getString(flar2.homebutton.R.string.service_enabled) + " - " + context.getString(flar2.homebutton.R.string.tap_to_pause));
                        path2 = context.getString(flar2.homebutton.R.string.app_name);
                        notification.setContentTitle(path2);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_enabled));
                        path1 = context.getString(flar2.homebutton.R.string.tap_to_pause_remapping);
                        notification.setContentText(path1);
                    } else {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_enabled) + " - " + context.getString(flar2.homebutton.R.string.tap_to_pause));
                    }
                }

                // Same request code and flags as the keep-screen-on intent, but a different
                // action, so the system keeps the two as separate pending intents.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("BM_ACTION_TOGGLE_SNOOZE"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = pendingIntent;
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(97, notification.build());
            } else {
                notificationManager.cancel(97);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the static pressCount, not the per-service pressCount2 returned by getPressCount.
     */
    public static int getKeyHoldCount() {
        return pressCount;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    // Sends a key by switching to the app's own input method, which injects it
    public static void sendKeyViaInputMethod(int keyCode) {
        // Without WRITE_SECURE_SETTINGS the default input method cannot be changed, so the method
        // only posts a toast and returns; any check result other than 0 counts as denied.
        if (ColorUtils.checkSelfPermission((Context) serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") != 0) {
            try {
                showToastOnMainThread("Please grant WRITE_SECURE_SETTINGS permission");
            } catch (Exception ignored) {
            }
            return;
        }

        // Refreshes currentPackage first. While the keyguard is locked, the key goes out only when
        // cameraFallback is set or the foreground package passes both camera substring checks; a
        // null package skips those checks.
        currentPackage = getForegroundPackage((Context) serviceRef.get());
        if (isKeyguardLocked((Context) serviceRef.get())) {
            if (currentPackage != null && !currentPackage.contains("amera") && !cameraFallback)
                return;
            if (currentPackage != null && !currentPackage.contains(getCameraPackage((Context) serviceRef.get())) && !cameraFallback)
                return;
        }

        // When closeSystemDialogs is set, open system UI is dismissed first: below Android S by
        // the close-dialogs broadcast, from S by the accessibility global action.
        if (closeSystemDialogs) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    ((HomeButtonService) serviceRef.get()).sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            } else {
                ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            }
        }

        // With a null content resolver nothing is recorded or sent.
        final ContentResolver contentResolver = ((HomeButtonService) serviceRef.get()).getContentResolver();
        if (contentResolver != null) {
            // The app's own input method is never saved as the previous one, so repeated calls
            // keep the method that was active before the first switch.
            final String defaultInputMethod = Settings.Secure.getString(contentResolver, "default_input_method");
            if (!defaultInputMethod.equals("flar2.homebutton/.utils.BMIME")) {
                previousInputMethod = defaultInputMethod;
            }

            // Records this key code with the current time, replacing the earlier pair, before
            // either sending path runs.
            lastVolumeEvent = new Pair<>(keyCode, System.currentTimeMillis());

            // When this app is itself in front, the key is injected directly on a new thread;
            // otherwise the default input method is switched to the app's own. Neither branch
            // restores previousInputMethod itself.
            if ("flar2.homebutton".equals(currentPackage)) {
                int originalKeyCode = keyCode;
                new Thread(() -> sendKeyAndRestoreIme(originalKeyCode, contentResolver)).start();
            } else {
                Settings.Secure.putString(contentResolver, "default_input_method", "flar2.homebutton/.utils.BMIME");
            }
        }
    }

    public static void doNothing() {
    }

    public static native void A3();

    /**
     * Vibrates for twice the given value in milliseconds, so 40 gives 80 ms. Zero, a negative
     * value or a missing vibrator does nothing, and vibrator errors are swallowed.
     */
    public static void vibrateFor(int f) {
        try {
            if (vibrator != null && f > 0) vibrator.vibrate(2 * f);
        } catch (Exception ignored) {
        }
    }

    public static void setPowerMenuShown(boolean b) {
        isPowerMenuShown = b;
    }

    /**
     * The key is sent first, then the music volume is set with the volume UI shown, and only then
     * is volumeKeyPending raised.
     */
    public static void adjustVolumeAndKey(int keyCode, int volume, Context context) {
        sendKeyPress(keyCode, context);
        getAudioService(context).setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        volumeKeyPending = true;
    }

    /**
     * Writes the suspended flag.
     */
    public static void setLongPressHandling(boolean b) {
        suspended = b;
    }

    public static void setDragging(HomeButtonService service, boolean b) {
        service.dragging = b;
    }

    public static int getClickCount(HomeButtonService service) {
        return service.clickCount2;
    }

    public static void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }

    /**
     * One down event is built, and its up twin is derived with changeAction so both share the same
     * key and times; both go through AudioManager as media key events rather than raw input.
     */
    public static void sendKeyPress(int keyCode, Context c) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        dispatchMediaKey(keyEvent, c);
        dispatchMediaKey(KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP), c);
    }

    public static void dispatchMediaKey(KeyEvent k, Context c) {
        getAudioService(c).dispatchMediaKeyEvent(k);
    }

    public static AudioManager getAudioManager(HomeButtonService service) {
        return service.audioManager2;
    }

    public static boolean isDismissOnLock() {
        return holdActive;
    }

    /**
     * Fetches AudioManager lazily and caches it, so later calls ignore their context argument.
     */
    public static AudioManager getAudioService(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService("audio");
        }
        return audioManager;
    }

    /**
     * Fixed 80 ms pulse, the same length vibrateBriefly uses; vibrateLong uses 220 ms. Errors are
     * swallowed in each.
     */
    public static void vibrateTick() {
        try {
            if (vibrator != null) vibrator.vibrate(80);
        } catch (Exception ignored) {
        }
    }

    public static void vibrateLong() {
        try {
            if (vibrator != null) vibrator.vibrate(220);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the system app-details page for the current foreground package. The page is kept out
     * of history and recents, and a missing activity or a security error is ignored.
     */
    public static void openAppDetails(Context context) {
        String foregroundPackage = null;
        try {
            foregroundPackage = getForegroundPackage((Context) serviceRef.get());
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.setData(Uri.parse("package:" + foregroundPackage));
            context.startActivity(i);
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    public static void vibrateBriefly()

    {
        try {
            if (vibrator != null) vibrator.vibrate(80);
        } catch (Exception ignored) {
        }

    }

    /**
     * The pattern starts at once, buzzes 30 ms, pauses 50 ms and buzzes 30 ms; repeat index -1
     * plays it once.
     */
    public static void vibratePattern() {
        try {
            if (vibrator != null) vibrator.vibrate(new long[]{0, 30, 50, 30}, -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Captures the arguments for later use, for example on a handler; nothing runs until the
     * returned runnable does.
     */
    public static Runnable createVolumeRunnable(final int keyCode, final int volume, final Context context){
        return () -> adjustVolumeAndKeySafely(keyCode, volume, context);
    }

    public static void vibratePatternTask(){
        vibratePattern();
    }

    public static void vibrateLongTask() {
        vibrateLong();
    }

    public static void vibrateTickTask() {
        vibrateTick();
    }

    public static WeakReference getServiceReference() {
        return serviceRef;
    }

    public static Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    public static SensorManager getSensorManager() {
        return sensorManager;
    }

    public static Sensor getProximitySensor() {
        return proximitySensor;
    }

    public static FeatureState getFeatureState() {
        return featureState;
    }

    public static Map getKeyMap(HomeButtonService service) {
        return service.actionMap;
    }

    public static Runnable getTimeoutRunnable(HomeButtonService service) {
        return service.longPressRunnable;
    }

    public static long getLastPressTimestamp() {
        return lastKeyTime;
    }

    public static void setLastPressTimestamp(long t) {
        lastKeyTime = t;
    }

    public static ShizukuAidlInterface getShizukuManager(HomeButtonService service) {
        return service.shizukuManager;
    }

    public static void setActive(boolean b) {
        active = b;
    }

    public static void setInitialized(boolean b) {
        initialized = b;
    }

    /**
     * Writes altHome; isDismissOnLock, by contrast, reads holdActive.
     */
    public static void setPowerMenuActive(boolean b) {
        altHome = b;
    }

    /**
     * Stores the caller's set itself in activeListeners, so later changes to that set are seen
     * here.
     */
    public static void setBackIgnoreApps(HashSet d) {
        activeListeners = d;
    }

    /**
     * Stores the caller's set itself in allowedApps, without copying it.
     */
    public static void setAllowedPackages(HashSet d) {
        allowedApps = d;
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Returns the id of the first enabled input method whose id contains either listed fragment.
     * If none matches, the loop ends on the last enabled id, and an empty list gives an empty
     * string.
     */
    public static String findNonGoogleInputMethod() {
        List<InputMethodInfo> inputMethods = ((InputMethodManager) ((HomeButtonService) serviceRef.get()).getSystemService(
                "input_method")).getEnabledInputMethodList();

        Iterator<InputMethodInfo> it = inputMethods.iterator();
        String nguid = "";
        while (it.hasNext()) {
            nguid = it.next().getId();
            if (nguid.contains("com.google.android.inputmethod") ||
                    nguid.contains("com.sec.android.inputmethod/.SamsungKeypad")) {
                break;
            }
        }
        return nguid;
    }

    public static void setKeyHoldCount(int k) {
        pressCount = k;
    }

    /**
     * Only a trigger with no pending double click starts a hold: the earlier reset is removed and
     * a new one is posted 1500 ms out, so a second call at 1000 ms keeps held true until 2500 ms.
     * Any other state clears the hold.
     */
    public static void scheduleLongPress() {
        try {
            if (isTriggered && !isDoubleClickPending) {
                mainHandler2.removeCallbacks(homeResetTask);
                held = true;
                mainHandler2.postDelayed(homeResetTask, 1500);
                return;
            }
            cancelLongPress();
        } catch (Exception ignored) {
        }
    }

    public static void setUseAltMethod(boolean b) {
        altButtonMethod = b;
    }

    /**
     * Writes repeatKeyEnabled, the value isKeyRepeatEnabled returns.
     */
    public static void setSwipeActive(boolean b) {
        repeatKeyEnabled = b;
    }

    /**
     * Runs backgroundTask on the application's executor instead of the caller's thread.
     */
    public static void runBackgroundTask() {
        HomeButtonApplication.getExecutor().execute(() -> backgroundTask());
    }

    /**
     * The helpers that take a service forward to that instance's members, so callers must pass a
     * live service.
     */
    public static void invokeHandleNprState(HomeButtonService service, Boolean paused) {
        service.handleNprState(paused);
    }

    public static void requestVibration(int duration) {
        vibrateFor(duration);
    }

    /**
     * Requests the home global action from the service; a null or cleared serviceRef is tolerated
     * by catching the NullPointerException.
     */
    public static void goHome() {
        try {
            ((HomeButtonService) serviceRef.get()).performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        } catch (NullPointerException ignored) {
        }
    }

    public static boolean isScreenOn() {
        return screenOnFlag;
    }

    public static void invokeApplyServiceInfoQuietly(HomeButtonService service, AccessibilityServiceInfo info) {
        service.applyServiceInfoQuietly(info);
    }

    public static void invokeSetServiceInfoSafely(HomeButtonService service, AccessibilityServiceInfo info) {
        service.setServiceInfoSafely(info);
    }

    /**
     * Runs KeyPressRunnable on the calling thread rather than starting a new one.
     */
    public static void runKeyPress(int keyCode) {
        new KeyPressRunnable(keyCode).run();
    }

    public static long getLastTimestamp(HomeButtonService service) {
        return service.lastTimestamp;
    }

    public static int getPressCount(HomeButtonService service) {
        return service.pressCount2;
    }

    public static void setLastTimestamp(HomeButtonService service, long timestamp) {
        service.lastTimestamp = timestamp;
    }

    /**
     * Body of homeResetTask, ending a hold that scheduleLongPress started.
     */
    public static void clearHeld() {
        try {
            held = false;
        } catch (Exception ignored) {
        }
    }

    public static void setBackPending(HomeButtonService service, boolean pending) {
        service.isBackPending = pending;
    }

    public static void setShizukuManager(HomeButtonService service, ShizukuAidlInterface manager) {
        service.shizukuManager = manager;
    }

    public static void invokeInitInputManager(HomeButtonService service) {
        service.initInputManager();
    }

    public static void setScreenRecording(boolean b) {
        isScreenRecording = b;
    }

    public static void invokeBindShizukuService(HomeButtonService service) {
        service.bindShizukuService();
    }

    public static void setLastEventTime(long t) {
        lastEventTime = t;
    }

    public static void invokeInitFingerprintSupport(HomeButtonService service) {
        service.initFingerprintSupport();
    }

    // Package of the default camera app, guessed from the maker when no single app handles the capture intent
    public static String getCameraPackage(Context context) {
        // When the capture intent resolves to a chooser owned by the system package, there is no
        // single default. The maker, compared case-insensitively, then picks a fixed package, and
        // any other maker gets a generic one.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String packageName = "";
        try {
            packageName = intent.resolveActivity(packageManager).getPackageName();
            if (packageName.equals("android")) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.equalsIgnoreCase("oneplus")) {
                    return "com.oneplus.camera";
                }
                if (manufacturer.equalsIgnoreCase("huawei")) {
                    return "com.huawei.camera";
                }
                if (manufacturer.equalsIgnoreCase("honor")) {
                    return "com.huawei.camera";
                }
                if (manufacturer.equalsIgnoreCase("samsung")) {
                    return "com.sec.android.app.camera";
                }
                if (manufacturer.equalsIgnoreCase("htc")) {
                    return "com.htc.camera2";
                }
                if (manufacturer.equalsIgnoreCase("blackberry")) {
                    return "com.blackberry.camera";
                }
                if (manufacturer.equalsIgnoreCase("google")) {
                    return "com.google.android.GoogleCamera";
                }
                return "com.android.camera";
            }
        } catch (Exception ignored) {
        }
        // Returns the resolved package, or an empty string when resolution throws, for example
        // when no activity handles the capture intent.
        return packageName;
    }

    /**
     * Forwards to the service's insertScreenshot and returns the Uri it produces.
     */
    public static Uri invokeInsertScreenshot(HomeButtonService service, Bitmap bitmap, long timestamp, String name) {
        return service.insertScreenshot(bitmap, timestamp, name);
    }

    public static void invokeConfigureFingerprintGestures(HomeButtonService service) {
        service.configureFingerprintGestures();
    }

    public static void invokeLockScreen(HomeButtonService service) {
        service.lockScreen();
    }

    public static void setProximitySensor(Sensor sensor) {
        proximitySensor = sensor;
    }

    public static Intent invokeParseIntentUri(HomeButtonService service, String uri) {
        return service.parseIntentUri(uri);
    }

    public static void setSensorManager(SensorManager manager) {
        sensorManager = manager;
    }

    public static boolean invokeIsMusicPlaying(HomeButtonService service) {
        return service.isMusicPlaying();
    }

    public static void invokeB3(HomeButtonService service) {
        service.b3();
    }

    /**
     * Forwards the key code to handleLongPress on the given service.
     */
    public static void invokeHandleLongPress(HomeButtonService service, int keyCode) {
        service.handleLongPress(keyCode);
    }

}
