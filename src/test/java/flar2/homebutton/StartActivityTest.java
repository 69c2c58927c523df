package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppContext;
import app.PrefUtils;
import app.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContext.wrappedContext = app;
        StartActivity.isExtendedDevice = false;
        StartActivity.needsAutostartSetup = false;
    }

    private StartActivity showPage(int page) {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        activity.viewPager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void rootPageShowsDeniedWithoutSu() {
        ShadowBuild.setManufacturer("samsung");
        PrefUtils.putBoolean("battery_flag", true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartActivity activity = showPage(3);
        activity.findViewById(R.id.root_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.root_denied), ((TextView) activity.findViewById(R.id.root_access_title)).getText().toString());
        Button retry = activity.findViewById(R.id.root_button);
        assertTrue(retry.isEnabled() && retry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void accessibilityPageOpensAccessibilitySettings() {
        PrefUtils.putBoolean("battery_flag", true);
        StartActivity activity = showPage(4);
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reachingTheEndPageFinishes() {
        PrefUtils.putBoolean("battery_flag", true);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        activity.startTime -= 4000;
        activity.viewPager.setCurrentItem(5, false);
        assertTrue(activity.isFinishing());
    }
}
