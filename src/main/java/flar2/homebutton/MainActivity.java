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
import app.PrefUtils;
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
import android.os.Vibrator;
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
import app.AppContext;
import app.ActionCallbacks.ShizukuServiceProxy;
import android.database.Cursor;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ServiceController;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.util.ArrayList;
import app.RootUtils;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import java.util.Iterator;
import java.util.Random;
import app.ActionCallbacks;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.widget.Toast;
import app.DialogBuilder;
import app.SetupType;
import android.app.admin.DevicePolicyManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.core.content.ContextCompat;
import android.preference.PreferenceFragment;
import app.LocalSocketProbe;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyCharacterMap;
import flar2.homebutton.utils.SeekBarPreference;
import java.text.DecimalFormat;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.TypedArray;
import util.ArgUtils;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import flar2.homebutton.adapters.AppPickerPref;
import app.AdbSetupActivity;
import app.StartActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.ApplicationInfo;
import android.app.ProgressDialog;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Hosts the settings screen. The static fields carry state shared between the activity, its
 * fragment and the root task.
 */
/**
 * Base activity for the settings screen. Root state is checked in the background, and one
 * preference fragment reacts to every settings change.
 */
public class MainActivity extends BaseActivity implements ActivityCallback {

    public static ImageView iconView2;
    public static TextView statusText;
    public static Toolbar mainToolbar;

    public static SwitchPreference switchPreference;

    /**
     * These are weak references, so holding an activity here does not keep it alive after it is
     * destroyed. Callers must handle a cleared reference.
     */
    public static WeakReference mainActivityRef;
    public static WeakReference settingsRef;
    public static WeakReference bixbyActivityRef;
    public static WeakReference permissionActivityRef;
    public static WeakReference cameraActivityRef;

    public static WeakReference activityRef;
    public static WeakReference settingsFragmentRef;

    public static boolean isUpdating;
    public static boolean root;
    public static boolean adbDialogShown;
    public static boolean ratingShown;
    public static boolean assistFlag;
    public static boolean backupShown;
    public static boolean colorPickerShown = false, accessibilityEnabled = false;
    public static boolean contrastFlag;
    public static boolean bixbyWarningShown;
    public static boolean bixbyEnabled;
    public static boolean samsungPageEnabled;
    public static AlertDialog currentDialog = null;

    public static AlertDialog installDialog;
    public static Snackbar currentSnackbar = null;

    public static Snackbar snackbar;

    /**
     * These static fields are shared by every MainActivity and SettingsFragment. The weak
     * references let the activity and preference be collected, so callers must expect get() to
     * return null.
     */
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
    //Samsung buttons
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
        voidAction = () -> onShizukuUnavailable();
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
        return isBackupForDevice(context, file);
    }

    public static void requestCallPermission(Activity activity, DialogInterface dialog, int which) {
        try {
            ColorUtils.requestPermissions(111, activity, new String[]{"android.permission.CALL_PHONE"});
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
        return isBackupForDeviceUri(context, uri);
    }

    public static void onRatingConfirmed(Context context, DialogInterface dialog, int which) {
        try {
            // currentDialog still points at the rating dialog while its button callback runs; a
            // feedback or Play Store dialog replaces currentDialog only after the rating has been
            // read. A rating below 4 (for example 3.5) leads to the feedback dialog, and 4 or more
            // leads to the Play Store dialog. Any failure here, such as a null RatingBar, is
            // swallowed and nothing further is shown.
            if (((RatingBar) currentDialog.findViewById(R.id.stars)).getRating() < 4)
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
                        .replace(R.id.content_main, SettingsFragment.getInstance()).commitAllowingStateLoss();
            } else {
                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.content_main, SettingsFragment.getInstance()).commit();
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
        return isShizukuGranted(keyCode);
    }

    public static void openSupport(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(context, FeedbackActivity.class);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void accessResetState() {
        clearProductCache();
    }

    public static void openPlayStore(Context context, DialogInterface dialog, int which) {
        try {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=flar2.homebutton"));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
        }
    }

    public static String accessBackupToFile(Context context, File file) {
        return importPreferences(context, file);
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
            PrefUtils.putBoolean("pref_root", false);
        } catch (Exception ex) {
        }
    }

    public static String accessBackupToUri(Context context, Uri uri) {
        return importPreferencesFromUri(context, uri);
    }

    public static void openKeycodeInfo(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://docs.example/button-mapper/custom-keycodes/"));
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void accessResetSettings() {
        resetDefaultPreferences();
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
        showSaveResultSnackbar(context, uri);
    }

    public static void onAccessibilitySnackbarClick(Context context, View v) {
        showAccessibilityDialog(context);
    }

    public static void accessShowMessage(Context context, String message) {
        showRestoreResult(context, message);
    }

    public static void onAccessibilityCancel(Context context, DialogInterface dialog, int which) {
        try {
            // Cancelling the accessibility prompt only re-checks the service state. With elevated
            // access the same dialog is shown again, so the user is asked until the service is on.
            // Without elevated access a snackbar is shown instead, and tapping it reopens the
            // dialog.
            if (!isServiceEnabled(context)) {
                accessibilityEnabled = false;
                if (DeviceUtils.isTv(context)) {
                    showAccessibilityDialog(context);
                } else if (currentSnackbar == null || !currentSnackbar.isShown()) {
                    // This relies on activityRef4 still holding a live MainActivity. If the
                    // reference has been cleared, the exception is swallowed and no snackbar
                    // appears.
                    currentSnackbar = Snackbar.make(((MainActivity) activityRef4.get()).findViewById(R.id.content_main), R.string.accessibility_msg, Snackbar.LENGTH_INDEFINITE);
                    currentSnackbar.setAction(R.string.okay, v -> onAccessibilitySnackbarClick(context, v));
                    currentSnackbar.show();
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
                builder = new AlertDialog.Builder(activity, R.style.dialog);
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
            PrefUtils.putBoolean("assist_restart", false);
        }
    }

    public static void onBackupClick(Activity activity, View view) {
        // Precondition: currentDialog must be the backup/restore dialog that holds this button. If
        // currentDialog is null, the dismiss throws before any backup starts.
        currentDialog.dismiss();
        // With elevated access the backup runs on the thread pool with a single null Uri argument.
        // Without it, the user picks a destination document through createBackupDocument.
        if (DeviceUtils.isTv(activity)) {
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
        if (DeviceUtils.isTv(activity)) {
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
            builder = new AlertDialog.Builder(context, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.accessibility_title));
        String message = "\n" + context.getString(R.string.accessibility_dialog_new) + "\n";
        if (DeviceUtils.isTv(context)) {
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
                builder = new AlertDialog.Builder(activity, R.style.dialog);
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
            PrefUtils.putBoolean("bixby_restart", false);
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
                builder = new AlertDialog.Builder(activity, R.style.dialog);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(activity.getString(R.string.backup_restore));

            // The layout inflation and every size calculation below go through activityRef4, not
            // the activity that was passed in. A cleared reference aborts the whole dialog
            // silently, because the exception is caught.
            View view = ((MainActivity) activityRef4.get()).getLayoutInflater().inflate(R.layout.backup_restore, null);
            builder.setView(view);


            LinearLayout backupbutton = view.findViewById(R.id.backup);
            backupbutton.setOnClickListener(v -> onBackupClick(activity, v));
            LinearLayout restorebutton = view.findViewById(R.id.restore);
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
            builder = new AlertDialog.Builder(this, R.style.dialog);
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
            PrefUtils.putBoolean("pref_samsung_hide_dialog", true);
        } catch (Exception ex) {
        }
    }

    public static void showServiceKilledDialog(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.style.dialog);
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
            builder = new AlertDialog.Builder(this, R.style.dialog);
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
    public ImageView iconView;
    public static WeakReference hostActivityRef;


    public static WeakReference getActivityRef() {
        return mainActivityRef;
    }

    public static WeakReference getHostRef() {
        return hostActivityRef;
    }

    public static boolean isFlag() {
        return accessibilityEnabled;
    }

    /**
     * This is the allowlist used by openBackupStream. Any name not in this set makes resolveClass
     * throw, which aborts the whole readObject call.
     */
    private static final Set<String> BACKUP_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
            "java.lang.String", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Double"));

    /**
     * Every class read from a backup stream must appear in BACKUP_CLASSES, or the read fails with
     * InvalidClassException. Number is listed because a serialized Integer, Long, Float or Double
     * also carries the descriptor of its superclass Number. A new value type stored in backups has
     * to be added here before it can be restored.
     */
    private static ObjectInputStream openBackupStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!BACKUP_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                }
                return super.resolveClass(desc);
            }

            // Dynamic proxy classes are always rejected, whatever interfaces they name, so a
            // backup can only hold the plain map, set, string and number types in the allowlist.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in backup");
            }
        };
    }


    /**
     * The field order here, read top to bottom, is label, package, component, data, two extras and
     * the checkbox. Each view is laid out BELOW the previous one by id, so the ids must stay
     * distinct.
     */
    private void showIntentDialog(String prefKey, String intentUri) {
        AlertDialog.Builder builder;
        // Below API 21 the builder gets an explicit theme resource. From API 21 on, the default
        // dialog theme is used.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.enter_intent));
        EditText label = new EditText(this);
        label.setHint(R.string.action);
        label.setId(9876);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = 56;
        labelParams.rightMargin = 56;

        EditText pkgField = new EditText(this);
        pkgField.setHint(R.string.package_optional);
        pkgField.setId(9877);
        RelativeLayout.LayoutParams pkgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pkgParams.leftMargin = 56;
        pkgParams.rightMargin = 56;
        pkgParams.addRule(RelativeLayout.BELOW, label.getId());

        EditText compField = new EditText(this);
        compField.setHint(R.string.component_optional);
        compField.setId(98772);
        RelativeLayout.LayoutParams compParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        compParams.leftMargin = 56;
        compParams.rightMargin = 56;
        compParams.addRule(RelativeLayout.BELOW, pkgField.getId());

        EditText dataField = new EditText(this);
        dataField.setHint(R.string.data_optional);
        dataField.setId(98771);
        RelativeLayout.LayoutParams dataParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataParams.leftMargin = 56;
        dataParams.rightMargin = 56;
        dataParams.addRule(RelativeLayout.BELOW, compField.getId());

        EditText extraField1 = new EditText(this);
        extraField1.setHint(R.string.key_value);
        extraField1.setId(9878);
        RelativeLayout.LayoutParams extra1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extra1Params.leftMargin = 56;
        extra1Params.rightMargin = 56;
        extra1Params.addRule(RelativeLayout.BELOW, dataField.getId());

        EditText extraField2 = new EditText(this);
        extraField2.setHint(R.string.key_value);
        extraField2.setId(9879);
        RelativeLayout.LayoutParams extra2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extra2Params.leftMargin = 56;
        extra2Params.rightMargin = 56;
        extra2Params.addRule(RelativeLayout.BELOW, extraField1.getId());

        CheckBox box = new CheckBox(this);
        box.setText(R.string.start_as_activity);
        box.setChecked(false);
        box.setId(9880);
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.leftMargin = 56;
        boxParams.rightMargin = 56;
        boxParams.addRule(RelativeLayout.BELOW, extraField2.getId());

        // An existing URI for this key takes precedence. Only when none is passed is the last
        // saved custom intent used as a prefill. A URI that fails to parse leaves the fields
        // empty.
        if (intentUri != null) {
            try {
                Intent intent = Intent.parseUri(intentUri, 0);
                if (intent != null) {
                    label.setText(intent.getStringExtra("prefLabel"));
                    pkgField.setText(intent.getStringExtra("prefPackage"));
                    dataField.setText(intent.getStringExtra("prefData"));
                    compField.setText(intent.getStringExtra("prefComp"));
                    extraField1.setText(intent.getStringExtra("prefExtra"));
                    extraField2.setText(intent.getStringExtra("prefExtra2"));
                    // Reading the boolean extra is wrapped separately, so a malformed value only
                    // leaves the box unchecked instead of dropping the other prefilled fields.
                    try {
                        box.setChecked(intent.getBooleanExtra("prefActivity", false));
                    } catch (Exception ignored) {

                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (PrefUtils.prefs().contains("pref_last_intent")) {
            try {
                Intent lastIntent = Intent.parseUri(PrefUtils.getString("pref_last_intent"), 0);
                if (lastIntent != null) {
                    label.setText(lastIntent.getStringExtra("prefLabel"));
                    pkgField.setText(lastIntent.getStringExtra("prefPackage"));
                    dataField.setText(lastIntent.getStringExtra("prefData"));
                    compField.setText(lastIntent.getStringExtra("prefComp"));
                    extraField1.setText(lastIntent.getStringExtra("prefExtra"));
                    extraField2.setText(lastIntent.getStringExtra("prefExtra2"));
                    try {
                        box.setChecked(lastIntent.getBooleanExtra("prefActivity", false));
                    } catch (Exception ignored) {

                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        ScrollView scrollView = new ScrollView(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        scrollView.addView(relativeLayout);
        relativeLayout.addView(label, labelParams);
        relativeLayout.addView(pkgField, pkgParams);
        relativeLayout.addView(compField, compParams);
        relativeLayout.addView(dataField, dataParams);
        relativeLayout.addView(extraField1, extra1Params);
        relativeLayout.addView(extraField2, extra2Params);
        relativeLayout.addView(box, boxParams);
        builder.setView(scrollView);
        builder.setNegativeButton(R.string.cancel, null);
        // The key is captured for the positive-button lambda. saveCustomIntent stores the result
        // under this key.
        final String str = prefKey;
        builder.setPositiveButton(R.string.okay, (dialog, which) -> {
            saveCustomIntent(label, pkgField, dataField, compField, extraField1, extraField2, str, box, dialog, which);
        });
        currentDialog = builder.create();
        // The soft keyboard is forced open when the dialog appears.
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        currentDialog.show();
    }

    /**
     * Builds the same intent URI twice. One copy is stored under the caller's key and the other
     * under pref_last_intent, which prefills the next new dialog. Any exception is swallowed, so a
     * failure part-way leaves whichever writes already ran.
     */
    public static void saveCustomIntent(EditText label, EditText pkgField, EditText dataField,
                                        EditText compField, EditText extraField1, EditText extraField2,
                                        String str, CheckBox box, DialogInterface dialog, int which) {
        try {
            String labelStr = Uri.encode(label.getText().toString());
            Editable pkgEdit = pkgField.getText();
            String pkgStr = "";
            if (pkgEdit != null) {
                pkgStr = Uri.encode(pkgEdit.toString());
            }
            Editable compEdit = compField.getText();
            String compStr = "";
            if (compEdit != null) {
                compStr = Uri.encode(compEdit.toString());
            }
            Editable dataEdit = dataField.getText();
            String dataStr = "";
            if (dataEdit != null) {
                dataStr = Uri.encode(dataEdit.toString());
            }
            // Every field is escaped, the two key=value extras with URLEncoder, so characters
            // such as ';' and '=' stay inside a single S. field of the "#Intent;...;end" string.
            // For example, "a=b" is stored as "a%3Db".
            Editable extra1Edit = extraField1.getText();
            String extra1Str = "";
            if (extra1Edit != null) {
                extra1Str = URLEncoder.encode(extra1Edit.toString(), "UTF-8");
            }
            Editable extra2Edit = extraField2.getText();
            String extra2Str = "";
            if (extra2Edit != null) {
                extra2Str = URLEncoder.encode(extra2Edit.toString(), "UTF-8");
            }
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append("#Intent;action=");
            uriBuilder.append("homebutton.intent.action.CUSTOM_INTENT");
            uriBuilder.append(";");
            uriBuilder.append("S.prefLabel=").append(labelStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefPackage=").append(pkgStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefData=").append(dataStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefComp=").append(compStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefExtra=").append(extra1Str);
            uriBuilder.append(";");
            uriBuilder.append("S.prefExtra2=").append(extra2Str);
            uriBuilder.append(";");
            // The checkbox state is stored as a boolean extra. showIntentDialog reads it back with
            // getBooleanExtra under the same name.
            uriBuilder.append("B.prefActivity=").append(box.isChecked());
            uriBuilder.append(";");
            // Every saved custom intent gets mode 0 and the "ic_intent" icon name, whatever the
            // user typed.
            uriBuilder.append("i.mode=0");
            uriBuilder.append(";");
            uriBuilder.append("S.iconResName=").append("ic_intent");
            uriBuilder.append(";");
            uriBuilder.append("end");
            PrefUtils.putString(str, uriBuilder.toString());
            uriBuilder = new StringBuilder();
            uriBuilder.append("#Intent;action=");
            uriBuilder.append("homebutton.intent.action.CUSTOM_INTENT");
            uriBuilder.append(";");
            uriBuilder.append("S.prefLabel=").append(labelStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefPackage=").append(pkgStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefData=").append(dataStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefComp=").append(compStr);
            uriBuilder.append(";");
            uriBuilder.append("S.prefExtra=").append(extra1Str);
            uriBuilder.append(";");
            uriBuilder.append("S.prefExtra2=").append(extra2Str);
            uriBuilder.append(";");
            uriBuilder.append("B.prefActivity=").append(box.isChecked());
            uriBuilder.append(";");
            uriBuilder.append("i.mode=0");
            uriBuilder.append(";");
            uriBuilder.append("S.iconResName=").append("ic_intent");
            uriBuilder.append(";");
            uriBuilder.append("end");
            PrefUtils.putString("pref_last_intent", uriBuilder.toString());
        } catch (Exception e) {

        }
    }

    private void showKeycodeDialog(String prefKey, String intentUri) {
        try {
            AlertDialog.Builder builder;

            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(this, R.style.dialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getString(R.string.enter_keycode));


            final EditText keyCodeEditText = new EditText(this);
            RelativeLayout container = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 56;
            params.rightMargin = 56;
            keyCodeEditText.setLayoutParams(params);
            container.addView(keyCodeEditText);
            builder.setView(container);

            // The stored label is expected to end with the key code after its last space. For
            // example, "Keycode 24" prefills "24". A label with no space makes substring(-1)
            // throw, and the outer catch then dismisses any showing dialog.
            if (intentUri != null) {
                try {
                    Intent lastIntent = null;
                    lastIntent = Intent.parseUri(intentUri, 0);
                    if (lastIntent != null) {
                        String lastCode = lastIntent.getStringExtra("prefLabel");
                        String keyCode = lastCode.substring(lastCode.lastIndexOf(' ')).trim();
                        keyCodeEditText.setText(keyCode);
                    }


                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            } else {
                // The prefill comes from pref_last_code2. The legacy variant below uses
                // pref_last_code, so the two dialogs remember separate values.
                if (PrefUtils.prefs().contains("pref_last_code2")) {
                    String lastCode = PrefUtils.getString("pref_last_code2");
                    keyCodeEditText.setText(lastCode);
                }
            }

            keyCodeEditText.setSelectAllOnFocus(true);
            // Only digits can be entered, so a confirmed value is always a numeric string, or
            // empty.
            keyCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // With a hardware keyboard, the link message is left out and Enter (IME_ACTION_DONE)
            // confirms through the editor listener. Without one, the soft keyboard is forced
            // visible and the key code list link is shown.
            if (DeviceUtils.hasHardwareKeyboard(this))
            {

            } else {
                SpannableString message = new SpannableString(
                        "\n" + getString(R.string.list_keycodes) +
                                "\n" + "https://docs.example/android-key-codes/" + "\n");
                Linkify.addLinks(message, Linkify.ALL);
                builder.setMessage(message);
            }
            builder.setNegativeButton(R.string.cancel, null);



            builder.setPositiveButton(R.string.okay, (dialog, which) -> {
                confirmCustomKey2(keyCodeEditText, prefKey, dialog, which);
            });
            currentDialog = builder.create();
            if (DeviceUtils.hasHardwareKeyboard(this))
            {
                keyCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                keyCodeEditText.setOnEditorActionListener((view, action, event) -> onCustomKey2Editor(keyCodeEditText, prefKey, view, action, event));
            } else {

                currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            // Focus is requested once the dialog is shown, so the select-all-on-focus setting set
            // earlier takes effect on the prefilled code.
            currentDialog.setOnShowListener(dialog -> focusEditText(keyCodeEditText, dialog));

            currentDialog.show();
            container.requestFocus();
            TextView message = currentDialog.findViewById(android.R.id.message);
            // The message view is made clickable so the linkified key code list URL opens when
            // tapped.
            message.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
    }


    public static void focusEditText(EditText editText, DialogInterface dialog) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }


    /**
     * This matches showKeycodeDialog, except that the saved value comes from pref_last_code and
     * the confirm handlers are confirmCustomKey and onCustomKeyEditor.
     */
    private void showKeycodeDialogLegacy(String prefKey, String intentUri) {
        try {
            AlertDialog.Builder builder;

            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(this, R.style.dialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getString(R.string.enter_keycode));


            final EditText keyCodeEditText = new EditText(this);
            RelativeLayout container = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 56;
            params.rightMargin = 56;
            keyCodeEditText.setLayoutParams(params);
            container.addView(keyCodeEditText);
            builder.setView(container);
            keyCodeEditText.setSelectAllOnFocus(true);



            if (intentUri != null) {
                try {
                    Intent lastIntent = null;
                    lastIntent = Intent.parseUri(intentUri, 0);
                    if (lastIntent != null) {
                        String lastCode = lastIntent.getStringExtra("prefLabel");
                        String keyCode = lastCode.substring(lastCode.lastIndexOf(' ')).trim();
                        keyCodeEditText.setText(keyCode);
                    }


                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            } else {
                if (PrefUtils.prefs().contains("pref_last_code")) {
                    String lastCode = PrefUtils.getString("pref_last_code");
                    keyCodeEditText.setText(lastCode);
                }
            }
            if (DeviceUtils.hasHardwareKeyboard(this))
            {
            } else {
                SpannableString message = new SpannableString(
                        "\n" + getString(R.string.list_keycodes) +
                                "\n" + "https://docs.example/android-key-codes/" + "\n");
                Linkify.addLinks(message, Linkify.ALL);
                builder.setMessage(message);

            }
            builder.setNegativeButton(R.string.cancel, null);

            builder.setPositiveButton(R.string.okay, (dialog, which) -> confirmCustomKey(keyCodeEditText, prefKey, dialog, which));
            currentDialog = builder.create();
            if (DeviceUtils.hasHardwareKeyboard(this))
            {
                keyCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                keyCodeEditText.setOnEditorActionListener((view, action, event) -> onCustomKeyEditor(keyCodeEditText, prefKey, view, action, event));
            } else {

                currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }


            currentDialog.show();


            container.requestFocus();
            TextView message = currentDialog.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
    }


    /**
     * Not cancelable, so the dialog closes only through the positive button, which goes on to
     * request notification policy access.
     */
    private void showDndDialog() {
        String dndTitle = getString(R.string.action_mute);
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(dndTitle);
        builder.setCancelable(false);
        CharSequence[] items = {getString(R.string.dnd_block_everything), getString(R.string.dnd_allow_alarms), getString(R.string.dnd_custom)};
        // The stored option is used as the checked index into the three items: block everything,
        // allow alarms and custom. Each selection is saved immediately by saveDndOption, before OK
        // is pressed.
        int checkedItem = PrefUtils.getInt("pref_dnd_option");
        builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
            saveDndOption(dialog, which);
        });
        builder.setPositiveButton(getString(R.string.okay), (dialog, which) -> {
            requestNotificationPolicyAccess(dialog, which);
        });

        currentDialog = builder.create();
        currentDialog.show();
    }



    public static SwitchPreference getSwitchPreference() {
        return switchPreference;
    }


    public static String getLastText() {
        return lastText;
    }


    /**
     * Returns true only when the top-level object is a Map holding a "DEVICE" entry equal to
     * Build.MODEL. A null file, an unreadable file, a rejected class or a non-map root all leave
     * the result false, because every exception is caught and logged.
     */
    public static boolean isBackupForDevice(Context context, File file) {
        ObjectInputStream objectInputStream = null;
        boolean result = false;

        if (file == null) {
            return false;
        }

        try {
            objectInputStream = openBackupStream(new FileInputStream(file));
            @SuppressWarnings("unchecked")
            Map<String, Object> entries = (Map<String, Object>) objectInputStream.readObject();

            // The loop does not stop at the first match. A later entry cannot reset the result, so
            // only the presence of a matching "DEVICE" entry matters.
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (key.equals("DEVICE") && v.equals(Build.MODEL)) {
                    result = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        }
        return result;
    }


    /**
     * This works like isBackupForDevice, but reads through a content resolver descriptor. A
     * missing document or a null descriptor returns false before any stream is opened.
     */
    public static boolean isBackupForDeviceUri(Context context, Uri uri) {
        ParcelFileDescriptor pfd;
        try {
            pfd = context.getContentResolver().
                    openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            return false;
        }
        if (pfd == null) {
            return false;
        }
        ObjectInputStream objectInputStream = null;
        boolean result = false;
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            objectInputStream = openBackupStream(new FileInputStream(fd));
            @SuppressWarnings("unchecked")
            Map<String, Object> entries = (Map<String, Object>) objectInputStream.readObject();

            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (key.equals("DEVICE") && v.equals(Build.MODEL)) {
                    result = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The object stream is closed before the descriptor it was built on.
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                pfd.close();
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        }
        return result;
    }


    /**
     * A null URI shows the failure message. A URI whose path lies under the app's external files
     * directory shows a plain "saved" message. Any other URI is queried for its display name,
     * which is shown after the "saved to" text.
     */
    public static void showSaveResultSnackbar(Context context, Uri uri) {
        if (uri != null) {
            if (!uri.getPath().contains(context.getExternalFilesDir(null).getAbsolutePath())) {
                String path = "";
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                path = cursor.getString(nameIndex);
                cursor.close();
                snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main), context.getString(R.string.saved_to) + " " + path, Snackbar.LENGTH_SHORT);

            } else {
                snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main), context.getString(R.string.saved), Snackbar.LENGTH_SHORT);
            }
        } else {
            snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main), context.getString(R.string.failed), Snackbar.LENGTH_SHORT);
        }
        snackbar.show();
    }



    public static void showInstallDialog(Context context) {
        String sBtnDialog = "Button Light and Touch";
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        String title = context.getString(R.string.install) + " " + sBtnDialog;
        builder.setTitle(title);

        String msg = sBtnDialog + " " + context.getString(R.string.button_dialog_msg);

        builder.setMessage("\n" + msg + "\n");
        // The neutral button hands off to disableSamsungHideDialog, while cancel only dismisses
        // the dialog.
        builder.setNeutralButton(context.getString(R.string.no_show), (dialog, id) -> hideSamsungDialog(dialog, id));

        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dismissInstallDialog(dialog, id));

        builder.setPositiveButton(context.getString(R.string.install), (dialog, id) -> openCompanionAppStore(context, dialog, id));

        installDialog = builder.create();
        installDialog.show();
    }

    /**
     * It tries the market: scheme first. If no activity handles it, it falls back to the Play
     * Store web page, and any failure there is ignored.
     */
    public static void openCompanionAppStore(Context context, DialogInterface dialog, int id) {
        String sBtnPackage = "flar2.samsungbuttons";
        Uri marketUri = Uri.parse("market://details?id=" + sBtnPackage);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (Exception ex) {
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + sBtnPackage);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(webIntent);
            } catch (Exception ignored) {

            }
        }
    }

    public static AlertDialog getInstallDialog() {
        return installDialog;
    }

    /**
     * Returns true only when the reported permission state is PERMISSION_GRANTED. The remote
     * transaction path still returns false afterward. Any exception, including the wrapped
     * RemoteException, falls back to the stored pref_shizuku value.
     */
    public static boolean isShizukuGranted(int mode) {
        try {
            // When the library is marked unavailable, the answer is false without consulting the
            // stored preference.
            if (ActionCallbacks.unavailable) return false;
            int i = ActionCallbacks.checkSelfPermission();
            if (i == PackageManager.PERMISSION_GRANTED) return true;
            if (!ActionCallbacks.isLocal()) {
                try {
                    ShizukuServiceProxy proxy = (ShizukuServiceProxy) ActionCallbacks.requireService();
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The interface token must precede the arguments in the parcel, or the
                        // service rejects the transaction. Both parcels are recycled in finally,
                        // even when transact throws.
                        data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                        data.writeInt(mode);
                        // Raw binder transaction 15 on the Shizuku service
                        proxy.remote.transact(15, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
            return false;
        } catch (Exception e) {
            return PrefUtils.getBoolean("pref_shizuku");
        }
    }

    /**
     * Request code 119 identifies this document pick in the activity's result handling. The file
     * name embeds the current date and time in the default locale's medium-date, short-time
     * format. A missing document picker is silently ignored.
     */
    public static void createBackupDocument(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String fileName = "ButtonMapper-" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date())
                + ".bm_backup";
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            activity.startActivityForResult(intent, 119);
        } catch (Exception ignored) {

        }
    }
    public static boolean accessibilityFlag;

     private void showHttpDialog(String key, String i, String method) {
        // Build main dialog
        AlertDialog.Builder dialog;

        // Below Lollipop a resource id is passed as the dialog theme. From Lollipop on, the
        // default dialog theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        if (method.equals("GET"))
            dialog.setTitle(getString(R.string.action_http));
        else
            dialog.setTitle(getString(R.string.action_http_post));
        final EditText http_url = new EditText(this);
        http_url.setHint("URL");
        http_url.setId(9816);

        RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lparams1.leftMargin = 56;
        lparams1.rightMargin = 56;

        final EditText http_data = new EditText(this);

        final EditText http_credential = new EditText(this);
        final EditText http_auth = new EditText(this);

        RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lparams4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only POST places the data field between the URL and the credential. For GET the
        // credential is anchored straight below the URL, because the data view is never added to
        // the layout.
        if (method.equals("POST")) {
            http_data.setHint(getString(R.string.data_optional) + "\nexample:\nname=Joe Blow\nnumber=682");
            http_data.setId(9818);
            lparams2.leftMargin = 56;
            lparams2.rightMargin = 56;
            // The BELOW rules refer to the view ids set above. Those ids must be set before
            // getId() is called here, or the rule points at View.NO_ID.
            lparams2.addRule(RelativeLayout.BELOW, http_url.getId());

            http_credential.setHint(getString(R.string.credential) + "\nexample:\nuser:password");
            http_credential.setId(9819);
            lparams3.leftMargin = 56;
            lparams3.rightMargin = 56;
            lparams3.addRule(RelativeLayout.BELOW, http_data.getId());
        } else {
            http_credential.setHint(getString(R.string.credential) + "\nexample:\nuser:password");
            http_credential.setId(9819);
            lparams3.leftMargin = 56;
            lparams3.rightMargin = 56;
            lparams3.addRule(RelativeLayout.BELOW, http_url.getId());
        }

        http_auth.setHint(getString(R.string.auth_token));
        http_auth.setId(9820);
        lparams4.leftMargin = 56;
        lparams4.rightMargin = 56;
        // The auth field always sits below the credential field, whichever method is used, so the
        // credential id must always be set.
        lparams4.addRule(RelativeLayout.BELOW, http_credential.getId());

        // Split saved data to get URL, credential and auth token
        if (method.equals("GET") && (i != null)) {
            Intent intent = null;
            try {
                // A stored string that Intent.parseUri rejects leaves intent null. The fields then
                // stay blank instead of the dialog failing.
                intent = Intent.parseUri(i, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String url = intent.getStringExtra("prefUrl");
                http_url.setText(url);
                try {
                    String use = intent.getStringExtra("prefCredential");
                    http_credential.setText(use);
                    String auth = intent.getStringExtra("prefAuth");
                    http_auth.setText(auth);
                } catch (Exception ignored) {
                }
            }
        } else if (method.equals("POST") && (i != null)) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(i, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String url = intent.getStringExtra("prefUrl");
                http_url.setText(url);
                String data = intent.getStringExtra("prefData");
                http_data.setText(data);
                try {
                    String use = intent.getStringExtra("prefCredential");
                    http_credential.setText(use);
                    String auth = intent.getStringExtra("prefAuth");
                    http_auth.setText(auth);
                } catch (Exception ignored) {
                }
            }
        } else if (method.equals("GET") && PrefUtils.prefs().contains("pref_last_http_get")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(PrefUtils.getString("pref_last_http_get"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String url = intent.getStringExtra("prefUrl");
                http_url.setText(url);
                try {
                    String use = intent.getStringExtra("prefCredential");
                    http_credential.setText(use);
                    String auth = intent.getStringExtra("prefAuth");
                    http_auth.setText(auth);
                } catch (Exception ignored) {
                }

            }
        } else if (method.equals("POST") && PrefUtils.prefs().contains("pref_last_http_post")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(PrefUtils.getString("pref_last_http_post"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String url = intent.getStringExtra("prefUrl");
                http_url.setText(url);
                String data = intent.getStringExtra("prefData");
                http_data.setText(data);
                try {
                    String use = intent.getStringExtra("prefCredential");
                    http_credential.setText(use);
                    String auth = intent.getStringExtra("prefAuth");
                    http_auth.setText(auth);
                } catch (Exception ignored) {
                }

            }
        }

        ScrollView scrollView = new ScrollView(this);

        RelativeLayout layout = new RelativeLayout(this);
        scrollView.addView(layout);

        layout.addView(http_url, lparams1);
        // The data field is added only for POST. lparams2 references it only in that case.
        if (method.equals("POST"))
            layout.addView(http_data, lparams2);
        layout.addView(http_credential, lparams3);
        layout.addView(http_auth, lparams4);

        dialog.setView(scrollView);

        dialog.setNegativeButton(R.string.cancel, null);
        // The fields are captured by the lambda and read only when OK is pressed. Cancel stores
        // nothing.
        dialog.setPositiveButton(R.string.okay, (dialog1, which) -> saveHttpIntent(http_url, method, http_data, http_credential, http_auth, key, dialog1, which));

        currentDialog = dialog.create();

        // This forces the soft keyboard open when the dialog appears, so the URL can be typed
        // straight away.
        currentDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        currentDialog.show();

    }

     public static WeakReference getActivityRef2() {
        return activityRef;
    }




    /**
     * This clears the cached product and subscription data and its version, and resets the
     * restored flag. Together these force the next load to fetch fresh data instead of using the
     * cache.
     */
    public static void clearProductCache() {
        PrefUtils.putString("flar2.homebutton_preferences.products.cache.v2_6.version", "");
        PrefUtils.putString("flar2.homebutton_preferences.products.cache.v2_6", "");
        PrefUtils.putBoolean("flar2.homebutton_preferences.products.restored.v2_6", false);
        PrefUtils.putString("flar2.homebutton_preferences.subscriptions.cache.v2_6", "");
        PrefUtils.putString("flar2.homebutton_preferences.subscriptions.cache.v2_6.version", "");
    }

     public static void showAccessibilityWarning(Context context, String[] options) {
        // Build main dialog
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(context, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(context);
        dialog.setItems(options, null);
        dialog.setNeutralButton(context.getString(R.string.no_show), (dialog12, which) -> disableAccessibilityWarning(dialog12, which));
        dialog.setPositiveButton(context.getString(R.string.settings), (dialog1, which) -> openSettings(context, dialog1, which));
        currentDialog = dialog.create();
        try {
            // Showing can throw, for example when the context can no longer host a window.
            // currentDialog is then cleared so no failed dialog is kept.
            if (!PrefUtils.getBoolean("pref_disable_acc_warning"))
                currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }
    }



     public static boolean isAccessibilityFlag() {
        return accessibilityFlag;
    }

     public static void saveDndOption(DialogInterface dialog, int which) {
        PrefUtils.putInt("pref_dnd_option", which);
    }

     public static void showContrastDialog(Context context) {



        AlertDialog.Builder dialog = new AlertDialog.Builder(context);


        dialog.setView(R.layout.dialog_like);
        dialog.setPositiveButton(context.getString(R.string.okay), (dialog1, which) -> dismissDialog2(dialog1, which));
        currentDialog = dialog.create();

        currentDialog.show();

        // The background is set after show() because the dialog window is configured once it is
        // displayed. The contrast preference switches between a rounded drawable and a transparent
        // background.
        if (PrefUtils.getBoolean("pref_contrast"))
            currentDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.round_background_contrast, null));
        else
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }



     public static boolean isBixbyFlag() {
        return adbDialogShown;
    }


     public static void showBixbyRestartDialog2(Activity context) {

        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(context, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(context);

        dialog.setMessage("\n" + context.getString(R.string.bixby_restart_msg) + "\n\n");
        dialog.setPositiveButton(context.getString(R.string.okay), (dialog1, which) -> restartAfterEdgeChange(context, dialog1, which));
        // The dialog cannot be cancelled, so the OK handler, which restarts after the edge change,
        // is the only way out.
        dialog.setCancelable(false);
        currentDialog = dialog.create();
        try {
            currentDialog.show();
        } catch (Exception e) {
            currentDialog = null;
        }


    }


    private void showNoRootDialog() {

        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        dialog.setMessage("\n" + getString(R.string.noroot_msg) + "\n");
        dialog.setPositiveButton(R.string.okay, null);
        currentDialog = dialog.create();
        currentDialog.show();

    }




     public static boolean isRootFlag() {
        return permissionRequested;
    }


     /**
      * This relies on activityRef4 holding a live MainActivity. If the reference was cleared, or
      * the package lookup fails, info stays null and dereferencing it throws.
      */
     public static long getInstallTime() {
        PackageInfo info = null;
        try {
            info = ((MainActivity) activityRef4.get()).getPackageManager().getPackageInfo(((MainActivity) activityRef4.get()).getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Wrapping the value in a Date and calling getTime() returns the same millisecond value as
        // firstInstallTime.
        Date installed = new Date(info.firstInstallTime);
        return installed.getTime();
    }



     public static void saveHttpIntent(EditText http_url, String method, EditText http_data, EditText http_credential,
                                       EditText http_auth, String key, DialogInterface dialog, int which) {
        // Any failure while building or storing the strings is only printed, so the dialog closes
        // with nothing saved and no message to the user.
        try {
            String url = Uri.encode(http_url.getText().toString());
            String data = "";
            // Data is read only for POST and stays empty for GET, which matches the GET dialog
            // never adding the data field to its layout.
            if (method.equals("POST")) {
                Editable editable = http_data.getText();
                if (editable != null) {
                    data = Uri.encode(editable.toString());
                }
            }
            String credential = "";
            Editable editable2 = http_credential.getText();
            if (editable2 != null) {
                credential = Uri.encode(editable2.toString());
            }
            String auth = "";
            Editable editable3 = http_auth.getText();
            if (editable3 != null) {
                auth = Uri.encode(editable3.toString());
            }
            if (method.equals("GET")) {
                // Each field was escaped above, because Intent.parseUri splits extras on ';' and
                // '=' and decodes '%' escapes.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_HTTP;S.prefUrl=" + url +
                        ";S.prefCredential=" + credential + ";S.prefAuth=" + auth + ";i.mode=0;S.iconResName=ic_http;end");
                // The same string is also stored under pref_last_http_get, so the next GET dialog
                // opened without a saved value is prefilled from this one.
                PrefUtils.putString("pref_last_http_get", "#Intent;action=homebutton.intent.action.ACTION_HTTP;S.prefUrl=" + url +
                        ";S.prefCredential=" + credential + ";S.prefAuth=" + auth + ";i.mode=0;S.iconResName=ic_http;end");

            } else if (method.equals("POST")) {
                // The POST form adds an S.prefData extra and uses the ACTION_HTTP_POST action.
                // showHttpDialog reads prefData only when method is "POST", so the action and the
                // method string must stay paired.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_HTTP_POST;S.prefUrl=" + url + ";S.prefData=" + data +
                        ";S.prefCredential=" + credential + ";S.prefAuth=" + auth + ";i.mode=0;S.iconResName=ic_http;end");
                PrefUtils.putString("pref_last_http_post", "#Intent;action=homebutton.intent.action.ACTION_HTTP_POST;S.prefUrl=" + url + ";S.prefData=" + data +
                        ";S.prefCredential=" + credential + ";S.prefAuth=" + auth + ";i.mode=0;S.iconResName=ic_http;end");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Show dialog to input URL
    private void showCommandDialog(String key, String i) {
        // Build main dialog
        AlertDialog.Builder dialog;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.enter_cmd));
        final EditText input1 = new EditText(this);
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams1.leftMargin = 56;
        lparams1.rightMargin = 56;
        input1.setLayoutParams(lparams1);
        layout.addView(input1);
        dialog.setView(layout);

        input1.setSelectAllOnFocus(true);

        // Populate field with text
        if (i != null) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(i, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String value1 = intent.getStringExtra("prefLabel");
                input1.setText(value1);
            }
        } else if (PrefUtils.prefs().contains("pref_last_url")) {
            String url = PrefUtils.getString("pref_last_url");
            input1.setText(url);
        }

        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.okay, (dialog1, which) -> saveLinkCommand(input1, key, dialog1, which));

        currentDialog = dialog.create();

        // Show keyboard
        if (!DeviceUtils.isTv(this))
            currentDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        else {
            input1.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input1.setOnEditorActionListener((v, actionId, event) -> onCommandEditorAction(input1, key, v, actionId, event));
        }

        currentDialog.show();
        // Focus is moved to the layout after the dialog is shown, so the keyboard request above
        // takes effect on a shown window.
        layout.requestFocus();

    }

     public static WeakReference getContextRef() {
        return activityRef4;
    }

     /**
      * Only an Error from ServiceController is caught here, not an Exception. In that case
      * applyProTitle runs instead.
      */
     public static void applyServiceState(boolean enable, Context context) {
        try {
            ServiceController.setEnabled(enable, context);
        }
        catch (Error e) {
            applyProTitle(context);
        }
    }

     public static void disableAccessibilityWarning(DialogInterface dialog, int which) {
        try {
            PrefUtils.putBoolean("pref_disable_acc_warning", true);
        } catch (Exception ignored) {
        }
    }

    private void showPrenougatDialog() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        dialog.setMessage("\n" + getString(R.string.prenougat_msg) + "\n");
        dialog.setPositiveButton(R.string.okay, null);
        currentDialog = dialog.create();
        currentDialog.show();
    }

     public static ImageView getIconView() {
        return iconView2;
    }

     public static void openSettings(Context context, DialogInterface dialog, int which) {
        try {
            DeviceUtils.openAccessibilitySettings(context.getApplicationContext());
        } catch (Exception ignored) {
        }
    }

     public static WeakReference getSecondaryRef() {
        return permissionActivityRef;
    }

     public static void dismissDialog2(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

     /**
      * Returns true only when the secure setting lists this package's AccessibilityMonitorService.
      * It returns false when the setting is null or reading it throws.
      */
     public static boolean isServiceEnabled(final Context context) {
        try {
            // The component name has the form "package/fully.qualified.Class", which is the format
            // used in ENABLED_ACCESSIBILITY_SERVICES.
            final String service = context.getPackageName() + "/" + HomeButtonService.class.getCanonicalName();
            ArrayList<String> appInfo = new ArrayList<>();
            appInfo.add("\nOther Accessibility Services can interfere with Button Mapper\n");
            boolean enabled = false;
            boolean bixby = false;


            // The setting is a ':'-separated list of component names, so each entry is compared on
            // its own.
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            final String enabledServicesSetting = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (enabledServicesSetting != null) {
                splitter.setString(enabledServicesSetting);

                while (splitter.hasNext()) {
                    final String component = splitter.next();
                    // The comparison ignores case, so a differently cased entry still counts as
                    // this service.
                    if (component.equalsIgnoreCase(service)) {
                        enabled = true;
                    } else if (component.contains("com.phoenixstudios.aiogestures") ||
                            component.contains("com.irishin.buttonsremapper") ||
                            component.contains("ru.sbog.keymapper") ||
                            component.contains("com.joaomgcd.autoinput") ||
                            component.contains("com.sumyapplications.button.remapper") ||
                            component.contains("com.jamworks.bxactions") ||
                            component.contains("dev.vodik7.tvquickactions")
                    ) {
                        // A match on any listed package sets a flag and does not stop the loop, so
                        // enabled can still be set by a later entry.
                        bixby = true;
                    }
                }

                // As a side effect the warning dialog is shown, after the whole list has been
                // scanned. showAccessibilityWarning skips it once the user has chosen not to show
                // it again.
                if (bixby)
                    showAccessibilityWarning(context, appInfo.toArray(new String[0]));
                return enabled;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

     public static boolean isSplitscreenFlag() {
        return ratingShown;
    }

     public static void saveLinkCommand(EditText input1, String key, DialogInterface dialog, int which) {
        try {
            String lastCommand = input1.getText().toString();
            // toString() on the Editable does not return null, so this check never blocks the
            // save.
            if (lastCommand != null) {
                // As with the HTTP strings, the text is escaped, so a ';' in the input stays in
                // prefLabel when it is read back.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + Uri.encode(lastCommand) + ";i.mode=0;S.iconResName=ic_link;end");
                // The raw text is stored separately so the dialog can be prefilled later without
                // parsing the URI.
                PrefUtils.putString("pref_last_url", lastCommand);
            }
        } catch (Exception ignored) {
        }
    }

     public static void showRestoreResult(Context context, String result) {
        // Any result other than "Success" or "Incompatible", including an unknown string, shows
        // the short failure snackbar. A null result throws.
        if (result.equals("Success")) {
            snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main),
                    context.getString(R.string.restore_msg), Snackbar.LENGTH_LONG);
        } else if (result.equals("Incompatible")) {
            snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main),
                    context.getString(R.string.restore_incompat), Snackbar.LENGTH_LONG);
        } else {
            snackbar = Snackbar.make(((Activity) context).findViewById(R.id.content_main),
                    context.getString(R.string.failed), Snackbar.LENGTH_SHORT);
        }
        snackbar.show();
    }

     public static AlertDialog getDialog() {
        return currentDialog;
    }

     /**
      * This depends on activityRef4. Any failure, including a cleared reference, is swallowed
      * silently.
      */
     public static void onRefreshClick(View view) {

        try {
            showAccessibilityDialog((Context) activityRef4.get());
        } catch (Exception ignored) {
        }
    }


     /**
      * On TV the IME Done action saves the input and closes the dialog, taking the place of the OK
      * button. It returns true only for Done, so other actions fall through to the default
      * handling.
      */
     public static boolean onCommandEditorAction(EditText input1, String key, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            try {
                String lastCommand = input1.getText().toString();
                if (lastCommand != null) {
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + Uri.encode(lastCommand) + ";i.mode=0;S.iconResName=ic_link;end");
                    PrefUtils.putString("pref_last_url", lastCommand);
                }
            } catch (Exception ignored) {
            }
            // This uses the static currentDialog, which is the dialog shown by showCommandDialog
            // unless another dialog replaced it in the meantime.
            currentDialog.dismiss();
            return true;
        }
        return false;
    }

    private void showSecureSettingsDialog() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.secure_settings));
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.secure_settings_msg));
        dialog.setPositiveButton(getString(R.string.okay), null);

        currentDialog = dialog.create();
        currentDialog.show();


    }

     public static boolean isSecureSettingsFlag() {
        return colorPickerShown;
    }


     public static void dismissDialogView(View v, Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    // Show dialog to input command
    private void showLinkInput(String key, String i) {
        // Build main dialog
        AlertDialog.Builder dialog;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.enter_cmd));
        final EditText input1 = new EditText(this);
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams1.leftMargin = 56;
        lparams1.rightMargin = 56;
        input1.setLayoutParams(lparams1);
        layout.addView(input1);
        dialog.setView(layout);

        input1.setSelectAllOnFocus(true);

        // Populate field with text
        if (i != null) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(i, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String value1 = intent.getStringExtra("prefLabel");
                input1.setText(value1);
            }
        } else if (PrefUtils.prefs().contains("pref_last_command")) {
            String value1 = PrefUtils.getString("pref_last_command");
            input1.setText(value1);
        }

        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.okay, (dialog1, which) -> saveShellCommand(input1, key, dialog1, which));

        currentDialog = dialog.create();

        // Show keyboard
        if (!DeviceUtils.isTv(this))
            currentDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        else {
            input1.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input1.setOnEditorActionListener((v, actionId, event) -> onCommandEditorAction2(input1, key, v, actionId, event));
        }

        currentDialog.show();
        layout.requestFocus();

    }

     public static boolean isContrastFlag() {
        return contrastFlag;
    }

    private void showSplitscreenDialog() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.style.dialog);
        else
            dialog = new AlertDialog.Builder(this);

        dialog.setMessage("\n" + getString(R.string.splitscreen_msg) + "\n");
        dialog.setPositiveButton(R.string.okay, null);
        currentDialog = dialog.create();
        currentDialog.show();
    }

     public static boolean isAssistFlag() {
        return assistFlag;
    }

     public static void restartAssistant(Activity context, DialogInterface dialog, int which) {
        try {
            // The restart flag is cleared first. The restart broadcast is sent only when the
            // accessibility service is enabled.
            PrefUtils.putBoolean("assist_restart", false);
            if (isServiceEnabled(context))
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
        } catch (Exception ignored) {
        }
    }
    public static WeakReference settingsActivityRef;
    public static WeakReference dialogActivityRef;
    public static WeakReference currentActivityRef;
    public static Snackbar pendingSnackbar;

    public static TextView titleView;
    public static boolean darkModeEnabled;
    public static boolean notificationPending;
    public static boolean rootAccess;

    public static native long lc(Context context);

    /**
     * Every type a serialized SharedPreferences map may contain must be listed here; adding a new
     * preference value type without listing it makes imports fail. java.lang.Number appears
     * because Integer, Long and Float descriptors carry it as their superclass.
     */
    private static final Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"));

    /**
     * Restricts deserialization to the plain collection and boxed primitive types a preferences
     * map can hold, so an imported file naming any other class fails with InvalidClassException
     * before that class is loaded or instantiated.
     */
    private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The check runs once per class descriptor in the stream, including nested ones,
                // so a map whose values hold any type outside this set rejects the whole import.
                if (!PREFERENCE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class in preferences");
                }
                return super.resolveClass(desc);
            }
        };
    }


    /**
     * Maps a theme colour to its pref_color index (blue 2, green 4, orange 5, pink 6); any other
     * colour leaves pref_color unchanged, though contrast is still turned off and the activity
     * still recreated.
     */
    public static void applyColorTheme(int themeColorPrimary) {
        int colorBlue = Color.parseColor("#00a5f2");
        int colorGreen = Color.parseColor("#3f8095");
        int colorOrange = Color.parseColor("#ff9800");
        int colorPink = Color.parseColor("#FF4081");

        PrefUtils.putBoolean("pref_contrast", false);

        if (themeColorPrimary == colorBlue) {
            PrefUtils.putInt("pref_color", 2);
        } else if (themeColorPrimary == colorGreen) {
            PrefUtils.putInt("pref_color", 4);
        } else if (themeColorPrimary == colorOrange) {
            PrefUtils.putInt("pref_color", 5);
        } else if (themeColorPrimary == colorPink) {
            PrefUtils.putInt("pref_color", 6);
        }

        // Assumes currentActivityRef has been set and still holds an Activity; otherwise the cast
        // or get result causes a crash.
        RootUtils.recreate((Activity) currentActivityRef.get());
    }

    public static void setMainActivityRef(WeakReference mainActivityRef) {
        MainActivity.mainActivityRef = mainActivityRef;
    }

    public static void updateToggle(MainActivity mainActivity, Boolean isChecked) {
        mainActivity.applyToggle(isChecked);
    }

    public static void runCheckFirstRun(MainActivity mainActivity) {
        mainActivity.handleFirstRun();
    }

    public static void scheduleDelayedTask() {
        Activity activity = (Activity) currentActivityRef.get();
        Handler handler = new Handler();
        PrefUtils.ActivityTask task = new PrefUtils.ActivityTask(activity);
        Intent[] intents = DeviceUtils.powerManagerIntents;
        // Random delay between 4 and 28 seconds
        handler.postDelayed(task, new Random().nextInt(24001) + 4000);
    }

    /**
     * Request codes 113, 114 and 123 identify which permission result comes back; keep them
     * distinct from other requests in the app.
     */
    public static void requestBluetoothPermission(Activity activity, DialogInterface dialogInterface, int i) {
        try {
            ColorUtils.requestPermissions(113, activity, new String[]{"android.permission.BLUETOOTH_CONNECT"});
        } catch (Exception e) {
            // ignore
        }
    }

    public static void requestNotificationPermission(Activity activity, DialogInterface dialogInterface, int i) {
        try {
            ColorUtils.requestPermissions(114, activity, new String[]{"android.permission.POST_NOTIFICATIONS"});
        } catch (Exception e) {
            // ignore
        }
    }

    public static void requestCameraPermission(Activity activity, DialogInterface dialogInterface, int i) {
        try {
            ColorUtils.requestPermissions(123, activity, new String[]{"android.permission.CAMERA"});
        } catch (Exception e) {
            // ignore
        }
    }

    private void showPermissionRetryDialog(Activity activity) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(
            getString(R.string.try_again),
            (dialogInterface, i) -> MainActivity.requestCallPermission(activity, dialogInterface, i)
        );
        builder.create().show();
    }

    private void showNotificationPermissionDialog(Activity activity) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(
            getString(R.string.try_again),
            (dialogInterface, i) -> MainActivity.requestNotificationPermission(activity, dialogInterface, i)
        );
        builder.create().show();
    }

    /**
     * The dialog is kept in currentDialog so button handlers can dismiss it; if showing throws,
     * the field is cleared so later dismiss calls do not act on a dialog that never appeared.
     */
    public static void showPrivacyDialog(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.privacy_title));
        builder.setMessage("\n" + context.getString(R.string.privacy_msg) + "\n");
        builder.setPositiveButton(context.getString(R.string.okay), (dialogInterface, i) -> MainActivity.onPrivacyOkay(context, dialogInterface, i));
        builder.setNeutralButton(context.getString(R.string.feedback), (dialogInterface, i) -> MainActivity.onPrivacyFeedback(context, dialogInterface, i));
        currentDialog = builder.create();
        try {
            if (!currentDialog.isShowing()) {
                currentDialog.show();
            }
        } catch (Exception e) {
            currentDialog = null;
        }
    }

    public static void onPrivacyOkay(Context context, DialogInterface dialog, int id) {
        try {
            // When the accessibility service is off, a dialog or snackbar prompts the user to
            // enable it; a snackbar already on screen is not replaced.
            if (!isServiceEnabled(context)) {
                accessibilityEnabled = false;
                if (DeviceUtils.isTv(context)) {
                    showAccessibilityDialog(context);
                } else {
                    if (currentSnackbar == null || !currentSnackbar.isShown()) {
                        Snackbar snackbar = Snackbar.make(((MainActivity) currentActivityRef.get()).findViewById(R.id.content_main), R.string.accessibility_msg, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.okay, view -> enableService(context, view));
                        currentSnackbar = snackbar;
                        snackbar.show();
                    }
                }
            } else {
                accessibilityEnabled = true;
            }
        } catch (Exception e) {
            // ignore
        }

    }

    public static void onPrivacyFeedback(Context context, DialogInterface dialog, int id) {
        try {
            currentDialog.dismiss();
            context.startActivity(new Intent(context, FeedbackActivity.class));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void enableService(Context context, View view) {
        try {
            showAccessibilityDialog(context);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * If the dialog cannot be shown, the noroot_restart flag is cleared anyway so the prompt is
     * not repeated forever.
     */
    public static void showBixbyRestartDialog(Context context) {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(context, R.style.dialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setMessage("\n" + context.getString(R.string.bixby_restart_msg) + "\n");
            builder.setPositiveButton(context.getString(R.string.okay), (dialogInterface, i) -> MainActivity.onNorootRestart(context, dialogInterface, i));
            builder.setCancelable(false);
            currentDialog = builder.create();
            currentDialog.show();
        } catch (Exception e) {
            PrefUtils.putBoolean("noroot_restart", false);
        }
    }

    public static void onNorootRestart(Context context, DialogInterface dialog, int id) {
        try {
            // The flag is cleared before the restart broadcast, and the broadcast is only sent
            // when the service is running to receive it.
            PrefUtils.putBoolean("noroot_restart", false);
            if (isServiceEnabled(context)) {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
            }
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Imports a preferences backup from a content Uri. Returns "Success" or "fail"; on any failure
     * the current preferences stay as they were.
     */
    public static String importPreferencesFromUri(Context context, Uri uri) {
        String message = "fail";
        ParcelFileDescriptor pfd;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            return message;
        }

        if (pfd == null) {
            return message;
        } else {
            ObjectInputStream input = null;
            try {
                input = openPreferencesStream(new FileInputStream(pfd.getFileDescriptor()));
                SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The editor is cleared before reading, but nothing is written until commit below,
                // so a failed read or a rejected class leaves the stored preferences untouched and
                // the result stays "fail".
                prefEdit.clear();
                // A stream whose top-level object is not a Map throws ClassCastException here,
                // which the catch below turns into "fail".
                Map<String, ?> entries = (Map) input.readObject();
                Iterator iterator = ((Set) entries.entrySet()).iterator();

                // Commit happens only after every entry is copied; "Success" is returned only on
                // that path.
                while (true) {
                    if (!iterator.hasNext()) {
                        prefEdit.commit();
                        message = "Success";
                        break;
                    }

                    Map.Entry<String, ?> entry = (Map.Entry) iterator.next();
                    Object v = entry.getValue();
                    String key = (String) entry.getKey();
                    if (v instanceof Boolean) {
                        prefEdit.putBoolean(key, (Boolean) v);
                    } else if (v instanceof Float) {
                        prefEdit.putFloat(key, (Float) v);
                    } else if (v instanceof Integer) {
                        prefEdit.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        prefEdit.putLong(key, (Long) v);
                    } else if (v instanceof String) {
                        prefEdit.putString(key, (String) v);
                    } else if (v instanceof Set) {
                        prefEdit.putStringSet(key, (Set) v);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    // The descriptor is closed even when the stream was never opened, so the file
                    // handle does not leak on a failed import.
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return message;
        }
    }

    /**
     * Same import as importPreferencesFromUri, reading from a file. A null file returns "fail" at
     * once.
     */
    public static String importPreferences(Context context, File file) {
        String message = "fail";

        if (file == null) {
            return message;
        } else {

            ObjectInputStream input = null;
            try {
                input = openPreferencesStream(new FileInputStream(file));
                SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefEdit.clear();
                Map<String, ?> entries = (Map) input.readObject();
                Iterator iterator = ((Set) entries.entrySet()).iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        prefEdit.commit();
                        message = "Success";
                        break;
                    }

                    Map.Entry<String, ?> entry = (Map.Entry) iterator.next();
                    Object v = entry.getValue();
                    String key = (String) entry.getKey();
                    if (v instanceof Boolean) {
                        prefEdit.putBoolean(key, (Boolean) v);
                    } else if (v instanceof Float) {
                        prefEdit.putFloat(key, (Float) v);
                    } else if (v instanceof Integer) {
                        prefEdit.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        prefEdit.putLong(key, (Long) v);
                    } else if (v instanceof String) {
                        prefEdit.putString(key, (String) v);
                    } else if (v instanceof Set) {
                        prefEdit.putStringSet(key, (Set) v);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return message;
        }
    }

    /**
     * Restores gesture, vibration and toggle preferences to their defaults; the custom button list
     * itself is kept, only its Zello flags are dropped.
     */
    public static void resetDefaultPreferences() {
        if (PrefUtils.getBoolean("pref_brp")) {
            // These intent URIs reset each gesture to the default action; the back and recents
            // slots are only reset when pref_brp is set.
            PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            PrefUtils.putString("pref_back_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            PrefUtils.putString("pref_back_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

            PrefUtils.putString("pref_recents_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            PrefUtils.putString("pref_recents_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            PrefUtils.putString("pref_recents_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

            PrefUtils.putBoolean("pref_back_enabled", false);
            PrefUtils.putBoolean("pref_recents_enabled", false);
        }

        PrefUtils.putString("pref_cam_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_cam_long_press", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_cam_double_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");

        PrefUtils.putBoolean("pref_cam_enabled", false);
        PrefUtils.putBoolean("pref_motion_enabled", false);
        PrefUtils.putBoolean("pref_assist_enabled", false);
        PrefUtils.putBoolean("pref_fingerprint_enabled", false);

        PrefUtils.putString("pref_fp_up", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_down", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_left", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");
        PrefUtils.putString("pref_fp_right", "#Intent;action=homebutton.intent.action.NO_ACTION;S.prefLabel=No action;i.mode=0;S.iconResName=ic_default;end");

        PrefUtils.putInt("pref_home_vibrate", 0);
        PrefUtils.putInt("pref_back_vibrate", 0);
        PrefUtils.putInt("pref_recents_vibrate", 0);
        PrefUtils.putInt("pref_cam_vibrate", 0);
        PrefUtils.putInt("pref_mute_vibrate", 0);
        PrefUtils.putInt("pref_bixby_vibrate", 0);
        PrefUtils.putInt("pref_assist_vibrate", 0);
        PrefUtils.putInt("pref_headsethook_vibrate", 0);
        PrefUtils.putInt("pref_vol_vibrate", 0);
        // The long-vibrate settings default to 15 while every other vibrate level resets to 0.
        PrefUtils.putInt("pref_vol_vibrate_long", 15);
        PrefUtils.putInt("pref_vibrate_long", 15);

        PrefUtils.putBoolean("pref_simulate_keycodes", false);
        PrefUtils.putBoolean("pref_screenoff_lp", false);
        PrefUtils.putBoolean("pref_swap_vol_orientation", false);
        PrefUtils.putBoolean("pref_media_stream", false);

        PrefUtils.putBoolean("pref_zello_ptt", false);
        PrefUtils.putBoolean("pref_flashlight_brighter", false);
        PrefUtils.putBoolean("pref_voldown_screenoff_only", false);
        PrefUtils.putBoolean("pref_volup_screenoff_only", false);

        PrefUtils.putBoolean("bixby_disable_screenoff", false);
        PrefUtils.putBoolean("assist_disable_screenoff", false);

        PrefUtils.putBoolean("pref_pocket_detection", false);
        PrefUtils.putBoolean("pref_vol_skip_tracks", false);

        PrefUtils.putBoolean("pref_vol_skip_double", false);
        PrefUtils.putBoolean("pref_screenon", false);

        PrefUtils.putBoolean("pref_button_sound", false);

        PrefUtils.putBoolean("pref_bixby_zello_ptt", false);
        PrefUtils.putBoolean("pref_cam_zello_ptt", false);
        PrefUtils.putBoolean("pref_assist_zello_ptt", false);

        // Per-button Zello keys are derived by suffixing "_zello" to each custom button name, e.g.
        // button "btn1" owns "btn1_zello"; the set is copied before iterating so removals cannot
        // disturb it.
        Set<String> customButtonNames = PrefUtils.getStringSet("pref_custom_buttons");
        Set<String> set = new HashSet(customButtonNames);
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            String buttonName = (String) iterator.next();
            String zelloString = buttonName + "_zello";
            PrefUtils.remove(zelloString);
        }
    }

    public static void hideBixbyWarning(DialogInterface dialog, int id) {
        try {
            PrefUtils.putBoolean("hide_bixby_warning", true);
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * The restart flag is cleared first so the prompt is not shown again even if the broadcast
     * fails.
     */
    public static void restartAfterBixbyChange(Activity activity, DialogInterface dialog, int id) {
        try {
            PrefUtils.putBoolean("bixby_restart", false);
            if (isServiceEnabled(activity)) {
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
            }
        } catch (Exception e) {
            // ignore
        }

    }

    public static void disableVibrateDialog(DialogInterface dialog, int id) {
        try {
            PrefUtils.putBoolean("pref_vibrate_dialog_disable", true);
        } catch (Exception e) {
            // ignore
        }

    }

    public static void restartAfterEdgeChange(Activity activity, DialogInterface dialog, int id) {
        try {
            PrefUtils.putBoolean("edge_restart", false);
            if (isServiceEnabled(activity)) {
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
            }
        } catch (Exception e) {
            // ignore
        }

    }

    public static Toolbar getToolbar() {
        return mainToolbar;
    }

    public static WeakReference getBixbyActivityRef() {
        return bixbyActivityRef;
    }

    public static WeakReference getCameraActivityRef() {
        return cameraActivityRef;
    }

    public static void setSwitchPreference(SwitchPreference s) {
        switchPreference = s;
    }

    public static void setPendingCommand(String text) {
        lastText = text;
    }

    /**
     * The typed command becomes the prefLabel inside the intent URI string; the icon depends on
     * pref_root. The text is escaped for the URI, and the last command is remembered as typed
     * for the next dialog.
     */
    public static void saveShellCommand(EditText input, String key, DialogInterface dialog, int id) {
        try {
            String commandLabel = input.getText().toString();
            if (commandLabel != null) {
                String iconSuffix = PrefUtils.getBoolean("pref_root") ? ";i.mode=0;S.iconResName=ic_root;end" : ";i.mode=0;S.iconResName=ic_shell;end";
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(commandLabel) + iconSuffix);
                PrefUtils.putString("pref_last_command", commandLabel);
            }
        } catch (Exception e) {
            // ignore
        }

    }

    public static void setRootAccess(boolean s) {
        rootAccess = s;
    }

    public static void setNotificationPending(boolean s) {
        notificationPending = s;
    }

    /**
     * Resetting the theme also resets all button preferences and restores the plain app title.
     */
    public static void applyDefaultTheme(Context context) {
        PrefUtils.putInt("pref_color", 2);

        resetDefaultPreferences();

        ((Activity) context).setTitle(context.getString(R.string.app_name));
        if (titleView != null) {
            titleView.setText(context.getString(R.string.app_name));
        }

    }

    public static void applyProTitle(Context context) {
        ((Activity) context).setTitle(context.getString(R.string.app_name_pro));
        if (titleView != null) {
            titleView.setText(context.getString(R.string.app_name_pro));
        }

    }

    public static void setDialogActivityRef(WeakReference dialogActivityRef) {
        MainActivity.dialogActivityRef = dialogActivityRef;
    }

    public static void setSettingsActivityRef(WeakReference settingsActivityRef) {
        MainActivity.settingsActivityRef = settingsActivityRef;
    }

    public static void setPermissionActivityRef(WeakReference permissionActivityRef) {
        MainActivity.permissionActivityRef = permissionActivityRef;
    }

    public static void setBixbyActivityRef(WeakReference bixbyActivityRef) {
        MainActivity.bixbyActivityRef = bixbyActivityRef;
    }

    public static boolean isDarkModeEnabled() {
        return darkModeEnabled;
    }

    public static boolean isBixbyWarningShown() {
        return bixbyWarningShown;
    }

    public static Snackbar getPendingSnackbar() {
        return pendingSnackbar;
    }


    public final void applyToggle(Boolean isChecked) {
        toggleService(isChecked);
    }

    /**
     * A null currentDialog is tolerated here; the NullPointerException is swallowed.
     */
    public static void dismissCurrentDialog(DialogInterface dialog, int id) {
        try {
            currentDialog.dismiss();
        } catch (NullPointerException e) {
            // ignore
        }

    }

    /**
     * Only the Done action saves and closes the dialog; returning false for other actions lets the
     * editor handle them normally.
     */
    public static boolean onCommandEditorAction2(EditText input, String key, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            try {
                String commandLabel = input.getText().toString();
                if (commandLabel != null) {
                    String iconSuffix = PrefUtils.getBoolean("pref_root") ? ";i.mode=0;S.iconResName=ic_root;end" : ";i.mode=0;S.iconResName=ic_shell;end";
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(commandLabel) + iconSuffix);
                    PrefUtils.putString("pref_last_command", commandLabel);
                }
            } catch (Exception e) {
                // ignore
            }

            // Dismiss sits outside the try so the dialog closes even when saving throws; it
            // assumes currentDialog is set.
            currentDialog.dismiss();
            return true;
        } else {
            return false;
        }
    }

    public final void onSnoozeToggleClicked(View view) {
        // The broadcast is limited to this app's own package so no other app receives the snooze
        // toggle.
        Intent intent = new Intent("BM_ACTION_TOGGLE_SNOOZE");
        intent.setPackage("flar2.homebutton");
        MainActivity.this.sendBroadcast(intent);
    }

    @Override
    public void onCommandReceived(String command, String prefKey) {
        showKeycodeDialogLegacy(command, prefKey);
    }

    @Override
    public void onStateRefresh() {
        showSplitscreenDialog();
    }

    public static TextView textView;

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
            SharedPreferences.Editor ed = PrefUtils.prefs().edit();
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
            SharedPreferences.Editor ed = PrefUtils.prefs().edit();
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
            ServiceController.setEnabled(enabled, (Context) activityRef4.get());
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
            ServiceController.setEnabled(value, (Context) activityRef4.get());
            settingsFragment.refreshSafely();
        } catch (Error | Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showAccessibilityWarning() {

        accessibilityEnabled = false;

        // Counts how many times the accessibility service has been found disabled. The first time
        // the key does not exist, so it starts at 1.
        if (PrefUtils.prefs().contains("pref_acc_disabled_count")) {
            PrefUtils.putInt("pref_acc_disabled_count", PrefUtils.getInt("pref_acc_disabled_count") + 1);
        } else {
            PrefUtils.putInt("pref_acc_disabled_count", 1);
        }

        // The snackbar and warning icon below are shown only when DeviceUtils reports
        // accessibility as not enabled.
        if (DeviceUtils.isTv(this)) {
            showAccessibilityDialog((Context) activityRef4.get());
        } else {
            // A new snackbar is made only when none is shown yet, so repeated calls do not stack
            // them.
            if (currentSnackbar == null || !(currentSnackbar.isShown())) {
                currentSnackbar = Snackbar.make(findViewById(R.id.content_main), R.string.accessibility_msg, Snackbar.LENGTH_INDEFINITE);
                currentSnackbar.setAction(R.string.okay, v -> onRefreshClick(v));
                currentSnackbar.show();
                // The warning icon appears only from the third time on (count 3 or more), and only
                // once per accessibility check.
                if (PrefUtils.getInt("pref_acc_disabled_count") > 2) {
                    if (!accessibilityChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // If battery optimisation is already ignored, a posted task is added for
                        // each launcher intent that resolves. Several matches can post several
                        // tasks.
                        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            for (Intent intent : DeviceUtils.powerManagerIntents) {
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
            if (!DeviceUtils.hasSuBinary() && (!DeviceUtils.hasRootManager())) {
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

            if (!keycode.isEmpty()) {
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
            if (!keycode.isEmpty()) {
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

            if (!keycode.isEmpty()) {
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
            if (!keycode.isEmpty()) {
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
            colorPicker.initialize(R.string.choose_color, new int[]{
                    ColorUtils.getColor(this, R.color.blue),
                    ColorUtils.getColor(this, R.color.aqua),
                    ColorUtils.getColor(this, R.color.orange),
                    ColorUtils.getColor(this, R.color.pink)}, PrefUtils.getInt("pref_color"), 4, 4);

            // The picked color goes to applyColorTheme. Failures while building or showing the
            // dialog are ignored.
            colorPicker.setListener(i -> applyColorTheme(i));
            colorPicker.show(getSupportFragmentManager(), "colorpicker");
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
        if (DeviceUtils.isTv(this)) {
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
    public static boolean isHtc;
    public static boolean isSamsung;
    // changelog text shown in the what's new dialog
    public static String whatsNewText;
    public BroadcastReceiver screenOffReceiver = null;
    public BroadcastReceiver snoozeReceiver = null;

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
            PrefUtils.putBoolean("pref_root", rootChecked);
            // screenoffChanged is broadcast only when root is available. Any failure in sending is
            // ignored, so the UI refresh below always runs.
            if (rootChecked) {
                try {
                    LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception e) {

                }
            }
            showSettingsFragment(MainActivity.this);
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
            PrefUtils.putBoolean("pref_root", rootChecked);
            if (rootChecked) {
                try {
                    // If the activity has been collected, get() returns null. The resulting
                    // exception is swallowed, and null is then handed to reloadSettings.
                    LocalBroadcastManager.getInstance(activityRef.get().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                } catch (Exception e) {

                }
            }
            showSettingsFragment(activityRef.get());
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
            Intent intent = new Intent((Context) activityRef4.get(), ProActivity.class);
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
            builder = new AlertDialog.Builder(context, R.style.dialog);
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
                builder = new AlertDialog.Builder(this, R.style.dialog);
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

            Animation rotation = AnimationUtils.loadAnimation((Context) activityRef4.get(), R.anim.pulse);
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
            showServiceKilledDialog((Context) activityRef4.get());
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

        Animation rotation = AnimationUtils.loadAnimation((Context) activityRef4.get(), R.anim.pulse);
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
            showServiceKilledDialog((Context) activityRef4.get());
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
        registerReceiver(samsungReceiver, filter, Context.RECEIVER_NOT_EXPORTED);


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
                        Intent intent1 = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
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
                            Intent intent1 = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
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
                        Intent intent1 = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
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
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(screenOffReceiver, filter);
    }

    public void feedback(View view) {
        try {

            // currentDialog is dismissed first. If no dialog has been stored, the
            // NullPointerException skips opening the support screen.
            currentDialog.dismiss();
            Intent intent = new Intent(this, FeedbackActivity.class);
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
                        if (getPendingSnackbar() == null || !getPendingSnackbar().isShown()) {
                            Snackbar mSnackbar = Snackbar.make(findViewById(R.id.content_main), R.string.service_paused, Snackbar.LENGTH_INDEFINITE);
                            // The snackbar action sends the toggle broadcast back to this package,
                            // which re-enters this receiver and dismisses or re-shows the snackbar
                            // based on the stored preference.
                            mSnackbar.setAction(R.string.resume, this::toggleSnooze);
                            pendingSnackbar = mSnackbar;
                            getPendingSnackbar().show();
                        }
                    } else {
                        // When the pause preference is off, an already visible snackbar is
                        // dismissed. Nothing happens when there is none.
                        if (getPendingSnackbar() != null && getPendingSnackbar().isShown()) {
                            getPendingSnackbar().dismiss();
                        }
                    }
                    // Each snooze action returns after handling, so one broadcast never falls
                    // through into a later action branch.
                    return;
                }
                if (action.equals("BM_ACTION_SNOOZE")) {
                    if (getPendingSnackbar() == null || !getPendingSnackbar().isShown()) {
                        Snackbar mSnackbar = Snackbar.make(findViewById(R.id.content_main), R.string.service_paused, Snackbar.LENGTH_INDEFINITE);
                        mSnackbar.setAction(R.string.resume, this::snooze);
                        pendingSnackbar = mSnackbar;
                        getPendingSnackbar().show();
                    }
                    return;
                }
                if (action.equals("BM_ACTION_UNSNOOZE")) {
                    if (getPendingSnackbar() != null && getPendingSnackbar().isShown()) {
                        getPendingSnackbar().dismiss();
                    }
                    return;
                }
                if (action.equals("npr")) {
                    resetDefaultPreferences();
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
        registerReceiver(snoozeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public final void uninstallApp() {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(this, ButtonMapperAdmin.class);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 119: the backup document picked by createBackupDocument; 120: the file picked for a
        // restore in onRestoreClick.
        if (requestCode == 119 && resultCode == RESULT_OK && data != null) {
            new BackupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
        } else if (requestCode == 120 && resultCode == RESULT_OK && data != null) {
            new RestoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef4 = new WeakReference(this);
        currentActivityRef = new WeakReference(this);
        isSamsung = Build.MANUFACTURER.contains("amsung");
        isHtc = Build.MANUFACTURER.contains("HTC");
        // A backup is restored only on the device model it names (isBackupForDevice).
        PrefUtils.putString("DEVICE", Build.MODEL);
        setContentView(R.layout.activity_main);
        mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        iconView2 = findViewById(R.id.toolbar_icon);
        registerSamsungReceiver();
        registerScreenOffReceiver();
        registerSnoozeReceiver();
        checkShizukuState();
        updateRootPref();
        if (!PrefUtils.getBoolean("pref_firstrun")) {
            setDefaultPreferences();
            runCheckFirstRun(this);
        }
        showSettingsFragment(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItem = menu.findItem(R.id.action_warning);
        return true;
    }

    @Override
    public void onDestroy() {
        if (currentDialog != null) currentDialog.dismiss();
        currentDialog = null;
        unregisterReceiver(samsungReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(screenOffReceiver);
        unregisterReceiver(snoozeReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_language) {
            showLanguageDialog();
        } else if (id == R.id.action_color) {
            showColorPicker();
        } else if (id == R.id.action_reset) {
            showResetDialog(this);
        } else if (id == R.id.action_uninstall) {
            uninstallApp();
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A refused request offers to ask again, each with its own dialog.
        if (requestCode == 111) {
            showPermissionRetryDialog(this);
        } else if (requestCode == 112) {
            showStoragePermissionDenied(this);
        } else if (requestCode == 113) {
            showBluetoothPermissionDenied(this);
        } else if (requestCode == 114) {
            showNotificationPermissionDialog(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkServiceState();
    }

    public final void showWhatsNewDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        View view = ((MainActivity) activityRef4.get()).getLayoutInflater()
                .inflate(R.layout.dialog_whatsnew, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.changelog_whatsnew)).setText(whatsNewText);
        builder.setPositiveButton(getString(R.string.okay), null);
        Dialog dialog = builder.create();
        dialog.show();
        // Dialog width is 90% of the screen width; on a 1080-pixel-wide screen that is 1080 * 90 /
        // 100 = 972 pixels. Multiplying before dividing keeps integer math from truncating the
        // percentage to zero.
        int width = ((MainActivity) activityRef4.get()).getResources().getDisplayMetrics().widthPixels * 90 / 100;
        // narrower dialog in landscape and on tablets
        int dialogWidth = ((MainActivity) activityRef4.get()).getResources().getConfiguration().orientation == 2
                || ((MainActivity) activityRef4.get()).getResources().getBoolean(R.bool.isTablet)
                ? ((MainActivity) activityRef4.get()).getResources().getDisplayMetrics().widthPixels * 66 / 100 : width;
        try {
            // The dialog is shown before its window is sized, because the layout set here applies
            // to a window that already exists. The -2 height is WRAP_CONTENT, so only the width is
            // forced.
            dialog.getWindow().setLayout(dialogWidth, -2);
        } catch (NullPointerException e) {

        }
    }

    public static TextView statusView;

    public static SwitchPreference togglePreference;
    public static boolean useShizuku;
    public static boolean shizukuAvailable;
    public static boolean shizukuGranted;
    public static boolean shizukuDenied;

    /**
     * The capability flags default to false, and each false flag removes its entry in
     * refreshPreferences. They must be set before that runs.
     */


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

            getToolbar().showOverflowMenu();
        }

        public static void onIconTapped(View v) {

            getToolbar().showOverflowMenu();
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

        public boolean isLongVibrateSupported() {
            return ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
        }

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
                    pref_vibrate_long.setLabel(s);
                } else {
                    pref_vibrate_long.setLabel(getActivity().getString(R.string.long_press_vibration));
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
                    || ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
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
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("fp_supported"));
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
                        if (MainActivity.shizukuAvailable || PrefUtils.getBoolean("pref_shizuku")) {
                            if (MainActivity.useShizuku) {
                                // A denied permission shows the alert icon and unchecks the
                                // switch. Otherwise the summary is "connected" only when
                                // restartNeeded and pref_shizuku are both set.
                                if (MainActivity.shizukuDenied) {
                                    shizukuPrefRef.get().setSummary(getString(R.string.permission_denied));
                                    shizukuPrefRef.get().setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alert_color,  null));
                                    shizukuPrefRef.get().setChecked(false);
                                } else {
                                    if (MainActivity.restartNeeded && PrefUtils.getBoolean("pref_shizuku")) {
                                        shizukuPrefRef.get().setSummary(getString(R.string.connected));
                                        shizukuPrefRef.get().setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shizuku, null));
                                    } else {
                                        shizukuPrefRef.get().setSummary(getString(R.string.shizuku_is_available));
                                        shizukuPrefRef.get().setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shizuku, null));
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
                        LocalSocketProbe sChecker = new LocalSocketProbe();
                        boolean result = LocalSocketProbe.isLocalServerUp();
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
            if (!PrefUtils.getBoolean("pref_root") && !DeviceUtils.hasWriteSecureSettings(getActivity()) ) {
                try {
                    SwitchPreference lowPower = (SwitchPreference) findPreference("pref_screenoff_lp");
                    lowPower.setChecked(false);
                } catch (NullPointerException npe) {
                    // do nothing
                }
            }
        }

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
            adminComponent = new ComponentName(getActivity(), ButtonMapperAdmin.class);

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
            } else if (DeviceUtils.hasActiveEdge()) {
                edgeEnabled = true;
            }
            Intent[] intents = DeviceUtils.powerManagerIntents;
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
                ButtonSettingsFragment nextFrag = ButtonSettingsFragment.newInstance(preference.getKey());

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
                    fragmentTransaction.replace(R.id.content_main, nextFrag, preference.getKey());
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
            boolean pro = HomeButtonApplication.isActive();
            switch (preference.getKey()) {
                case "camera":
                    openSubFragment(preference);
                    return true;
                case "custom":
                    try {
                        Intent intent;
                        PackageManager packageManager = getActivity().getPackageManager();
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                            intent = new Intent(getActivity(), CustomActivity.class);
                        } else {
                            intent = new Intent(getActivity(), CustomTVActivity.class);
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
                        pref_vibrate_long.setProgress(15);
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
                    Intent intentSetup = new Intent((Context) MainActivity.getContextRef().get(), AdbSetupActivity.class);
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
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_POCKET_DETECTION_CHANGED));
                        } catch (Exception ignored) {
                        }
                        break;
                    case KEY_SCREEN_OFF:
                        try {
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_CHANGED));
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
                                PrefUtils.putBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                PrefUtils.putBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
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
                                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_NOROOT_CHANGED));
                                    }
                                }
                            } else {
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_CHANGED));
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
                                PrefUtils.putBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                PrefUtils.putBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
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
                                                DeviceUtils.runCommand(GRANT_LONG_PRESS);
                                            }
                                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_LP_CHANGED));
                                        }
                                    } else {
                                        if (HomeButtonApplication.isActive()) {
                                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_LP_CHANGED));

                                            if (!DeviceUtils.hasWriteSecureSettings(getActivity())) {
                                                Intent intent = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
                                                intent.putExtra("EXTRA_SETUP_TYPE", 5);
                                                startActivity(intent);
                                                ((SwitchPreference) findPreference(KEY_SCREEN_OFF_LP)).setChecked(false);
                                                PrefUtils.putBoolean(SCREEN_OFF_INT, true);

                                            } else {
                                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_LP_CHANGED));
                                                try {
                                                    // SCREEN_OFF_INT records that setup was sent away
                                                    // for the permission. On the next successful enable,
                                                    // the restart dialog is shown once and the flag is
                                                    // cleared.
                                                    if (PrefUtils.getBoolean(SCREEN_OFF_INT)) {
                                                        showBixbyRestartDialog((Context) getContextRef().get());
                                                        PrefUtils.putBoolean(SCREEN_OFF_INT, false);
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
                                    PrefUtils.putBoolean(KEY_VOLDOWN_SCREENOFF_ONLY, false);
                                    PrefUtils.putBoolean(KEY_VOLUP_SCREENOFF_ONLY, false);
                                } catch (Exception ignored) {
                                }

                                try {
                                    if (HomeButtonApplication.isActive()) {
                                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_LP_CHANGED));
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
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));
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
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_SCREENOFF_CHANGED));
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
                                LocalSocketProbe checker = new LocalSocketProbe();
                                // If the keycode server is not running, the toggle is reverted in
                                // both the stored value and the switch, and
                                // keycode_server_disabled is set. Below Lollipop an adb help
                                // dialog is shown; otherwise overlay permission is requested and
                                // setup type 3 is opened.
                                if (!LocalSocketProbe.isLocalServerUp()) {
                                    PrefUtils.putBoolean("keycode_server_disabled", true);
                                    PrefUtils.putBoolean(PREF_TOGGLE_KEYCODE, false);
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
                                        Intent intent = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
                                        intent.putExtra("EXTRA_SETUP_TYPE", 3);
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                } else {
                                    PrefUtils.putBoolean("keycode_server_disabled", false);
                                }
                            }
                        } catch (NullPointerException ignored) {
                        }
                        break;

                    case KEY_SHIZUKU:

                        try {
                            if (PrefUtils.getBoolean(KEY_SHIZUKU)) {
                                // The stored restartNeeded value comes from
                                // isShizukuGranted(122). When it is false, the method returns
                                // before the start broadcast and before the settings reload.
                                restartNeeded = isShizukuGranted(122);
                                if (!restartNeeded) return;
                                LocalBroadcastManager.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_START"));
                            } else {
                                LocalBroadcastManager.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_STOP"));
                            }

                            // The settings are reloaded after both the start and the stop
                            // broadcasts so that the screen reflects the new Shizuku state.
                            MainActivity.showSettingsFragment((MainActivity) getContextRef().get());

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
        public ActivityCallback callback;

        public final void showDeviceAdminDialog() {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
            } else
                builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.enable_device_admin));
            builder.setCancelable(false);
            builder.setMessage(getActivity().getString(R.string.enable_device_admin_msg));
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> clearScreenOffToggles(dialog, which));
            builder.setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> requestDeviceAdmin(dialog, which));
            builder.create().show();
        }

        public final void showPermissionDeniedDialog() {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
            } else
                builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.permission_denied));
            builder.setCancelable(false);
            builder.setMessage(getActivity().getString(R.string.no_lock_permission));
            builder.setNegativeButton(getString(R.string.cancel), (repeatListener, which) -> clearScreenOffTogglesOnCancel(repeatListener, which));
            builder.setPositiveButton(getActivity().getString(R.string.try_again), (repeatListener, which) -> retryLockAdmin(repeatListener, which));
            builder.create().show();
        }
    }

    public final void showLanguageDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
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
                    .replace(R.id.content_main, SettingsFragment.getInstance()).commit();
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
        openPlayStore(this, null, 0);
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
        ActionCallbacks.addVoidAction(voidAction);
        if (ActionCallbacks.unavailable) {
            useShizuku = false;
            shizukuAvailable = false;
        } else {
            shizukuGranted = isShizukuGranted(122);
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
        ((SwitchPreference) shizukuPrefRef.get()).setSummary(R.string.shizuku_is_not_available);
        ((SwitchPreference) shizukuPrefRef.get()).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alert_color, null));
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
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_START"));
            showSettingsFragment((MainActivity) activityRef4.get());
        } else {
            shizukuDenied = true;
            ((SwitchPreference) shizukuPrefRef.get()).setSummary(getString(R.string.permission_denied));
            ((SwitchPreference) shizukuPrefRef.get()).setChecked(false);
        }
    }

    /**
     * The setup screen is offered only on Lollipop and above, and only while the service is not
     * enabled. The result comes back with request code 233.
     */
    public final void handleFirstRun() {
        if (!isServiceEnabled((Context) activityRef4.get()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                startActivityForResult(new Intent((Context) activityRef4.get(), StartActivity.class), 233);
            } catch (Exception ignored) {
            }
        }
        // pref_firstrun is saved even if starting the activity failed and the failure was
        // swallowed, so this flow runs at most once per stored preference.
        PrefUtils.putBoolean("pref_firstrun", true);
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
            Intent intent = new Intent((Context) activityRef4.get(), AdbSetupActivity.class);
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

    // The first commit holds no body for the action kept in viewAction.
    public void onViewAction() {
    }

    public void onHeaderClick(View view) {
        getToolbar().showOverflowMenu();
    }

    public void onColorSelected(int color, int index) {
        applyColorTheme(color);
    }

    public void checkServiceState() {
        if (isServiceEnabled(this)) {
            accessibilityEnabled = true;
        } else {
            showAccessibilityWarning();
        }
    }

    public void refreshViews() {
        showSettingsFragment(this);
    }

    public static void requestStoragePermission(Activity activity, DialogInterface dialogInterface, int i) {
        try {
            ColorUtils.requestPermissions(112, activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        } catch (Exception e) {
            // ignore
        }
    }

    public static WeakReference<SwitchPreference> shizukuPrefRef;
    public static boolean shizukuInstalled;

    private static final String ACTION_SCREENOFF_NOROOT_CHANGED = "noroot_server_disabled";
    private static final String ACTION_SCREENOFF_CHANGED = "screenoffChanged";
    private static final String ACTION_SCREENOFF_LP_CHANGED = "screenoff_lp_changed";
    private static final String ACTION_POCKET_DETECTION_CHANGED = "pocket_detection_changed";
    private static final String PREF_TOGGLE_KEYCODE = "pref_simulate_keycodes";
    private static final String PREF_POCKET_MODE = "pref_pocket_detection";

    public static WeakReference activityRef3;

    /**
     * Preference screen that turns each settings change into UI enable or disable states, system
     * broadcasts, shell writes, or permission prompts.
     */


    /**
     * Updates preferences on changes through OnSharedPreferenceChangeListener; devicePolicy holds
     * the device policy manager for this screen.
     */


    public static class ButtonSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final int RESULT_PICK_REQUEST = 1028;
        private static final int ENABLE_ADMIN_SCR = 122;

        public String buttonKey;
        public SharedPreferences prefs;
        public DevicePolicyManager devicePolicy;
        public ComponentName adminComponent;
        public ActivityCallback callback;

        public WeakReference<ButtonSettingsFragment> fragmentRef;
        public ActivityResultHandler intentCallback;

        public static void disableBixby() {
            DeviceUtils.runCommand("pm disable com.samsung.android.bixby.agent");

        }

        public static void enableBixby() {
            DeviceUtils.runCommand("pm enable com.samsung.android.bixby.agent");

        }

        public static void onSettingsButtonClick(View iconView) {
            getToolbar().showOverflowMenu();
        }

        public static void bindHomeButtonView() {
            getIconView().setOnClickListener(repeatListener -> onSettingsButtonClick(repeatListener));
            getIconView().setFocusable(true);
        }

        /**
         * A null button falls back to the "advanced" screen. The argument is stored in a Bundle so
         * the key survives when the fragment is recreated.
         */
        public static ButtonSettingsFragment newInstance(String button) {
            ButtonSettingsFragment fragment = new ButtonSettingsFragment();
            try {
                if (button == null) {
                    button = "advanced";
                }

                Bundle args = new Bundle();
                args.putString("button", button);
                fragment.setArguments(args);
            } catch (NullPointerException ignored) {
            }
            return fragment;
        }

        /**
         * EXTRA_ADD_EXPLANATION adds the text shown on the system's admin-activation screen; the
         * request code sends the result to onActivityResult.
         */
        public final void requestDeviceAdmin(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_msg));
                startActivityForResult(intent, ENABLE_ADMIN_SCR);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        public final void onRetryAdminClick(DialogInterface dialog, int which) {
            try {
                showDeviceAdminDialog();
            } catch (Exception ignored) {
            }
        }

        public final void showDeviceAdminDialog() {
            AlertDialog.Builder b;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                b = new AlertDialog.Builder(getActivity(), R.style.dialog);
            } else
                b = new AlertDialog.Builder(getActivity());
            b.setTitle(getActivity().getString(R.string.enable_device_admin));
            b.setCancelable(false);
            b.setMessage(getActivity().getString(R.string.enable_device_admin_msg));
            b.setNegativeButton(getString(R.string.no), null);
            b.setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> {
                 requestDeviceAdmin(dialog, which);
            });
            b.create().show();
        }
        
        public final void showPermissionDeniedDialog() {
            try {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // The dialog is built on the shared context reference; if that has been
                    // cleared, the failure is swallowed and no dialog appears.
                    builder = new AlertDialog.Builder((Context) getContextRef().get(), R.style.dialog);
                } else
                    builder = new AlertDialog.Builder((Context) getContextRef().get());
                builder.setTitle(getActivity().getString(R.string.permission_denied));
                builder.setCancelable(false);
                builder.setMessage(getActivity().getString(R.string.no_lock_permission));
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getActivity().getString(R.string.try_again), (repeatListener, which) -> onRetryAdminClick(repeatListener, which));
                builder.create().show();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the shortcut-picker result goes through intentCallback; any other request code,
            // or a null callback, falls through to the device-admin check below.
            if (requestCode == RESULT_PICK_REQUEST) {
                ActivityResultHandler pickCallback = this.intentCallback;
                if (pickCallback != null) {
                    // Any result other than RESULT_OK, including a cancelled picker, reaches
                    // pickCallback.clear() so the callback never keeps a half-finished pick.
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // The picker may return its icon either as a ShortcutIconResource
                            // naming a drawable in another package or as a ready Bitmap extra; the
                            // resource form is tried first.
                            Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) data.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
                            Bitmap bitmap;
                            if (iconResource != null) {
                                try {
                                    // CONTEXT_IGNORE_SECURITY lets the package context of the app
                                    // that owns the icon be created so its drawable can be decoded
                                    // here.
                                    Resources resources = getActivity()
                                            .createPackageContext(iconResource.packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
                                    bitmap = BitmapFactory.decodeResource(resources,
                                            resources.getIdentifier(iconResource.resourceName, "drawable",
                                            iconResource.packageName));
                                } catch (PackageManager.NameNotFoundException e) {
                                    // A missing icon package is not fatal; a null bitmap makes the
                                    // code use the Bitmap extra instead.
                                    bitmap = null;
                                }
                            } else {
                                bitmap = null;
                            }
                            // Fall back to the bitmap icon when no icon resource could be loaded
                            Bitmap icon = bitmap == null
                                    ? (Bitmap) data.getParcelableExtra("android.intent.extra.shortcut.ICON") : bitmap;
                            // The shortcut is passed on even when both icon sources are null, so
                            // addShortcut must accept a null icon.
                            this.intentCallback.addShortcut((Intent) data.getParcelableExtra("android.intent.extra.shortcut.INTENT"),
                                    data.getStringExtra("android.intent.extra.shortcut.NAME"), icon);
                            return;
                        } catch (Exception e) {
                            // Any failure while reading the result, such as null data, clears the
                            // pending pick instead of leaving it open.
                            this.intentCallback.clear2();
                            return;
                        }
                    }
                    pickCallback.clear2();
                    return;
                }
            }
            // A device-admin request that comes back without RESULT_OK, whether declined or
            // cancelled, shows the permission-denied dialog, which offers a retry.
            if (requestCode == ENABLE_ADMIN_SCR && resultCode != Activity.RESULT_OK) {
                showPermissionDeniedDialog();
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The home-button view's click handler is cleared only on the path where it was set,
            // which keeps the view from holding this fragment after it is destroyed.
            if (DeviceUtils.isActivityReady(getActivity()) && getIconView() != null) {
                getIconView().setOnClickListener(null);
                getIconView().setFocusable(false);
            }
            try {
                if (AppPickerPref.s != null) {
                    AppPickerPref.s = null;
                }
            } catch (Exception ignored) {
            }
            try {
                fragmentRef.clear();
            } catch (Exception ignored) {
            }
            // Static references to activities, dialogs and this fragment are released so they do
            // not outlive the screen; each step is guarded because any of them may already be
            // null.
            try {
                setSwitchPreference(null);
                setMainActivityRef(null);
                setSettingsActivityRef(null);
                activityRef3 = null;
                getActivityRef2().clear();
                setPermissionActivityRef(null);
                getBixbyActivityRef().clear();
                if (getInstallDialog() != null && getInstallDialog().isShowing()) {
                    getInstallDialog().dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Below API 23 only the Activity form of onAttach is called, so the host is attached
            // here; from API 23 on, onAttach(Context) does it, and it is not attached twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                attachHost(activity);
            }


        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            attachHost(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragmentRef = new WeakReference<>(this);
            setRootAccess(false);

            // With no "button" argument the home screen's settings load; newInstance maps a null
            // button to "advanced" instead.
            buttonKey = getArguments().getString("button", "home");
            // A key outside this list loads no preference XML, so getPreferenceScreen() can be
            // null and the prefs lookup below can throw.
            switch (buttonKey) {
                case "bixby":
                case "headsethook":
                case "wake_gesture":
                case "assist":
                case "home":
                case "back":
                case "recents":
                case "volup":
                case "voldown":
                case "mute":
                case "fingerprint":
                case "motion":
                case "edge":
                case "volume":
                case "camera":
                case "advanced":
                case "troubleshooting":
                    // Using standard XML loading
                    switch (buttonKey) {
                        case "bixby": addPreferencesFromResource(R.xml.bixby); break;
                        case "headsethook": addPreferencesFromResource(R.xml.headsethook); break;
                        case "wake_gesture": addPreferencesFromResource(R.xml.wake_gesture); break;
                        case "assist": addPreferencesFromResource(R.xml.assist); break;
                        case "home": addPreferencesFromResource(R.xml.home); break;
                        case "back": addPreferencesFromResource(R.xml.back); break;
                        case "recents": addPreferencesFromResource(R.xml.recents); break;
                        case "volup": addPreferencesFromResource(R.xml.volup); break;
                        case "voldown": addPreferencesFromResource(R.xml.voldown); break;
                        case "mute": addPreferencesFromResource(R.xml.mute); break;
                        case "fingerprint": addPreferencesFromResource(R.xml.fingerprint); break;
                        case "motion": addPreferencesFromResource(R.xml.motion); break;
                        case "edge": addPreferencesFromResource(R.xml.edge); break;
                        case "volume": addPreferencesFromResource(R.xml.volume); break;
                        case "camera": addPreferencesFromResource(R.xml.camera); break;
                        case "advanced": addPreferencesFromResource(R.xml.advanced); break;
                        case "troubleshooting": addPreferencesFromResource(R.xml.troubleshooting); break;
                    }
                    break;
            }

            // The NullPointerException is caught because an unknown button key leaves no
            // preference screen; prefs then stays null.
            try {
                prefs = getPreferenceScreen().getSharedPreferences();
            } catch (NullPointerException e) {

            }

            try {
                // AppPickerPref reaches this fragment through its static field; onDestroy sets it
                // back to null so a destroyed fragment is not held.
                AppPickerPref.s = (ButtonSettingsFragment) fragmentRef.get();
            } catch (Exception ignored) {
            }

            // The application context is used for the policy service so it does not depend on the
            // activity's lifetime.
            devicePolicy = (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity(), ButtonMapperAdmin.class);

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

            // Pro status is read once per click and only gates the keys in the switch below.
            boolean isPro = HomeButtonApplication.isActive();

            String key = preference.getKey();
            // Each case returns true when it handles the click itself; other keys go to the
            // default handling.
            switch (key) {
                case "pref_motion_settings":
                    Intent intent = new Intent("com.android.settings.action.AWARE_SETTING");
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }

                    return super.onPreferenceTreeClick(preferenceScreen, preference);
                case "bixby_disable_screenoff":
                case "pref_bixby_zello_ptt":
                case "assist_disable_screenoff":
                case "pref_assist_zello_ptt":
                case "pref_volup_screenoff_only":
                case "pref_voldown_screenoff_only":
                case "pref_flashlight_brighter":
                case "pref_simulate_keycodes":
                    // Non-pro users see the upgrade dialog and the toggle is turned back off. The
                    // widget is a CheckBoxPreference below Lollipop and a SwitchPreference from
                    // then on, so the cast has to match that.
                    if (!isPro) {
                        callback.onProDialogRequested();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ((CheckBoxPreference) preference).setChecked(false);
                        } else
                            ((SwitchPreference) preference).setChecked(false);
                    }
                    return true;
                case "battery":
                    DeviceUtils.openBatterySettings((Context) getContextRef().get());
                    DeviceUtils.openBatterySettings((Context) getContextRef().get());
                    return true;
                case "secure_settings":
                    Intent i = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
                    SetupType setupType = SetupType.ACTIVE_EDGE;
                    // The setup screen reads the numeric extra, not the enum value held in
                    // setupType.
                    i.putExtra("EXTRA_SETUP_TYPE", 4);
                    try {
                        startActivity(i);
                    } catch (Exception ignored) {
                    }
                    return true;
                case "root_check":
                    // The root check runs only while "pref_root" is not yet set, so a device
                    // already found rooted is not checked again.
                    if (!PrefUtils.getBoolean("pref_root")) {
                        // THREAD_POOL_EXECUTOR lets the root check run alongside other AsyncTasks
                        // instead of waiting on the serial executor.
                        new WeakRootCheckTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return true;
                default:
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            callback = null;
        }


        @Override
        public void onResume() {
            super.onResume();
            try {
                // Preference changes are listened to only while the fragment is resumed; onPause
                // removes the listener. Both calls catch the case where prefs is null.
                prefs.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {

            }
            try {
                // A NullPointerException is ignored so that a screen with only some of its
                // preferences does not crash on resume.
                updatePreferences();
            } catch (NullPointerException e) {

            }
        }

        @Override
        public void onPause() {
            try {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {

            }
            super.onPause();
        }


        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
            // A null key can arrive when preferences are cleared. Switching on a null String would
            // throw NullPointerException, so it is rejected first.
            if (key == null) return;
            // An action row shows a value that its follow-up dialog (link, command, ...) saved after the pick.
            if (findPreference(key) instanceof AppPickerPref) ((AppPickerPref) findPreference(key)).showChoice();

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
                        LocalSocketProbe serverCheck = new LocalSocketProbe();
                        // When the server is unreachable, the flag is forced back off in both
                        // storage and the switch, so the stored state never claims keycode
                        // simulation is active.
                        if (!LocalSocketProbe.isLocalServerUp()) {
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
                                    Intent intent2 = new Intent((Context) getContextRef().get(), AdbSetupActivity.class);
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
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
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
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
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
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyMessageDialog(getActivity());
                                    PrefUtils.putBoolean("pref_bixby_enabled", false);
                                }
                                findPreference("pref_bixby_single_tap").setEnabled(true);
                                findPreference("pref_bixby_double_tap").setEnabled(true);
                                findPreference("pref_bixby_long_press").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffNoServerMsg"));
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
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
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
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));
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
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(fi);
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
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyRestartDialog(getActivity());
                                    PrefUtils.putBoolean("pref_assist_enabled", false);
                                }
                                findPreference("pref_assist_single_tap").setEnabled(true);
                                findPreference("pref_assist_double_tap").setEnabled(true);
                                findPreference("pref_assist_long_press").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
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
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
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
                    LocalBroadcastManager.getInstance(((MainActivity) getContextRef().get()).getApplicationContext()).sendBroadcast(new Intent("fp_changed"));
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
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("notification_changed"));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    break;


                case "edge_stay_in_app":
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("stay_in_app_changed"));
                    break;

                case "pref_edge_enabled":
                    try {
                        if (sharedPreferences.getBoolean("pref_edge_enabled", false)) {
                            if (PrefUtils.getBoolean("pref_root") || hasReadLogsPermission(getActivity())) {
                                if (PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("edge_restart")) {
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                                } else {
                                    showBixbyRestartDialog2(getActivity());
                                    PrefUtils.putBoolean("pref_edge_enabled", false);
                                }
                                findPreference("pref_edge_single_tap").setEnabled(true);
                            } else {
                                // Make sure root and server are started
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("edgeScreenoffNoServerMsg"));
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
                    if (isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !PrefUtils.getBoolean("pref_samsung_hide_dialog") && !PrefUtils.getBoolean("pref_samsungbuttons")) {
                        showInstallDialog(getActivity());
                    }
                    intent.putExtra("action", "RECENTS_LONG_PRESS");
                    break;

                case "pref_back_long_press":
                    if (isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !PrefUtils.getBoolean("pref_samsung_hide_dialog") && !PrefUtils.getBoolean("pref_samsungbuttons")) {
                        showInstallDialog(getActivity());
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
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("bb_keyboard_changed"));
                    } catch (ActivityNotFoundException ignored) {

                    }
                    break;

                case "pref_bixby_accessibility":
                    try {
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("bixby_accessibility_changed"));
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
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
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
            if (!DeviceUtils.hasNavigationBar(getActivity())) {
                int sColor;
                if (!PrefUtils.getBoolean("pref_contrast")) {
                    // Colour indices 2, 4, 5 and 6 map to explicit colours. Any other value falls
                    // back to colorPrimary, as does index 2. High contrast always uses black.
                    switch (PrefUtils.getInt("pref_color")) {
                        case 2:
                            sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);
                            break;
                        case 4:
                            sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.black, null);
                            break;
                        case 5:
                            sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.darkOrange, null);
                            break;
                        case 6:
                            sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.darkPink, null);
                            break;
                        default:
                            sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);
                            break;
                    }
                } else {
                    sColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.black, null);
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
        public ActivityCallback cb;

        // Enables, disables and titles the preferences of the screen chosen by buttonKey.
        public final void updatePreferences() {
            boolean isActive = HomeButtonApplication.isActive();
            ImageSpan proSpan = new ImageSpan((Context) getContextRef().get(), R.drawable.ic_pro);
            if (buttonKey.equals("assist")) {
                try {
                    if (PrefUtils.getBoolean("pref_assist_enabled")) {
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
                            SeekBarPreference1.setLabel(ss);
                        } else {
                            SeekBarPreference1.setLabel(getActivity().getString(R.string.vibration));
                            SeekBarPreference1.setProgress(PrefUtils.getInt("pref_assist_vibrate"));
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
                    if (PrefUtils.getBoolean("pref_edge_enabled")) {
                        findPreference("pref_edge_single_tap").setEnabled(true);
                    } else {
                        findPreference("pref_edge_single_tap").setEnabled(false);
                    }
                } catch (Exception ignored) {

                }
                try {
                    setActivityRef(new WeakReference<>((SwitchPreference) findPreference("pref_edge_enabled")));
                } catch (Exception ignored) {
                }
            } else if (buttonKey.equals("home")) {
                if (PrefUtils.getBoolean("pref_home_enabled")) {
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
                        homeVibe.setLabel(ss);
                        if (PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_custom_homebutton")) {
                            // With root and the custom home button flag, the slider shows the
                            // value read from the device file, not the stored preference. Here "0"
                            // maps to 0 and any other content maps to 15.
                            String vibe = DeviceUtils.runCommand("cat /sys/homebutton/vib_strength").trim();
                            if (vibe.equals("0"))
                                homeVibe.setProgress(0);
                            else
                                homeVibe.setProgress(15);
                        } else {
                            homeVibe.setProgress(PrefUtils.getInt("pref_home_vibrate"));
                        }
                    } else {
                        homeVibe.setLabel(getActivity().getString(R.string.vibration));
                        if (PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_custom_homebutton")) {
                            String vibe = DeviceUtils.runCommand("cat /sys/homebutton/vib_strength").trim();
                            if (vibe.equals("0"))
                                homeVibe.setProgress(0);
                            else {
                                try {
                                    // With pro active the raw number read from the file is shown.
                                    // Text that does not parse falls back to 15, the same value
                                    // the non-pro branch uses.
                                    homeVibe.setProgress(Integer.parseInt(vibe));
                                } catch (Exception ignored) {
                                    homeVibe.setProgress(15);
                                }

                            }
                        } else {
                            homeVibe.setProgress(PrefUtils.getInt("pref_home_vibrate"));
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            } else if (buttonKey.equals("back")) {
                if (PrefUtils.getBoolean("pref_back_enabled")) {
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
                            backVibe.setLabel(ss);
                        } else {
                            backVibe.setLabel(getActivity().getString(R.string.vibration));
                            backVibe.setProgress(PrefUtils.getInt("pref_back_vibrate"));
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
                if (PrefUtils.getBoolean("pref_recents_enabled")) {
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
                            recentsVibe.setLabel(ss);
                        } else {
                            recentsVibe.setLabel(getActivity().getString(R.string.vibration));
                            recentsVibe.setProgress(PrefUtils.getInt("pref_recents_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("camera")) {
                if (PrefUtils.getBoolean("pref_cam_enabled")) {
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
                            camVibe.setLabel(ss);
                        } else {
                            camVibe.setLabel(getActivity().getString(R.string.vibration));
                            camVibe.setProgress(PrefUtils.getInt("pref_cam_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("volume")) {
                try {
                    if (PrefUtils.getBoolean("pref_volup_enabled")) {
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
                    if (PrefUtils.getBoolean("pref_voldown_enabled")) {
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
                        volVibe.setLabel(ss);

                    } else {
                        volVibe.setLabel(getActivity().getString(R.string.volume_vibration));
                        volVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException ignored) {

                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setLabel(ss);

                    } else {
                        volLongVibe.setLabel(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate_long"));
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
                    if (PrefUtils.getBoolean("pref_screenoff")
                            || PrefUtils.getBoolean("pref_screenoff_noroot")
                            || PrefUtils.getBoolean("pref_screenoff_lp")) {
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
                        PrefUtils.putBoolean("pref_voldown_screenoff_only", false);
                        PrefUtils.putBoolean("pref_volup_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("volup")) {
                if (PrefUtils.getBoolean("pref_volup_enabled")) {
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
                        volVibe.setLabel(ss);

                    } else {
                        volVibe.setLabel(getActivity().getString(R.string.volume_vibration));
                        volVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setLabel(ss);
                    } else {
                        volLongVibe.setLabel(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate_long"));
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
                    if (PrefUtils.getBoolean("pref_screenoff")
                            || PrefUtils.getBoolean("pref_screenoff_noroot")
                            || PrefUtils.getBoolean("pref_screenoff_lp")) {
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
                        PrefUtils.putBoolean("pref_volup_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("voldown")) {
                if (PrefUtils.getBoolean("pref_voldown_enabled")) {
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
                        volVibe.setLabel(ss);

                    } else {
                        volVibe.setLabel(getActivity().getString(R.string.volume_vibration));
                        volVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    SeekBarPreference volLongVibe = (SeekBarPreference) findPreference("pref_vol_vibrate_long");
                    if (!isActive) {
                        SpannableString ss = new SpannableString(getString(R.string.vol_long_press_vibration) + " ");
                        ss.setSpan(proSpan, ss.length() - 1, ss.length(), 0);
                        volLongVibe.setLabel(ss);

                    } else {
                        volLongVibe.setLabel(getActivity().getString(R.string.vol_long_press_vibration));
                        volLongVibe.setProgress(PrefUtils.getInt("pref_vol_vibrate_long"));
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
                    if (PrefUtils.getBoolean("pref_screenoff")
                            || PrefUtils.getBoolean("pref_screenoff_noroot")
                            || PrefUtils.getBoolean("pref_screenoff_lp")) {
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
                        PrefUtils.putBoolean("pref_voldown_screenoff_only", false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else if (buttonKey.equals("motion")) {
                try {
                    if (PrefUtils.getBoolean("pref_motion_enabled")) {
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
                if (!PrefUtils.getBoolean("pref_root")) {
                    PreferenceCategory motionOptCat = (PreferenceCategory) findPreference("pref_cat_motion_options");
                    SwitchPreference screenOnPref = (SwitchPreference) findPreference("pref_motion_screenon");
                    motionOptCat.removePreference(screenOnPref);
                }
            } else if (buttonKey.equals("mute")) {
                if (PrefUtils.getBoolean("pref_mute_enabled")) {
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
                            muteVibe.setLabel(ss);
                        } else {
                            muteVibe.setLabel(getActivity().getString(R.string.vibration));
                            muteVibe.setProgress(PrefUtils.getInt("pref_mute_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("bixby")) {
                try {
                    if (PrefUtils.getBoolean("pref_bixby_enabled")) {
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
                            bixbyVibe.setLabel(ss);
                        } else {
                            bixbyVibe.setLabel(getActivity().getString(R.string.vibration));
                            bixbyVibe.setProgress(PrefUtils.getInt("pref_bixby_vibrate"));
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
                if (PrefUtils.getBoolean("pref_headsethook_enabled")) {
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
                            hookVibe.setLabel(ss);
                        } else {
                            hookVibe.setLabel(getActivity().getString(R.string.vibration));
                            hookVibe.setProgress(PrefUtils.getInt("pref_headsethook_vibrate"));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("advanced")) {
                PreferenceCategory cat1 = (PreferenceCategory) findPreference("pref_cat_advanced_button");
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ((SwitchPreference) findPreference("pref_doubletap_wait")).setSummary(getActivity().getString(R.string.double_tap_wait_summary) + " " + PrefUtils.getLong("pref_doubletap_delay") + "ms");
                    } else {
                        ((CheckBoxPreference) findPreference("pref_doubletap_wait")).setSummary(getActivity().getString(R.string.double_tap_wait_summary) + " " + PrefUtils.getLong("pref_doubletap_delay") + "ms");
                    }

                    PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_advanced_experimental");
                    // The result of this read is discarded.
                    PrefUtils.getBoolean("pref_root");

                    // From SDK 29 the screenshot sound option is removed and its stored value is
                    // pinned to true.
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            cat.removePreference((SwitchPreference) findPreference("pref_screenshot_sound"));
                            PrefUtils.putBoolean("pref_screenshot_sound", true);
                        } catch (NullPointerException ignored) {

                        }
                    }
                    // Below SDK 30 the alternate screenshot option is removed and its stored value
                    // is pinned to false.
                    if (Build.VERSION.SDK_INT < 30) {
                        try {
                            cat.removePreference((SwitchPreference) findPreference("pref_alt_screenshot"));
                            PrefUtils.putBoolean("pref_alt_screenshot", false);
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
                                new LocalSocketProbe();
                                return LocalSocketProbe.isLocalServerUp();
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
                                    PrefUtils.putBoolean("keycode_server_disabled", true);
                                    try {
                                        PrefUtils.putBoolean("pref_simulate_keycodes", false);
                                        keycodePref.setChecked(false);
                                    } catch (NullPointerException ignored) {

                                    }
                                } else {
                                    PrefUtils.putBoolean("keycode_server_disabled", false);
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
                        if (PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_shizuku"))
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
                boolean enabled = PrefUtils.getBoolean("pref_fingerprint_enabled");
                findPreference("pref_fp_up").setEnabled(enabled);
                findPreference("pref_fp_down").setEnabled(enabled);
                findPreference("pref_fp_right").setEnabled(enabled);
                findPreference("pref_fp_left").setEnabled(enabled);
                try {
                    SeekBarPreference fpVibe = (SeekBarPreference) findPreference("pref_fingerprint_vibrate");
                    if (fpVibe != null) {
                        fpVibe.setLabel(getActivity().getString(R.string.vibration));
                        fpVibe.setProgress(PrefUtils.getInt("pref_fingerprint_vibrate"));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (buttonKey.equals("wake_gesture")) {
                try {
                    if (PrefUtils.getBoolean("pref_wg_enabled")) {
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
                    cameraActivityRef = new WeakReference<>((SwitchPreference) findPreference("pref_wg_enabled"));
                } catch (Exception ignored) {
                }

            } else if (buttonKey.equals("troubleshooting")) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_troubleshoot_button");
                // The model strings decide which of the two alternate-method switches is removed.
                // On the listed models the regular method is also forced off in storage.
                if (Build.MODEL.contains("BBB100") || Build.MODEL.contains("BBF100")) {
                    PrefUtils.putBoolean("pref_alt_buttonmethod", false);
                    try {
                        cat.removePreference((SwitchPreference) findPreference("pref_alt_buttonmethod"));
                    } catch (NullPointerException ignored) {

                    }
                } else {
                    cat.removePreference((SwitchPreference) findPreference("pref_alt_blackberry"));
                }
                // Only the stored value is reset here. The preference that is looked up stays on
                // screen.
                if ((PrefUtils.getBoolean("pref_root") || (!isAccessibilityFlag() || Build.VERSION.SDK_INT >= 28))) {
                    try {
                        SwitchPreference pref = (SwitchPreference) findPreference("pref_alt_lock");
                        PrefUtils.putBoolean("pref_alt_lock", false);
                    } catch (NullPointerException ignored) {

                    }
                }
                SwitchPreference pref = (SwitchPreference) findPreference("pref_usescancode");
                // The battery entry is hidden below SDK 23, on restricted builds, and once the app
                // already ignores battery optimizations.
                if (Build.VERSION.SDK_INT < 23
                        || DeviceUtils.isRestrictedBuild(getActivity())
                        || ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                    try {
                        cat.removePreference(findPreference("battery"));
                    } catch (Exception ignored) {
                    }
                }
                try {
                    if (Build.VERSION.SDK_INT >= 21 && !PrefUtils.getBoolean("pref_root") && ColorUtils.checkSelfPermission((Context) getContextRef().get(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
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
                        if (PrefUtils.getBoolean("pref_root")) {
                            pref2.setTitle(getString(R.string.root_granted));
                        }

                    }
                } catch (Exception ignored) {
                }

                try {
                    // The secure settings entry is no longer needed once root is recorded or the
                    // permission is granted.
                    if (PrefUtils.getBoolean("pref_root") || ColorUtils.checkSelfPermission((Context) getContextRef().get(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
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
                    ((PreferenceCategory) findPreference("pref_cat_advanced_experimental")).removePreference((Preference) dialogActivityRef.get());
                else if (!isActive || ColorUtils.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    ((SwitchPreference) dialogActivityRef.get()).setChecked(false);
                }
            } catch (Exception ignored) {

            }
        }
    }

    public class TextDownloadTask extends AsyncTask<String, Void, String> {
        public TextDownloadTask() {
        }

        @Override
        public String doInBackground(String... params) {
            String text = null;
            try {
                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();
                // The reader uses the platform default charset. Every line is returned with a
                // trailing newline, and on any failure the result is null, never partial text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                reader.close();
                text = response.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return text;
        }

        @Override
        public void onPostExecute(String text) {
            Activity activity = (Activity) getContextRef().get();
            // The activity may be gone by the time the download finishes, so the result is dropped
            // instead of touching a finishing screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (text != null) {
                setPendingCommand(text);
                if (getLastText() != null) {
                     showSettingsFragment(MainActivity.this);
                }
            }
        }
    }

    public static class BackupTask
            extends AsyncTask<Uri, Void, Uri> {
        public WeakReference<Context> contextRef;
        public ProgressDialog progressDialog;

        public BackupTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Uri doInBackground(Uri... uris) {
            clearProductCache();
            try {
                // The fixed 800 ms pause runs on the worker thread before any I/O, so the progress
                // dialog stays visible at least that long.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The context can be collected while the task runs; a null here reaches
            // getDefaultSharedPreferences inside the try and is only logged.
            Context context = contextRef.get();
            Uri uri = uris[0];
            Uri backupUri = null;
            try {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (uri == null) {
                    // No target given: back up to the app's external files directory
                    final File backup = new File(context.getExternalFilesDir(null).getAbsolutePath(), "ButtonMapper.bm_backup");
                    // Java serialization of the whole default preference map; a restore has to
                    // read it back with a matching ObjectInputStream and expects a Map.
                    try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(backup))) {
                        output.writeObject(sp.getAll());
                    }
                    // The file Uri is handed to grantUriAccess in onPostExecute, so the caller
                    // receives a location it can share.
                    backupUri = Uri.fromFile(backup);
                } else {
                    // Opening in mode "w" lets the provider write over the target; a null
                    // descriptor ends the task with a null result, and no file is written.
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w")) {
                        if (pfd == null) {
                            return null;
                        }
                        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(pfd.getFileDescriptor()))) {
                            output.writeObject(sp.getAll());
                        }
                    }
                    backupUri = uri;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return backupUri;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the work
            // starts; it cannot be cancelled by the user.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Uri uri) {
            // The dialog is set in onPreExecute, so it can still be null if that step failed.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showSaveResultSnackbar(contextRef.get(), uri);
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public static class RestoreTask extends AsyncTask<Uri, Void, String> {
        public WeakReference<Context> contextRef;
        public ProgressDialog progressDialog;

        public RestoreTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public String doInBackground(Uri... uris) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Uri uri = uris[0];
            // A null Uri means the fixed backup file in the external files directory that
            // BackupTask writes by default.
            if (uri == null) {
                final File backup = new File(contextRef.get().getExternalFilesDir(null).getAbsolutePath(), "ButtonMapper.bm_backup");
                if (isBackupForDevice(contextRef.get(), backup)) {
                    return importPreferences(contextRef.get(), backup);
                }
            } else if (isBackupForDeviceUri(contextRef.get(), uri)) {
                return importPreferencesFromUri(contextRef.get(), uri);
            }
            // Any source that cannot be read yields the marker "Incompatible" instead of a path,
            // and notifyContext receives it as the result.
            return "Incompatible";
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.restoring));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(String path) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showRestoreResult(contextRef.get(), path);
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
