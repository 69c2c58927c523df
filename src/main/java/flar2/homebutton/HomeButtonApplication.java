/*
 * Application subclass that holds process-wide state in static fields: a pro-features flag toggled
 * by activate and deactivate, a shared cached thread pool, and a package check computed once when
 * the class loads. At startup it records the base context in AppContext, and it clears the flag
 * when the package check fails.
 */
package flar2.homebutton;

import app.AppContext;
import app.ColorUtils;
import app.DeviceUtils;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeButtonApplication extends MainApp {

    public static boolean active;

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ExecutorService executor = Executors.newCachedThreadPool();
    public static boolean packageValid = ColorUtils.checkPackage("examplevendor.homebutton");

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static long getColorSeed(Context context) {
        Intent[] intents = DeviceUtils.powerManagerIntents;
        // Parses characters 3 through 8 of the colour resource's string form as a base-10 long; if
        // any of them is a hex letter, Long.parseLong throws NumberFormatException.
        return Long.parseLong(context.getResources().getString(R.color.mauve).substring(3, 9));
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // An Application base is wrapped in a new ContextWrapper; any other context is stored as
        // it is.
        AppContext.wrappedContext = base instanceof Application ? new ContextWrapper(base) : base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Pro features stay off unless the app runs under its own package.
        if (!packageValid) {
            deactivate();
        }
    }
}
