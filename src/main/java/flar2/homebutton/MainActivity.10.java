package flar2.homebutton;

import app.ActivityCallback;
import app.BaseActivity;
import app.BroadcastHelper;
import app.ColorUtils;
import app.DeviceUtils;
import app.LocalSocketProbe;
import app.PrefUtils;
import app.RootUtils;
import app.ServerChecker;
import app.SetupActivity;
import app.ShellCommand;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;
import java.text.DecimalFormat;
import util.ArgUtils;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    private static final String ACTION_SCREENOFF_NOROOT_CHANGED = "noroot_server_disabled";
    private static final String ACTION_SCREENOFF_CHANGED = "screenoffChanged";
    private static final String ACTION_SCREENOFF_LP_CHANGED = "screenoff_lp_changed";
    private static final String ACTION_POCKET_DETECTION_CHANGED = "pocket_detection_changed";
    private static final String PREF_TOGGLE_KEYCODE = "pref_simulate_keycodes";
    private static final String PREF_POCKET_MODE = "pref_pocket_detection";
    public static TextView statusView;

    public static boolean restartNeeded;

    // Checks for root access in the background and stores the result
    public class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
        public RootCheckTask() {
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.isRooted();
        }

        @Override
        public void onPostExecute(Boolean rooted) {
            // The root result is stored before the screen-off broadcast, so any receiver that
            // reads pref_root sees the new value.
            PrefUtils.putBoolean("pref_root", rooted);
            if (rooted) {
                try {
                    BroadcastHelper.getInstance(MainActivity.this.getApplicationContext()).send(new Intent(ACTION_SCREENOFF_CHANGED));
                } catch (Exception ignored) {
                }
            }
            MainActivity.onRootChecked(MainActivity.this);
        }
    }
  
    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String KEY_SAMSUNG_VIBRATE = "pref_samsung_vibrate2";
        private static final String KEY_SCREEN_OFF = "pref_screenoff";
        private static final String KEY_SCREEN_OFF_LP = "pref_screenoff_lp";
        private static final String KEY_SCREEN_OFF_NOROOT = "pref_screenoff_noroot";
        private static final String KEY_ALWAYS_ON_DISPLAY = "pref_screenon";
        private static final String KEY_VOL_SKIP_TRACKS = "pref_vol_skip_tracks";
        private static final String KEY_VOL_SKIP_DOUBLE = "pref_vol_skip_double";
        private static final String KEY_VOLUP_SCREENOFF_ONLY = "pref_volup_screenoff_only";
        private static final String KEY_VOLDOWN_SCREENOFF_ONLY = "pref_voldown_screenoff_only";
        private static final String KEY_HOMESCREEN_OFF = "pref_homescreen_off";
        private static final String KEY_LOCKSCREEN_OFF = "pref_lockscreen_off";
        private static final String KEY_BIXBY_SINGLE_TAP = "pref_bixby_single_tap";
        private static final String KEY_BIXBY_DOUBLE_TAP = "pref_bixby_double_tap";
        private static final String KEY_BIXBY_LONG_PRESS = "pref_bixby_long_press";
        private static final String KEY_ASSIST_SINGLE_TAP = "pref_assist_single_tap";
        private static final String KEY_ASSIST_DOUBLE_TAP = "pref_assist_double_tap";
        private static final String KEY_ASSIST_LONG_PRESS = "pref_assist_long_press";
        private static final String SCREEN_OFF_INT = "screenoff_lp_restart";
        private static final String GRANT_LONG_PRESS = "pm grant flar2.homebutton android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER";
        private static final String KEY_BIXBY_ENABLED = "pref_bixby_enabled";
        private static final String KEY_ASSIST_ENABLED = "pref_assist_enabled";
        private static final String KEY_BIXBY_ZELLO = "pref_bixby_zello_ptt";
        private static final String KEY_ASSIST_ZELLO = "pref_assist_zello_ptt";
        private static final String KEY_LIGHT = "pref_light_selection";
        private static final String KEY_BIXBY_DISABLE = "bixby_disable_screenoff";
        private static final String KEY_ASSIST_DISABLE = "assist_disable_screenoff";
        private static final String KEY_WAKEGESTURES_ENABLE = "pref_wg_enabled";
        private static final String KEY_WAKEGESTURES_SU = "pref_wg_su";
        private static final String KEY_WAKEGESTURES_SD = "pref_wg_sd";
        private static final String KEY_WAKEGESTURES_SL = "pref_wg_sl";
        private static final String KEY_WAKEGESTURES_SR = "pref_wg_sr";
        private static final String KEY_WAKEGESTURES_DT = "pref_wg_dt";

        private static final String KEY_SHIZUKU = "pref_shizuku";
        private static final String PREF_SIMULATE_KEYCODES = "pref_simulate_keycodes";

        public DevicePolicyManager devicePolicy;
        public ComponentName adminComponent;
        public ActivityCallback activityCallback;
        public boolean hardwareKeysHidden = false;
        public boolean iconTapEnabled = false;

        /**
         * If the host does not implement ActivityCallback, the cast fails and activityCallback
         * stays null; the error is only logged.
         */
        public void attachHost(Context context) {
            try {
                activityCallback = (ActivityCallback) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            boolean hasNavBar = DeviceUtils.hasNavigationBar(getActivity());
            if (hasNavBar) {
                // With a navigation bar, the list is padded down by one action bar height so the
                // first preference is not hidden under the bar.
                int[] attrs = new int[]{android.R.attr.actionBarSize};
                TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                int height = ta.getDimensionPixelSize(0, 0);
                ta.recycle();
                view.setPadding(0, height, 0, 0);
                try {
                    getIconView().setOnClickListener(null);
                    getIconView().setFocusable(false);
                    // The icon listener is attached 200 ms after the view is created, not right
                    // away. If getIconView() returns null, the NullPointerException is swallowed
                    // and the icon simply gets no tap handling.
                    new Handler().postDelayed(() -> setupIconTap(), 200);
                } catch (NullPointerException ignored) { }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // SharedPreferences can report a null key when preferences are cleared, and switching
            // on a null String would throw, so it is rejected first.
            if (key == null) return;

            try {
                switch (key) {
                    case KEY_VOL_SKIP_TRACKS:
                        SwitchPreference skipDoubleTest = (SwitchPreference) findPreference(KEY_VOL_SKIP_DOUBLE);
                        SwitchPreference screenOffPref = (SwitchPreference) findPreference(KEY_SCREEN_OFF);
                        SwitchPreference screenOffNoRootPref = (SwitchPreference) findPreference(KEY_SCREEN_OFF_NOROOT);

                        // Skipping tracks with the volume keys and the screen-off gestures exclude
                        // each other. Turning skip on unchecks and locks both screen-off switches,
                        // and turning it off only unlocks them without checking them again.
                        if (PrefUtils.getBoolean(KEY_VOL_SKIP_TRACKS)) {
                            skipDoubleTest.setEnabled(true);
                            // The no-root screen-off switch may be absent from the hierarchy, so a
                            // null here is tolerated. The rooted switch below is not guarded and
                            // would end up in the outer catch.
                            try {
                                screenOffNoRootPref.setChecked(false);
                                screenOffNoRootPref.setEnabled(false);
                            } catch (NullPointerException ignored) {
                            }

                            screenOffPref.setChecked(false);
                            screenOffPref.setEnabled(false);

                        } else {
                            skipDoubleTest.setEnabled(false);
                            try {
                                screenOffNoRootPref.setEnabled(true);
                            } catch (NullPointerException ignored) {
                            }
                            screenOffPref.setEnabled(true);
                        }

                        break;
                    case PREF_POCKET_MODE:
                        try {
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_POCKET_DETECTION_CHANGED));
                        } catch (Exception ignored) {
                        }
                        break;
                    case KEY_SCREEN_OFF:
                        try {
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_CHANGED));
                        } catch (Exception ignored) {
                        }
                        try {
                            SwitchPreference screenOnPref = (SwitchPreference) findPreference(KEY_ALWAYS_ON_DISPLAY);
                            screenOnPref.setEnabled(PrefUtils.getBoolean(KEY_SCREEN_OFF));
                        } catch (Exception ignored) {
                        }

                        //disable screen off long press if screen off gestures is enabled
                        try {
                            SwitchPreference screenOffLpPref = (SwitchPreference) findPreference(KEY_SCREEN_OFF_LP);
                            boolean enable = true;
                            if (PrefUtils.getBoolean(KEY_SCREEN_OFF)) {
                                enable = false;
                                screenOffLpPref.setChecked(false);
                            }
                            screenOffLpPref.setEnabled(enable);
                        } catch (Exception ignored) {
                        }

                        //clear Volume Up/Down toggle if disablescreen gestures is disabled
                        try {
                            // The volume "screen off only" options depend on screen-off gestures,
                            // so both are reset whenever gestures are switched off.
                            if (!PrefUtils.getBoolean(KEY_SCREEN_OFF)) {
                                PrefUtils.setBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                PrefUtils.setBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
                            }
                        } catch (Exception ignored) {
                        }


                        break;
                    case KEY_SCREEN_OFF_NOROOT:
                        //check if noroot server is active
                        try {

                            // When no-root screen off is turned on without root, the no-root
                            // disabled broadcast is sent only if the local server is not already
                            // answering. Turning it off re-broadcasts the general screen-off
                            // change.
                            if (PrefUtils.getBoolean(KEY_SCREEN_OFF_NOROOT)) {
                                if (!PrefUtils.getBoolean("pref_root")) {
                                    LocalSocketProbe socketProbe = new LocalSocketProbe();
                                    if (!LocalSocketProbe.isLocalServerUp()) {
                                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_NOROOT_CHANGED));
                                    }
                                }
                            } else {
                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_CHANGED));
                            }
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (NullPointerException npe) {
                                break;
                            }
                        }
                        //clear Volume Up/Down toggle if disablescreen gestures is disabled
                        try {
                            if (!PrefUtils.getBoolean(KEY_SCREEN_OFF_NOROOT)) {
                                PrefUtils.setBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                PrefUtils.setBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
                            }
                        } catch (Exception ignored) {
                        }

                        //disable Long press option if no-root screen off is enabled
                        try {
                            SwitchPreference screenOffLpPref = (SwitchPreference) findPreference(KEY_SCREEN_OFF_LP);
                            boolean enable = true;
                            // This follows the same exclusion as the rooted screen-off switch:
                            // no-root screen off being on unchecks and locks long press.
                            if (PrefUtils.getBoolean(KEY_SCREEN_OFF_NOROOT)) {
                                enable = false;
                                screenOffLpPref.setChecked(false);
                            }
                            screenOffLpPref.setEnabled(enable);
                        } catch (Exception ignored) {
                        }

                        break;
                    case KEY_SAMSUNG_VIBRATE:

                        //set haptic feedback
                        setHapticFeedback(getActivity(), PrefUtils.getBoolean(KEY_SAMSUNG_VIBRATE));
                        try {
                            // Below Lollipop this key is a CheckBoxPreference and from Lollipop on
                            // it is a SwitchPreference, so the cast has to match the API level. A
                            // missing preference returns from the whole listener.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                CheckBoxPreference vibratePref = (CheckBoxPreference) findPreference(KEY_SAMSUNG_VIBRATE);
                                if (vibratePref == null) return;
                                vibratePref.setChecked(PrefUtils.getBoolean(KEY_SAMSUNG_VIBRATE));
                            } else {
                                SwitchPreference vibratePref = (SwitchPreference) findPreference(KEY_SAMSUNG_VIBRATE);
                                if (vibratePref == null) return;
                                vibratePref.setChecked(PrefUtils.getBoolean(KEY_SAMSUNG_VIBRATE));
                            }

                        } catch (Exception ignored) {
                        }

                        break;
                    case KEY_LIGHT:

                        String lightLevel = PrefUtils.getString(KEY_LIGHT);
                        //set key light level

                        setKeyLightLevel(getActivity(), lightLevel);

                        Preference lightPref;
                        String lightString;

                        try {
                            // The light level is stored as a string: "-1" means always on and "0"
                            // means always off, and any other value is a duration to parse. A
                            // value that is not a number makes parseInt throw, and the catch below
                            // then leaves the summary unchanged.
                            if (lightLevel.equals("-1")) {
                                lightPref = findPreference(KEY_LIGHT);
                                lightString = getString(R.string.always_on);
                            } else if (lightLevel.equals("0")) {
                                lightPref = findPreference(KEY_LIGHT);
                                lightString = getString(R.string.always_off);
                            } else {
                                DecimalFormat df = new DecimalFormat("0.#");
                                int d = Integer.parseInt(lightLevel);
                                // Converts the stored level, a count of milliseconds, into seconds
                                // for the summary; DecimalFormat "0.#" keeps at most one decimal,
                                // so "1500" shows as "1.5" and "2000" as "2".
                                double seconds = ArgUtils.divide(d, d, d, 1000.0);
                                lightPref = findPreference(KEY_LIGHT);
                                lightString = df.format(seconds) + " " + getString(R.string.seconds);
                            }

                            lightPref.setSummary(lightString);

                        } catch (Exception ignored) {
                        }

                        break;

                    case KEY_SCREEN_OFF_LP:
                        try {
                            if (PrefUtils.getBoolean(KEY_SCREEN_OFF_LP)) {
                                try {
                                    // Without root, the volume-key long-press permission is
                                    // granted through the shell before the service is notified.
                                    // With root, a missing WRITE_SECURE_SETTINGS opens setup type
                                    // 5, unchecks the switch and sets SCREEN_OFF_INT.
                                    if (!PrefUtils.getBoolean("pref_root")) {
                                        if (HomeButtonApplication.isActive()) {
                                            if (!DeviceUtils.hasWriteSecureSettings(getActivity())) {
                                                ShellCommand.run(GRANT_LONG_PRESS);
                                            }
                                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_LP_CHANGED));
                                        }
                                    } else {
                                        if (HomeButtonApplication.isActive()) {
                                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_LP_CHANGED));

                                            if (!DeviceUtils.hasWriteSecureSettings(getActivity())) {
                                                Intent intent = new Intent((Context) getContextRef().get(), SetupActivity.class);
                                                intent.putExtra("EXTRA_SETUP_TYPE", 5);
                                                startActivity(intent);
                                                ((SwitchPreference) findPreference(KEY_SCREEN_OFF_LP)).setChecked(false);
                                                PrefUtils.setBoolean(SCREEN_OFF_INT, true);

                                            } else {
                                                BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_LP_CHANGED));
                                                try {
                                                    // SCREEN_OFF_INT records that setup was sent away
                                                    // for the permission. On the next successful enable,
                                                    // the restart dialog is shown once and the flag is
                                                    // cleared.
                                                    if (PrefUtils.getBoolean(SCREEN_OFF_INT)) {
                                                        showBixbyRestartDialog((Context) getContextRef().get());
                                                        PrefUtils.setBoolean(SCREEN_OFF_INT, false);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                //clear Volume Up/Down toggle if disablescreen long press gestures is disabled
                                try {
                                    PrefUtils.setBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                    PrefUtils.setBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
                                } catch (Exception ignored) {
                                }

                                try {
                                    if (HomeButtonApplication.isActive()) {
                                        BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_LP_CHANGED));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (NullPointerException npe) {
                            break;
                        }

                        break;

                    case KEY_HOMESCREEN_OFF:
                        try {
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));
                            if (PrefUtils.getBoolean(KEY_HOMESCREEN_OFF)) {
                                try {
                                    // The device admin prompt appears only when admin is not yet
                                    // active, the app is in the foreground, and there is no root,
                                    // because with root the screen can be turned off without
                                    // admin.
                                    if (devicePolicy != null && !devicePolicy.isAdminActive(adminComponent) && HomeButtonApplication.isActive() && !PrefUtils.getBoolean("pref_root")) {
                                        showDeviceAdminDialog();
                                    }
                                } catch (SecurityException ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        break;

                    case KEY_LOCKSCREEN_OFF:

                        if (PrefUtils.getBoolean(KEY_LOCKSCREEN_OFF)) {
                            try {
                                if (devicePolicy != null && !devicePolicy.isAdminActive(adminComponent) && !PrefUtils.getBoolean("pref_root"))
                                    showDeviceAdminDialog();
                            } catch (SecurityException ignored) {
                            }
                        }

                        break;

                    case KEY_BIXBY_ENABLED:
                        // These branches only disable the dependent options. Re-enabling them when
                        // the feature is turned back on is not handled here.
                        if (!PrefUtils.getBoolean(KEY_BIXBY_ENABLED)) {
                            try {
                                findPreference(KEY_BIXBY_SINGLE_TAP).setEnabled(false);
                                findPreference(KEY_BIXBY_DOUBLE_TAP).setEnabled(false);
                                findPreference(KEY_BIXBY_LONG_PRESS).setEnabled(false);
                                findPreference(KEY_BIXBY_DISABLE).setEnabled(false);
                                findPreference(KEY_BIXBY_ZELLO).setEnabled(false);
                            } catch (Exception ignored) {
                            }
                        }
                        break;

                    case KEY_ASSIST_ENABLED:
                        if (!PrefUtils.getBoolean(KEY_ASSIST_ENABLED)) {
                            try {
                                findPreference(KEY_ASSIST_SINGLE_TAP).setEnabled(false);
                                findPreference(KEY_ASSIST_DOUBLE_TAP).setEnabled(false);
                                findPreference(KEY_ASSIST_LONG_PRESS).setEnabled(false);
                                findPreference(KEY_ASSIST_DISABLE).setEnabled(false);
                                findPreference(KEY_ASSIST_ZELLO).setEnabled(false);
                            } catch (Exception ignored) {
                            }
                        }
                        break;

                    case KEY_WAKEGESTURES_ENABLE:
                        try {
                            BroadcastHelper.getInstance(getActivity().getApplicationContext()).send(new Intent(ACTION_SCREENOFF_CHANGED));
                        } catch (Exception ignored) {
                        }


                        if (!PrefUtils.getBoolean(KEY_WAKEGESTURES_ENABLE)) {
                            try {
                                findPreference(KEY_WAKEGESTURES_DT).setEnabled(false);
                                findPreference(KEY_WAKEGESTURES_SD).setEnabled(false);
                                findPreference(KEY_WAKEGESTURES_SU).setEnabled(false);
                                findPreference(KEY_WAKEGESTURES_SL).setEnabled(false);
                                findPreference(KEY_WAKEGESTURES_SR).setEnabled(false);
                            } catch (Exception ignored) {
                            }
                        }
                        break;

                    case PREF_SIMULATE_KEYCODES:
                        try {
                            TwoStatePreference pref = (SwitchPreference) findPreference(PREF_TOGGLE_KEYCODE);
                            if (PrefUtils.getBoolean(PREF_TOGGLE_KEYCODE)) {
                                String portString = "x";
                                ServerChecker checker = new ServerChecker();
                                // If the keycode server is not running, the toggle is reverted in
                                // both the stored value and the switch, and
                                // keycode_server_disabled is set. Below Lollipop an adb help
                                // dialog is shown; otherwise overlay permission is requested and
                                // setup type 3 is opened.
                                if (!ServerChecker.isServerRunning(portString)) {
                                    PrefUtils.setBoolean("keycode_server_disabled", true);
                                    PrefUtils.setBoolean(PREF_TOGGLE_KEYCODE, false);
                                    pref.setChecked(false);
                                    if (HomeButtonApplication.isActive()) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            showAdbKeycodeDialog((Context) getContextRef().get());
                                            // This break leaves the switch case, which skips the
                                            // overlay request and the setup launch on older API
                                            // levels.
                                            break;
                                        }
                                        ColorUtils.requestOverlayPermission((Context) getContextRef().get());
                                        Intent intent = new Intent((Context) getContextRef().get(), SetupActivity.class);
                                        intent.putExtra("EXTRA_SETUP_TYPE", 3);
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                } else {
                                    PrefUtils.setBoolean("keycode_server_disabled", false);
                                }
                            }
                        } catch (NullPointerException ignored) {
                        }
                        break;

                    case KEY_SHIZUKU:

                        try {
                            if (PrefUtils.getBoolean(KEY_SHIZUKU)) {
                                // The stored restartNeeded value comes from
                                // isSupportedKeyCode(122). When it is false, the method returns
                                // before the start broadcast and before the settings reload.
                                restartNeeded = isSupportedKeyCode(122);
                                if (!restartNeeded) return;
                                BroadcastHelper.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).send(new Intent("BM_ACTION_SHIZUKU_START"));
                            } else {
                                BroadcastHelper.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).send(new Intent("BM_ACTION_SHIZUKU_STOP"));
                            }

                            // The settings are reloaded after both the start and the stop
                            // broadcasts so that the screen reflects the new Shizuku state.
                            MainActivity.reloadSettings((MainActivity) getContextRef().get());

                        } catch (Exception ignored) {
                        }
                        break;
                }
            } catch (NullPointerException ignored) {
            }
        }

        /**
         * This is the cancel handler for the device admin dialog. Without admin, lock screen off
         * and home screen off cannot work, so both are unchecked. The cast depends on the API
         * level, as with the vibrate switch.
         */
        public final void clearScreenOffTogglesOnCancel(DialogInterface dialog, int which) {
            try {
                TwoStatePreference prefLockscreen;
                TwoStatePreference prefHomescreen;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    prefLockscreen = (SwitchPreference) findPreference(KEY_LOCKSCREEN_OFF);
                    prefHomescreen = (SwitchPreference) findPreference(KEY_HOMESCREEN_OFF);
                } else {
                    prefLockscreen = (CheckBoxPreference) findPreference(KEY_LOCKSCREEN_OFF);
                    prefHomescreen = (CheckBoxPreference) findPreference(KEY_HOMESCREEN_OFF);
                }

                prefLockscreen.setChecked(false);
                prefHomescreen.setChecked(false);
            } catch (Exception ignored) {
            }
        }

        public final void requestDeviceAdmin(DialogInterface click, int id) {

            try {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_msg));
                // Request code 122 identifies the device admin result when it returns to this
                // fragment.
                startActivityForResult(intent, 122);
            } catch (Exception ignored) {
            }
        }

        public final void clearScreenOffToggles(DialogInterface dialog, int which) {
            try {
                TwoStatePreference prefLockscreen;
                TwoStatePreference prefHomescreen;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    prefLockscreen = (SwitchPreference) findPreference(KEY_LOCKSCREEN_OFF);
                    prefHomescreen = (SwitchPreference) findPreference(KEY_HOMESCREEN_OFF);
                } else {
                    prefLockscreen = (CheckBoxPreference) findPreference(KEY_LOCKSCREEN_OFF);
                    prefHomescreen = (CheckBoxPreference) findPreference(KEY_HOMESCREEN_OFF);
                }

                prefLockscreen.setChecked(false);
                prefHomescreen.setChecked(false);
            } catch (Exception ignored) {
            }
        }

        public final void retryLockAdmin(DialogInterface click, int id) {
            try {
                showDeviceAdminDialog();
            } catch (Exception ignored) {
            }
        }

        public final boolean openWriteSettings(Preference preference) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the modify-system-settings page for this app rather than
                // the general list. NEW_TASK is added because the intent goes to another app's
                // activity.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
            }
            return true;
        }

        public final boolean resetLightSelection(ListPreference listPreference, Preference preference) {

            try {
                MainActivity.showInstallDialog(getActivity());
                // The list dialog is cancelled so that the install dialog replaces it instead of
                // stacking on top of it.
                listPreference.getDialog().cancel();

            } catch (Exception ignored) {
            }

            return true;
        }
    }
}
