/*
 * Follows the foreground app through accessibility events and decides from it, and from user
 * preferences, whether button handling is suspended. onAccessibilityEvent is the main path. On
 * window changes it sorts launcher windows from app windows, records the current and previous app
 * package, calls refreshState, and switches configureServiceInfo on or off. It then sets suspended
 * and, when homescreenOff is on, updates homePending from launcher events. Most state is static,
 * so other code reads the latest values without holding this instance. The action helpers (HTTP
 * task, broadcast, URL) catch any failure and show the not_available message instead.
 */
package flar2.homebutton;
import common.Prefs;
import common.ServiceCallbacks;
import common.ServiceEvents;
import common.ServiceState;

import android.accessibilityservice.AccessibilityService;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import java.util.HashSet;

/**
 * Also registered as a sensor listener, but accuracy changes are ignored.
 */
public abstract class HomeButtonService extends AccessibilityService implements ServiceCallbacks.Listener, ServiceEvents.Listener, SensorEventListener {

    // --- state -----------------------------------------------------------------
    public static String currentPackage;
    /**
     * The package that was current before the most recent distinct app switch. It is filled from
     * currentPackage on the first event, so it is not left null once tracking has run.
     */
    public static String lastActivityName;
    /**
     * Time in milliseconds used for the 250 ms double-tap window in the keyboard bypass logic.
     */
    public static long lastActionTime;
    /**
     * Written from the event thread and marked volatile so other threads see the latest value. Set
     * true while the current app or context is excluded.
     */
    public static volatile boolean suspended;
    public static volatile boolean awaitingVolume;
    /**
     * Packages in which the service keeps listening. While one of them is current and no launcher
     * is shown, suspended is forced true and configureServiceInfo(true) is applied.
     */
    public static HashSet activeListeners;
    public static HashSet blockedApps;
    public static HashSet buttonMethodAlt;
    public static HashSet activeComponents;
    /**
     * Set when a listed launcher shows its home-page text, or by some launcher events, while
     * homescreenOff is on. Clicks or scrolls on most launchers clear it.
     */
    public volatile boolean homePending = false;
    public static boolean isSystemUi;
    public static boolean initialized;
    public static boolean doubleTapWait;
    public static boolean blackBerryBypass;
    public static boolean backAfterSearch;
    public boolean homescreenOff;
    public static boolean inRecents;
    /**
     * True while a launcher window is in front. It overrides activeListeners, so an excluded
     * package does not stay excluded behind the launcher.
     */
    public static boolean cameraFallback;
    public static ServiceState serviceState;
    public boolean accessibilityReady;
    public Intent lastIntent;
    public AudioManager audioManager;
    public final Handler serviceHandler;

    /**
     * Runs on the shared thread-pool executor rather than the default serial one, so one slow post
     * does not hold up later tasks. A new task is built on each call because an AsyncTask can run
     * only once.
     */
    public final void startHttpTask(Intent intent) {
        try {
            new HttpPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * The gesture extra takes priority. For example, gesture "swipe_up" sends action
     * "buttonmapper.swipe_up". Without a gesture, the prefLabel text is used as the whole action
     * string.
     */
    public final void sendGestureBroadcast(Intent intent) {
        try {
            String gesture = intent.getStringExtra("gesture");
            Intent broadcast;
            if (gesture == null) {
                String action = intent.getStringExtra("prefLabel");
                broadcast = new Intent(action);
            } else {
                String action = "buttonmapper."+ gesture;
                broadcast = new Intent(action);
            }
            sendBroadcast(broadcast);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }
    public final void openUrl(Intent intent) {
        try {
            String url = intent.getStringExtra("prefLabel");
            if(!url.contains("http://") && !url.contains("https://")) url = "https://"+url;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            PendingIntent mypi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            sendPendingIntent(mypi);

        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    public final int getMagicNumber() {
        return 9351;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            String packageName;
            try {
                // Events with no package name are dropped here, before any shared state is
                // touched.
                packageName = event.getPackageName().toString();
            } catch (NullPointerException e) {
                return;
            }
            // isSystemUi is updated for every event type, not only for window changes.
            if (packageName.equals("com.android.systemui")) {
                isSystemUi = true;
            } else {
                isSystemUi = false;
            }
            // Foreground tracking and the service-info switch run only on window state changes.
            // Other event types reach only the suspension and launcher checks below.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (initialized) {
                    initialized = false;
                }
                // Both flags come from substrings of the window class name. A null class name
                // throws, and the outer catch then resets suspended.
                inRecents = event.getClassName().toString().contains("RecentsActivity");
                backAfterSearch = event.getClassName().toString().contains("OpaActivity");
                boolean launcherShown;
                try {
                    // A window counts as a launcher by package-name substring. The content-change
                    // check also needs API 19, where getContentChangeTypes exists.
                    if ((packageName.contains("auncher") || packageName.contains("googlequicksearchbox") || packageName.contains("com.cyanogenmod.trebuchet") || packageName.contains("com.miui.home")) && Build.VERSION.SDK_INT >= 19 && event.getContentChangeTypes() != 32) {
                        cameraFallback = true;
                        // The text checks compare the event's text list with known home-page
                        // labels, some as list entries and some as joined strings.
                        if (homescreenOff) {
                            if (event.getText().contains("Home Screen 1") || event.getText().contains("Home screen 3") || event.getText().toString().equals("GO Launcher Z") || event.getText().toString().contains("Page 1") || event.getText().toString().equals("2 screen") || event.getText().toString().equals("System laucher") || event.getText().toString().equals("Home screen")) {
                                homePending = true;
                            }
                        }
                        launcherShown = true;
                    } else {
                        cameraFallback = false;
                        launcherShown = false;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
                // the foreground package is only tracked while no launcher is shown
                if (!launcherShown) {
                    try {
                        // If currentPackage is still null, equals throws. The catch then seeds
                        // lastActivityName with the incoming package.
                        if (!packageName.equals(currentPackage) && !currentPackage.equals("locked"))
                            lastActivityName = currentPackage;
                    } catch (Exception e) {
                        lastActivityName = packageName;
                    }
                    try {
                        // Overlays from the system UI or the keyboard do not replace the
                        // foreground app; the previous app stays current instead. A null
                        // input-method package makes contains throw, and the method returns
                        // without calling refreshState.
                        if (!packageName.equals("com.android.systemui") && !packageName.contains(getDefaultInputMethodPackage())) {
                            currentPackage = packageName;
                        } else {
                            currentPackage = lastActivityName;
                        }
                        if (lastActivityName == null) {
                            lastActivityName = currentPackage;
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // Runs after the tracking fields are settled, so it sees this event's package,
                // recents and launcher flags.
                refreshState();

                if (accessibilityReady) {
                    // Volume-panel text, or text accepted by containsIgnoredText, schedules
                    // closeSystemDialogs on the main looper after 3 seconds. This happens only on
                    // API 26 to 30.
                    if (Build.VERSION.SDK_INT >= 26 && (event.getText().toString().contains("[Media volume controls shown. Swipe up to dismiss.]") || event.getText().toString().contains("[Media volume controls]") || event.getText().toString().contains("Tap to mute") || containsIgnoredText(event.getText().toString()))) {
                        if (Build.VERSION.SDK_INT < 31) {
                            Handler handler = new Handler(getMainLooper());
                            handler.postDelayed(this::closeSystemDialogs, 3000);
                        }
                    }
                }
                if (accessibilityReady && Build.VERSION.SDK_INT >= 26) {
                    // A volume dialog, matched by class name or by a class containing both
                    // "system" and "olume", turns the service info on. clearCurrentState is then
                    // queued for 5 seconds later.
                    if (event.getClassName().toString().equals("com.xiaomi.mitv.systemui.volume.VolumVerticalDialog") || event.getClassName().toString().contains("com.android.systemui.volume") || event.getClassName().toString().contains("com.sony.dtv.sonysystemservice.volume.VolumeDialog") || (event.getClassName().toString().contains("system") && event.getClassName().toString().contains("olume"))) {
                        try {
                            configureServiceInfo(true);
                            Handler handler = new Handler(getMainLooper());
                            handler.postDelayed(this::clearCurrentState, 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Outside volume dialogs, the service info is on only for a package in
                        // activeListeners while no launcher is shown.
                        if (cameraFallback || !activeListeners.contains(currentPackage)) {
                            configureServiceInfo(false);
                        } else {
                            configureServiceInfo(true);
                        }
                    }
                }
            }

            boolean excludedApp = false;
            try {
                // A null activeListeners set is caught here, and the app is then treated as not
                // excluded.
                if (!cameraFallback && activeListeners.contains(currentPackage)) {
                    excludedApp = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (excludedApp) {
                suspended = true;
            } else if ((isKeyguardLocked(this) && Prefs.getBoolean("pref_lockscreen_bypass")) || (packageName.equals("com.android.systemui") && Prefs.getBoolean("pref_system_bypass")) || ((packageName.contains("Camera") || packageName.contains("camera")) && Prefs.getBoolean("pref_camera_bypass")) || (packageName.contains("clock") && Prefs.getBoolean("pref_clock_bypass")) || (Prefs.getBoolean("pref_phone_bypass") && (packageName.contains("dialer") || packageName.contains("telecom") || packageName.contains("incallui")))) {
                suspended = true;
            } else if (awaitingVolume && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                if (!(Build.VERSION.SDK_INT >= 28 && event.getClassName().toString().contains("com.android.systemui.volume")) && (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27)) {
                    // the result is not used
                    blockedApps.contains(event.getText().toString());
                }
            } else if (!packageName.contains("aodservice")) {
                suspended = false;
            }

            // Keyboard double-tap handling: an activeComponents text marks the time. A later
            // buttonMethodAlt text sets doubleTapWait only if at least 250 ms have passed. For
            // example, a mark at 1000 and a tap at 1200 give 200 ms, so doubleTapWait becomes
            // false.
            if (blackBerryBypass) {
                if (Prefs.getBoolean("pref_bb_keyboard_bypass")) {
                    if (event.getPackageName().toString().equals("com.blackberry.keyboard")) {
                        if (buttonMethodAlt.contains(event.getText().toString())) {
                            doubleTapWait = (System.currentTimeMillis() - lastActionTime) >= 250L;
                        } else if (activeComponents.contains(event.getText().toString())) {
                            lastActionTime = System.currentTimeMillis();
                            doubleTapWait = false;
                        }
                    }
                }
            }
            // Per-launcher rules for homePending. Event types a launcher does not use make the
            // method return with homePending unchanged. A break keeps the changed value and ends
            // the method normally.
            if (homescreenOff) {
                try {
                    String str = event.getPackageName().toString();
                    switch (str) {
                        case "com.asus.launcher":
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                return;
                            }
                            homePending = false;
                            break;
                        case "com.anddoes.launcher":
                            // homePending is set before the type checks, so a scroll or other
                            // event from this launcher leaves it true. Only a click clears it.
                            homePending = true;
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                                return;
                            }
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                return;
                            }
                            homePending = false;
                            break;
                        case "com.teslacoilsw.launcher":
                            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                return;
                            }
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                return;
                            }
                            homePending = false;
                            break;
                        case "com.google.android.googlequicksearchbox":
                            // Scrolls and clicks clear homePending, and a window change sets it.
                            // Other events clear it only when their text contains "Google";
                            // otherwise the method returns.
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                homePending = false;
                            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                homePending = true;
                            } else if (!event.getText().contains("Google")) {
                                return;
                            } else {
                                homePending = false;
                            }
                            break;
                        case "ginlemon.flowerfree":
                            // This launcher drives cameraFallback directly: content changes set it
                            // and focus events clear it. homePending is never touched for it.
                            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                                cameraFallback = true;
                                return;
                            }
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                                cameraFallback = false;
                            }
                            return;
                        case "com.m7.launcher":
                            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                                if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                    event.getEventType();
                                    return;
                                }
                            }
                            homePending = false;
                            break;
                        case "com.gau.go.launcherex":
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED && event.getEventType() != AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                                return;
                            }
                            homePending = false;
                            break;
                        case "com.microsoft.launcher":
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                return;
                            }
                            homePending = false;
                            break;
                        case "com.sec.android.app.launcher":
                            homePending = false;
                            return;
                        case "com.sec.android.app.easylauncher":
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                    return;
                                }
                            }
                            homePending = false;
                            break;
                        case "com.cyanogenmod.trebuchet":
                            if (event.getText().contains("Home screen")) {
                                homePending = false;
                                break;
                            }
                            return;
                        case "com.miui.home":
                            if (event.getText().contains("2 screen")) {
                                // "2 screen" sets homePending but still returns unless "System
                                // laucher" is also present. Either way homePending stays true.
                                homePending = true;
                            }
                            if (event.getText().contains("System laucher")) {
                                homePending = true;
                                break;
                            }
                            return;
                        case "com.htc.launcher":
                            if (event.getText().contains("Page 1 of")) {
                                homePending = true;
                                break;
                            }
                            return;
                        // Any other package clears homePending only for a scroll or click whose
                        // package name contains "launcher". All other events return unchanged.
                        default:
                            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                                if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED || !event.getPackageName().toString().contains("launcher")) {
                                    return;
                                }
                            } else if (!event.getPackageName().toString().contains("launcher")) {
                                return;
                            }
                            homePending = false;
                            break;
                    }
                } catch (NullPointerException ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            suspended = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the platform teardown in super.onDestroy.
        j3();
    }

}
