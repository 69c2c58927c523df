/*
 * Opens the ADB setup wizard with a setup type extra and with the developer-options and ADB flags
 * written into Settings. It checks the command shown on the wizard's command page, the
 * developer-options button, that the battery receiver is registered only while the activity lives,
 * and that Done finishes it.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import app.AdbSetupActivity;
import app.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdbSetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static context used by the app code. It points at the test application so that code
        // reads the same Settings the test writes.
        AppContext.wrappedContext = app;
        // Static flag. It is reset before each test, and again at the end of every loop pass, so
        // each setup type starts from the same state.
        AdbSetupActivity.showMacLinuxStep = true;
    }

    /**
     * Both flags are written before the activity is built, so they are already in place when setup
     * creates it.
     */
    private ActivityController<AdbSetupActivity> open(int type, int devOptions, int adb) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, devOptions);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, adb);
        Intent intent = new Intent(app, AdbSetupActivity.class).putExtra("EXTRA_SETUP_TYPE", type);
        return Robolectric.buildActivity(AdbSetupActivity.class, intent).setup();
    }

    @Test
    public void eachSetupTypeShowsItsAdbCommand() {
        // The index is the setup type. Types 0 and 1 both expect the logcat script.
        String[] commands = {"logcat.sh", "logcat.sh", "keyevent.sh", "keycode.sh",
                "pm grant flar2.homebutton android.permission.WRITE_SECURE_SETTINGS",
                "pm grant flar2.homebutton android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER"};
        for (int type = 0; type < commands.length; type++) {
            AdbSetupActivity activity = open(type, 1, 1).get();
            activity.findViewById(R.id.mac_linux).performClick();
            // pager is static. Page 2 is the command page, and idling the main looper runs the
            // queued page change before the text is read.
            AdbSetupActivity.pager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            String shown = ((TextView) activity.findViewById(R.id.terminal)).getText().toString();
            // The failure message carries the type and the shown text, which identifies the
            // failing case inside the loop.
            assertTrue(type + ": " + shown, shown.contains(commands[type]));
            AdbSetupActivity.showMacLinuxStep = true;
        }
    }

    @Test
    public void developerOptionsButtonOpensDeveloperSettings() {
        // Type 2 with developer options on but ADB off. The button reads "open developer options".
        AdbSetupActivity activity = open(2, 1, 0).get();
        Button button = activity.findViewById(R.id.dev_opts_button);
        assertEquals(activity.getString(R.string.open_developer_options), button.getText().toString());
        button.performClick();
        // The start is recorded on the application's shadow, so that is where it is checked.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryReceiverIsRegisteredOnlyWhileTheWizardShows() {
        // Everything off. The receiver should still be registered once the activity is set up.
        ActivityController<AdbSetupActivity> controller = open(0, 0, 0);
        BroadcastReceiver receiver = controller.get().batteryReceiver;
        assertTrue(isRegistered(receiver));
        // The full teardown has to unregister the receiver. Registration is checked by object
        // identity below.
        controller.pause().stop().destroy();
        assertFalse(isRegistered(receiver));
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) return true;
        }
        return false;
    }

    @Test
    public void doneOnTheCommandPageFinishesTheWizard() {
        // Type 1 with both flags on. Moving to page 2 should turn the bottom button into Done.
        AdbSetupActivity activity = open(1, 1, 1).get();
        AdbSetupActivity.pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Button done = activity.findViewById(R.id.tut_done);
        assertEquals(activity.getString(R.string.done), done.getText().toString());
        done.performClick();
        assertTrue(activity.isFinishing());
    }
}
