package app;

/**
 * Colour and package helpers.
 */
public class ColorUtils {

    // Whether the app runs under the given package name; false before the application context is set.
    public static boolean checkPackage(String packageName) {
        return AppContext.wrappedContext != null && packageName.equals(AppContext.wrappedContext.getPackageName());
    }
}
