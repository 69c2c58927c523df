/*
 * Recreates the held activity when run. From API 28 it calls recreate() directly. Below that it
 * first tries a reflective route through RecreateReflection: it registers lifecycle callbacks,
 * posts a token task, relaunches or recreates, and then posts a detach task on the shared main
 * handler. Any throwable there ends in a plain recreate() call.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

public final class ActivityRecreator implements Runnable {

    public final Activity mActivity;

    public ActivityRecreator(Activity activity) {
        mActivity = activity;
    }

    @Override
    public final void run() {
        Activity activity = mActivity;

        // A finishing activity is left alone, so nothing is recreated or registered for it.
        if (activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            // If we're on v28+, call recreate() directly
            activity.recreate();
            return;
        }

        // On v26 and v27 the relaunch is requested through the reflected method
        final boolean needsRelaunchCall = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27;
        final Method relaunchMethod = RecreateReflection.relaunchMethod;

        // The reflective route needs a stop method in either form, and on 26 and 27 also the
        // relaunch method; without them the plain recreate() at the end runs.
        if ((!needsRelaunchCall || relaunchMethod != null)
                && (RecreateReflection.stopMethod != null || RecreateReflection.stopLegacyMethod != null)) {
            try {
                // Obtain the activity's token; without it we can not recreate through reflection
                final Object token = RecreateReflection.tokenField.get(activity);
                // The main-thread object is read only when a token was found; a null from either
                // read drops through to the fallback.
                final Object mainThread = token != null ? RecreateReflection.mainThreadField.get(activity) : null;

                if (mainThread != null) {
                    final Application application = activity.getApplication();
                    final RecreateReflection.RecreateCallbacks callback = new RecreateReflection.RecreateCallbacks(activity);
                    application.registerActivityLifecycleCallbacks(callback);

                    final Handler handler = RecreateReflection.mainHandler;
                    // Posted before the relaunch, so it is queued on the handler ahead of the
                    // detach task posted in the finally block.
                    handler.post(new RecreateReflection.AttachTokenTask(callback, token));

                    try {
                        if (needsRelaunchCall) {
                            // Passes the token and fills the remaining parameters with null, zero
                            // or false.
                            relaunchMethod.invoke(mainThread, token, null, null, 0, false, null, null, false, false);
                        } else {
                            activity.recreate();
                        }
                    } finally {
                        // Being in finally, the detach task is posted even when invoke or recreate
                        // throws.
                        handler.post(new RecreateReflection.DetachCallbacksTask(
                                application,
                                callback
                        ));
                    }
                    // Returning here skips the fallback below, so the activity is not recreated a
                    // second time.
                    return;
                }
            } catch (Throwable t) {
                // We don't care what happens, we'll just fallback to calling recreate()
            }
        }

        // Fall back if we reach this point
        activity.recreate();
    }
}
