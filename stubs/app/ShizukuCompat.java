package app;

/**
 * Stand-in for the Shizuku client library (the privileged shell host app): the host app is not
 * installed here, so Shizuku reports itself unavailable and grants nothing.
 */
public class ShizukuCompat {

    public static boolean unavailable = true;

    public static int getPermissionState() {
        return -1;
    }

    public static boolean isLocal() {
        return true;
    }

    public static Object getService() {
        return null;
    }
}
