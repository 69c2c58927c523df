package flar2.homebutton;

import app.ActivityCallback;
import app.BaseActivity;
import app.BroadcastHelper;
import app.DeviceUtils;
import app.PrefUtils;
import app.ResourceCompat;
import app.SetupActivity;
import app.ShizukuStatus;
import app.SupportActivity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    /**
     * These static fields are shared by every MainActivity and SettingsFragment. The weak
     * references let the activity and preference be collected, so callers must expect get() to
     * return null.
     */
    public static WeakReference activityRef4;

    public static TextView statusView;

    public static SwitchPreference togglePreference;
    public static boolean useShizuku;
    public static boolean shizukuAvailable;
    public static boolean shizukuGranted;
    public static boolean shizukuDenied;
    public static WeakReference switchPreference;
    public static AlertDialog currentDialog;
    public static SettingsFragment settingsFragment;

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        public DevicePolicyManager devicePolicy;

        public boolean hapticEnabled = false;
        public boolean hardwareKeysHidden = false;
        public boolean cameraDisabled = false;
        public boolean bixbyEnabled = false;
        public boolean edgeEnabled = false;
        public boolean assistEnabled = false;
        public boolean iconTapBound = false;
        public boolean iconTapEnabled = false;

        public ActivityCallback activityCallback;
        public ComponentName adminComponent;
        public SharedPreferences prefs;

        /**
         * The first fragment created becomes the shared instance. Later ones, for example those
         * recreated by the framework, do not replace it.
         */
        public SettingsFragment() {
            if (settingsFragment == null)
                settingsFragment = this;
        }

        /**
         * This is a lazy singleton. showSettingsFragment always commits this same instance, so
         * state kept in its fields survives a replace.
         */
        public static SettingsFragment getInstance() {
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
            }
            return settingsFragment;
        }

        /**
         * Below M the value is written directly to system settings. A non-numeric string makes
         * parseInt throw, and the catch swallows it, so nothing is written. On M and above the
         * level changes only through a broadcast to the flar2.samsungbuttons package when
         * isContrastFlag() holds; otherwise the call does nothing.
         */
        public static void setKeyLightLevel(Context context, String keyLightBrightness) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    Settings.System.putInt(context.getContentResolver(), "button_key_light", Integer.parseInt(keyLightBrightness));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (isContrastFlag()) {
                    Intent i = new Intent("flar2.homebutton.SAMSUNG_SET_LIGHT");
                    i.putExtra("light", keyLightBrightness);
                    i.setPackage("flar2.samsungbuttons");
                    context.sendBroadcast(i);
                }
            }
        }

        /**
         * The method takes one of three paths. Below M it writes directly. On M and above with
         * isContrastFlag() it hands off by broadcast. Otherwise it writes only if the app holds
         * the write-settings permission; without that permission the request is silently dropped.
         */
        public static void setHapticFeedback(Context context, boolean hapticFeedback) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    // HAPTIC_FEEDBACK_ENABLED stores 1 for on and 0 for off.
                    if (hapticFeedback) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
                    } else {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {

                if (isContrastFlag()) {
                    Intent i = new Intent("flar2.homebutton.SAMSUNG_SET_VIB");
                    i.putExtra("vib", hapticFeedback);
                    i.setPackage("flar2.samsungbuttons");
                    context.sendBroadcast(i);

                } else {

                    // The permission check uses the context from getContextRef(), while the write
                    // below uses the context parameter.
                    if (Settings.System.canWrite((Context) getContextRef().get())) {
                        try {

                            if (hapticFeedback) {
                                Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
                            } else {
                                Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            }
        }

        public static void onIconClicked(View v) {

            getToolbar().S$1();
        }

        public static void onIconTapped(View v) {

            getToolbar().S$1();
        }

        /**
         * setupIconClick and setupIconTap each replace the icon's single click listener, so
         * whichever runs last wins.
         */
        public static void setupIconClick() {

            getIconView().setOnClickListener(SettingsFragment::onIconClicked);
            getIconView().setFocusable(true);
        }

        public static void setupIconTap() {

            getIconView().setOnClickListener(SettingsFragment::onIconTapped);
            getIconView().setFocusable(true);
        }

    }

    public final void showLanguageDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.language));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // The order of this array is the contract for the whole dialog. Each index must match the
        // "checked" lookup below and the case numbers in onLanguageSelected, so a new language has
        // to be inserted at the same position in all three places.
        String[] languageList = new String[]{getString(R.string.system_language), getString(R.string.english), getString(R.string.russian), getString(R.string.slovak), getString(R.string.turkish), getString(R.string.polish), getString(R.string.czech), getString(R.string.vietnamese), getString(R.string.chinese_simplified), getString(R.string.norwegian), getString(R.string.german), getString(R.string.italian), getString(R.string.japanese), getString(R.string.hungarian), getString(R.string.portuguese_brazil), getString(R.string.urdu), getString(R.string.spanish), getString(R.string.french), getString(R.string.dutch), getString(R.string.greek), getString(R.string.arabic), getString(R.string.romanian), getString(R.string.korean), getString(R.string.indonesian), getString(R.string.malay), getString(R.string.chinese_traditional), getString(R.string.portuguese), getString(R.string.hindi), getString(R.string.bengali)};

        int checked;
        // A stored code that matches none of the checks below leaves checked at 0, so the dialog
        // highlights the system language entry. The same happens for "default".
        if (!(PrefUtils.getString("pref_language").equals("default"))) {
            //noinspection UnusedAssignment
            checked = 0;
            if ((PrefUtils.getString("pref_language").equals("en")))
                checked = 1;
            if ((PrefUtils.getString("pref_language").equals("ru")))
                checked = 2;
            if ((PrefUtils.getString("pref_language").equals("sk")))
                checked = 3;
            if ((PrefUtils.getString("pref_language").equals("tr")))
                checked = 4;
            if ((PrefUtils.getString("pref_language").equals("pl")))
                checked = 5;
            if ((PrefUtils.getString("pref_language").equals("cs")))
                checked = 6;
            if ((PrefUtils.getString("pref_language").equals("vi")))
                checked = 7;
            // Region-qualified codes are stored with an underscore, for example "zh_CN". That is
            // the form this comparison expects to find in pref_language.
            if ((PrefUtils.getString("pref_language").equals("zh_CN")))
                checked = 8;
            if ((PrefUtils.getString("pref_language").equals("no")))
                checked = 9;
            if ((PrefUtils.getString("pref_language").equals("de")))
                checked = 10;
            if ((PrefUtils.getString("pref_language").equals("it")))
                checked = 11;
            if ((PrefUtils.getString("pref_language").equals("ja")))
                checked = 12;
            if ((PrefUtils.getString("pref_language").equals("hu")))
                checked = 13;
            if ((PrefUtils.getString("pref_language").equals("pt_BR")))
                checked = 14;
            if ((PrefUtils.getString("pref_language").equals("ur")))
                checked = 15;
            if ((PrefUtils.getString("pref_language").equals("es")))
                checked = 16;
            if ((PrefUtils.getString("pref_language").equals("fr")))
                checked = 17;
            if ((PrefUtils.getString("pref_language").equals("nl")))
                checked = 18;
            if ((PrefUtils.getString("pref_language").equals("el")))
                checked = 19;
            if ((PrefUtils.getString("pref_language").equals("ar")))
                checked = 20;
            if ((PrefUtils.getString("pref_language").equals("ro")))
                checked = 21;
            if ((PrefUtils.getString("pref_language").equals("ko")))
                checked = 22;
            if ((PrefUtils.getString("pref_language").equals("in")))
                checked = 23;
            if ((PrefUtils.getString("pref_language").equals("ms")))
                checked = 24;
            if ((PrefUtils.getString("pref_language").equals("zh_TW")))
                checked = 25;
            if ((PrefUtils.getString("pref_language").equals("pt")))
                checked = 26;
            if ((PrefUtils.getString("pref_language").equals("hi")))
                checked = 27;
            if ((PrefUtils.getString("pref_language").equals("bn")))
                checked = 28;
        } else checked = 0;

        // The "which" passed to the listener is an index into languageList, not a language code;
        // onLanguageSelected turns it back into a code.
        builder.setSingleChoiceItems(languageList, checked, (dialog, which) -> onLanguageSelected(dialog, which));

        currentDialog = builder.create();
        currentDialog.show();
    }

    public final void onLanguageSelected(DialogInterface dialog, int which) {

        String selectedLanguage;

        switch (which) {
            // Index 0 and any out-of-range index both fall back to "default", so an unexpected
            // value never leaves selectedLanguage unset.
            case 0:
            default:
                selectedLanguage = "default";
                break;
            case 1:
                selectedLanguage = "en";
                break;
            case 2:
                selectedLanguage = "ru";
                break;
            case 3:
                selectedLanguage = "sk";
                break;
            case 4:
                selectedLanguage = "tr";
                break;
            case 5:
                selectedLanguage = "pl";
                break;
            case 6:
                selectedLanguage = "cs";
                break;
            case 7:
                selectedLanguage = "vi";
                break;
            // Chinese (Simplified), Portuguese (Brazil) and Chinese (Traditional) need a country
            // as well as a language. They go through setLocale and return early instead of
            // reaching setLanguage.
            case 8:
                setLocale("zh", "CN");
                return;
            case 9:
                selectedLanguage = "no";
                break;
            case 10:
                selectedLanguage = "de";
                break;
            case 11:
                selectedLanguage = "it";
                break;
            case 12:
                selectedLanguage = "ja";
                break;
            case 13:
                selectedLanguage = "hu";
                break;
            case 14:
                setLocale("pt", "BR");
                return;
            case 15:
                selectedLanguage = "ur";
                break;
            case 16:
                selectedLanguage = "es";
                break;
            case 17:
                selectedLanguage = "fr";
                break;
            case 18:
                selectedLanguage = "nl";
                break;
            case 19:
                selectedLanguage = "el";
                break;
            case 20:
                selectedLanguage = "ar";
                break;
            case 21:
                selectedLanguage = "ro";
                break;
            case 22:
                selectedLanguage = "ko";
                break;
            case 23:
                selectedLanguage = "in";
                break;
            case 24:
                selectedLanguage = "ms";
                break;
            case 25:
                setLocale("zh", "TW");
                return;
            case 26:
                selectedLanguage = "pt";
                break;
            case 27:
                selectedLanguage = "hi";
                break;
            case 28:
                selectedLanguage = "bn";
                break;
        }

        setLanguage(selectedLanguage);

    }

    /**
     * If the commit fails, the exception is printed and the content area is left as it was.
     */
    public final void showSettingsFragment() {
        try {
            getFragmentManager().beginTransaction()
                    .replace(R.attr.content_main, SettingsFragment.getInstance()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This expects currentDialog to hold the dialog that triggered the call. It dismisses that
     * dialog before leaving for the store listing.
     */
    public void rateApp(View view) {
        currentDialog.dismiss();
        openStoreListing(this);
    }

    public void reddit(View view) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://help.example/faq.html")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Any failure, including a null currentDialog, is swallowed, so the share sheet silently does
     * not appear.
     */
    public void shareApp(View view) {
        try {
            currentDialog.dismiss();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
            intent.putExtra("android.intent.extra.TEXT",
                    "Remap buttons to launch any app, shortcut or action.\n\nButton Mapper on Google Play: https://play.google.com/store/apps/details?id=flar2.homebutton");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }

    /**
     * When Shizuku is reachable, it is preferred unless the user chose root through pref_root. Its
     * permission state is re-read on every call, and shizukuDenied is always the inverse of
     * shizukuGranted.
     */
    public final void checkShizukuState() {
        if (ShizukuStatus.unavailable) {
            useShizuku = false;
            shizukuAvailable = false;
        } else {
            shizukuGranted = checkShizukuPermission();
            shizukuDenied = !shizukuGranted;
            useShizuku = !PrefUtils.getBoolean("pref_root");
            shizukuAvailable = true;
        }
    }

    /**
     * This reads switchPreference.get(), so the preference must still be strongly held somewhere.
     * Once it is collected, get() returns null.
     */
    public final void onShizukuUnavailable() {
        ((SwitchPreference) switchPreference.get()).setSummary(R.string.shizuku_is_not_available);
        ((SwitchPreference) switchPreference.get()).setIcon(ResourceCompat.getDrawable(getResources(), R.drawable.ic_alert_color, null));
        shizukuAvailable = false;
        useShizuku = false;
    }

    /**
     * requestCode is not examined, so any result delivered here is treated as the Shizuku
     * permission result.
     */
    public final void onShizukuPermissionResult(int requestCode, int grantResult) {
        // 0 means the permission was granted
        shizukuGranted = grantResult == 0;
        // useShizuku becomes true whether or not the permission was granted. shizukuGranted is
        // what tells the two outcomes apart.
        useShizuku = true;
        if (shizukuGranted) {
            shizukuDenied = false;
            PrefUtils.putBoolean("pref_shizuku", true);
            // The Shizuku start broadcast and the settings refresh happen only after the grant has
            // been saved to pref_shizuku.
            BroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_START"));
            refreshSettings((MainActivity) activityRef4.get());
        } else {
            shizukuDenied = true;
            ((SwitchPreference) switchPreference.get()).setSummary(getString(R.string.permission_denied));
            ((SwitchPreference) switchPreference.get()).setChecked(false);
        }
    }

    /**
     * The setup screen is offered only on Lollipop and above, and only while the service is not
     * enabled. The result comes back with request code 233.
     */
    public final void handleFirstRun() {
        if (!DeviceUtils.isServiceEnabled((Context) activityRef4.get()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                startActivityForResult(new Intent((Context) activityRef4.get(), SupportActivity.class), 233);
            } catch (Exception ignored) {
            }
        }
        // pref_firstrun is saved even if starting the activity failed and the failure was
        // swallowed, so this flow runs at most once per stored preference.
        PrefUtils.saveBoolean("pref_firstrun", true);
    }

    @Override

    public void onCommandResultDetailed(String s1, String s2, String s3) {
        showHttpDialog(s1, s2, s3);
    }

    @Override
    public void onCommandResult(String s1, String s2) {
        showCommandDialog(s1, s2);

    }

    /**
     * A failed command is reported through the keycode dialog. The result dialogs are kept for the
     * success callbacks.
     */
    @Override
    public void onCommandFailed(String s1, String s2) {
        showKeycodeDialog(s1, s2);

    }

    @Override
    public void launchSetupActivity() {
        // Before Lollipop there is no setup activity path, so the user gets the secure-settings
        // dialog instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showSecureSettingsDialog();
        } else {
            // This uses the context held by activityRef4 rather than "this", so that reference
            // must be set before the method is called.
            Intent intent = new Intent((Context) activityRef4.get(), SetupActivity.class);
            // setup type for Active Edge
            intent.putExtra("EXTRA_SETUP_TYPE", 4);
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * refreshState only shows the vibration dialog. Errors are swallowed so that a call from the
     * callback interface cannot crash the activity.
     */
    @Override
    public void refreshState() {
        try {
            showVibrationDialog();
        } catch (Exception ignored) {
        }
    }

}
