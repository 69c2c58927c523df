/*
 * Runs a Callable on the current thread, then posts its result to the given Handler, where
 * ResultRunnable hands it to the Consumer.
 */
package app;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;

public final class CallbackTask implements Runnable {
    public final Callable mResultCallable;
    public final Consumer mCallback;
    public final Handler mHandler;

    public CallbackTask(Handler handler, Callable loadCallable, Consumer resultCallback) {
        this.mResultCallable = loadCallable;
        this.mCallback = resultCallback;
        this.mHandler = handler;
    }

    @Override
    public final void run() {
        // If call throws, the exception is dropped and the callback still runs, receiving null.
        Object obj = null;
        try {
            obj = this.mResultCallable.call();
        } catch (Exception e) {
        }
        this.mHandler.post(new ResultRunnable(this.mCallback, obj));
    }
}
