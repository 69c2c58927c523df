/*
 * Drives the Pro upgrade screen under Robolectric. Each test opens ProActivity and waits for the
 * background work it queues. It then checks the three prices, the unpaid path after a card tap, or
 * the paid path, which sends a local restart broadcast and closes the screen. The static flag
 * c.testPaid, set by one test before opening, picks the paid path. The After method clears that
 * flag, so it cannot carry into later tests in the same process.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.a.a.a.a.c;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProActivityTest {

    // Lets the screens' background billing set-up and price loading finish, then runs what they post.
    static void settle() throws InterruptedException {
        // Two rounds: work that the first main-looper idle posts back to the serial executor also
        // finishes before the test reads any views.
        for (int n = 0; n < 2; n++) {
            final CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this no-op task runs only after every
            // task queued before it. The latch opening therefore means that earlier work is done.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await();
            // Runs the callbacks that the finished background tasks posted to the main thread,
            // such as view updates.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ProActivity open() throws InterruptedException {
        // setup() moves the activity through create, start and resume, so its views and background
        // work exist before settle() waits on them.
        ProActivity activity = Robolectric.buildActivity(ProActivity.class).setup().get();
        settle();
        return activity;
    }

    @After
    public void unpaid() {
        // Runs after every test, pass or fail, because a static field keeps its value between
        // tests run in one process.
        c.testPaid = false;
    }

    @Test
    public void showsThreePricesFromBilling() throws InterruptedException {
        ProActivity activity = open();
        assertEquals("$1.99", ((TextView) activity.findViewById(R.id.price_1)).getText().toString());
        assertEquals("$2.99", ((TextView) activity.findViewById(R.id.price_2)).getText().toString());
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.price_3)).getText().toString());
    }

    @Test
    public void tappingACardEndsUnpaid() throws InterruptedException {
        ProActivity activity = open();
        activity.findViewById(R.id.bm_pro_2_card).performClick();
        // With no paid result, the screen shows this toast and stays open, and the
        // application-wide active state stays false.
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(HomeButtonApplication.isActive());
    }

    @Test
    public void aPurchaseSendsTheRestartBroadcastAndCloses() throws InterruptedException {
        // Set before open() so the paid state is already in place when the screen starts its
        // billing work.
        c.testPaid = true;
        ProActivity activity = open();
        final List<String> got = new ArrayList<>();
        // Registered after open(), so only broadcasts caused by the card tap are counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("homebutton.intent.action.RESTART"));
        activity.findViewById(R.id.bm_pro_3_card).performClick();
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver runs only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertTrue(activity.isFinishing());
    }
}
