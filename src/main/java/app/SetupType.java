package app;

/**
 * What the ADB setup wizard (AdbSetupActivity) sets up; callers send the ordinal as EXTRA_SETUP_TYPE.
 */
public enum SetupType {
    ACTIVE_EDGE,
    WRITE_SECURE_SETTINGS,
    KEYEVENT,
    KEYCODE,
    GRANT_SECURE_SETTINGS,
    LONG_PRESS_LISTENER
}
