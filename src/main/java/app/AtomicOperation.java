/*
 * Marks a slot whose state can be claimed once: trySetState succeeds only while _state is still
 * null, then stores the shared empty-state marker and returns true, and later calls return false.
 */
package app;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicOperation extends SlotBase {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(AtomicOperation.class, Object.class, "_state");
    public volatile Object _state = null;

    @Override
    public final boolean trySetState(TaskRunner state) {
        StateSource source = (StateSource) state;
        if (this._state != null) {
            return false;
        }
        this._state = CoroutineInternals.EMPTY_STATE;
        return true;
    }
}
