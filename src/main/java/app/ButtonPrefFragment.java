/*
 * Builds the settings screen for one button, whose key code arrives as the
 * "flar2.homebutton.KEYCODE" extra of the activity's intent. The screen has a customize switch,
 * single tap, double tap and long press action pickers, and optional vibration and _zello rows,
 * all stored under keys of the form "<keycode>_<suffix>". While resumed it listens for preference
 * changes, enables or disables the pickers with the switch, and asks for the permissions or system
 * settings some chosen actions need before broadcasting ACTION_CHANGED. It also handles a picked
 * legacy shortcut, forwarded to shortcutCallback, and a refused request with code 122.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import flar2.homebutton.ButtonMapperAdmin;
import flar2.homebutton.HomeButtonApplication;
import flar2.homebutton.R;
import flar2.homebutton.adapters.AppPickerPref;
import flar2.homebutton.utils.SeekBarPreference;

import java.lang.ref.WeakReference;

public final class ButtonPrefFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used with adminComponent to check whether device admin is active before screen-off actions.
     */
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    public WeakReference fragmentRef;
    /**
     * True when HomeButtonApplication.isActive() returns false or throws. It adds the pro label to
     * the _zello row and turns that switch back off when it is flipped.
     */
    public boolean isPro;
    /**
     * Receives the result of request 1028. While it is null, that result is dropped.
     */
    public ShortcutCallback shortcutCallback;
    /**
     * The screen's shared preferences. The listener is registered in onResume and unregistered in
     * onPause, so changes made while paused are not seen.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.custom);
        prefs = this.getPreferenceScreen().getSharedPreferences();
        fragmentRef = new WeakReference(this);
        // AppPickerPref reaches this fragment through a static field, which the activity's
        // onDestroy sets back to null.
        AppPickerPref.fragment = (ButtonPrefFragment) fragmentRef.get();
        devicePolicyManager =
                (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getActivity(), ButtonMapperAdmin.class);
        try {
            // Starts true, so a failing isActive check leaves the pro restriction on.
            isPro = true;
            if (HomeButtonApplication.isActive())
                isPro = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fragmentRef != null) fragmentRef.clear();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        try {
            // Closes any dialog stored in the activity's static field, so it does not outlive the
            // paused screen; failures are ignored.
            if (ButtonPrefActivity.getDialog() != null && ButtonPrefActivity.getDialog().isShowing()) {
                ButtonPrefActivity.getDialog().dismiss();
            }
        } catch (Exception e) {
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // A null key arrives when the preferences are cleared, and there is no row to match it.
        if (key == null)
            return;
        // An action row shows a value that its follow-up dialog (link, command, ...) saved after the pick.
        if (findPreference(key) instanceof AppPickerPref)
            ((AppPickerPref) findPreference(key)).showChoice();
        String action = null;
        String button = null;
        final Intent updateIntent = new Intent("homebutton.intent.action.ACTION_CHANGED");
        try {
            // Preference keys are built from this key code, so the suffix checks below need the
            // same extra the screen was built from.
            button = getActivity().getIntent().getStringExtra("flar2.homebutton.KEYCODE");

            try {
                // While isPro is true, turning the _zello switch on shows the pro dialog and
                // writes false back, which also unchecks the row.
                if (key.equals(button + "_zello") && isPro) {
                    ButtonPrefActivity.showProDialog();
                    PrefUtils.putBoolean(key, false);
                    Preference zelloPref = findPreference(key);
                    if (zelloPref instanceof TwoStatePreference)
                        ((TwoStatePreference) zelloPref).setChecked(false);
                }
            } catch (Exception ignored) {
            }

            try {
                if (key.equals(button + "_enabled")) {
                    // The customize switch enables or disables the three action pickers; a missing
                    // row throws and is ignored.
                    boolean en = sharedPreferences.getBoolean(button + "_enabled", false);
                    if (en) {
                        findPreference(button + "_single_tap").setEnabled(true);
                        findPreference(button + "_double_tap").setEnabled(true);
                        findPreference(button + "_long_press").setEnabled(true);
                    } else {
                        findPreference(button + "_single_tap").setEnabled(false);
                        findPreference(button + "_double_tap").setEnabled(false);
                        findPreference(button + "_long_press").setEnabled(false);
                    }
                }
            } catch (Exception ignored) {
            }

            // Only string values go further. getString throws ClassCastException for a boolean or
            // int key, and a missing key gives null, which fails at contains. Both land in the
            // outer catch, so switch and seek bar changes end here without the ACTION_CHANGED
            // broadcast.
            action = sharedPreferences.getString(key, null);

            // Clearing notifications needs notification listener access, so that settings screen
            // opens together with a short toast.
            if (action.contains("homebutton.intent.action.ACTION_CLEAR_NOTIFS") &&
                    !DeviceUtils.isNotificationListenerEnabled(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
                Toast.makeText(getActivity(), R.string.notif_listener_permission, Toast.LENGTH_SHORT).show();
            }

            // From Android 13, the flashlight and keep-screen-on actions request
            // POST_NOTIFICATIONS with code 114, after pausing the calling thread for 200 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (((action.contains("homebutton.intent.action.TOGGLE_FLASHLIGHT")) ||
                        action.contains("homebutton.intent.action.ACTION_KEEP_SCREEN_ON")) &&
                        (ColorUtils.checkSelfPermission(getActivity(),
                                Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED)) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ColorUtils.requestPermissions(114, getActivity(),
                            new String[]{Manifest.permission.POST_NOTIFICATIONS});
                }
            }

            // Call actions need CALL_PHONE, which is requested with code 111.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (action.contains("android.intent.action.CALL") && (ColorUtils.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED)) {
                    ColorUtils.requestPermissions(111, getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE});
                }

            // Brightness and rotation actions need permission to write system settings. If it is
            // missing, that settings screen opens at this app's page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (action.contains("homebutton.intent.action.BRIGHT_UP") ||
                        action.contains("homebutton.intent.action.BRIGHT_DOWN") ||
                        action.contains("homebutton.intent.action.ROTATE"))
                    if (!Settings.System.canWrite(getActivity())) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

            // Mute needs notification policy access, and its settings screen opens when access is
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (action.contains("homebutton.intent.action.MUTE")) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) getActivity().getApplicationContext().getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                    if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                }

            // From Android 12 the Bluetooth toggle requests BLUETOOTH_CONNECT with code 113, after
            // the same 200 ms pause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                if ((action.contains("homebutton.intent.action.BT_TOGGLE")) &&
                        (ColorUtils.checkSelfPermission(getActivity(),
                                Manifest.permission.BLUETOOTH_CONNECT) !=
                                PackageManager.PERMISSION_GRANTED)) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    ColorUtils.requestPermissions(113, getActivity(),
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT});
                }

            // Screen-off actions and the two screen-off keys ask for device admin while it is
            // inactive. With pref_root set the dialog appears only while pref_fingerprint is off;
            // without root it always appears.
            if (action.contains("homebutton.intent.action.SCREEN_OFF") || key.equals("pref_lockscreen_off") || key.equals("pref_homescreen_off")) {
                try {
                    if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)) {
                        if (PrefUtils.getBoolean("pref_root")) {
                            if (!PrefUtils.getBoolean("pref_fingerprint")) {
                                showDeviceAdminDialog();
                            }
                        } else {
                            showDeviceAdminDialog();
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }

            // Reached for every string-valued change that gets through the checks above, so
            // receivers learn that the mapping changed.
            BroadcastHelper hb = BroadcastHelper.getInstance(getActivity().getApplicationContext());
            hb.sendBroadcast(updateIntent);
        } catch (final Exception ignored) {
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause.
        prefs.registerOnSharedPreferenceChangeListener(this);
        try {
            // The key code extra is required, since populateKeyPreferences parses it.
            populateKeyPreferences(getActivity().getIntent().getStringExtra("flar2.homebutton.KEYCODE"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole screen on each call, because removeAll first clears rows from earlier
     * calls. Defaults are written only for keys not yet stored, so existing choices survive.
     * keyCode must parse as an int.
     */
    public final void populateKeyPreferences(String keyCode) {

        PreferenceScreen custom = (PreferenceScreen) findPreference("custom_screen");
        custom.removeAll();

        PreferenceCategory infoCategory = new PreferenceCategory(getActivity());
        // keyCodeToString gives the constant name; for "4" it returns "KEYCODE_BACK", which is
        // shown as "BACK".
        String keyCodeRaw = KeyEvent.keyCodeToString(Integer.parseInt(keyCode)).replace("KEYCODE_", "");
        infoCategory.setTitle(keyCodeRaw);
        custom.addPreference(infoCategory);

        TwoStatePreference box;
        String enabledKey;
        // The two branches differ only in the widget: a switch from Lollipop on, a checkbox
        // before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            box = new SwitchPreference(getActivity());
            enabledKey = keyCode + "_enabled";
            box.setKey(enabledKey);
            if (!PrefUtils.prefs().contains(enabledKey)) {
                PrefUtils.putBoolean(enabledKey, false);
            }
        } else {
            box = new CheckBoxPreference(getActivity());
            enabledKey = keyCode + "_enabled";
            box.setKey(enabledKey);
            if (!PrefUtils.prefs().contains(enabledKey)) {
                PrefUtils.putBoolean(enabledKey, false);
            }
        }
        box.setTitle(R.string.customize);
        box.setChecked(PrefUtils.getBoolean(enabledKey));
        custom.addPreference(box);

        String singleTapKey = keyCode + "_single_tap";
        AppPickerPref singleTapPref = new AppPickerPref(getActivity(), null, singleTapKey);
        singleTapPref.setKey(singleTapKey);
        SharedPreferences storedPrefs = PrefUtils.prefs();
        if (!storedPrefs.contains(singleTapKey)) {
            // A new row starts with the DEFAULT action intent URI.
            PrefUtils.putString(singleTapKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;" + "end");
        }
        singleTapPref.setTitle(getString(R.string.single_tap));
        // The picker dialog uses the row title as its own title.
        singleTapPref.setDialogTitle(singleTapPref.getTitle());
        custom.addPreference(singleTapPref);

        String doubleTapKey = keyCode + "_double_tap";
        AppPickerPref doubleTapPref = new AppPickerPref(getActivity(), null, doubleTapKey);
        doubleTapPref.setKey(doubleTapKey);
        if (!storedPrefs.contains(doubleTapKey)) {
            PrefUtils.putString(doubleTapKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;" + "end");
        }
        doubleTapPref.setTitle(getString(R.string.double_tap));
        doubleTapPref.setDialogTitle(doubleTapPref.getTitle());
        custom.addPreference(doubleTapPref);

        String longPressKey = keyCode + "_long_press";
        AppPickerPref longPressPref = new AppPickerPref(getActivity(), null, longPressKey);
        longPressPref.setKey(longPressKey);
        if (!storedPrefs.contains(longPressKey)) {
            PrefUtils.putString(longPressKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;" + "end");
        }
        longPressPref.setTitle(getString(R.string.long_press));
        longPressPref.setDialogTitle(longPressPref.getTitle());
        custom.addPreference(longPressPref);

        // The Options header appears when a row may follow it: the vibration row needs a vibrator,
        // and the _zello row needs Lollipop.
        if (ButtonPrefActivity.isVibratorAvailable() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PreferenceCategory infoCategory2 = new PreferenceCategory(getActivity());
            infoCategory2.setTitle(getString(R.string.options));
            custom.addPreference(infoCategory2);
        }

        if (ButtonPrefActivity.isVibratorAvailable()) {
            SeekBarPreference seekBarPreference = new SeekBarPreference(getActivity(), null);
            String vibrateKey = keyCode + "_vibrate";
            seekBarPreference.setKey(vibrateKey);
            if (!storedPrefs.contains(vibrateKey)) {
                // Vibration strength defaults to 0.
                PrefUtils.putInt(vibrateKey, 0);
            }
            seekBarPreference.setProgress(PrefUtils.getInt(vibrateKey));
            seekBarPreference.setLabel(getString(R.string.vibration));
            custom.addPreference(seekBarPreference);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Preference zelloPref = new SwitchPreference(getActivity(), null);
            String zelloKey = keyCode + "_zello";
            zelloPref.setKey(zelloKey);
            if (!storedPrefs.contains(zelloKey)) {
                PrefUtils.putBoolean(zelloKey, false);
            }
            zelloPref.setTitle(R.string.zello_ptt);
            zelloPref.setSummary(getString(R.string.zello_custom_ptt_summary));
            custom.addPreference(zelloPref);
        }

        // The initial enabled state mirrors the customize switch; later flips are handled in
        // onSharedPreferenceChanged.
        if (PrefUtils.getBoolean(keyCode + "_enabled")) {
            singleTapPref.setEnabled(true);
            doubleTapPref.setEnabled(true);
            longPressPref.setEnabled(true);
        } else {
            singleTapPref.setEnabled(false);
            doubleTapPref.setEnabled(false);
            longPressPref.setEnabled(false);
        }

        try {
            // Looks up the row just added, if there is one, and sets its label and progress again.
            SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference(keyCode + "_vibrate");
            if (seekBarPreference != null) {
                seekBarPreference.setLabel(getActivity().getString(R.string.vibration));
                seekBarPreference.setProgress(PrefUtils.getInt(keyCode + "_vibrate"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            SwitchPreference zelloPref = (SwitchPreference) findPreference(keyCode + "_zello");
            if (zelloPref != null) {
                // The title gains the pro label while isPro is true.
                zelloPref.setTitle((isPro) ?
                        getActivity().getString(R.string.zello_ptt) + " " + getActivity().getString(R.string.pro_label) : getActivity().getString(R.string.zello_ptt));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored through setDialog, so onPause and the activity's onDestroy can dismiss it. Yes hands
     * off to AdminClickListener with this fragment, and No does nothing.
     */
    public final void showDeviceAdminDialog() {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round);
        builder.setTitle(getActivity().getString(R.string.enable_device_admin));
        builder.setCancelable(false);
        builder.setMessage(getActivity().getString(R.string.enable_device_admin_msg));
        builder.setNegativeButton(getString(R.string.no), new NoOpClickListener());
        builder.setPositiveButton(getActivity().getString(R.string.yes), new AdminClickListener(ButtonPrefFragment.this));
        ButtonPrefActivity.setDialog(builder.create());
        ButtonPrefActivity.getDialog().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of a legacy shortcut pick, handled only while a callback is waiting.
        if (requestCode == 1028 && shortcutCallback != null) {
            if (resultCode == Activity.RESULT_OK) {
                Intent.ShortcutIconResource shortcutIconResource =
                        data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                Bitmap bitmap = null;
                // Loads the icon named by the shortcut's resource from that resource's own
                // package; if the package is unknown, the bitmap extra is used instead.
                if (shortcutIconResource != null) {
                    try {
                        Context c = getActivity().createPackageContext(shortcutIconResource.packageName,
                                Context.CONTEXT_IGNORE_SECURITY);
                        Resources res = c.getResources();

                        int id =
                                res.getIdentifier(shortcutIconResource.resourceName, "drawable",
                                        shortcutIconResource.packageName);
                        bitmap = BitmapFactory.decodeResource(res, id);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                // The bitmap extra is also used when no resource was given or the resource decoded
                // to nothing.
                if (bitmap == null) {
                    bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                }

                // On RESULT_OK the callback gets the shortcut intent, name and icon; any other
                // result calls onCancel.
                shortcutCallback.onShortcutReceived(
                        (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT),
                        data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), bitmap);
            } else shortcutCallback.onCancel();
        }

        // When request 122 does not return RESULT_OK, a permission-denied dialog appears whose Try
        // again goes to DialogClickListener with this fragment.
        if (requestCode == 122)
            if (resultCode != Activity.RESULT_OK) {
                final AlertDialog.Builder builder;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
                else if (PrefUtils.getBoolean("pref_contrast"))
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_contrast);
                else if (PrefUtils.getInt("pref_color") == 4)
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_aqua);
                else if (PrefUtils.getInt("pref_color") == 5)
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_orange);
                else if (PrefUtils.getInt("pref_color") == 6)
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round_pink);
                else
                    builder = new AlertDialog.Builder(getActivity(), R.style.dialog_round);
                builder.setTitle(getActivity().getString(R.string.permission_denied));
                builder.setCancelable(false);
                builder.setMessage(getActivity().getString(R.string.no_lock_permission));
                builder.setNegativeButton(getString(R.string.cancel), new NoOpClickListener());
                builder.setPositiveButton(getActivity().getString(R.string.try_again), new DialogClickListener(this));
                ButtonPrefActivity.setDialog(builder.create());
                ButtonPrefActivity.getDialog().show();
            }
    }
}
