package flar2.homebutton;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(21)
public class RestartService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {

        final HandlerThread thread = new HandlerThread("AnotherThread");
        thread.start();

        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SCREENOFF_RESTART"));

                jobFinished(params, false); // Signal to OS that we're done with the JobService
                thread.quitSafely();
            }
        });

        // Return true as there's more work to be done with this job.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters parameters) {
        // Called when the scheduling engine has decided to interrupt the execution of a job.

        System.out.println("onStopJob() was called");
        return true; // Ask the scheduler to reschedule the job.
    }

}
