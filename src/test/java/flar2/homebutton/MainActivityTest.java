/*
 * Walks the app's settings screens under Robolectric the way a user would. tap() clicks preference
 * rows through the fragment's ListView, pick() chooses an entry in the dialog a row opens, and
 * pressVolumeDown() sends a held key to a HomeButtonService obtained from the ConnectedService
 * rule. Screens are found as whatever fragment sits in R.id.content_main at that moment, so each
 * tap that opens a sub-screen is followed by a fresh lookup, and popBackStackImmediate returns to
 * the list. Most tests first set pref_firstrun or list the service in Settings.Secure
 * ENABLED_ACCESSIBILITY_SERVICES before building the activity.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import app.PrefUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Supplies the connected HomeButtonService; only the fresh-install test presses keys on it.
     */
    @Rule
    public final ConnectedService connected = new ConnectedService();

    // The settings list is one instance for the process (MainActivity's lazy singleton): each test's activity gets a fresh one.
    @Before
    public void freshSettingsList() {
        MainActivity.settingsFragment = null;
    }

    /** Taps a preference the way a user does: through the fragment's list. */
    static void tap(PreferenceFragment fragment, String key) {
        // Items are matched by key in the root adapter and clicked at their adapter position; a
        // key that matches nothing clicks nothing, and every matching row is clicked.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Idling afterwards runs whatever the click queued on the main looper, such as a fragment
        // change, before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensSettingsWhoseButtonScreenSavesAndBacksUp() throws Exception {
        // The accessibility service is on, as after the first-run steps; the button list is usable then.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "flar2.homebutton/flar2.homebutton.HomeButtonService");
        // Started with the package's launch intent, the same entry point the launcher uses.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("flar2.homebutton");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(settings instanceof MainActivity.SettingsFragment);
        assertNotNull(settings.findPreference("pref_cat_buttons"));
        // What the screen shows, printed for the README's start command.
        ListAdapter shown = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < shown.getCount(); i++) {
            System.out.println("MainActivity shows: " + ((Preference) shown.getItem(i)).getTitle());
        }

        // Tapping the volup row replaces the list with the volume-up button screen, which is
        // recognised by its class and its pref_volup_single_tap row.
        tap(settings, "volup");
        PreferenceFragment volup = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(volup instanceof MainActivity.ButtonSettingsFragment);
        assertNotNull(volup.findPreference("pref_volup_single_tap"));

        // A switch row stores its boolean straight into PrefUtils, where it is read back under the
        // same key.
        tap(volup, "pref_volup_enabled");
        assertTrue(PrefUtils.getBoolean("pref_volup_enabled"));

        // Back on the settings list, whose menu holds Backup and restore.
        activity.getFragmentManager().popBackStackImmediate();
        // The AsyncTask is run with a null Uri, and get() blocks until it finishes; the idle then
        // runs what it handed back to the main thread.
        new MainActivity.BackupTask(activity).execute((Uri) null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch is cleared between backup and restore, so a true value afterwards can only
        // come from the restored data.
        PrefUtils.putBoolean("pref_volup_enabled", false);
        assertEquals("Success", new MainActivity.RestoreTask(activity).execute((Uri) null).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtils.getBoolean("pref_volup_enabled"));
        assertFalse(HomeButtonApplication.isActive());
    }

    @Test
    public void menuOpensAbout() {
        // With pref_firstrun already true, building the activity starts no pager, so the next
        // started activity is the one opened by the About menu item.
        PrefUtils.putBoolean("pref_firstrun", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTheFirstRunPagerOnlyOnce() {
        // A fresh install starts StartActivity and stores pref_firstrun as true, so the second
        // build starts nothing and getNextStartedActivity returns null.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pager = shadowOf(first).getNextStartedActivity();
        assertEquals(app.StartActivity.class.getName(), pager.getComponent().getClassName());
        assertTrue(PrefUtils.getBoolean("pref_firstrun"));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }

    // The settings list after the first run, with the accessibility service on.
    private static MainActivity settingsListWithTheServiceOn() {
        // Lists the service as enabled and sets pref_firstrun before building, then idles so the
        // list is in place before callers look it up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "flar2.homebutton/flar2.homebutton.HomeButtonService");
        PrefUtils.putBoolean("pref_firstrun", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Taps an action row of a button screen and, in its picker, the action with this label.
    private static void pick(PreferenceFragment screen, String key, String label) {
        tap(screen, key);
        // The dialog is the latest one shown; its list items are compared with the label through
        // toString(), and an absent label clicks nothing.
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++)
            if (label.equals(picker.getListView().getAdapter().getItem(i).toString())) shadowOf(picker).clickOnItem(i);
    }

    // A press of volume down held this long, as Android hands it to the accessibility service.
    private static void pressVolumeDown(HomeButtonService service, long heldMillis) {
        // Down and up share one down time; the up's event time is taken after the looper has been
        // advanced by heldMillis, so the press lasts that long in looper time.
        long down = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        service.onKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    }

    @Test
    public void freshInstallRunsTheTapAndDoubleTapPickedOnAButtonScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("flar2.homebutton");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // A fresh install's first start opens the first-run pager instead of the settings list.
        assertEquals(app.StartActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        // The pager's accessibility step turns the service on, and Android binds it; then the settings list is back.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "flar2.homebutton/flar2.homebutton.HomeButtonService");
        // The service is connected, and then the activity is paused and resumed, as happens on the
        // return from the pager.
        HomeButtonService service = connected.connect();
        start.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        tap((PreferenceFragment) start.get().getFragmentManager().findFragmentById(R.id.content_main), "voldown");
        PreferenceFragment voldown = (PreferenceFragment) start.get().getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals("Default", voldown.findPreference("pref_voldown_single_tap").getSummary());
        assertEquals("No Action", voldown.findPreference("pref_voldown_double_tap").getSummary());
        tap(voldown, "pref_voldown_enabled");
        pick(voldown, "pref_voldown_single_tap", "Recent apps");
        pick(voldown, "pref_voldown_double_tap", "Back");
        // Picking Back stores an Intent URI that also carries S.iconResName=ic_default, a string
        // extra that sits beside the label.
        assertEquals("#Intent;action=homebutton.intent.action.BACK;S.prefLabel=Back;i.mode=0;S.iconResName=ic_default;end",
                PrefUtils.getString("pref_voldown_double_tap"));

        // An 80 ms press followed by 500 ms of idle has to run the single tap's RECENTS action.
        pressVolumeDown(service, 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(HomeButtonServiceTest.waitFor(() -> shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_RECENTS)));
        // Two 80 ms presses back to back form a double tap: BACK runs and RECENTS stays at one, so
        // neither press also ran the single tap.
        pressVolumeDown(service, 80);
        pressVolumeDown(service, 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(HomeButtonServiceTest.waitFor(() -> shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK)));
        assertEquals(1, java.util.Collections.frequency(shadowOf(service).getGlobalActionsPerformed(), AccessibilityService.GLOBAL_ACTION_RECENTS));
    }

    @Test
    public void switchRowsStoreTheirBooleanAndTheBixbyZelloTapAsksANonProUserToUnlock() {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = settingsListWithTheServiceOn();
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "advanced");
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "pref_show_notification");
        assertTrue(PrefUtils.getBoolean("pref_show_notification"));
        activity.getFragmentManager().popBackStackImmediate();
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "bixby");
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "pref_bixby_enabled");
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "bixby");
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "pref_bixby_zello_ptt");
        // For a user without the pro unlock, the pref_bixby_zello_ptt switch stays false and a
        // dialog appears instead; its positive button starts ProActivity.
        assertFalse(PrefUtils.getBoolean("pref_bixby_zello_ptt"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkTypedAfterPickingOpenLinkShowsOnItsRowAtOnce() {
        MainActivity activity = settingsListWithTheServiceOn();
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "volup");
        PreferenceFragment volup = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        tap(volup, "pref_volup_enabled");
        pick(volup, "pref_volup_single_tap", "Open link");
        android.app.AlertDialog link = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) link.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("example.org");
        link.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's summary is checked right after the dialog's idle, without reopening the
        // screen, so the new link must show at once.
        assertEquals("example.org", volup.findPreference("pref_volup_single_tap").getSummary());
    }

    @Test
    public void proDialogOpensThePurchaseScreenAfterAButtonScreenWasLeft() {
        MainActivity activity = settingsListWithTheServiceOn();
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main), "volup");
        // A button screen is opened and left first; the pro dialog is then requested directly on
        // the activity, and its positive button must still start ProActivity.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onProDialogRequested();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reachableShizukuWithoutItsPermissionShowsThePermissionDenied() {
        PrefUtils.putBoolean("pref_firstrun", true);
        // The static flag is set false only for this test and set back to true in finally, so
        // later tests in the same process see true even when this one fails.
        app.ActionCallbacks.unavailable = false;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Preference shizuku = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main)).findPreference("pref_shizuku");
            assertEquals(activity.getString(R.string.permission_denied), shizuku.getSummary());
        } finally {
            app.ActionCallbacks.unavailable = true;
        }
    }
}
