package flar2.homebutton;
import app.AccessibilityMonitorService;
import app.AppContext;
import app.ResourceCompat;
import app.ActivityCallback;
import app.BroadcastHelper;
import app.BaseActivity;
import app.DeviceUtils;
import app.PrefUtils;
import app.ServiceController;
import app.PrefStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    /**
     * This holds only the most recently created dialog. Each show method overwrites it, so earlier
     * dialogs are no longer tracked.
     */
    public static AlertDialog currentDialog;
    public static Snackbar snackbar;
    public static boolean permissionRequested;
    public static boolean adbDialogShown;
    public static boolean ratingShown;
    public static boolean colorPickerShown;
    public static WeakReference activityRef;
    public static WeakReference permissionActivityRef;
    public static WeakReference activityRef4;
    public static ImageView iconView2;
    public static boolean assistFlag;
    public static boolean accessibilityFlag;
    public static boolean contrastFlag;

     private void showHttpDialog(String key, String i, String method) {
        // Build main dialog
        AlertDialog.Builder dialog;

        // Below Lollipop a resource id is passed as the dialog theme. From Lollipop on, the
        // default dialog theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
        } else if (method.equals("GET") && PrefStore.preferences.contains("pref_last_http_get")) {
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
        } else if (method.equals("POST") && PrefStore.preferences.contains("pref_last_http_post")) {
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
            dialog = new AlertDialog.Builder(context, R.plurals.dialog);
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
            currentDialog.getWindow().setBackgroundDrawable(ResourceCompat.getDrawable(context.getResources(), R.drawable.round_background_contrast, null));
        else
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }



     public static boolean isBixbyFlag() {
        return adbDialogShown;
    }


     public static void showBixbyRestartDialog2(Activity context) {

        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog = new AlertDialog.Builder(context, R.plurals.dialog);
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
            String url = http_url.getText().toString();
            String data = "";
            // Data is read only for POST and stays empty for GET, which matches the GET dialog
            // never adding the data field to its layout.
            if (method.equals("POST")) {
                Editable editable = http_data.getText();
                if (editable != null) {
                    data = editable.toString();
                }
            }
            String credential = "";
            Editable editable2 = http_credential.getText();
            if (editable2 != null) {
                credential = editable2.toString();
            }
            String auth = "";
            Editable editable3 = http_auth.getText();
            if (editable3 != null) {
                auth = editable3.toString();
            }
            if (method.equals("GET")) {
                // Each field is spliced raw into an intent URI string, and Intent.parseUri splits
                // extras on ';' and '='. A URL, credential or token that contains either character
                // will therefore read back truncated or as a different extra when the dialog is
                // reopened.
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
        } else if (PrefStore.preferences.contains("pref_last_url")) {
            String url = PrefUtils.getString("pref_last_url");
            input1.setText(url);
        }

        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.okay, (dialog1, which) -> saveLinkCommand(input1, key, dialog1, which));

        currentDialog = dialog.create();

        // Show keyboard
        if (!DeviceUtils.isTelevision(this))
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
            final String service = context.getPackageName() + "/" + AccessibilityMonitorService.class.getCanonicalName();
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
                // As with the HTTP strings, the text is spliced raw into the URI. A ';' in the
                // input cuts prefLabel short when it is read back.
                PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + lastCommand + ";i.mode=0;S.iconResName=ic_link;end");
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
            snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main),
                    context.getString(R.string.restore_msg), Snackbar.LENGTH_LONG);
        } else if (result.equals("Incompatible")) {
            snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main),
                    context.getString(R.string.restore_incompat), Snackbar.LENGTH_LONG);
        } else {
            snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main),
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
                    PrefUtils.putString(key, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=" + lastCommand + ";i.mode=0;S.iconResName=ic_link;end");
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
        } else if (PrefStore.preferences.contains("pref_last_command")) {
            String value1 = PrefUtils.getString("pref_last_command");
            input1.setText(value1);
        }

        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.okay, (dialog1, which) -> saveShellCommand(input1, key, dialog1, which));

        currentDialog = dialog.create();

        // Show keyboard
        if (!DeviceUtils.isTelevision(this))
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
            dialog = new AlertDialog.Builder(this, R.plurals.dialog);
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
            PrefUtils.storeBoolean("assist_restart", false);
            if (isServiceEnabled(context))
                BroadcastHelper.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
        } catch (Exception ignored) {
        }
    }

}
