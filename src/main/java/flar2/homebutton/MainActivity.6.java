package flar2.homebutton;

import app.ActivityCallback;
import app.AdminReceiver;
import app.AppContext;
import app.BaseActivity;
import app.BroadcastHelper;
import app.ClickListener;
import app.ColorUtils;
import app.DialogBuilder;
import app.HomeButtonListener;
import app.PrefUtils;
import app.RootUtils;
import app.SetupActivity;
import app.SetupType;
import app.ShortcutPickerActivity;
import app.SupportActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static TextView titleView;
    public static WeakReference activityRef;
    public static boolean isHtc;
    public static boolean isSamsung;
    public static AlertDialog currentDialog;
    public static Snackbar pendingSnackbar;
    public static WeakReference mainActivityRef;
    // changelog text shown in the what's new dialog
    public static String whatsNewText;
    public static MenuItem menuItem;
    public static SettingsFragment settingsFragment;
    public ImageView iconView;
    public BroadcastReceiver screenOffReceiver = null;
    //Samsung buttons
    public BroadcastReceiver samsungReceiver = null;
    public BroadcastReceiver snoozeReceiver = null;

    public final ClickListener clickListener = new HomeButtonListener(this);

    /**
     * The inner task holds an implicit reference to the activity until it finishes.
     * WeakRootCheckTask holds only a weak reference.
     */
    public class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

        public RootCheckTask() {
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        @Override
        public void onPostExecute(Boolean rootChecked) {
            // The root result is saved before the broadcast, so listeners of screenoffChanged read
            // the updated preference.
            PrefUtils.saveBoolean("pref_root", rootChecked);
            // screenoffChanged is broadcast only when root is available. Any failure in sending is
            // ignored, so the UI refresh below always runs.
            if (rootChecked) {
                try {
                    BroadcastHelper.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception e) {

                }
            }
            refreshMainActivity(MainActivity.this);
        }
    }

    /**
     * This task is static and holds the activity only weakly, so a finished activity can be
     * collected while the root check is still running.
     */
    public static class WeakRootCheckTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<MainActivity> activityRef;

        public WeakRootCheckTask(Activity context) {
            this.activityRef = new WeakReference<MainActivity>((MainActivity) context);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        @Override
        public void onPostExecute(Boolean rootChecked) {
            PrefUtils.saveBoolean("pref_root", rootChecked);
            if (rootChecked) {
                try {
                    // If the activity has been collected, get() returns null. The resulting
                    // exception is swallowed, and null is then handed to reloadSettings.
                    BroadcastHelper.getInstance(activityRef.get().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception e) {

                }
            }
            reloadSettings(activityRef.get());
        }
    }

    public void showProDialog() {
        try {
            DialogBuilder builder = new DialogBuilder(this);
            builder.icon = ColorUtils.getDrawable(this, R.drawable.ic_key);
            if (PrefUtils.getBoolean("pref_contrast")) {
                builder.headerColor = R.color.grey;
            } else {
                builder.headerColor = R.color.colorPrimary;
            }
            builder.description = "\n" + getString(R.string.pro_dialog_msg) + "\n";
            builder.title = getString(R.string.unlock_title);
            builder.negativeText = getString(R.string.no_thanks);
            builder.onNegative = (view, dialog) -> dismissDialogView(view, dialog);
            builder.positiveText = getString(R.string.unlock);
            builder.onPositive = (view, dialog) -> openPurchaseScreen(view, dialog);
            builder.show();
        } catch (Exception e) {
            //activity dead
        }
    }

    public final void openPurchaseScreen(View view, Dialog dialog) {
        try {
            Intent intent = new Intent((Context) mainActivityRef.get(), ShortcutPickerActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            //activity dead
        }
    }

    @Override
    public void onProDialogRequested() {
        showProDialog();
    }

    public void showResetDialog(Context context) {
        AlertDialog.Builder builder;
        // Below API 21 the builder receives an explicit theme resource; newer versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        String msg = getString(R.string.action_reset);
        // The trailing spaces pad the short message, which widens the dialog's text area.
        msg += "?        ";
        builder.setMessage(msg);

        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dismissCurrentDialog(dialog, which));
        builder.setPositiveButton(context.getString(R.string.okay), (dialog, which) -> onResetConfirmed(dialog, which));

        // The dialog is kept in currentDialog so that feedback can dismiss it. If show fails, the
        // reference is cleared so it does not point at a dialog that was never shown.
        currentDialog = builder.create();
        try {
            currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }
    }

    public final void onResetConfirmed(DialogInterface dialog, int which) {
        resetApp();
    }

    public void showVibrationDialog() {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(this, R.plurals.dialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            // The default wording names the generic vibration setting. Samsung and HTC devices get
            // their own setting name, and Samsung takes precedence when both flags are set.
            String msg = getString(R.string.vib_dialog_msg) + " \"" + getString(R.string.vib_setting) + "\"";
            if (isSamsung) {
                msg = getString(R.string.vib_dialog_msg) + " \"" + getString(R.string.samsung_vib_setting) + "\"";
            } else if (isHtc) {
                msg = getString(R.string.vib_dialog_msg) + " \"" + getString(R.string.htc_vib_setting) + "\"";
            }
            builder.setMessage("\n" + msg + "\n");
            builder.setNegativeButton(getString(R.string.no_show), (dialog, which) -> disableVibrateDialog(dialog, which));
            // A null listener on the neutral button just closes the dialog.
            builder.setNeutralButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.settings), (dialog, which) -> openSoundSettings(dialog, which));
            currentDialog = builder.create();
            currentDialog.show();
        } catch (Exception e) {
            //activity dead
        }
    }

    public final void openSoundSettings(DialogInterface dialog, int which) {
        try {
            // If no activity handles the sound settings intent, startActivity throws, and a "not
            // available" toast is shown instead.
            startActivity(new Intent("android.settings.SOUND_SETTINGS"));
        } catch (Exception e) {
            try {
                Toast.makeText(getApplicationContext(), getString(R.string.not_available), Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {

            }
        }
    }

    /**
     * The warning icon is inflated without a parent because it becomes the menu item's action
     * view. This requires menuItem to be set, which happens once the options menu exists;
     * otherwise the exception is swallowed.
     */
    public final void showWarningIcon() {
        try {
            iconView = (ImageView) ((LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.actionbar_warning, null);

            Animation rotation = AnimationUtils.loadAnimation((Context) mainActivityRef.get(), R.anim.pulse);
            iconView.startAnimation(rotation);
            menuItem.setVisible(true);
            menuItem.setActionView(iconView);
            iconView.setOnClickListener(this::onWarningIconClicked);
        } catch (Exception e) {

        }

    }

    public final void onWarningIconClicked(View v2) {
        try {
            // Tapping the icon resets the disabled counter before opening the dialog, so the
            // warning starts from zero next time. It then stops the pulse and hides the menu item.
            PrefUtils.putInt("pref_acc_disabled_count", 0);
            showServiceKilledDialog((Context) mainActivityRef.get());
            iconView.clearAnimation();
            iconView = null;
            menuItem.setActionView(null);
            menuItem.setVisible(false);
        } catch (NullPointerException e) {

        }
    }

    public final void showWarningIconWithLog() {
        try {
        iconView = (ImageView) ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.actionbar_warning, null);

        Animation rotation = AnimationUtils.loadAnimation((Context) mainActivityRef.get(), R.anim.pulse);
        iconView.startAnimation(rotation);
        menuItem.setVisible(true);
        menuItem.setActionView(iconView);
        iconView.setOnClickListener(this::onWarningIconTapped);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onWarningIconTapped(View v2) {
        try {
            PrefUtils.putInt("pref_acc_disabled_count", 0);
            showServiceKilledDialog((Context) mainActivityRef.get());
            iconView.clearAnimation();
            iconView = null;
            menuItem.setActionView(null);
            menuItem.setVisible(false);
        } catch (NullPointerException e) {

        }
    }

    public final void registerSamsungReceiver() {
        IntentFilter filter = new IntentFilter("flar2.homebutton.SAMSUNG_LIGHT_RECEIVED");
        filter.addAction("flar2.homebutton.SAMSUNG_VIB_RECEIVED");
        filter.addAction("samsungbuttonsChanged");
        samsungReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("flar2.homebutton.SAMSUNG_LIGHT_RECEIVED")) {
                    // The color is stored as received, so a missing extra stores null.
                    String color = intent.getStringExtra("light");
                    PrefUtils.putString("pref_light_selection", color);
                }
                if (action.equals("flar2.homebutton.SAMSUNG_VIB_RECEIVED")) {
                    // The vibration flag defaults to true when the extra is missing.
                    boolean vib = intent.getBooleanExtra("vib", true);
                    PrefUtils.putBoolean("pref_samsung_vibrate2", vib);
                }
                if (action.equals("samsungbuttonsChanged")) {
                    try {
                        // Looking up the package info serves as an installed check.
                        // NameNotFoundException means the companion app is absent, and the
                        // preference and pending notification are cleared to match.
                        MainActivity.this.getPackageManager().getPackageInfo("flar2.samsungbuttons", PackageManager.GET_ACTIVITIES);
                        setNotificationPending(true);
                        PrefUtils.putBoolean("pref_samsungbuttons", true);
                    } catch (PackageManager.NameNotFoundException e) {
                        //app not installed
                        setNotificationPending(false);
                        PrefUtils.putBoolean("pref_samsungbuttons", false);
                    }
                }
            }
        };

        // Registered as not exported, so only broadcasts from inside this app update the light and
        // vibration preferences.
        ContextCompat.registerReceiver(this, samsungReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    @Override
    public void onPermissionCheck() {
        if (Build.VERSION.SDK_INT >= 23) {
            showDndDialog();
        }
    }

    @Override
    public void onSettingChanged(String action, String extra) {
        showIntentDialog(action, extra);
    }

    public final void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter("screenoffNoServerMsg");
        filter.addAction("edgeScreenoffNoServerMsg");
        filter.addAction("bixby_keyeventd_changed");
        filter.addAction("noroot_server_disabled");
        filter.addAction("edge_keyeventd_changed");
        filter.addAction("enable_fp_options");
        screenOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Below API 21 an ADB logcat dialog is shown; otherwise the setup screen opens.
                // The setup type extra chooses the screen: 0 here, 1 for the edge message and 2
                // when the no-root server is disabled.
                if (action.equals("screenoffNoServerMsg")) {
                    if (Build.VERSION.SDK_INT < 21) {
                        showAdbLogcatDialog((Context) getContextRef().get());

                    } else {
                        Intent intent1 = new Intent((Context) getContextRef().get(), SetupActivity.class);
                        SetupType setupType = SetupType.ACTIVE_EDGE;
                        intent1.putExtra("EXTRA_SETUP_TYPE", 0);
                        try {
                            startActivity(intent1);
                        } catch (Exception e) {

                        }
                    }
                    // The preference is cleared even when the setup screen fails to start, so the
                    // stored state does not claim a feature that has no server behind it.
                    PrefUtils.putBoolean("pref_bixby_enabled", false);
                    try {
                        getSwitchPreference().setChecked(false);
                    } catch (Exception e) {

                    }
                }
                if (action.equals("enable_fp_options")) {
                    settingsFragment.refreshSafely();
                }
                if (action.equals("noroot_server_disabled")) {
                    PrefUtils.putBoolean("pref_screenoff_noroot", false);
                    try {
                        ((SwitchPreference) getBixbyActivityRef().get()).setChecked(false);
                        if (Build.VERSION.SDK_INT < 21) {
                            showAdbKeyeventDialog((Context) getContextRef().get());
                        } else {
                            // Setup is prepared before the setup activity starts, so the screen
                            // opens with its state already in place.
                            RootUtils.prepareSetup((Context) getContextRef().get(), true);
                            Intent intent1 = new Intent((Context) getContextRef().get(), SetupActivity.class);
                            SetupType setupType = SetupType.ACTIVE_EDGE;
                            intent1.putExtra("EXTRA_SETUP_TYPE", 2);
                            startActivity(intent1);
                        }
                    } catch (Exception e) {

                    }
                }
                // The edge server message turns off the edge, motion, assist and wg preferences
                // together. Each switch is unchecked in its own try, so a preference screen that
                // is already gone does not stop the other preferences from being cleared.
                if (action.equals("edgeScreenoffNoServerMsg")) {
                    if (Build.VERSION.SDK_INT < 21) {
                        showAdbLogcatDialog((Context) getContextRef().get());

                    } else {
                        Intent intent1 = new Intent((Context) getContextRef().get(), SetupActivity.class);
                        SetupType setupType = SetupType.ACTIVE_EDGE;
                        intent1.putExtra("EXTRA_SETUP_TYPE", 1);
                        try {
                            startActivity(intent1);
                        } catch (Exception e) {

                        }
                    }
                    PrefUtils.putBoolean("pref_edge_enabled", false);
                    try {
                        ((SwitchPreference) getActivityRef2().get()).setChecked(false);
                    } catch (Exception e) {

                    }

                    PrefUtils.putBoolean("pref_motion_enabled", false);
                    try {
                        ((SwitchPreference) getSecondaryRef().get()).setChecked(false);
                    } catch (Exception e) {

                    }
                    PrefUtils.putBoolean("pref_assist_enabled", false);
                    try {
                        ((SwitchPreference) getActivityRef().get()).setChecked(false);
                    } catch (Exception e) {

                    }
                    PrefUtils.putBoolean("pref_wg_enabled", false);
                    try {
                        ((SwitchPreference) getCameraActivityRef().get()).setChecked(false);
                    } catch (Exception e) {

                    }
                }

            }
        };
        // This receiver goes through the app's BroadcastHelper instead of the activity context.
        // The screenoffChanged broadcast sent by the root check tasks uses the same helper.
        BroadcastHelper.getInstance(getApplicationContext()).registerReceiver(screenOffReceiver, filter);
    }

    public void feedback(View view) {
        try {

            // currentDialog is dismissed first. If no dialog has been stored, the
            // NullPointerException skips opening the support screen.
            currentDialog.dismiss();
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }

    }

    public final void registerSnoozeReceiver() {
        IntentFilter filter = new IntentFilter("BM_ACTION_TOGGLE_SNOOZE");
        filter.addAction("BM_ACTION_SNOOZE");
        filter.addAction("BM_ACTION_UNSNOOZE");
        filter.addAction("npr");
        snoozeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("BM_ACTION_TOGGLE_SNOOZE")) {
                    if (PrefUtils.getBoolean("pref_temp_disable")) {
                        // A new paused snackbar is built only when none is stored or the stored
                        // one is not reporting itself shown, so repeated toggle broadcasts do not
                        // stack snackbars.
                        if (getPendingSnackbar() == null || !getPendingSnackbar().L()) {
                            Snackbar mSnackbar = AppContext.makeSnackbar(findViewById(R.attr.content_main), R.string.service_paused);
                            // The snackbar action sends the toggle broadcast back to this package,
                            // which re-enters this receiver and dismisses or re-shows the snackbar
                            // based on the stored preference.
                            mSnackbar.p0(this::toggleSnooze);
                            setLastSnackbar(mSnackbar);
                            getPendingSnackbar().Y();
                        }
                    } else {
                        // When the pause preference is off, an already visible snackbar is
                        // dismissed. Nothing happens when there is none.
                        if (getPendingSnackbar() != null && getPendingSnackbar().L()) {
                            getPendingSnackbar().y(3);
                        }
                    }
                    // Each snooze action returns after handling, so one broadcast never falls
                    // through into a later action branch.
                    return;
                }
                if (action.equals("BM_ACTION_SNOOZE")) {
                    if (getPendingSnackbar() == null || !getPendingSnackbar().L()) {
                        Snackbar mSnackbar = AppContext.makeSnackbar(findViewById(R.attr.content_main), R.string.service_paused);
                        mSnackbar.p0(this::snooze);
                        setLastSnackbar(mSnackbar);
                        getPendingSnackbar().Y();
                    }
                    return;
                }
                if (action.equals("BM_ACTION_UNSNOOZE")) {
                    if (getPendingSnackbar() != null && getPendingSnackbar().L()) {
                        getPendingSnackbar().y(3);
                    }
                    return;
                }
                if (action.equals("npr")) {
                    resetSettings();
                }

            }

            public final void toggleSnooze(View view) {
                Intent intent = new Intent("BM_ACTION_TOGGLE_SNOOZE");
                // The package is limited to this app so that the not-exported receiver registered
                // below can get its own broadcast.
                intent.setPackage("flar2.homebutton");
                sendBroadcast(intent);
            }

            public final void snooze(View view) {
                // This sends the toggle action, not BM_ACTION_UNSNOOZE, so the outcome depends on
                // the pause preference when the broadcast arrives.
                Intent intent = new Intent("BM_ACTION_TOGGLE_SNOOZE");
                intent.setPackage("flar2.homebutton");
                sendBroadcast(intent);
            }
        };

        // RECEIVER_NOT_EXPORTED keeps other apps from sending these snooze actions to this
        // receiver.
        ContextCompat.registerReceiver(this, snoozeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void uninstallApp() {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(this, AdminReceiver.class);
            // device admin has to be removed before the app can be uninstalled
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
            }
            Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
            // The package URI targets this app, so the uninstall prompt is for itself.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    @Override
    public native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public native void onCreate(Bundle savedInstanceState);

    @Override
    public native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public native void onDestroy();

    @Override
    public native void onNewIntent(Intent intent);

    @Override
    public native boolean onOptionsItemSelected(MenuItem item);

    @Override
    public native void onPause();

    @Override
    public native boolean onPrepareOptionsMenu(Menu menu);

    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override
    public native void onResume();

    public final void showWhatsNewDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        View view = ((MainActivity) mainActivityRef.get()).getLayoutInflater()
                .inflate(R.layout.dialog_whatsnew, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.attr.changelog_whatsnew)).setText(whatsNewText);
        builder.setPositiveButton(getString(R.string.okay), null);
        Dialog dialog = builder.create();
        dialog.show();
        // Dialog width is 90% of the screen width; on a 1080-pixel-wide screen that is 1080 * 90 /
        // 100 = 972 pixels. Multiplying before dividing keeps integer math from truncating the
        // percentage to zero.
        int width = ((MainActivity) mainActivityRef.get()).getResources().getDisplayMetrics().widthPixels * 90 / 100;
        // narrower dialog in landscape and on tablets
        int dialogWidth = ((MainActivity) mainActivityRef.get()).getResources().getConfiguration().orientation == 2
                || ((MainActivity) mainActivityRef.get()).getResources().getBoolean(R.bool.isTablet)
                ? ((MainActivity) mainActivityRef.get()).getResources().getDisplayMetrics().widthPixels * 66 / 100 : width;
        try {
            // The dialog is shown before its window is sized, because the layout set here applies
            // to a window that already exists. The -2 height is WRAP_CONTENT, so only the width is
            // forced.
            dialog.getWindow().setLayout(dialogWidth, -2);
        } catch (NullPointerException e) {

        }
    }

}
