/*
 * Walks the first-run StartActivity pager under Robolectric. Before each test, setUp points
 * AppContext at the test application and clears two static StartActivity flags, since statics
 * outlive a single test. Tests open a chosen page, tap its button, and check a label, the next
 * started activity, or that the screen finishes. swipeLeft drives the ViewPager with real touch
 * events, because a page change only completes after the pager has been scrolled and touched as a
 * user would.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppContext;
import app.PrefUtils;
import app.StartActivity;

import java.time.Duration;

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
        // Static, so it is reset before each test to keep values from another test out.
        AppContext.wrappedContext = app;
        StartActivity.isExtendedDevice = false;
        StartActivity.needsAutostartSetup = false;
    }

    private StartActivity showPage(int page) {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Idling after the page change lets the page's views be created and its callbacks run
        // before the caller looks views up.
        activity.viewPager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void rootPageShowsDeniedWithoutSu() {
        ShadowBuild.setManufacturer("samsung");
        PrefUtils.putBoolean("battery_flag", true);
        // Runs AsyncTask work inline, so the root check started by the click finishes within the
        // click and the idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartActivity activity = showPage(3);
        activity.findViewById(R.id.root_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test machine has no su, so the check reports denied and leaves the retry button
        // enabled and visible.
        assertEquals(activity.getString(R.string.root_denied), ((TextView) activity.findViewById(R.id.root_access_title)).getText().toString());
        Button retry = activity.findViewById(R.id.root_button);
        assertTrue(retry.isEnabled() && retry.getVisibility() == View.VISIBLE);
        // The pager swipes on after the check: privacy, then the accessibility page.
        swipeLeft(activity.viewPager);
        swipeLeft(activity.viewPager);
        // Page 3 plus two swipes gives 5.
        assertEquals(5, activity.viewPager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.settings_button));
    }

    /** A finger drawn from right to left over most of the pager's width, once the last page change has settled. */
    private static void swipeLeft(View pager) {
        // Android scrolls the pager on each drawn frame (computeScroll); Robolectric draws none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called twice after one second of looper time, so a smooth scroll left from the previous
        // page change reaches its end before the new touch starts.
        pager.computeScroll();
        pager.computeScroll();
        long start = SystemClock.uptimeMillis();
        // Half the pager's height: every event of the gesture stays on one horizontal line.
        float y = pager.getHeight() / 2f;
        // The finger goes down at 90% of the width.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart, each 8% of the width further left: step 10 lands at 0.9 - 0.8
            // = 0.1 of the width.
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - step * 0.08f), y, 0));
        }
        // Lifting at 220 ms at 10% of the width gives an 80% drag in under a quarter second,
        // enough for the pager to move on one page.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
    }

    @Test
    public void accessibilityPageOpensAccessibilitySettings() {
        PrefUtils.putBoolean("battery_flag", true);
        StartActivity activity = showPage(4);
        activity.findViewById(R.id.settings_button).performClick();
        // The settings button opens the system accessibility settings and then closes the start
        // screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reachingTheEndPageFinishes() {
        PrefUtils.putBoolean("battery_flag", true);
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Moves the recorded start 4000 ms earlier, so the activity behaves as if it had been open
        // that much longer when page 5 is reached.
        activity.startTime -= 4000;
        // false means no smooth scroll, so the page change happens at once with no frames needed.
        activity.viewPager.setCurrentItem(5, false);
        assertTrue(activity.isFinishing());
    }
}
