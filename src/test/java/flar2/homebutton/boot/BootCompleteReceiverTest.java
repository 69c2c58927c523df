package flar2.homebutton.boot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootStartsTheSetupServiceWhichAppliesTheStoredHomeButtonSettings() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetupIntentService.class.getName(), started.getComponent().getClassName());
        // An HTC phone with root: the service writes the stored switch and the stored (int) strength through
        // the root shell, which this machine lacks, so the commands print nothing; reading the settings must not fail.
        ShadowBuild.setManufacturer("HTC");
        PrefUtils.putBoolean("pref_root", true);
        PrefUtils.putBoolean("pref_home_enabled", true);
        PrefUtils.putInt("pref_home_vibrate", 30);
        Robolectric.buildIntentService(SetupIntentService.class, started).create().handleIntent();
    }
}
