package flar2.homebutton;
import app.BaseActivity;
import app.ActivityCallback;
import app.BroadcastHelper;
import app.RootUtils;
import app.ResourceCompat;
import app.DeviceUtils;
import app.PrefUtils;
import app.ColorUtils;
import app.ServerChecker;
import app.LocalSocketProbe;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;
import flar2.homebutton.utils.SeekBarPreference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Hosts the settings screen. The static fields carry state shared between the activity, its
 * fragment and the root task.
 */
public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static TextView statusView;

    public static WeakReference<SwitchPreference> shizukuPrefRef;

    public static boolean restartNeeded;
    public static boolean samsungPageEnabled;
    public static boolean shizukuPermissionDenied;
    public static boolean shizukuInstalled;


    /**
     * Checks root off the main thread, stores it as pref_root, then rebuilds the screen.
     * screenoffChanged is broadcast only when root is present, and a failure there is swallowed so
     * the refresh still runs.
     */
    public class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

        public RootCheckTask() {
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        @Override
        public void onPostExecute(Boolean result) {
            PrefUtils.saveBoolean("pref_root", result);
            if (result) {
                try {
                    BroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception e) {
                    //ignore
                }
            }
            refreshMainActivity(MainActivity.this);


        }

    }

    /**
     * The capability flags default to false, and each false flag removes its entry in
     * refreshPreferences. They must be set before that runs.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener{


        public boolean hapticEnabled = false;
        public boolean hardwareKeysHidden = false;
        public boolean cameraDisabled = false;
        public boolean bixbyEnabled = false;
        public boolean edgeEnabled = false;
        public boolean assistEnabled = false;
        public boolean iconTapBound = false;
        public boolean iconTapEnabled = false;
        public DevicePolicyManager devicePolicy;

        /**
         * Rebuilds visibility, enabled state and titles from stored prefs and device capabilities.
         * Removals look the entry up first and skip null, so an entry already removed on an
         * earlier pass is passed over. That lets this method run more than once on the same
         * screen.
         */
        public void refreshPreferences() {
            PreferenceCategory pref_cat_buttons = (PreferenceCategory) findPreference("pref_cat_buttons");
            PreferenceCategory pref_cat_other = (PreferenceCategory) findPreference("pref_cat_other");

            // One ImageSpan instance is reused for every marked title in this pass. All of these
            // titles mark entries that need the app to be active.
            ImageSpan span = new ImageSpan((Context) getContextRef().get(), R.drawable.ic_pro);

            boolean setupComplete = HomeButtonApplication.isActive();

            // Both categories are disabled as a whole when isFlag is false. Entries stay visible
            // but cannot be used.
            if (!isFlag()) {
                pref_cat_buttons.setEnabled(false);
                pref_cat_other.setEnabled(false);
            } else {
                pref_cat_buttons.setEnabled(true);
                pref_cat_other.setEnabled(true);
            }

            SeekBarPreference pref_vibrate_long = (SeekBarPreference) findPreference("pref_vibrate_long");
            if (pref_vibrate_long != null) {
                // Before setup completes the title gets the icon and the saved progress is not
                // applied.
                if (!setupComplete) {
                    String pattern = getString(R.string.long_press_vibration) + " ";
                    SpannableString s = new SpannableString(pattern);
                    // The title gets a trailing space, and the icon span covers only that last
                    // character, so the icon sits after the text. For example, "Foo" becomes "Foo
                    // " (length 4) and the span covers index 3 to 4.
                    s.setSpan(span,
                            s.length() - 1,
                            s.length(),
                            0);
                    pref_vibrate_long.setSpannableTitle(s);
                } else {
                    pref_vibrate_long.setTitleText(getActivity().getString(R.string.long_press_vibration));
                    pref_vibrate_long.setProgress(PrefUtils.getInt("pref_vibrate_long"));
                }
            }


            // With Bixby accessibility on, these entries are disabled. The else branch re-enables
            // four of them, while volume keeps whatever state it had.
            if (bixbyEnabled && PrefUtils.getBoolean("pref_bixby_accessibility")) {
                findPreference("pref_swap_vol_orientation").setEnabled(false);
                findPreference("pref_media_stream").setEnabled(false);
                findPreference("volume").setEnabled(false);
                findPreference("headsethook").setEnabled(false);
                findPreference("custom").setEnabled(false);
            } else if (bixbyEnabled) {
                findPreference("pref_swap_vol_orientation").setEnabled(true);
                findPreference("pref_media_stream").setEnabled(true);
                findPreference("headsethook").setEnabled(true);
                findPreference("custom").setEnabled(true);
            }

            //remove battery optimization preference where it does not apply or the app is already exempt
            if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30 || DeviceUtils.isTv(getActivity())
                    || RootUtils.isIgnoringBatteryOptimizations((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE), getActivity().getPackageName())) {
                try {
                    pref_cat_other.removePreference(findPreference("battery"));
                } catch (Exception e) {
                    //ignore
                }
            }

            if (!setupComplete) {

                String pattern = getString(R.string.swap_vol_orientation) + " ";
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern);
                spannableStringBuilder.setSpan(span, pattern.length() - 1, pattern.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                findPreference("pref_swap_vol_orientation").setTitle(spannableStringBuilder);

                String mediaVolText;
                if (DeviceUtils.useRingStream(isSecureSettingsFlag())) {
                    mediaVolText = getString(R.string.ring_volume) + " ";
                } else {
                    mediaVolText = getString(R.string.media_volume) + " ";
                }
                SpannableStringBuilder spannableStringBuilder_mediaVolText = new SpannableStringBuilder(mediaVolText);
                spannableStringBuilder_mediaVolText.setSpan(span, mediaVolText.length() - 1, mediaVolText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                findPreference("pref_media_stream").setTitle(spannableStringBuilder_mediaVolText);

                String pattern2 = getString(R.string.pocket_detection) + " ";
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder(pattern2);
                spannableStringBuilder2.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                findPreference("pref_pocket_detection").setTitle(spannableStringBuilder2);

                if (Build.VERSION.SDK_INT >= 21) {
                    String pattern3 = getString(R.string.backup_restore) + " ";
                    SpannableStringBuilder spannableStringBuilder3 = new SpannableStringBuilder(pattern3);
                    spannableStringBuilder3.setSpan(span, pattern3.length() - 1, pattern3.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("backup").setTitle(spannableStringBuilder3);
                }

                // findPreference returns null for keys not in the current hierarchy. Catching the
                // NullPointerException lets the remaining steps still run.
                try {
                    String pattern4 = getString(R.string.button_sound) + " ";
                    SpannableStringBuilder spannableStringBuilder4 = new SpannableStringBuilder(pattern4);
                    spannableStringBuilder4.setSpan(span, pattern4.length() - 1, pattern4.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("pref_button_sound").setTitle(spannableStringBuilder4);
                } catch (NullPointerException npe) {
                    //ignore
                }

                String pattern5 = getString(R.string.zello_ptt) + " ";
                SpannableStringBuilder spannableStringBuilder5 = new SpannableStringBuilder(pattern5);
                spannableStringBuilder5.setSpan(span, pattern5.length() - 1, pattern5.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                findPreference("pref_zello_ptt").setTitle(spannableStringBuilder5);

                try {
                    String pattern6 = getString(R.string.simulate_keycodes) + " ";
                    SpannableStringBuilder spannableStringBuilder6 = new SpannableStringBuilder(pattern6);
                    spannableStringBuilder6.setSpan(span, pattern6.length() - 1, pattern6.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("pref_simulate_keycodes").setTitle(spannableStringBuilder6);
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    String pattern7 = getString(R.string.brighter_flashlight) + " ";
                    SpannableStringBuilder spannableStringBuilder7 = new SpannableStringBuilder(pattern7);
                    spannableStringBuilder7.setSpan(span, pattern7.length() - 1, pattern7.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("pref_flashlight_brighter").setTitle(spannableStringBuilder7);
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    String pattern8 = getString(R.string.screenoff_lp) + " ";
                    SpannableStringBuilder spannableStringBuilder8 = new SpannableStringBuilder(pattern8);
                    spannableStringBuilder8.setSpan(span, pattern8.length() - 1, pattern8.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    findPreference("pref_screenoff_lp").setTitle(spannableStringBuilder8);
                    if (PrefUtils.getBoolean("pref_root")) {
                        findPreference("pref_screenoff_lp").setSummary(R.string.screenoff_lp_summary_root);
                    } else {
                        findPreference("pref_screenoff_lp").setSummary(R.string.screenoff_lp_summary);
                    }
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    String pattern9 = getString(R.string.skip_tracks) + " ";
                    SpannableStringBuilder spannableStringBuilder9 = new SpannableStringBuilder(pattern9);
                    spannableStringBuilder9.setSpan(span, pattern9.length() - 1, pattern9.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("pref_vol_skip_tracks").setTitle(spannableStringBuilder9);
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    String pattern10 = getString(R.string.screen_on) + " ";
                    SpannableStringBuilder spannableStringBuilder10 = new SpannableStringBuilder(pattern10);
                    spannableStringBuilder10.setSpan(span, pattern10.length() - 1, pattern10.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    findPreference("pref_screenon").setTitle(spannableStringBuilder10);
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_vol_skip_double").setEnabled(false);
                } catch (NullPointerException npe) {
                    //ignore
                }

            } else {
                try {
                    findPreference("pref_swap_vol_orientation").setTitle(getString(R.string.swap_vol_orientation));
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_simulate_keycodes").setTitle(getString(R.string.simulate_keycodes));
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_flashlight_brighter").setTitle(getString(R.string.brighter_flashlight));
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_screenoff_lp").setTitle(getString(R.string.screenoff_lp));
                    if (PrefUtils.getBoolean("pref_root")) {
                        findPreference("pref_screenoff_lp").setSummary(R.string.screenoff_lp_summary_root);
                    } else {
                        findPreference("pref_screenoff_lp").setSummary(R.string.screenoff_lp_summary);
                    }
                } catch (NullPointerException npe) {
                    //ignore
                }

                if (DeviceUtils.useRingStream(isSecureSettingsFlag())) {
                    findPreference("pref_media_stream").setTitle(getString(R.string.ring_volume));
                } else {
                    findPreference("pref_media_stream").setTitle(getString(R.string.media_volume));
                }

                try {
                    findPreference("pref_pocket_detection").setTitle(getString(R.string.pocket_detection));
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_vol_skip_tracks").setTitle(getString(R.string.skip_tracks));
                    SwitchPreference prefSkipDouble = (SwitchPreference) findPreference("pref_vol_skip_double");
                    prefSkipDouble.setEnabled(PrefUtils.getBoolean("pref_vol_skip_tracks"));
                } catch (NullPointerException npe) {
                    //ignore
                }

                findPreference("pref_zello_ptt").setTitle(getString(R.string.zello_ptt));

                try {
                    findPreference("pref_button_sound").setTitle(getString(R.string.button_sound));
                } catch (NullPointerException npe) {
                    //ignore
                }

                try {
                    findPreference("pref_screenon").setTitle(getString(R.string.screen_on));
                } catch (NullPointerException npe) {
                    //ignore
                }

                if (Build.VERSION.SDK_INT >= 21) {
                    findPreference("backup").setTitle(getString(R.string.backup_restore));
                }

            }

            // The ring-volume summary is set whether or not setup is complete.
            if (DeviceUtils.useRingStream(isSecureSettingsFlag())) findPreference("pref_media_stream").setSummary(getString(R.string.ring_volume_summary));

            //tv
            if (DeviceUtils.isTv(getActivity())) {
               try {
                   CheckBoxPreference prefLockscreenOffL = null;
                   CheckBoxPreference prefHomescreenOffL = null;
                   SwitchPreference prefLockscreenOff = null;
                   SwitchPreference prefHomescreenOff = null;
                   // Below API 21 these entries are CheckBoxPreferences, and from 21 up
                   // SwitchPreferences. The cast must match the API level or the catch swallows
                   // the whole block.
                   if (Build.VERSION.SDK_INT < 21) {
                       prefLockscreenOffL = (CheckBoxPreference) findPreference("pref_lockscreen_off");
                       prefHomescreenOffL = (CheckBoxPreference) findPreference("pref_homescreen_off");
                       if (prefLockscreenOffL != null) pref_cat_other.removePreference(prefLockscreenOffL);
                       if (prefHomescreenOffL != null) pref_cat_other.removePreference(prefHomescreenOffL);

                   } else {
                       prefLockscreenOff = (SwitchPreference) findPreference("pref_lockscreen_off");
                       prefHomescreenOff = (SwitchPreference) findPreference("pref_homescreen_off");
                       if (prefLockscreenOff != null) pref_cat_other.removePreference(prefLockscreenOff);
                       if (prefHomescreenOff != null) pref_cat_other.removePreference(prefHomescreenOff);
                   }
               } catch (Exception e) {
                   //ignore
               }

                try {
                    PreferenceScreen prefHeadsethook = (PreferenceScreen) findPreference("headsethook");
                    if (prefHeadsethook != null) pref_cat_buttons.removePreference(prefHeadsethook);
                } catch (Exception e) {
                    //ignore
                }

                // MIBOX models also lose the recents and volume entries.
                if (Build.MODEL.contains("MIBOX")) {
                    try {
                        PreferenceScreen prefMenu = (PreferenceScreen) findPreference("recents");
                        if (prefMenu != null) pref_cat_buttons.removePreference(prefMenu);
                        PreferenceScreen prefVolume = (PreferenceScreen) findPreference("volume");
                        if (prefVolume != null) pref_cat_buttons.removePreference(prefVolume);
                    } catch (Exception e) {
                        //ignore
                    }
                }

                SwitchPreference prefSwapVolume = (SwitchPreference) findPreference("pref_swap_vol_orientation");
                if (prefSwapVolume != null) pref_cat_other.removePreference(prefSwapVolume);
                SwitchPreference prefPocketDetection = (SwitchPreference) findPreference("pref_pocket_detection");
                if (prefPocketDetection != null) pref_cat_other.removePreference(prefPocketDetection);
                SwitchPreference prefZelloPTT = (SwitchPreference) findPreference("pref_zello_ptt");
                if (prefZelloPTT != null) pref_cat_other.removePreference(prefZelloPTT);
                SwitchPreference prefStream = (SwitchPreference) findPreference("pref_media_stream");
                if (prefStream != null) pref_cat_other.removePreference(prefStream);

            }


            // When isBixbyFlag is false, bixbyEnabled is set, or hardware keys are hidden, the
            // home entry and both screen-off toggles are removed.
            if (!isBixbyFlag() || bixbyEnabled || hardwareKeysHidden) {
                PreferenceScreen prefHome = (PreferenceScreen) findPreference("home");
                if (prefHome != null) pref_cat_buttons.removePreference(prefHome);
                CheckBoxPreference prefLockscreenOffL = null;
                CheckBoxPreference prefHomescreenOffL = null;
                SwitchPreference prefLockscreenOff = null;
                SwitchPreference prefHomescreenOff = null;

                if (Build.VERSION.SDK_INT < 21) {
                    prefLockscreenOffL = (CheckBoxPreference) findPreference("pref_lockscreen_off");
                    prefHomescreenOffL = (CheckBoxPreference) findPreference("pref_homescreen_off");
                    if (prefLockscreenOffL != null) pref_cat_other.removePreference(prefLockscreenOffL);
                    if (prefHomescreenOffL != null) pref_cat_other.removePreference(prefHomescreenOffL);

                } else {
                    prefLockscreenOff = (SwitchPreference) findPreference("pref_lockscreen_off");
                    prefHomescreenOff = (SwitchPreference) findPreference("pref_homescreen_off");
                    if (prefLockscreenOff != null) pref_cat_other.removePreference(prefLockscreenOff);
                    if (prefHomescreenOff != null) pref_cat_other.removePreference(prefHomescreenOff);
                }

                // pref_no_home_button is stored only when isBixbyFlag is false, never cleared
                // here.
                if (!isBixbyFlag()) {
                    PrefUtils.putBoolean("pref_no_home_button", true);
                }
            }

            // Back is configurable only with a hardware back key, when isSplitscreenFlag is false
            // and hardware keys are shown. The icon title also requires pref_brp.
            if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && !isSplitscreenFlag() && !hardwareKeysHidden) {
                if (!setupComplete && PrefUtils.getBoolean("pref_brp")) {
                    String pattern2 = getString(R.string.back_button) + " ";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                    spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    findPreference("back").setTitle(spannableStringBuilder);
                } else {
                    Preference prefBack = findPreference("back");
                    if (prefBack != null) prefBack.setTitle(R.string.back_button);
                }
            } else {
                PreferenceScreen prefBack = (PreferenceScreen) findPreference("back");
                if (prefBack != null) pref_cat_buttons.removePreference(prefBack);
            }

            // Recents stays when an app-switch or menu key exists. On TV it keeps its current
            // title and only the swap-back-and-recents option is dropped.
            if ((KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU)) && !isSplitscreenFlag() && !hardwareKeysHidden) {
                if (!DeviceUtils.isTv(getActivity())) {
                    if (!setupComplete && PrefUtils.getBoolean("pref_brp")) {
                        String pattern2 = getString(R.string.recent_apps_button) + " ";
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                        spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        Preference prefMenu = findPreference("recents");
                        if (prefMenu != null) prefMenu.setTitle(spannableStringBuilder);
                    } else {
                        Preference prefMenu = findPreference("recents");
                        if (prefMenu != null) prefMenu.setTitle(R.string.recent_apps_button);
                    }
                }
                else {
                    SwitchPreference prefSwapBack = (SwitchPreference) findPreference("pref_swap_backrecents");
                    if (prefSwapBack != null) pref_cat_other.removePreference(prefSwapBack);
                }
            } else {
                // Below API 21 the swap entry is a CheckBoxPreference, and from 21 up a
                // SwitchPreference. Both share the TwoStatePreference type for removal.
                PreferenceScreen prefRecents = (PreferenceScreen) findPreference("recents");
                if (prefRecents != null) pref_cat_buttons.removePreference(prefRecents);
                TwoStatePreference prefSwapBack = null;
                if (Build.VERSION.SDK_INT < 21) {
                    prefSwapBack = (CheckBoxPreference) findPreference("pref_swap_backrecents");
                    if (prefSwapBack != null) pref_cat_other.removePreference(prefSwapBack);
                } else {
                    prefSwapBack = (SwitchPreference) findPreference("pref_swap_backrecents");
                    if (prefSwapBack != null) pref_cat_other.removePreference(prefSwapBack);
                }
            }

            // On a menu-only device the recents entry is relabelled as the menu button. This runs
            // after the recents block above, so its title wins.
            if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU) && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)) {
                Preference prefMenu = findPreference("recents");
                if (!setupComplete && PrefUtils.getBoolean("pref_brp")) {
                    String pattern2 = getString(R.string.menu_button) + " ";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                    spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    if (prefMenu != null) prefMenu.setTitle(spannableStringBuilder);
                } else {
                    if (prefMenu != null) prefMenu.setTitle(R.string.menu_button);
                }
            }

            // Fingerprint needs API 26 and pref_fp_supported. From API 26 without support,
            // fp_supported is broadcast before the entry is removed.
            if (Build.VERSION.SDK_INT >= 26 && PrefUtils.getBoolean("pref_fp_supported")) {
                PreferenceScreen prefFingerprint = (PreferenceScreen) findPreference("fingerprint");
                if (!setupComplete) {
                    String pattern2 = getString(R.string.fingerprint) + " ";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                    spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    prefFingerprint.setTitle(spannableStringBuilder);
                } else {
                    if (prefFingerprint != null) prefFingerprint.setTitle(R.string.fingerprint);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    BroadcastHelper.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("fp_supported"));
                }
                PreferenceScreen prefFingerprint = (PreferenceScreen) findPreference("fingerprint");
                if (prefFingerprint != null) pref_cat_buttons.removePreference(prefFingerprint);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    // The Shizuku entry is kept only from API 30 up, without root, and when
                    // Shizuku is installed or already enabled. Wherever it is removed on the API
                    // and root checks, pref_shizuku is also stored as false. A null weak reference
                    // or entry falls into the catch below.
                    shizukuPrefRef = new WeakReference<>((SwitchPreference) findPreference("pref_shizuku"));
                    if (Build.VERSION.SDK_INT >= 30 && !PrefUtils.getBoolean("pref_root")) {
                        if (MainActivity.shizukuInstalled || PrefUtils.getBoolean("pref_shizuku")) {
                            if (MainActivity.samsungPageEnabled) {
                                // A denied permission shows the alert icon and unchecks the
                                // switch. Otherwise the summary is "connected" only when
                                // restartNeeded and pref_shizuku are both set.
                                if (MainActivity.shizukuPermissionDenied) {
                                    shizukuPrefRef.get().setSummary(getString(R.string.permission_denied));
                                    shizukuPrefRef.get().setIcon(ResourceCompat.getDrawable(getResources(), R.drawable.ic_alert_color,  null));
                                    shizukuPrefRef.get().setChecked(false);
                                } else {
                                    if (MainActivity.restartNeeded && PrefUtils.getBoolean("pref_shizuku")) {
                                        shizukuPrefRef.get().setSummary(getString(R.string.connected));
                                        shizukuPrefRef.get().setIcon(ResourceCompat.getDrawable(getResources(), R.drawable.ic_shizuku, null));
                                    } else {
                                        shizukuPrefRef.get().setSummary(getString(R.string.shizuku_is_available));
                                        shizukuPrefRef.get().setIcon(ResourceCompat.getDrawable(getResources(), R.drawable.ic_shizuku, null));
                                    }
                                }
                            }
                        } else {
                                pref_cat_buttons.removePreference(shizukuPrefRef.get());
                        }

                    } else {
                        pref_cat_buttons.removePreference(shizukuPrefRef.get());
                        PrefUtils.putBoolean("pref_shizuku", false);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }

            // The camera key entry is kept only below API 31. It is also excluded when isRootFlag
            // holds, on marlin, sailfish and OnePlus5, on split-screen or TV, and when
            // cameraDisabled is set.
            if ((Build.VERSION.SDK_INT < 31 && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA)) && !isRootFlag() && !Build.PRODUCT.equals("marlin") &&
                    !Build.PRODUCT.equals("sailfish") && !Build.DEVICE.equals("OnePlus5") && !isSplitscreenFlag() && !DeviceUtils.isTv(getActivity()) && !cameraDisabled) {
                try {
                    findPreference("camera").setTitle(R.string.camera_button);
                } catch (Exception e) {
                    //do nothing
                }
            } else {
                try {
                    PreferenceScreen prefCamera = (PreferenceScreen) findPreference("camera");
                    if (prefCamera != null) pref_cat_buttons.removePreference(prefCamera);
                } catch (Exception e) {
                    //do nothing
                }
            }

            if (!hapticEnabled) {
                PreferenceScreen prefMute = (PreferenceScreen) findPreference("mute");
                if (prefMute != null) pref_cat_buttons.removePreference(prefMute);
            }

            // These locals equal the fields just tested, so in the else branches setEnabled always
            // receives true.
            final boolean bixby = bixbyEnabled;
            final Preference prefBixby = (PreferenceScreen) findPreference("bixby");
            if (!bixbyEnabled) {
                if (prefBixby != null) pref_cat_buttons.removePreference(prefBixby);
            } else {
                if (prefBixby != null)
                prefBixby.setEnabled(bixby);
            }

            final boolean tapEdge = edgeEnabled;
            final Preference prefEdge = (PreferenceScreen) findPreference("edge");
            if (!edgeEnabled) {
                if (prefEdge != null) pref_cat_buttons.removePreference(prefEdge);
            } else {
                if (prefEdge != null) prefEdge.setEnabled(tapEdge);
            }

            final boolean needsIconTapSetup = iconTapEnabled;
            final Preference prefIconTap = (PreferenceScreen) findPreference("wake_gesture");
            if (!iconTapEnabled) {
                if (prefIconTap != null) pref_cat_buttons.removePreference(prefIconTap);
            } else {
                if (prefIconTap != null) prefIconTap.setEnabled(needsIconTapSetup);
            }

            final boolean tapAssist = assistEnabled;
            final Preference prefAssist = (PreferenceScreen) findPreference("assist");
            if (!assistEnabled) {
                if (prefAssist != null) pref_cat_buttons.removePreference(prefAssist);
            } else {
                if (prefAssist != null) prefAssist.setEnabled(tapAssist);

                if (!setupComplete) {
                    String pattern2 = getString(R.string.assist_button) + " ";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                    spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    if (prefAssist != null) prefAssist.setTitle(spannableStringBuilder);
                } else {
                    if (prefAssist != null) prefAssist.setTitle(R.string.assist_button);
                }
            }

            final PreferenceScreen prefMotion = (PreferenceScreen) findPreference("motion");
            // The motion entry depends on iconTapBound, not on a flag of its own.
            if (!iconTapBound) {
                if (prefMotion != null) pref_cat_buttons.removePreference(prefMotion);
            } else {
                if (prefMotion != null) prefMotion.setEnabled(iconTapBound);
                if (!setupComplete) {
                    String pattern2 = getString(R.string.motion_button) + " ";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pattern2);
                    spannableStringBuilder.setSpan(span, pattern2.length() - 1, pattern2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    if (prefMotion != null) prefMotion.setTitle(spannableStringBuilder);
                } else {
                    if (prefMotion != null) prefMotion.setTitle(R.string.motion_button);
                }
            }


            // Exactly one of the two layouts survives. On devices with back, recents, menu or
            // camera keys, or where isBixbyFlag holds, the separate volup and voldown entries go.
            // On marlin and sailfish, when hardware keys are hidden, or when none of those hold,
            // the combined volume entry goes instead.
            if ((KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU)
            || isBixbyFlag() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA))
                    && !Build.PRODUCT.equals("marlin") && !Build.PRODUCT.equals("sailfish") && !hardwareKeysHidden) {
                PreferenceScreen prefVolUp = (PreferenceScreen) findPreference("volup");
                if (prefVolUp != null) pref_cat_buttons.removePreference(prefVolUp);
                PreferenceScreen prefVolDown = (PreferenceScreen) findPreference("voldown");
                if (prefVolDown != null) pref_cat_buttons.removePreference(prefVolDown);
            } else {
                PreferenceScreen prefVolume = (PreferenceScreen) findPreference("volume");
                if (prefVolume != null) pref_cat_buttons.removePreference(prefVolume);
            }

            // Unless the Samsung branch applies, the vibration switch survives only from API 21 up
            // with isSecureSettingsFlag and an app-switch or menu key. A tap on it then goes to
            // openWriteSettings.
            if (!isBixbyWarningShown() || (Build.VERSION.SDK_INT >= 23 && !isContrastFlag() && !ColorUtils.canWriteSettings((Context) getContextRef().get()))) {
                if (Build.VERSION.SDK_INT < 21) {
                    CheckBoxPreference prefSamsungVib = (CheckBoxPreference) findPreference("pref_samsung_vibrate2");
                    if (prefSamsungVib != null) pref_cat_other.removePreference(prefSamsungVib);
                } else {
                    SwitchPreference prefSamsungVib = (SwitchPreference) findPreference("pref_samsung_vibrate2");
                    if (prefSamsungVib != null) {
                        if (isSecureSettingsFlag() && (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU))) {
                            prefSamsungVib.setOnPreferenceClickListener(preference -> openWriteSettings(preference));
                        } else {
                            pref_cat_other.removePreference(prefSamsungVib);
                        }
                    }
                }
            } else { //Samsung devices
                if (Build.VERSION.SDK_INT < 21) {
                    // A missing HAPTIC_FEEDBACK_ENABLED setting leaves the default 1, so the
                    // switch shows checked.
                    int haptic = 1;
                    try {
                        haptic = android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
                    } catch (android.provider.Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    CheckBoxPreference prefSamsungVib = (CheckBoxPreference) findPreference("pref_samsung_vibrate2");
                    if (prefSamsungVib != null) {
                        boolean mEnabled = haptic == 1;
                        prefSamsungVib.setChecked(mEnabled);
                    }
                } else  if (Build.VERSION.SDK_INT < 23) {
                    int haptic = 1;
                    try {
                        haptic = android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
                    } catch (android.provider.Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    SwitchPreference prefSamsungVib = (SwitchPreference) findPreference("pref_samsung_vibrate2");
                    if (prefSamsungVib != null) {
                        boolean mEnabled = haptic == 1;
                        prefSamsungVib.setChecked(mEnabled);
                    }
                } else if (isContrastFlag()){
                    getActivity().sendBroadcast(new Intent("flar2.homebutton.SAMSUNG_GET_VIB"));
                } else if (ColorUtils.canWriteSettings((Context) getContextRef().get())) {
                    int haptic = 1;
                    try {
                        haptic = android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
                    } catch (android.provider.Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    SwitchPreference prefSamsungVib = (SwitchPreference) findPreference("pref_samsung_vibrate2");
                    if (prefSamsungVib != null) {
                        boolean mEnabled = haptic == 1;
                        prefSamsungVib.setChecked(mEnabled);
                    }
                }
            }

            // Outside the Samsung branch, the light list is kept only with isSecureSettingsFlag
            // and an app-switch or menu key. A tap on it goes through resetLightSelection.
            if ((!isAssistFlag()) || ((Build.VERSION.SDK_INT >= 23) && (!isContrastFlag()))) {
                final ListPreference prefLight = (ListPreference) findPreference("pref_light_selection");
                if (prefLight != null) {
                    if (isSecureSettingsFlag() && (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)
                            || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU))) {
                        prefLight.setOnPreferenceClickListener(preference -> resetLightSelection(prefLight, preference));
                    } else {
                        pref_cat_other.removePreference(prefLight);
                    }
                }
            } else { //Samsung devices
                if (Build.VERSION.SDK_INT < 23) {
                    final ListPreference prefLight = (ListPreference) findPreference("pref_light_selection");
                    // Values are in milliseconds, defaulting to 1500 when the setting cannot be
                    // read. -1 means always on and 0 always off. Any other value is shown in
                    // seconds with one optional decimal, e.g. 1500 gives "1.5" plus the seconds
                    // label and 2000 gives "2".
                    double light = 1500;
                    try {
                        light = Settings.System.getInt(getActivity().getContentResolver(), "button_key_light");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (prefLight != null) {
                        String sl;
                        if (light == -1) {
                            sl = getActivity().getString(R.string.always_on);
                        } else if (light == 0) {
                            sl = getActivity().getString(R.string.always_off);
                        } else {
                            sl = new DecimalFormat("0.#").format(light / 1000) + " " + getActivity().getString(R.string.seconds);
                        }
                        prefLight.setSummary(sl);
                    }
                    // Stored as the double's string form, e.g. "1500.0", even when the setting
                    // read failed.
                    PrefUtils.putString("pref_light_selection", String.valueOf(light));
                } else if (isContrastFlag()){
                    getActivity().sendBroadcast(new Intent("flar2.homebutton.SAMSUNG_GET_LIGHT"));
                }
            }

            if (!isLongVibrateSupported()) {
                SeekBarPreference pref_vibrate_long2 = (SeekBarPreference) findPreference("pref_vibrate_long");
                if (pref_vibrate_long2 != null) {
                    pref_cat_other.removePreference(pref_vibrate_long2);
                }
            }

            //write secure settings
            try {
                final SwitchPreference prefWrite = (SwitchPreference) findPreference("pref_write_secure_settings");
                // The switch is shown, unchecked, only when there is neither root nor
                // WRITE_SECURE_SETTINGS. With either one it is removed.
                if (!PrefUtils.getBoolean("pref_root") && ColorUtils.checkSelfPermission((Context) getContextRef().get(), android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                    prefWrite.setChecked(false);
                } else {
                    pref_cat_other.removePreference(prefWrite);
                }
            } catch (Exception e) {
                //ignore
            }

            // The server probe runs off the main thread. Its result sets keycode_server_disabled
            // and syncs the switch on the main thread. When the server is down,
            // pref_simulate_keycodes is also forced to false in storage.
            try {
                new AsyncTask<Void, Void, Boolean>() {


                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        ServerChecker sChecker = new ServerChecker();
                        boolean result = sChecker.isServerRunning("x");
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        SwitchPreference simulateKeycodes = (SwitchPreference) findPreference("pref_simulate_keycodes");

                           if (!result) {
                               PrefUtils.putBoolean("keycode_server_disabled", true);
                               try {
                                   PrefUtils.putBoolean("pref_simulate_keycodes", false);
                                   simulateKeycodes.setChecked(false);
                               } catch (NullPointerException e) {
                                   //ignore
                               }
                           } else {
                               PrefUtils.putBoolean("keycode_server_disabled", false);
                                           try {
                                               simulateKeycodes.setChecked(true);
                                           } catch (NullPointerException e) {
                                               //ignore
                                           }

                           }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This can run before the server check's onPostExecute. After removal, findPreference
            // returns null there and the setChecked call's NullPointerException is caught, but the
            // stored pref is still written.
            try {
                if (PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_shizuku")) {
                    final SwitchPreference prefSimulateKeycodes = (SwitchPreference) findPreference("pref_simulate_keycodes");
                    pref_cat_other.removePreference(prefSimulateKeycodes);
                }
            } catch (Exception e) {
                //ignore
            }

            try {
                // TV loses the whole screen-off category. Without root or Shizuku, the root-only
                // toggles go. With either, the no-root toggle goes and screen-on follows
                // pref_screenoff.
                PreferenceCategory screenOffCategory = (PreferenceCategory) findPreference("pref_cat_screen_off");
                if (DeviceUtils.isTv(getActivity())) {
                    PreferenceScreen prefMain = (PreferenceScreen) findPreference("main");
                    if (prefMain != null)
                        prefMain.removePreference(screenOffCategory);
                } else if (!PrefUtils.getBoolean("pref_shizuku") && !PrefUtils.getBoolean("pref_root")) {
                    // From API 21 these toggles live in the screen-off category, and below that in
                    // pref_cat_other. The no-root toggle is also removed on devices where
                    // isNoRootScreenOffUnsupported holds.
                    if (Build.VERSION.SDK_INT >= 21) {
                        screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenoff"));
                        screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenon"));
                        if (DeviceUtils.isNoRootScreenOffUnsupported()) {
                            screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenoff_noroot"));
                        }
                    } else {
                        pref_cat_other.removePreference((CheckBoxPreference) findPreference("pref_screenoff"));
                        pref_cat_other.removePreference((CheckBoxPreference) findPreference("pref_screenon"));
                    }
                    // The low-power screen-off option is offered only on API 26 to 29 in this
                    // branch, and only below API 30 in the root or Shizuku branch.
                    if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 30) {
                        screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenoff_lp"));
                    }
                } else {
                    SwitchPreference screenOn = (SwitchPreference) findPreference("pref_screenon");
                    if (PrefUtils.getBoolean("pref_screenoff")) {
                        screenOn.setEnabled(true);
                    } else {
                        screenOn.setEnabled(false);
                    }
                    screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenoff_noroot"));
                    if (Build.VERSION.SDK_INT >= 30) {
                        screenOffCategory.removePreference((SwitchPreference) findPreference("pref_screenoff_lp"));
                    }
                }
            } catch (NullPointerException npe) {
                //ignore
            }

            try {
                // Holds the pref_screenoff_noroot switch weakly so the steps below and other
                // callers can uncheck it without keeping the fragment alive.
                setBixbyActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_screenoff_noroot")));
            } catch (Exception e) {
                //ignore
            }

            // Screen-off without root is kept on only when root or both noroot flags are set and
            // the local server answers. In every other case the stored pref and the switch are
            // both turned off.
            try {
                if (PrefUtils.getBoolean("pref_root") || (PrefUtils.getBoolean("noroot_client") && PrefUtils.getBoolean("noroot_server"))) {
                    new LocalSocketProbe();
                    if (LocalSocketProbe.isLocalServerUp()) {
                        //do nothing
                    } else {
                        PrefUtils.putBoolean("pref_screenoff_noroot", false);
                        ((SwitchPreference) getBixbyActivityRef().get()).setChecked(false);
                    }
                } else {
                    PrefUtils.putBoolean("pref_screenoff_noroot", false);
                    ((SwitchPreference) getBixbyActivityRef().get()).setChecked(false);
                }
            } catch (Exception e) {
                //ignore
            }

            // Without root, and when low-power screen-off is unavailable, the switch is unchecked.
            // Its stored value is not written here.
            if (!PrefUtils.getBoolean("pref_root") && !DeviceUtils.isScreenOffLpAvailable(getActivity()) ) {
                try {
                    SwitchPreference lowPower = (SwitchPreference) findPreference("pref_screenoff_lp");
                    lowPower.setChecked(false);
                } catch (NullPointerException npe) {
                    // do nothing
                }
            }
        }

    }
}
