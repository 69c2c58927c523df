package app;

import android.content.Context;

/**
 * Process-wide state shared by the app's classes: the application context, set by the application.
 */
public class AppContext {

    public static Context wrappedContext;
}
