/*
 * Turns raw key log lines from the key server into button actions. Lines arrive through
 * handleKeyLog, are parsed into a code and an action (0 press, 1 release, 2 edge trigger),
 * filtered by screen state and settings, and translated to key codes. A press arms a long-press
 * timer on longPressHandler. A release is timed against the previous one to pick a double tap, a
 * delayed single tap, or an immediate dispatch. verifyServices stops and restarts
 * MessageController to match the settings. Everything reads the static prefs, so prefs must be
 * assigned before either method runs.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;
import flar2.homebutton.server.MessageController;
import flar2.homebutton.server.ServerController;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {
    /**
     * True only when pref_swap_vol_orientation is on and the display is rotated 90 or 180 degrees;
     * recomputed on every key event that gets past suspension.
     */
    private static boolean lockedState;
    /**
     * Copied from pref_media_stream on every handled key event.
     */
    private static boolean mediaStreamActive;
    /**
     * When set, handleKeyLog records the key codes and then stops before any action or timer is
     * started.
     */
    private static volatile boolean suspended;
    /**
     * Filled by initMoreOptionsLabels; each call replaces the whole set.
     */
    private static HashSet<String> appsSet3;
    private static SettingsStore prefs;
    private static ScreenEventReceiver screenReceiver;
    private static boolean swapVolOrientation;
    /**
     * Cleared on every press; a release that finds it set is dropped, so a long press does not
     * also count as a tap.
     */
    private static boolean longPressHandled;
    private static boolean fastMode;
    private static boolean appStreaming;
    private static Sensor proximitySensor;
    /**
     * Starts true; decides which raw codes are accepted and how they are translated.
     */
    private static boolean screenOn = true;
    /**
     * While set, the wait-for-double-tap switch posts no delayed single tap and its cases fall
     * through into one another.
     */
    private static volatile boolean doubleTapDisabled = false;
    /**
     * Read by the delayed restart in verifyServices to pass this service to
     * MessageController.start.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;
    /**
     * Time of the last release that reached the double-tap check, in milliseconds since the epoch.
     */
    private long lastEventTime2;
    /**
     * The key of that release; a release of another key is never its double tap.
     */
    private int lastReleaseKeyCode;
    private volatile int lastKeyCode;
    private Handler doubleTapHandler;
    private Handler longPressHandler;
    /**
     * Both codes are overwritten with the translated code of every event that passes filtering,
     * even while suspended.
     */
    private volatile int pendingKeyCode;
    private Intent pendingIntent;
    /**
     * Reset at the start of each handled event and set only by a quick second release.
     */
    private volatile boolean doubleTapDetected = false;

    // Kills the background processes of a package twice, 100 ms apart.
    private static class KillProcessTask extends AsyncTask {
        /**
         * Fetched in onPreExecute, which runs before doInBackground, so killProcess always finds
         * it set.
         */
        private ActivityManager activityManager;
        private Context context;
        private String packageName;

        private KillProcessTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * The loop runs for i = 2 and i = 1. It also sleeps after the second call, so one run
         * takes about 200 ms. An interrupt is swallowed and the loop simply goes on.
         */
        protected Void killProcess(Object[] params) {
            for (int i = 2; i > 0; i--) {
                activityManager.killBackgroundProcesses(packageName);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return killProcess(params);
        }

        @Override
        protected void onPreExecute() {
            // Looked up on the thread that calls execute, before the background work starts.
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }


    /**
     * Collects one label in many languages. Because it is a HashSet, repeated labels are kept
     * once.
     */
    private void initMoreOptionsLabels() {
        appsSet3 = new HashSet<>();
        appsSet3.add("More options"); //English
        appsSet3.add("Plus d'options"); //French
        appsSet3.add("Más opciones"); //Spanish
        appsSet3.add("Weitere Optionen"); //German
        appsSet3.add("Opsi lainnya"); //Indonesian
        appsSet3.add("Więcej opcji"); //Polish
        appsSet3.add("Meer opties"); //Dutch
        appsSet3.add("Flere alternativer"); //Norweigan
        appsSet3.add("更多選項"); //Taiwan
        appsSet3.add("Ещё"); //Russian
        appsSet3.add("Mais opções"); //Portugese
        appsSet3.add("Lisää asetuksia"); //Finnish
        appsSet3.add("Další možnosti"); //Czech
        appsSet3.add("その他のオプション"); //Japanese
        appsSet3.add("更多选项"); //China
        appsSet3.add("Daugiau parinkčių"); //Lithuanian
        appsSet3.add("További lehetőségek"); //Hungarian
        appsSet3.add("Tùy chọn khác"); //Vietnamese
        appsSet3.add("Diğer seçenekler"); //Turkish
        appsSet3.add("Altre opzioni"); //Italian
        appsSet3.add("Περισσότερες επιλογές");//Greek
        appsSet3.add("المزيد من الخيارات"); //Arabic
    }


    /**
     * Stops MessageController, then restarts it 400 ms later when the settings call for it. If the
     * server files check fails, it turns both features off instead. Any exception is printed and
     * swallowed.
     */
    public void verifyServices() {
        try {
            // && binds tighter than ||, so this reads (not skipped && bixby && no root) || edge.
            // For example, pref_edge_enabled alone is enough to enter, whatever the other three
            // values are.
            if (!DeviceUtils.shouldSkipKeyServer(this) && prefs.getBoolean("pref_bixby_enabled") && !prefs.getBoolean("pref_root")
                    || prefs.getBoolean("pref_edge_enabled")) {
                MessageController.stop();
                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // thread that has one. The start runs 400 ms after the stop just above.
                Handler handler = new Handler();
                Runnable restart = new Runnable() {
                    @Override
                    public void run() {
                        MessageController.start(instance.get(), prefs.getBoolean("pref_root"));
                    }
                };
                handler.postDelayed(restart, 400L);
                // With the server files in place, the scheduled restart is all that is needed.
                if (DeviceUtils.checkServerFiles(getFilesDir().getPath())) {
                    return;
                }
                // Without the files, the restart is cancelled and both features are switched off
                // in settings so later calls take the plain stop path.
                handler.removeCallbacks(restart);
                MessageController.stop();
                prefs.putBoolean("pref_bixby_enabled", false);
                prefs.putBoolean("pref_edge_enabled", false);

                try {
                    Toast.makeText(this, "2131820863Please restart your phone", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception ignored) {
                }
            }
            // Reached when the condition is false, or when showing the toast throws.
            MessageController.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Entry point for every key log line. It parses the line, filters and translates the code,
     * then decides between long press, double tap, delayed or immediate single tap, and edge
     * handling.
     */
    @Override
    public void handleKeyLog(String e) {

        // Taken before parsing so the double-tap gap measures arrival times.
        long eventTime = System.currentTimeMillis();


        // A failure report clears the server and client flags for both modes and tells local
        // listeners, before the temp-disable check.
        if (e.equals("fail")) {
            prefs.putBoolean("bixby2_server", false);
            prefs.putBoolean("bixby2_client", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("bixby2_server_disabled"));

            prefs.putBoolean("noroot_server", false);
            prefs.putBoolean("noroot_client", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("noroot_server_disabled"));
            return;
        }

        // With pref_temp_disable on, every line other than "fail" is ignored.
        if (prefs.getBoolean("pref_temp_disable"))
            return;
        int keyCode;
        int keyAction;
        // parse "<code> <action>" lines or the key event log lines
        try {
            // Without root, several log formats are accepted. "keyCode : 1082 … keyAction : 0",
            // "keyCode = 1082 … action = 1" and the exact strings "703 0" / "703 1" all become
            // code 703. An unmatched action on these formats drops the line.
            if (!prefs.getBoolean("pref_root")) {
                if (e.contains("keyCode : 1082")) {
                    if (e.contains("keyAction : 0")) {
                        keyCode = 703;
                        keyAction = 0;
                    } else if (e.contains("keyAction : 1")) {
                        keyCode = 703;
                        keyAction = 1;
                    } else
                        return;
                } else if (e.contains("keyCode = 1082")) {
                    if (e.contains("action = 0")) {
                        keyCode = 703;
                        keyAction = 0;
                    } else if (e.contains("action = 1")) {
                        keyCode = 703;
                        keyAction = 1;
                    } else
                        return;
                } else if (e.contains("703")) {
                    if (e.equals("703 0")) {
                        keyCode = 703;
                        keyAction = 0;
                    } else if (e.equals("703 1")) {
                        keyCode = 703;
                        keyAction = 1;
                    } else
                        return;
                } else if (e.contains("Triggering LaunchOpa")) {
                    keyCode = 9999; //edge
                    keyAction = 2;
                } else {
                    // Generic form "<code> <action…>". For "115 0", the first token gives 115 and
                    // the first character of the second token gives 0.
                    keyCode = Integer.parseInt(e.split(" ")[0].trim());
                    keyAction = Integer.parseInt(e.split(" ")[1].substring(0, 1));
                }
            } else {
                // With root, only the edge trigger and the generic form are parsed.
                if (e.contains("Triggering LaunchOpa")) {
                    keyCode = 9999; //edge
                    keyAction = 2;
                } else {
                    keyCode = Integer.parseInt(e.split(" ")[0].trim());
                    keyAction = Integer.parseInt(e.split(" ")[1].substring(0, 1));
                }
            }
        } catch (Exception ex) {
            // A non-numeric token or a line with no second token is dropped silently.
            return;
        }

        // While the screen is on, only 703 and 9999 continue. Volume and headset codes are handled
        // only with the screen off.
        if (keyCode != 703 && keyCode != 9999 && screenOn)
            return;

        // Any code other than these five is ignored.
        if (keyCode != 703 && keyCode != 114 && keyCode != 115 && keyCode != 226 && keyCode != 9999)
            return;

        // With bixby_disable_screenoff on, 703 is dropped while the screen is off.
        if (!screenOn && keyCode == 703 && prefs.getBoolean("bixby_disable_screenoff"))
            return;

        // With the screen off and neither screen-off setting on, only edge triggers (action 2) and
        // 703 continue. For example, "115 0" is dropped here.
        if (!screenOn && (!prefs.getBoolean("pref_screenoff") && !prefs.getBoolean("pref_screenoff_noroot"))){
                if (keyAction != 2) {
                    if (keyCode != 703)
                        return;
                }

        }

        // Push-to-talk mode turns 114/115 into a press or release broadcast and ends handling
        // before any translation.
        if (prefs.getBoolean("pref_zello_ptt"))
            switch (keyCode) {
                case 114:
                    if (keyAction == 0)
                        sendPttBroadcast(true);
                    else
                        sendPttBroadcast(false);
                    return;
                case 115:
                    if (keyAction == 0)
                        sendPttBroadcast(true);
                    else
                        sendPttBroadcast(false);
                    return;
            }

        // Same for 703 when bixby push-to-talk is on. Any action other than 0 counts as a release.
        if (prefs.getBoolean("pref_bixby_zello_ptt") && keyCode == 703) {
            if (keyAction == 0)
                sendPttBroadcast(true);
            else
                sendPttBroadcast(false);
            return;
        }


        // map raw input codes to key codes
        if (!screenOn) {
            // With the screen off, raw codes become key codes: 115 to VOLUME_UP, 114 to
            // VOLUME_DOWN, 703 to 1082, 226 to HEADSETHOOK. 9999 is left as it is.
            if (keyCode == 115)
                keyCode = KeyEvent.KEYCODE_VOLUME_UP;
            else if (keyCode == 114)
                keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
            else if (keyCode == 703)
                keyCode = 1082; //keycode for bixby
            else if (keyCode == 226) //headset button
                keyCode = KeyEvent.KEYCODE_HEADSETHOOK;

            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ButtonMapper:KeyEventWakelock");
            // Timed acquire; the lock ends by itself after 600 ms, keeping the CPU up while the
            // event is handled.
            wl.acquire(600);
        } else {
            // With the screen on, only 703 and 9999 reach here, so only 703 needs translating.
            if (keyCode == 703)
                keyCode = 1082; //keycode for bixby
        }

        doubleTapDetected = false;

        try {
            // Any pending long-press repeat is cancelled first, so a release ends the repeat and a
            // new press restarts its timer.
            longPressHandler.removeCallbacks(volumeRepeatRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Recorded before the suspension check, so these codes track the latest event even while
        // suspended.
        pendingKeyCode = keyCode;
        lastKeyCode = keyCode;

        if (suspended) {
            return;

        }

        //check orientation if vol swap settting enabled
        if (prefs.getBoolean("pref_swap_vol_orientation")) {
            Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // d.getRotation() is read twice; ROTATION_90 or ROTATION_180 counts as rotated.
            lockedState = ((d.getRotation() == Surface.ROTATION_90) || (d.getRotation() == Surface.ROTATION_180));
        } else
            lockedState = false;

        if (prefs.getBoolean("pref_media_stream")) {
            mediaStreamActive = true;
        } else
            mediaStreamActive = false;


        // For each button, the *_enabled setting decides whether the event goes on to tap
        // handling. When a button is not enabled, a press whose single tap is not NO_ACTION still
        // triggers handleKeyCode with that button's vibrate setting, and then handling ends.
        switch (keyCode) {

            // An edge trigger stops here only when edge is disabled and its single tap is
            // something other than NO_ACTION; otherwise it goes on.
            case 9999:
                if (!prefs.getBoolean("pref_edge_enabled") && keyAction == 2
                        && !prefs.getString("pref_edge_single_tap").contains("NO_ACTION")) {
                    return;
                }
                break;

            // The same pattern for the headset button, which also schedules a toast in both
            // branches.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (!prefs.getBoolean("pref_headsethook_enabled")) {
                    if ((keyAction == 0) && (!prefs.getString("pref_headsethook_single_tap").contains("NO_ACTION"))) {
                        handleKeyCode(prefs.getInt("pref_headsethook_vibrate"));
                        scheduleToast(this);
                    }
                    return;
                } else {
                    if ((keyAction != 0) || (prefs.getString("pref_headsethook_single_tap").contains("NO_ACTION")))
                        break;
                    handleKeyCode(prefs.getInt("pref_headsethook_vibrate"));
                    scheduleToast(this);

                }
                break;
            case 1082:
                // Unlike the other buttons, the disabled bixby branch calls handleKeyCode without
                // scheduleToast.
                if (!prefs.getBoolean("pref_bixby_enabled")) {
                    if ((keyAction == 0) && (!prefs.getString("pref_bixby_single_tap").contains("NO_ACTION"))) {
                        handleKeyCode(prefs.getInt("pref_bixby_vibrate"));
                    }
                    return;
                } else {
                    if ((keyAction != 0) || (prefs.getString("pref_bixby_single_tap").contains("NO_ACTION")))
                        break;
                    handleKeyCode(prefs.getInt("pref_bixby_vibrate"));
                    scheduleToast(this);

                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When disabled, volume up can still change the volume on press. The rotated-swap
                // path takes priority and returns; otherwise pref_media_stream decides. Both paths
                // pass true here and false for volume down.
                if (!prefs.getBoolean("pref_volup_enabled")) {
                    if ((keyAction == 0) && (!prefs.getString("pref_volup_single_tap").contains("NO_ACTION"))) {
                        handleKeyCode(prefs.getInt("pref_vol_vibrate"));
                        scheduleToast(this);


                    }
                    //if volume buttons swap when screen is rotated
                    if (prefs.getBoolean("pref_swap_vol_orientation") && lockedState) {

                        if (keyAction == 0) {


                            adjustVolume(true);

                        }

                        return;
                    }

                    //if volume buttons control media stream
                    if (prefs.getBoolean("pref_media_stream") && keyAction == 0) {
                        adjustVolume(true);
                    }
                    return;

                } else {

                    // An enabled button gives feedback on press and then falls through to the
                    // press/release logic below.
                    if ((keyAction != 0) || (prefs.getString("pref_volup_single_tap").contains("NO_ACTION")))
                        break;
                    handleKeyCode(prefs.getInt("pref_vol_vibrate"));
                    scheduleToast(this);

                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:

                // Mirror of the volume up case with the voldown settings and adjustVolume(false).
                if (!prefs.getBoolean("pref_voldown_enabled")) {
                    if ((keyAction == 0) && (!prefs.getString("pref_voldown_single_tap").contains("NO_ACTION"))) {
                        handleKeyCode(prefs.getInt("pref_vol_vibrate"));
                        scheduleToast(this);

                    }
                    //if volume buttons swap when screen is rotated
                    if (prefs.getBoolean("pref_swap_vol_orientation") && lockedState) {

                        if (keyAction == 0) {
                            adjustVolume(false);
                        }
                        return;
                    }

                    //if volume buttons control media stream
                    if (prefs.getBoolean("pref_media_stream") && keyAction == 0) {
                        adjustVolume(false);
                    }
                    return;

                } else {

                    if ((keyAction != 0) || (prefs.getString("pref_voldown_single_tap").contains("NO_ACTION")))
                        break;
                    handleKeyCode(prefs.getInt("pref_vol_vibrate"));
                    scheduleToast(this);

                }
                break;

        }

        // Press: arm the long-press runnable after pref_longpress_delay ms. A release removes it
        // on the next event, so it only fires if the button is held at least that long.
        if (keyAction == 0) {
            longPressHandled = false;
            pendingKeyCode =keyCode;
            try {
                longPressHandler.postDelayed(volumeRepeatRunnable, prefs.getLong("pref_longpress_delay"));
            } catch (Exception ignored) {

            }
        } else if (keyAction == 1) {
            // The press already became a long press, so the release produces no tap.
            if (longPressHandled)
                return;

            try {
                // Double tap means two releases of the same key closer than pref_doubletap_delay.
                // With a delay of 300, a release at 1250 after one at 1000 gives 250 < 300, so the
                // pending single tap is cancelled. Volume keys whose double tap is NO_ACTION are
                // turned back into single taps.
                if (eventTime - lastEventTime2 < prefs.getLong("pref_doubletap_delay") && keyCode == lastReleaseKeyCode) {
                    doubleTapDetected = true;
                    try {
                        doubleTapHandler.removeCallbacks(singleTapRunnable);
                    } catch (Exception ignored) {

                    }

                    // let's check if button assigned to NO_ACTION
                    if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && (prefs.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION"))) ||
                            (keyCode == KeyEvent.KEYCODE_VOLUME_UP && (prefs.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION"))))
                        doubleTapDetected = false;
                }
            } catch (NullPointerException ignored) {

            }

            // Updated on every release, including the second of a double tap, so a quick third
            // release is compared with the second.
            lastEventTime2 = eventTime;
            lastReleaseKeyCode = keyCode;

            // With pref_screenon on, a release while the screen is off sends the power key before
            // the action.
            if (!screenOn && prefs.getBoolean("pref_screenon")) {
                sendPowerKey();
            }

            // Any NullPointerException from the double-tap handler is swallowed, and the release
            // ends here either way.
            if (doubleTapDetected) {
                try {
                    handleDoubleTap(keyCode);
                } catch (NullPointerException ignored) {

                }
                return;

            }

            try {
                // wait for a possible double tap; while double taps are disabled
                // each case falls through to the checks of the next one
                if (prefs.getBoolean("pref_doubletap_wait")) {


                    // For buttons that may still get a double tap, the single tap is posted to run
                    // after pref_doubletap_delay so a quick second release can cancel it. A break
                    // skips the wait and goes to the immediate dispatch below.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            // Volume keys wait only when their double tap is set to something
                            // other than NO_ACTION or DEFAULT.
                            if ((prefs.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")) ||
                                    (prefs.getString("pref_voldown_double_tap").contains("homebutton.intent.action.DEFAULT")))
                                break;
                            // When double taps are disabled there is no return, so control falls
                            // into the volume up checks, which then read the volup settings.
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if ((prefs.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION")) ||
                                    (prefs.getString("pref_volup_double_tap").contains("homebutton.intent.action.DEFAULT")))
                                break;
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        // Camera, mute, bixby and headset use their single-tap setting: DEFAULT
                        // ends handling, NO_ACTION dispatches at once, and anything else waits.
                        case KeyEvent.KEYCODE_CAMERA:
                            if (prefs.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT"))
                                return;
                            if (prefs.getString("pref_cam_single_tap").contains("homebutton.intent.action.NO_ACTION"))
                                break;
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            if (prefs.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT"))
                                return;
                            if (prefs.getString("pref_mute_single_tap").contains("homebutton.intent.action.NO_ACTION"))
                                break;
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        case 1082:
                            if (prefs.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT"))
                                return;
                            if (prefs.getString("pref_bixby_single_tap").contains("homebutton.intent.action.NO_ACTION"))
                                break;
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            if (prefs.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                // A DEFAULT headset single tap calls performAction(85) instead of
                                // dispatching.
                                performAction(85);
                                return;
                            }
                            if (prefs.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.NO_ACTION"))
                                break;
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                        // Any other code, such as 9999, waits unless double taps are disabled, in
                        // which case it reaches the switch below.
                        default:
                            if (!doubleTapDisabled) {
                                try {
                                    doubleTapHandler.postDelayed(singleTapRunnable, prefs.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {

                                }
                                return;
                            }
                            break;

                    }

                }


                // Immediate path. A DEFAULT single tap ends handling, and codes other than the
                // four listed return without dispatch.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (prefs.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT"))
                            return;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (prefs.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT"))
                            return;
                        break;

                    case 1082:

                        if (prefs.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT"))
                            return;
                        break;

                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        if (prefs.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            performAction(85);
                            return;
                        }
                        break;

                    default:
                        return;

                }

                // Any NullPointerException from the settings lookups or dispatch in this block is
                // swallowed.
                dispatchKeyAction(keyCode);
            } catch (NullPointerException ignored) {

            }

        } else if (keyAction == 2) {

            // Edge trigger: a DEFAULT single tap leaves the event alone.
            if (prefs.getString("pref_edge_single_tap").contains("homebutton.intent.action.DEFAULT"))
                return;

            // With the screen off, SCREEN_OFF and POWER_DIALOG only call handleSearchKey and
            // dispatch nothing. With the screen on, they fall to the final else, which also
            // dispatches.
            if (!screenOn && prefs.getString("pref_edge_single_tap").contains("homebutton.intent.action.SCREEN_OFF"))

                    handleSearchKey();
            else if (prefs.getString("pref_edge_single_tap").contains("homebutton.intent.action.RECENTS")) {
                // In fastMode, handleSearchKey is replaced by a 70 ms pause before the dispatch.
                if (!fastMode) {

                        handleSearchKey();
                } else {
                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException ignored) {
                    }
                }
                dispatchKeyAction(keyCode);
            } else if (!screenOn && prefs.getString("pref_edge_single_tap").contains("homebutton.intent.action.POWER_DIALOG"))

                    handleSearchKey();
            else if (prefs.getString("pref_edge_single_tap").contains("homebutton.intent.action.SCREENSHOT")) {
                // Waits 170 ms, performs a global back, then waits 300 ms before dispatching. The
                // sleeps block whichever thread delivered the log line.
                try {
                    Thread.sleep(170);
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    Thread.sleep(300);
                    dispatchKeyAction(keyCode);
                } catch (InterruptedException ignored) {
                }
            } else {

                    // Every other edge setting calls handleSearchKey and then dispatches.
                    handleSearchKey();
                dispatchKeyAction(keyCode);
            }

        }
    }

}
