package app;

/**
 * State of the key server client: whether it runs as root, and who receives its lines.
 */
public class AppUtils {

    public static boolean rootAvailable;
    public static LineListener keyEventListener;
}
