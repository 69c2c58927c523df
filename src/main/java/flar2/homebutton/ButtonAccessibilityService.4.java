/*
 * Accessibility service that turns button presses into configured actions: a stored preference
 * string is parsed into an Intent, whose "mode" extra decides whether it starts an activity,
 * starts a shortcut, or is routed by its action string to one of many built-in handlers such as
 * global navigation, media keys, toggles and text operations. Nearly all state lives in static
 * fields shared by the whole class, including the preferences, the main and background Handlers
 * and the flags that track held keys and pending screen-on handling. A persistent notification
 * with id 97 shows whether remapping is paused and carries a broadcast that toggles the pause.
 * Almost every step catches and ignores its exceptions, so a failing action simply has no effect.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;
import flar2.homebutton.controller.MessageController;
import flar2.homebutton.controller.ServerController;
import flar2.homebutton.utils.ButtonAction;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;

// Accessibility service that maps hardware and software buttons to actions.
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener,
        ServerController.KeyEventListener, MessageController.ServiceCallback {

    /**
     * Settings read by the static helpers; checkVolumeBypass reads it without a null check, so it
     * must be assigned before that method is called.
     */
    private static SettingsStore prefs;

    private static ScreenEventReceiver screenReceiver;
    private static boolean screenOn = true;

    /**
     * Set to true by sendMediaKey once a volume change has been applied; volatile so the value
     * written on one thread is seen on the others.
     */
    private static volatile boolean active = false;

    /**
     * True while delayedHomeTask is armed by scheduleLongPressReset, false again after
     * cancelLongPressReset.
     */
    private static volatile boolean keyHeld = false;

    /**
     * Raised by checkVolumeBypass and required by scheduleLongPressReset before it arms the
     * delayed task.
     */
    private static volatile boolean screenOnPending = false;

    private static HashSet<String> appsSet1, appsSet2, appsSet3, appsSet4, appsSet5, customKeyCodes;

    private static Vibrator vibrator;

    private static boolean serviceReady = false;
    private static boolean servicePaused = false;
    private static boolean lastWasBack = false;

    private static boolean asusDevice = false;
    private static boolean airplaneToggled = false;
    private static boolean lockedState;
    private static boolean longPressHandled = false;
    private static boolean backLongPressBlocked = false;
    private static boolean bluetoothToggled = false;
    private static boolean autoBrightness = false;

    private static boolean samsungButtons = false;

    private static boolean bluetoothBusy = false;
    private static boolean bbKeyboardEnabled;
    private static boolean bbKeyboardBlock;

    private static boolean deviceQuirk = false;

    private static boolean restartPending = false;

    private static boolean altInput = false;

    private static boolean altButtonMethod = false;

    private static boolean altHome = false;

    private static boolean fastMode;

    /**
     * Held weakly so this static reference does not by itself keep the service object reachable.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;

    /**
     * The Runnable that cancelPendingCallback removes from backgroundHandler; volatile because it
     * is written and removed from different threads.
     */
    private static volatile Runnable pendingCallback;

    private static volatile boolean brightnessRunning = false;

    private Intent pendingIntent;
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private AudioManager audioManager;
    private int ringerFlags = 3;

    private volatile static boolean clickSoundPending;
    private static boolean soundEnabled;
    private static boolean vibrateEnabled;

    /**
     * Posted on mainHandler with a 1500 ms delay; always removed before being posted again, so at
     * most one copy is queued.
     */
    private static Runnable delayedHomeTask;
    private static int doubleTapCount;
    private boolean homescreenOff;
    private int defaultAction = 1;

    private static Handler mainHandler;
    private static Handler backgroundHandler;
    private KeyEvent lastKeyEvent;
    private Map<ButtonAction.Type, Intent> buttonActions;

    private static boolean doubleTapEnabled;
    private static long lastEventTime;
    private static volatile boolean suspended;


    /**
     * Opens the system screen where the user lets this package modify system settings.
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
     * not an activity; if no screen can be started the exception is dropped and nothing appears.
     */
    private void openWriteSettings() {
        try {
            Intent intent;
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // not handled
        }
    }

    /**
     * Reads the current keyboard setting, stored as a flattened "package/class" component, and
     * keeps only the package, e.g. "com.example.ime/.ImeService" gives "com.example.ime". An unset
     * setting returns null; any exception, including a value that cannot be unflattened, returns
     * "inputmethod".
     */
    private String getDefaultInputMethod() {
        String defaultInputMethod;
        try {
            defaultInputMethod = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if (defaultInputMethod != null) {
                defaultInputMethod = ComponentName.unflattenFromString(defaultInputMethod).getPackageName();
            }
        } catch (Exception e) {
            return "inputmethod";
        }
        return defaultInputMethod;
    }

    /**
     * Only on Android O and later: when prefs.isSet reports false for pref_vol_bypass_enabled,
     * screenOnPending is raised so later key handling may arm the delayed task. Nothing here ever
     * lowers the flag.
     */
    public static void checkVolumeBypass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!prefs.isSet("pref_vol_bypass_enabled")) {
                screenOnPending = true;
            }
        }
    }

    /**
     * Synthesizes one full key press: a down event stamped with the current uptime and repeat
     * count 0, then an up copy made by changeAction that keeps the same times. Down is sent before
     * up so the pair reads as a single press; any exception drops the rest of the press.
     */
    private void performAction(final int keyCode) {
        try {
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
            dispatchMediaKeyEvent(down);
            dispatchMediaKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));

        } catch (Exception e) {
            // not handled
        }
    }

    /**
     * Arms delayedHomeTask to run 1500 ms from now, but only while screenOnPending is set and
     * lockedState is false; otherwise it behaves exactly like cancelLongPressReset. Removing
     * before posting restarts the delay, e.g. calls at t=0 and t=1000 ms make the task run once,
     * at t=2500 ms.
     */
    private static void scheduleLongPressReset() {
        try {
            if (screenOnPending && !lockedState) {
                mainHandler.removeCallbacks(delayedHomeTask);
                keyHeld = true;
                mainHandler.postDelayed(delayedHomeTask, 1500);
            } else {
                cancelLongPressReset();
            }
        } catch (Exception e) {
            // Not handled
        }
    }

    /**
     * Drops any queued delayedHomeTask and clears keyHeld; the catch clears the flag too, so
     * keyHeld ends false even when the handler call throws.
     */
    private static void cancelLongPressReset() {
        try {
            mainHandler.removeCallbacks(delayedHomeTask);
            keyHeld = false;
        } catch (Exception e) {
            // Not handled
            keyHeld = false;
        }
    }

    /**
     * Removes the queued pendingCallback, if any, from backgroundHandler; exceptions such as a
     * handler not yet created are ignored.
     */
    private static void cancelPendingCallback() {
        try {
            backgroundHandler.removeCallbacks(pendingCallback);
        } catch (Exception e) {
            // Not handled
        }
    }

    /**
     * Runs performVolumeAction for the key first, then sets the music stream to the absolute index
     * given, so the final level is volume regardless of what the first step changed. FLAG_SHOW_UI
     * makes the system volume panel appear; active is set last.
     */
    private static void sendMediaKey(final int keyCode, final int volume, final Context context) {
        performVolumeAction(keyCode, context);
        AudioManager audio = getAudioManager(context);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        active = true;

    }

    /**
     * Wraps sendMediaKey so it can be posted to a Handler; the key code, volume and context are
     * captured now, so the level applied is the one passed here, not the level current when the
     * Runnable runs.
     */
    private static Runnable createDelayedKeyTask(final int keyCode, final int volume, final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                sendMediaKey(keyCode, volume, context);
            }
        };
    }


    /**
     * Posts or removes the persistent status notification. When serviceEnabled is false only the
     * cancel runs; otherwise a channel is created on O and later, the builder is filled, and the
     * notification is posted under id 97, replacing any earlier one. Importance follows
     * pref_notification_priority: default when true, minimum when false. Any exception leaves the
     * notification as it was.
     */
    private static void showNotification(Context context, boolean serviceEnabled) {
        try {
            NotificationManager mNotifyMgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (serviceEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notifChannel;
                    if (prefs.getBoolean("pref_notification_priority")) {
                        notifChannel = new NotificationChannel("BM_NOTIF_ID_SERVICE_HIGH", "BM_NOTIF_SERVICE_HIGH", NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notifChannel = new NotificationChannel("BM_NOTIF_ID_SERVICE", "BM_NOTIF_SERVICE", NotificationManager.IMPORTANCE_MIN);
                    }
                    notifChannel.setShowBadge(false);
                    if (prefs.getBoolean("pref_notification_priority")) {
                        notifChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notifChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
                    }
                    notifChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    NotificationManager mNotifyMgr2 = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr2.createNotificationChannel(notifChannel);
                }

                NotificationCompat.Builder mBuilder;
                String id;
                // pref_notification_priority is read again for every choice, so all the
                // priority-dependent settings follow the same value within one call.
                if (prefs.getBoolean("pref_notification_priority")) {
                    mBuilder = new NotificationCompat.Builder(context, "BM_NOTIF_SERVICE_HIGH");
                    id = "BM_NOTIF_ID_SERVICE_HIGH";
                } else {
                    mBuilder = new NotificationCompat.Builder(context, "BM_NOTIF_SERVICE");
                    id = "BM_NOTIF_ID_SERVICE";
                }
                mBuilder.b(id);
                mBuilder.a(R.drawable.ic_bm_notif);
                mBuilder.b(true);
                mBuilder.d(false);

                if (prefs.getBoolean("pref_notification_priority")) {
                    mBuilder.b(1);
                } else {
                    mBuilder.b(-2);
                }

                int color;
                color = context.getResources().getColor(R.color.colorAccent);
                mBuilder.c(color);
                mBuilder.a(false);

                // Both branches follow the same pattern by platform version: O and later pass
                // title and tap hint as two separate strings, N up to O joins them with " - " into
                // one string passed to a, and older versions pass the joined text to b with the
                // app name passed to a.
                if (prefs.getBoolean("pref_temp_disable")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.a((CharSequence) context.getString(R.string.service_paused));
                            mBuilder.b((CharSequence) context.getString(R.string.tap_to_resume_remapping));
                        } else {
                            mBuilder.a((CharSequence) (context.getString(R.string.service_paused) + " - " + context.getString(R.string.tap_to_resume)));
                        }
                    } else {
                        mBuilder.b((CharSequence) (context.getString(R.string.service_paused) + " - " + context.getString(R.string.tap_to_resume)));
                        mBuilder.a((CharSequence) context.getString(R.string.app_name));
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.a((CharSequence) context.getString(R.string.service_enabled));
                            mBuilder.b((CharSequence) context.getString(R.string.tap_to_pause_remapping));
                        } else {
                            mBuilder.a((CharSequence) (context.getString(R.string.service_enabled) + " - " + context.getString(R.string.tap_to_pause)));
                        }
                    } else {
                        mBuilder.b((CharSequence) (context.getString(R.string.service_enabled) + " - " + context.getString(R.string.tap_to_pause)));
                        mBuilder.a((CharSequence) context.getString(R.string.app_name));
                    }
                }
                // The same id is used by the cancel below, so enabling and disabling always
                // address one single notification.
                int notificationId = 97;

                // Tapping sends the BM_ACTION_TOGGLE_SNOOZE broadcast; request code 0 with
                // FLAG_UPDATE_CURRENT makes every post reuse one PendingIntent instead of adding
                // new ones.
                Intent snoozeIntent = new Intent("BM_ACTION_TOGGLE_SNOOZE");
                PendingIntent snoozePendingIntent =
                        PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.a(snoozePendingIntent);
                NotificationManager mNotifyMgr3 = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr3.notify(notificationId, mBuilder.a());

            } else {
                mNotifyMgr.cancel(97);
            }

        } catch (Exception e) {
            // not handled
        }
    }

    /**
     * Starts an Intent according to its "mode" extra, which defaults to 1 when absent; values
     * other than 0, 1 and 2 do nothing.
     */
    private void launchIntentByMode(Intent intent) {
        // mode: 1 = activity, 2 = shortcut, 0 = built-in action
        int mode = intent.getIntExtra("mode", 1);

        if (mode == 1) {

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // Sending through a PendingIntent is tried first; if it has been canceled the
                // Intent is started directly instead. A SecurityException from either path ends in
                // a permission_denied toast.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException exception) {
                    startActivity(intent);
                }
            } catch (SecurityException e) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else if (mode == 2) {

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // pref_shortcut_immediate chooses the PendingIntent route with the same fallback;
            // otherwise the shortcut is started directly.
            if (prefs.getBoolean("pref_shortcut_immediate")) {

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException exception) {
                    startActivity(intent);
                }
            } else {
                startActivity(intent);
            }
        } else if (mode == 0) {
            // Mode 0 means the action string itself names a built-in action handled in this
            // service.
            dispatchAction(intent);
        }
    }

    /**
     * Looks up the Intent URI stored under the given preference key, parses it with buildIntent
     * and passes it to handleIntent. A missing or malformed value becomes a null Intent that is
     * still passed on; any exception is swallowed, so a bad setting leaves the press without
     * effect.
     */
    private void performPreferenceAction(String pref) {
        try {
            String homeLongValue = prefs.getString(pref);
            Intent intent = buildIntent(homeLongValue);

            handleIntent(intent);
        } catch (Exception e) {
            // do nothing
        }

    }

    /**
     * Turns a stored Intent URI string back into an Intent using parseUri with no flags; null
     * input and a URISyntaxException both give null.
     */
    private Intent buildIntent(String intentPref) {
        if (intentPref == null) {
            return null;
        }

        try {
            return Intent.parseUri(intentPref, 0);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Routes a built-in action by exact action string. Unknown strings reach the default case and
     * do nothing, and any exception thrown by a handler is swallowed here, so one failing toggle
     * never reaches the caller.
     */
    private void dispatchAction(Intent intent) {
        try {
            String action = intent.getAction();
            assert action != null;
            switch (action) {
                case "homebutton.intent.action.MEDIA_CONTROL":
                    // Play/pause is always sent, other media keys only while music is active
                    if (isMusicActive() || intent.getIntExtra("mediaControlKeycode", 0) == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // A missing mediaControlKeycode reads as 0, which never equals play/pause,
                        // so in that case the key is only sent while music is active.
                        performAction(intent.getIntExtra("mediaControlKeycode", 0));
                    }
                    break;
                case "homebutton.intent.action.TOGGLE_FLASHLIGHT":
                    toggleFlashlight();
                    break;
                case "homebutton.intent.action.SCREEN_OFF":
                    lockScreen();
                    break;
                case "homebutton.intent.action.HOME":
                    goHome();
                    break;
                case "homebutton.intent.action.BACK":
                    // Navigation and system panels go straight to performGlobalAction; the other
                    // cases delegate to helper methods of this class, some of which read extras
                    // from the same Intent.
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    break;
                case "homebutton.intent.action.RECENTS":
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    break;
                case "homebutton.intent.action.LASTAPP":
                    switchToLastApp();
                    break;
                case "homebutton.intent.action.ACTION_IMMERSIVE":
                    toggleImmersiveMode();
                    break;
                case "homebutton.intent.action.MENU":
                    sendMenuKey();
                    break;
                case "homebutton.intent.action.ACTION_ZELLO_PTT":
                    zelloPushToTalk();
                    break;
                case "homebutton.intent.action.ACTION_LINK":
                    openLink(intent);
                    break;
                case "homebutton.intent.action.INPUT_METHOD":
                    switchInputMethod();
                    break;
                case "homebutton.intent.action.ACTION_SELECT":
                    selectText();
                    break;
                case "homebutton.intent.action.BT_TOGGLE":
                    toggleBluetooth();
                    break;
                case "homebutton.intent.action.HEADSETHOOK":
                    sendHeadsetHook();
                    break;
                case "homebutton.intent.action.CUSTOM_INTENT":
                    sendCustomIntent(intent);
                    break;
                case "homebutton.intent.action.CUSTOM_KEY":
                    sendCustomKey(intent);
                    break;
                case "homebutton.intent.action.ACTION_SHELL_CMD":
                    runShellCommand(intent);
                    break;
                case "homebutton.intent.action.ACTION_COPY":
                    copyText();
                    break;
                case "homebutton.intent.action.ACTION_PASTE":
                    pasteText();
                    break;
                case "homebutton.intent.action.ACTION_SCROLL_UP":
                    scrollUp();
                    break;
                case "homebutton.intent.action.ACTION_SCROLL_DOWN":
                    scrollDown();
                    break;
                case "homebutton.intent.action.SEARCH":
                    launchSearch();
                    break;
                case "homebutton.intent.action.ASSIST":
                    launchVoiceAssistant();
                    break;
                case "homebutton.intent.action.ACTION_HOTSPOT":
                    toggleHotspot();
                    break;
                case "homebutton.intent.action.ACTION_MOBILE":
                    toggleMobileData();
                    break;
                case "homebutton.intent.action.ACTION_AIRPLANE":
                    toggleAirplaneMode();
                    break;
                case "homebutton.intent.action.ACTION_NFC":
                    toggleNfc();
                    break;
                case "homebutton.intent.action.WIFI":
                    toggleWifi();
                    break;
                case "homebutton.intent.action.ACTION_CLEAR_NOTIFS":
                    clearAllNotifications();
                    break;
                case "homebutton.intent.action.TASKER":
                    runTaskerTask(intent);
                    break;
                case "homebutton.intent.action.KILL":
                    forceStopApp();
                    break;
                case "homebutton.intent.action.VOLUME_MUTE":
                    muteVolume();
                    break;
                case "homebutton.intent.action.MIC_MUTE":
                    toggleMicMute();
                    break;
                case "homebutton.intent.action.ACTION_IN_APP_SEARCH":
                    searchInApp();
                    break;
                case "homebutton.intent.action.QUICK_SETTINGS":
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                    break;
                case "homebutton.intent.action.NOTIFICATIONS":
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    break;
                case "homebutton.intent.action.POWER_DIALOG":
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                    break;
                case "homebutton.intent.action.SPLITSCREEN":
                    performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    break;
                case "homebutton.intent.action.SCREENSHOT":
                    takeScreenshot();
                    break;
                case "homebutton.intent.action.MUTE":
                    toggleMute();
                    break;
                case "homebutton.intent.action.SOUNDMODE":
                    cycleSoundMode();
                    break;
                case "homebutton.intent.action.ACTION_VIBMODE":
                    toggleVibrateMode();
                    break;
                case "homebutton.intent.action.ACTION_INVERT":
                    toggleColorInversion();
                    break;
                case "homebutton.intent.action.BRIGHT_UP":
                    adjustBrightness(true);
                    break;
                case "homebutton.intent.action.BRIGHT_DOWN":
                    adjustBrightness(false);
                    break;
                case "homebutton.intent.action.ACTION_AUTOBRIGHTNESS_TOGGLE":
                    toggleAutoBrightness();
                    break;
                case "homebutton.intent.action.VOL_UP":
                    adjustVolume(true);
                    break;
                case "homebutton.intent.action.VOL_DOWN":
                    adjustVolume(false);
                    break;
                case "homebutton.intent.action.ROTATE":
                    toggleAutoRotate();
                    break;
                case "homebutton.intent.action.GOOGLE_NOW":
                    launchGoogleNow();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // not handled
        }
    }

    /**
     * True when the stream's current index is not above its maximum; both values come from the
     * instance audioManager, which must be assigned before this is called.
     */
    private boolean isVolumeWithinMax(int streamType) {
        return audioManager.getStreamVolume(streamType) <= audioManager.getStreamMaxVolume(streamType);
    }


    /**
     * Breadth-first search from root for the node that is both editable and focused, i.e. the text
     * field holding input focus. Shallower matches win: with root children A (not editable) and B
     * (editable and focused), the order checked is root, A, B and B is returned. A null root or
     * child raises a NullPointerException that ends the search with null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AccessibilityNodeInfo findChildNode(AccessibilityNodeInfo root) {
        try {
            Deque<AccessibilityNodeInfo> deque = new ArrayDeque<>();
            deque.add(root);
            while (!deque.isEmpty()) {
                AccessibilityNodeInfo node = deque.removeFirst();
                if (node.isEditable() && node.isFocused()) {
                    return node;
                }
                // Children join the tail while nodes leave the head, which gives level order
                // rather than depth-first order.
                for (int i = 0; i < node.getChildCount(); i++) {
                    deque.addLast(node.getChild(i));
                }
            }
        } catch (java.lang.NullPointerException e) {
        }
        return null;
    }

    /**
     * Same level-order search, returning the first node whose action list offers
     * ACTION_CLEAR_FOCUS; null when none is found or when a null node stops the walk.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AccessibilityNodeInfo findClearFocusNode(AccessibilityNodeInfo root) {
        try {
            Deque<AccessibilityNodeInfo> deque = new ArrayDeque<>();
            deque.add(root);
            while (!deque.isEmpty()) {
                AccessibilityNodeInfo node = deque.removeFirst();
                if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS)) {
                    return node;
                }
                for (int i = 0; i < node.getChildCount(); i++) {
                    deque.addLast(node.getChild(i));
                }
            }
        } catch (java.lang.NullPointerException e) {
        }
        return null;
    }

    /**
     * Same level-order search for the first node offering ACTION_SCROLL_BACKWARD, so an outer
     * scrollable container is returned before any scrollable nested inside it; null when none
     * exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AccessibilityNodeInfo findNode(AccessibilityNodeInfo root) {
        try {
            Deque<AccessibilityNodeInfo> deque = new ArrayDeque<>();
            deque.add(root);
            while (!deque.isEmpty()) {
                AccessibilityNodeInfo node = deque.removeFirst();
                if (node.getActionList().contains((AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD))) {
                    return node;
                }
                for (int i = 0; i < node.getChildCount(); i++) {
                    deque.addLast(node.getChild(i));
                }
            }
        } catch (java.lang.NullPointerException e) {
        }
        return null;
    }

    /**
     * Background task that asks the platform to kill the background processes of one package; the
     * ActivityManager it needs is fetched in onPreExecute, not in the constructor.
     */
    private static class KillProcessTask extends AsyncTask {
        private Context context;
        private ActivityManager activityManager;
        private String packageName;

        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * Calls killBackgroundProcesses twice, with i going 2 then 1, sleeping 100 ms after each
         * call, so processes that come back between the calls are hit again. An interrupted sleep
         * simply moves on; the result is always null.
         */
        protected Void killProcesses(Object[] objects) {
            for (int i = 2; i > 0; i--) {
                activityManager.killBackgroundProcesses(packageName);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // Do nothing
                }
            }
            return null;
        }

        /**
         * Runs on the worker thread and only delegates to killProcesses.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return killProcesses(objects);
        }

        /**
         * AsyncTask runs this on the starting thread before doInBackground, so activityManager is
         * assigned before killProcesses uses it; without this step the worker would read a null
         * manager.
         */
        @Override
        protected void onPreExecute() {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }

    }
}
