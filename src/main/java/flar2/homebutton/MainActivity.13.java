package flar2.homebutton;

import app.ActivityCallback;
import app.BaseActivity;
import app.BroadcastHelper;
import app.DeviceUtils;
import app.PermissionHelper;
import app.PreferenceHelper;
import app.RootUtils;
import app.ServerChecker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;
import flar2.homebutton.utils.SeekBarPreference;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static TextView textView;

    // Checks for root in the background, stores the result and reloads the settings.
    public class RootCheckTask extends AsyncTask {
        public RootCheckTask() {
        }

        public Boolean checkRoot(Void... params) {
            return RootUtils.hasRoot();
        }

        public void onRootChecked(Boolean hasRoot) {
            PreferenceHelper.putBool("pref_root", hasRoot);
            // The broadcast goes out only when root is granted. Any failure is swallowed, so the
            // reload below still runs.
            if (hasRoot) {
                try {
                    BroadcastHelper.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }
            // Runs whether or not root was found, so the screen reflects the new pref_root value.
            MainActivity.reloadSettings(MainActivity.this);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The Object[] from the raw AsyncTask is cast to Void[]. Only a Void[] argument, or
            // none, passes this cast.
            return checkRoot((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onRootChecked((Boolean) result);
        }
    }

    // Same root check, holding the activity only weakly.
    public static class RootCheckRefTask extends AsyncTask {
        public WeakReference activityRef;

        public RootCheckRefTask(Activity activity) {
            // The cast requires the passed activity to be a MainActivity, or construction throws
            // ClassCastException.
            activityRef = new WeakReference<>((MainActivity) activity);
        }

        public Boolean checkRoot(Void... params) {
            return RootUtils.hasRoot();
        }

        public void onRootChecked(Boolean hasRoot) {
            PreferenceHelper.putBool("pref_root", hasRoot);
            if (hasRoot) {
                try {
                    BroadcastHelper.getInstance(((MainActivity) activityRef.get()).getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception ignored) {
                }
            }
            // The refresh gets whatever the reference holds at this moment, which can be null if
            // the activity was collected.
            MainActivity.refreshMainActivity((MainActivity) activityRef.get());
        }

        @Override
        public Object doInBackground(Object[] params) {
            return checkRoot((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onRootChecked((Boolean) result);
        }
    }


    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        public String buttonKey;
        public SharedPreferences prefs;
        public DevicePolicyManager devicePolicy;
        public ActivityCallback cb;

        public interface ActivityResultHandler {
            void clear2();

            Intent createIntent();

            void addShortcut(Intent startIntent, String name, Bitmap iconBitmap);
        }

        // Enables, disables and titles the preferences of the screen chosen by buttonKey.
        public final void updatePreferences() {
            boolean isActive = ProStatus.isActive();
            ImageSpan proSpan = new ImageSpan((Context) getContextRef().get(), R.drawable.ic_pro);
            if (buttonKey.equals("assist")) {
                try {
                    if (PreferenceHelper.getBool("pref_assist_enabled")) {
                        findPreference("pref_assist_single_tap").setEnabled(true);
                        findPreference("pref_assist_long_press").setEnabled(true);
                        findPreference("pref_assist_double_tap").setEnabled(true);
                        findPreference("assist_disable_screenoff").setEnabled(true);
                        findPreference("pref_assist_zello_ptt").setEnabled(true);
                    } else {
                        findPreference("pref_assist_single_tap").setEnabled(false);
                        findPreference("pref_assist_double_tap").setEnabled(false);
                        findPreference("pref_assist_long_press").setEnabled(false);
                        findPreference("assist_disable_screenoff").setEnabled(false);
                        findPreference("pref_assist_zello_ptt").setEnabled(false);
                    }
                } catch (Exception ignored) {

                }

                try {
                    // The assist switch is handed over through a weak reference so the holder does
                    // not keep the preference alive. A missing switch is ignored.
                    setMainActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_assist_enabled")));
                } catch (Exception ignored) {
                }

                try {
                    SeekBarPreference SeekBarPreference1 = (SeekBarPreference) findPreference("pref_assist_vibrate");
                    if (SeekBarPreference1 != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            // The span covers only the trailing space, so the icon takes the place
                            // of the space and not of a letter. For a 10-character title plus the
                            // space, that is 10..11 of 11 characters.
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            SeekBarPreference1.setSpannedTitle(ss);
                        } else {
                            SeekBarPreference1.setTitleText(getActivity().getString(R.string.vibration));
                            SeekBarPreference1.setValue(PreferenceHelper.getInt("pref_assist_vibrate"));
                        }
                    }
                } catch (NullPointerException ignored) {
                }
                try {
                    if (!isActive) {
                        String spanString = getString(R.string.zello_ptt) + " ";
                        SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                        // Same rule as the vibration titles: the appended space is the one
                        // character the icon span covers.
                        span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        findPreference("pref_assist_zello_ptt").setTitle(span);
                    } else {
                        findPreference("pref_assist_zello_ptt").setTitle(getString(R.string.zello_ptt));
                    }
                } catch (Exception ignored) {

                }
                try {
                    if (!isActive) {
                        String spanString = getString(R.string.screenoff_disable) + " ";
                        SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                        span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        findPreference("assist_disable_screenoff").setTitle(span);
                    } else {
                        findPreference("assist_disable_screenoff").setTitle(getString(R.string.screenoff_disable));
                    }
                } catch (Exception ignored) {

                }

            } else if (buttonKey.equals("edge")) {
                try {
                    if (PreferenceHelper.getBool("pref_edge_enabled")) {
                        findPreference("pref_edge_single_tap").setEnabled(true);
                    } else {
                        findPreference("pref_edge_single_tap").setEnabled(false);
                    }
                } catch (Exception ignored) {

                }
                try {
                    setSettingsActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_edge_enabled")));
                } catch (Exception ignored) {
                }
            } else if (buttonKey.equals("home")) {
                if (PreferenceHelper.getBool("pref_home_enabled")) {
                    findPreference("pref_home_single_tap").setEnabled(true);
                    findPreference("pref_home_long_press").setEnabled(true);
                    findPreference("pref_home_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_home_single_tap").setEnabled(false);
                    findPreference("pref_home_double_tap").setEnabled(false);
                    findPreference("pref_home_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference homeVibe = (SeekBarPreference) findPreference("pref_home_vibrate");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        homeVibe.setSpannedTitle(ss);
                        if (PreferenceHelper.getBool("pref_root") && PreferenceHelper.getBool("pref_custom_homebutton")) {
                            // With root and the custom home button flag, the slider shows the
                            // value read from the device file, not the stored preference. Here "0"
                            // maps to 0 and any other content maps to 15.
                            String vibe = DeviceUtils.runCommand("cat /sys/homebutton/vib_strength").trim();
                            if (vibe.equals("0"))
                                homeVibe.setValue(0);
                            else
                                homeVibe.setValue(15);
                        } else {
                            homeVibe.setValue(PreferenceHelper.getInt("pref_home_vibrate"));
                        }
                    } else {
                        homeVibe.setTitleText(getActivity().getString(R.string.vibration));
                        if (PreferenceHelper.getBool("pref_root") && PreferenceHelper.getBool("pref_custom_homebutton")) {
                            String vibe = DeviceUtils.runCommand("cat /sys/homebutton/vib_strength").trim();
                            if (vibe.equals("0"))
                                homeVibe.setValue(0);
                            else {
                                try {
                                    // With pro active the raw number read from the file is shown.
                                    // Text that does not parse falls back to 15, the same value
                                    // the non-pro branch uses.
                                    homeVibe.setValue(Integer.parseInt(vibe));
                                } catch (Exception ignored) {
                                    homeVibe.setValue(15);
                                }

                            }
                        } else {
                            homeVibe.setValue(PreferenceHelper.getInt("pref_home_vibrate"));
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            } else if (buttonKey.equals("back")) {
                if (PreferenceHelper.getBool("pref_back_enabled")) {
                    findPreference("pref_back_single_tap").setEnabled(true);
                    findPreference("pref_back_long_press").setEnabled(true);
                    findPreference("pref_back_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_back_single_tap").setEnabled(false);
                    findPreference("pref_back_double_tap").setEnabled(false);
                    findPreference("pref_back_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference backVibe = (SeekBarPreference) findPreference("pref_back_vibrate");
                    if (backVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            backVibe.setSpannedTitle(ss);
                        } else {
                            backVibe.setTitleText(getActivity().getString(R.string.vibration));
                            backVibe.setValue(PreferenceHelper.getInt("pref_back_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("recents")) {
                // A device with a menu key but no app-switch key gets this category titled as the
                // menu button.
                if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU) && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)) {
                    ((PreferenceCategory) findPreference("pref_cat_recents")).setTitle(R.string.menu_button);
                }
                if (PreferenceHelper.getBool("pref_recents_enabled")) {
                    findPreference("pref_recents_single_tap").setEnabled(true);
                    findPreference("pref_recents_long_press").setEnabled(true);
                    findPreference("pref_recents_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_recents_single_tap").setEnabled(false);
                    findPreference("pref_recents_double_tap").setEnabled(false);
                    findPreference("pref_recents_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference recentsVibe = (SeekBarPreference) findPreference("pref_recents_vibrate");
                    if (recentsVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            recentsVibe.setSpannedTitle(ss);
                        } else {
                            recentsVibe.setTitleText(getActivity().getString(R.string.vibration));
                            recentsVibe.setValue(PreferenceHelper.getInt("pref_recents_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("camera")) {
                if (PreferenceHelper.getBool("pref_cam_enabled")) {
                    findPreference("pref_cam_single_tap").setEnabled(true);
                    findPreference("pref_cam_long_press").setEnabled(true);
                    findPreference("pref_cam_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_cam_single_tap").setEnabled(false);
                    findPreference("pref_cam_double_tap").setEnabled(false);
                    findPreference("pref_cam_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference camVibe = (SeekBarPreference) findPreference("pref_cam_vibrate");
                    if (camVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            camVibe.setSpannedTitle(ss);
                        } else {
                            camVibe.setTitleText(getActivity().getString(R.string.vibration));
                            camVibe.setValue(PreferenceHelper.getInt("pref_cam_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("volume")) {
                try {
                    if (PreferenceHelper.getBool("pref_volup_enabled")) {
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
                try {
                    if (PreferenceHelper.getBool("pref_voldown_enabled")) {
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
                try {
                    SeekBarPreference volVibe = (SeekBarPreference) findPreference("pref_vol_vibrate");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.volume_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volVibe.setSpannedTitle(ss);

                    } else {
                        volVibe.setTitleText(getActivity().getString(R.string.volume_vibration));
                        volVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException ignored) {

                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setSpannedTitle(ss);

                    } else {
                        volLongVibe.setTitleText(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate_long"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // On SDK 21 to 25 the bypass switch is taken out of the volume vibration category.
                // Any failure is ignored so the rest of the screen still updates.
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    try {
                        ((PreferenceCategory) findPreference("pref_cat_vol_vibration")).removePreference((SwitchPreference) findPreference("pref_vol_bypass_enabled"));
                    } catch (Exception ignored) {
                    }
                }

                try {
                    PreferenceCategory cat1 = (PreferenceCategory) findPreference("pref_cat_volup");
                    PreferenceCategory cat2 = (PreferenceCategory) findPreference("pref_cat_voldown");
                    // The screen-off-only options stay only while one of the three screen-off
                    // modes is on. Otherwise they are removed and their stored values are forced
                    // to false, so a hidden option cannot stay in effect.
                    if (PreferenceHelper.getBool("pref_screenoff")
                            || PreferenceHelper.getBool("pref_screenoff_noroot")
                            || PreferenceHelper.getBool("pref_screenoff_lp")) {
                        if (!isActive) {
                            String spanString = getString(R.string.screenoff_only) + " ";
                            SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                            span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            findPreference("pref_volup_screenoff_only").setTitle(span);
                            findPreference("pref_voldown_screenoff_only").setTitle(span);
                        } else {
                            findPreference("pref_volup_screenoff_only").setTitle(getString(R.string.screenoff_only));
                            findPreference("pref_voldown_screenoff_only").setTitle(getString(R.string.screenoff_only));
                        }
                    } else {
                        // Below SDK 21 this preference is a CheckBoxPreference, and from 21 on a
                        // SwitchPreference. The cast has to match, or the whole block ends in a
                        // ClassCastException, which is not caught here.
                        if (Build.VERSION.SDK_INT < 21) {
                            CheckBoxPreference ttpref = (CheckBoxPreference) findPreference("pref_volup_screenoff_only");
                            CheckBoxPreference ttpref2 = (CheckBoxPreference) findPreference("pref_voldown_screenoff_only");
                            if (ttpref != null) {
                                cat1.removePreference(ttpref);
                            }
                            if (ttpref2 != null) {
                                cat2.removePreference(ttpref2);
                            }
                        } else {
                            SwitchPreference ttpref = (SwitchPreference) findPreference("pref_volup_screenoff_only");
                            SwitchPreference ttpref2 = (SwitchPreference) findPreference("pref_voldown_screenoff_only");
                            if (ttpref != null) {
                                cat1.removePreference(ttpref);
                            }
                            if (ttpref2 != null) {
                                cat2.removePreference(ttpref2);
                            }
                        }
                        // Reset even when the preference was not found, so the stored state always
                        // matches the removed option.
                        PreferenceHelper.setBool("pref_voldown_screenoff_only", false);
                        PreferenceHelper.setBool("pref_volup_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("volup")) {
                if (PreferenceHelper.getBool("pref_volup_enabled")) {
                    findPreference("pref_volup_single_tap").setEnabled(true);
                    findPreference("pref_volup_long_press").setEnabled(true);
                    findPreference("pref_volup_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_volup_single_tap").setEnabled(false);
                    findPreference("pref_volup_double_tap").setEnabled(false);
                    findPreference("pref_volup_long_press").setEnabled(false);
                }

                try {
                    SeekBarPreference volVibe = (SeekBarPreference) findPreference("pref_vol_vibrate");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.volume_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volVibe.setSpannedTitle(ss);

                    } else {
                        volVibe.setTitleText(getActivity().getString(R.string.volume_vibration));
                        volVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setSpannedTitle(ss);
                    } else {
                        volLongVibe.setTitleText(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate_long"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    try {
                        ((PreferenceCategory) findPreference("pref_cat_vol_vibration")).removePreference((SwitchPreference) findPreference("pref_vol_bypass_enabled"));
                    } catch (Exception ignored) {
                    }
                }

                try {
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_volup");
                    if (PreferenceHelper.getBool("pref_screenoff")
                            || PreferenceHelper.getBool("pref_screenoff_noroot")
                            || PreferenceHelper.getBool("pref_screenoff_lp")) {
                        if (!isActive) {
                            String spanString = getString(R.string.screenoff_only) + " ";
                            SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                            span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            findPreference("pref_volup_screenoff_only").setTitle(span);
                        } else {
                            findPreference("pref_volup_screenoff_only").setTitle(getString(R.string.screenoff_only));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < 21) {
                            CheckBoxPreference ttpref = (CheckBoxPreference) findPreference("pref_volup_screenoff_only");
                            if (ttpref != null) {
                                cat.removePreference(ttpref);
                            }
                        } else {
                            SwitchPreference ttpref = (SwitchPreference) findPreference("pref_volup_screenoff_only");
                            if (ttpref != null) {
                                cat.removePreference(ttpref);
                            }
                        }
                        PreferenceHelper.setBool("pref_volup_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("voldown")) {
                if (PreferenceHelper.getBool("pref_voldown_enabled")) {
                    findPreference("pref_voldown_single_tap").setEnabled(true);
                    findPreference("pref_voldown_long_press").setEnabled(true);
                    findPreference("pref_voldown_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_voldown_single_tap").setEnabled(false);
                    findPreference("pref_voldown_double_tap").setEnabled(false);
                    findPreference("pref_voldown_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference volVibe = (SeekBarPreference) findPreference("pref_vol_vibrate");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.volume_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volVibe.setSpannedTitle(ss);

                    } else {
                        volVibe.setTitleText(getActivity().getString(R.string.volume_vibration));
                        volVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setSpannedTitle(ss);

                    } else {
                        volLongVibe.setTitleText(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setValue(PreferenceHelper.getInt("pref_vol_vibrate_long"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    try {
                        ((PreferenceCategory) findPreference("pref_cat_vol_vibration")).removePreference((SwitchPreference) findPreference("pref_vol_bypass_enabled"));
                    } catch (Exception ignored) {
                    }
                }

                try {
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_voldown");
                    if (PreferenceHelper.getBool("pref_screenoff")
                            || PreferenceHelper.getBool("pref_screenoff_noroot")
                            || PreferenceHelper.getBool("pref_screenoff_lp")) {
                        if (!isActive) {
                            String spanString = getString(R.string.screenoff_only) + " ";
                            SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                            span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            findPreference("pref_voldown_screenoff_only").setTitle(span);
                        } else {
                            findPreference("pref_voldown_screenoff_only").setTitle(getString(R.string.screenoff_only));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < 21) {
                            CheckBoxPreference ttpref = (CheckBoxPreference) findPreference("pref_voldown_screenoff_only");
                            if (ttpref != null) {
                                cat.removePreference(ttpref);
                            }
                        } else {
                            SwitchPreference ttpref = (SwitchPreference) findPreference("pref_voldown_screenoff_only");
                            if (ttpref != null) {
                                cat.removePreference(ttpref);
                            }
                        }
                        PreferenceHelper.setBool("pref_voldown_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else if (buttonKey.equals("motion")) {
                try {
                    if (PreferenceHelper.getBool("pref_motion_enabled")) {
                        findPreference("pref_motion_single_tap").setEnabled(true);
                    } else {
                        findPreference("pref_motion_single_tap").setEnabled(false);
                    }
                } catch (Exception ignored) {
                }
                try {
                    setPermissionActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_motion_enabled")));
                } catch (Exception ignored) {
                }
                // Without root the screen-on motion option is removed. A missing category or
                // switch here is not caught.
                if (!PreferenceHelper.getBool("pref_root")) {
                    PreferenceCategory motionOptCat = (PreferenceCategory) findPreference("pref_cat_motion_options");
                    SwitchPreference screenOnPref = (SwitchPreference) findPreference("pref_motion_screenon");
                    motionOptCat.removePreference(screenOnPref);
                }
            } else if (buttonKey.equals("mute")) {
                if (PreferenceHelper.getBool("pref_mute_enabled")) {
                    findPreference("pref_mute_single_tap").setEnabled(true);
                    findPreference("pref_mute_long_press").setEnabled(true);
                    findPreference("pref_mute_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_mute_single_tap").setEnabled(false);
                    findPreference("pref_mute_double_tap").setEnabled(false);
                    findPreference("pref_mute_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference muteVibe = (SeekBarPreference) findPreference("pref_mute_vibrate");
                    if (muteVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            muteVibe.setSpannedTitle(ss);
                        } else {
                            muteVibe.setTitleText(getActivity().getString(R.string.vibration));
                            muteVibe.setValue(PreferenceHelper.getInt("pref_mute_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("bixby")) {
                try {
                    if (PreferenceHelper.getBool("pref_bixby_enabled")) {
                        findPreference("pref_bixby_single_tap").setEnabled(true);
                        findPreference("pref_bixby_long_press").setEnabled(true);
                        findPreference("pref_bixby_double_tap").setEnabled(true);
                        findPreference("bixby_disable_screenoff").setEnabled(true);
                        findPreference("pref_bixby_zello_ptt").setEnabled(true);
                    } else {
                        findPreference("pref_bixby_single_tap").setEnabled(false);
                        findPreference("pref_bixby_double_tap").setEnabled(false);
                        findPreference("pref_bixby_long_press").setEnabled(false);
                        findPreference("bixby_disable_screenoff").setEnabled(false);
                        findPreference("pref_bixby_zello_ptt").setEnabled(false);
                    }
                } catch (Exception ignored) {

                }

                try {
                    setSwitchPreference((SwitchPreference) findPreference("pref_bixby_enabled"));
                } catch (Exception ignored) {
                }

                try {
                    SeekBarPreference bixbyVibe = (SeekBarPreference) findPreference("pref_bixby_vibrate");
                    if (bixbyVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            bixbyVibe.setSpannedTitle(ss);
                        } else {
                            bixbyVibe.setTitleText(getActivity().getString(R.string.vibration));
                            bixbyVibe.setValue(PreferenceHelper.getInt("pref_bixby_vibrate"));
                        }
                    }
                } catch (NullPointerException ignored) {

                }
                try {
                    if (!isActive) {
                        String spanString = getString(R.string.zello_ptt) + " ";
                        SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                        span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        findPreference("pref_bixby_zello_ptt").setTitle(span);
                    } else {
                        findPreference("pref_bixby_zello_ptt").setTitle(getString(R.string.zello_ptt));
                    }
                } catch (Exception ignored) {

                }
                try {
                    if (!isActive) {
                        String spanString = getString(R.string.screenoff_disable) + " ";
                        SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                        span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        findPreference("bixby_disable_screenoff").setTitle(span);
                    } else {
                        findPreference("bixby_disable_screenoff").setTitle(getString(R.string.screenoff_disable));
                    }
                } catch (Exception ignored) {

                }
            } else if (buttonKey.equals("headsethook")) {
                if (PreferenceHelper.getBool("pref_headsethook_enabled")) {
                    findPreference("pref_headsethook_single_tap").setEnabled(true);
                    findPreference("pref_headsethook_long_press").setEnabled(true);
                    findPreference("pref_headsethook_double_tap").setEnabled(true);
                } else {
                    findPreference("pref_headsethook_single_tap").setEnabled(false);
                    findPreference("pref_headsethook_double_tap").setEnabled(false);
                    findPreference("pref_headsethook_long_press").setEnabled(false);
                }
                try {
                    SeekBarPreference hookVibe = (SeekBarPreference) findPreference("pref_headsethook_vibrate");
                    if (hookVibe != null) {
                        if (!isActive) {
                            SpannableString ss = new SpannableString(getString(R.string.vibration) + " ");
                            ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                            hookVibe.setSpannedTitle(ss);
                        } else {
                            hookVibe.setTitleText(getActivity().getString(R.string.vibration));
                            hookVibe.setValue(PreferenceHelper.getInt("pref_headsethook_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("advanced")) {
                PreferenceCategory cat1 = (PreferenceCategory) findPreference("pref_cat_advanced_button");
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ((SwitchPreference) findPreference("pref_doubletap_wait")).setSummary(getActivity().getString(R.string.double_tap_wait_summary) + " " + PreferenceHelper.getLong("pref_doubletap_delay") + "ms");
                    } else {
                        ((CheckBoxPreference) findPreference("pref_doubletap_wait")).setSummary(getActivity().getString(R.string.double_tap_wait_summary) + " " + PreferenceHelper.getLong("pref_doubletap_delay") + "ms");
                    }

                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_advanced_experimental");
                    // The result of this read is discarded.
                    PreferenceHelper.getBool("pref_root").booleanValue();

                    // From SDK 29 the screenshot sound option is removed and its stored value is
                    // pinned to true.
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            cat.removePreference((SwitchPreference) findPreference("pref_screenshot_sound"));
                            PreferenceHelper.setBool("pref_screenshot_sound", true);
                        } catch (NullPointerException ignored) {

                        }
                    }
                    // Below SDK 30 the alternate screenshot option is removed and its stored value
                    // is pinned to false.
                    if (Build.VERSION.SDK_INT < 30) {
                        try {
                            cat.removePreference((SwitchPreference) findPreference("pref_alt_screenshot"));
                            PreferenceHelper.setBool("pref_alt_screenshot", false);
                        } catch (NullPointerException ignored) {

                        }
                    }
                    try {
                        if (!isActive) {
                            try {
                                String spanString = getString(R.string.simulate_keycodes) + " ";
                                new SpannableStringBuilder(spanString);
                                SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                                span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                findPreference("pref_simulate_keycodes").setTitle(span);
                            } catch (NullPointerException ignored) {

                            }
                            try {
                                String spanString = getString(R.string.brighter_flashlight) + " ";
                                new SpannableStringBuilder(spanString);
                                SpannableStringBuilder span = new SpannableStringBuilder(spanString);
                                span.setSpan(proSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                findPreference("pref_flashlight_brighter").setTitle(span);
                            } catch (NullPointerException ignored) {

                            }

                        } else {
                            try {
                                findPreference("pref_simulate_keycodes").setTitle(getString(R.string.simulate_keycodes));
                            } catch (NullPointerException ignored) {

                            }
                            try {
                                findPreference("pref_flashlight_brighter").setTitle(getString(R.string.brighter_flashlight));
                            } catch (NullPointerException ignored) {

                            }
                        }
                    } catch (NullPointerException ignored) {

                    }
                    try {
                        // The server check runs on the thread pool executor, so it does not wait
                        // behind tasks on the default serial executor. onPostExecute runs on the
                        // UI thread.
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                new ServerChecker();
                                return ServerChecker.check("x");
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // This preference may already be gone, because the step below
                                // removes it with root or shizuku. The null cases are caught in
                                // both branches.
                                SwitchPreference keycodePref = (SwitchPreference) findPreference("pref_simulate_keycodes");
                                if (!result) {
                                    // A failed check always stores both the disabled flag and an
                                    // unchecked keycode option. A passing check only re-checks the
                                    // switch and does not write pref_simulate_keycodes.
                                    PreferenceHelper.setBool("keycode_server_disabled", true);
                                    try {
                                        PreferenceHelper.setBool("pref_simulate_keycodes", false);
                                        keycodePref.setChecked(false);
                                    } catch (NullPointerException ignored) {

                                    }
                                } else {
                                    PreferenceHelper.setBool("keycode_server_disabled", false);
                                    try {
                                        keycodePref.setChecked(true);
                                    } catch (NullPointerException ignored) {

                                    }
                                }

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // With root or shizuku the keycode simulation option is not offered.
                        if (PreferenceHelper.getBool("pref_root") || PreferenceHelper.getBool("pref_shizuku"))
                            ((PreferenceCategory) findPreference("pref_cat_advanced_button")).removePreference((SwitchPreference) findPreference("pref_simulate_keycodes"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The headset detection option is removed only on SDK 21 and 22.
                        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23)
                            cat.removePreference((SwitchPreference) findPreference("pref_headset_detect"));
                        // The keyboard bypass option stays only below SDK 21 or on the two model
                        // strings listed here.
                        if (Build.VERSION.SDK_INT >= 21 && !Build.MODEL.contains("BBB100") && !Build.MODEL.contains("BBF100")) {
                            try {
                                ((PreferenceCategory) findPreference("pref_cat_advanced")).removePreference((SwitchPreference) findPreference("pref_bb_keyboard_bypass"));
                            } catch (Exception ignored) {
                            }
                        }
                        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                            try {
                                ((PreferenceCategory) findPreference("pref_cat_advanced")).removePreference((SwitchPreference) findPreference("pref_vol_bypass_enabled"));
                            } catch (Exception ignored) {
                            }
                        }
                        // From SDK 21 the accessibility option is removed unless the model matches
                        // one of the first two strings, none of the other three, and SDK is below
                        // 26.
                        if ((!Build.MODEL.contains("SM-G950") && !Build.MODEL.contains("SM-G955")
                                || Build.MODEL.contains("SM-N950")
                                || Build.MODEL.contains("SM-G960")
                                || Build.MODEL.contains("SM-G965")
                                || Build.VERSION.SDK_INT >= 26) && Build.VERSION.SDK_INT >= 21) {
                            cat.removePreference((SwitchPreference) findPreference("pref_bixby_accessibility"));
                        }
                    } catch (NullPointerException ignored) {

                    }
                } catch (NullPointerException ignored) {

                }

            } else if (buttonKey.equals("fingerprint")) {
                // One flag drives all four direction entries.
                boolean enabled = PreferenceHelper.getBool("pref_fingerprint_enabled");
                findPreference("pref_fp_up").setEnabled(enabled);
                findPreference("pref_fp_down").setEnabled(enabled);
                findPreference("pref_fp_right").setEnabled(enabled);
                findPreference("pref_fp_left").setEnabled(enabled);
                try {
                    SeekBarPreference fpVibe = (SeekBarPreference) findPreference("pref_fingerprint_vibrate");
                    if (fpVibe != null) {
                        fpVibe.setTitleText(getActivity().getString(R.string.vibration));
                        fpVibe.setValue(PreferenceHelper.getInt("pref_fingerprint_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("wake_gesture")) {
                try {
                    if (PreferenceHelper.getBool("pref_wg_enabled")) {
                        findPreference("pref_wg_dt").setEnabled(true);
                        findPreference("pref_wg_su").setEnabled(true);
                        findPreference("pref_wg_sd").setEnabled(true);
                        findPreference("pref_wg_sl").setEnabled(true);
                        findPreference("pref_wg_sr").setEnabled(true);
                    } else {
                        findPreference("pref_wg_sl").setEnabled(false);
                        findPreference("pref_wg_sr").setEnabled(false);
                        findPreference("pref_wg_sd").setEnabled(false);
                        findPreference("pref_wg_su").setEnabled(false);
                        findPreference("pref_wg_dt").setEnabled(false);
                    }
                } catch (Exception ignored) {

                }
                try {
                    setWakeGestureRef(new WeakReference<>((SwitchPreference) findPreference("pref_wg_enabled")));
                } catch (Exception ignored) {
                }

            } else if (buttonKey.equals("troubleshooting")) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_troubleshoot_button");
                // The model strings decide which of the two alternate-method switches is removed.
                // On the listed models the regular method is also forced off in storage.
                if (Build.MODEL.contains("BBB100") || Build.MODEL.contains("BBF100")) {
                    PreferenceHelper.setBool("pref_alt_buttonmethod", false);
                    try {
                        cat.removePreference((SwitchPreference) findPreference("pref_alt_buttonmethod"));
                    } catch (NullPointerException ignored) {

                    }
                } else {
                    cat.removePreference((SwitchPreference) findPreference("pref_alt_blackberry"));
                }
                // Only the stored value is reset here. The preference that is looked up stays on
                // screen.
                if ((PreferenceHelper.getBool("pref_root") || (!isAccessibilityFlag() || Build.VERSION.SDK_INT >= 28))) {
                    try {
                        SwitchPreference pref = (SwitchPreference) findPreference("pref_alt_lock");
                        PreferenceHelper.setBool("pref_alt_lock", false);
                    } catch (NullPointerException ignored) {

                    }
                }
                SwitchPreference pref = (SwitchPreference) findPreference("pref_usescancode");
                // The battery entry is hidden below SDK 23, on restricted builds, and once the app
                // already ignores battery optimizations.
                if (Build.VERSION.SDK_INT < 23
                        || DeviceUtils.isRestrictedBuild(getActivity())
                        || RootUtils.isIgnoringBatteryOptimizations((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE), getActivity().getPackageName())) {
                    try {
                        cat.removePreference(findPreference("battery"));
                    } catch (Exception ignored) {
                    }
                }
                try {
                    if (Build.VERSION.SDK_INT >= 21 && !PreferenceHelper.getBool("pref_root") && PermissionHelper.checkSelfPermission((Context) getContextRef().get(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                        cat.removePreference(findPreference("pref_no_start_service"));
                    }
                    cat.removePreference(findPreference("pref_no_start_service"));
                } catch (Exception ignored) {
                }

                try {
                    // The root check entry appears only when an su binary or a root manager is
                    // present. Its title changes once root has been recorded.
                    if (!DeviceUtils.hasSuBinary() && !DeviceUtils.hasRootManager()) {
                        cat.removePreference(findPreference("root_check"));

                    } else {
                        Preference pref2 = findPreference("root_check");
                        if (PreferenceHelper.getBool("pref_root")) {
                            pref2.setTitle(getString(R.string.root_granted));
                        }

                    }
                } catch (Exception ignored) {
                }

                try {
                    // The secure settings entry is no longer needed once root is recorded or the
                    // permission is granted.
                    if (PreferenceHelper.getBool("pref_root") || PermissionHelper.checkSelfPermission((Context) getContextRef().get(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                        cat.removePreference(findPreference("secure_settings"));
                    }

                } catch (Exception ignored) {
                }


                // Restricted builds drop the three help and link entries together. The first
                // failure skips the rest.
                if (DeviceUtils.isRestrictedBuild(getActivity())) {
                    try {
                        cat.removePreference(findPreference("dontkillmyapp"));
                        cat.removePreference(findPreference("faq"));
                        cat.removePreference(findPreference("xda"));
                    } catch (Exception ignored) {

                    }
                }
            }


            // Without root, each button screen loses its options category. Only the volup and
            // voldown removals tolerate a missing screen or category.
            if (!isRootFlag()) {
                if (buttonKey.equals("home")) {
                    PreferenceScreen home = (PreferenceScreen) findPreference("home");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_home_options");
                    home.removePreference(cat);
                }
                if (buttonKey.equals("back")) {
                    PreferenceScreen back = (PreferenceScreen) findPreference("back_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_back_options");
                    back.removePreference(cat);
                }
                if (buttonKey.equals("recents")) {
                    PreferenceScreen recents = (PreferenceScreen) findPreference("recents_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_recents_options");
                    recents.removePreference(cat);
                }
                if (buttonKey.equals("camera")) {
                    PreferenceScreen camera = (PreferenceScreen) findPreference("camera_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_cam_options");
                    camera.removePreference(cat);
                }
                if (buttonKey.equals("fingerprint")) {
                    PreferenceScreen fp = (PreferenceScreen) findPreference("fingerprint_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_fingerprint_options");
                    fp.removePreference(cat);
                }
                if (buttonKey.equals("mute")) {
                    PreferenceScreen mute = (PreferenceScreen) findPreference("mute_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_mute_options");
                    mute.removePreference(cat);
                }
                if (buttonKey.equals("bixby")) {
                    PreferenceScreen bixby = (PreferenceScreen) findPreference("bixby_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_bixby_options");
                    bixby.removePreference(cat);
                }
                if (buttonKey.equals("headsethook")) {
                    PreferenceScreen headsethook = (PreferenceScreen) findPreference("headsethook_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_headsethook_options");
                    headsethook.removePreference(cat);
                }
                if (buttonKey.equals("volume")) {
                    PreferenceScreen volume = (PreferenceScreen) findPreference("volume_screen");
                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_vol_vibration");
                    volume.removePreference(cat);
                }
                if (buttonKey.equals("volup")) {
                    try {
                        PreferenceScreen volume = (PreferenceScreen) findPreference("volume_screen");
                        PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_vol_vibration");
                        volume.removePreference(cat);
                    } catch (Exception ignored) {
                    }
                }
                if (buttonKey.equals("voldown")) {
                    try {
                        PreferenceScreen volume = (PreferenceScreen) findPreference("volume_screen");
                        PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_vol_vibration");
                        volume.removePreference(cat);
                    } catch (Exception ignored) {
                    }
                }
            }

            // The volume vibration category is removed when the device reports none of these keys
            // and the bixby flag is off.
            if (buttonKey.equals("volume") && (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                    && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)
                    && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU)
                    && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA)
                    && !KeyCharacterMap.deviceHasKey(281)
                    && !isBixbyFlag())) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_vol_vibration");
                PreferenceScreen volume = (PreferenceScreen) findPreference("volume_screen");
                volume.removePreference(cat);
            }
            try {
                // The flashlight switch is stored weakly before the SDK and permission checks that
                // read it back through getOtherRef.
                setDialogActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_flashlight_brighter")));

                // Below SDK 23 the preference behind getOtherRef is removed. From 23 on it is
                // unchecked unless pro is active and camera permission is granted.
                if (Build.VERSION.SDK_INT < 23)
                    ((PreferenceCategory) findPreference("pref_cat_advanced_experimental")).removePreference((Preference) getOtherRef().get());
                else if (!isActive || PermissionHelper.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    ((SwitchPreference) getOtherRef().get()).setChecked(false);
                }
            } catch (Exception ignored) {

            }
        }


    }


}
