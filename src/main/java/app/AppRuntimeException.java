/*
 * Unchecked Android runtime exception that carries only a message, passed straight to its
 * superclass.
 */
package app;

import android.util.AndroidRuntimeException;

public final class AppRuntimeException extends AndroidRuntimeException {
    public AppRuntimeException(String message) {
        super(message);
    }
}
