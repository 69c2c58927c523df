/*
 * Hosts the per-button settings screen and the dialogs that finish setting up an action picked for
 * a button. On every resume it swaps in a fresh ButtonPrefFragment, and the ActivityCallback
 * methods open the dialog that collects a key code, link, shell command, custom intent or HTTP
 * request. Each input dialog gets a preference key and the value stored under it before the pick.
 * OK writes an intent URI string ("#Intent;...;end") under that key, plus a "pref_last_*" copy
 * that prefills the next dialog; Cancel, back or an empty key code puts the old value back. The
 * static dialog field and activityRef are shared with the fragment and the static helpers.
 */
package app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import flar2.homebutton.ProActivity;
import flar2.homebutton.R;
import flar2.homebutton.adapters.AppPickerPref;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

public class ButtonPrefActivity extends BaseActivity implements ActivityCallback {

    /**
     * Holds the last dialog that most show methods create, so onDestroy, the fragment's onPause
     * and the TV editor-action handlers can dismiss it. Each new dialog overwrites it without
     * dismissing the previous one. The Bluetooth and notification permission dialogs and the pro
     * dialog are never stored here, so those paths cannot close them.
     */
    public static AlertDialog dialog;
    /**
     * Points at the newest instance and is set in onCreate. The static showProDialog and
     * openShortcutPicker reach the activity only through it, so they need a live instance: get()
     * returns null once the reference has been cleared in onDestroy.
     */
    public static WeakReference activityRef;
    /**
     * Computed in each onCreate and read by the fragment through isVibratorAvailable. It decides
     * whether the vibration row is added, and with it whether the options header appears before
     * Lollipop.
     */
    public static boolean vibratorAvailable;

    /**
     * Opens the key code dialog. The first argument is the preference key that OK writes and the
     * second is the old value that cancel puts back; the dialog callbacks below pass their two
     * strings the same way.
     */
    @Override
    public void onCommandReceived(final String keyCode, final String pref) {
        showKeyCodeDialog(keyCode, pref);
    }

    /**
     * Opens the shell command dialog, not a link dialog.
     */
    @Override
    public void onLinkRequested(final String command, final String pref) {
        showCommandDialog(command, pref);
    }

    /**
     * Opens the custom intent dialog, with fields for action, package, component, data and two
     * extras, and the start-as-activity box.
     */
    @Override
    public void onSettingChanged(final String intentShortcut, final String pref) {
        showIntentDialog(intentShortcut, pref);
    }

    /**
     * Opens the link dialog, which stores an ACTION_LINK action holding the typed URL.
     */
    @Override
    public void onCommandResult(final String url, final String pref) {
        showUrlDialog(url, pref);
    }

    /**
     * type picks the HTTP dialog variant: "GET" shows only the URL field, while "POST" adds a data
     * field and its own history.
     */
    @Override
    public void onCommandResultDetailed(final String url, final String pref, final String type) {
        showHttpDialog(url, pref, type);
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void onProDialogRequested() {
        showProDialog();
    }

    /**
     * Below Lollipop this only shows a dialog explaining the secure settings requirement. From
     * Lollipop on it starts AdbSetupActivity, passing EXTRA_SETUP_TYPE as the literal 4.
     */
    @Override
    public void launchSetupActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            showSecureSettingsDialog();
        else {
            Intent intent = new Intent(this, AdbSetupActivity.class);
            SetupType setupType = SetupType.ACTIVE_EDGE;
            intent.putExtra("EXTRA_SETUP_TYPE", 4);
            startActivity(intent);
        }
    }

    @Override
    public void onNoRoot() {
        showNoRootDialog();
    }

    /**
     * Opens the second key code dialog, whose field takes digits only and whose entries go to
     * their own "pref_last_code2" history.
     */
    @Override
    public void onCommandFailed(final String keyCode2, final String pref2) {
        showKeyCode2Dialog(keyCode2, pref2);
    }

    /**
     * The mute dialog and the notification policy access it leads to exist only from Marshmallow,
     * so older releases show nothing here.
     */
    @Override
    public void onPermissionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            showMuteDialog();
    }

    @Override
    public void onStateRefresh() {
        showSplitScreenDialog();
    }

    @Override
    public void onPrenougat() {
        showPreNougatDialog();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and overridePendingTransition set right
        // after the finish is the one applied. The 0 means no enter animation for the screen
        // underneath.
        super.onBackPressed();
        this.overridePendingTransition(0, R.anim.slide_in_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slide comes first, because the last overridePendingTransition call before the
        // transition starts is the one that takes effect, so a requested fade wins.
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        // fadeOnCreate is a one-shot flag. It is reset here, so only the next creation after
        // someone sets it fades in instead of sliding.
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }
        // Runs before super.onCreate and setContentView, so whatever theme it applies is in place
        // when the toolbar and layout inflate.
        RootUtils.applyTheme(this);
        // Each new instance replaces the shared reference, which onDestroy compares against before
        // dismissing.
        activityRef = new WeakReference(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buttonpref);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Before Lollipop the back arrow drawable is tinted white with SRC_ATOP, which keeps its
        // shape and replaces its color so it shows on the toolbar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable actionDrawable = ColorUtils.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            actionDrawable.setColorFilter(ColorUtils.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(actionDrawable);
        }

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A missing Vibrator service means the fragment offers no vibration row.
        vibratorAvailable = vibrator != null;
        // These two device names are treated as having no vibrator even when the service exists.
        if (Build.DEVICE.equals("flo") || Build.DEVICE.equals("deb"))
            vibratorAvailable = false;
    }

    /**
     * Lets the fragment store its own dialogs here, so the same dismiss paths in onPause and
     * onDestroy close them.
     */
    public static void setDialog(AlertDialog dialog) {
        ButtonPrefActivity.dialog = dialog;
    }

    public static AlertDialog getDialog() {
        return dialog;
    }

    public static boolean isVibratorAvailable() {
        return vibratorAvailable;
    }

    @Override
    public void onDestroy() {
        // Drops the static fragment pointer that ButtonPrefFragment sets in its onCreate, so
        // pickers stop reaching the fragment of a dying activity.
        AppPickerPref.fragment = null;
        // The identity check stops an older instance that is destroyed after a newer one was
        // created from dismissing the newer instance's dialog. Setting the field to null
        // afterwards avoids a second dismiss on a window that is gone.
        if (dialog != null && activityRef != null && activityRef.get() == this) {
            dialog.dismiss();
            dialog = null;
        }
        // From here on, static helpers that read activityRef get null until the next onCreate.
        if (activityRef != null) activityRef.clear();
        super.onDestroy();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request codes match those used by the request*Permission helpers below and by the
        // fragment: 123 camera, 121 storage, 113 Bluetooth connect, 114 notifications and 111
        // phone calls. Each request asks for one permission, so only the first result is read.
        switch (requestCode) {
            case 123:
                // An empty result array means the request was interrupted, so no dialog is shown.
                if (grantResults.length == 0) {
                    return;
                }
                // A grant needs no further step. On a denial the try-again dialog appears only
                // while shouldShowRequestPermissionRationale is true, so once the user has chosen
                // not to be asked again the denial passes silently.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                        showCameraPermissionDenied(this);
                    else {

                    }
                }

                break;
            case 121:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        showStoragePermissionDenied(this);
                    else {
                    }
                }

                break;
            case 113:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT))
                        showBluetoothPermissionDenied(this);
                    else {
                    }
                }

                break;
            case 114:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                        showNotificationPermissionDenied(this);
                    else {
                    }
                }

                break;
            case 111:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                        showCallPermissionDenied(this);
                    else {
                    }
                }
                break;
        }
    }

    /**
     * Replaces the fragment rather than adding one on every resume, so the screen is rebuilt from
     * the current preferences without stacked copies. A commit after the state has been saved
     * throws IllegalStateException, which is swallowed here.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_buttonpref, new ButtonPrefFragment()).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one and never stores it in dialog,
     * so onDestroy and onPause do not dismiss it. It has a title but no message, and Try again
     * repeats the request with code 113.
     */
    public final void showBluetoothPermissionDenied(final Activity c) {

        final android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new android.app.AlertDialog.Builder(this, R.style.dialog);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            builder = new android.app.AlertDialog.Builder(this);
        else
            builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.permission_denied));

        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.try_again), (dialog12, id) -> requestBluetoothPermission(c, dialog12, id));

        builder.create().show();
    }

    /**
     * Static, so the fragment can call it without holding the activity. Every access goes through
     * activityRef, so it must run while an instance is alive. The header is grey in contrast mode,
     * No dismisses the dialog and Unlock starts ProActivity.
     */
    public static void showProDialog() {

        DialogBuilder dialog = new DialogBuilder((Context) activityRef.get());
        dialog.icon = ColorUtils.getDrawable((Context) activityRef.get(), R.drawable.ic_key);
        dialog.headerColor = PrefUtils.getBoolean("pref_contrast") ? R.color.grey : R.color.colorPrimary;
        // Blank lines before and after the text pad the message inside the dialog.
        dialog.description = "\n" + ((ButtonPrefActivity) activityRef.get()).getString(R.string.pro_dialog_msg) + "\n";
        dialog.title = ((ButtonPrefActivity) activityRef.get()).getString(R.string.unlock_title);
        dialog.negativeText = ((ButtonPrefActivity) activityRef.get()).getString(R.string.no_thanks);
        dialog.onNegative = (view, shownDialog) -> dismissDialog(view, shownDialog);
        dialog.positiveText = ((ButtonPrefActivity) activityRef.get()).getString(R.string.unlock);
        dialog.onPositive = (view, shownDialog) -> openShortcutPicker(view, shownDialog);

        dialog.show();
    }

    /**
     * Failures while dismissing, such as on a window that is already gone, are ignored.
     */
    private static void dismissDialog(final View view, final Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Starts ProActivity from the activity held in activityRef. Any failure, including a cleared
     * reference, is swallowed.
     */
    private static void openShortcutPicker(final View view, final Dialog dialog) {
        try {
            ((ButtonPrefActivity) activityRef.get()).startActivity(new Intent((Context) activityRef.get(), ProActivity.class));
        } catch (Exception e) {
        }
    }

    public final void showKeyCodeDialog(final String key, final String value) {
        final AlertDialog.Builder builder;

        // Most dialogs here share this theme choice. Below Lollipop they use the plain dialog
        // style; otherwise pref_contrast wins over pref_color, values 4, 5 and 6 pick aqua, orange
        // and pink, and any other value gives the default round style. With contrast off and
        // pref_color 5 the builder gets dialog_round_orange.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.enter_keycode));
        final EditText input = new EditText(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The 56 margins are raw pixels, not density-independent units, and inset the field from
        // both dialog edges.
        params.leftMargin = 56;
        params.rightMargin = 56;
        input.setLayoutParams(params);
        relativeLayout.addView(input);
        builder.setView(relativeLayout);

        // Prefills the last code that was saved. Because of select-all on focus, typing replaces
        // it at once.
        if (PrefUtils.prefs().contains("pref_last_code")) {
            input.setText(PrefUtils.getString("pref_last_code"));
        }

        input.setSelectAllOnFocus(true);
        // Linkify marks the URL in the message, but taps only work once LinkMovementMethod is set
        // on the message view, and that view exists only after show.
        final SpannableString s = new SpannableString("\n" + getString(R.string.list_keycodes) + "\n" + "https://docs.example/android-key-codes/" + "\n");
        Linkify.addLinks(s, Linkify.ALL);
        builder.setMessage(s);
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onKeyCodeNegative(key, value, dialog12, id));
        builder.setPositiveButton(getString(R.string.okay), (dialog12, id) -> saveCustomKeyCode(input, key, value, dialog12, id));
        // Assigned before show so the TV editor-action handler can dismiss this same dialog
        // through the static field.
        ButtonPrefActivity.dialog = builder.create();

        // On phones the keyboard is forced open. On TV the keyboard's Done action saves and closes
        // the dialog through onKeyCodeEditorAction.
        if (!DeviceUtils.isTv(this)) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setOnEditorActionListener((v, actionId, event) -> onKeyCodeEditorAction(input, key, value, v, actionId, event));
        }

        ButtonPrefActivity.dialog.show();
        // Gives focus to the container rather than the field, so select-all does not run at once.
        relativeLayout.requestFocus();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        // The listener is attached after show. Back or a tap outside cancels, and the listener
        // puts the old value back just as the Cancel button does.
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onKeyCodeCancel(key, value, dialog1));
    }

    public final void showUrlDialog(final String key, final String value) {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        // Reuses the command title string for the link dialog.
        builder.setTitle(getString(R.string.enter_cmd));
        final EditText input = new EditText(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 56;
        params.rightMargin = 56;
        input.setLayoutParams(params);
        relativeLayout.addView(input);
        builder.setView(relativeLayout);
        input.setSelectAllOnFocus(true);
        if (PrefUtils.prefs().contains("pref_last_url")) {
            input.setText(PrefUtils.getString("pref_last_url"));
        }
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onUrlNegative(key, value, dialog12, id));
        // Unlike the key code dialog, OK here saves even an empty field, because saveLinkUrl gets
        // no old value to fall back on.
        builder.setPositiveButton(getString(R.string.okay), (dialog12, id) -> saveLinkUrl(input, key, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();

        if (!DeviceUtils.isTv(this)) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // On TV, Done goes to onLinkEditorAction, which saves and closes the dialog.
            input.setOnEditorActionListener((v, actionId, event) -> onLinkEditorAction(input, key, v, actionId, event));
        }

        ButtonPrefActivity.dialog.show();
        relativeLayout.requestFocus();
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onUrlCancel(key, value, dialog1));
    }

    public final void showNoRootDialog() {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        // Newlines around the text pad the message vertically. The dialog has only an OK button
        // that does nothing beyond closing it.
        final String message = "\n" + getString(R.string.noroot_msg) + "\n";
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), null);
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showSecureSettingsDialog() {

        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.secure_settings));
        // Not cancelable, so back and outside taps are ignored and only OK closes it.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.secure_settings_msg));
        builder.setPositiveButton(getString(R.string.okay), null);
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showPreNougatDialog() {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        final String message = "\n" + getString(R.string.prenougat_msg) + "\n";
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), null);
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showSplitScreenDialog() {
        final AlertDialog.Builder builder;

        // From Lollipop on this dialog uses the default theme, without the contrast or color
        // variants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            builder = new AlertDialog.Builder(this);
        else
            builder = new AlertDialog.Builder(this);
        final String message = "\n" + getString(R.string.splitscreen_msg) + "\n";
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), null);
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showNotificationPermissionDenied(final Activity c) {

        // Framework AlertDialog that is never stored in dialog. It has only a title, and Try again
        // repeats the request with code 114.
        final android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new android.app.AlertDialog.Builder(this, R.style.dialog);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            builder = new android.app.AlertDialog.Builder(this);
        else
            builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.permission_denied));

        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.try_again), (dialog12, id) -> requestNotificationPermission(c, dialog12, id));

        builder.create().show();
    }

    public final void showCallPermissionDenied(final Activity c) {
        final AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        // The message repeats the title text.
        builder.setMessage(getString(R.string.permission_denied));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Try again requests CALL_PHONE again with code 111, so onRequestPermissionsResult can
        // show this dialog again after another denial.
        builder.setPositiveButton(getString(R.string.try_again), (dialog12, id) -> requestCallPermission(c, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showStoragePermissionDenied(final Activity c) {
        final AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.permission_denied));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Try again requests storage access again with code 121.
        builder.setPositiveButton(getString(R.string.try_again), (dialog12, id) -> requestStoragePermission(c, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showCameraPermissionDenied(final Activity c) {
        final AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.permission_denied));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.permission_denied));
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Try again requests the camera again with code 123.
        builder.setPositiveButton(getString(R.string.try_again), (dialog12, id) -> requestCameraPermission(c, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    public final void showIntentDialog(final String key, final String value) {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.enter_intent));

        // The fields are stacked in one RelativeLayout. Each field's params put it BELOW the
        // previous view's id, in the order action, package, component, data, first extra, second
        // extra, checkbox. The ids must be set before the next rule reads them with getId, and
        // must differ from one another, or the chain collapses.
        final EditText input = new EditText(this);
        input.setHint(R.string.action);
        input.setId(9876);
        final RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p1.leftMargin = 56;
        p1.rightMargin = 56;

        final EditText inputP = new EditText(this);
        inputP.setHint(R.string.package_optional);
        inputP.setId(9877);
        final RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p2.leftMargin = 56;
        p2.rightMargin = 56;
        // The p1 to p6 numbering does not follow screen order; each BELOW rule alone decides the
        // position.
        p2.addRule(RelativeLayout.BELOW, input.getId());

        final EditText inputComp = new EditText(this);
        inputComp.setHint(R.string.component_optional);
        inputComp.setId(98772);
        final RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p5.leftMargin = 56;
        p5.rightMargin = 56;
        p5.addRule(RelativeLayout.BELOW, inputP.getId());

        final EditText inputData = new EditText(ButtonPrefActivity.this);
        inputData.setHint(R.string.data_optional);
        inputData.setId(98771);
        final RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p4.leftMargin = 56;
        p4.rightMargin = 56;
        p4.addRule(RelativeLayout.BELOW, inputComp.getId());

        final EditText inputE = new EditText(ButtonPrefActivity.this);
        inputE.setHint(R.string.key_value);
        inputE.setId(9878);
        final RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p3.leftMargin = 56;
        p3.rightMargin = 56;
        p3.addRule(RelativeLayout.BELOW, inputData.getId());

        final EditText inputE2 = new EditText(ButtonPrefActivity.this);
        inputE2.setHint(R.string.key_value);
        inputE2.setId(9879);
        final RelativeLayout.LayoutParams p32 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p32.leftMargin = 56;
        p32.rightMargin = 56;
        p32.addRule(RelativeLayout.BELOW, inputE.getId());

        final CheckBox box = new CheckBox(ButtonPrefActivity.this);
        box.setText(R.string.start_as_activity);
        // Unchecked unless the saved intent below says otherwise.
        box.setChecked(false);
        box.setId(9880);
        final RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p6.leftMargin = 56;
        p6.rightMargin = 56;
        p6.addRule(RelativeLayout.BELOW, inputE2.getId());

        // Prefills every field from the last saved custom intent. Intent.parseUri decodes the
        // encoded extras, and a parse failure leaves all fields empty.
        if (PrefUtils.prefs().contains("pref_last_intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(PrefUtils.getString("pref_last_intent"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String prefLabel = intent.getStringExtra("prefLabel");
                String prefPackage = intent.getStringExtra("prefPackage");
                String prefC = intent.getStringExtra("prefComp");
                String prefData = intent.getStringExtra("prefData");
                String prefE = intent.getStringExtra("prefExtra");
                String prefE2 = intent.getStringExtra("prefExtra2");
                input.setText(prefLabel);
                inputP.setText(prefPackage);
                inputComp.setText(prefC);
                inputData.setText(prefData);
                inputE.setText(prefE);
                inputE2.setText(prefE2);
                try {
                    // A missing prefActivity extra leaves the box unchecked.
                    box.setChecked(intent.getBooleanExtra("prefActivity", false));
                } catch (Exception ignored) {

                }
            }
        }
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onIntentNegative(key, value, dialog12, id));
        // OK always saves, even with every field empty. Cancel and back put the old value back.
        builder.setPositiveButton(R.string.okay, (dialog12, id) -> saveCustomIntent(input, inputP, inputComp, inputData, inputE, inputE2, key, box, dialog12, id));

        // The ScrollView keeps all seven rows reachable while the forced keyboard covers part of
        // the screen.
        ScrollView scrollView = new ScrollView(ButtonPrefActivity.this);
        ViewGroup layout = new RelativeLayout(ButtonPrefActivity.this);
        scrollView.addView(layout);

        layout.addView(input, p1);
        layout.addView(inputP, p2);//package
        layout.addView(inputComp, p5);//component
        layout.addView(inputData, p4);//data
        layout.addView(inputE, p3);
        layout.addView(inputE2, p32);//extra2
        layout.addView(box, p6);
        builder.setView(scrollView);
        ButtonPrefActivity.dialog = builder.create();
        // The keyboard is forced visible here even on TV, and no Done handler is attached, so only
        // the buttons save.
        ButtonPrefActivity.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ButtonPrefActivity.dialog.show();
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onIntentCancel(key, value, dialog1));
    }

    public final void showHttpDialog(final String key, final String value, final String method) {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);

        // Any method other than exactly "GET" gets the POST title. Only exact "GET" and "POST" get
        // history prefill, and only "POST" adds the data field.
        if (method.equals("GET"))
            builder.setTitle(getString(R.string.action_http));
        else
            builder.setTitle(getString(R.string.action_http_post));

        final EditText input = new EditText(this);
        input.setHint("URL");
        input.setId(9816);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 56;
        params.rightMargin = 56;

        final EditText inputData = new EditText(ButtonPrefActivity.this);
        final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        if (method.equals("POST")) {
            // The hint spans several lines, showing one name=value pair per line.
            inputData.setHint(getString(R.string.data_optional) + "\nexample:\nname=Joe Blow\nnumber=682");
            inputData.setId(9818);
            params2.leftMargin = 56;
            params2.rightMargin = 56;
            // Places the data field below the URL field by its id, which is set just before.
            params2.addRule(RelativeLayout.BELOW, input.getId());
        }

        // GET and POST keep separate histories, so each variant prefills from its own last entry.
        if (method.equals("GET") && PrefUtils.prefs().contains("pref_last_http_get")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(PrefUtils.getString("pref_last_http_get"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                String prefUrl = intent.getStringExtra("prefUrl");
                input.setText(prefUrl);
            }
        }

        if (method.equals("POST") && PrefUtils.prefs().contains("pref_last_http_post")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(PrefUtils.getString("pref_last_http_post"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                // The URL and data come back decoded by parseUri, as they were typed.
                String prefUrl = intent.getStringExtra("prefUrl");
                input.setText(prefUrl);

                String prefData = intent.getStringExtra("prefData");
                inputData.setText(prefData);
            }
        }

        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onHttpNegative(key, value, dialog12, id));
        builder.setPositiveButton(R.string.okay, (dialog12, id) -> saveHttpRequest(input, method, inputData, key, dialog12, id));

        ScrollView scrollView = new ScrollView(ButtonPrefActivity.this);
        ViewGroup layout = new RelativeLayout(ButtonPrefActivity.this);
        scrollView.addView(layout);

        layout.addView(input, params);
        // For GET, inputData is never added and its empty text is ignored on save.
        if (method.equals("POST"))
            layout.addView(inputData, params2);

        builder.setView(scrollView);

        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ButtonPrefActivity.dialog.show();
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onHttpCancel(key, value, dialog1));
    }

    public final void showCommandDialog(final String key, final String value) {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        } else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);

        builder.setTitle(getString(R.string.enter_cmd));

        final EditText input = new EditText(ButtonPrefActivity.this);
        RelativeLayout relativeLayout = new RelativeLayout(ButtonPrefActivity.this);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 56;
        params.rightMargin = 56;
        input.setLayoutParams(params);
        relativeLayout.addView(input);
        builder.setView(relativeLayout);
        input.setSelectAllOnFocus(true);
        // Prefills the last command that was saved.
        if (PrefUtils.prefs().contains("pref_last_command")) {
            input.setText(PrefUtils.getString("pref_last_command"));
        }
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onShellNegative(key, value, dialog12, id));
        builder.setPositiveButton(getString(R.string.okay), (dialog12, id) -> saveShellCommand(input, key, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();

        if (!DeviceUtils.isTv(this)) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // On TV, Done goes to onShellEditorAction, which saves like OK and closes the dialog.
            input.setOnEditorActionListener((v, actionId, event) -> onShellEditorAction(input, key, v, actionId, event));
        }
        ButtonPrefActivity.dialog.show();
        relativeLayout.requestFocus();
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onShellCancel(key, value, dialog1));
    }

    public final void showMuteDialog() {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else
            builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_mute));
        // Not cancelable and without a Cancel button, so the dialog closes only through OK.
        builder.setCancelable(false);
        // The list order fixes the stored index: 0 blocks everything, 1 allows alarms and 2 is the
        // custom option.
        final CharSequence[] prefList = {getString(R.string.dnd_block_everything), getString(R.string.dnd_allow_alarms), getString(R.string.dnd_custom)};
        int selection = PrefUtils.getInt("pref_dnd_option");
        // Each tap stores its index at once, so the last tap stands even before OK is pressed.
        final DialogInterface.OnClickListener radioModeListener = (dialog12, which) -> saveDndOption(dialog12, which);
        builder.setSingleChoiceItems(prefList, selection, radioModeListener);
        // OK opens the notification policy access screen only if access has not been granted yet.
        builder.setPositiveButton(getString(R.string.okay), (dialog12, id) -> openNotificationPolicySettings(dialog12, id));
        ButtonPrefActivity.dialog = builder.create();
        ButtonPrefActivity.dialog.show();
    }

    @TargetApi(23)
    private void openNotificationPolicySettings(DialogInterface dialog12, int id) {
        // isNotificationPolicyAccessGranted exists only from Marshmallow, so the call sits behind
        // its own version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                try {
                    // If no activity can show that settings screen, the step is skipped.
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    public final void showKeyCode2Dialog(final String key, final String value) {
        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.dialog);
        else if (PrefUtils.getBoolean("pref_contrast"))
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        else if (PrefUtils.getInt("pref_color") == 4)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        else if (PrefUtils.getInt("pref_color") == 5)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        else if (PrefUtils.getInt("pref_color") == 6)
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        else
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        builder.setTitle(getString(R.string.enter_keycode));
        final EditText input = new EditText(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 56;
        params.rightMargin = 56;
        input.setLayoutParams(params);
        relativeLayout.addView(input);
        builder.setView(relativeLayout);

        // Prefills from its own history, separate from the first key code dialog.
        if (PrefUtils.prefs().contains("pref_last_code2")) {
            input.setText(PrefUtils.getString("pref_last_code2"));
        }

        input.setSelectAllOnFocus(true);
        // Number input type, so the keyboard offers digits only.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        final SpannableString s = new SpannableString("\n" + getString(R.string.list_keycodes) + "\n" + "https://docs.example/android-key-codes/" + "\n");
        Linkify.addLinks(s, Linkify.ALL);
        builder.setMessage(s);
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onKeyCode2Negative(key, value, dialog12, id));
        builder.setPositiveButton(getString(R.string.okay), (dialog12, id) -> saveKeyCode2(input, key, value, dialog12, id));
        ButtonPrefActivity.dialog = builder.create();

        if (!DeviceUtils.isTv(this)) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // On TV, Done goes to onKeyCode2EditorAction, which saves or restores and then closes.
            input.setOnEditorActionListener((v, actionId, event) -> onKeyCode2EditorAction(input, key, value, v, actionId, event));
        }

        ButtonPrefActivity.dialog.show();
        relativeLayout.requestFocus();
        TextView message = (TextView)dialog.findViewById(android.R.id.message);
        // Makes the linkified URL in the message respond to taps; this is possible only after show
        // has created the view.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        ButtonPrefActivity.dialog.setOnCancelListener(dialog1 -> onKeyCode2Cancel(key, value, dialog1));
    }

    /**
     * Back or an outside tap puts the previous action back.
     */
    private void onHttpCancel(final String key, final String value, final DialogInterface dialog1) {
        PrefUtils.putString(key, value);
    }

    private void onHttpNegative(final String key, final String value, final DialogInterface dialog1, final int id) {
        try {
            // Cancel puts the previous action back, and any failure while writing is ignored.
            PrefUtils.putString(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Values are escaped before being put into the intent URI, so a ';' in the URL or data does
     * not split the stored string.
     */
    private void saveHttpRequest(EditText input, String method, EditText inputData, String key, DialogInterface dialog1, int id) {

        try {

            // For a URL containing "a;b" the stored extra holds "a%3Bb", which Intent.parseUri
            // decodes back when the dialog prefills.
            String url = Uri.encode(input.getText().toString());
            String data = "";
            if (method.equals("POST")) {
                Editable editable = inputData.getText();
                // For GET, data stays empty and is not written into the URI.
                if (editable != null)
                    data = Uri.encode(editable.toString());
            }
            if (method.equals("GET")) {

                // The same string goes under the button's key and into the GET history, so the
                // next GET dialog shows this URL.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_HTTP;S.prefUrl=" + url + ";i.mode=0;S.iconResName=ic_http;" + "end");
                PrefUtils.putString("pref_last_http_get", "#Intent;action=homebutton.intent.action.ACTION_HTTP;S.prefUrl=" + url + ";i.mode=0;S.iconResName=ic_http;" + "end");
            } else if (method.equals("POST")) {
                // POST strings also carry prefData and feed the separate POST history.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_HTTP_POST;S.prefUrl=" + url + ";S.prefData=" + data + ";i.mode=0;S.iconResName=ic_http;" + "end");
                PrefUtils.putString("pref_last_http_post", "#Intent;action=homebutton.intent.action.ACTION_HTTP_POST;S.prefUrl=" + url + ";S.prefData=" + data + ";i.mode=0;S.iconResName=ic_http;" + "end");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUrlNegative(final String key, final String value, final DialogInterface dialog1, final int id) {
        //Restore stored setting
        PrefUtils.putString(key, value);
    }

    private void onUrlCancel(final String key, final String value, final DialogInterface dialog1) {
        //Restore stored setting
        PrefUtils.putString(key, value);
    }

    private void saveLinkUrl(EditText input, String key, DialogInterface dialog12, int id) {

        String url = input.getText().toString();
        if (url != null) {
            // The stored action encodes the URL, while pref_last_url keeps the raw text because it
            // is shown back in the field as it is.
            PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + Uri.encode(url) + ";i.mode=0;S.iconResName=ic_link;" + "end");
            PrefUtils.putString("pref_last_url", url);
        }
    }

    private void saveShellCommand(EditText input, String key, DialogInterface dialog12, int id) {

        String command = input.getText().toString();
        if (command != null) {
            // Both branches store the same action; only the icon differs, ic_root when pref_root
            // is set and ic_shell otherwise. The history keeps the raw command.
            if (PrefUtils.getBoolean("pref_root"))
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(command) + ";i.mode=0;S.iconResName=ic_root;" + "end");
            else
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(command) + ";i.mode=0;S.iconResName=ic_shell;" + "end");
            PrefUtils.putString("pref_last_command", command);
        }
    }

    private void saveDndOption(DialogInterface dialog12, int which) {
        // which is the radio position, 0 to 2 in the list order built by showMuteDialog.
        PrefUtils.putInt("pref_dnd_option", which);

    }

    private void saveCustomKeyCode(EditText input, String key, String value, DialogInterface dialog12, int id) {
        String code = input.getText().toString();
        if (!code.isEmpty()) {

            // The label is the action_custom string, a space and the typed code, without encoding;
            // for code 24 it ends in " 24". The history keeps only the code.
            PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=" + getResources().getString(R.string.action_custom) + " " + code + ";i.mode=0;S.iconResName=ic_edit;" + "end");
            PrefUtils.putString("pref_last_code", code);
        } else {
            // An empty entry puts the previous action back, as Cancel does.
            onKeyCodeNegative(key, value, dialog12, id);
        }
    }

    private void saveKeyCode2(EditText input, String key, String value, DialogInterface dialog12, int id) {

        String code2 = input.getText().toString();
        if (!code2.isEmpty()) {
            // Same format under the CUSTOM_KEY2 action, with its own history key.
            PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.CUSTOM_KEY2;S.prefLabel=" + getResources().getString(R.string.action_custom) + " " + code2 + ";i.mode=0;S.iconResName=ic_edit;" + "end");
            PrefUtils.putString("pref_last_code2", code2);
        } else {
            onKeyCode2Negative(key, value, dialog12, id);
        }
    }

    /**
     * Handles Done from the TV keyboard. It saves like OK, or restores like Cancel when the field
     * is empty, then dismisses the static dialog and returns true to consume the action. Other
     * actions return false and get default handling.
     */
    private boolean onKeyCodeEditorAction(EditText input, String key, String value, TextView v, int actionId, KeyEvent event) {
        boolean b = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String code = input.getText().toString();
            if (!code.isEmpty()) {
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=" + getResources().getString(R.string.action_custom) + " " + code + ";i.mode=0;S.iconResName=ic_edit;" + "end");
                PrefUtils.putString("pref_last_code", code);
            } else {
                // Dismissing in code does not fire the cancel listener, so the old value is put
                // back here explicitly.
                onKeyCodeCancel(key, value, dialog);
            }
            dialog.dismiss();
            b = true;
        }
        return b;
    }

    /**
     * Same steps as onKeyCodeEditorAction, for the numeric dialog with its own action and history.
     */
    private boolean onKeyCode2EditorAction(EditText input, String key, String value, TextView v, int actionId, KeyEvent event) {
        boolean b = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String code2 = input.getText().toString();
            if (!code2.isEmpty()) {
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.CUSTOM_KEY2;S.prefLabel=" + getResources().getString(R.string.action_custom) + " " + code2 + ";i.mode=0;S.iconResName=ic_edit;" + "end");
                PrefUtils.putString("pref_last_code2", code2);
            } else {
                onKeyCode2Cancel(key, value, dialog);
            }
            dialog.dismiss();
            b = true;
        }
        return b;
    }

    /**
     * Saves whatever text is present, empty text included, then closes the dialog and consumes
     * Done.
     */
    private boolean onLinkEditorAction(EditText input, String key, TextView v, int actionId, KeyEvent event) {
        boolean b = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String url = input.getText().toString();
            if (url != null) {

                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + Uri.encode(url) + ";i.mode=0;S.iconResName=ic_link;" + "end");
                PrefUtils.putString("pref_last_url", url);
            }
            dialog.dismiss();
            b = true;
        }
        return b;
    }

    private boolean onShellEditorAction(EditText input, String key, TextView v, int actionId, KeyEvent event) {
        boolean b = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String command = input.getText().toString();
            if (command != null) {
                // Same root or shell icon choice as saveShellCommand.
                if (PrefUtils.getBoolean("pref_root"))
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(command) + ";i.mode=0;S.iconResName=ic_root;" + "end");
                else
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(command) + ";i.mode=0;S.iconResName=ic_shell;" + "end");
                PrefUtils.putString("pref_last_command", command);
            }
            dialog.dismiss();
            b = true;
        }
        return b;
    }

    /**
     * Empty fields become empty extras. Every value is Uri.encoded, so a ';' or '=' in a field
     * cannot break the URI, and the checkbox becomes B.prefActivity=true or false.
     */
    private void saveCustomIntent(EditText input, EditText inputP, EditText inputComp, EditText inputData, EditText inputE, EditText inputE2, String key, CheckBox box, DialogInterface dialog12, int id) {
        String action = input.getText().toString();
        String pkg = "";
        Editable editable = inputP.getText();
        if (editable != null)
            pkg = inputP.getText().toString();
        String comp = "";
        Editable editableC = inputComp.getText();
        if (editableC != null)
            comp = inputComp.getText().toString();
        String data = "";
        Editable editableD = inputData.getText();
        if (editableD != null)
            data = inputData.getText().toString();
        String extra = "";
        Editable extraEditable = inputE.getText();
        if (extraEditable != null)
            extra = inputE.getText().toString();
        String extra2 = "";
        Editable extra2Editable = inputE2.getText();
        if (extra2Editable != null)
            extra2 = inputE2.getText().toString();

        // Writes the button action, and the same string as pref_last_intent, which
        // showIntentDialog parses back for its prefill.
        PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.CUSTOM_INTENT;S.prefLabel=" + Uri.encode(action) + ";S.prefPackage=" + Uri.encode(pkg) + ";S.prefData=" + Uri.encode(data) + ";S.prefComp=" + Uri.encode(comp) + ";S.prefExtra=" + Uri.encode(extra) + ";S.prefExtra2=" + Uri.encode(extra2) + ";B.prefActivity=" + box.isChecked() + ";i.mode=0;S.iconResName=ic_intent;" + "end");
        PrefUtils.putString("pref_last_intent", "#Intent;action=homebutton.intent.action.CUSTOM_INTENT;S.prefLabel=" + Uri.encode(action) + ";S.prefPackage=" + Uri.encode(pkg) + ";S.prefData=" + Uri.encode(data) + ";S.prefComp=" + Uri.encode(comp) + ";S.prefExtra=" + Uri.encode(extra) + ";S.prefExtra2=" + Uri.encode(extra2) + ";B.prefActivity=" + box.isChecked() + ";i.mode=0;S.iconResName=ic_intent;" + "end");
    }

    /**
     * These restore handlers write the value captured when the dialog opened back under the key,
     * undoing any write made in the meantime, for the Cancel button and for back or outside taps
     * alike.
     */
    private void onShellNegative(String key, String value, final DialogInterface dialog1, final int id) {
        PrefUtils.putString(key, value);
    }

    private void onShellCancel(String key, String value, final DialogInterface dialog1) {
        PrefUtils.putString(key, value);
    }

    private void onKeyCode2Negative(String key, String value, final DialogInterface dialog1, final int id) {
        PrefUtils.putString(key, value);
    }

    private void onKeyCode2Cancel(String key, String value, final DialogInterface dialog1) {
        PrefUtils.putString(key, value);
    }

    private void onKeyCodeNegative(String key, String value, final DialogInterface dialog1, final int id) {
        PrefUtils.putString(key, value);
    }

    private void onKeyCodeCancel(String key, String value, final DialogInterface dialog1) {
        PrefUtils.putString(key, value);
    }

    private void onIntentNegative(String key, String value, final DialogInterface dialog1, final int id) {
        PrefUtils.putString(key, value);
    }

    private void onIntentCancel(String key, String value, final DialogInterface dialog1) {
        PrefUtils.putString(key, value);
    }

    /**
     * Static helpers for the try-again buttons. Each request code matches a case in
     * onRequestPermissionsResult, so a further denial can bring the dialog back.
     */
    @TargetApi(21)
    private static void requestCameraPermission(final Activity c, final DialogInterface dialog, int id) {
        try {
            ColorUtils.requestPermissions(123, c, new String[]{Manifest.permission.CAMERA});
        } catch (ActivityNotFoundException ignored) {

        }
    }

    @TargetApi(21)
    private static void requestStoragePermission(final Activity c, final DialogInterface dialog, int id) {
        try {
            ColorUtils.requestPermissions(121, c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } catch (ActivityNotFoundException ignored) {

        }
    }

    @TargetApi(21)
    private static void requestNotificationPermission(final Activity c, final DialogInterface dialog, int id) {
        try {
            // Catches every exception here, not only ActivityNotFoundException.
            ColorUtils.requestPermissions(114, c, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } catch (Exception ignored) {

        }
    }

    @TargetApi(21)
    private static void requestCallPermission(final Activity c, final DialogInterface dialog, int id) {
        try {
            ColorUtils.requestPermissions(111, c, new String[]{Manifest.permission.CALL_PHONE});
        } catch (ActivityNotFoundException ignored) {

        }
    }


    @TargetApi(23)
    private static void requestBluetoothPermission(final Activity c, final DialogInterface dialog, int id) {
        try {
            // Code 113 routes a further denial back to showBluetoothPermissionDenied; every
            // exception is ignored.
            ColorUtils.requestPermissions(113, c, new String[]{Manifest.permission.BLUETOOTH_CONNECT});
        } catch (Exception e) {
        }
    }
}
