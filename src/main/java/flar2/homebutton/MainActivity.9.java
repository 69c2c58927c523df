package flar2.homebutton;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.TextView;
import app.ActivityCallback;
import app.AdminReceiver;
import app.BaseActivity;
import app.BroadcastHelper;
import app.DeviceUtils;
import app.FallbackActivity;
import app.PrefUtils;
import app.RootUtils;
import app.SetupActivity;
import app.SetupType;
import app.TouchscreenActivity;
import flar2.homebutton.utils.SeekBarPreference;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static TextView textView;

    /**
     * As an inner class, this task keeps the enclosing MainActivity reachable until onPostExecute
     * finishes.
     */
    public class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

        public RootCheckTask() { }

        @Override
        public Boolean doInBackground(Void... args) {
            return RootUtils.isRooted();
        }

        @Override
        public void onPostExecute(Boolean hasRoot) {
            // The root flag is stored before the screen is refreshed, so the refreshed preferences
            // read the new value.
            PrefUtils.setBoolean("pref_root", hasRoot);
            if (hasRoot) {
                try {
                    // The broadcast is sent only when root is found. Any failure is swallowed so
                    // that the refresh below still runs.
                    BroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) { }
            }
            MainActivity.refreshMainActivity(MainActivity.this);
        }
    }

    /**
     * This static variant of RootCheckTask reaches the activity through a WeakReference, so it
     * holds no implicit outer reference for the life of the task.
     */
    public static class WeakRootCheckTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<Activity> mActivityRef;

        public WeakRootCheckTask(Activity context) {
            // The cast throws ClassCastException if the host is not a MainActivity. Holding it
            // only weakly lets the activity be collected while the root check is still running.
            this.mActivityRef = new WeakReference<>((MainActivity) context);
        }

        @Override
        public Boolean doInBackground(Void... args) {
            return RootUtils.isRooted();
        }

        @Override
        public void onPostExecute(Boolean hasRoot) {
            PrefUtils.setBoolean("pref_root", hasRoot);
            if (hasRoot) {
                try {
                    // If the activity has already been collected, get() returns null and the
                    // resulting exception is swallowed here.
                    BroadcastHelper.getInstance(((MainActivity) mActivityRef.get()).getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) { }
            }
            // This reloads through the same weak reference. It runs whether or not root was found.
            reloadSettings((MainActivity) mActivityRef.get());
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        public ActivityCallback activityCallback;
        public SharedPreferences prefs;
        public DevicePolicyManager devicePolicy;
        public ComponentName adminComponent;
        public boolean hapticEnabled = false;
        public boolean hardwareKeysHidden = false;
        public boolean cameraDisabled = false;
        public boolean bixbyEnabled = false;
        public boolean edgeEnabled = false;
        public boolean assistEnabled = false;
        public boolean iconTapBound = false;
        public boolean iconTapEnabled = false;

        // Refreshes the preferences, ignoring any failure
        public void refreshSafely() {
            try {
                refreshPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Request code 122 is handled here. Any result other than RESULT_OK turns off both
                // screen-off options, so they are not left enabled without the permission they
                // depend on.
                case 122:{
                    if (resultCode != Activity.RESULT_OK) {
                        PrefUtils.putBoolean("pref_homescreen_off", false);
                        PrefUtils.putBoolean("pref_lockscreen_off", false);
                        showPermissionDeniedDialog();
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode,
                            data);
                    break;
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // On API 23 and up the framework calls this overload, so the host is attached here.
            attachHost(context);
            try {
                ((MainActivity) getActivity()).setSettingsFragment(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Deprecated onAttach is called on API < 23 instead of onAttach(Context)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                attachHost(activity);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings);

            prefs = getPreferenceScreen().getSharedPreferences();

            devicePolicy = (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity(), AdminReceiver.class);

            // This is an else-if chain, so only the first matching device rule sets its flags. For
            // example, "mata" sets both hardwareKeysHidden and cameraDisabled, while a "venice"
            // device never reaches the Bixby or edge checks.
            if (Build.DEVICE.equals("venice")) {
                hapticEnabled = true;
            } else if (DeviceUtils.isBixbyDevice()) {
                bixbyEnabled = true;
            } else if (Build.DEVICE.toLowerCase().contains("oneplus5t")) {
                hardwareKeysHidden = true;
            } else if (Build.PRODUCT.equals("marlin")
                    || Build.PRODUCT.equals("sailfish")
                    || Build.DEVICE.toLowerCase().contains("oneplus6")
                    || Build.DEVICE.toLowerCase().contains("oneplus7")
                    || Build.DEVICE.toLowerCase().contains("oneplus8")) {
                hardwareKeysHidden = true;
            } else if (Build.DEVICE.equals("mata")) {
                hardwareKeysHidden = true;
                cameraDisabled = true;
            } else if (DeviceUtils.isEdgeDevice()) {
                edgeEnabled = true;
            }
            Intent[] intents = DeviceUtils.intents;
            // These checks are independent of the chain above and can add to whatever it set.
            if (Build.DEVICE.contains("coral") || Build.DEVICE.contains("flame")) {
                iconTapBound = true;
            }
            if (DeviceUtils.isAssistDevice()) {
                assistEnabled = true;
            }

            try {
                boolean isRooted = PrefUtils.getBoolean("pref_root");
                // The wake_gestures file is probed only when root was recorded earlier. A
                // NullPointerException while reading the flag counts as not rooted.
                if (isRooted) {
                    if (DeviceUtils.fileExists("/sys/android_touch/wake_gestures", isRooted)) {
                        iconTapEnabled = true;
                    }
                }
            } catch (NullPointerException ignored) {
                iconTapEnabled = false;
            }

            // This runs last, so on API 31 and up it overrides every device rule and always hides
            // the hardware-key options.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                hardwareKeysHidden = true;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            try {
                // The click listener is cleared first and re-bound after 200 ms, so the icon
                // cannot be tapped during the gap. A missing icon view raises
                // NullPointerException, which skips the whole step.
                getIconView().setOnClickListener(null);
                getIconView().setFocusable(false);
                new Handler().postDelayed(() -> setupIconClick(), 200);
            } catch (NullPointerException ignored) {
            }
            
            try {
                // Registering here is paired with unregistering in onPause, so change callbacks
                // arrive only while the fragment is in the foreground.
                prefs.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {
            }

            //Uncheck the swap back/recents switch when the preference is off
            try {
                if (!PrefUtils.getBoolean("pref_swap_backrecents")) {
                    // From Lollipop on, the setting is a SwitchPreference; before that it is a
                    // CheckBoxPreference. The cast must match, or the catch below swallows the
                    // ClassCastException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        SwitchPreference pref_swap_backrecents = (SwitchPreference) findPreference("pref_swap_backrecents");
                        if (pref_swap_backrecents != null) {
                            pref_swap_backrecents.setChecked(false);
                        }
                    } else {
                        CheckBoxPreference pref_swap_backrecents = (CheckBoxPreference) findPreference("pref_swap_backrecents");
                        if (pref_swap_backrecents != null) {
                            pref_swap_backrecents.setChecked(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This runs after the switch has been synced, so the refresh sees its final state.
                refreshPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPause() {
            try {
                // Any failure here is ignored, including when prefs was never set.
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {
            }
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The icon listener is cleared only while the activity is still usable.
            if (DeviceUtils.isActivityReady(getActivity()))
                if ((getIconView() != null)) {
                    getIconView().setOnClickListener(null);
                    getIconView().setFocusable(false);
                }
            // An install dialog that is still showing is dismissed, so it does not outlive the
            // fragment.
            if ((getInstallDialog() != null) && getInstallDialog().isShowing()) {
                getInstallDialog().dismiss();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // After detach, a click branch that calls activityCallback would throw
            // NullPointerException.
            activityCallback = null;
        }

        /**
         * This is synchronized and keyed by the preference key used as the fragment tag. When a
         * fragment with that tag already exists, nothing is added, so repeated taps do not stack
         * copies.
         */
        public final synchronized void openSubFragment(Preference preference) {
            try {
                SubSettingsFragment nextFrag = SubSettingsFragment.newInstance(preference.getKey());

                FragmentManager fm = getFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment baseFrag = fm.findFragmentByTag(preference.getKey());

                if (baseFrag == null) {

                    fragmentTransaction.setCustomAnimations(R.animator.enter, R.animator.fade_out, R.animator.fade_in, R.animator.exit);
                    // The transaction is added to the back stack, so Back returns to this list,
                    // and the pop animations run.
                    fragmentTransaction.addToBackStack(null);

                    DeviceUtils.isActivityReady(getActivity());

                    // The tag is the preference key, which is what the lookup above relies on.
                    fragmentTransaction.replace(R.attr.content_main, nextFrag, preference.getKey());
                    fragmentTransaction.commit();


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Preference Clicks
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Pro status is read once per click and used by every gated branch below.
            boolean pro = ProCheck.isPro();
            switch (preference.getKey()) {
                case "camera":
                    openSubFragment(preference);
                    return true;
                case "custom":
                    try {
                        Intent intent;
                        PackageManager packageManager = getActivity().getPackageManager();
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                            intent = new Intent(getActivity(), TouchscreenActivity.class);
                        } else {
                            intent = new Intent(getActivity(), FallbackActivity.class);
                        }
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    return true;
                case "battery":
                    DeviceUtils.openBatterySettings((Context) getContextRef().get());
                    DeviceUtils.openBatterySettings((Context) getContextRef().get());
                    return true;
                case "backup":
                    // Backup is gated only when the user is not pro and pref_brp is true.
                    // Otherwise it opens for everyone.
                    if (!pro && PrefUtils.getBoolean("pref_brp")) {
                        activityCallback.onProDialogRequested();
                    } else {
                        MainActivity.showBackupRestoreDialog(getActivity());
                    }
                    return true;
                case "back":
                case "recents":
                    // Back and recents follow the same pref_brp-dependent gating as backup.
                    if (!pro && PrefUtils.getBoolean("pref_brp")) {
                        activityCallback.onProDialogRequested();
                    } else {
                        openSubFragment(preference);
                    }
                    return true;
                case "wake_gesture":
                    openSubFragment(preference);
                    return true;
                case "motion":
                    // Motion, fingerprint and assist are always gated for non-pro users.
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                    } else {
                        openSubFragment(preference);
                    }
                    return true;
                case "fingerprint":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                    } else {
                        openSubFragment(preference);
                    }
                    return true;
                case "assist":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                    } else {
                        openSubFragment(preference);
                    }
                    return true;
                case "troubleshooting":
                case "volume":
                case "mute":
                case "voldown":
                case "volup":
                case "headsethook":
                case "bixby":
                case "home":
                case "edge":
                case "advanced":
                    openSubFragment(preference);
                    return true;
                case "pref_screenoff_lp":
                    // For non-pro users, the toggle the click just flipped is forced back off
                    // after the pro dialog is requested. The widget class depends on the API
                    // level, as in onResume.
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_screenoff_lp = (CheckBoxPreference) preference;
                            pref_screenoff_lp.setChecked(false);
                        } else {
                            SwitchPreference pref_screenoff_lp = (SwitchPreference) preference;
                            pref_screenoff_lp.setChecked(false);
                        }
                    }
                    return true;
                case "pref_vol_skip_tracks":
                    // This follows the same non-pro revert pattern; the cast must match the widget
                    // type for this API level.
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_vol_skip_tracks = (CheckBoxPreference) preference;
                            pref_vol_skip_tracks.setChecked(false);
                        } else {
                            SwitchPreference pref_vol_skip_tracks = (SwitchPreference) preference;
                            pref_vol_skip_tracks.setChecked(false);
                        }
                    }
                    return true;
                case "pref_media_stream":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_media_stream = (CheckBoxPreference) preference;
                            pref_media_stream.setChecked(false);
                        } else {
                            SwitchPreference pref_media_stream = (SwitchPreference) preference;
                            pref_media_stream.setChecked(false);
                        }
                    }
                    return true;
                case "pref_simulate_keycodes":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_simulate_keycodes = (CheckBoxPreference) preference;
                            pref_simulate_keycodes.setChecked(false);
                        } else {
                            SwitchPreference pref_simulate_keycodes = (SwitchPreference) preference;
                            pref_simulate_keycodes.setChecked(false);
                        }
                    }
                    return true;
                case "pref_zello_ptt":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_zello_ptt = (CheckBoxPreference) preference;
                            pref_zello_ptt.setChecked(false);
                        } else {
                            SwitchPreference pref_zello_ptt = (SwitchPreference) preference;
                            pref_zello_ptt.setChecked(false);
                        }
                    }
                    return true;
                case "pref_pocket_detection":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_pocket_detection = (CheckBoxPreference) preference;
                            pref_pocket_detection.setChecked(false);
                        } else {
                            SwitchPreference pref_pocket_detection = (SwitchPreference) preference;
                            pref_pocket_detection.setChecked(false);
                        }
                    }
                    return true;
                case "pref_flashlight_brighter":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_flashlight_brighter = (CheckBoxPreference) preference;
                            pref_flashlight_brighter.setChecked(false);
                        } else {
                            SwitchPreference pref_flashlight_brighter = (SwitchPreference) preference;
                            pref_flashlight_brighter.setChecked(false);
                        }
                    }
                    return true;
                case "pref_vibrate_long":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        // This is not a toggle. A non-pro user's slider is reset to 15 instead.
                        SeekBarPreference pref_vibrate_long = (SeekBarPreference) preference;
                        pref_vibrate_long.setValue(15);
                    }
                    return true;
                case "pref_button_sound":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_button_sound = (CheckBoxPreference) preference;
                            pref_button_sound.setChecked(false);
                        } else {
                            SwitchPreference pref_button_sound = (SwitchPreference) preference;
                            pref_button_sound.setChecked(false);
                        }
                    }
                    return true;
                case "pref_screenon":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_screenon = (CheckBoxPreference) preference;
                            pref_screenon.setChecked(false);
                        } else {
                            SwitchPreference pref_screenon = (SwitchPreference) preference;
                            pref_screenon.setChecked(false);
                        }
                    }
                    return true;
                case "pref_swap_vol_orientation":
                    if (!pro) {
                        activityCallback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CheckBoxPreference pref_swap_vol_orientation = (CheckBoxPreference) preference;
                            pref_swap_vol_orientation.setChecked(false);
                        } else {
                            SwitchPreference pref_swap_vol_orientation = (SwitchPreference) preference;
                            pref_swap_vol_orientation.setChecked(false);
                        }
                    }
                    return true;
                case "pref_swap_backrecents":
                    try {
                        // By the time this runs, the click has already stored the new value.
                        // Turning swap on disables the separate back and recents overrides;
                        // turning it off changes nothing.
                        if (PrefUtils.getBoolean("pref_swap_backrecents")) {
                            PrefUtils.putBoolean("pref_back_enabled", false);
                            PrefUtils.putBoolean("pref_recents_enabled", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                case "pref_write_secure_settings":
                    Intent intentSetup = new Intent((Context) MainActivity.getContextRef().get(), SetupActivity.class);
                    SetupType setupType = SetupType.ACTIVE_EDGE;
                    // The setup screen receives the type as the integer extra 4 under
                    // "EXTRA_SETUP_TYPE".
                    intentSetup.putExtra("EXTRA_SETUP_TYPE", 4);
                    try {
                        startActivity(intentSetup);
                    } catch (Exception ignored) { }
                     return true;
            }
            // Keys not listed above fall through to the default preference handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
