/*
 * Exercises the action pickers on the per-button settings screen for key code 3. Each test opens
 * ButtonPrefActivity with that key code, taps a preference found by key, and, for pickers, chooses
 * a dialog item by its label. It then reads back the value stored through PrefUtils, parsing it as
 * an intent URI, and checks the preference summary. tap() stores the opened activity in a field,
 * so tests can read the activities it started and the dialog ButtonPrefActivity holds.
 */
package flar2.homebutton.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.AppContext;
import app.ButtonPrefActivity;
import app.PrefUtils;

import flar2.homebutton.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppPickerPrefTest {

    private ButtonPrefActivity activity;

    @Before
    public void openHomeKeyWithActionsOn() {
        AppContext.wrappedContext = RuntimeEnvironment.getApplication();
        // Set before any screen opens, so the activity reads it when it is created.
        PrefUtils.putBoolean("3_enabled", true);
    }

    // Opens the per-button screen for KEYCODE_HOME (3) and taps the preference with this key.
    private PreferenceFragment tap(String key) {
        // The key code goes in as the string "3", not an int.
        activity = Robolectric.buildActivity(ButtonPrefActivity.class,
                new Intent().putExtra("flar2.homebutton.KEYCODE", "3")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_buttonpref);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Matches by identity against the fragment's own Preference object, because
        // performItemClick needs the list position. If the key is missing, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) list.performItemClick(null, i, 0);
        return fragment;
    }

    // Taps the picker with this key and, in its dialog, the item with this label.
    private AppPickerPref pick(String key, String label) {
        AppPickerPref pref = (AppPickerPref) tap(key).findPreference(key);
        // The latest dialog is the one the tapped picker just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(label)) shadowOf(dialog).clickOnItem(i);
        return pref;
    }

    @Test
    public void pickingAnInstalledAppForLongPressStoresItsLaunchIntent() throws Exception {
        // The package has a second launcher entry ahead of the one picked.
        ComponentName lists = new ComponentName("com.example.notes", "com.example.notes.Lists");
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // nonLocalizedLabel is the label the picker lists and the one pick() matches on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(lists).nonLocalizedLabel = "Lists";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(lists, launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, launcher);

        AppPickerPref pref = pick("3_long_press", "Notes");
        // Stored as an intent URI string; parseUri with flags 0 rebuilds the intent.
        Intent stored = Intent.parseUri(PrefUtils.getString("3_long_press"), 0);
        assertEquals(notes, stored.getComponent());
        // The mode extra is 1 for an app here; the shortcut test expects 2 and the link test 0.
        assertEquals(1, stored.getIntExtra("mode", 0));
        assertEquals("Notes", pref.getSummary());
    }

    @Test
    public void pickingAShortcutStoresTheIntentThePickerReturns() throws Exception {
        AppPickerPref pref = pick("3_long_press", "Shortcuts");
        // The Shortcuts item starts an activity for a result; the test answers it directly with
        // RESULT_OK and shortcut extras.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob"));
        Intent stored = Intent.parseUri(PrefUtils.getString("3_long_press"), 0);
        // The stored intent is the shortcut intent from the result, not the result intent itself.
        assertEquals("tel:123", stored.getDataString());
        assertEquals(2, stored.getIntExtra("mode", 0));
        assertEquals("Call Bob", pref.getSummary());
    }

    @Test
    public void pickingOpenLinkAsksTheActivityForTheUrlAndStoresIt() {
        // Saved before the link dialog opens; the dialog is confirmed without typing, and the
        // stored label comes out as this URL.
        PrefUtils.putString("pref_last_url", "example.org");
        AppPickerPref pref = pick("3_single_tap", "Open link");
        ButtonPrefActivity.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The exact intent URI: the link action, the URL as prefLabel, mode 0 and the icon name.
        assertEquals("#Intent;action=homebutton.intent.action.ACTION_LINK;S.prefLabel=example.org;i.mode=0;S.iconResName=ic_link;end",
                PrefUtils.getString("3_single_tap"));
        assertEquals("example.org", pref.getSummary());
    }

    private static EditText firstEditText(View view) {
        // Depth-first search in child order. It returns the first EditText found, or null when
        // there is none; a matching child is searched a second time to return it.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (firstEditText(((ViewGroup) view).getChildAt(i)) != null) return firstEditText(((ViewGroup) view).getChildAt(i));
        return null;
    }

    @Test
    public void aShellCommandChainedWithASemicolonIsStoredWhole() throws Exception {
        AppPickerPref pref = pick("3_single_tap", "Shell command");
        // The dialog is reached through ButtonPrefActivity's static getter, and its text field is
        // found by searching the window's views.
        firstEditText(ButtonPrefActivity.getDialog().getWindow().getDecorView()).setText("cd /sdcard; ls");
        ButtonPrefActivity.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Intent URIs use ';' as a separator, so this checks that the semicolon in the command is
        // escaped and the text parses back whole.
        assertEquals("cd /sdcard; ls", Intent.parseUri(PrefUtils.getString("3_single_tap"), 0).getStringExtra("prefLabel"));
        assertEquals("cd /sdcard; ls", pref.getSummary());
    }

    @Test
    public void lockedZelloSwitchShowsTheUnlockDialogWhoseButtonOpensTheProScreen() {
        // The switch stays off, and the unlock dialog opens instead.
        tap("3_zello");
        assertFalse(PrefUtils.getBoolean("3_zello"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("flar2.homebutton.ProActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
