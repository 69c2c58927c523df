package app;

/**
 * Requests a settings screen sends to the activity that hosts it: each opens a dialog or screen there.
 */
public interface ActivityCallback {

    void onCommandReceived(String command, String prefKey);

    void onCommandFailed(String keyCode, String prefKey);

    void onLinkRequested(String command, String prefKey);

    void onCommandResult(String url, String prefKey);

    void onCommandResultDetailed(String url, String prefKey, String type);

    void onSettingChanged(String intentShortcut, String prefKey);

    void onProDialogRequested();

    void launchSetupActivity();

    void onNoRoot();

    void onPermissionCheck();

    void onStateRefresh();

    void onPrenougat();

    void refreshState();
}
