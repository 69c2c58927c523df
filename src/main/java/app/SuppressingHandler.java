/*
 * Error handler that reports every throwable as non-fatal.
 */
package app;

public final class SuppressingHandler extends ErrorHandlerBase {
    public SuppressingHandler(HandlerContext ex) {
        super(ex);
    }

    @Override
    public final boolean isFatal(Throwable t) {
        return false;
    }
}
