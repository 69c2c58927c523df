package app;

public interface TaskCallbacks {
    /**
     * Called when a Callback is added; onRemoved is its counterpart.
     */
    void onAdded(Callback callback);

    void onRemoved(Callback callback);
}
