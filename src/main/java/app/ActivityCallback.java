package app;

/**
 * What the settings screens' preferences ask of their host activity: the input dialogs, the pro
 * dialog and the setup screen. MainActivity and ButtonPrefActivity implement it.
 */
public interface ActivityCallback {

    void onCommandReceived(String key, String value);

    void onCommandFailed(String key, String value);

    void onLinkRequested(String key, String value);

    void onCommandResult(String key, String value);

    void onCommandResultDetailed(String key, String value, String method);

    void onSettingChanged(String key, String value);

    void onProDialogRequested();

    void launchSetupActivity();

    void onNoRoot();

    void onPermissionCheck();

    void onStateRefresh();

    void onPrenougat();

    void refreshState();
}
