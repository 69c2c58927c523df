package flar2.homebutton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    @Test
    public void screenOnMakesTheServiceCloseTheBlankScreen() throws Exception {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        // As Android does: finds the accessibility service through its manifest filter and connects it.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(new Intent("android.accessibilityservice.AccessibilityService").setPackage("flar2.homebutton"), 0);
        HomeButtonService service = (HomeButtonService) Robolectric.setupService(Class.forName(found.serviceInfo.name).asSubclass(Service.class));
        shadowOf(service).setSystemActions(new ArrayList<AccessibilityNodeInfo.AccessibilityAction>());
        service.onServiceConnected();
        assertFalse(blank.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blank.isFinishing());
    }
}
