/*
 * Watches accessibility events to track which app is in the foreground and whether the user is on
 * a launcher, and from that decides whether the service should be suspended. Each event first
 * updates the foreground tracking on window-state changes, then runs an ordered chain of bypass
 * checks that sets the shared suspended flag, then updates keyboard timing and launcher-specific
 * homePressed state. All of this tracking lives in static fields, so it outlives any one event and
 * is shared with the listener callbacks the class implements. KillProcessTask separately kills a
 * package's background processes off the main thread.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import flar2.homebutton.controllers.MessageController;
import flar2.homebutton.controllers.ServerController;
import flar2.homebutton.utils.SettingsStore;
import java.util.HashSet;

/**
 * Acts as the accessibility service and also as the sensor, key-event and message callback, so the
 * flags set in onAccessibilityEvent are the state those other callbacks share.
 */
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

    /**
     * Foreground package after filtering; stays null until the first window-state change from a
     * non-launcher app.
     */
    private static String currentPackage;
    /**
     * Package that was in front before currentPackage changed; used to restore the foreground app
     * when an overlay takes focus.
     */
    private static String lastActivityName;
    private static boolean stateFlag;
    /**
     * Written on the accessibility event thread and read elsewhere, hence volatile; true means the
     * current app or screen is under a bypass rule.
     */
    private static volatile boolean suspended;
    private static volatile boolean active = false;
    private static volatile boolean screenOnPending = false;
    /**
     * Packages that suspend the service; a null set makes the lookup throw, which is caught and
     * treated as not blacklisted.
     */
    private static HashSet<String> appBlacklist;
    private static HashSet<String> appsSet2;
    private static HashSet<String> appsSet4;
    private static HashSet<String> appsSet5;

    private static boolean bbKeyboardEnabled = false;
    private static boolean bbKeyboardBlock = false;

    /**
     * Time in milliseconds of the last keyboard event that cleared the block; compared against a
     * 250 ms window.
     */
    private static long lastEventTime;

    private static SettingsStore prefs;
    private static ServiceReceiver receiver;
    private static boolean onLauncher;
    private static boolean fastMode;
    private static boolean assistantShowing;
    private static Sensor sensor;
    private static boolean windowStateFlag;
    private boolean homescreenOff;
    /**
     * Set when a launcher's home page is detected and cleared by clicks or scrolls inside a
     * launcher.
     */
    private volatile boolean homePressed = false;

    /**
     * Runs the kill in the background; execute must be used so onPreExecute fills activityManager
     * before killProcesses reads it.
     */
    private static class KillProcessTask extends AsyncTask {
        private Context context;
        private String packageName;
        private ActivityManager activityManager;


        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }


        // Kills the package's background processes twice, pausing briefly between attempts
        protected Void killProcesses(Object[] paramsArr) {
            // Two passes with a 100 ms pause, about 200 ms in total; an interrupt only cuts one
            // pause short and the loop still finishes.
            for (int i2 = 2; i2 > 0; i2--) {
                this.activityManager.killBackgroundProcesses(this.packageName);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] paramsArr) {
            return killProcesses(paramsArr);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the system service lookup happens
            // before any kill call.
            this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {
        try {
            String packageName;
            try {
                // Events with no package name can't be matched to any app and are dropped here.
                packageName = accessibilityEvent.getPackageName().toString();
            } catch (NullPointerException e) {
                return;
            }
            final int eventType = accessibilityEvent.getEventType();

            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (windowStateFlag) {
                    windowStateFlag = false;
                }
                // Recomputed on every window change, so each flag is true only while that activity
                // class is the one in front.
                fastMode = accessibilityEvent.getClassName().toString().contains("RecentsActivity");
                assistantShowing = accessibilityEvent.getClassName().toString().contains("OpaActivity");

                try {
                    // The substring auncher matches both launcher and Launcher spellings in
                    // package names.
                    if (packageName.contains("auncher") || packageName.contains("googlequicksearchbox") || packageName.contains("com.cyanogenmod.trebuchet") || packageName.contains("com.miui.home")) {
                        onLauncher = true;
                        if (homescreenOff && (accessibilityEvent.getText().contains("Home Screen 1") || accessibilityEvent.getText().contains("Home screen 3") || accessibilityEvent.getText().contains("GO Launcher Z") || accessibilityEvent.getText().contains("Page 1") || accessibilityEvent.getText().contains("2 screen") || accessibilityEvent.getText().contains("System laucher") || accessibilityEvent.getText().contains("Home screen"))) {
                            homePressed = true;
                        }
                    } else {
                        onLauncher = false;
                        try {
                            // Only a real change of package moves the old value into
                            // lastActivityName, so repeated events from one app keep the previous
                            // app intact.
                            if (!packageName.equals(currentPackage)) {
                                lastActivityName = currentPackage;
                            }
                        } catch (Exception e) {
                            lastActivityName = packageName;
                        }

                        // System UI and the keyboard keep the previous foreground package
                        if (packageName.equals("com.android.systemui") || packageName.contains(getDefaultInputMethod())) {
                            currentPackage = lastActivityName;
                        } else {
                            currentPackage = packageName;
                        }

                        // On the first tracked change there is no earlier app, so both fields
                        // start out equal.
                        if (lastActivityName == null) {
                            lastActivityName = currentPackage;
                        }
                    }

                } catch (NullPointerException e) {
                    return;
                }
            }

            boolean blacklisted;
            try {
                // A launcher is never blacklisted, even when currentPackage still names a
                // blacklisted app from before.
                blacklisted = !onLauncher && appBlacklist.contains(currentPackage);
            } catch (Exception e) {
                blacklisted = false;
            }

            // The first matching rule wins, so a blacklisted app suspends even if every bypass
            // preference is off; for example a camera package with pref_camera_bypass set reaches
            // the fourth rule and suspends.
            if (blacklisted) {
                suspended = true;
            } else if (isKeyguardLocked(this) && prefs.getBoolean("pref_lockscreen_bypass")) {
                suspended = true;
            } else if (packageName.equals("com.android.systemui") && prefs.getBoolean("pref_system_bypass")) {
                suspended = true;
            } else if ((packageName.contains("Camera") || packageName.contains("camera")) && prefs.getBoolean("pref_camera_bypass")) {
                suspended = true;
            } else if (packageName.contains("clock") && prefs.getBoolean("pref_clock_bypass")) {
                suspended = true;
            } else if (prefs.getBoolean("pref_phone_bypass") && (packageName.contains("dialer") || packageName.contains("telecom") || packageName.contains("incallui"))) {
                suspended = true;
            } else if (screenOnPending && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !accessibilityEvent.getClassName().toString().contains("com.android.systemui.volume"))
                        && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)) {
                    appsSet2.contains(accessibilityEvent.getText().toString());
                }
            } else if (!packageName.contains("aodservice")) {
                suspended = false;
            }

            // Only runs when the feature is on and the event comes from that specific keyboard
            // package.
            if (bbKeyboardEnabled && prefs.getBoolean("pref_bb_keyboard_bypass") && accessibilityEvent.getPackageName().toString().equals("com.blackberry.keyboard")) {
                if (appsSet4.contains(accessibilityEvent.getText().toString())) {
                    // Blocks only if at least 250 ms have passed since the last reset: with
                    // lastEventTime at 1000, an event at 1200 gives 200 and no block, one at 1300
                    // gives 300 and blocks.
                    bbKeyboardBlock = System.currentTimeMillis() - lastEventTime >= 250;
                } else if (appsSet5.contains(accessibilityEvent.getText().toString())) {
                    lastEventTime = System.currentTimeMillis();
                    bbKeyboardBlock = false;
                }
            }

            try {
                // Each launcher reports home differently, so each case sets or clears homePressed
                // from the event types that launcher sends and then returns.
                if (homescreenOff) {
                    switch (accessibilityEvent.getPackageName().toString()) {
                        case "com.gau.go.launcherex":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                                homePressed = false;
                            }
                            return;
                        case "com.teslacoilsw.launcher":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                            }
                            return;
                        // Window changes here mean the home page came up, while scrolls and clicks
                        // mean the user moved away from it.
                        case "com.google.android.googlequicksearchbox":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED || accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                                return;
                            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                homePressed = true;
                                return;
                            } else {
                                if (accessibilityEvent.getText().contains("Google")) {
                                    homePressed = false;
                                }
                                return;
                            }
                        case "com.anddoes.launcher":
                            // Any event from this launcher marks home, and a click in the same
                            // event clears it again.
                            homePressed = true;
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                            }
                            return;
                        case "com.m7.launcher":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                            }
                            return;
                        case "com.sec.android.app.easylauncher":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                homePressed = false;
                            }
                            return;
                        case "com.htc.launcher":
                            if (accessibilityEvent.getText().contains("Page 1 of")) {
                                homePressed = true;
                            }
                            return;
                        case "com.microsoft.launcher":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                            }
                            return;
                        case "com.cyanogenmod.trebuchet":
                            if (accessibilityEvent.getText().contains("Home screen")) {
                                homePressed = false;
                            }
                            return;
                        case "com.sec.android.app.launcher":
                            homePressed = false;
                            return;
                        case "com.miui.home":
                            if (accessibilityEvent.getText().contains("2 screen")) {
                                homePressed = true;
                            }
                            if (accessibilityEvent.getText().contains("System laucher")) {
                                homePressed = true;
                            }
                            return;
                        // For this launcher onLauncher is driven by event type instead of
                        // homePressed, overriding the value set from the package name.
                        case "ginlemon.flowerfree":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                                onLauncher = true;
                                return;
                            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                                onLauncher = false;
                            }
                            return;
                        case "com.asus.launcher":
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePressed = false;
                            }
                            return;
                        default:
                            // Unknown launchers are matched by the launcher substring; a scroll or
                            // a click in such a package clears homePressed, and other event types
                            // change nothing.
                            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                                    ? accessibilityEvent.getPackageName().toString().contains("launcher")
                                    : accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                                    && accessibilityEvent.getPackageName().toString().contains("launcher")) {
                                homePressed = false;
                            }
                            return;
                    }
                }
            } catch (NullPointerException e) {
            }
        } catch (Exception e) {
            // Any unexpected failure while handling an event ends with the service not suspended.
            suspended = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown so resources are released whenever the service is
        // destroyed.
        releaseResources();
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
