/*
 * Base for a coroutine that is both its own job and its own continuation. The constructor links it
 * under the parent job found in the given context and stores a context that includes itself. start
 * launches a block in one of four modes. resumeWith feeds each outcome into the job's completion,
 * and resumeWithResult routes a final state to the onCancelled or onSuccess hooks, which
 * subclasses override.
 */
package app;

public abstract class CoroutineBase extends JobSupport implements Continuation, CoroutineScope {

    public final CoroutineContext context;

    public CoroutineBase(CoroutineContext coroutineContext, boolean flag) {
        super(flag);
        // The parent is read from the incoming context. After plus(this) below, the stored context
        // returns this coroutine for Job.Key instead.
        initParentJob((Job) coroutineContext.get(Job.Key));
        this.context = coroutineContext.plus(this);
    }

    @Override
    public final String cancellationMessage() {
        // Uses the runtime subclass name; for example, a subclass named Worker gives "Worker was
        // cancelled".
        return getClass().getSimpleName().concat(" was cancelled");
    }

    @Override
    public final void dispatch(Dispatcher dispatcher) {
        ColorUtils.dispatchCoroutine(this.context, dispatcher);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public final String stateDescription() {
        return super.stateDescription();
    }

    @Override
    public final void resumeWithResult(Object obj) {
        // A CompletedExceptionally state reports its cause and whether it was handled; any other
        // state is passed on as the plain result.
        if (obj instanceof CompletedExceptionally) {
            CompletedExceptionally completed = (CompletedExceptionally) obj;
            onCancelled(completed.cause, completed.isHandled());
        } else {
            onSuccess(obj);
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        // A failed Result is wrapped as CompletedExceptionally with handled set to false, so the
        // job sees every failure in one form.
        Throwable exceptionOrNull = Result.exceptionOrNull(obj);
        if (exceptionOrNull != null) {
            obj = new CompletedExceptionally(exceptionOrNull, false);
        }
        Object makeCompletingOnce = makeCompletingOnce(obj);
        // The SUSPENDED marker means completion is not finished yet, so afterResume is skipped.
        if (makeCompletingOnce == AppContext.SUSPENDED) {
            return;
        }
        afterResume(makeCompletingOnce);
    }

    public void onCancelled(Throwable cause, boolean handled) {
    }

    public void onSuccess(Object value) {
    }

    public final void start(CoroutineStart coroutineStart, CoroutineBase coroutineBase, Function2 block) {
        // DEFAULT starts through the cancellable path. ATOMIC creates and intercepts the
        // continuation and resumes it with Unit. LAZY starts nothing here.
        switch (coroutineStart) {
            case DEFAULT:
                ColorUtils.startCoroutineCancellable(block, coroutineBase, this);
                return;
            case ATOMIC:
                Continuation intercepted = AppContext.intercepted(AppContext.createCoroutineUnintercepted(this, block, coroutineBase));
                intercepted.resumeWith(Unit.INSTANCE);
                return;
            case UNDISPATCHED: {
                Object invoke;
                try {
                    CoroutineContext ctx = this.context;
                    // UNDISPATCHED runs the block at once on the calling thread with this context
                    // installed. The finally restores the previous thread context even if the
                    // block throws.
                    Object oldState = ThreadContexts.updateThreadContext(ctx, null);
                    try {
                        RootUtils.checkFunctionArity(2, block);
                        invoke = block.invoke(coroutineBase, this);
                    } finally {
                        ThreadContexts.restoreThreadContext(ctx, oldState);
                    }
                } catch (Throwable th) {
                    // Any throwable from the block becomes a failed Result, which resumeWith then
                    // turns into an exceptional completion.
                    invoke = new Result.Failure(th);
                }
                // If the block suspended, it resumes later on its own, so nothing is completed
                // now.
                if (invoke == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return;
                }
                resumeWith(invoke);
                return;
            }
            case LAZY:
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
