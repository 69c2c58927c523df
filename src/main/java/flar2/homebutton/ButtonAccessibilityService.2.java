/*
 * Implements an accessibility service that maps hardware and custom button presses to configured
 * actions such as going home, toggling radios, scrolling or injecting key codes. Settings come
 * from a SettingsStore and are kept in static fields plus a per-instance map from each
 * ButtonAction to an Intent. Most action helpers pick a path from the pref_root setting: a root
 * shell or KeycodeSender, or else accessibility global actions, node actions, settings writes or a
 * keycode server reached through a shell command. When that server reports failure, its
 * preferences are switched off and the next call takes another path. releaseResources undoes
 * registrations in a fixed order and must run before the weakly held instance is dropped.
 */
package flar2.homebutton;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import flar2.homebutton.control.MessageController;
import flar2.homebutton.control.ServerController;
import flar2.homebutton.utils.Buttons;
import flar2.homebutton.utils.Buttons.ButtonAction;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.KeycodeSender;
import flar2.homebutton.utils.QuickSettingsHelper;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

    /**
     * Also registers as a sensor listener, a key event listener for ServerController and a
     * callback for MessageController, so button events can arrive from several sources into this
     * one service.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

        /**
         * Package of the app in the foreground; forceStopApp kills exactly this package.
         */
        private static String currentPackage;

        private static String lastActivityName;

        private static boolean screenOn;

        private static boolean lockedState;

        /**
         * Static, like most state here, so every instance of the service shares the same values.
         */
        private static long lastEventTime;

        private static boolean doubleTapEnabled;

        /**
         * Copied from the pref_apps_bypass string set in initSoundPlayer.
         */
        private static HashSet<String> appBlacklist;

        /**
         * Copied from the pref_custom_buttons string set in initSoundPlayer.
         */
        private static HashSet<String> customKeyCodes;

        /**
         * Filled by initKeyboardTexts with the localized announcements that mean a keyboard
         * appeared.
         */
        private static HashSet<String> keyboardShownTexts;

        private static HashSet<String> keyboardHiddenTexts;

        /**
         * Preference store read by nearly every helper; pref_root chooses between the root path
         * and the non-root path.
         */
        private static SettingsStore prefs;

        private static ScreenEventReceiver screenEventReceiver;

        private static boolean skipRecentsSwitch;

        private static boolean pressBackAfterSearch;

        private static Handler mainHandler;

        private static SensorManager sensorManager;

        private static boolean firstStart = true;

        /**
         * Volatile so a write on one thread is seen at once by reads on other threads.
         */
        private static volatile boolean mActive = false;

        private static boolean asusDevice = false;
        private static boolean airplaneToggled = false;
        private static boolean backLongPressBlocked = false;
        private static boolean bluetoothToggled = false;
        private static boolean autoBrightness = false;
        private static boolean samsungButtons = false;
        private static boolean bluetoothBusy = false;
        private static boolean bbKeyboardEnabled = false;
        private static boolean bbKeyboardBlock = false;
        private static boolean mediaStreamActive = false;
        private static boolean keyboardShowing = false;
        private static boolean proximityNear = false;
        private static boolean ignoreNextEvent = false;

        /**
         * When true with root, keys go out as "input keyevent" shell commands instead of through
         * KeycodeSender.
         */
        private static boolean altInput = false;
        private static boolean altButtonMethod = false;
        /**
         * When true, goHome uses the accessibility home action on every API level.
         */
        private static boolean altHome = false;

        /**
         * Held weakly so the static field does not keep a destroyed service alive;
         * releaseResources reads it and then clears it.
         */
        private static WeakReference<ButtonAccessibilityService> instance = null;

        /**
         * Read by toggleTorch to decide which state to request; toggleTorch itself does not change
         * it.
         */
        private static boolean torchOn;

        private static Runnable rSoundPoolThread;

        /**
         * One entry per ButtonAction, each built from the preference string for that button and
         * gesture.
         */
        private Map<ButtonAction, Intent> buttonActions;

        /**
         * Read from pref_homescreen_off in initSoundPlayer.
         */
        private boolean homescreenOff;

        private Handler doubleTapHandler;
        private Handler longPressHandler;

        /**
         * Volatile so a key code written on one thread is visible to another thread at once.
         */
        private volatile int pendingKeyCode;
        /**
         * Intent started by goHome on Lollipop and newer; it must be set before goHome runs,
         * because goHome never sets it.
         */
        private Intent pendingIntent;



    /**
     * Kills one package's background processes off the main thread, so the sleeps between attempts
     * do not block the UI.
     */
    private static class KillProcessTask extends AsyncTask<Object,Void,Void> {
        private Context c;
        private String packageName;
        private ActivityManager activityManager;
        private KillProcessTask(Context context, String p) {
            c = context;
            packageName = p;
        }

        @Override
        protected void onPreExecute() {
            // Fetched in onPreExecute, which runs on the main thread before doInBackground starts.
            activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... voids) {

            // Runs twice (i = 2, then 1) with a 100 ms gap, giving a second chance to processes
            // that come back after the first kill.
            for (int i = 2; i > 0; i--) {

               activityManager.killBackgroundProcesses(packageName);

               try {
                   Thread.sleep(100);
               } catch (InterruptedException ignored){}
            }

            return null;
        }
    }

            /**
             * Fills the two sets of localized accessibility announcements that signal the keyboard
             * being shown or hidden; matching is by exact string, brackets included.
             */
            private void initKeyboardTexts()
        {
            //Accessibility texts announced when the keyboard is shown
            keyboardShownTexts = new HashSet<>();
            keyboardShownTexts.add("[Showing text keyboard]");
            keyboardShownTexts.add("[Showing URL keyboard]");
            keyboardShownTexts.add("[Showing email keyboard]");
            //Spanish
            keyboardShownTexts.add("[Mostrando teclado de URL]");
            keyboardShownTexts.add("[Mostrando teclado de texto]");
            keyboardShownTexts.add("[Mostrando teclado de correo electrónico]");
            //French
            keyboardShownTexts.add("[Affichage du clavier URL]");
            keyboardShownTexts.add("[Affichage du clavier Texte]");
            keyboardShownTexts.add("[Affichage du clavier Adresse e-mail]");
            //Italian
            keyboardShownTexts.add("[Ecco la tastiera testo]");
            keyboardShownTexts.add("[Ecco la tastiera URL]");
            keyboardShownTexts.add("[Ecco la tastiera email]");
            //German
            keyboardShownTexts.add("[Tastatur für URL]");
            keyboardShownTexts.add("[Tastatur für Text]");
            keyboardShownTexts.add("[Tastatur für E-Mail-Adresse]");
            //Russian
            keyboardShownTexts.add("[Включен режим ввода URL.]");
            keyboardShownTexts.add("[Включен режим ввода текста.]");
            keyboardShownTexts.add("[Mostrando teclado e-mail]");
            keyboardShownTexts.add("[Mostrando teclado URL]");
            keyboardShownTexts.add("[Mostrando teclado texto]");
            //Portuguese
            keyboardShownTexts.add("[A mostrar o teclado de URL]");
            keyboardShownTexts.add("[A mostrar o teclado de texto]");
            keyboardShownTexts.add("[A mostrar o teclado de e-mail]");
            //Chinese 1
            keyboardShownTexts.add("[当前显示的是网址键盘]");
            keyboardShownTexts.add("[当前显示的是文字键盘]");
            keyboardShownTexts.add("[当前显示的是电子邮件地址键盘]");
            //Chinese 2
            keyboardShownTexts.add("[目前顯示的是網址鍵盤]");
            keyboardShownTexts.add("[目前顯示的是文字鍵盤]");
            keyboardShownTexts.add("[目前顯示的是電子郵件鍵盤]");
            //Japanese
            keyboardShownTexts.add("[メールアドレスのキーボードを表示しています]");
            keyboardShownTexts.add("[URLのキーボードを表示しています]");
            keyboardShownTexts.add("[テキストのキーボードを表示しています]");

            //Accessibility texts announced when the keyboard is hidden
            keyboardHiddenTexts = new HashSet<>();
            // The set holds each text once, so a phrase shared by two languages, such as the one
            // added again below, is stored a single time.
            keyboardHiddenTexts.add("[Keyboard hidden]");
            keyboardHiddenTexts.add("[Teclado oculto]");
            keyboardHiddenTexts.add("[Clavier masqué]");
            keyboardHiddenTexts.add("[Tastiera nascosta]");
            keyboardHiddenTexts.add("[Tastatur ausgeblendet]");
            keyboardHiddenTexts.add("[Клавиатура скрыта.]");
            keyboardHiddenTexts.add("[Teclado oculto]");
            keyboardHiddenTexts.add("[键盘已隐藏]");
            keyboardHiddenTexts.add("[キーボードは非表示です]");
        }

        /**
         * Despite its name, builds the ButtonAction-to-Intent map from one preference per button
         * and gesture and loads the custom key codes, the homescreen flag and the bypass list. The
         * map is created with an initial capacity of 18 but receives 29 entries, so it grows as
         * entries are added.
         */
        private void initSoundPlayer() {
            buttonActions = new HashMap<>(18);
            buttonActions.put(ButtonAction.HOME_SINGLE_TAP, buildIntent(prefs.getString("pref_home_single_tap")));
            buttonActions.put(ButtonAction.HOME_LONG_PRESS, buildIntent(prefs.getString("pref_home_long_press")));
            buttonActions.put(ButtonAction.HOME_DOUBLE_TAP, buildIntent(prefs.getString("pref_home_double_tap")));
            buttonActions.put(ButtonAction.BACK_SINGLE_TAP, buildIntent(prefs.getString("pref_back_single_tap")));
            buttonActions.put(ButtonAction.BACK_LONG_PRESS, buildIntent(prefs.getString("pref_back_long_press")));
            buttonActions.put(ButtonAction.BACK_DOUBLE_TAP, buildIntent(prefs.getString("pref_back_double_tap")));
            buttonActions.put(ButtonAction.RECENTS_SINGLE_TAP, buildIntent(prefs.getString("pref_recents_single_tap")));
            buttonActions.put(ButtonAction.RECENTS_LONG_PRESS, buildIntent(prefs.getString("pref_recents_long_press")));
            buttonActions.put(ButtonAction.RECENTS_DOUBLE_TAP, buildIntent(prefs.getString("pref_recents_double_tap")));
            buttonActions.put(ButtonAction.VOLUP_SINGLE_TAP, buildIntent(prefs.getString("pref_volup_single_tap")));
            buttonActions.put(ButtonAction.VOLUP_LONG_PRESS, buildIntent(prefs.getString("pref_volup_long_press")));
            buttonActions.put(ButtonAction.VOLUP_DOUBLE_TAP, buildIntent(prefs.getString("pref_volup_double_tap")));
            buttonActions.put(ButtonAction.VOLDOWN_SINGLE_TAP, buildIntent(prefs.getString("pref_voldown_single_tap")));
            buttonActions.put(ButtonAction.VOLDOWN_LONG_PRESS, buildIntent(prefs.getString("pref_voldown_long_press")));
            buttonActions.put(ButtonAction.VOLDOWN_DOUBLE_TAP, buildIntent(prefs.getString("pref_voldown_double_tap")));
            buttonActions.put(ButtonAction.CAM_SINGLE_TAP, buildIntent(prefs.getString("pref_cam_single_tap")));
            buttonActions.put(ButtonAction.CAM_LONG_PRESS, buildIntent(prefs.getString("pref_cam_long_press")));
            buttonActions.put(ButtonAction.CAM_DOUBLE_TAP, buildIntent(prefs.getString("pref_cam_double_tap")));
            buttonActions.put(ButtonAction.MUTE_SINGLE_TAP, buildIntent(prefs.getString("pref_mute_single_tap")));
            buttonActions.put(ButtonAction.MUTE_LONG_PRESS, buildIntent(prefs.getString("pref_mute_long_press")));
            buttonActions.put(ButtonAction.MUTE_DOUBLE_TAP, buildIntent(prefs.getString("pref_mute_double_tap")));
            buttonActions.put(ButtonAction.BIXBY_SINGLE_TAP, buildIntent(prefs.getString("pref_bixby_single_tap")));
            buttonActions.put(ButtonAction.BIXBY_LONG_PRESS, buildIntent(prefs.getString("pref_bixby_long_press")));
            buttonActions.put(ButtonAction.BIXBY_DOUBLE_TAP, buildIntent(prefs.getString("pref_bixby_double_tap")));
            // The edge button gets only single and double tap entries; it has no long-press entry.
            buttonActions.put(ButtonAction.EDGE_SINGLE_TAP, buildIntent(prefs.getString("pref_edge_single_tap")));
            buttonActions.put(ButtonAction.EDGE_DOUBLE_TAP, buildIntent(prefs.getString("pref_edge_double_tap")));
            buttonActions.put(ButtonAction.HEADSETHOOK_SINGLE_TAP, buildIntent(prefs.getString("pref_headsethook_single_tap")));
            buttonActions.put(ButtonAction.HEADSETHOOK_LONG_PRESS, buildIntent(prefs.getString("pref_headsethook_long_press")));
            buttonActions.put(ButtonAction.HEADSETHOOK_DOUBLE_TAP, buildIntent(prefs.getString("pref_headsethook_double_tap")));

            Set<String> temp2 = prefs.getStringSet("pref_custom_buttons");
            // Copied into a new HashSet, so later changes to customKeyCodes do not write through
            // to the set returned by prefs.
            customKeyCodes = new HashSet<>(temp2);

            homescreenOff = prefs.getBoolean("pref_homescreen_off");

            Set<String> temp = prefs.getStringSet("pref_apps_bypass");
            appBlacklist = new HashSet<>(temp);

        }

        /**
         * Tears down everything the service registered. Each step sits in its own try block, so
         * one failing step does not stop the ones after it.
         */
        private void releaseResources()
        {
            //Clear notification
            try {
                NotificationManager noMa = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification with id 97 on the system notification manager.
                noMa.cancel(97);
            }
            catch (Exception ex) { }

            // Needs instance to still hold the service; this line must run before instance.clear()
            // further down, or get() would return null.
            if (sensorManager != null) sensorManager.unregisterListener(instance.get());

            //Unregister server
            ServerController.stop();
            //Unregister MessageController
            MessageController.stop();

            //Unregister receivers
            try {
                if (settingsChangeReceiver != null) unregisterReceiver(settingsChangeReceiver);
            } catch (Exception ignored) { }

            try {
                if (screenEventReceiver != null) unregisterReceiver(screenEventReceiver);
            } catch (Exception ignored) { }

            //Unregister handlers & callbacks
            try {
                // Removing pending runnables stops posted callbacks from firing on a service that
                // is shutting down.
                if (longPressHandler != null) longPressHandler.removeCallbacks(volumeRepeatRunnable);
            } catch (Exception ignored) { }

            try {
                if (mainHandler != null) mainHandler.removeCallbacks(rSoundPoolThread);
            } catch (Exception ignored) { }

            try {
                if (doubleTapHandler != null) doubleTapHandler.removeCallbacks(singleTapRunnable);
            } catch (Exception ignored) { }

            //Release the root keycode sender
            try {
                // KeycodeSender is used only on the root path, so it is released only when
                // pref_root is set.
                if (prefs.getBoolean("pref_root")) {
                    KeycodeSender.release();
                }
            } catch (Exception ignored) { }

            try {
                instance.clear();
            } catch (Exception ignored) {}

            try {
                verifyAccess(this);
            } catch (NullPointerException ignored) {}

        }

        /**
         * Runs after a search key press to move away from the search screen. With root it waits
         * 100 ms and force-stops the search app's package. Without root it waits 120 ms and then
         * goes home, or switches to the previous app with two recents actions, and may press back
         * afterwards. The sleeps block whichever thread calls this.
         */
        private void handleSearchKey() {
            if (prefs.getBoolean("pref_root"))
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                DeviceUtils.runRootCommand("am force-stop com.google.android.googlequicksearchbox");

            } else {
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                }
                // Goes home when the recents switch is skipped or double tap is off; otherwise the
                // double recents action returns to the last app.
                if (skipRecentsSwitch || !doubleTapEnabled) {
                    goHome();
                } else {
                    // Two recents actions 120 ms apart: the first opens the recents list, the
                    // second selects the previous task.
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                    }
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                }
                if (pressBackAfterSearch) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
            }

        }

        private void clearAllNotifications() {
            // Clearing needs the notification listener; without it, the user is sent to the
            // listener settings screen and told why with a toast.
            if (!DeviceUtils.isNotificationListenerEnabled(ButtonAccessibilityService.this)) {
                Intent displayRequestIntent = new Intent(
                        Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // NEW_TASK is required because a service context has no task of its own to start
                // an activity into.
                displayRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(displayRequestIntent);
                Toast.makeText(ButtonAccessibilityService.this, R.string.notif_listener_permission, Toast.LENGTH_LONG).show();
            }
            else {
                // Does not clear anything here; it broadcasts the clearall command under the
                // notif_listener action for the listener to act on.
                Intent broadcast = new Intent("notif_listener");
                broadcast.putExtra("command", "clearall");
                sendBroadcast(broadcast);
            }
        }

        /**
         * Goes home first so the current app leaves the foreground, then kills currentPackage with
         * am force-stop under root, or through KillProcessTask otherwise. killBackgroundProcesses
         * has no effect on a foreground app, so the order matters.
         */
        private void forceStopApp() {
            goHome();
            try {
                if (prefs.getBoolean("pref_root")) {
                    DeviceUtils.runRootCommand("am force-stop " + currentPackage);
                } else {
                    new KillProcessTask(ButtonAccessibilityService.this, currentPackage).execute();

                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Below Lollipop, or when altHome is set, uses the global home action. Otherwise it closes
         * system dialogs such as the shade and starts pendingIntent.
         */
        private void goHome() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || altHome) {
                performGlobalAction(GLOBAL_ACTION_HOME);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                startActivity(pendingIntent);
            }
        }


        /**
         * On Marshmallow and newer, writing system settings needs the user's grant, so the user is
         * sent to grant it instead. Otherwise it flips ACCELEROMETER_ROTATION: 1 becomes 0, and
         * any other value becomes 1.
         */
        private void toggleAutoRotate() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                openWriteSettings();
            }
            else {
                try {
                    if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    } else {
                        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
                }
            }
        }

        //Open quick settings
        private void launchQuickSettings() {
            // Uses the same write-settings check as toggleAutoRotate before expanding the quick
            // settings panel through QuickSettingsHelper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                openWriteSettings();
            } else {
                QuickSettingsHelper.expand(this);
            }
        }


        /**
         * Data counts as on only when the SIM is ready and the global "mobile_data" value, which
         * defaults to 1 when missing, is 1. With no ready SIM it counts as off, so the toggle
         * writes 1 or runs "svc data enable". Root uses svc; otherwise the global setting is
         * written directly.
         */
        private void toggleMobileData() {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                boolean isMobileDataEnabled, sim;
                sim = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
                isMobileDataEnabled = sim && Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1;

                if (prefs.getBoolean("pref_root")) {
                    DeviceUtils.runRootCommand(isMobileDataEnabled ? "svc data disable" : "svc data enable");
                } else {
                    if (isMobileDataEnabled) {
                        Settings.Global.putInt(getContentResolver(), "mobile_data", 0);
                    }
                    else {
                        Settings.Global.putInt(getContentResolver(), "mobile_data", 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reads the adapter's current state and asks for the opposite, with svc under root or by
         * reflection otherwise. On a device with no NFC adapter, isEnabled throws and the catch
         * shows the not-available toast.
         */
        private void toggleNfc() {
            try {
                NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
                boolean isEnabled = mAdapter.isEnabled();
                Method method;
                if (prefs.getBoolean("pref_root")) {
                    DeviceUtils.runRootCommand(isEnabled ? "svc nfc disable" : "svc nfc enable");
                } else {
                    if (!isEnabled) {
                        // Looks up enable or disable on the runtime class of the adapter and makes
                        // it accessible, because the method is not part of the public NFC API.
                        method = Class.forName(mAdapter.getClass().getName()).getDeclaredMethod("enable");
                        method.setAccessible(true);
                    } else {
                        method = Class.forName(mAdapter.getClass().getName()).getDeclaredMethod("disable");
                        method.setAccessible(true);
                    }
                    method.invoke(mAdapter);
                }
            } catch (Exception ignored) {
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reads AIRPLANE_MODE_ON (default 0) and writes the opposite through shell commands. For
         * example, 0 leads to writing 1 and then broadcasting AIRPLANE_MODE with state true, so
         * listeners learn of the change. Any failure ends in the not-available toast.
         */
        private void toggleAirplaneMode() {
            try {
                int airplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                boolean isEnabled = airplaneMode == 1;
                if (!isEnabled) {
                    DeviceUtils.runShellCommand("settings put global airplane_mode_on 1");
                    DeviceUtils.runShellCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
                } else {
                    DeviceUtils.runShellCommand("settings put global airplane_mode_on 0");
                    DeviceUtils.runShellCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Flips the default Bluetooth adapter: turns it off when enabled, otherwise turns it on.
         */
        private void toggleBluetooth() {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            } else {
                mBluetoothAdapter.enable();
            }
        }

        /**
         * Sends the headset hook key. Root uses the shell input command or KeycodeSender with the
         * same key's numeric code. Without root, it runs the keycode server command and checks its
         * output.
         */
        private void sendHeadsetHookKey() {
            try {
                if (prefs.getBoolean("pref_root")) {
                    if (altInput)
                        DeviceUtils.runRootCommand("input keyevent KEYCODE_HEADSETHOOK");
                    else KeycodeSender.sendKeycode("79", this);
                }
                else {
                    String ks_result = DeviceUtils.runCommandForOutput(Buttons.serverKey + " 079k45tT8s1");
                    // Output containing "Connection Failed" or "NA" counts as failure. The server
                    // and key simulation preferences are then turned off and stored, so later
                    // calls such as scrollUp stop trying the server.
                    if (ks_result.contains("Connection Failed") || ks_result.contains("NA")) {
                        Toast.makeText(ButtonAccessibilityService.this, R.string.keycode_server_msg, Toast.LENGTH_SHORT).show();
                        prefs.putBoolean("keycode_server_disabled", true);
                        prefs.putBoolean("pref_simulate_keycodes", false);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Same flow as sendHeadsetHookKey, but for the enter key.
         */
        private void sendEnterKey() {
            try {
                if (prefs.getBoolean("pref_root")) {
                    if (altInput)
                        DeviceUtils.runRootCommand("input keyevent KEYCODE_ENTER");
                    else KeycodeSender.sendKeycode("66", this);
                }
                else {
                    String ks_result = DeviceUtils.runCommandForOutput(Buttons.serverKey + " 066k45tT8s1");
                    if (ks_result.contains("Connection Failed") || ks_result.contains("NA")) {
                        Toast.makeText(ButtonAccessibilityService.this, R.string.keycode_server_msg, Toast.LENGTH_SHORT).show();
                        prefs.putBoolean("keycode_server_disabled", true);
                        prefs.putBoolean("pref_simulate_keycodes", false);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Scrolls the content backward. Root sends a D-pad up key. Without root on Lollipop and
         * newer, it either tries the keycode server or performs a scroll-backward action on the
         * node findNode picks. Without root on older versions it does nothing.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void scrollUp() {
            try {
                if (prefs.getBoolean("pref_root")) {
                    if (altInput)
                        DeviceUtils.runRootCommand("input keyevent KEYCODE_DPAD_UP");
                    else KeycodeSender.sendKeycode("19", this);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    AccessibilityNodeInfo nodeInfo;
                    if (prefs.getBoolean("pref_simulate_keycodes")) {
                        String ks_result = DeviceUtils.runCommandForOutput(Buttons.serverKey + " 019k45tT8s1");
                        // Only when the server fails does it turn off the server preferences and
                        // fall back to the accessibility scroll; on success the key event alone
                        // does the scrolling.
                        if (ks_result.contains("Connection Failed") || ks_result.contains("NA")) {
                            prefs.putBoolean("keycode_server_disabled", true);
                            prefs.putBoolean("pref_simulate_keycodes", false);
                            nodeInfo = findNode(getRootInActiveWindow());
                            // getRootInActiveWindow can give no window, and findNode may find no
                            // node; either way there is nothing to scroll.
                            if (nodeInfo == null) return;
                            nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId());
                        }
                    } else {
                        nodeInfo = findNode(getRootInActiveWindow());
                        if (nodeInfo == null) return;
                        nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Mirror of scrollUp with D-pad down and scroll-forward. It uses findClickableNode instead
         * of findNode to choose the target.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void scrollDown() {
            try {
                if (prefs.getBoolean("pref_root")) {
                    if (altInput)
                        DeviceUtils.runRootCommand("input keyevent KEYCODE_DPAD_DOWN");
                    else KeycodeSender.sendKeycode("20", this);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    AccessibilityNodeInfo nodeInfo;
                    if (prefs.getBoolean("pref_simulate_keycodes")) {
                        String ks_result = DeviceUtils.runCommandForOutput(Buttons.serverKey + " 020k45tT8s1");
                        if (ks_result.contains("Connection Failed") || ks_result.contains("NA")) {
                            prefs.putBoolean("keycode_server_disabled", true);
                            prefs.putBoolean("pref_simulate_keycodes", false);
                            nodeInfo = findClickableNode(getRootInActiveWindow());
                            if (nodeInfo == null) return;
                            nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId());
                        }
                    } else {
                        nodeInfo = findClickableNode(getRootInActiveWindow());
                        if (nodeInfo == null) return;
                        nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId());
                    }
                }
            } catch (Exception e) {
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Opens the system dialog for choosing the active input method.
         */
        private void showInputPicker() {
            InputMethodManager imeManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
        }

        /**
         * Asks through sendPttBroadcast for the opposite of torchOn, so true sends false; torchOn
         * must be updated elsewhere for the next toggle to flip back.
         */
        private void toggleTorch() {
            try {
            if (torchOn)
                sendPttBroadcast(false);
            else sendPttBroadcast(true);

            } catch (Exception e) {
                Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

    /**
     * Despite its name, performs a paste on the node that findChildNode returns from the active
     * window. A missing window or node leads to nothing happening.
     */
    private void selectNextNode() {
        try {
            AccessibilityNodeInfo nodeinfo = findChildNode(getRootInActiveWindow());
            if (nodeinfo != null) {
                nodeinfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a copy on the node that findClearFocusNode returns. A NullPointerException from a
     * missing window is swallowed, so the press simply does nothing.
     */
    private void selectPreviousNode() {
        try {
            AccessibilityNodeInfo nodeinfo = findClearFocusNode(getRootInActiveWindow());
            if (nodeinfo != null) {
                nodeinfo.performAction(AccessibilityNodeInfo.ACTION_COPY);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Flips the global policy_control value: "null*" becomes "immersive.full=*", and any other
     * value becomes "null*". Root writes it with a shell command; otherwise WRITE_SECURE_SETTINGS
     * must already be granted. If the setting was never set, val is treated as "null*", so the
     * toggle switches immersive mode on.
     */
    private void toggleImmersiveMode() {
        try {
            String val = Settings.Global.getString(getContentResolver(), "policy_control");
            if (val == null) val = "null*";
            if (prefs.getBoolean("pref_root"))
                DeviceUtils.runShellCommand(!val.equals("null*") ?
                        "settings put global policy_control null*" : "settings put global policy_control immersive.full=*");
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)
                            == PackageManager.PERMISSION_GRANTED) {
                Settings.Global.putString(getContentResolver(), "policy_control",
                        !val.equals("null*") ? "null*" : "immersive.full=*");
            } else {
                Toast.makeText(ButtonAccessibilityService.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(ButtonAccessibilityService.this, R.string.not_available, Toast.LENGTH_SHORT).show();
        }

    }
    }
