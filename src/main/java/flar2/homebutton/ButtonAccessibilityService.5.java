/*
 * Maps hardware key gestures to actions for an accessibility service, and hosts the helpers those
 * actions use. handleDoubleTap, handleLongPress and dispatchKeyAction turn a keycode into either a
 * fixed ButtonConstants.ButtonAction passed to handleCommand, or a preference key such as
 * "27_single_tap" passed to performPreferenceAction when the keycode is in customKeyCodes. The
 * helpers launch a URL, build an intent with typed extras, inject a keycode through root or a
 * keycode server, run a shell command, open the screenshot activity, broadcast a gesture, post the
 * headset notification, or shut the service down when it is not authorized. All of them share
 * static state: prefs, customKeyCodes, clickableDescriptions, the delay handler and the device and
 * input flags.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.aa;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import flar2.homebutton.controller.MessageController;
import flar2.homebutton.controller.ServerController;
import flar2.homebutton.headsetPlug.HeadsetReceiver;
import flar2.homebutton.headsetPlug.SpeakerReceiver;
import flar2.homebutton.utils.ButtonConstants;
import flar2.homebutton.utils.KeycodeSender;
import flar2.homebutton.utils.RootShell;
import flar2.homebutton.utils.SettingsStore;
import flar2.homebutton.utils.ShellClient;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * This service detects hardware key presses (single tap, double tap, long press)
 * and performs the action chosen by the user for them.
 */

public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

    /**
     * Declared volatile so that a write on one thread is seen by reads on any other thread without
     * locking.
     */
    private static volatile boolean active = false;

    /**
     * Held weakly so that this static field does not keep a destroyed service instance reachable.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;

    /**
     * Foreground package name, which verifyAccess compares to the Settings package. It may be
     * null; verifyAccess catches the resulting NullPointerException and carries on with the
     * shutdown.
     */
    private static String currentPackage;

    private static boolean isExpanded;

    private static ScreenEventReceiver screenReceiver;
    private static boolean screenOn = true;

    private static boolean longPressHandled;

    private static SettingsStore prefs;

    /**
     * Keycodes stored as decimal strings, so every lookup builds its key as keyCode + "". A
     * keycode in this set skips the built-in switch and goes straight to performPreferenceAction.
     */
    private static HashSet<String> customKeyCodes;
    private static HashSet<String> appSet;
    /**
     * Content descriptions that findClickableByDescription accepts as a match on a clickable node.
     */
    private static HashSet<String> clickableDescriptions;

    /**
     * Must be set before scheduleToast runs, which dereferences it without a null check.
     */
    private static Handler delayHandler;
    private static Runnable pendingRunnable;

    private static boolean fastMode;
    private static boolean serviceFlag;
    /**
     * Together with asusDevice and globalHomeOnLongPress, this decides how a HOME long press set
     * to the default action is carried out.
     */
    private static boolean useAssistKey = false;
    private static boolean globalHomeOnLongPress = false;
    private static boolean asusDevice = false;
    private static boolean optionFlag = false;
    /**
     * Used only when root is enabled: it chooses an "input keyevent" command through su instead of
     * KeycodeSender.
     */
    private static boolean altInput = false;

    /**
     * Calls killBackgroundProcesses for one package twice, 100 ms apart, on a background thread.
     * The ActivityManager is looked up in onPreExecute, so it must have run before doInBackground
     * or am would still be null.
     */
    private static class KillProcessTask extends AsyncTask {
        private Context context;
        private String packageName;
        private ActivityManager am;

        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        protected Void killProcesses(Object[] sUrl) {
            // Two passes: kill, sleep 100 ms, kill, sleep 100 ms. An interrupted sleep is ignored
            // and the loop continues.
            int i = 2;
            while(i>0) {
                am.killBackgroundProcesses(packageName);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                i--;
            }
            return null;

        }
        @Override
        protected Object doInBackground(Object... params) {
            return killProcesses(params);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs before doInBackground, which is why the lookup here is enough to
            // make am non-null for killProcesses.
            am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }


    /**
     * Any exception thrown by an action is swallowed, so a failing double-tap action never reaches
     * the caller's key handling. For example, keycode 27 in customKeyCodes becomes the preference
     * key "27_double_tap".
     */
    private void handleDoubleTap(int keyCode) {
        // Handle events defined by users
        try {
            // Built-in keys are only mapped when the user has not claimed the keycode in
            // customKeyCodes; a custom entry overrides the built-in mapping.
            if (!customKeyCodes.contains(keyCode + "")) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_APP_SWITCH:
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        handleCommand(ButtonConstants.ButtonAction.CAM_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // With the headset hook enabled and its double-tap preference holding the
                        // DEFAULT action, performAction(272) is used instead of handleCommand. In
                        // every other case handleCommand receives HEADSETHOOK_DOUBLE_TAP.
                        if (prefs.getBoolean("pref_headsethook_enabled")) {
                            if (prefs.getString("pref_headsethook_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                performAction(272);
                            }
                            else {
                                handleCommand(ButtonConstants.ButtonAction.HEADSETHOOK_DOUBLE_TAP);
                            }
                        }
                        else {
                            handleCommand(ButtonConstants.ButtonAction.HEADSETHOOK_DOUBLE_TAP);
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        handleCommand(ButtonConstants.ButtonAction.BACK_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_HOME:
                        handleCommand(ButtonConstants.ButtonAction.HOME_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        handleCommand(ButtonConstants.ButtonAction.MUTE_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_UP:
                        handleCommand(ButtonConstants.ButtonAction.VOLUP_DOUBLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        handleCommand(ButtonConstants.ButtonAction.VOLDOWN_DOUBLE_TAP);
                        break;

                    // Raw keycode 1082 has no KeyEvent constant in this code and is routed to the
                    // BIXBY actions.
                    case 1082:
                        handleCommand(ButtonConstants.ButtonAction.BIXBY_DOUBLE_TAP);
                        break;

                    default:
                        if (customKeyCodes.contains(keyCode + "")) {
                            performPreferenceAction(keyCode + "_double_tap");
                        }
                        break;
                }
            }  else {
                // Custom keycodes skip the switch entirely and build their preference key from the
                // number itself.
                performPreferenceAction(keyCode + "_double_tap");
            }
        } catch (Exception e) {

        }
    }

    private void handleRestartIntent(Intent intent) {
        try {
            String appIntent = intent.getStringExtra("prefLabel");
            if (!appIntent.contains("http://") && !appIntent.contains("https://")) {
                appIntent = "http://" + appIntent;
            }
            Intent lastIntent = new Intent(Intent.ACTION_VIEW);
            lastIntent.setData(Uri.parse(appIntent));
            lastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lastIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

     /**
      * Among all matches, the shallowest one wins; within one level, children are visited in
      * child-index order. Null children are skipped, and a null startNode is caught and yields
      * null.
      */
     @TargetApi(21)
     private AccessibilityNodeInfo findClickableByDescription(AccessibilityNodeInfo startNode){
         try {
             // Breadth-first search for clickable node, return null if not found
             Deque<AccessibilityNodeInfo> deque = new ArrayDeque<AccessibilityNodeInfo>();
             deque.add(startNode);
             while (!deque.isEmpty()) {
                 AccessibilityNodeInfo node = deque.removeFirst();
                 if(node.isClickable()) {
                     try {
                         if (clickableDescriptions.contains(node.getContentDescription()))
                             return node;
                     } catch (NullPointerException e) { }
                 }
                 for(int i=0;i<node.getChildCount();i++){
                     AccessibilityNodeInfo child = node.getChild(i);
                     if (child != null) {
                         deque.addLast(child);
                     }
                 }
             }
         } catch (NullPointerException e) { }
         return null;
     }

    /**
     * For each built-in key, handleKeyCode receives the long-press vibration preference first,
     * unless that key's long-press preference contains NO_ACTION. Only then is the action
     * dispatched, so that call always comes before the action. Exceptions are swallowed.
     */
    private void handleLongPress(int keyCode) {
        try {
            if (!customKeyCodes.contains(keyCode + "")) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        if (!prefs.getString("pref_recents_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_APP_SWITCH:
                        if (!prefs.getString("pref_recents_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_LONG_PRESS);;
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        if (!prefs.getString("pref_cam_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.CAM_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        if (!prefs.getString("pref_headsethook_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.HEADSETHOOK_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_HOME:
                        if (!prefs.getString("pref_home_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        // The assist keycode takes precedence: it is used on ASUS devices or when
                        // useAssistKey is set. The global HOME action applies only if that check
                        // fails and globalHomeOnLongPress is set. Both paths require the DEFAULT
                        // action; any other choice goes to handleCommand.
                        if ((asusDevice || useAssistKey) && prefs.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            sendAssistKeycode();
                        }
                        else if (globalHomeOnLongPress && prefs.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                performGlobalAction(GLOBAL_ACTION_HOME);
                        }
                        else {
                            handleCommand(ButtonConstants.ButtonAction.HOME_LONG_PRESS);
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        if (!prefs.getString("pref_back_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.BACK_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        if (!prefs.getString("pref_mute_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.MUTE_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (!prefs.getString("pref_volup_long_press").contains("NO_ACTION")) {
                            // Volume keys use their own vibration preference. It is also skipped
                            // when the single tap scrolls, so the long press that ends a scroll
                            // does not trigger it.
                            if (!prefs.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP")) {
                                handleKeyCode(prefs.getInt("pref_vol_vibrate_long"));
                            }
                        }
                        handleCommand(ButtonConstants.ButtonAction.VOLUP_LONG_PRESS);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (!prefs.getString("pref_voldown_long_press").contains("NO_ACTION")) {
                            if (!prefs.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN")) {
                                handleKeyCode(prefs.getInt("pref_vol_vibrate_long"));
                            }
                        }
                        handleCommand(ButtonConstants.ButtonAction.VOLDOWN_LONG_PRESS);
                        break;

                    case 1082:
                        if (!prefs.getString("pref_bixby_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        handleCommand(ButtonConstants.ButtonAction.BIXBY_LONG_PRESS);
                        break;

                    default:
                        if (customKeyCodes.contains(keyCode + "")) {
                            if (!prefs.getString(keyCode + "_long_press").contains("NO_ACTION")) {
                            handleKeyCode(prefs.getInt("pref_vibrate_long"));
                        }
                        performPreferenceAction(keyCode  + "_long_press");
                        }
                        break;
                }
            } else {
                // Custom keycodes follow the same rule: the vibration preference goes to
                // handleKeyCode first unless "<code>_long_press" contains NO_ACTION.
                if (!prefs.getString(keyCode + "_long_press").contains("NO_ACTION")) {
                    handleKeyCode(prefs.getInt("pref_vibrate_long"));
                }
                performPreferenceAction(keyCode + "_long_press");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds an intent whose action is prefLabel and which is limited to prefPackage when that
     * package is longer than two characters. It adds up to two "key:value" extras, then starts it
     * as an activity or sends it as a broadcast. A parse error drops only that one extra; any
     * other failure shows a not_available toast.
     */
    private void launchIntentExtras(Intent intent) {
        try {
            String appName = intent.getStringExtra("prefLabel");
            String appPackage = intent.getStringExtra("prefPackage");
            String extra = intent.getStringExtra("prefExtra");
            String extra2 = intent.getStringExtra("prefExtra2");
            boolean prefActivity = intent.getBooleanExtra("prefActivity", false);
            Intent i = new Intent(appName);
            if (appPackage != null) {
                if (appPackage.length() > 2) {
                    i.setPackage(appPackage);
                }
            }

             if (extra != null) {
                if (extra.contains(":")) {
                    try {
                        // Splitting with limit 2 keeps every colon after the first in the value,
                        // so "k:a:b" gives key "k" and value "a:b". A value of "key:" gives the
                        // empty string, which falls through to the plain string branch.
                        String key = extra.split(":", 2)[0];
                        String value = extra.split(":", 2)[1];
                        if (value.equals("true") || value.equals("false")) {
                            i.putExtra(key, Boolean.parseBoolean(value));
                        } else {
                            // A value with any letter is typed by its last character: "2.5D"
                            // becomes double 2.5 and "10L" becomes long 10. "abcF" makes
                            // parseFloat("abc") throw, so the extra is dropped. A lowercase suffix
                            // such as "1.0f", or "1e5", stays a string.
                            if (Pattern.matches(".*[a-zA-Z]+.*", value)) {
                                if (value.substring(value.length() - 1).equals("D")) {
                                    double d = Double.parseDouble(value.substring(0, value.length() - 1));
                                    i.putExtra(key, d);
                                } else if (value.substring(value.length() - 1).equals("F")) {
                                    float f = Float.parseFloat(value.substring(0, value.length() - 1));
                                    i.putExtra(key, f);
                                } else if (value.substring(value.length() - 1).equals("L")) {
                                    long l = Long.parseLong(value.substring(0, value.length() - 1));
                                    i.putExtra(key, l);
                                } else {
                                    i.putExtra(key, value);
                                }
                            } else if (Pattern.matches(".*[0-9]+.*", value.replace(".", "").replace(",", ""))) {
                                if ((value.contains(".") || value.contains(","))) {
                                    float f = Float.parseFloat(value);
                                    i.putExtra(key, f);
                                } else {
                                    int in = Integer.parseInt(value);
                                    i.putExtra(key, in);
                                }
                            } else {
                                // Values with neither letters nor digits, such as "-" or the empty
                                // string, are stored as strings.
                                i.putExtra(key, value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The same typing rules as the first extra, applied to the second. Each extra has its
            // own try, so a bad first extra does not stop this one.
            if (extra2 != null) {
                if (extra2.contains(":")) {
                    try {
                        String key = extra2.split(":", 2)[0];
                        String value = extra2.split(":", 2)[1];
                        if (value.equals("true") || value.equals("false")) {
                            i.putExtra(key, Boolean.parseBoolean(value));
                        } else {
                            if (Pattern.matches(".*[a-zA-Z]+.*", value)) {
                                if (value.substring(value.length() - 1).equals("D")) {
                                    double d = Double.parseDouble(value.substring(0, value.length() - 1));
                                    i.putExtra(key, d);
                                } else if (value.substring(value.length() - 1).equals("F")) {
                                    float f = Float.parseFloat(value.substring(0, value.length() - 1));
                                    i.putExtra(key, f);
                                } else if (value.substring(value.length() - 1).equals("L")) {
                                    long l = Long.parseLong(value.substring(0, value.length() - 1));
                                    i.putExtra(key, l);
                                } else {
                                    i.putExtra(key, value);
                                }
                            } else if (Pattern.matches(".*[0-9]+.*", value.replace(".", "").replace(",", ""))) {
                                if ((value.contains(".") || value.contains(","))) {
                                    float f = Float.parseFloat(value);
                                    i.putExtra(key, f);
                                } else {
                                    int in = Integer.parseInt(value);
                                    i.putExtra(key, in);
                                }
                            } else {
                                i.putExtra(key, value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
            // such as this service. If no activity resolves, the same intent is sent as a
            // broadcast instead.
            if (prefActivity) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    sendBroadcast(i);
                }
            } else {
                sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when MainActivity.isAuthorized passes. Otherwise it returns false, staying
     * quiet while Settings is in the foreground and, everywhere else, stopping the controllers and
     * the service and posting notification 96. Holding the lock on this service means no two
     * threads can run the shutdown steps at once.
     */
    private boolean verifyAccess(Context context) {
        synchronized (this) {
            if (!MainActivity.isAuthorized(context)) {
                try {
                    if (currentPackage.equals("com.android.settings")) {
                        return false;
                    }
                } catch (NullPointerException e) { }
                // Each step is guarded as a group, so a failure while stopping still lets the
                // notification below be posted.
                try {
                    ServerController.stop();
                    MessageController.stop();
                    // disableSelf exists only from API 24, so older devices rely on stopService
                    // alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        disableSelf();
                    }
                    context.stopService(new Intent(context, ButtonAccessibilityService.class));
                } catch (Exception e) { }
                try {
                    // From API 26 a channel must be registered before a notification can be posted
                    // on it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Create the NotificationChannel
                        CharSequence name = "BM_NOTIF_GENERAL";
                        int importance = NotificationManager.IMPORTANCE_MIN;
                        NotificationChannel mChannel = new NotificationChannel("BM_NOTIF_ID_GENERAL", name, importance);
                        mChannel.setShowBadge(true);
                        mChannel.setImportance(importance);
                        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                    aa.d builder = new aa.d(context, "BM_NOTIF_GENERAL");
                    builder.b("BM_NOTIF_ID_GENERAL");
                    builder.a(R.drawable.ic_bm_notif);
                    builder.a((CharSequence) "Please restart Button Mapper");
                    builder.b((CharSequence) "Go to Accessbility Services");
                    builder.d(true);
                    builder.c(true);
                    // Tapping the notification opens the system accessibility settings. CLEAR_TOP
                    // and NEW_TASK are needed because it launches from outside an activity.
                    Intent serviceSettings = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                    serviceSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, serviceSettings, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.a(contentIntent);
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id means a repeated failure replaces the earlier notification
                    // instead of stacking a new one.
                    mNotificationManager.notify(96, builder.a());
                } catch (Exception e) {
                 }
                 return false;
             }
             return true;
        }
    }

    /**
     * Single-tap counterpart of handleDoubleTap. Custom keycodes map to "<code>_single_tap", and
     * any exception thrown by an action is swallowed.
     */
    private void dispatchKeyAction(int keyCode) {
        try {
            if (!customKeyCodes.contains(keyCode + "")) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_APP_SWITCH:
                        handleCommand(ButtonConstants.ButtonAction.RECENTS_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        handleCommand(ButtonConstants.ButtonAction.CAM_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        handleCommand(ButtonConstants.ButtonAction.HEADSETHOOK_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        handleCommand(ButtonConstants.ButtonAction.BACK_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_HOME:
                        handleCommand(ButtonConstants.ButtonAction.HOME_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        handleCommand(ButtonConstants.ButtonAction.MUTE_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_UP:
                        handleCommand(ButtonConstants.ButtonAction.VOLUP_SINGLE_TAP);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        handleCommand(ButtonConstants.ButtonAction.VOLDOWN_SINGLE_TAP);
                        break;

                    case 1082:
                        handleCommand(ButtonConstants.ButtonAction.BIXBY_SINGLE_TAP);
                        break;

                    // 9999 is not a hardware keycode here; it is the value routed to
                    // EDGE_SINGLE_TAP.
                    case 9999:
                        handleCommand(ButtonConstants.ButtonAction.EDGE_SINGLE_TAP);
                        break;

                    default:
                        if (customKeyCodes.contains(keyCode + "")) {
                            performPreferenceAction(keyCode + "_single_tap");
                        }
                        break;
                }
            } else {
                performPreferenceAction(keyCode + "_single_tap");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true whenever getPackageInfo finds the package. Only NameNotFoundException is
     * caught, so any other exception reaches the caller.
     */
    private static boolean isSamsungButtonsEnabled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("flar2.samsungbuttons", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts notification 125 with SPEAKER and HEADPHONES actions. Each action is a broadcast
     * PendingIntent whose extra "cancel_notif" holds 125.
     */
    private static void handleHeadsetPlug(Context context) {

        int notificationId = 125;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "BM_NOTIF_ID_HEADSET";// The id of the channel.
            CharSequence name = "BM_NOTIF_HEADSET";
            int importance = NotificationManager.IMPORTANCE_MIN;
            // The channel is built at IMPORTANCE_MIN, but setImportance raises it to HIGH before
            // createNotificationChannel, so it is registered at HIGH.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        aa.d mBuilder = new aa.d(context, "BM_NOTIF_HEADSET");
        mBuilder.b("BM_NOTIF_ID_HEADSET");
        mBuilder.a(R.drawable.ic_headset);
        mBuilder.a((CharSequence) context.getString(R.string.headphones_detected));
        mBuilder.b((CharSequence) context.getString(R.string.headphones_detected_msg));
        mBuilder.b(Notification.PRIORITY_MAX);
        mBuilder.c(context.getResources().getColor(R.color.colorAccent));
        mBuilder.a(false);
        mBuilder.a(new long[]{200, 200});

        Intent speakerIntent = new Intent(context, HeadsetReceiver.class)
                .putExtra("cancel_notif", notificationId);
        // Both PendingIntents use request code 0, but their intents name different receivers, so
        // FLAG_CANCEL_CURRENT on the second does not cancel the first.
        PendingIntent speakerPendingIntent = PendingIntent.getBroadcast(context, 0, speakerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent headsetIntent = new Intent(context, SpeakerReceiver.class).putExtra("cancel_notif", notificationId);
        PendingIntent headsetPendingIntent = PendingIntent.getBroadcast(context, 0, headsetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String speaker = context.getString(R.string.speaker);
        // Going by targets rather than variable names: the SPEAKER action fires SpeakerReceiver
        // and the HEADPHONES action below fires HeadsetReceiver.
        mBuilder.a(R.drawable.ic_volup, speaker.toUpperCase(), headsetPendingIntent);

        String headphones = context.getString(R.string.headphones);
        mBuilder.a(R.drawable.ic_headset,headphones.toUpperCase() , speakerPendingIntent);

        notificationManager.notify(notificationId, mBuilder.a());
    }

    /**
     * Takes the keycode from the text after the last space of prefLabel, so "Power 26" gives "26".
     * A label with no space makes substring(-1) throw, which is caught and shown as a
     * not_available toast.
     */
    private void handleScreenIntent(Intent intent) {
        try {
            String appIntent = intent.getStringExtra("prefLabel");
            appIntent = appIntent.substring(appIntent.lastIndexOf(' ')).trim();

            // With root, the keycode goes either to an "input keyevent" command through su, chosen
            // by altInput, or to KeycodeSender.
            if (prefs.getBoolean("pref_root")) {
                if (altInput) {
                    ShellClient.runSu("input keyevent " + appIntent);
                } else {
                    KeycodeSender.sendKeycode(appIntent, this);
                }
            } else {
                // Without root, the keycode is zero-padded to three digits: "3" becomes "003",
                // "26" becomes "026", and "123" is left unchanged.
                if (appIntent.length() < 2) {
                    String newAppIntent = "00" + appIntent;
                    appIntent = newAppIntent;
                } else if (appIntent.length() < 3) {
                    String newAppIntent = "0" + appIntent;
                    appIntent = newAppIntent;
                }
                String response = ShellClient.execute(ButtonConstants.keyPrefix + " " + appIntent + "k45tT8s1");
                // "Connection Failed" is checked first and also sets keycode_server_disabled. Any
                // other response containing "NA" only turns off keycode simulation.
                if (response.contains("Connection Failed")) {
                    Toast.makeText(this, R.string.keycode_server_msg, Toast.LENGTH_SHORT).show();
                    prefs.setBoolean("keycode_server_disabled", true);
                    prefs.setBoolean("pref_simulate_keycodes", false);
                } else if (response.contains("NA")) {
                    Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                    prefs.setBoolean("pref_simulate_keycodes", false);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removing before posting leaves at most one pendingRunnable queued, however often this is
     * called.
     */
    private static void scheduleToast(Context context )
    {
        delayHandler.removeCallbacks(pendingRunnable);
        delayHandler.post(pendingRunnable);
    }

    /**
     * Runs the command in prefLabel through RootShell when root is enabled, showing results longer
     * than one character. Otherwise it uses ShellClient, showing any non-empty output. Failures
     * show not_available.
     */
    private void runCommand(Intent intent) {
        try {
            String cmd = intent.getStringExtra("prefLabel");

            if (prefs.getBoolean("pref_root")) {
                String result = RootShell.run(cmd);
                if (result.length() > 1) {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }
            } else {
                ShellClient.prepare(this);
                // Commands that already hold "/system/bin/" or "exec " run as given. A script such
                // as "/data/x.sh" becomes "sh /data/x.sh", and anything else is prefixed with
                // ShellClient.binPath, so "ls" becomes binPath + " ls".
                if (!(cmd.contains("/system/bin/") || cmd.contains("exec "))) {
                    if (cmd.contains(".sh")) {
                        cmd = "sh " + cmd;
                    } else {
                        cmd = ShellClient.binPath + " " + cmd;
                    }
                }
               final String output =  ShellClient.execute(cmd);
                if (output.length() > 0) {
                    // A Toast needs a Looper thread, so the output is shown from the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ButtonAccessibilityService.this, output, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries to send a PendingIntent for ScreenshotActivity first. If it is cancelled, it starts
     * the activity directly, and only if that also fails does it show not_available.
     */
    private static void launchScreenshot(Context context) {
        Intent intent = new Intent(context, ScreenshotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            Intent intent2 = new Intent(context, ScreenshotActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (Exception e2) {
                Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }
     }

    /**
     * Broadcasts the action "buttonmapper." plus the gesture extra. A missing extra is
     * concatenated as "null", giving "buttonmapper.null".
     */
    private void sendGesture(Intent intent) {
        try {
            String gesture = intent.getStringExtra("gesture");
            Intent gestureIntent = new Intent("buttonmapper." + gesture);
            sendBroadcast(gestureIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure, such as a missing KeyguardManager, is treated as not locked.
     */
    private static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return myKM.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            return false;
        }
    }
}
