/*
 * Immutable record of a finished continuation. It holds the result, the cancel handler, the
 * onCancellation value, the idempotentResume value and the cancellation cause. The masked
 * constructor and copy choose, bit by bit, between given arguments and either nulls or existing
 * fields. equals, hashCode and toString cover all five fields.
 */
package app;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public final class CompletedState {
    public final Throwable cancelCause;
    public final Object cancelHandler;

    public final Object result;

    public final Object idempotentResume;
    public final Object onCancellation;

    public CompletedState(Object result, Object cancelHandler, Object onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    /**
     * Bits 2, 4 and 16 of i replace the handler, onCancellation and the cause with null, and
     * idempotentResume is always null here. Example: i = 6 keeps the result and the exception but
     * drops the handler and onCancellation.
     */
    public CompletedState(Object result, Object cancelHandler, Object onCancellation, CancellationException cancellationException, int i) {
        this(result, (i & 2) != 0 ? null : cancelHandler, (i & 4) != 0 ? null : onCancellation, null, (i & 16) != 0 ? null : cancellationException);
    }

    /**
     * Each set bit in i keeps that field from completedState. A clear bit takes the argument for
     * the handler and the cause, and null for the other fields. Example: i = 15 keeps result,
     * handler, onCancellation and idempotentResume and takes cancellationException as the cause; i
     * = 0 gives a null result, with the handler and cause taken from the arguments.
     */
    public static CompletedState copy(CompletedState completedState, Object cancelHandler, CancellationException cancellationException, int i) {
        Object result;
        Object handler;
        Object cancellation;
        Object resume;
        Throwable cause;
        if ((i & 1) != 0) {
            result = completedState.result;
        } else {
            result = null;
        }
        if ((i & 2) != 0) {
            handler = completedState.cancelHandler;
        } else {
            handler = cancelHandler;
        }
        if ((i & 4) != 0) {
            cancellation = completedState.onCancellation;
        } else {
            cancellation = null;
        }
        if ((i & 8) != 0) {
            resume = completedState.idempotentResume;
        } else {
            resume = null;
        }
        if ((i & 16) != 0) {
            cause = completedState.cancelCause;
        } else {
            cause = cancellationException;
        }
        return new CompletedState(result, handler, cancellation, resume, cause);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedState)) {
            return false;
        }
        CompletedState completedState = (CompletedState) obj;
        // Fields are compared with Objects.equals, so two nulls match.
        if (!Objects.equals(this.result, completedState.result) || !Objects.equals(this.cancelHandler, completedState.cancelHandler) || !Objects.equals(this.onCancellation, completedState.onCancellation) || !Objects.equals(this.idempotentResume, completedState.idempotentResume) || !Objects.equals((Object) this.cancelCause, (Object) completedState.cancelCause)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object result = this.result;
        int i = 0;
        // A 31-multiplier fold over the fields in declaration order, with null counting as 0. A
        // state whose fields are all null hashes to 0.
        int withResult = (result == null ? 0 : result.hashCode()) * 31;
        Object handler = this.cancelHandler;
        int withHandler = (withResult + (handler == null ? 0 : handler.hashCode())) * 31;
        Object cancellation = this.onCancellation;
        int withCancellation = (withHandler + (cancellation == null ? 0 : cancellation.hashCode())) * 31;
        Object resume = this.idempotentResume;
        int withResume = (withCancellation + (resume == null ? 0 : resume.hashCode())) * 31;
        Throwable cause = this.cancelCause;
        if (cause != null) {
            i = cause.hashCode();
        }
        return withResume + i;
    }

    @Override
    public final String toString() {
        // The text labels the object CompletedContinuation rather than using the class name.
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }
}
