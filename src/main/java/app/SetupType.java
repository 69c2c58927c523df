package app;

/**
 * The kinds of setup the setup screen walks through.
 */
public enum SetupType {
    ACTIVE_EDGE
}
