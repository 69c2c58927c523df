package flar2.homebutton;

import app.ActionCallbacks;
import app.ActivityCallback;
import app.AppContext;
import app.BaseActivity;
import app.ColorUtils;
import app.DeviceUtils;
import app.PrefStore;
import app.PrefUtils;
import app.ServiceController;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;
import flar2.homebutton.colorPicker.ColorPickerHelper;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static WeakReference activityRef;
    public static WeakReference activityRef4;
    public static SettingsFragment settingsFragment;
    public static Snackbar currentSnackbar = null;
    public static boolean colorPickerShown = false, accessibilityEnabled = false;
    public boolean accessibilityChecked = false;
    public static TextView textView;
    public static AlertDialog currentDialog = null;
    public ImageView iconView;
    public ColorPickerHelper colorPicker;

    public final void resetApp() {
        // Stored before the restart so that the next launch can see a reset was asked for.
        PrefUtils.putBoolean("pref_reset", true);
        Toast.makeText(this, R.string.action_reset, Toast.LENGTH_SHORT).show();

        // If the restart fails, for example when no launch intent resolves, only this activity is
        // rebuilt and the process keeps running.
        try {
            restartApp();
        } catch (Exception ex) {
            // fallback: recreate activity
            try {
                recreate();
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    @Override
    public void onPrenougat() {
        showPrenougatDialog();
    }

    /**
     * Starts a fresh task for the launcher activity, then ends the process. All static fields,
     * including the weak references and the shown dialog, are rebuilt from scratch on the next
     * launch. The activity has to be started before exit(0), because nothing after exit runs.
     */
    public final void restartApp() {
        Intent i = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        ComponentName componentName = i.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        startActivity(mainIntent);
        // Ends the whole VM, not only this activity. Callers must have finished every preference
        // write before this point.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onLinkRequested(String serverUrl, String existingUuid) {
        showLinkInput(serverUrl, existingUuid);
    }

    public final void setLanguage(String lang) {
        try {
            // commit() is synchronous. restartApp() kills the process right after, so an
            // asynchronous write could be lost.
            SharedPreferences.Editor ed = PrefStore.prefs.edit();
            ed.putString("pref_language", lang);
            ed.commit();
        } catch (NullPointerException ex) {
            // ignore
        }

        // Only a language is given here, so the region follows the default for that language.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // The dialog is closed before the restart so its window is not left attached while the
        // process exits.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        restartApp();
    }

    public final void setLocale(String lang, String variant) {

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        // Saved as language and variant joined by an underscore, for example "pt" and "BR" become
        // "pt_BR".
        String pref = lang+"_"+variant;
        try {
            SharedPreferences.Editor ed = PrefStore.prefs.edit();
            ed.putString("pref_language", pref);
            // Written synchronously for the same reason as in setLanguage, because the restart
            // follows at once.
            ed.commit();
        } catch (NullPointerException ex) {
            // ignore
        }
        Locale locale = new Locale(lang, variant);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        restartApp();
    }


    public void setSettingsFragment(SettingsFragment sF) {
        settingsFragment = sF;
    }

    public final void setServiceEnabled(boolean enabled) {
        applyServiceState(enabled, this);

        try {
            // Uses the context held by activityRef4 rather than this, so that reference must be
            // set before the call.
            ServiceController.setEnabledState(enabled, (Context) activityRef4.get());
        } catch (Error ex) {
            applyProTitle(this);
            HomeButtonApplication.activate();
        }
    }

    public final void toggleService(boolean value) {
        // Any Error or Exception here is only logged. If the state change throws, the fragment
        // refresh after it is skipped.
        try {
            applyServiceState(value, this);
            ServiceController.setEnabledState(value, (Context) activityRef4.get());
            settingsFragment.refreshSafely();
        } catch (Error | Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showAccessibilityWarning() {

        accessibilityEnabled = false;

        // Counts how many times the accessibility service has been found disabled. The first time
        // the key does not exist, so it starts at 1.
        if (PrefStore.prefs.contains("pref_acc_disabled_count")) {
            PrefUtils.putInt("pref_acc_disabled_count", PrefUtils.getInt("pref_acc_disabled_count") + 1);
        } else {
            PrefUtils.putInt("pref_acc_disabled_count", 1);
        }

        // The snackbar and warning icon below are shown only when DeviceUtils reports
        // accessibility as not enabled.
        if (DeviceUtils.isAccessibilityEnabled(this)) {
            showAccessibilityDialog((Context) activityRef4.get());
        } else {
            // A new snackbar is made only when none is shown yet, so repeated calls do not stack
            // them.
            if (currentSnackbar == null || !(currentSnackbar.L())) {
                currentSnackbar = AppContext.makeSnackbar(findViewById(R.attr.content_main), R.string.accessibility_msg);
                currentSnackbar.p0(v -> onRefreshClick(v));
                currentSnackbar.Y();
                // The warning icon appears only from the third time on (count 3 or more), and only
                // once per accessibility check.
                if (PrefUtils.getInt("pref_acc_disabled_count") > 2) {
                    if (!accessibilityChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // If battery optimisation is already ignored, a posted task is added for
                        // each launcher intent that resolves. Several matches can post several
                        // tasks.
                        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            for (Intent intent : DeviceUtils.launcherIntents) {
                                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    // The 100 ms delay lets the snackbar be laid out before the
                                    // icon is shown.
                                    new Handler().postDelayed(() -> showWarningIconWithLog(), 100);
                                }
                            }
                        } else {
                            new Handler().postDelayed(() -> showWarningIcon(), 100);
                        }
                    }
                }
            }
        }
    }

    public final void updateRootPref() {
        // Runs only while pref_firstrun is true. It clears the root preference only when neither
        // su nor other root signs are found, and never sets it to true.
        if (PrefUtils.getBoolean("pref_firstrun")) {
            if (!DeviceUtils.isSuAvailable() && (!DeviceUtils.isRootPresent())) {
                PrefUtils.putBoolean("pref_root", false);
            }
        }
    }

    /**
     * Handles the dialog's confirm button. The text is stored as is, with no check that it is a
     * number.
     */
    public final void confirmCustomKey2(EditText editText,
                                   String prefkey,
                                   DialogInterface dialog, int id) {
        try {
            String keycode = editText.getText().toString();

            if (keycode != null) {
                // The action is stored as an intent URI. The label is the localized "custom"
                // string, a space and the typed code, so "custom" and "24" give "custom 24".
                PrefUtils.putString(prefkey,
                        "#Intent;action=homebutton.intent.action.CUSTOM_KEY2;S.prefLabel=" +
                                getString(R.string.action_custom) + " " + keycode + ";i.mode=0;S.iconResName=ic_edit;end");
                // The raw code is kept separately so the next dialog can start with it.
                PrefUtils.putString("pref_last_code2", keycode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the Done key from the keyboard. Returning true consumes it and closes the dialog;
     * any other IME action returns false and is left to the default handling.
     */
    public final boolean onCustomKey2Editor(EditText editText,
                                       String prefkey,
                                       TextView v, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            String keycode = editText.getText().toString();
            if (keycode != null) {
                PrefUtils.putString(prefkey,
                        "#Intent;action=homebutton.intent.action.CUSTOM_KEY2;S.prefLabel=" +
                                getString(R.string.action_custom) + " " + keycode + ";i.mode=0;S.iconResName=ic_edit;end");
                PrefUtils.putString("pref_last_code2", keycode);
            }
            // currentDialog must be the dialog holding this EditText, or the wrong window is
            // closed.
            currentDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Not ready while blocked. When pending items are found they are cleared and this call returns
     * false, so a later call returns true unless new items arrive. Any exception counts as not
     * ready.
     */
    public final boolean isServiceReady() {
        try {
            if (ActionCallbacks.blocked) {
                return false;
            }
            int count = ActionCallbacks.pendingCount();
            if (count != 0) {
                ActionCallbacks.clearPending();
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as confirmCustomKey2, but uses the CUSTOM_KEY action and pref_last_code.
     */
    public final void confirmCustomKey(EditText editText,
                                  String prefkey,
                                  DialogInterface dialog, int id) {
        try {
            String keycode = editText.getText().toString();

            if (keycode != null) {
                PrefUtils.putString(prefkey,
                        "#Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=" +
                                getString(R.string.action_custom) + " " + keycode + ";i.mode=0;S.iconResName=ic_edit;end");
                PrefUtils.putString("pref_last_code", keycode);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Same as onCustomKey2Editor, but uses the CUSTOM_KEY action and pref_last_code.
     */
    public final boolean onCustomKeyEditor(EditText editText,
                                      String prefkey,
                                      TextView v, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            String keycode = editText.getText().toString();
            if (keycode != null) {
                PrefUtils.putString(prefkey,
                        "#Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=" +
                                getString(R.string.action_custom) + " " + keycode + ";i.mode=0;S.iconResName=ic_edit;end");
                PrefUtils.putString("pref_last_code", keycode);
            }
            currentDialog.dismiss();
            return true;
        }
        return false;
    }

    public final void showColorPicker() {
        try {
            colorPicker = new ColorPickerHelper();
            // Offers four preset colors, with the saved pref_color as the current choice.
            colorPicker.init(R.string.choose_color, new int[]{
                    ColorUtils.getColor(this, R.color.blue),
                    ColorUtils.getColor(this, R.color.aqua),
                    ColorUtils.getColor(this, R.color.orange),
                    ColorUtils.getColor(this, R.color.pink)}, PrefUtils.getInt("pref_color"), 4, 4);

            // The picked color goes to applyColorTheme. Failures while building or showing the
            // dialog are ignored.
            colorPicker.setOnColorSelectedListener(i -> applyColorTheme(i));
            colorPicker.showDialog(getSupportFragmentManager(), "colorpicker");
        } catch (Exception ex) {
            // ignore
        }
    }

    public final void requestNotificationPolicyAccess(DialogInterface dialog, int id) {
        // The notification policy access API exists only from Android M, so older versions do
        // nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The context comes from activityRef4, which must still hold a MainActivity.
            NotificationManager notificationManager = (NotificationManager) ((MainActivity) activityRef4.get()).getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The settings screen opens only when access is not yet granted. If no activity
            // handles the intent, nothing happens.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                try {
                    this.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onNoRoot() {
        showNoRootDialog();
    }

    /**
     * Writes every known key back to its default value. Every button action starts as DEFAULT
     * except volume double taps and fingerprint swipes, which start as NO_ACTION.
     */
    public final void setDefaultPreferences() {
        // set all config prefs to app defaults
        // Home
        PrefUtils.putString("pref_home_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_home_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_home_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Back
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_back_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_back_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Recents
        PrefUtils.putString("pref_recents_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_recents_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_recents_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Volume Up
        PrefUtils.putString("pref_volup_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_volup_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_volup_double_tap", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No Action;i.mode=0;S.iconResName=ic_no_action;end");

        // Volume Down
        PrefUtils.putString("pref_voldown_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_voldown_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_voldown_double_tap", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No Action;i.mode=0;S.iconResName=ic_no_action;end");

        // Camera
        PrefUtils.putString("pref_cam_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_cam_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_cam_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Mute
        PrefUtils.putString("pref_mute_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_mute_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_mute_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Bixby
        PrefUtils.putString("pref_bixby_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_bixby_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_bixby_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Assistant
        PrefUtils.putString("pref_assist_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_assist_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_assist_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        PrefUtils.putString("pref_wg_dt", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_wg_su", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_wg_sd", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_wg_sl", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_wg_sr", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Edge
        PrefUtils.putString("pref_edge_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        PrefUtils.putString("pref_motion_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Headset hook
        PrefUtils.putString("pref_headsethook_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_headsethook_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_headsethook_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        // Fingerprint swipe
        PrefUtils.putString("pref_fp_up", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_down", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_left", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_right", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");

        // button enable / disable
        PrefUtils.putBoolean("pref_home_enabled", false);
        PrefUtils.putBoolean("pref_back_enabled", false);
        PrefUtils.putBoolean("pref_recents_enabled", false);
        PrefUtils.putBoolean("pref_cam_enabled", false);
        PrefUtils.putBoolean("pref_mute_enabled", false);
        PrefUtils.putBoolean("pref_bixby_enabled", false);
        PrefUtils.putBoolean("pref_assist_enabled", false);
        PrefUtils.putBoolean("pref_wg_enabled", false);
        PrefUtils.putBoolean("pref_edge_enabled", false);
        PrefUtils.putBoolean("pref_headsethook_enabled", false);
        PrefUtils.putBoolean("pref_fingerprint_enabled", false);

        PrefUtils.putBoolean("pref_volup_enabled", false);
        PrefUtils.putBoolean("pref_voldown_enabled", false);

        // Stored as a string, like the other delay values below.
        PrefUtils.putString("pref_light_selection", "1500");

        // haptic
        PrefUtils.putBoolean("pref_samsung_vibrate2", true);
        PrefUtils.putInt("pref_home_vibrate", 0);
        PrefUtils.putInt("pref_back_vibrate", 0);
        PrefUtils.putInt("pref_recents_vibrate", 0);
        PrefUtils.putInt("pref_cam_vibrate", 0);
        PrefUtils.putInt("pref_mute_vibrate", 0);
        PrefUtils.putInt("pref_bixby_vibrate", 0);
        PrefUtils.putInt("pref_assist_vibrate", 0);
        PrefUtils.putInt("pref_wg_vib", 30);
        PrefUtils.putInt("pref_headsethook_vibrate", 0);
        PrefUtils.putInt("pref_vol_vibrate", 0);
        PrefUtils.putInt("pref_vol_vibrate_long", 15);
        PrefUtils.putInt("pref_vibrate_long", 15);

        // Edge gestures
        PrefUtils.putBoolean("edge_stay_in_app", false);

        // Screen off
        PrefUtils.putBoolean("pref_lockscreen_off", false);

        PrefUtils.putBoolean("pref_homescreen_off", false);

        PrefUtils.putBoolean("pref_swap_backrecents", false);

        PrefUtils.putBoolean("pref_swap_vol_orientation", false);

        PrefUtils.putBoolean("pref_media_stream", false);

        PrefUtils.putBoolean("pref_zello_ptt", false);

        PrefUtils.putBoolean("pref_simulate_keycodes", false);

        PrefUtils.putBoolean("pref_reset", false);

        // TV boxes get a shorter long press delay, 300 instead of 400.
        if (DeviceUtils.isTvBox()) {
            PrefUtils.putString("pref_longpress_delay", "300");
        } else {
            PrefUtils.putString("pref_longpress_delay", "400");
        }
        PrefUtils.putString("pref_doubletap_delay", "300");
        PrefUtils.putBoolean("pref_doubletap_wait", true);

        // Given in milliseconds: 300000 is 5 minutes.
        PrefUtils.putString("pref_flashlight_timeout", "300000");

        PrefUtils.putBoolean("pref_flashlight_brighter", false);

        PrefUtils.putBoolean("pref_screenshot_sound", true);

        PrefUtils.putBoolean("pref_screenoff_noroot", false);

        PrefUtils.putBoolean("pref_screenoff", false);

        PrefUtils.putBoolean("pref_screenon", false);

        PrefUtils.putBoolean("pref_shizuku", false);

        PrefUtils.putBoolean("pref_wg_screen_on", false);

        PrefUtils.putBoolean("pref_voldown_screenoff_only", false);
        PrefUtils.putBoolean("pref_volup_screenoff_only", false);

        PrefUtils.putBoolean("bixby_disable_screenoff", false);
        PrefUtils.putBoolean("assist_disable_screenoff", false);

        PrefUtils.putBoolean("pref_system_bypass", false);
        PrefUtils.putBoolean("pref_clock_bypass", true);
        PrefUtils.putBoolean("pref_camera_bypass", true);
        PrefUtils.putBoolean("pref_phone_bypass", true);
        PrefUtils.putBoolean("pref_lockscreen_bypass", false);
        // Storing null clears the set of apps that bypass remapping.
        PrefUtils.putStringSet("pref_apps_bypass", null);
        // Volume bypass starts on for Android O and newer, except on Xiaomi devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            PrefUtils.putBoolean("pref_vol_bypass_enabled", true);
        } else {
            PrefUtils.putBoolean("pref_vol_bypass_enabled", false);
        }

        PrefUtils.putBoolean("pref_vibrate_dialog_disable", false);

        PrefUtils.putBoolean("pref_disable_acc_warning", false);

        PrefUtils.putBoolean("pref_alt_input", false);

        // These TV models start with the other button method. SHIELD gets it only from Android P
        // on.
        if (Build.MODEL.equals("MIBOX4") || Build.MODEL.equals("Chromecast") || Build.MODEL.equals("Google TV Streamer") || (Build.MODEL.equals("SHIELD Android TV") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            PrefUtils.putBoolean("pref_alt_buttonmethod", true);
        } else {
            PrefUtils.putBoolean("pref_alt_buttonmethod", false);
        }

        if (Build.MODEL.equals("Google TV Streamer")) {
            PrefUtils.putBoolean("pref_alt_screenshot", true);
        } else {
            PrefUtils.putBoolean("pref_alt_screenshot", false);
        }

        PrefUtils.putBoolean("pref_usescancode", false);

        PrefUtils.putBoolean("pref_alt_blackberry", false);

        PrefUtils.putBoolean("pref_alt_home", false);

        PrefUtils.putBoolean("pref_bb_keyboard_bypass", false);

        PrefUtils.putBoolean("pref_custom_listen", false);

        PrefUtils.putBoolean("pref_root", false);

        PrefUtils.putBoolean("pref_alt_lock", false);

        PrefUtils.putBoolean("pref_pocket_detection", false);

        PrefUtils.putBoolean("pref_button_sound", false);

        PrefUtils.putBoolean("pref_bixby_zello_ptt", false);
        PrefUtils.putBoolean("pref_cam_zello_ptt", false);
        PrefUtils.putBoolean("pref_assist_zello_ptt", false);

        PrefUtils.putBoolean("pref_vol_skip_tracks", false);

        PrefUtils.putBoolean("pref_vol_skip_double", false);

        // The names are copied into a new set before the keys are removed, so the loop does not
        // run over a set that the removals may change.
        Set<String> reset_custom = PrefUtils.getStringSet("pref_custom_buttons");
        Set<String> custom = new HashSet<>(reset_custom);
        for (String cB : custom) {
            // Every custom button keeps its settings under its name plus a suffix, so "btn" has
            // "btn_enabled", "btn_single_tap" and so on.
            PrefUtils.remove(cB + "_enabled");
            PrefUtils.remove(cB + "_single_tap");
            PrefUtils.remove(cB + "_double_tap");
            PrefUtils.remove(cB + "_long_press");
            PrefUtils.remove(cB + "_vibrate");
            PrefUtils.remove(cB + "_zello");
        }
        // The list of custom buttons is cleared only after their own keys have been removed,
        // because the names are needed to build those keys.
        PrefUtils.putStringSet("pref_custom_buttons", null);

        PrefUtils.putBoolean("pref_show_notification", false);

        PrefUtils.putBoolean("pref_spinner_hint", false);
    }
}
