package flar2.homebutton;

import app.ActivityCallback;
import app.BaseActivity;
import app.BroadcastHelper;
import app.ColorUtils;
import app.DeviceUtils;
import app.PrefUtils;
import app.ResourceCompat;
import app.RootUtils;
import app.ServerChecker;
import app.SetupActivity;
import app.SetupType;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;

/**
 * Base activity for the settings screen. Root state is checked in the background, and one
 * preference fragment reacts to every settings change.
 */
public abstract class MainActivity extends BaseActivity implements ActivityCallback {
    public static TextView textView;

    /**
     * Probes for root off the UI thread, stores the result in "pref_root", then reloads the
     * settings for the activity that started it.
     */
    public static class WeakRootCheckTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<MainActivity> activityRef;

        /**
         * The cast to MainActivity throws ClassCastException when any other Activity is passed, so
         * callers must pass a MainActivity.
         */
        public WeakRootCheckTask(Activity context) {
            // Only a weak reference is held, so a task still running does not keep a finished
            // activity alive.
            this.activityRef = new WeakReference<>((MainActivity) context);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return RootUtils.hasRoot();
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The root flag is stored before anything else, so the reload below and any receivers
            // of "screenoffChanged" already see the new value.
            PrefUtils.setBoolean("pref_root", result);
            if (result) {
                try {
                    // If the activity has been collected, get() returns null and the call throws.
                    // The exception is swallowed, so the notice is silently skipped.
                    BroadcastHelper.getInstance(activityRef.get().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }
            // This runs whether or not root was found. The referent may already be null here, so
            // reloadSettings receives whatever the weak reference still holds.
            MainActivity.reloadSettings(activityRef.get());

        }
    }

    /**
     * Preference screen that turns each settings change into UI enable or disable states, system
     * broadcasts, shell writes, or permission prompts.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        public SettingsFragment.ActivityResultHandler intentCallback;
        public ActivityCallback callback;
        public DevicePolicyManager devicePolicy;
        public ComponentName adminComponent;

        public WeakReference<SettingsFragment> fragmentRef;
        public String buttonKey;


        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
            // A null key can arrive when preferences are cleared. Switching on a null String would
            // throw NullPointerException, so it is rejected first.
            if (key == null) return;

            // This intent is built for every key but is sent only if a case below adds an "action"
            // extra.
            Intent intent = new Intent("homebutton.intent.action.ACTION_CHANGED");
            switch (key) {
                case "pref_simulate_keycodes":
                    SwitchPreference simulateKeycodesPref = (SwitchPreference) findPreference("pref_simulate_keycodes");
                    // The check only runs when the switch has just been turned on. Turning it off
                    // needs no server check.
                    if (PrefUtils.getBoolean("pref_simulate_keycodes")) {
                        // check to see if server is available
                        ServerChecker serverCheck = new ServerChecker();
                        // When the server is unreachable, the flag is forced back off in both
                        // storage and the switch, so the stored state never claims keycode
                        // simulation is active.
                        if (!serverCheck.isAvailable("x")) {
                            PrefUtils.putBoolean("keycode_server_disabled", true);
                            PrefUtils.putBoolean("pref_simulate_keycodes", false);
                            // setChecked(false) persists the value, which fires this listener
                            // again for the same key. That second pass sees false and does
                            // nothing.
                            simulateKeycodesPref.setChecked(false);
                            // server unavailable, show setup instructions
                            if (HomeButtonApplication.isActive()) {
                                // Below API 21 only the ADB instruction dialog is shown. On newer
                                // versions the guided setup screen opens instead.
                                if (Build.VERSION.SDK_INT < 21) {
                                    showAdbKeycodeDialog((Context) getContextRef().get());
                                } else {
                                    ColorUtils.checkNotificationPermission((Context) getContextRef().get());
                                    Intent intent2 = new Intent((Context) getContextRef().get(), SetupActivity.class);
                                    SetupType setupType = SetupType.ACTIVE_EDGE;
                                    // The setup type is passed as the literal 3, not through the
                                    // setupType local, so both must be kept in step by hand.
                                    intent2.putExtra("EXTRA_SETUP_TYPE", 3);
                                    try {
                                        startActivity(intent2);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else {
                            PrefUtils.putBoolean("keycode_server_disabled", false);
                        }
                    }
                    break;

                case "pref_motion_enabled":
                    // Motion, bixby, assist and edge all follow the same gating. They need root or
                    // READ_LOGS. Without either, the server is started and a "*_restart" flag is
                    // set. After that, enabling is refused, and the switch is reset off, until
                    // that flag is cleared or Shizuku is in use.
                    try {
                        if (sharedPreferences.getBoolean("pref_motion_enabled", false)) {
                            // READ_LOGS counts as an alternative to root for these hardware-key
                            // listeners.
                            if (PrefUtils.getBoolean("pref_root") || hasReadLogsPermission(getActivity())) {
                                if (PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("edge_restart")) {
                                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyRestartDialog2(getActivity());
                                    // Writing false fires this listener again with the switch off,
                                    // which disables the sub-preferences.
                                    PrefUtils.putBoolean("pref_motion_enabled", false);
                                }

                                // The single-tap option is enabled even when the dialog path above
                                // has just turned the feature back off.
                                findPreference("pref_motion_single_tap").setEnabled(true);


                            } else {
                                // Make sure root and server are started
                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
                                RootUtils.startServer(getActivity());
                                // This marks that a server restart is pending. The next enable
                                // attempt will show the restart dialog instead of broadcasting.
                                PrefUtils.putBoolean("edge_restart", true);
                            }
                        } else {
                            findPreference("pref_motion_single_tap").setEnabled(false);

                        }
                    } catch (Exception ignored) {
                    }
                    break;

                case "pref_bixby_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_bixby_enabled", false)) {
                            if (PrefUtils.getBoolean("pref_root") || hasReadLogsPermission(getActivity())) {
                                if (PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("bixby_restart")) {
                                    try {
                                        PackageManager packageManager = getActivity().getPackageManager();
                                        // The Samsung assistant package lookup throws
                                        // NameNotFoundException when it is absent. In that case
                                        // both the disable and the warning are skipped, but the
                                        // broadcast below still goes out.
                                        ApplicationInfo appInfo = packageManager.getApplicationInfo("com.samsung.android.app.spage", 0);
                                        // On supported devices with root, the assistant app is
                                        // disabled directly. Otherwise a one-time warning is shown
                                        // while it remains enabled.
                                        if (DeviceUtils.isSupportedDevice(getActivity()) && PrefUtils.getBoolean("pref_root")) {
                                            Handler handler = new Handler();
                                            // Posted to the looper so that the package change runs
                                            // after this listener returns.
                                            handler.post(() -> disableBixby());
                                        } else if (appInfo.enabled && !PrefUtils.getBoolean("hide_bixby_warning") && !DeviceUtils.isSupportedDevice((Context) getContextRef().get())) {
                                            showBixbyDialog(getActivity());
                                        }
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                    }
                                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyMessageDialog(getActivity());
                                    PrefUtils.putBoolean("pref_bixby_enabled", false);
                                }
                                findPreference("pref_bixby_single_tap").setEnabled(true);
                                findPreference("pref_bixby_double_tap").setEnabled(true);
                                findPreference("pref_bixby_long_press").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffNoServerMsg"));
                                RootUtils.startServer(getActivity());
                                PrefUtils.putBoolean("bixby_restart", true);
                            }
                        } else {
                            findPreference("pref_bixby_single_tap").setEnabled(false);

                            findPreference("pref_bixby_double_tap").setEnabled(false);

                            findPreference("pref_bixby_long_press").setEnabled(false);

                            if (DeviceUtils.isSupportedDevice(getActivity()) && PrefUtils.getBoolean("pref_root")) {
                                Handler handler = new Handler();
                                // Disabling the remap restores the assistant app, but only where
                                // it could have been disabled, meaning a supported device with
                                // root.
                                handler.post(() -> enableBixby());
                            }
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "pref_vol_bypass_enabled":
                case "pref_alt_input":
                case "pref_alt_buttonmethod":
                case "pref_usescancode":
                case "pref_alt_home":
                    try {
                        // These keys change how input is captured, so the services are told to
                        // reload all settings instead of a single action.
                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    break;

                case "pref_alt_lock":
                    if (PrefUtils.getBoolean("pref_alt_lock")) {
                        try {
                            DevicePolicyManager policyManager = devicePolicy;
                            // From Android P onward, a device admin is requested as soon as alt
                            // lock is turned on, unless root makes it unnecessary.
                            if (policyManager != null && !policyManager.isAdminActive(adminComponent)
                                    && !PrefUtils.getBoolean("pref_root")
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                showDeviceAdminDialog();
                            }
                        } catch (SecurityException ignored) {
                        }
                    }
                    break;

                case "pref_alt_screenshot":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && PrefUtils.getBoolean("pref_alt_screenshot")
                            && ColorUtils.checkNotificationPermission(getActivity()) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 114 is shared by every POST_NOTIFICATIONS request in this
                        // class.
                        ColorUtils.requestPermissions(114, getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS});
                    }
                    break;

                case "pref_home_enabled":
                    if (sharedPreferences.getBoolean("pref_home_enabled", false)) {
                        if (PrefUtils.getBoolean("pref_root")) {
                            String deviceName = Build.MODEL;
                            // The sysfs home-button node is written only on these HTC models and
                            // only with root.
                            if (deviceName.contains("HTC 10") || deviceName.contains("HTC U11")) {
                                DeviceUtils.runCommand("echo 1 > /sys/homebutton/enable");
                            }
                        }
                        findPreference("pref_home_single_tap").setEnabled(true);
                        findPreference("pref_home_double_tap").setEnabled(true);
                        findPreference("pref_home_long_press").setEnabled(true);
                    } else {
                        if (PrefUtils.getBoolean("pref_root")) {
                            String deviceName = Build.MODEL;
                            if (deviceName.contains("HTC 10") || deviceName.contains("HTC U11")) {
                                DeviceUtils.runCommand("echo 0 > /sys/homebutton/enable");
                            }
                        }
                        findPreference("pref_home_single_tap").setEnabled(false);
                        findPreference("pref_home_double_tap").setEnabled(false);
                        findPreference("pref_home_long_press").setEnabled(false);
                    }
                    break;

                case "pref_mute_enabled":
                    if (sharedPreferences.getBoolean("pref_mute_enabled", false)) {
                        findPreference("pref_mute_single_tap").setEnabled(true);
                        findPreference("pref_mute_double_tap").setEnabled(true);
                        findPreference("pref_mute_long_press").setEnabled(true);
                    } else {
                        findPreference("pref_mute_single_tap").setEnabled(false);
                        findPreference("pref_mute_double_tap").setEnabled(false);
                        findPreference("pref_mute_long_press").setEnabled(false);
                    }
                    break;

                case "pref_volup_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_volup_enabled", false)) {
                            findPreference("pref_volup_single_tap").setEnabled(true);
                            findPreference("pref_volup_long_press").setEnabled(true);
                            findPreference("pref_volup_double_tap").setEnabled(true);
                            findPreference("pref_volup_screenoff_only").setEnabled(true);
                        } else {
                            findPreference("pref_volup_single_tap").setEnabled(false);
                            findPreference("pref_volup_double_tap").setEnabled(false);
                            findPreference("pref_volup_long_press").setEnabled(false);
                            findPreference("pref_volup_screenoff_only").setEnabled(false);
                        }
                    } catch (NullPointerException ignored) {
                    }
                    break;

                case "pref_voldown_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_voldown_enabled", false)) {
                            findPreference("pref_voldown_single_tap").setEnabled(true);
                            findPreference("pref_voldown_long_press").setEnabled(true);
                            findPreference("pref_voldown_double_tap").setEnabled(true);
                            findPreference("pref_voldown_screenoff_only").setEnabled(true);
                        } else {
                            findPreference("pref_voldown_single_tap").setEnabled(false);
                            findPreference("pref_voldown_double_tap").setEnabled(false);
                            findPreference("pref_voldown_long_press").setEnabled(false);
                            findPreference("pref_voldown_screenoff_only").setEnabled(false);
                        }
                    } catch (NullPointerException ignored) {
                    }
                    break;

                case "pref_flashlight_brighter":
                    if (HomeButtonApplication.isActive()) {
                        Intent fi = new Intent("homebutton.intent.action.TOGGLE_FLASHLIGHT");
                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(fi);
                        // "brighter" means the option is on and the CAMERA permission is not yet
                        // granted. Only then is the permission requested.
                        boolean brighter = PrefUtils.getBoolean("pref_flashlight_brighter") && (ColorUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
                        if (brighter) {
                            try {
                                // The 200 ms sleep runs on the UI thread and delays the permission
                                // prompt.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ColorUtils.requestPermissions(123, getActivity(), new String[]{Manifest.permission.CAMERA});
                        }
                    }
                    break;

                case "pref_cam_enabled":
                    if (sharedPreferences.getBoolean("pref_cam_enabled", false)) {
                        findPreference("pref_cam_single_tap").setEnabled(true);
                        findPreference("pref_cam_double_tap").setEnabled(true);
                        findPreference("pref_cam_long_press").setEnabled(true);
                    } else {
                        findPreference("pref_cam_single_tap").setEnabled(false);
                        findPreference("pref_cam_double_tap").setEnabled(false);
                        findPreference("pref_cam_long_press").setEnabled(false);
                    }
                    break;

                case "pref_recents_enabled":
                    if (sharedPreferences.getBoolean("pref_recents_enabled", false)) {
                        // Enabling recents or back remaps turns off the swap of back and recents,
                        // which conflicts with both.
                        PrefUtils.putBoolean("pref_swap_backrecents", false);
                        findPreference("pref_recents_single_tap").setEnabled(true);
                        findPreference("pref_recents_long_press").setEnabled(true);
                        findPreference("pref_recents_double_tap").setEnabled(true);
                    } else {
                        findPreference("pref_recents_single_tap").setEnabled(false);
                        findPreference("pref_recents_double_tap").setEnabled(false);
                        findPreference("pref_recents_long_press").setEnabled(false);
                    }
                    break;

                case "pref_back_enabled":
                    if (sharedPreferences.getBoolean("pref_back_enabled", false)) {
                        //turn off conflicting swap back/recents
                        PrefUtils.putBoolean("pref_swap_backrecents", false);
                        findPreference("pref_back_single_tap").setEnabled(true);
                        findPreference("pref_back_long_press").setEnabled(true);
                        findPreference("pref_back_double_tap").setEnabled(true);
                    } else {
                        findPreference("pref_back_single_tap").setEnabled(false);
                        findPreference("pref_back_double_tap").setEnabled(false);
                        findPreference("pref_back_long_press").setEnabled(false);
                    }
                    break;

                case "pref_assist_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_assist_enabled", false)) {
                            if (PrefUtils.getBoolean("pref_root") || hasReadLogsPermission(getActivity())) {
                                if (PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("assist_restart")) {
                                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyRestartDialog(getActivity());
                                    PrefUtils.putBoolean("pref_assist_enabled", false);
                                }
                                findPreference("pref_assist_single_tap").setEnabled(true);
                                findPreference("pref_assist_double_tap").setEnabled(true);
                                findPreference("pref_assist_long_press").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
                                RootUtils.startServer(getActivity());
                                PrefUtils.putBoolean("assist_restart", true);
                            }
                        } else {
                            findPreference("pref_assist_single_tap").setEnabled(false);
                            findPreference("pref_assist_double_tap").setEnabled(false);
                            findPreference("pref_assist_long_press").setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "pref_headsethook_enabled":
                    if (sharedPreferences.getBoolean("pref_headsethook_enabled", false)) {
                        findPreference("pref_headsethook_single_tap").setEnabled(true);
                        findPreference("pref_headsethook_double_tap").setEnabled(true);
                        findPreference("pref_headsethook_long_press").setEnabled(true);
                    } else {
                        findPreference("pref_headsethook_single_tap").setEnabled(false);
                        findPreference("pref_headsethook_double_tap").setEnabled(false);
                        findPreference("pref_headsethook_long_press").setEnabled(false);
                    }
                    break;

                case "pref_wg_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_wg_enabled", false)) {
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                            findPreference("pref_wg_dt").setEnabled(true);
                            findPreference("pref_wg_su").setEnabled(true);
                            findPreference("pref_wg_sd").setEnabled(true);
                            findPreference("pref_wg_sr").setEnabled(true);
                            findPreference("pref_wg_sl").setEnabled(true);

                            // The old sweep2wake and doubletap2wake values are saved before being
                            // overwritten, so turning the feature off can restore them.
                            String olds2w = DeviceUtils.runCommand("cat /sys/android_touch/sweep2wake").trim();
                            PrefUtils.putString("pref_olds2w", olds2w);
                            String olddt2w = DeviceUtils.runCommand("cat /sys/android_touch/doubletap2wake").trim();
                            PrefUtils.putString("pref_olddt2w", olddt2w);

                            DeviceUtils.runCommand("echo 1 > /sys/android_touch/doubletap2wake");
                            // Writes 15 to sweep2wake. The value is used as it stands.
                            DeviceUtils.runCommand("echo 15 > /sys/android_touch/sweep2wake");
                            DeviceUtils.runCommand("echo 1 > /sys/android_touch/wake_gestures");
                        } else {
                            findPreference("pref_wg_dt").setEnabled(false);
                            findPreference("pref_wg_su").setEnabled(false);
                            findPreference("pref_wg_sd").setEnabled(false);
                            findPreference("pref_wg_sr").setEnabled(false);
                            findPreference("pref_wg_sl").setEnabled(false);
                            // The saved values are echoed back unquoted. If nothing was saved, the
                            // command writes whatever PrefUtils.getString returns for a missing
                            // key.
                            DeviceUtils.runCommand("echo " + PrefUtils.getString("pref_olddt2w") + " > /sys/android_touch/doubletap2wake");
                            DeviceUtils.runCommand("echo " + PrefUtils.getString("pref_olds2w") + " > /sys/android_touch/sweep2wake");
                            DeviceUtils.runCommand("echo 0 > /sys/android_touch/wake_gestures");
                        }
                    } catch (Exception ignored) {
                    }
                    break;

                case "pref_home_vibrate":
                    if (PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_custom_homebutton")) {
                        // Vibration strength goes straight to sysfs, and only with root and the
                        // custom home-button option enabled.
                        DeviceUtils.runCommand("echo " + PrefUtils.getInt("pref_home_vibrate") + " > /sys/homebutton/vib_strength");
                    }
                    break;

                case "pref_fingerprint_enabled":
                    // This casts the context to MainActivity. It throws if the fragment is hosted
                    // elsewhere or the reference is gone, and nothing here catches that.
                    BroadcastHelper.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).sendBroadcast(new Intent("fp_changed"));
                    if (sharedPreferences.getBoolean("pref_fingerprint_enabled", false)) {
                        findPreference("pref_fp_up").setEnabled(true);
                        findPreference("pref_fp_down").setEnabled(true);
                        findPreference("pref_fp_left").setEnabled(true);
                        findPreference("pref_fp_right").setEnabled(true);
                    } else {
                        findPreference("pref_fp_up").setEnabled(false);
                        findPreference("pref_fp_down").setEnabled(false);
                        findPreference("pref_fp_left").setEnabled(false);
                        findPreference("pref_fp_right").setEnabled(false);
                    }
                    break;

                case "pref_show_notification":
                case "pref_notification_priority":
                    // On Android 13 and later, if notification permission is missing, the request
                    // is made and the change broadcast is skipped. The "break" leaves the switch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // ask for permission
                        if (ColorUtils.checkNotificationPermission(getActivity()) != PackageManager.PERMISSION_GRANTED) {
                            ColorUtils.requestPermissions(114, getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS});
                            break;
                        }
                    }
                    try {
                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("notification_changed"));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    break;


                case "edge_stay_in_app":
                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("stay_in_app_changed"));
                    break;

                case "pref_edge_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_edge_enabled", false)) {
                            if (PrefUtils.getBoolean("pref_root") || hasReadLogsPermission(getActivity())) {
                                if (PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("edge_restart")) {
                                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyRestartDialog2(getActivity());
                                    PrefUtils.putBoolean("pref_edge_enabled", false);
                                }
                                findPreference("pref_edge_single_tap").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
                                RootUtils.startServer(getActivity());
                                PrefUtils.putBoolean("edge_restart", true);
                            }
                        } else {
                            findPreference("pref_edge_single_tap").setEnabled(false);
                        }
                    } catch (Exception ignored) {
                    }
                    break;


                case "pref_motion_single_tap":
                    intent.putExtra("action", "MOTION_SINGLE_TAP");
                    break;

                case "pref_recents_long_press":
                    // On Samsung devices with Android 6 or later, long-press actions on recents or
                    // back show a permission dialog until permission is granted or the dialog is
                    // hidden.
                    if (isSamsung() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !PrefUtils.getBoolean("pref_samsung_hide_dialog") && !hasSamsungPermission()) {
                        showSamsungDialog(getActivity());
                    }
                    intent.putExtra("action", "RECENTS_LONG_PRESS");
                    break;

                case "pref_back_long_press":
                    if (isSamsung() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !PrefUtils.getBoolean("pref_samsung_hide_dialog") && !hasSamsungPermission()) {
                        showSamsungDialog(getActivity());
                    }
                    intent.putExtra("action", "BACK_LONG_PRESS");
                    break;

                case "pref_fp_up":
                    intent.putExtra("action", "FINGERPRINT_UP");
                    break;
                case "pref_fp_down":
                    intent.putExtra("action", "FINGERPRINT_DOWN");
                    break;
                case "pref_fp_left":
                    intent.putExtra("action", "FINGERPRINT_LEFT");
                    break;
                case "pref_fp_right":
                    intent.putExtra("action", "FINGERPRINT_RIGHT");
                    break;
                case "pref_edge_single_tap":
                    intent.putExtra("action", "EDGE_SINGLE_TAP");
                    break;
                case "pref_assist_single_tap":
                    intent.putExtra("action", "ASSIST_SINGLE_TAP");
                    break;
                case "pref_assist_long_press":
                    intent.putExtra("action", "ASSIST_LONG_PRESS");
                    break;
                case "pref_home_single_tap":
                    intent.putExtra("action", "HOME_SINGLE_TAP");
                    break;
                case "pref_home_long_press":
                    intent.putExtra("action", "HOME_LONG_PRESS");
                    break;
                case "pref_volup_single_tap":
                    intent.putExtra("action", "VOLUP_SINGLE_TAP");
                    break;
                case "pref_volup_long_press":
                    intent.putExtra("action", "VOLUP_LONG_PRESS");
                    break;
                case "pref_voldown_single_tap":
                    intent.putExtra("action", "VOLDOWN_SINGLE_TAP");
                    break;
                case "pref_voldown_long_press":
                    intent.putExtra("action", "VOLDOWN_LONG_PRESS");
                    break;
                case "pref_mute_single_tap":
                    intent.putExtra("action", "MUTE_SINGLE_TAP");
                    break;
                case "pref_mute_long_press":
                    intent.putExtra("action", "MUTE_LONG_PRESS");
                    break;
                case "pref_back_single_tap":
                    intent.putExtra("action", "BACK_SINGLE_TAP");
                    break;
                case "pref_recents_single_tap":
                    intent.putExtra("action", "RECENTS_SINGLE_TAP");
                    break;
                case "pref_cam_single_tap":
                    intent.putExtra("action", "CAM_SINGLE_TAP");
                    break;
                case "pref_cam_long_press":
                    intent.putExtra("action", "CAM_LONG_PRESS");
                    break;
                case "pref_home_double_tap":
                    intent.putExtra("action", "HOME_DOUBLE_TAP");
                    break;
                case "pref_assist_double_tap":
                    intent.putExtra("action", "ASSIST_DOUBLE_TAP");
                    break;
                case "pref_voldown_double_tap":
                    intent.putExtra("action", "VOLDOWN_DOUBLE_TAP");
                    break;
                case "pref_volup_double_tap":
                    intent.putExtra("action", "VOLUP_DOUBLE_TAP");
                    break;
                case "pref_back_double_tap":
                    intent.putExtra("action", "BACK_DOUBLE_TAP");
                    break;
                case "pref_bixby_single_tap":
                    intent.putExtra("action", "BIXBY_SINGLE_TAP");
                    break;
                case "pref_bixby_long_press":
                    intent.putExtra("action", "BIXBY_LONG_PRESS");
                    break;
                case "pref_bixby_double_tap":
                    intent.putExtra("action", "BIXBY_DOUBLE_TAP");
                    break;
                case "pref_wg_dt":
                    intent.putExtra("action", "WG_DOUBLE_TAP");
                    break;
                case "pref_wg_su":
                    intent.putExtra("action", "WG_SWEEP_UP");
                    break;
                case "pref_wg_sd":
                    intent.putExtra("action", "WG_SWEEP_DOWN");
                    break;
                case "pref_wg_sl":
                    intent.putExtra("action", "WG_SWEEP_LEFT");
                    break;
                case "pref_wg_sr":
                    intent.putExtra("action", "WG_SWEEP_RIGHT");
                    break;
                case "pref_recents_double_tap":
                    intent.putExtra("action", "RECENTS_DOUBLE_TAP");
                    break;
                case "pref_mute_double_tap":
                    intent.putExtra("action", "MUTE_DOUBLE_TAP");
                    break;
                case "pref_cam_double_tap":
                    intent.putExtra("action", "CAM_DOUBLE_TAP");
                    break;
                case "pref_headsethook_single_tap":
                    intent.putExtra("action", "HEADSETHOOK_SINGLE_TAP");
                    break;
                case "pref_headsethook_double_tap":
                    intent.putExtra("action", "HEADSETHOOK_DOUBLE_TAP");
                    break;
                case "pref_headsethook_long_press":
                    intent.putExtra("action", "HEADSETHOOK_LONG_PRESS");
                    break;

                case "pref_bb_keyboard_bypass":
                    try {
                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("bb_keyboard_changed"));
                    } catch (ActivityNotFoundException ignored) {

                    }
                    break;

                case "pref_bixby_accessibility":
                    try {
                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("bixby_accessibility_changed"));
                    } catch (ActivityNotFoundException ignored) {

                    }
                    break;

            }
            // send action broadcast if necessary

            if (intent.hasExtra("action") || "homebutton.intent.action.SETTINGS_CHANGED".equals(intent.getAction())) {
                // write settings
                sharedPreferences.edit().commit();
                // intentUri carries the new value of the key that changed. For SETTINGS_CHANGED
                // keys no extra is added.
                if (intent.hasExtra("action")) {
                    intent.putExtra("intentUri", sharedPreferences.getString(key, null));
                }
                // This reads the changed key as a String. For a boolean key, such as the
                // SETTINGS_CHANGED switches, getString throws ClassCastException, which the
                // ActivityNotFoundException catch below does not handle. A null value likewise
                // throws on contains().
                String intentKey = sharedPreferences.getString(key, null);

                // request permissions needed by the chosen action
                try {
                    // Permission prompts are chosen by substring matches on the stored action URI,
                    // for example a value containing Intent.ACTION_CALL triggers the CALL_PHONE
                    // request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // ask for call phone permission
                        if (intentKey.contains(Intent.ACTION_CALL) &&
                                ColorUtils.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ColorUtils.requestPermissions(111, getActivity(), new String[]{Manifest.permission.CALL_PHONE});
                        }
                        // ask for bluetooth permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                intentKey.contains("homebutton.intent.action.BT_TOGGLE")
                                && ColorUtils.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ColorUtils.requestPermissions(113, getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT});

                        }

                        // request Android 13 permission for flashlight and keep screen on
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                (intentKey.contains("homebutton.intent.action.TOGGLE_FLASHLIGHT")
                                || intentKey.contains("homebutton.intent.action.ACTION_KEEP_SCREEN_ON"))
                                && ColorUtils.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ColorUtils.requestPermissions(114, getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS});
                        }

                        //Android 6+ needs system write settings permission for these actions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && (intentKey.contains("homebutton.intent.action.BRIGHT_UP")
                                || intentKey.contains("homebutton.intent.action.BRIGHT_DOWN")
                                || intentKey.contains("homebutton.intent.action.ACTION_AUTOBRIGHTNESS_TOGGLE")
                                || intentKey.contains("homebutton.intent.action.ACTION_HOTSPOT")
                                || intentKey.contains("homebutton.intent.action.ROTATE"))
                                && !ColorUtils.canWriteSettings(getActivity())) {

                            // WRITE_SETTINGS cannot be granted through a runtime dialog, so the
                            // user is sent to the system settings page for this package.
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(i);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // Check for device admin permission to enable Screen off
                    if ((intentKey.contains("homebutton.intent.action.SCREEN_OFF")
                            || key.equals("pref_lockscreen_off")
                            || key.equals("pref_homescreen_off"))
                            && !devicePolicy.isAdminActive(adminComponent)
                            && !PrefUtils.getBoolean("pref_root")
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // Before Android P, screen-off actions need device admin unless root is
                        // available. From P onward the alt-lock case above covers this.
                        showDeviceAdminDialog();
                    }

                    // Check for notification listener on Clear Notification action
                    if (intentKey.contains("homebutton.intent.action.ACTION_CLEAR_NOTIFS")) {
                        if (!DeviceUtils.isNotificationListenerEnabled(getActivity())) {
                            //Prompt user for notification listener permission
                            try {
                                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                Toast.makeText(getActivity(), R.string.notif_listener_permission, Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // The action broadcast is sent after the prompts and is not conditional on
                    // them being granted.
                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Without the overlay layout the list gets a solid themed background. With it, the
            // list is padded to clear the action bar instead.
            if (!DeviceUtils.isOverlayLayout(getActivity())) {
                int sColor;
                if (!PrefUtils.getBoolean("pref_contrast")) {
                    // Colour indices 2, 4, 5 and 6 map to explicit colours. Any other value falls
                    // back to colorPrimary, as does index 2. High contrast always uses black.
                    switch (PrefUtils.getInt("pref_color")) {
                        case 2:
                            sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.colorPrimary);
                            break;
                        case 4:
                            sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.black);
                            break;
                        case 5:
                            sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.darkOrange);
                            break;
                        case 6:
                            sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.darkPink);
                            break;
                        default:
                            sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.colorPrimary);
                            break;
                    }
                } else {
                    sColor = ResourceCompat.getColor(getActivity().getResources(), R.color.black);
                }
                view.setBackgroundColor(sColor);
            } else {
                // leave room for the action bar above the list
                int header;
                int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
                TypedArray a = getActivity().obtainStyledAttributes(abSzAttr);
                // When the theme has no actionBarSize, the padding is 0.
                header = a.getDimensionPixelSize(0, 0);
                a.recycle();
                view.setPadding(0,header,0,0);
                try {
                    MainActivity.getIconView().setOnClickListener(null);
                    MainActivity.getIconView().setFocusable(false);
                    final Handler handler = new Handler();
                    // Binding is deferred by 200 ms, after the icon view's listener and focus have
                    // been cleared.
                    handler.postDelayed(() -> bindHomeButtonView(), 200);
                } catch (NullPointerException ignored) {

                }
            }
        }


        /**
         * Stores the handler before launching, so the result for request 1028 can be routed to it.
         * A null handler does nothing.
         */
        public void startResultActivity(ActivityResultHandler callback) {
            if (callback == null) return;
            try {
                this.intentCallback = callback;
                startActivityForResult(callback.createIntent(), 1028);
            } catch (Exception ex) {
                // Any launch failure, including a missing activity, only shows a "not available"
                // toast.
                Toast.makeText(getActivity(), R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        public void attachHost(Context context) {
            try {
                // A host that does not implement ActivityCallback leaves callback unchanged. The
                // exception is only printed.
                this.callback = (ActivityCallback) context;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }


        public final boolean hasReadLogsPermission(Context mContext){
            // Checks whether READ_LOGS is granted to this package, typically granted over ADB.
            return (mContext.getPackageManager().checkPermission("android.permission.READ_LOGS", mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        }

        public interface ActivityResultHandler {
            void addShortcut(Intent intent, String shortcutName, Bitmap shortcutIcon);
            void clear2();
            Intent createIntent();
        }

    }
}
