package app;

public interface RequestCodeCallback {

    /**
     * Receives a single request code.
     */
    void onRequestCode(int requestCode);
}
