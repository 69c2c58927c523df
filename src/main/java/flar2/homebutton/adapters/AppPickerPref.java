/*
 * When the preference joins a screen, it parses its stored intent URI to show a label and icon.
 * When it is tapped, it lists action labels, one Shortcuts row and the launcher apps. onClick maps
 * the chosen row back to ACTIONS, the shortcut flow or the saved apps list. Plain actions, apps
 * and shortcuts are persisted here and shown again at once. Shortcut picking goes through
 * whichever static fragment is set, and the result comes back to onShortcutReceived.
 */
package flar2.homebutton.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import app.ActivityCallback;
import app.ButtonPrefFragment;
import app.ShortcutCallback;

import flar2.homebutton.MainActivity;
import flar2.homebutton.R;

import java.net.URISyntaxException;
import java.util.List;

/**
 * What a button does for one gesture: shows the stored choice (its prefLabel and icon) and, when
 * tapped, lists the service's actions, "Shortcuts" and the installed apps. The pick is stored under
 * the preference's key as an intent URI: an action as
 * #Intent;action=homebutton.intent.action.X;S.prefLabel=..;i.mode=0;S.iconResName=..;end, an app as
 * its launch intent (mode 1), a shortcut as the shortcut's intent (mode 2). Actions that need input
 * open the host activity's dialog through ActivityCallback, and that dialog stores the value.
 */
public class AppPickerPref extends DialogPreference implements ShortcutCallback, MainActivity.ButtonSettingsFragment.ActivityResultHandler {

    // The per-button fragments that start the shortcut picker; each clears its own in onDestroy.
    public static ButtonPrefFragment fragment;
    /**
     * Used only when fragment is null; its startResultActivity is handed this preference.
     */
    public static MainActivity.ButtonSettingsFragment s;

    // Action names after "homebutton.intent.action.", in the order of R.array.action_labels; a
    // MEDIA_CONTROL entry carries its key code extra.
    public static final String[] ACTIONS = {"DEFAULT", "NO_ACTION", "HOME", "BACK", "RECENTS", "LASTAPP",
            "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG", "SPLITSCREEN", "SCREEN_OFF", "SCREENSHOT", "ASSIST",
            "SEARCH", "GOOGLE_NOW", "MENU", "KILL", "TOGGLE_FLASHLIGHT", "MEDIA_CONTROL;i.mediaControlKeycode=85",
            "MEDIA_CONTROL;i.mediaControlKeycode=87", "MEDIA_CONTROL;i.mediaControlKeycode=88", "VOL_UP", "VOL_DOWN",
            "VOLUME_MUTE", "MUTE", "SOUNDMODE", "ACTION_VIBMODE", "MIC_MUTE", "BRIGHT_UP", "BRIGHT_DOWN",
            "ACTION_AUTOBRIGHTNESS_TOGGLE", "ROTATE", "ROTATE2", "ACTION_IMMERSIVE", "ACTION_INVERT",
            "ACTION_KEEP_SCREEN_ON", "WIFI", "ACTION_RESET_WIFI", "BT_TOGGLE", "ACTION_HOTSPOT", "ACTION_MOBILE",
            "ACTION_AIRPLANE", "ACTION_NFC", "ACTION_CLEAR_NOTIFS", "INPUT_METHOD", "ACTION_VOICE_TYPING",
            "ACTION_SELECT", "ACTION_COPY", "ACTION_CUT", "ACTION_PASTE", "ACTION_SCROLL_UP", "ACTION_SCROLL_DOWN",
            "ACTION_IN_APP_SEARCH", "ACTION_SHUTTER", "HEADSETHOOK", "ACTION_ZELLO_PTT", "ACTION_ALL_APPS",
            "ACTION_APP_INFO", "ACTION_SYSTEM_SETTINGS", "ACTION_DPAD_UP", "ACTION_DPAD_DOWN", "ACTION_DPAD_LEFT",
            "ACTION_DPAD_RIGHT", "ACTION_DPAD_CENTER", "CUSTOM_KEY", "CUSTOM_KEY2", "ACTION_SHELL_CMD", "ACTION_LINK",
            "ACTION_HTTP", "ACTION_HTTP_POST", "CUSTOM_INTENT"};

    /**
     * Filled when the dialog is built and read in onClick, so its order must match the rows shown.
     */
    public List<ResolveInfo> apps;

    // For the preference XML screens, which give the key as an attribute.
    public AppPickerPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For preferences built in code, the key is set after the superclass constructor so the stored
     * value is read under it.
     */
    public AppPickerPref(Context context, AttributeSet attrs, String key) {
        super(context, attrs);
        setKey(key);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        showChoice();
    }

    /**
     * Shows the stored choice: its label (an HTTP request shows its URL) and its icon, the drawable
     * named by iconResName or else the app's icon.
     */
    public void showChoice() {
        // When nothing is stored yet, the summary and icon from the XML stay as they are.
        if (getPersistedString(null) == null)
            return;
        try {
            // A value that is not an intent URI throws URISyntaxException and leaves the display
            // unchanged.
            Intent intent = Intent.parseUri(getPersistedString(null), 0);
            String label = intent.getStringExtra("prefLabel");
            // If neither prefLabel nor prefUrl is present, the summary becomes null.
            setSummary(label != null ? label : intent.getStringExtra("prefUrl"));
            String iconResName = intent.getStringExtra("iconResName");
            // A named drawable takes priority over an app icon; pickAction always stores
            // ic_default.
            if (iconResName != null)
                setIcon(getContext().getResources().getIdentifier(iconResName, "drawable", getContext().getPackageName()));
            else if (intent.getPackage() != null || intent.getComponent() != null)
                setIcon(getContext().getPackageManager().getApplicationIcon(
                        intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName()));
        } catch (URISyntaxException | PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        PackageManager pm = getContext().getPackageManager();
        apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String[] actionLabels = getContext().getResources().getStringArray(R.array.action_labels);
        // With the 71 ACTIONS entries and 3 apps there are 75 rows: Shortcuts is at index 71 and
        // the apps at 72 to 74.
        CharSequence[] items = new CharSequence[actionLabels.length + 1 + apps.size()];
        System.arraycopy(actionLabels, 0, items, 0, actionLabels.length);
        items[actionLabels.length] = getContext().getString(R.string.shortcuts);
        for (int i = 0; i < apps.size(); i++)
            items[actionLabels.length + 1 + i] = apps.get(i).loadLabel(pm);
        builder.setItems(items, this);
        // Removes the OK button, so tapping a row is the only way to choose.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Negative values are dialog buttons such as Cancel, not list rows.
        if (which < 0)
            return;
        // Rows are built from R.array.action_labels but matched against ACTIONS, so the two arrays
        // need the same length and order.
        if (which < ACTIONS.length)
            pickAction(ACTIONS[which], getContext().getResources().getStringArray(R.array.action_labels)[which]);
        else if (which == ACTIONS.length)
            pickShortcut();
        else
            pickApp(apps.get(which - ACTIONS.length - 1));
    }

    public void pickAction(String action, String label) {
        // The hosting context must implement ActivityCallback, or this cast throws
        // ClassCastException.
        ActivityCallback callback = (ActivityCallback) getContext();
        String value = getPersistedString(null);
        switch (action) {
            case "CUSTOM_KEY":
                // This case and the six below return before persistString, so the old choice stays
                // until the host's dialog writes a new one.
                callback.onCommandReceived(getKey(), value);
                return;
            case "CUSTOM_KEY2":
                callback.onCommandFailed(getKey(), value);
                return;
            case "ACTION_SHELL_CMD":
                callback.onLinkRequested(getKey(), value);
                return;
            case "ACTION_LINK":
                callback.onCommandResult(getKey(), value);
                return;
            case "ACTION_HTTP":
                callback.onCommandResultDetailed(getKey(), value, "GET");
                return;
            case "ACTION_HTTP_POST":
                callback.onCommandResultDetailed(getKey(), value, "POST");
                return;
            case "CUSTOM_INTENT":
                callback.onSettingChanged(getKey(), value);
                return;
            case "SPLITSCREEN":
                // The service runs split screen from Nougat on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Below Nougat the host is told and nothing is stored, so the previous choice
                    // stays.
                    callback.onPrenougat();
                    return;
                }
                callback.onStateRefresh();
                break;
            case "MUTE":
                // The host is asked to check a permission, and MUTE is then stored regardless.
                callback.onPermissionCheck();
                break;
        }
        // A MEDIA_CONTROL entry splices its extra into the URI, so index 18 stores
        // ...action.MEDIA_CONTROL;i.mediaControlKeycode=85;S.prefLabel=..., which parses as an int
        // extra of 85.
        persistString("#Intent;action=homebutton.intent.action." + action + ";S.prefLabel=" + label + ";i.mode=0;S.iconResName=ic_default;end");
        showChoice();
    }

    public void pickApp(ResolveInfo app) {
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
        // Pins the exact activity tapped, since one package can have several launcher activities.
        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        intent.putExtra("prefLabel", app.loadLabel(getContext().getPackageManager()).toString());
        intent.putExtra("mode", 1);
        persistString(intent.toUri(0));
        showChoice();
    }

    public void pickShortcut() {
        // The per-button fragment is used ahead of s. If neither is set, the tap does nothing.
        if (fragment != null) {
            // The fragment keeps this preference as the target for the result of request 1028.
            fragment.shortcutCallback = this;
            fragment.startActivityForResult(buildShortcutIntent(), 1028);
        } else if (s != null) {
            s.startResultActivity(this);
        }
    }

    // MainActivity's per-button fragment hands the shortcut result back under these names.
    @Override
    public void addShortcut(Intent intent, String shortcutName, Bitmap shortcutIcon) {
        onShortcutReceived(intent, shortcutName, shortcutIcon);
    }

    @Override
    public void clear2() {
        onCancel();
    }

    @Override
    public Intent createIntent() {
        return buildShortcutIntent();
    }

    @Override
    public Intent buildShortcutIntent() {
        // Wraps ACTION_CREATE_SHORTCUT in a chooser titled Shortcuts, so the user picks which app
        // creates the shortcut.
        return Intent.createChooser(new Intent(Intent.ACTION_CREATE_SHORTCUT), getContext().getString(R.string.shortcuts));
    }

    @Override
    public void onShortcutReceived(Intent shortcut, String name, Bitmap icon) {
        // The bitmap is not stored, so showChoice can show an icon only when the shortcut's intent
        // names a package or component.
        shortcut.putExtra("prefLabel", name);
        shortcut.putExtra("mode", 2);
        persistString(shortcut.toUri(0));
        showChoice();
    }

    @Override
    public void onCancel() {
    }
}
