package flar2.homebutton;

import app.ActionCallbacks.ClickListener;
import app.ActionCallbacks.ViewAction;
import app.ActionCallbacks.VoidAction;
import app.ActivityCallback;
import app.BaseActivity;
import app.BatteryOptionListener;
import app.ColorUtils;
import app.DeviceUtils;
import app.HomeButtonListener;
import app.PermissionUtils;
import app.PrefUtils;
import app.SupportActivity;

import flar2.homebutton.colorPicker.ColorPickerHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.lang.ref.WeakReference;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static ImageView iconView2;
    public static TextView statusText;
    public static Toolbar mainToolbar;
    public static SwitchPreference switchPreference;
    public static WeakReference mainActivityRef;
    public static WeakReference settingsRef;
    public static WeakReference bixbyActivityRef;
    public static WeakReference permissionActivityRef;
    public static WeakReference cameraActivityRef;
    public static WeakReference activityRef;
    public static WeakReference settingsFragmentRef;
    public static boolean accessibilityEnabled;
    public static boolean isUpdating;
    public static boolean root;
    public static boolean adbDialogShown;
    public static boolean ratingShown;
    public static boolean assistFlag;
    public static boolean backupShown;
    public static boolean colorPickerShown;
    public static boolean contrastFlag;
    public static boolean bixbyWarningShown;
    public static boolean bixbyEnabled;
    public static boolean samsungPageEnabled;
    public static AlertDialog currentDialog;
    public static AlertDialog installDialog;
    public static Snackbar currentSnackbar;
    public static Snackbar snackbar;
    public static WeakReference activityRef4;
    public static String lastText;
    public static MenuItem menuItem;
    public static SettingsFragment settingsFragment;
    public static boolean restartNeeded;
    public static boolean shizukuPermissionDenied;
    public static boolean bixbyDialogShown;
    public static boolean permissionRequested;
    public ColorPickerHelper colorPicker;
    public ImageView headerImage;
    public boolean accessibilityChecked = false;
    public BroadcastReceiver packageReceiver = null;
    public BroadcastReceiver samsungReceiver = null;
    public BroadcastReceiver bixbyReceiver = null;
    /**
     * The listener receives this activity while it is still being constructed, so it must not use
     * activity state before onCreate.
     */
    public final ClickListener clickListener = new HomeButtonListener(this);
    public final ViewAction viewAction;
    public final VoidAction voidAction;

    public MainActivity() {
        viewAction = () -> onViewAction();
        voidAction = () -> onVoidAction();
    }

    public static void setSnackbar(Snackbar snackbar) {
        MainActivity.snackbar = snackbar;
    }

    /**
     * The rating dialog is stored in currentDialog so that the button callback can find the
     * RatingBar inside it.
     */
    public static void showRatingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.dialog_rating);
        builder.setPositiveButton(context.getString(R.string.okay), (dialog, which) -> onRatingConfirmed(context, dialog, which));
        currentDialog = builder.create();

        currentDialog.show();

    }

    public static void setActivityRef(WeakReference reference) {
        activityRef = reference;
    }

    public static void showRatingFeedbackDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rating_feedback);
        builder.setPositiveButton(context.getString(R.string.okay), (dialog, which) -> openSupport(context, dialog, which));
        builder.setNegativeButton(context.getString(R.string.no_thanks), null);
        currentDialog = builder.create();
        currentDialog.show();
    }

    public static boolean accessRestoreFromFile(Context context, File file) {
        return restoreFromFile(context, file);
    }

    public static void requestCallPermission(Activity activity, DialogInterface dialog, int which) {
        try {
            PermissionUtils.requestPermissions(111, activity, new String[]{"android.permission.CALL_PHONE"});
        } catch (Exception ex) {
        }
    }

    public static void showRatingPlayStoreDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rating_playstore);
        builder.setPositiveButton(context.getString(R.string.okay), (dialog, which) -> openPlayStore(context, dialog, which));
        builder.setNegativeButton(context.getString(R.string.no_thanks), null);
        currentDialog = builder.create();
        currentDialog.show();
    }

    public static boolean accessRestoreFromUri(Context context, Uri uri) {
        return restoreFromUri(context, uri);
    }

    public static void onRatingConfirmed(Context context, DialogInterface dialog, int which) {
        try {
            // currentDialog still points at the rating dialog while its button callback runs; a
            // feedback or Play Store dialog replaces currentDialog only after the rating has been
            // read. A rating below 4 (for example 3.5) leads to the feedback dialog, and 4 or more
            // leads to the Play Store dialog. Any failure here, such as a null RatingBar, is
            // swallowed and nothing further is shown.
            if (((RatingBar) currentDialog.findViewById(R.attr.stars)).getRating() < 4)
                showRatingFeedbackDialog(context);
            else
                showRatingPlayStoreDialog(context);
            // This dismisses the rating dialog after the next dialog has been shown, so the user
            // never sees an empty gap between the two.
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }

    public static void showSettingsFragment(MainActivity activity) {
        try {
            // From API 24 the fragment is committed with commitAllowingStateLoss, so a call after
            // the activity's state has been saved does not throw. On older versions a plain commit
            // is used, and it can throw in that case, which leads to the fallback below.
            if (Build.VERSION.SDK_INT >= 24) {
                activity.getFragmentManager().beginTransaction()
                        .replace(R.attr.content_main, SettingsFragment.newInstance()).commitAllowingStateLoss();
            } else {
                activity.getFragmentManager().beginTransaction()
                        .replace(R.attr.content_main, SettingsFragment.newInstance()).commit();
            }
        } catch (Exception ex) {
            // If the fragment could not be swapped in, the activity is relaunched with its own
            // intent. If that also fails, it is recreated in place. A failure of that last step is
            // ignored.
            ex.printStackTrace();
            // fall back to restarting the activity, then to recreating it
            try {
                Intent intent = activity.getIntent();
                activity.finish();
                activity.startActivity(intent);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                try {
                    activity.recreate();
                } catch (Exception ex3) {
                }
            }
        }
    }

    public static boolean accessIsSupportedKeyCode(int keyCode) {
        return isSupportedKeyCode(keyCode);
    }

    public static void openSupport(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(context, SupportActivity.class);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void accessResetState() {
        resetState();
    }

    public static void openPlayStore(Context context, DialogInterface dialog, int which) {
        try {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=flar2.homebutton"));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
        }
    }

    public static String accessBackupToFile(Context context, File file) {
        return backupToFile(context, file);
    }

    public static void openAdbLogcatInfo(Context context, DialogInterface dialog, int which) {
        try {
            context.startActivity(DeviceUtils.hasActiveEdge()
                    ? new Intent("android.intent.action.VIEW",
                    Uri.parse("https://docs.example/button-mapper/remap-active-edge-on-the-pixel-2-or-pixel-2-xl/"))
                    : new Intent("android.intent.action.VIEW",
                    Uri.parse("https://docs.example/button-mapper/remap-the-bixby-button/")));
        } catch (Exception ex) {
        }
    }

    public static void clearRootPref() {
        try {
            PrefUtils.setBooleanPref("pref_root", false);
        } catch (Exception ex) {
        }
    }

    public static String accessBackupToUri(Context context, Uri uri) {
        return backupToUri(context, uri);
    }

    public static void openKeycodeInfo(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://docs.example/button-mapper/custom-keycodes/"));
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void accessResetSettings() {
        resetSettings();
    }

    public static void openScreenOffInfo(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://docs.example/button-mapper/screenoff-noroot/"));
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void accessShowSettingsFragment(MainActivity activity) {
        showSettingsFragment(activity);
    }

    public static void onAccessibilityOkay(Context context, DialogInterface dialog, int which) {
        try {
            DeviceUtils.openAccessibilitySettings(context);
        } catch (Exception ex) {
        }
    }

    public static void accessOnFileSelected(Context context, Uri uri) {
        onFileSelected(context, uri);
    }

    public static void onAccessibilitySnackbarClick(Context context, View v) {
        showAccessibilityDialog(context);
    }

    public static void accessShowMessage(Context context, String message) {
        showMessage(context, message);
    }

    public static void onAccessibilityCancel(Context context, DialogInterface dialog, int which) {
        try {
            // Cancelling the accessibility prompt only re-checks the service state. With elevated
            // access the same dialog is shown again, so the user is asked until the service is on.
            // Without elevated access a snackbar is shown instead, and tapping it reopens the
            // dialog.
            if (!isServiceEnabled(context)) {
                accessibilityEnabled = false;
                if (DeviceUtils.hasElevatedAccess(context)) {
                    showAccessibilityDialog(context);
                } else if (currentSnackbar == null || !currentSnackbar.L()) {
                    // This relies on activityRef4 still holding a live MainActivity. If the
                    // reference has been cleared, the exception is swallowed and no snackbar
                    // appears.
                    currentSnackbar = ColorUtils.makeSnackbar(((MainActivity) activityRef4.get()).findViewById(R.attr.content_main), R.string.accessibility_msg);
                    currentSnackbar.p0(v -> onAccessibilitySnackbarClick(context, v));
                    currentSnackbar.Y();
                }
            } else {
                accessibilityEnabled = true;
            }
        } catch (Exception ex) {
        }
    }

    public static void accessHeaderClick(MainActivity activity, View view) {
        activity.onHeaderClick(view);
    }

    public static void onAccessibilityMoreInfo(Context context, DialogInterface dialog, int which) {
        try {
            showPrivacyDialog(context);
        } catch (Exception ex) {
        }
    }

    public static void showAdbLogcatDialog(Context context) {
        // The ADB helper dialogs are never shown below API 21; these methods return silently
        // there.
        if (Build.VERSION.SDK_INT < 21)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.adb_title));
        // Above API 30 the script path shown to the user is under /sdcard/Android/data; at or
        // below it, the path is under /data/data. The same split is used by the keycode and
        // keyevent dialogs.
        if (Build.VERSION.SDK_INT > 30) {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /sdcard/Android/data/flar2.homebutton/logcat.sh\n\n");
        } else {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /data/data/flar2.homebutton/logcat.sh\n\n");
        }
        builder.setPositiveButton(context.getString(R.string.okay), null);
        builder.setNeutralButton(R.string.more_info, (dialog, which) -> openAdbLogcatInfo(context, dialog, which));

        currentDialog = builder.create();

        try {
            // A failed show, for example when the window token is no longer valid, clears
            // currentDialog. Other code that reads currentDialog then sees null instead of a
            // dialog that was never shown.
            if (!currentDialog.isShowing())
                currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            currentDialog = null;
        }
    }

    public static void showBixbyRestartDialog(Activity activity) {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < 21) {
                // Below API 21 an explicit theme resource is passed to the builder. From 21 on the
                // builder uses the activity's default dialog theme.
                builder = new AlertDialog.Builder(activity, R.plurals.dialog);
            } else {
                builder = new AlertDialog.Builder(activity);
            }

            builder.setMessage("\n" + activity.getString(R.string.bixby_restart_msg) + "\n");
            builder.setPositiveButton(activity.getString(R.string.okay), (dialog, which) -> restartAssistant(activity, dialog, which));
            builder.setCancelable(false);

            currentDialog = builder.create();

            currentDialog.show();

        } catch (Exception ex) {
            // If the restart dialog could not be built or shown, assist_restart is cleared so the
            // prompt is not left pending.
            PrefUtils.saveBooleanPref("assist_restart", false);
        }
    }

    public static void onBackupClick(Activity activity, View view) {
        // Precondition: currentDialog must be the backup/restore dialog that holds this button. If
        // currentDialog is null, the dismiss throws before any backup starts.
        currentDialog.dismiss();
        // With elevated access the backup runs on the thread pool with a single null Uri argument.
        // Without it, the user picks a destination document through createBackupDocument.
        if (DeviceUtils.hasElevatedAccess(activity)) {
            AsyncTask task = new BackupTask(activity);
            Uri[] nothing = {null};
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nothing);
        } else createBackupDocument(activity);
    }

    public static void showAdbKeycodeDialog(Context context) {
        if (Build.VERSION.SDK_INT < 21)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.adb_keycode_server_title));
        if (Build.VERSION.SDK_INT > 30) {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /sdcard/Android/data/flar2.homebutton/keycode.sh\n\n");
        } else {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /data/data/flar2.homebutton/keycode.sh\n\n");
        }
        builder.setPositiveButton(context.getString(R.string.okay), null);
        builder.setNeutralButton(R.string.more_info, (dialog, which) -> openKeycodeInfo(context, dialog, which));

        currentDialog = builder.create();

        try {
            if (!currentDialog.isShowing())
                currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            currentDialog = null;
        }
    }

    public static void accessColorSelected(MainActivity activity, int first, int second) {
        activity.onColorSelected(first, second);
    }

    public static void accessRequestIgnoreBatteryOptimizations(String packageName, Context context, DialogInterface dialog, int which) {
        requestIgnoreBatteryOptimizations(packageName, context, dialog, which);
    }

    public static boolean isSamsungPageEnabled(Activity activity) {
        try {
            // A missing package counts as enabled, so devices without this package are treated the
            // same as ones where it is enabled.
            return activity.getPackageManager().getApplicationInfo("com.samsung.android.app.spage", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void onRestoreClick(Activity activity, View view) {
        currentDialog.dismiss();
        if (DeviceUtils.hasElevatedAccess(activity)) {
            AsyncTask task = new RestoreTask(activity);
            Uri[] nothing = {null};
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nothing);
        } else {
            // Without elevated access the restore file is chosen through a chooser for any MIME
            // type. The result comes back with request code 120. If no activity can handle the
            // intent, nothing happens.
            Intent fileIntent = new Intent().setType("*/*").setAction("android.intent.action.GET_CONTENT");
            try {
                activity.startActivityForResult(Intent.createChooser(fileIntent, activity.getString(R.string.select_file)), 120);
            } catch (Exception ex) {
            }
        }
    }

    public static void showAdbKeyeventDialog(Context context) {
        if (Build.VERSION.SDK_INT < 21)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.adb_server_title));
        if (Build.VERSION.SDK_INT > 30) {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /sdcard/Android/data/flar2.homebutton/keyevent.sh\n\n");
        } else {
            builder.setMessage("\n" + context.getString(R.string.adb_message2) + "\n\nadb shell sh /data/data/flar2.homebutton/keyevent.sh\n\n");
        }
        builder.setPositiveButton(context.getString(R.string.okay), null);
        builder.setNeutralButton(R.string.more_info, (dialog, which) -> openScreenOffInfo(context, dialog, which));


        currentDialog = builder.create();
        try {
            if (!currentDialog.isShowing())
                currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            currentDialog = null;
        }
    }

    public static void showBixbyDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage("\n" + activity.getString(R.string.bixby_msg) + "\n");
        builder.setPositiveButton(activity.getString(R.string.okay), (dialog, which) -> hideBixbyWarning(dialog, which));
        builder.setCancelable(false);

        currentDialog = builder.create();

        try {
            currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }
    }

    public static void requestIgnoreBatteryOptimizations(String packageName, Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void showAccessibilityDialog(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.accessibility_title));
        String message = "\n" + context.getString(R.string.accessibility_dialog_new) + "\n";
        if (DeviceUtils.hasElevatedAccess(context)) {
            message = message + "\n" + context.getString(R.string.accessibility_dialog_extra) + "\n";
        }
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.okay), (dialog, which) -> onAccessibilityOkay(context, dialog, which));
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> onAccessibilityCancel(context, dialog, which));
        builder.setNeutralButton(context.getString(R.string.more_info), (dialog, which) -> onAccessibilityMoreInfo(context, dialog, which));

        currentDialog = builder.create();

        try {
            if (!currentDialog.isShowing())
                currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }
    }

    public static void showBixbyMessageDialog(Activity activity) {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(activity, R.plurals.dialog);
            } else {
                builder = new AlertDialog.Builder(activity);
            }

            // The extra warning text is appended only when the package is enabled and the Bixby
            // switch is not reported as disabled.
            if (isSamsungPageEnabled(activity) && !DeviceUtils.isBixbySwitchDisabled(activity)) {
                builder.setMessage("\n" + activity.getString(R.string.bixby_restart_msg) + "\n\n" + activity.getString(R.string.bixby_msg) + "\n");
            } else {
                builder.setMessage("\n" + activity.getString(R.string.bixby_restart_msg) + "\n");
            }
            builder.setPositiveButton(activity.getString(R.string.okay), (dialog, which) -> restartAfterBixbyChange(activity, dialog, which));
            builder.setCancelable(false);

            currentDialog = builder.create();

            currentDialog.show();

        } catch (Exception ex) {
            // If the dialog fails, bixby_restart is cleared so the restart prompt does not keep
            // returning.
            PrefUtils.saveBooleanPref("bixby_restart", false);
        }
    }

    public static void openPowerManagerSettings(Context context, DialogInterface dialog, int which) {
        try {
            // Only the first intent in powerManagerIntents that resolves is launched. If none
            // resolve, the call does nothing. The flag 65536 is PackageManager.MATCH_DEFAULT_ONLY.
            for (Intent intent : DeviceUtils.powerManagerIntents) {
                if (context.getPackageManager().resolveActivity(intent, 65536) != null) {
                    context.startActivity(intent);
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void showBackupRestoreDialog(Activity activity) {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(activity, R.plurals.dialog);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(activity.getString(R.string.backup_restore));

            // The layout inflation and every size calculation below go through activityRef4, not
            // the activity that was passed in. A cleared reference aborts the whole dialog
            // silently, because the exception is caught.
            View view = ((MainActivity) activityRef4.get()).getLayoutInflater().inflate(R.layout.backup_restore, null);
            builder.setView(view);


            LinearLayout backupbutton = view.findViewById(R.attr.backup);
            backupbutton.setOnClickListener(v -> onBackupClick(activity, v));
            LinearLayout restorebutton = view.findViewById(R.attr.restore);
            restorebutton.setOnClickListener(v -> onRestoreClick(activity, v));

            builder.setPositiveButton(activity.getString(R.string.cancel), null);

            currentDialog = builder.create();

            // The dialog must be shown before its window layout is set. The size is applied to the
            // window the dialog creates when it is shown.
            currentDialog.show();

            // The width is 80% of the screen in portrait on phones. It drops to 56% in landscape
            // or on tablets. For example, on a 1080 px wide portrait phone the width is 864 px,
            // and on a 2000 px landscape screen it is 1120 px.
            int width = (((MainActivity) activityRef4.get()).getResources().getDisplayMetrics().widthPixels * 80 / 100);

            if (((MainActivity) activityRef4.get()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = (((MainActivity) activityRef4.get()).getResources().getDisplayMetrics().widthPixels * 56 / 100);
            } else if (((MainActivity) activityRef4.get()).getResources().getBoolean(R.bool.isTablet)) {
                width = (((MainActivity) activityRef4.get()).getResources().getDisplayMetrics().widthPixels * 56 / 100);
            }

            currentDialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        } catch (Exception ex) {
        }
    }

    public static void accessCheckServiceState(MainActivity activity) {
        activity.checkServiceState();
    }

    private void showBluetoothPermissionDenied(Activity activity) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            // The builder uses this activity as its context, while the retry button acts on the
            // activity that was passed in.
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.try_again), (dialog, which) -> requestBluetoothPermission(activity, dialog, which));
        builder.create().show();
    }

    public static void hideSamsungDialog(DialogInterface dialog, int which) {
        try {
            PrefUtils.setBooleanPref("pref_samsung_hide_dialog", true);
        } catch (Exception ex) {
        }
    }

    public static void showServiceKilledDialog(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle(R.string.service_killed);
        builder.setMessage("\n" + context.getString(R.string.service_killed_msg) + "\n");
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        String packageName = context.getPackageName();
        // When the app is not yet exempt from battery optimizations, the button asks for the
        // exemption. Otherwise the button opens a vendor power manager page, and only if one
        // resolves. With no match there is no positive button at all.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            builder.setPositiveButton(context.getString(R.string.check_settings),
                    new BatteryOptionListener(context, packageName));
        } else {
            // The loop does not stop at the first match. Each matching intent sets the positive
            // button again, and the button always calls openPowerManagerSettings, which itself
            // launches the first intent that resolves.
            for (Intent intent : DeviceUtils.powerManagerIntents) {
                if (context.getPackageManager().resolveActivity(intent, 65536) != null) {
                    builder.setPositiveButton(context.getString(R.string.check_settings),
                            (dialog, which) -> openPowerManagerSettings(context, dialog, which));
                }
            }
        }
        builder.setNegativeButton(context.getString(R.string.cancel), null);

        currentDialog = builder.create();

        try {
            if (!currentDialog.isShowing())
                currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }
    }

    public static void accessRefreshViews(MainActivity activity) {
        activity.refreshViews();
    }

    private void showStoragePermissionDenied(Activity activity) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.try_again), (dialog, which) -> requestStoragePermission(activity, dialog, which));
        builder.create().show();
    }

    public static void dismissInstallDialog(DialogInterface dialog, int which) {
        try {
            // If installDialog is null or already gone, the failure is ignored.
            installDialog.dismiss();
        } catch (Exception ex) {
        }
    }

}
