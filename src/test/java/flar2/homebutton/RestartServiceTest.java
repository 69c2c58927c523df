/*
 * Checks that HomeButtonService schedules a RestartService job under id 123 while the no-root
 * screen-off option is on. It also checks that the job is cancelled once the option is turned off
 * and the "screenoffChanged" local broadcast arrives. The ConnectedService rule's connect()
 * supplies the running service whose job scheduler is inspected.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartServiceTest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void screenOffWithoutRootKeepsARestartJobUntilTurnedOff() throws Exception {
        // Set before connect(), so the service already sees the option on when it starts.
        PrefUtils.putBoolean("pref_screenoff_noroot", true);
        HomeButtonService service = connected.connect();
        JobScheduler jobs = (JobScheduler) service.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(RestartService.class.getName(), jobs.getPendingJob(123).getService().getClassName());
        // The settings screen turns "Screen off (no root)" off and tells the service.
        PrefUtils.putBoolean("pref_screenoff_noroot", false);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("screenoffChanged"));
        // Local broadcasts reach their receivers only through the main looper, so the job list
        // reflects the change only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jobs.getPendingJob(123));
    }
}
