/*
 * Lets the user set one hardware key's single tap, double tap and long press actions and its
 * vibration strength, and shows the dialogs those choices need. onCreate fills three static fields
 * (a SettingsStore, a vibration flag and the last shown dialog) and then attaches
 * KeyMappingFragment. The fragment reads the key code from the activity's launch intent and builds
 * the preference rows for it. On each saved change it asks for any permission or system access the
 * chosen action needs. Custom keycode, shell command, URL and intent actions arrive through
 * KeyActionListener and open a dialog. Each dialog stores an intent URI string under the
 * preference key, or writes the earlier value back when the user backs out.
 */
package flar2.homebutton;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.v4.a.c;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import flar2.homebutton.adapters.AppPickerPref;
import flar2.homebutton.utils.BaseActivity;
import flar2.homebutton.utils.IconDialog;
import flar2.homebutton.utils.KeyActionListener;
import flar2.homebutton.utils.SeekBarPreference;
import flar2.homebutton.utils.SettingsStore;
import flar2.homebutton.utils.ThemeUtils;

import java.net.URISyntaxException;

/**
 * Hosts KeyMappingFragment and answers the KeyActionListener callbacks by opening the matching
 * dialog; every dialog builder in the file chooses its style from pref_contrast and pref_color in
 * the same order.
 */
public class ButtonPrefActivity extends BaseActivity implements KeyActionListener {

    /**
     * Static so the nested static KeyMappingFragment can read it; assigned in onCreate before the
     * fragment transaction is committed, so the fragment's lifecycle methods find it set.
     */
    private static SettingsStore prefs;
    /**
     * True only when a Vibrator service was returned and the device name is not one of the two
     * excluded in onCreate; loadKeyPrefs adds the vibration slider only when it is true.
     */
    private static boolean vibrationEnabled;
    /**
     * Holds the most recent dialog from any show method here or in the fragment; each new dialog
     * overwrites it, so KeyMappingFragment.onPause dismisses only the latest one, and onDestroy
     * clears it.
     */
    private static android.support.v7.app.b activeDialog;

    /**
     * Handles the answers for the three request codes used in this file: 123 for CAMERA, 111 for
     * CALL_PHONE and 121 for WRITE_EXTERNAL_STORAGE. An empty result array returns early. On a
     * denial the rationale dialog opens only when shouldShowRequestPermissionRationale is true,
     * which it is not once the user has chosen not to be asked again, so then nothing is shown.
     * Other codes fall through the switch untouched.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                        showCameraRationale(this);
                    }
                }
                break;
            case 111:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {
                        showCallPhoneRationale(this);
                    }
                }
                break;
            case 121:
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showStorageRationale(this);
                    }
                }
                break;
        }
    }

    /**
     * Explains a denied CAMERA request; Try again passes CAMERA with code 123, the same pair
     * handled above, so a further denial comes back through onRequestPermissionsResult and can
     * open this dialog again.
     */
    private void showCameraRationale(final Activity activity) {

        android.support.v7.app.b.a ab;
        // Style rule shared by every dialog here: below API 21 the plain dialog style is used
        // whatever the settings; otherwise pref_contrast wins over pref_color, and pref_color 4, 5
        // or 6 picks aqua, orange or pink, with any other value giving dialog_round. For example,
        // contrast off and pref_color 5 gives dialog_round_orange.
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.permission_denied));
        ab.a(false);
        ab.b(getString(R.string.permission_denied));
        ab.b(getString(R.string.cancel), null);
        ab.a(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.support.v4.app.a.a(activity, new String[]{android.Manifest.permission.CAMERA}, 123);
            }
        });
        activeDialog = ab.b();
        activeDialog.show();

    }

    /**
     * Same flow as the camera rationale, for WRITE_EXTERNAL_STORAGE under code 121, so a repeated
     * denial can reopen this dialog.
     */
    private void showStorageRationale(final Activity activity) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.permission_denied));
        ab.a(false);
        ab.b(getString(R.string.permission_denied));
        ab.b(getString(R.string.cancel), null);
        ab.a(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.support.v4.app.a.a(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
            }
        });
        activeDialog = ab.b();
        activeDialog.show();

    }

    /**
     * Same flow for CALL_PHONE under code 111, the code onSharedPreferenceChanged also uses when a
     * chosen action contains android.intent.action.CALL.
     */
    private void showCallPhoneRationale(final Activity activity) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.permission_denied));
        ab.a(false);
        ab.b(getString(R.string.permission_denied));
        ab.b(getString(R.string.cancel), null);
        ab.a(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.support.v4.app.a.a(activity, new String[]{Manifest.permission.CALL_PHONE}, 111);
            }
        });
        activeDialog = ab.b();
        activeDialog.show();

    }

    /**
     * Asks for a numeric key code and stores it under prefKey as a CUSTOM_KEY intent URI;
     * prefValue is the action written back when the user backs out, and pref_last_code keeps the
     * last accepted entry to prefill the field next time.
     */
    private void showKeycodeDialog(final String prefKey, final String prefValue) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.enter_keycode));

        final EditText text = new EditText(this);
        RelativeLayout rel_btn = new RelativeLayout(this);
        RelativeLayout.LayoutParams rel_btn_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins in LayoutParams are pixel values, so the inset from the dialog edges changes
        // with screen density.
        rel_btn_params.leftMargin = 56;
        rel_btn_params.rightMargin = 56;
        text.setLayoutParams(rel_btn_params);
        rel_btn.addView(text);
        ab.b(rel_btn);

        if (prefs.contains("pref_last_code")) {
            text.setText(prefs.getString("pref_last_code"));
        }

        // Number input limits the soft keyboard to digits; the text is stored as typed, without
        // conversion to an int.
        text.setInputType(InputType.TYPE_CLASS_NUMBER);

        SpannableString s = new SpannableString("\n" + getString(R.string.list_keycodes) + "\n" +
                "https://keycodes.example/android-key-codes/" + "\n");
        Linkify.addLinks(s, Linkify.ALL);
        ab.b(s);

        // Cancelling puts the previous action back
        ab.b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.putString(prefKey, prefValue);

            }
        });

        ab.a(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // An empty entry puts the previous action back, as Cancel does.
                String value = text.getText().toString();
                if (value != null && !value.isEmpty()) {
                    // Example: entering 24 stores
                    // #Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=<action_custom
                    // text> 24;i.mode=0;S.iconResName=ic_edit;end, so the action's label is the
                    // custom-action string followed by the code.
                    prefs.putString(prefKey, "#Intent;action=homebutton.intent.action.CUSTOM_KEY;S.prefLabel=" + getString(R.string.action_custom)
                            + " " + value + ";i.mode=0;S.iconResName=ic_edit;end");
                    prefs.putString("pref_last_code", value);
                } else {
                    prefs.putString(prefKey, prefValue);
                }

            }
        });

        activeDialog = ab.b();
        // Keeps the soft keyboard up for the field as soon as the dialog appears.
        activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The message view is looked up only after show, once the dialog's views exist; the link
        // movement method makes the linkified key code list in the message tappable.
        activeDialog.show();
        ((TextView) activeDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // Back key or outside-touch dismissal skips both buttons, so the earlier action is
        // restored here as well.
        activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.putString(prefKey, prefValue);
            }
        });

    }

    /**
     * Asks for a shell command and stores it under prefKey as an ACTION_SHELL_CMD URI with the
     * command as its percent-encoded label; the raw text goes to pref_last_command for the next
     * prefill.
     */
    private void showCommandDialog(final String prefKey, final String prefValue) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.enter_cmd));

        final EditText text = new EditText(this);
        RelativeLayout rel_btn = new RelativeLayout(this);
        RelativeLayout.LayoutParams rel_btn_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_btn_params.leftMargin = 56;
        rel_btn_params.rightMargin = 56;
        text.setLayoutParams(rel_btn_params);
        rel_btn.addView(text);
        ab.b(rel_btn);

        if (prefs.contains("pref_last_command")) {
            text.setText(prefs.getString("pref_last_command"));
        }

        ab.b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.putString(prefKey, prefValue);

            }
        });

        ab.a(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = text.getText().toString();
                if (value != null) {
                    // Shell commands are only stored when root is available
                    if (prefs.getBoolean("pref_root")) {
                        // Example: the command ls -l is stored as S.prefLabel=ls%20-l, since
                        // Uri.encode escapes the space; Intent.parseUri decodes it back to the
                        // typed text.
                        prefs.putString(prefKey, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel="
                                + Uri.encode(value) + ";i.mode=0;S.iconResName=ic_root;end");
                        prefs.putString("pref_last_command", value);
                    }
                }

            }
        });

        activeDialog = ab.b();
        activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        activeDialog.show();

        activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.putString(prefKey, prefValue);
            }
        });

    }

    /**
     * Builds a five-field form for a custom intent: action, optional package, two key/value extras
     * and a start-as-activity box. OK stores them as string and boolean extras of a CUSTOM_INTENT
     * URI under prefKey and also under pref_last_intent, which the next opening parses to prefill
     * the form.
     */
    private void showIntentDialog(final String prefKey, final String prefValue) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }

        ab.a(getString(R.string.enter_intent));

        final EditText labelText = new EditText(this);
        labelText.setHint(R.string.action);
        // These fixed ids let the BELOW rules stack the views; all five must differ, because each
        // rule points at the id of the view above it.
        labelText.setId(9876);
        RelativeLayout.LayoutParams labelTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelTextParams.leftMargin = 56;
        labelTextParams.rightMargin = 56;

        final EditText packageText = new EditText(this);
        packageText.setHint(R.string.package_optional);
        packageText.setId(9877);
        RelativeLayout.LayoutParams packageTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        packageTextParams.leftMargin = 56;
        packageTextParams.rightMargin = 56;
        packageTextParams.addRule(RelativeLayout.BELOW, labelText.getId());

        final EditText extraText = new EditText(this);
        extraText.setHint(R.string.key_value);
        extraText.setId(9878);
        RelativeLayout.LayoutParams extraTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        extraTextParams.leftMargin = 56;
        extraTextParams.rightMargin = 56;
        extraTextParams.addRule(RelativeLayout.BELOW, packageText.getId());

        final EditText extraText2 = new EditText(this);
        extraText2.setHint(R.string.key_value);
        extraText2.setId(9879);
        RelativeLayout.LayoutParams extraText2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        extraText2Params.leftMargin = 56;
        extraText2Params.rightMargin = 56;
        extraText2Params.addRule(RelativeLayout.BELOW, extraText.getId());

        final CheckBox activityCheckbox = new CheckBox(this);
        activityCheckbox.setText(R.string.start_as_activity);
        activityCheckbox.setChecked(false);
        activityCheckbox.setId(9880);
        RelativeLayout.LayoutParams activityCheckboxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        activityCheckboxParams.leftMargin = 56;
        activityCheckboxParams.rightMargin = 56;
        activityCheckboxParams.addRule(RelativeLayout.BELOW, extraText2.getId());

        // Prefill the fields from the last entered intent
        if (prefs.contains("pref_last_intent")) {

            Intent intent = null;
            try {
                // A stored URI that fails to parse leaves intent null, so the form simply opens
                // empty.
                intent = Intent.parseUri(prefs.getString("pref_last_intent"), 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                // getStringExtra gives null for a missing extra, and setText(null) shows an empty
                // field.
                labelText.setText(intent.getStringExtra("prefLabel"));
                packageText.setText(intent.getStringExtra("prefPackage"));
                extraText.setText(intent.getStringExtra("prefExtra"));
                extraText2.setText(intent.getStringExtra("prefExtra2"));
                try {
                    activityCheckbox.setChecked(intent.getBooleanExtra("prefActivity", false));
                } catch (Exception e) {
                }
            }

        }

        // Each view is added with its own LayoutParams carrying its BELOW rule, so the order of
        // these calls does not change the layout.
        RelativeLayout rel_btn = new RelativeLayout(this);
        rel_btn.addView(labelText, labelTextParams);
        rel_btn.addView(packageText, packageTextParams);
        rel_btn.addView(extraText, extraTextParams);
        rel_btn.addView(extraText2, extraText2Params);
        rel_btn.addView(activityCheckbox, activityCheckboxParams);
        ab.b(rel_btn);

        ab.b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.putString(prefKey, prefValue);

            }
        });

        ab.a(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Editable labelValue = labelText.getText();
                String label = labelValue.toString();

                Editable packageValue = packageText.getText();
                // Missing text falls back to an empty string, which Uri.encode keeps empty, giving
                // entries such as S.prefPackage=; in the URI.
                String pkg = "";
                if (packageValue != null) {
                    pkg = packageValue.toString();
                }

                Editable extraValue = extraText.getText();
                String extra = "";
                if (extraValue != null) {
                    extra = extraValue.toString();
                }

                Editable extra2Value = extraText2.getText();
                String extra2 = "";
                if (extra2Value != null) {
                    extra2 = extra2Value.toString();
                }

                if (labelValue != null) {
                    // Each field's text is escaped before it is placed into the URI, so a ';' or
                    // '=' typed in a field does not change how parseUri splits the result later.
                    prefs.putString(prefKey, "#Intent;action=homebutton.intent.action.CUSTOM_INTENT;S.prefLabel="
                            + Uri.encode(label) + ";S.prefPackage=" + Uri.encode(pkg) + ";S.prefExtra=" + Uri.encode(extra) + ";S.prefExtra2=" + Uri.encode(extra2)
                            + ";B.prefActivity=" + activityCheckbox.isChecked() + ";i.mode=0;S.iconResName=ic_intent;end");
                    // Exactly the same URI as the line above, kept under a fixed key so the form
                    // can be refilled whichever action slot it was saved for.
                    prefs.putString("pref_last_intent", "#Intent;action=homebutton.intent.action.CUSTOM_INTENT;S.prefLabel="
                            + Uri.encode(label) + ";S.prefPackage=" + Uri.encode(pkg) + ";S.prefExtra=" + Uri.encode(extra) + ";S.prefExtra2=" + Uri.encode(extra2)
                            + ";B.prefActivity=" + activityCheckbox.isChecked() + ";i.mode=0;S.iconResName=ic_intent;end");
                }

            }
        });

        activeDialog = ab.b();
        activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        activeDialog.show();

        activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.putString(prefKey, prefValue);
            }
        });

    }

    /**
     * Asks for a web address and stores it as an ACTION_LINK URI whose label is the
     * percent-encoded text; the raw text is kept in pref_last_url for prefill.
     */
    private void showUrlDialog(final String prefKey, final String prefValue) {

        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }
        ab.a(getString(R.string.enter_cmd));

        final EditText text = new EditText(this);
        RelativeLayout rel_btn = new RelativeLayout(this);
        RelativeLayout.LayoutParams rel_btn_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_btn_params.leftMargin = 56;
        rel_btn_params.rightMargin = 56;
        text.setLayoutParams(rel_btn_params);
        rel_btn.addView(text);
        ab.b(rel_btn);

        if (prefs.contains("pref_last_url")) {
            text.setText(prefs.getString("pref_last_url"));
        }

        ab.b(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.putString(prefKey, prefValue);

            }
        });

        ab.a(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = text.getText().toString();
                if (value != null) {
                    // Example: a=b;c becomes S.prefLabel=a%3Db%3Bc, so characters typed in an
                    // address cannot be read as URI separators when the value is parsed.
                    prefs.putString(prefKey, "#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel="
                            + Uri.encode(value) + ";i.mode=0;S.iconResName=ic_link;end");
                    prefs.putString("pref_last_url", value);
                }

            }
        });

        activeDialog = ab.b();
        activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        activeDialog.show();

        activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.putString(prefKey, prefValue);
            }
        });

    }

    /**
     * Notice-only dialogs like this one and showSecureSettingsDialog have a title, a message and
     * an OK button with no listener, so OK only closes them.
     */
    private void showSimulateKeycodesDialog() {
        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }
        ab.a(getString(R.string.simulate_keycodes));
        ab.a(false);
        ab.b(getString(R.string.simulate_keycodes_msg));
        ab.a(getString(R.string.okay), null);
        activeDialog = ab.b();
        activeDialog.show();
    }

    private void showSecureSettingsDialog() {
        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }
        ab.a(getString(R.string.secure_settings));
        ab.a(false);
        ab.b(getString(R.string.secure_settings_msg));
        ab.a(getString(R.string.okay), null);
        activeDialog = ab.b();
        activeDialog.show();
    }

    /**
     * These callbacks only route to dialogs; the keycode, command, URL and intent ones pass
     * prefKey and prefValue through so the dialog can restore prefValue on cancel.
     */
    @Override
    public void onCustomIntent(String prefKey, String prefValue) {
        showIntentDialog(prefKey, prefValue);
    }

    @Override
    public void onCustomKeycode(String prefKey, String prefValue) {
        showKeycodeDialog(prefKey, prefValue);
    }

    @Override
    public void onShellCommand(String prefKey, String prefValue) {
        showCommandDialog(prefKey, prefValue);
    }

    @Override
    public void onLink(String prefKey, String prefValue) {
        showUrlDialog(prefKey, prefValue);
    }

    @Override
    public void onProRequired() {
        showProDialog();
    }

    @Override
    public void onSecureSettingsRequired() {
        showSecureSettingsDialog();
    }

    /**
     * No dialog is tied to this notice, nor to onOtherNotice below.
     */
    @Override
    public void onExtraNotice() {

    }

    @Override
    public void onSimulateKeycodesNotice() {
        showSimulateKeycodesDialog();
    }

    @Override
    public void onOtherNotice() {

    }

    @Override
    public void onPreNougat() {
        showPrenougatDialog();
    }

    @Override
    public void onNoRoot() {
        showNoRootDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this exit animation replaces the default one for the
        // finishing activity.
        overridePendingTransition(0, R.anim.slide_in_left);
    }

    /**
     * Order matters: the transition overrides come first, the theme is applied before
     * super.onCreate and setContentView, and prefs and vibrationEnabled are set before the
     * fragment is attached, since loadKeyPrefs reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        // themeChanged is a one-shot flag: when set, a fade replaces the slide transition and the
        // flag is cleared so only this launch uses it.
        if (ThemeUtils.themeChanged) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            ThemeUtils.themeChanged = false;
        }

        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buttonpref);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        android.support.v7.app.a actionBar = g();
        actionBar.a(true);

        // Below API 21 the back arrow drawable is tinted white with SRC_ATOP before it is handed
        // to the action bar.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable backbutton = android.support.v4.a.a_2.a(this, R.drawable.abc_ic_ab_back_material);
            backbutton.setColorFilter(android.support.v4.a.a_2.c(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            g().a(backbutton);
        }

        // Created from the application context; being static, it is replaced on every onCreate.
        prefs = new SettingsStore(getApplicationContext());

        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrationEnabled = v != null;
        // Build.DEVICE is compared by exact, case-sensitive name, and a match turns vibration
        // options off even when a Vibrator service exists.
        if (Build.DEVICE.equals("flo") || Build.DEVICE.equals("deb")) {
            vibrationEnabled = false;
        }

        // replace rather than add, so a recreated activity does not stack a second fragment in
        // content_buttonpref.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_buttonpref, new KeyMappingFragment())
                .commit();

    }

    /**
     * Drops the static fragment reference set in KeyMappingFragment.onCreate and the static
     * dialog, so neither outlives this activity through a static field.
     */
    @Override
    public void onDestroy() {

        if (AppPickerPref.hostFragment != null) {
            AppPickerPref.hostFragment = null;
        }
        activeDialog = null;
        super.onDestroy();
    }

    /**
     * Uses IconDialog instead of the styled builder; the color is grey in contrast mode and
     * colorPrimary otherwise, with pref_color ignored. Exceptions from dismissing or from starting
     * ProActivity are swallowed.
     */
    public void showProDialog() {

        IconDialog.DialogBuilder builder = new IconDialog.DialogBuilder(this);

        builder.setIcon(android.support.v4.a.a_2.a(this, R.drawable.ic_key));
        builder.setColor(prefs.getBoolean("pref_contrast") ? R.color.grey : R.color.colorPrimary);
        builder.setMessage("\n" + getString(R.string.pro_dialog_msg) + "\n");
        builder.setTitle(getString(R.string.unlock_title));
        builder.setNegativeText(getString(R.string.no_thanks));
        builder.setOnNegativeClicked(new IconDialog.OnNegativeListener() {
            @Override
            public void onClick(View view, Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        builder.setPositiveText(getString(R.string.unlock));
        builder.setOnPositiveClicked(new IconDialog.OnPositiveListener() {
            @Override
            public void onClick(View view, Dialog dialog) {
                try {
                    startActivity(new Intent(ButtonPrefActivity.this, ProActivity.class));
                } catch (Exception e) {
                }
            }
        });
        builder.build();
        builder.show();
    }

    /**
     * Plain message dialog: the text is padded with a newline on each side and OK has no listener;
     * showNoRootDialog below has the same form with noroot_msg.
     */
    public void showPrenougatDialog() {
        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }
        ab.b("\n" + getString(R.string.prenougat_msg) + "\n");
        ab.a(R.string.okay, null);
        activeDialog = ab.b();
        activeDialog.show();
    }


    public void showNoRootDialog() {
        android.support.v7.app.b.a ab;
        if (Build.VERSION.SDK_INT < 21) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog);
        } else if (prefs.getBoolean("pref_contrast")) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_contrast);
        } else if (prefs.getInt("pref_color") == 4) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_aqua);
        } else if (prefs.getInt("pref_color") == 5) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_orange);
        } else if (prefs.getInt("pref_color") == 6) {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round_pink);
        } else {
            ab = new android.support.v7.app.b.a(this, R.style.dialog_round);
        }
        ab.b("\n" + getString(R.string.noroot_msg) + "\n");
        ab.a(R.string.okay, null);
        activeDialog = ab.b();
        activeDialog.show();
    }

    /**
     * Builds the preference rows for the key code in the activity's launch intent and listens for
     * changes while resumed. A change may enable or disable the action rows, and may trigger a
     * permission request, a system settings screen or the device admin prompt for the chosen
     * action.
     */
    public static class KeyMappingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        private DevicePolicyManager devicePolicyManager;
        private ComponentName adminComponent;
        private SharedPreferences sharedPrefs;
        /**
         * Set by launchPicker just before the picker starts and read when request code 1028
         * returns; a result arriving while it is null is ignored.
         */
        private AppPickerPref.PickerCallback pendingPicker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.custom);
            sharedPrefs = getPreferenceScreen().getSharedPreferences();
            // Published in a static field, so the activity's onDestroy must clear it to avoid
            // holding this fragment after the activity is gone.
            AppPickerPref.hostFragment = this;

            devicePolicyManager = (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity(), ButtonMapperAdmin.class);

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Code 1028 is the picker started by launchPicker, and code 122 is the device admin
            // request from showDeviceAdminDialog; any other code is ignored.
            if (requestCode == 1028 && pendingPicker != null) {
                if (resultCode == RESULT_OK) {
                    Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

                    Bitmap appIcon = null;

                    // The icon is first looked up as a named drawable in the shortcut's own
                    // package through a package context; a missing package leaves appIcon null.
                    Intent.ShortcutIconResource res = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    if (res != null) {
                        try {
                            Context c = getActivity().createPackageContext(res.packageName, Context.CONTEXT_IGNORE_SECURITY);
                            Resources resources = c.getResources();
                            int id = resources.getIdentifier(
                                    res.resourceName, "drawable",
                                    res.packageName);
                            appIcon = BitmapFactory.decodeResource(resources, id);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }

                    // Falls back to a bitmap sent directly in the result when the resource lookup
                    // produced none.
                    if (appIcon == null) {
                        appIcon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    }

                    pendingPicker.onPicked(intent, name, appIcon);
                } else {
                    pendingPicker.onCancelled();
                }
            } else if (requestCode == 122) {
                // Any result other than RESULT_OK, including backing out, opens the denial dialog,
                // whose Try again returns to showDeviceAdminDialog.
                if (resultCode != RESULT_OK) {
                    showLockPermissionDialog();
                }
            }
        }

        /**
         * A null callback returns without starting anything.
         */
        public void launchPicker(AppPickerPref.PickerCallback callback) {
            if (callback == null) {
                // Bail if there's no callback to communicate with.
                return;
            }

            try {
                // The callback is stored before the picker starts so onActivityResult can hand
                // back the result; any exception from getting the intent or starting it shows a
                // not_available toast, and the stored callback stays set.
                pendingPicker = callback;
                final Intent pickerIntent = pendingPicker.getPickerIntent();
                startActivityForResult(pickerIntent, 1028);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Rebuilds custom_screen for one key each time onResume runs, so removeAll first clears
         * rows from a previous pass. keyCodePref must be a decimal key code string; it prefixes
         * every preference key, for example 24_enabled, 24_single_tap and 24_vibrate.
         */
        private void loadKeyPrefs(String keyCodePref) {
            PreferenceScreen screen = (PreferenceScreen) findPreference("custom_screen");
            screen.removeAll();

            // Title is the key name without its "KEYCODE_" prefix
            PreferenceCategory category = new PreferenceCategory(getActivity());
            // Example: 24 gives KEYCODE_VOLUME_UP and the title VOLUME_UP, since KEYCODE_ is 8
            // characters; an unknown code comes back as just the number, which has no prefix and
            // is used as is.
            String keyName = KeyEvent.keyCodeToString(Integer.parseInt(keyCodePref));
            category.setTitle(keyName.startsWith("KEYCODE_") ? keyName.substring(8) : keyName);
            screen.addPreference(category);

            TwoStatePreference enabledPref;
            // API 21 and up get a switch, older versions a checkbox; both use the same key and
            // default, so the stored value reads the same either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                enabledPref = new SwitchPreference(getActivity());
                String enabledPrefKey = keyCodePref + "_enabled";
                enabledPref.setKey(enabledPrefKey);
                // A missing value is written as false before the row reads it, so a key seen for
                // the first time starts with its actions off.
                if (!prefs.contains(enabledPrefKey)) {
                    prefs.putBoolean(enabledPrefKey, false);
                }
                enabledPref.setTitle(R.string.customize);
                enabledPref.setChecked(prefs.getBoolean(enabledPrefKey));
                screen.addPreference(enabledPref);
            } else {
                enabledPref = new CheckBoxPreference(getActivity());
                String enabledPrefKey = keyCodePref + "_enabled";
                enabledPref.setKey(enabledPrefKey);
                if (!prefs.contains(enabledPrefKey)) {
                    prefs.putBoolean(enabledPrefKey, false);
                }
                enabledPref.setTitle(R.string.customize);
                enabledPref.setChecked(prefs.getBoolean(enabledPrefKey));
                screen.addPreference(enabledPref);
            }

            AppPickerPref prefSingleTap = new AppPickerPref(getActivity(), null, keyCodePref + "_single_tap");
            prefSingleTap.setKey(keyCodePref + "_single_tap");
            String prefSingleKey = keyCodePref + "_single_tap";
            // The first visit writes the DEFAULT action URI and later visits keep whatever was
            // chosen; the double tap and long press rows repeat this with their own suffixes.
            if (!prefs.contains(prefSingleKey)) {
                prefs.putString(prefSingleKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            }
            prefSingleTap.setTitle(getString(R.string.single_tap));
            prefSingleTap.setDialogTitle(prefSingleTap.getTitle());
            screen.addPreference(prefSingleTap);

            AppPickerPref prefDoubleTap = new AppPickerPref(getActivity(), null, keyCodePref + "_double_tap");
            prefDoubleTap.setKey(keyCodePref + "_double_tap");
            String prefDoubleKey = keyCodePref + "_double_tap";
            if (!prefs.contains(prefDoubleKey)) {
                prefs.putString(prefDoubleKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            }
            prefDoubleTap.setTitle(getString(R.string.double_tap));
            prefDoubleTap.setDialogTitle(prefDoubleTap.getTitle());
            screen.addPreference(prefDoubleTap);

            AppPickerPref prefLongPress = new AppPickerPref(getActivity(), null, keyCodePref + "_long_press");
            prefLongPress.setKey(keyCodePref + "_long_press");
            String prefLongKey = keyCodePref + "_long_press";
            if (!prefs.contains(prefLongKey)) {
                prefs.putString(prefLongKey, "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;S.iconResName=ic_default;end");
            }
            prefLongPress.setTitle(getString(R.string.long_press));
            prefLongPress.setDialogTitle(prefLongPress.getTitle());
            screen.addPreference(prefLongPress);

            // The options category and vibration slider exist only when vibrationEnabled, so
            // findPreference for the vibrate key returns null otherwise.
            if (vibrationEnabled) {

                PreferenceCategory categoryOptions = new PreferenceCategory(getActivity());
                categoryOptions.setTitle(getString(R.string.options));
                screen.addPreference(categoryOptions);

                SeekBarPreference vibratePref = new SeekBarPreference(getActivity(), null);
                vibratePref.setKey(keyCodePref + "_vibrate");
                String vibratePrefKey = keyCodePref + "_vibrate";
                if (!prefs.contains(vibratePrefKey)) {
                    // Vibration strength defaults to 0 for a key seen for the first time.
                    prefs.putInt(vibratePrefKey, 0);
                }
                vibratePref.setValue(prefs.getInt(vibratePrefKey));
                vibratePref.setLabel(getString(R.string.vibration));
                screen.addPreference(vibratePref);

            }

            // Sets the starting enabled state of the three action rows from the stored switch;
            // onSharedPreferenceChanged keeps them in step afterwards.
            if (prefs.getBoolean(keyCodePref + "_enabled")) {
                prefSingleTap.setEnabled(true);
                prefDoubleTap.setEnabled(true);
                prefLongPress.setEnabled(true);
            } else {
                prefSingleTap.setEnabled(false);
                prefDoubleTap.setEnabled(false);
                prefLongPress.setEnabled(false);
            }

            try {
                // Finds the slider again by key and sets the same label and value; null means the
                // vibration rows were not added.
                SeekBarPreference prefVibrate = (SeekBarPreference) findPreference(keyCodePref + "_vibrate");
                if (prefVibrate != null) {
                    prefVibrate.setLabel(getActivity().getString(R.string.vibration));
                    prefVibrate.setValue(prefs.getInt(keyCodePref + "_vibrate"));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Dismisses the latest dialog so it is not left on a window that is going away, then stops
         * listening; onResume registers again, so changes made while paused trigger no prompts.
         */
        @Override
        public void onPause() {
            try {
                if (activeDialog != null) {
                    if (activeDialog.isShowing()) {
                        activeDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            }
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            try {
                // The key code comes from the launch intent extra flar2.homebutton.KEYCODE; only a
                // NullPointerException is caught here.
                loadKeyPrefs(getActivity().getIntent().getStringExtra("flar2.homebutton.KEYCODE"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Passed on at the end of the try block below, which is reached only if no earlier
            // step throws.
            Intent localIntent = new Intent("homebutton.intent.action.ACTION_CHANGED");
            String keyCodePref = getActivity().getIntent().getStringExtra("flar2.homebutton.KEYCODE");

            try {
                // Only the switch for this screen's key changes its three action rows; exceptions,
                // such as a row that is not found, are swallowed.
                if (key.equals(keyCodePref + "_enabled")) {
                    if (sharedPreferences.getBoolean(keyCodePref + "_enabled", false)) {
                        findPreference(keyCodePref + "_single_tap").setEnabled(true);
                        findPreference(keyCodePref + "_double_tap").setEnabled(true);
                        findPreference(keyCodePref + "_long_press").setEnabled(true);
                    } else {
                        findPreference(keyCodePref + "_single_tap").setEnabled(false);
                        findPreference(keyCodePref + "_double_tap").setEnabled(false);
                        findPreference(keyCodePref + "_long_press").setEnabled(false);
                    }
                }
            } catch (Exception e) {
            }

            // Ask for whatever permission the newly chosen action needs
            try {
                // This fires for every changed key, including booleans. Any value, or a missing
                // one, is read as its text form, so the action checks below simply do not match
                // values that are not action URIs.
                String pref = String.valueOf(sharedPreferences.getAll().get(key));

                // From API 23, a flashlight action without CAMERA granted passes CAMERA with code
                // 123, the pair the activity's onRequestPermissionsResult handles on denial.
                if (Build.VERSION.SDK_INT >= 23 && pref.contains("homebutton.intent.action.TOGGLE_FLASHLIGHT") &&
                        android.support.v4.a.a_2.a(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.a.a(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 123);

                }

                // The same substring test applies to call actions: without CALL_PHONE granted,
                // code 111 is passed, matching the call rationale in the activity.
                if (Build.VERSION.SDK_INT >= 23 && pref.contains("android.intent.action.CALL") &&
                        android.support.v4.a.a_2.a(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.a.a(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 111);
                }

                // Brightness and rotation actions need permission to write system settings; when
                // canWrite is false, this app's entry in that settings screen opens in a new task
                // for the user to grant.
                if (Build.VERSION.SDK_INT >= 23 && (pref.contains("homebutton.intent.action.BRIGHT_UP")
                        || pref.contains("homebutton.intent.action.BRIGHT_DOWN") || pref.contains("homebutton.intent.action.ROTATE"))) {
                    if (!Settings.System.canWrite(getActivity())) {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

                // Mute needs notification policy access; without it the policy access settings
                // screen opens, and no result is read back here.
                if (Build.VERSION.SDK_INT >= 23 && pref.contains("homebutton.intent.action.MUTE")) {
                    NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                }

                // A screen off action, or a change to either of the two screen off options, needs
                // an active device admin. The prompt is skipped only when pref_root and
                // pref_fingerprint are both true; for example, root on and fingerprint off still
                // shows it.
                if ((pref.contains("homebutton.intent.action.SCREEN_OFF") || key.equals("pref_lockscreen_off") || key.equals("pref_homescreen_off"))
                        && !devicePolicyManager.isAdminActive(adminComponent)) {
                    if (!prefs.getBoolean("pref_root") || !prefs.getBoolean("pref_fingerprint")) {
                        showDeviceAdminDialog();
                    }

                }

                // Reached after every check above, whether or not a prompt was shown.
                c.a(getActivity().getApplicationContext()).a(localIntent);
            } catch (Exception e) {
            }
        }

        /**
         * Yes opens the system add-admin screen for adminComponent with an explanation under
         * request code 122, whose result returns to onActivityResult; No does nothing, and a
         * missing system screen is ignored.
         */
        private void showDeviceAdminDialog() {
            android.support.v7.app.b.a ab;
            if (Build.VERSION.SDK_INT < 21) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog);
            } else if (prefs.getBoolean("pref_contrast")) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_contrast);
            } else if (prefs.getInt("pref_color") == 4) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_aqua);
            } else if (prefs.getInt("pref_color") == 5) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_orange);
            } else if (prefs.getInt("pref_color") == 6) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_pink);
            } else {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round);
            }

            ab.a(getActivity().getString(R.string.enable_device_admin));
            ab.a(false);
            ab.b(getActivity().getString(R.string.enable_device_admin_msg));
            ab.b(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ab.a(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_msg));
                        startActivityForResult(intent, 122);
                    } catch (ActivityNotFoundException exc) {
                    }
                }
            });
            activeDialog = ab.b();
            activeDialog.show();
        }

        /**
         * Shown after the admin request returns without RESULT_OK; Try again reopens the admin
         * prompt, so the user can go round until granting or cancelling.
         */
        private void showLockPermissionDialog() {

            android.support.v7.app.b.a ab;
            if (Build.VERSION.SDK_INT < 21) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog);
            } else if (prefs.getBoolean("pref_contrast")) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_contrast);
            } else if (prefs.getInt("pref_color") == 4) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_aqua);
            } else if (prefs.getInt("pref_color") == 5) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_orange);
            } else if (prefs.getInt("pref_color") == 6) {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round_pink);
            } else {
                ab = new android.support.v7.app.b.a(getActivity(), R.style.dialog_round);
            }

            ab.a(getActivity().getString(R.string.permission_denied));
            ab.a(false);
            ab.b(getActivity().getString(R.string.no_lock_permission));
            ab.b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ab.a(getActivity().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        showDeviceAdminDialog();
                    } catch (ActivityNotFoundException exc) {
                    }
                }
            });
            activeDialog = ab.b();
            activeDialog.show();

        }
    }
}
