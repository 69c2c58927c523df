package flar2.homebutton;

import app.AppContext;
import app.RootUtils;
import app.ActivityCallback;
import app.BroadcastHelper;
import app.BaseActivity;
import app.DeviceUtils;
import app.PrefUtils;
import app.ColorUtils;
import app.SupportActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {
    public static WeakReference settingsActivityRef;
    public static WeakReference dialogActivityRef;
    public static WeakReference currentActivityRef;
    public static WeakReference bixbyActivityRef;
    public static WeakReference cameraActivityRef;
    public static WeakReference mainActivityRef;
    public static WeakReference permissionActivityRef;
    public static SwitchPreference switchPreference;
    public static Toolbar mainToolbar;
    public static AlertDialog currentDialog;
    public static Snackbar currentSnackbar;
    public static Snackbar pendingSnackbar;
    public static TextView titleView;
    public static String lastText;
    public ImageView iconView;
    public static boolean accessibilityEnabled;
    public static boolean darkModeEnabled;
    public static boolean bixbyWarningShown;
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

        PrefUtils.writeBoolean("pref_contrast", false);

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
        mainActivity.checkFirstRun();
    }

    public static void scheduleDelayedTask() {
        Activity activity = (Activity) currentActivityRef.get();
        Handler handler = new Handler();
        PrefUtils.ActivityTask task = new PrefUtils.ActivityTask(activity);
        Intent[] intents = DeviceUtils.intents;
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
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(
            getString(R.string.try_again),
            (dialogInterface, i) -> MainActivity.requestCallPhonePermission(activity, dialogInterface, i)
        );
        builder.create().show();
    }

    private void showNotificationPermissionDialog(Activity activity) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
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
            builder = new AlertDialog.Builder(context, R.plurals.dialog);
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
                if (DeviceUtils.shouldShowDialog(context)) {
                    showAccessibilityDialog(context);
                } else {
                    if (currentSnackbar == null || !currentSnackbar.L()) {
                        Snackbar snackbar = AppContext.makeSnackbar(((MainActivity) currentActivityRef.get()).findViewById(R.attr.content_main), R.string.accessibility_msg);
                        snackbar.p0(view -> enableService(context, view));
                        currentSnackbar = snackbar;
                        snackbar.Y();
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
            context.startActivity(new Intent(context, SupportActivity.class));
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
                builder = new AlertDialog.Builder(context, R.plurals.dialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setMessage("\n" + context.getString(R.string.bixby_restart_msg) + "\n");
            builder.setPositiveButton(context.getString(R.string.okay), (dialogInterface, i) -> MainActivity.onNorootRestart(context, dialogInterface, i));
            builder.setCancelable(false);
            currentDialog = builder.create();
            currentDialog.show();
        } catch (Exception e) {
            PrefUtils.writeBoolean("noroot_restart", false);
        }
    }

    public static void onNorootRestart(Context context, DialogInterface dialog, int id) {
        try {
            // The flag is cleared before the restart broadcast, and the broadcast is only sent
            // when the service is running to receive it.
            PrefUtils.writeBoolean("noroot_restart", false);
            if (isServiceEnabled(context)) {
                BroadcastHelper.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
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
            PrefUtils.writeBoolean("bixby_restart", false);
            if (isServiceEnabled(activity)) {
                BroadcastHelper.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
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
            PrefUtils.writeBoolean("edge_restart", false);
            if (isServiceEnabled(activity)) {
                BroadcastHelper.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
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
     * pref_root. The text is inserted as typed, and the last command is remembered for the next
     * dialog.
     */
    public static void saveShellCommand(EditText input, String key, DialogInterface dialog, int id) {
        try {
            String commandLabel = input.getText().toString();
            if (commandLabel != null) {
                String iconSuffix = PrefUtils.getBoolean("pref_root") ? ";i.mode=0;S.iconResName=ic_root;end" : ";i.mode=0;S.iconResName=ic_shell;end";
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + commandLabel + iconSuffix);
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
    public static boolean onCommandEditorAction(EditText input, String key, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            try {
                String commandLabel = input.getText().toString();
                if (commandLabel != null) {
                    String iconSuffix = PrefUtils.getBoolean("pref_root") ? ";i.mode=0;S.iconResName=ic_root;end" : ";i.mode=0;S.iconResName=ic_shell;end";
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + commandLabel + iconSuffix);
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
}
