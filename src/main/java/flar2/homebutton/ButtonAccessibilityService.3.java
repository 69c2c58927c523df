/*
 * Maps hardware-button gestures to system actions from an accessibility service, and several paths
 * inject key events directly. handleCommand looks up the Intent stored for a gesture in
 * buttonActions, tags it with the gesture name and passes it through handleIntent to
 * launchIntentByMode, unless intentHandled is set. Key-style actions pick one of three routes: a
 * root shell or KeycodeSender when pref_root is on, a key-server command through
 * DeviceUtils.sendServerCommand when simulation is enabled, or an accessibility global action or
 * platform API otherwise. A failed key-server reply turns off keycode_server_disabled and
 * pref_simulate_keycodes, so later calls skip the server. Static flags such as menuShowing,
 * gestureMenu, longPressHandled and altInput carry state between calls, and most helpers swallow
 * failures or show a short toast.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;
import flar2.homebutton.control.MessageController;
import flar2.homebutton.control.ServerController;
import flar2.homebutton.utils.ButtonAction;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.FlashlightService;
import flar2.homebutton.utils.KeycodeSender;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives sensor events, key events from ServerController and callbacks from MessageController,
 * and turns them into the actions defined below.
 */
public class ButtonAccessibilityService extends AccessibilityService
        implements SensorEventListener,
        ServerController.KeyEventListener,
        MessageController.ServiceCallback {

    /**
     * Package name that switchRecentApp returns to; it is compared against recent-task packages
     * and passed to getLaunchIntentForPackage, and a null value makes the Lollipop-and-later
     * fallback do nothing.
     */
    private static String lastActivityName;
    /**
     * When true, switchRecentApp skips the double-recents route even on Android N and later and
     * relaunches lastActivityName instead.
     */
    private static boolean airplaneToggled = false;
    private static boolean samsungButtons = false;
    /**
     * Only matters in root mode: true sends keys through a root "input keyevent" shell command,
     * false sends them through KeycodeSender with a numeric code.
     */
    private static boolean altInput = false;
    private static HashSet<String> appBlacklist;
    private static HashSet<String> appsSet1;
    private static HashSet<String> appsSet2;
    private static HashSet<String> appsSet3;
    private static HashSet<String> appsSet4;
    private static HashSet<String> appsSet5;
    private static HashSet<String> customKeyCodes;
    /**
     * Shared preference store read on every action; sendMenuKey, performPrimaryAction,
     * sendAssistKeycode, takeScreenshot, launchSearch and sendPowerKey also write the two
     * key-server flags back to it when the server fails.
     */
    private static SettingsStore prefs;
    private static boolean fastMode = false;
    /**
     * performPrimaryAction reads gestureMenu to choose the long-tap route and reads menuShowing so
     * that the call after a menu was opened sends Back instead.
     */
    private static boolean gestureMenu, actionPending, menuShowing;
    /**
     * Set when a long press started the action; lockScreen then waits 300 ms before sending the
     * power key.
     */
    private static boolean longPressHandled;
    /**
     * While true, handleIntent drops every intent without launching it.
     */
    private static boolean intentHandled;
    private static boolean clickSoundPending;
    private static boolean screenOn = true;
    private static volatile boolean brightnessRunning = false;
    private static volatile boolean active = false;
    private static WeakReference<ButtonAccessibilityService> instance = null;
    private static volatile boolean suspended;
    private static volatile boolean serviceReady;

    private AudioManager audioManager;
    private Map<ButtonAction.Gesture, Intent> buttonActions;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Used only by the pre-Marshmallow branch of toggleDoNotDisturb, so lowering the system stream
     * shows the volume UI and may change the ringer mode.
     */
    private int ringerFlags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES;
    /**
     * Flag passed to adjustVolume so toggling mute shows the volume panel.
     */
    private int defaultAction = AudioManager.FLAG_SHOW_UI;

    private static Handler delayHandler;
    private static Runnable pendingRunnable;
    private static ScreenEventReceiver screenReceiver;
    /**
     * Null-checked before every use, so with no vibrator the haptic feedback in the ringer and key
     * helpers is skipped without error.
     */
    private static Vibrator vibrator;
    private static MediaPlayer clickSound;

    private boolean homescreenOff;
    private KeyEvent lastKeyEvent;
    private long lastEventTime;

    /**
     * Background task that asks the system twice, 100 ms apart, to kill one package's background
     * processes; the ActivityManager is fetched in onPreExecute so it is ready before
     * doInBackground runs.
     */
    private static class KillProcessTask extends AsyncTask {

        private ActivityManager activityManager;

        private Context context;
        private String packageName;

        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        protected Void killProcesses(Object[] params) {

            // Two passes: kill, sleep 100 ms, kill, sleep 100 ms, then return; an interrupt only
            // shortens a sleep and does not stop the loop.
            for (int attempts = 2; attempts > 0; attempts--) {

                activityManager.killBackgroundProcesses(packageName);

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return killProcesses(params);
        }

        @Override
        protected void onPreExecute() {
            // Fetched here rather than in the constructor; AsyncTask runs onPreExecute before
            // doInBackground, so killProcesses never sees a null manager.
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }

    /**
     * Flips display color inversion, which needs WRITE_SECURE_SETTINGS. The current state is read
     * from the secure inversion setting, falling back to the system "high_contrast" setting. When
     * neither exists, a toast is shown and the state is treated as 0, so the write below tries to
     * turn inversion on.
     */
    private void toggleColorInversion() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == 0) {
            int enabled;
            try {
                enabled = Settings.Secure.getInt(getContentResolver(), "accessibility_display_inversion_enabled");
            } catch (Settings.SettingNotFoundException e) {
                try {
                    enabled = Settings.System.getInt(getContentResolver(), "high_contrast");
                } catch (Settings.SettingNotFoundException e1) {
                    Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                    enabled = 0;
                }
            }
            // Only the value 1 counts as on, so any other stored value leads to enabling. Each
            // write tries the secure setting first and then the system one, and a failure of both
            // is silent.
            if (enabled == 1) {
                try {
                    Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 0);
                } catch (Exception e) {
                    try {
                        Settings.System.putInt(getContentResolver(), "high_contrast", 0);
                    } catch (Exception e1) {
                    }
                }
            } else {
                try {
                    Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 1);
                } catch (Exception e) {
                    try {
                        Settings.System.putInt(getContentResolver(), "high_contrast", 1);
                    } catch (Exception e1) {
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a menu key. In root mode it uses the shell or KeycodeSender with "82". Without root it
     * tries the key server only when both pref_simulate_keycodes and pref_alt_input are on, and it
     * returns on success. On server failure, or when those preferences are off, it falls back to
     * performPrimaryAction; any exception shows not_available.
     */
    private void sendMenuKey() {
        try {
            if (prefs.getBoolean("pref_root")) {
                if (altInput) {
                    DeviceUtils.runRootCommand("input keyevent KEYCODE_MENU");
                } else {
                    KeycodeSender.sendKeycode("82", this);
                }
            } else {
                if (prefs.getBoolean("pref_simulate_keycodes") && prefs.getBoolean("pref_alt_input")) {
                    String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 082k45tT8s1");
                    // A reply containing either substring counts as a server failure; the two
                    // preferences are switched off so later presses go straight to the non-server
                    // path.
                    if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                        prefs.setBoolean("keycode_server_disabled", true);
                        prefs.setBoolean("pref_simulate_keycodes", false);
                    } else {
                        return;
                    }
                }
                performPrimaryAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Chooses one of three behaviours from static flags. If a menu is marked open, it sends Back
     * and clears the mark. In gesture-menu mode, it uses the key server or a simulated long tap.
     * Otherwise it clicks the node returned by findClickableByDescription in the active window.
     */
    private void performPrimaryAction() {
        if (menuShowing) {
            performGlobalAction(GLOBAL_ACTION_BACK);
            menuShowing = false;
        } else if (gestureMenu) {
            // In gesture mode a server failure only disables the preferences and does nothing else
            // for this press, and on success nothing further is done either.
            if (prefs.getBoolean("pref_simulate_keycodes")) {
                String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 082k45tT8s1");
                if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                    prefs.setBoolean("keycode_server_disabled", true);
                    prefs.setBoolean("pref_simulate_keycodes", false);
                }
            } else if (Build.VERSION.SDK_INT >= 24) {
                // long tap at a fixed point near the left edge of the screen
                Path swipePath = new Path();
                // Start and end are the same point, so the stroke is a stationary press held for
                // 501 ms from time 0. dispatchGesture needs API 24, hence the version check, and
                // no callback is given, so the outcome is not observed.
                swipePath.moveTo(20, 500);
                swipePath.lineTo(20, 500);
                GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
                gestureBuilder.addStroke(new GestureDescription.StrokeDescription(swipePath, 0, 501));
                dispatchGesture(gestureBuilder.build(), null, null);
            }
        } else {
            AccessibilityNodeInfo test = getRootInActiveWindow();
            AccessibilityNodeInfo temp = findClickableByDescription(test);
            // When no matching node is found, nothing is clicked and menuShowing stays false, so
            // the next press repeats this search.
            if (temp != null) {
                temp.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                // menuShowing is set 250 ms after the click, so the following press takes the Back
                // branch and closes what was opened; new Handler() posts to the calling thread's
                // looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuShowing = true;
                    }
                }, 250);
            }
        }
    }

    /**
     * Sends key code 219. In root mode it uses the shell or KeycodeSender. Otherwise it always
     * tries the key server, regardless of pref_simulate_keycodes, and on failure it shows
     * keycode_server_msg and disables the server preferences. There is no further fallback.
     */
    private void sendAssistKeycode() {
        try {
            if (prefs.getBoolean("pref_root")) {
                if (altInput) {
                    DeviceUtils.runRootCommand("input keyevent 219");
                } else {
                    KeycodeSender.sendKeycode("219", this);
                }
            } else {
                String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 219k45tT8s1");
                if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                    Toast.makeText(ButtonAccessibilityService.this, R.string.keycode_server_msg, Toast.LENGTH_SHORT).show();
                    prefs.setBoolean("keycode_server_disabled", true);
                    prefs.setBoolean("pref_simulate_keycodes", false);
                }
            }
        } catch (Exception e) {
            Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a one-shot job that may not run before the given delay; for example, 5 minutes
     * becomes 300000 ms of minimum latency. Below Android N it returns null, so callers must check
     * for null.
     */
    private static JobInfo buildJobInfo(int jobId, long minutes, ComponentName componentName) {
        long milliseconds = TimeUnit.MINUTES.toMillis(minutes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new JobInfo.Builder(jobId, componentName)
                    .setMinimumLatency(milliseconds)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Breadth-first search of the node tree, starting at nodeInfo, that returns the first node
     * offering ACTION_SCROLL_FORWARD. getActionList needs API 21. A null start node or child
     * causes a NullPointerException, which is caught, and null is returned, as it is when nothing
     * matches.
     */
    @TargetApi(21)
    private AccessibilityNodeInfo findClickableNode(AccessibilityNodeInfo nodeInfo) {
        try {
            Deque<AccessibilityNodeInfo> deque = new ArrayDeque<>();
            deque.add(nodeInfo);

            // breadth-first search for the first node that can scroll forward
            while (!deque.isEmpty()) {
                AccessibilityNodeInfo node = deque.removeFirst();

                if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)) {
                    return node;
                }

                for (int i = 0; i < node.getChildCount(); i++) {
                    // Children are appended at the tail and nodes are taken from the head, so
                    // every node at one depth is checked before any deeper node.
                    deque.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException e) {
        }
        return null;
    }

    /**
     * Vibrates for vibrationLength milliseconds when a vibrator exists and the length is positive.
     * The Runnable is invoked with run(), so this happens synchronously on the caller's thread,
     * and any vibrator exception is ignored.
     */
    private static void handleKeyCode(final int vibrationLength) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    if (vibrator != null && vibrationLength > 0) {
                        vibrator.vibrate(vibrationLength);
                    }
                } catch (Exception ignored) {
                }
            }
        }.run();
    }

    /**
     * Sends a full key press as a media key: the down event is built first, and changeAction
     * copies it with ACTION_UP so both share the key code and timing.
     */
    private static void performVolumeAction(int keyCode, Context context) {
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        dispatchAudioKeyFromContext(downEvent, context);
        dispatchAudioKeyFromContext(KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP), context);
    }

    /**
     * Launches only intents carrying a "mode" extra, and only while intentHandled is false; a null
     * intent is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("mode") && !intentHandled) {
            launchIntentByMode(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void dispatchAudioKey(KeyEvent event) {
        audioManager.dispatchMediaKeyEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void dispatchAudioKeyFromContext(KeyEvent event, Context context) {
        AudioManager audioManager = getAudioManager(context);
        audioManager.dispatchMediaKeyEvent(event);
    }

    /**
     * If no Intent is mapped for the gesture, get returns null and putExtra throws; the catch
     * swallows it, so unmapped gestures do nothing. The extra is put on the Intent stored in the
     * map, so the gesture name stays on that object for later calls.
     */
    private void handleCommand(ButtonAction.Gesture button) {
        try {
            Intent intent = buttonActions.get(button);
            intent.putExtra("gesture", button.name());
            handleIntent(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a voice assistant through a chain of fallbacks. With pref_alt_assistant it sends
     * VOICE_COMMAND. Otherwise it calls SearchManager.launchAssist with an empty Bundle, then
     * tries WEB_SEARCH, then VOICE_COMMAND, and finally shows not_available. The outer catch
     * retries VOICE_COMMAND once when the preference read or the first VOICE_COMMAND send fails.
     */
    private void launchVoiceAssistant() {
        try {
            if (prefs.getBoolean("pref_alt_assistant")) {
                Intent intent = new Intent("android.intent.action.VOICE_COMMAND");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent.getActivity(this, 0, intent, 0).send();
            } else {
                try {
                    // launchAssist is looked up and invoked by reflection, so a missing method or
                    // an invocation error lands in the catch below and moves to the web-search
                    // fallback.
                    Class<?> searchManagerClass = Class.forName("android.app.SearchManager");
                    SearchManager searchManager = (SearchManager) getSystemService("search");
                    Bundle bundle = new Bundle();

                    Method launchAssist = searchManagerClass.getMethod("launchAssist", Bundle.class);
                    launchAssist.invoke(searchManager, bundle);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent("android.speech.action.WEB_SEARCH");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent.getActivity(this, 0, intent, 0).send();
                    } catch (Exception e2) {
                        try {
                            Intent intent = new Intent("android.intent.action.VOICE_COMMAND");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent.getActivity(this, 0, intent, 0).send();
                        } catch (Exception e3) {
                            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                Intent intent = new Intent("android.intent.action.VOICE_COMMAND");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent.getActivity(this, 0, intent, 0).send();
            } catch (Exception e2) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries a PendingIntent send first and, if that throws, starts the same web-search intent
     * directly; if both fail it shows not_available.
     */
    private void launchWebSearch() {
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent.getActivity(this, 0, intent, 0).send();
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns to the previous app. The method used depends on the API level and on
     * airplaneToggled.
     */
    private void switchRecentApp() {

        // On N and later, recents is opened twice. The second call is delayed 250 ms on Pie and
        // later and 100 ms before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !airplaneToggled) {
            // opening recents twice switches to the previous app
            performGlobalAction(GLOBAL_ACTION_RECENTS);
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_RECENTS);
                    }
                }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 250 : 100);
            } catch (Exception e) {
            }
        } else {
            // Before Lollipop it reads up to 5 recent tasks and needs at least 3 entries. It
            // prefers the task whose base package equals lastActivityName and otherwise uses the
            // entry at index 2. For example, with 4 tasks and no match, task 2 is moved to the
            // front; with only 2 tasks, nothing happens.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<android.app.ActivityManager.RecentTaskInfo> recentTaskInfos;
                recentTaskInfos = activityManager.getRecentTasks(5, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                if (recentTaskInfos != null) {
                    try {
                        if (recentTaskInfos.size() >= 3) {
                            boolean foundTask = false;
                            ActivityManager.RecentTaskInfo temp = null;
                            for (int i = 0; i < recentTaskInfos.size(); i++) {
                                // A task with no component makes getComponent return null; the
                                // resulting exception is caught and no task is moved.
                                if (recentTaskInfos.get(i).baseIntent.getComponent().getPackageName().equals(lastActivityName)) {
                                    temp = recentTaskInfos.get(i);
                                    foundTask = true;
                                    break;
                                }
                            }
                            activityManager.moveTaskToFront(foundTask ? temp.id : recentTaskInfos.get(2).id, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // From Lollipop up to N, or when airplaneToggled is set, it relaunches
                // lastActivityName's launch intent. getLaunchIntentForPackage returns null for a
                // package without one, and the resulting NullPointerException shows not_available.
                try {
                    if (lastActivityName != null) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                        intent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e1) {
                            intent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(intent);
                        }
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Needs CAMERA permission. The toggle itself is done by FlashlightService, which receives the
     * TOGGLE_FLASHLIGHT action; without permission only a toast is shown.
     */
    private void toggleFlashlight() {
        try {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
                Intent intent = new Intent(this, FlashlightService.class);
                intent.setAction("homebutton.intent.action.TOGGLE_FLASHLIGHT");
                startService(intent);
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    private void lockScreen() {
        try {
            // The power key is sent only with root, an active device admin, or API 28 and later;
            // otherwise nothing happens. After a long press the check and send are delayed 300 ms.
            if (longPressHandled) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (prefs.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28)
                            sendPowerKey();
                    }
                }, 300);
            } else if (prefs.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28)
                sendPowerKey();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the screenshot global action on Pie and later. Before that, root mode sends key code
     * 120, and otherwise the key server is tried when enabled, returning on success. Server
     * failure or a disabled server falls back to launchScreenshot.
     */
    private void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
        } else {
            if (prefs.getBoolean("pref_root")) {
                if (altInput) {
                    DeviceUtils.runRootCommand("input keyevent 120");
                } else {
                    KeycodeSender.sendKeycode("120", this);
                }
            } else {
                if (prefs.getBoolean("pref_simulate_keycodes")) {
                    String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 120k45tT8s1");
                    if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                        prefs.setBoolean("keycode_server_disabled", true);
                        prefs.setBoolean("pref_simulate_keycodes", false);
                    } else {
                        return;
                    }
                }
                launchScreenshot(this);
            }
        }
    }

    /**
     * Flips Wi-Fi to the opposite of its current state; any failure, such as a missing service or
     * a refused change, shows not_available.
     */
    private void toggleWifi() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                wm.setWifiEnabled(false);
            } else {
                wm.setWifiEnabled(true);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by getMaxVolume to decide whether the music stream's maximum applies.
     */
    private boolean isMusicActive() {
        return audioManager.isMusicActive();

    }

    private boolean isInCallMode() {
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Toggles mute on the music stream, showing the volume UI through defaultAction.
     */
    private void adjustVolume() {
        try {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_TOGGLE_MUTE, defaultAction);
        } catch (Exception ignored) {
        }
    }

    /**
     * Root mode always uses the shell "input keyevent KEYCODE_SEARCH", without the altInput or
     * KeycodeSender choice. Otherwise it always tries the key server and, on failure, shows
     * keycode_server_msg and disables the server preferences.
     */
    private void launchSearch() {
        try {
            if (prefs.getBoolean("pref_root")) {
                DeviceUtils.runRootCommand("input keyevent KEYCODE_SEARCH");
            } else {
                String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 084k45tT8s1");
                if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                    Toast.makeText(ButtonAccessibilityService.this, R.string.keycode_server_msg, Toast.LENGTH_SHORT).show();
                    prefs.setBoolean("keycode_server_disabled", true);
                    prefs.setBoolean("pref_simulate_keycodes", false);
                }
            }
        } catch (Exception e) {
            Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The audio mode is saved, switched to MODE_IN_COMMUNICATION while the microphone mute is
     * flipped, and then restored to the saved value. The toast reports the new state.
     */
    private void toggleMicMute() {
        try {
            int orig = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (!audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(true);
                Toast.makeText(this, R.string.mic_muted, Toast.LENGTH_SHORT).show();
            } else {
                audioManager.setMicrophoneMute(false);
                Toast.makeText(this, R.string.mic_unmuted, Toast.LENGTH_SHORT).show();
            }
            audioManager.setMode(orig);
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles do-not-disturb. On Marshmallow and later without notification-policy access, it
     * opens the access settings screen instead. With access, ALL switches to ALARMS and any other
     * filter switches to ALL.
     */
    private void toggleDoNotDisturb() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    } else {
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    }
                } else {
                    // Before Marshmallow the ringer is toggled by raw mode values: 0 becomes 2,
                    // and anything else becomes 0 and then lowers the system stream with
                    // ringerFlags. A failure in either branch opens the policy-access settings
                    // screen.
                    if (audioManager.getRingerMode() == 0) {
                        audioManager.setRingerMode(2);
                    } else {
                        audioManager.setRingerMode(0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_LOWER, ringerFlags);
                    }
                }
            } catch (Exception e) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Advances the ringer one step per call: normal to vibrate, vibrate to silent, silent to
     * normal. Each branch re-reads the mode, but only one setRingerMode runs per call. Feedback is
     * 220 ms on entering vibrate, a double pulse on entering silent and 80 ms on entering normal.
     * A failure, such as a refused change, opens the policy-access settings screen.
     */
    private void cycleRingerModeForward() {
        try {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (vibrator != null)
                                vibrator.vibrate((long) 80);
                        } catch (Exception ignored) {
                        }
                    }
                }.run();
            } else {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (vibrator != null) {
                                    // Pattern is no delay, 30 ms on, 50 ms off, 30 ms on; a repeat
                                    // index of -1 plays it once.
                                    long[] vibratePattern = {0, 30, 50, 30};
                                    vibrator.vibrate(vibratePattern, -1);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }.run();
                } else {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (vibrator != null)
                                        vibrator.vibrate(220);
                                } catch (Exception ignored) {
                                }
                            }
                        }.run();
                    }
                }
            }
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Steps backward: vibrate becomes normal with an 80 ms buzz, and any other mode, silent or
     * normal, becomes vibrate with a 220 ms buzz.
     */
    private void cycleRingerModeBackward() {
        try {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (vibrator != null)
                                vibrator.vibrate((long) 80);
                        } catch (Exception ignored) {
                        }
                    }
                }.run();
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (vibrator != null)
                                vibrator.vibrate(220);
                        } catch (Exception ignored) {
                        }
                    }
                }.run();
            }
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Switches brightness between manual and automatic. From API 23 the app must be allowed to
     * write system settings, otherwise openWriteSettings is called. A missing setting reads as -1,
     * which matches neither branch, so nothing changes. Failures show permission_denied.
     */
    private void toggleAutoBrightness() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(this)) {
                    openWriteSettings();
                } else {
                    ContentResolver resolver = getContentResolver();
                    int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
                    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                }
            } else {
                ContentResolver resolver = getContentResolver();
                int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
                if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a power key. Root mode uses the shell or KeycodeSender with "26". Without root, the
     * key server is tried when enabled and returns on success. Server failure or a disabled server
     * falls back to lockDevice.
     */
    private void sendPowerKey() {
        if (prefs.getBoolean("pref_root")) {
            try {
                if (altInput) {
                    DeviceUtils.runRootCommand("input keyevent KEYCODE_POWER");
                } else {
                    KeycodeSender.sendKeycode("26", this);
                }
            } catch (Exception ignored) {
            }
        } else {
            if (prefs.getBoolean("pref_simulate_keycodes")) {
                String serverAnswer = DeviceUtils.sendServerCommand(ButtonAction.keyServerPrefix + " 026k45tT8s1");
                if (serverAnswer.contains("Connection Failed") || serverAnswer.contains("NA")) {
                    prefs.setBoolean("keycode_server_disabled", true);
                    prefs.setBoolean("pref_simulate_keycodes", false);
                } else {
                    return;
                }
            }
            lockDevice();
        }
    }

    /**
     * On Pie and later the lock-screen global action is used. Before that, with pref_alt_lock and
     * an unlocked keyguard, BlankActivity is started in a cleared task kept out of recents.
     * Otherwise DevicePolicyManager.lockNow is called, which throws without an active admin and
     * then shows permission_denied.
     */
    private void lockDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } else {
            if (prefs.getBoolean("pref_alt_lock") && !isKeyguardLocked(this)) {
                Intent myIntent = new Intent(this, BlankActivity.class);
                myIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            } else {
                try {
                    devicePolicyManager.lockNow();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Returns the music stream's maximum when music is playing and that key is enabled. During a
     * call it returns the ring stream's maximum if enabled. In every other case it returns 26. For
     * example, in a call with the ring key disabled, the result is 26.
     */
    private int getMaxVolume() {
        int stream;
        if (isMusicActive()) {
            stream = AudioManager.STREAM_MUSIC;
            if (isKeyEnabled(stream))
                return audioManager.getStreamMaxVolume(stream);
        }
        if (!isInCallMode()) {
            return 26;
        } else {
            stream = AudioManager.STREAM_RING;
            if (!isKeyEnabled(stream))
                return 26;
        }
        return audioManager.getStreamMaxVolume(stream);
    }

    /**
     * With samsungButtons, it asks the flar2.samsungbuttons package to blink through a broadcast
     * limited to that package. Otherwise, only below Marshmallow, it writes -1 to
     * "button_key_light" and 10 ms later writes back the pref_light_selection value. On
     * Marshmallow and later without samsungButtons nothing happens.
     */
    private void blinkButtonLight() {
        if (samsungButtons) {
            sendBroadcast(new Intent("flar2.homebutton.SAMSUNG_BLINK").setPackage("flar2.samsungbuttons"));
        } else {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                try {
                    Settings.System.putInt(getContentResolver(), "button_key_light", -1);
                    // restore the selected button light setting shortly afterwards
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Settings.System.putInt(getContentResolver(), "button_key_light", prefs.getInt("pref_light_selection"));
                        }
                    }, 10);
                } catch (Exception ignored) {
                }
            }
        }
    }

}
