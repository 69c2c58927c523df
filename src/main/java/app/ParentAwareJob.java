/*
 * A job that attaches to its parent while it is constructed and records whether any ancestor is a
 * supervisor; the answer is fixed in the final supervisor field and returned by isSupervisor.
 */
package app;

public abstract class ParentAwareJob extends AbstractJob {
    public final boolean supervisor;

    public ParentAwareJob(ParentJob parentJob) {
        super(true);
        boolean z;
        attachToParent(parentJob);
        ParentHandle handle = this._parentHandle;
        ChildHandle childHandle = handle instanceof ChildHandle ? (ChildHandle) handle : null;
        // With no ChildHandle, as when no parent was attached, the search is skipped and
        // supervisor ends up false.
        if (childHandle != null) {
            AbstractJob job = childHandle.job;
            if (job == null) {
                job = null;
            }
            if (job != null) {
                // Walk up the parent chain until a supervisor is found.
                do {
                    if (job.isSupervisor()) {
                        this.supervisor = true;
                        return;
                    }
                    ParentHandle handle2 = job._parentHandle;
                    ChildHandle childHandle2 = handle2 instanceof ChildHandle ? (ChildHandle) handle2 : null;
                    // A handle that is not a ChildHandle marks the top of the chain; e.g. a
                    // non-supervisor parent and grandparent with a plain handle above them yield
                    // false.
                    if (childHandle2 == null) {
                        break;
                    }
                    job = childHandle2.job;
                    if (job == null) {
                        job = null;
                    }
                } while (job != null);
            }
        }
        z = false;
        this.supervisor = z;
    }

    @Override
    public final boolean isSupervisor() {
        return this.supervisor;
    }

    @Override
    public final boolean completesOnCancel() {
        return true;
    }
}
