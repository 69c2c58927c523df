package flar2.homebutton;

import app.ActivityCallback;
import app.AppContext;
import app.BaseActivity;
import app.DeviceUtils;
import app.PrefStore;
import app.PrefUtils;
import app.ShizukuCompat;
import app.ShizukuServiceApi.ShizukuServiceStub.ShizukuServiceProxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.SwitchPreference;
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
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class MainActivity extends BaseActivity implements ActivityCallback {

    public static AlertDialog installDialog;

    public static AlertDialog currentDialog;
    public static SwitchPreference switchPreference;

    public static Snackbar snackbar;

    public static boolean accessibilityEnabled;

    public static String lastText;

    public static TextView iconView;

    /**
     * These are weak references, so holding an activity here does not keep it alive after it is
     * destroyed. Callers must handle a cleared reference.
     */
    public static WeakReference mainActivityRef;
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
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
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
        } else if (PrefStore.Holder.preferences.contains("pref_last_intent")) {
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
            String labelStr = label.getText().toString();
            Editable pkgEdit = pkgField.getText();
            String pkgStr = "";
            if (pkgEdit != null) {
                pkgStr = pkgEdit.toString();
            }
            Editable compEdit = compField.getText();
            String compStr = "";
            if (compEdit != null) {
                compStr = compEdit.toString();
            }
            Editable dataEdit = dataField.getText();
            String dataStr = "";
            if (dataEdit != null) {
                dataStr = dataEdit.toString();
            }
            // Only the two key=value extras are URL-encoded, so characters such as ';' and '='
            // typed in them stay inside a single S. field of the "#Intent;...;end" string. For
            // example, "a=b" is stored as "a%3Db".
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
                builder = new AlertDialog.Builder(this, R.plurals.dialog);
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
                if (PrefStore.Holder.preferences.contains("pref_last_code2")) {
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
                builder = new AlertDialog.Builder(this, R.plurals.dialog);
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
                if (PrefStore.Holder.preferences.contains("pref_last_code")) {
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
            builder = new AlertDialog.Builder(this, R.plurals.dialog);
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
                snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main), context.getString(R.string.saved_to) + " " + path, Snackbar.LENGTH_SHORT);

            } else {
                snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main), context.getString(R.string.saved), Snackbar.LENGTH_SHORT);
            }
        } else {
            snackbar = AppContext.makeSnackbar(((Activity) context).findViewById(R.attr.content_main), context.getString(R.string.failed), Snackbar.LENGTH_SHORT);
        }
        snackbar.show();
    }



    public static void showInstallDialog(Context context) {
        String sBtnDialog = "Button Light and Touch";
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(context, R.plurals.dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        String title = context.getString(R.string.install) + " " + sBtnDialog;
        builder.setTitle(title);

        String msg = sBtnDialog + " " + context.getString(R.string.button_dialog_msg);

        builder.setMessage("\n" + msg + "\n");
        // The neutral button hands off to disableSamsungHideDialog, while cancel only dismisses
        // the dialog.
        builder.setNeutralButton(context.getString(R.string.no_show), (dialog, id) -> disableSamsungHideDialog(dialog, id));

        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dismissDialog(dialog, id));

        builder.setPositiveButton(context.getString(R.string.install), (dialog, id) -> openPlayStore(context, dialog, id));

        installDialog = builder.create();
        installDialog.show();
    }

    /**
     * It tries the market: scheme first. If no activity handles it, it falls back to the Play
     * Store web page, and any failure there is ignored.
     */
    public static void openPlayStore(Context context, DialogInterface dialog, int id) {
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
            if (ShizukuCompat.unavailable) return false;
            int i = ShizukuCompat.getPermissionState();
            if (i == PackageManager.PERMISSION_GRANTED) return true;
            if (!ShizukuCompat.isLocal()) {
                try {
                    ShizukuServiceProxy proxy = (ShizukuServiceProxy) ShizukuCompat.getService();
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The interface token must precede the arguments in the parcel, or the
                        // service rejects the transaction. Both parcels are recycled in finally,
                        // even when transact throws.
                        data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                        data.writeInt(mode);
                        // Raw binder transaction 15 on the Shizuku service
                        proxy.binder.transact(15, data, reply, 0);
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
}
