/*
 * Boots a rooted HTC device under Robolectric and records every shell command that follows.
 * RootShell shadows DeviceUtils.runCommand: it keeps each command in a static list, cleared before
 * each test, and answers the two wake-gesture reads with fixed output. boot() sends
 * BOOT_COMPLETED, checks that SetupService was started, and runs its handler on the test thread,
 * so the command list is complete when the asserts run.
 */
package flar2.homebutton.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.DeviceUtils;
import app.PrefUtils;
import app.SetupService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BootCompleteReceiverTest.RootShell.class, instrumentedPackages = "app.")
public class BootCompleteReceiverTest {

    /** The root shell of a rooted phone (this machine has no su): keeps each command, answers the wake-gesture reads. */
    @Implements(DeviceUtils.class)
    public static class RootShell {
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected static String runCommand(String command) {
            commands.add(command);
            if (command.equals("cat /sys/android_touch/sweep2wake")) {
                // The read returns "2" with a trailing newline; the stored value in the first test
                // is "2", so the code trims the output before saving.
                return "2\n";
            }
            // Every other command, including all writes, gets empty output.
            return command.equals("cat /sys/android_touch/doubletap2wake") ? "0\n" : "";
        }
    }

    @Before
    public void rootedHtcWithHomeButtonSettings() {
        // Static list, cleared so only commands from this test's boot are compared.
        RootShell.commands.clear();
        ShadowBuild.setManufacturer("HTC");
        PrefUtils.putBoolean("pref_root", true);
        PrefUtils.putBoolean("pref_home_enabled", true);
        PrefUtils.putInt("pref_home_vibrate", 30);
    }

    private void boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetupService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work directly on this thread instead of an IntentService
        // worker thread.
        Robolectric.buildIntentService(SetupService.class, started).create().handleIntent();
    }

    @Test
    public void bootSavesAndWritesTheWakeGesturesThenTheHomeButton() {
        PrefUtils.putBoolean("pref_wg_enabled", true);
        boot();
        // The reads come first so the old values can be saved, then the wake-gesture writes, then
        // the home button. The 30 comes from pref_home_vibrate.
        assertEquals(Arrays.asList(
                "cat /sys/android_touch/sweep2wake",
                "cat /sys/android_touch/doubletap2wake",
                "echo 1 > /sys/android_touch/doubletap2wake",
                "echo 15 > /sys/android_touch/sweep2wake",
                "echo 1 > /sys/android_touch/wake_gestures",
                "echo 1 > /sys/homebutton/enable",
                "echo 30 > /sys/homebutton/vib_strength"), RootShell.commands);
        // The saved old values are the read outputs without their newline.
        assertEquals("2", PrefUtils.getString("pref_olds2w"));
        assertEquals("0", PrefUtils.getString("pref_olddt2w"));
    }

    @Test
    public void bootWithWakeGesturesOffWritesOnlyTheHomeButton() {
        boot();
        assertEquals(Arrays.asList("echo 1 > /sys/homebutton/enable", "echo 30 > /sys/homebutton/vib_strength"), RootShell.commands);
        // With wake gestures off, nothing is read, so no old value is stored.
        assertFalse(PrefUtils.prefs().contains("pref_olds2w"));
    }
}
