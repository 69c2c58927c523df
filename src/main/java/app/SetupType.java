package app;

/**
 * The setup wizard's kinds; AdbSetupActivity reads the ordinal from EXTRA_SETUP_TYPE.
 */
public enum SetupType {
    ACTIVE_EDGE
}
