/*
 * Delivers a stored result to a Consumer when run; CallbackTask uses it to pass a computed value
 * back through a Handler.
 */
package app;

import androidx.core.util.Consumer;

public final class ResultRunnable implements Runnable {
    public final Consumer mTypefaceResultCallback;
    public final Object mResult;

    public ResultRunnable(Consumer callback, Object obj) {
        this.mTypefaceResultCallback = callback;
        this.mResult = obj;
    }

    @Override
    public final void run() {
        this.mTypefaceResultCallback.accept(this.mResult);
    }
}
