package flar2.homebutton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void screenOnMakesTheServiceCloseTheBlankScreen() throws Exception {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        // As Android does: finds the accessibility service through its manifest filter and connects it.
        HomeButtonService service = connected.connect();
        assertFalse(blank.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blank.isFinishing());
    }
}
