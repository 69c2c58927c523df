/*
 * Turns text lines from a key-event source into button behaviour. onLine parses each line into a
 * numeric key code and action, drops codes and states that the settings exclude, and then sends
 * the press to push-to-talk broadcasts, volume changes, or the single-, double- and long-press
 * logic. Static flags (enabled, dimmed, suspended, isLongPress, inRecents) and instance timing
 * fields (lastEventTime2, doubleTapFlag, the two runnables) carry over between calls, so a run of
 * lines forms one press sequence. Every setting is read again through PrefUtils on each line, so a
 * change applies from the next line.
 */
package flar2.homebutton;

import app.BroadcastHelper;
import app.LineReader;
import app.LogReader;
import app.PrefUtils;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import java.lang.ref.WeakReference;
import java.util.HashSet;

public abstract class HomeButtonService extends AccessibilityService implements LineReader.LineListener, LogReader.LogLineListener, SensorEventListener {
    /**
     * Starts true. While it is false, more key codes pass the filters, a short wake lock is taken,
     * and the screen-on options (b3) can run.
     */
    public static boolean enabled = true;
    /**
     * Read only in the edge SCREENSHOT path, to run the back global action.
     */
    public static WeakReference<HomeButtonService> serviceRef;
    /**
     * When true, no case in the double-tap-wait switch sets delaySingleTap, so single taps run at
     * once instead of waiting for a second tap.
     */
    public static volatile boolean dimmed;
    /**
     * Raw set looked up with keyCode + "", so its entries must be decimal code strings such as
     * "703". It must be non-null before a line gets past the push-to-talk checks.
     */
    public static HashSet allowedPackages;
    /**
     * Reset to false on every down action. If it is true when the matching up action arrives, all
     * tap handling for that up is skipped.
     */
    public static boolean isLongPress;
    /**
     * Chooses, in the edge RECENTS path, between calling forceStopSearch and pausing 70 ms.
     */
    public static boolean inRecents;
    /**
     * Recomputed on every processed line from the display rotation, and only while
     * pref_swap_vol_orientation is set. Otherwise it is false.
     */
    public static boolean isTriggered;
    /**
     * Copies pref_media_stream on every processed line.
     */
    public static boolean isDoubleClickPending;
    /**
     * Both counters take the mapped key code before the suspended check, so they hold the latest
     * code even while suspended.
     */
    public volatile int pressCount2;
    public volatile int clickCount2;
    /**
     * Cleared at the start of each processed line. Set only when an up action follows the previous
     * up within pref_doubletap_delay.
     */
    public volatile boolean doubleTapFlag = false;
    /**
     * Posted on handler after the double-tap delay. It is removed when a second up arrives in
     * time, which turns the pair into a double tap.
     */
    public final Runnable singleTapRunnable;
    /**
     * Posted on longPressHandler at each down action. Removed at the start of every processed
     * line, so any new line cancels a pending long press.
     */
    public final Runnable longPressRunnable;
    public Handler handler;
    public Handler longPressHandler;
    public KeyEvent lastKeyEvent;
    /**
     * Time in milliseconds of the previous up action. It starts at 0, so the first up compares a
     * very large difference against the delay and never counts as a double tap.
     */
    public long lastEventTime2;
    /**
     * When true, processing stops right after the pending long press is cancelled and the counters
     * are updated.
     */
    public static volatile boolean suspended;

    /**
     * Parses one line into keyCode and keyAction (0 down, 1 up, 2 edge, 3 motion, 0 to 5 gestures
     * for code 11), applies the enable and filter rules, and then dispatches. A line that cannot
     * be parsed or filtered in is dropped with no effect.
     */
    @Override
    public void onLine(String lineFromServer) {

        int keyCode;
        int keyAction;
        // Taken once on entry and later used both for the double-tap comparison and as the new
        // lastEventTime2.
        long timeStamp = System.currentTimeMillis();

        // The "fail" line turns off both noroot settings and announces it. It is checked before
        // the temporary-disable setting, so it still works while that setting is on.
        if (lineFromServer.equals("fail")) {
            PrefUtils.putBoolean("noroot_server", false);
            PrefUtils.putBoolean("noroot_client", false);
            BroadcastHelper.getInstance(this).sendBroadcast(new Intent("noroot_server_disabled"));
            return;
        }
        if (PrefUtils.getBoolean("pref_temp_disable")) {
            return;
        }

        // Parse key code and action from the incoming line
        try {
            // Root lines are either log text with marker words or a "code action" pair. The first
            // test that matches wins.
            if (PrefUtils.getBoolean("pref_root")) {

                if (lineFromServer.contains("Triggering LaunchOpa")) {
                    keyCode = 9999;
                    keyAction = 2;
                } else if (lineFromServer.contains("WEST") || lineFromServer.contains("EAST") || lineFromServer.contains("SOUTH") || lineFromServer.contains("NORTH")) {
                    keyCode = 9994;
                    keyAction = 3;
                } else {
                    // Example: "115 1" splits into "115" and "1", giving keyCode 115 and action 1.
                    // Only the first character of the second token is read, so "114 0x" gives
                    // action 0. A missing token or a non-digit throws and is caught below.
                    String[] data = lineFromServer.split(" ");
                    String keyActionString;
                    keyCode = Integer.parseInt(data[0].trim());
                    keyActionString = data[1];
                    keyActionString = keyActionString.substring(0, 1);
                    keyAction = Integer.parseInt(keyActionString);
                }
            } else {
                // The two log formats for code 1082 both become internal code 703 with action 0 or
                // 1. Any other action text drops the line.
                if (lineFromServer.contains("keyCode : 1082")) {
                    keyCode = 703;
                    if (lineFromServer.contains("keyAction : 0")) {
                        keyAction = 0;
                    } else if (lineFromServer.contains("keyAction : 1")) {
                        keyAction = 1;
                    } else {
                        return;
                    }
                } else if (lineFromServer.contains("keyCode = 1082")) {
                    keyCode = 703;
                    if (lineFromServer.contains("action = 0")) {
                        keyAction = 0;
                    } else if (lineFromServer.contains("action = 1")) {
                        keyAction = 1;
                    } else {
                        return;
                    }
                } else if (lineFromServer.contains("703")) {
                    keyCode = 703;
                    if (lineFromServer.equals("703 0")) {
                        keyAction = 1;
                    } else if (lineFromServer.equals("703 1")) {
                        keyAction = 0;
                    } else {
                        return;
                    }
                } else if (lineFromServer.contains("999")) {
                    if (!PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        keyCode = 377;
                        if (lineFromServer.equals("999 0")) {
                            keyAction = 1;
                        } else if (lineFromServer.equals("999 1")) {
                            keyAction = 0;
                        } else {
                            return;
                        }
                    } else {
                        keyCode = 0;
                        keyAction = 0;
                    }

                } else if (lineFromServer.contains("WEST") || lineFromServer.contains("EAST") || lineFromServer.contains("SOUTH") || lineFromServer.contains("NORTH")) {
                    keyCode = 9994;
                    keyAction = 3;
                } else if (lineFromServer.contains("Triggering LaunchOpa")) {
                    keyCode = 9999;
                    keyAction = 2;
                } else {
                    String[] data = lineFromServer.split(" ");
                    String keyActionString;
                    keyCode = Integer.parseInt(data[0].trim());
                    keyActionString = data[1];
                    keyActionString = keyActionString.substring(0, 1);
                    keyAction = Integer.parseInt(keyActionString);
                }

            }
        } catch (Exception e) {
            return;
        }


        // While enabled, only 703, 9994, 377 and 9999 go on. Volume (114, 115), headset (226) and
        // gesture (11) codes need enabled to be false.
        if (enabled && keyCode != 703 && keyCode != 9994 && keyCode != 377 && keyCode != 9999) {
            return;
        }
        // Whitelist applied in every state. Any other code stops here.
        if ((keyCode != 703) && (keyCode != 114) && (keyCode != 115) && (keyCode != 226) && (keyCode != 9994) && (keyCode != 377) && (keyCode != 11) && (keyCode != 9999)) {
            return;
        }
        if (!enabled && keyCode == 703 && PrefUtils.getBoolean("bixby_disable_screenoff")) {
            return;
        }
        if (!enabled && keyCode == 377 && PrefUtils.getBoolean("assist_disable_screenoff")) {
            return;
        }
        // While not enabled and with none of the three screen-off settings on, only edge or motion
        // actions (2, 3) and codes 377 and 703 continue.
        if (!enabled && (!PrefUtils.getBoolean("pref_screenoff") && !PrefUtils.getBoolean("pref_wg_enabled") && !PrefUtils.getBoolean("pref_screenoff_noroot")) && keyAction != 2 && keyAction != 3 && keyCode != 377 && keyCode != 703) {
            return;
        }


        // Push-to-talk: action 0 sends a press broadcast (true) and any other action sends a
        // release (false). After the vibration, it returns before any key mapping. For example,
        // "114 0" with this setting calls sendPttBroadcast(true).
        if (PrefUtils.getBoolean("pref_zello_ptt")) {
            if (keyCode == 114) {
                if (keyAction == 0) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                return;

            } else if (keyCode == 115) {
                if (keyAction == 0) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                return;
            }
        }

        if ((PrefUtils.getBoolean("pref_bixby_zello_ptt") && keyCode == 703)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            runKeyAction(PrefUtils.getInt("pref_bixby_vibrate"));
            return;
        }

        if ((PrefUtils.getBoolean("pref_assist_zello_ptt") && keyCode == 377)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            runKeyAction(PrefUtils.getInt("pref_assist_vibrate"));
            return;
        }

        if ((PrefUtils.getBoolean("pref_cam_zello_ptt") && keyCode == 212)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            runKeyAction(PrefUtils.getInt("pref_cam_vibrate"));
            return;
        }

        // Runs on the raw code before mapping, so the per-code keys look like "703_zello" and
        // "703_vibrate", not "1082_zello".
        if (allowedPackages.contains(keyCode + "")) {
            if (PrefUtils.getBoolean(keyCode + "_zello")) {
                if (keyAction == 0) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                runKeyAction(PrefUtils.getInt(keyCode + "_vibrate"));
                return;
            }
        }

        // Map raw input codes to Android key codes
        if (!enabled) {
            // Mapping while not enabled: 115 becomes KEYCODE_VOLUME_UP (24), 114 becomes
            // KEYCODE_VOLUME_DOWN (25), 703 becomes 1082, and 226 becomes KEYCODE_HEADSETHOOK
            // (79).
            if (keyCode == 115) {
                keyCode = KeyEvent.KEYCODE_VOLUME_UP;
            } else if (keyCode == 114) {
                keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
            } else if (keyCode == 703) {
                keyCode = 1082;
            } else if (keyCode == 226) {
                keyCode = KeyEvent.KEYCODE_HEADSETHOOK;
            }
            ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(1, "ButtonMapper:KeyEventWakelock").acquire(600);
        } else {
            // While enabled, only 703 needs mapping, because the volume and headset codes were
            // already filtered out above.
            if (keyCode == 703) {
                keyCode = 1082;
            }
        }
        // A new line starts clean: the double-tap state is cleared and any pending long press is
        // cancelled before the suspended check.
        doubleTapFlag = false;
        try {
            longPressHandler.removeCallbacks(longPressRunnable);
        } catch (Exception e) {
            //ignored
        }

        pressCount2 = keyCode;
        clickCount2 = keyCode;

        if (suspended) {
            return;
        }

        if (PrefUtils.getBoolean("pref_swap_vol_orientation")) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // True for ROTATION_90 or ROTATION_180. It is used below to limit volume-key handling
            // to down actions.
            isTriggered = display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_180;
        } else {
            isTriggered = false;
        }

        if (PrefUtils.getBoolean("pref_media_stream")) {
            isDoubleClickPending = true;
        } else {
            isDoubleClickPending = false;
        }

        // First pass per button: a down action whose single-tap setting is not NO_ACTION vibrates
        // and calls u3(). When the button's enabled setting is off, each case returns here, except
        // that volume keys still change the volume.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (PrefUtils.getBoolean("pref_voldown_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                            u3();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                            u3();
                        }
                    }
                    // With the key disabled and the screen rotated or media-stream set, the volume
                    // changes only on down, and up actions do nothing. Otherwise adjustVolume runs
                    // on every action, so "114 1" also lowers the volume.
                    if (PrefUtils.getBoolean("pref_swap_vol_orientation")) {
                        if (isTriggered) {
                            if (keyAction == 0) {
                                adjustVolume(false);
                            }
                            return;
                        }
                    }
                    if (PrefUtils.getBoolean("pref_media_stream")) {
                        if (keyAction == 0) {
                            adjustVolume(false);
                        }
                        return;
                    }
                    adjustVolume(false);
                    return;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (PrefUtils.getBoolean("pref_volup_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                            u3();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_vol_vibrate"));
                            u3();
                        }
                    }
                    if (PrefUtils.getBoolean("pref_swap_vol_orientation")) {
                        if (isTriggered) {
                            if (keyAction == 0) {
                                adjustVolume(true);
                            }
                            return;
                        }
                    }
                    if (PrefUtils.getBoolean("pref_media_stream")) {
                        if (keyAction == 0) {
                            adjustVolume(true);
                        }
                        return;
                    }
                    adjustVolume(true);
                    return;
                }
                break;
            case 1082:
                if (PrefUtils.getBoolean("pref_bixby_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_bixby_vibrate"));
                            u3();
                        }
                    }

                } else {
                    // Disabled Bixby key: the down action only vibrates, with no u3(), and then
                    // every action returns.
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_bixby_vibrate"));
                        }
                    }
                    return;
                }
                break;
            case 377:
                if (PrefUtils.getBoolean("pref_assist_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_assist_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_assist_vibrate"));
                            u3();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_assist_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_assist_vibrate"));
                        }
                    }
                    return;
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (PrefUtils.getBoolean("pref_headsethook_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_headsethook_vibrate"));
                            u3();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                            runKeyAction(PrefUtils.getInt("pref_headsethook_vibrate"));
                            u3();
                        }
                    }
                    return;
                }
                break;
            case 9999:
                // Edge line with the edge feature off: it returns only when the single-tap action
                // is configured. Otherwise it continues to the dispatch below.
                if (!PrefUtils.getBoolean("pref_edge_enabled") && keyAction == 2
                        && !PrefUtils.getString("pref_edge_single_tap").contains("NO_ACTION")) {
                    return;
                }
                break;
            case 9994:
                if (!PrefUtils.getBoolean("pref_motion_enabled") && keyAction == 2
                        && !PrefUtils.getString("pref_motion_single_tap").contains("NO_ACTION")) {
                    return;
                }
                break;
            default:
                break;
        }
        // Gesture code 11 maps actions 0, 2, 3, 4 and 5 to pref_wg_sr, sl, su, sd and dt, and
        // passes 10000 to 50000 to handleSingleTap. Example: action 3 with pref_wg_su set runs
        // handleSingleTap(30000). Action 1 and gestures set to NO_ACTION or DEFAULT do nothing.
        if (keyCode == 11) {
            if (!PrefUtils.getBoolean("pref_wg_enabled")) {
                return;
            }
            if (keyAction == 0) {
                if (!PrefUtils.getString("pref_wg_sr").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_sr").contains("homebutton.intent.action.DEFAULT")) {
                    runKeyAction(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(10000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sr"));
                }
            } else if (keyAction == 2) {
                if (!PrefUtils.getString("pref_wg_sl").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_sl").contains("homebutton.intent.action.DEFAULT")) {
                    runKeyAction(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(20000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sl"));
                }
            } else if (keyAction == 3) {
                if (!PrefUtils.getString("pref_wg_su").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_su").contains("homebutton.intent.action.DEFAULT")) {
                    runKeyAction(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(30000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_su"));
                }
            } else if (keyAction == 4) {
                if (!PrefUtils.getString("pref_wg_sd").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_sd").contains("homebutton.intent.action.DEFAULT")) {
                    runKeyAction(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(40000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sd"));
                }
            } else if (keyAction == 5) {
                if (!PrefUtils.getString("pref_wg_dt").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_dt").contains("homebutton.intent.action.DEFAULT")) {
                    runKeyAction(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(50000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_dt"));
                }
            }

        } else if (keyAction == KeyEvent.ACTION_DOWN) {
            try {
                isLongPress = false;
                pressCount2 = keyCode;
                longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
            } catch (Exception e) {
                //ignored
            }

        } else if (keyAction == KeyEvent.ACTION_UP) {
            try {
                // Example: delay 300, previous up at 1000, this up at 1200. 200 < 300, so it is a
                // double tap and the pending single tap is cancelled.
                if (timeStamp - lastEventTime2 < PrefUtils.getLong("pref_doubletap_delay")) {
                    doubleTapFlag = true;
                    try {
                        handler.removeCallbacks(singleTapRunnable);
                    } catch (Exception e) {
                        //ignored
                    }

                    // Volume keys with no double-tap action clear the flag again. The cancelled
                    // single tap is not reposted, so this up continues down the single-tap path.
                    if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION"))) {
                        doubleTapFlag = false;
                    }
                }
            } catch (NullPointerException ignored) {
            }

            // Updated on every up, including long presses, before the isLongPress return. A long
            // press therefore still starts the double-tap window.
            lastEventTime2 = timeStamp;
            if (isLongPress) {
                return;
            }

            if (doubleTapFlag) {
                try {
                    dispatchDoubleTap(keyCode);
                } catch (Exception ignored) {
                }
            } else {
                // Decides whether the single tap waits for a possible second tap (posted later) or
                // runs now.
                boolean delaySingleTap = false;
                try {
                    if (PrefUtils.getBoolean("pref_doubletap_wait")) {
                        // When dimmed is set, each case falls through to the checks of the next one
                        switch (keyCode) {
                            // Example: volume down with a real double-tap action and dimmed true
                            // matches no branch and falls through the volume-up, camera and later
                            // cases. A DEFAULT single tap in any of those cases then returns from
                            // onLine, and at default nothing is delayed.
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                if (PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION") || PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                if (PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION") || PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case KeyEvent.KEYCODE_CAMERA:
                                if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                } else if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case KeyEvent.KEYCODE_VOLUME_MUTE:
                                if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                } else if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                } else if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case 377:
                                if (PrefUtils.getString("pref_assist_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                } else if (PrefUtils.getString("pref_assist_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                                    return;
                                } else if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                } else if (!dimmed) {
                                    delaySingleTap = true;
                                    break;
                                }
                            default:
                                if (!dimmed) {
                                    delaySingleTap = true;
                                }
                        }
                    }

                    // Also reached when pref_doubletap_wait is off. DEFAULT single taps give the
                    // native behaviour for volume and headset keys, and nothing for 377 and 1082.
                    // Only these five codes reach handleSingleTap. Any other code returns.
                    if (!delaySingleTap) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    adjustVolume(true);
                                    return;
                                }
                                break;
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    adjustVolume(false);
                                    return;
                                }
                                break;
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                                    return;
                                }
                                break;
                            case 377:
                                if (PrefUtils.getString("pref_assist_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                }
                                break;
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        handleSingleTap(keyCode);
                    }
                } catch (NullPointerException ignored) {
                }

                // The return skips the screen-on step. Only a double tap or an immediate single
                // tap reaches it.
                if (delaySingleTap) {
                    try {
                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                    } catch (Exception ignored) {
                    }
                    return;
                }
            }

            // Screen-on option for taps while not enabled. It runs after a double tap or an
            // immediate single tap.
            if (!enabled) {
                if (PrefUtils.getBoolean("pref_screenon")) {
                    b3();
                }
            }

        } else if (keyAction == 3) {
            if (PrefUtils.getString("pref_motion_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                return;
            } else if (PrefUtils.getBoolean("pref_motion_audio_disable")) {
                if (isMusicPlaying()) {
                    return;
                }
            }

            if (!enabled) {
                if (PrefUtils.getBoolean("pref_motion_screenon")) {
                    b3();
                }
            }
            if (PrefUtils.getBoolean("pref_motion_sound")) {
                v3();
            }
            handleSingleTap(keyCode);

        } else if (keyAction == 2) {
            if (PrefUtils.getString("pref_edge_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                return;
            } else {
                if (!enabled) {
                    if (PrefUtils.getString("pref_edge_single_tap").contains("homebutton.intent.action.SCREEN_OFF")) {
                        forceStopSearch();
                        return;
                    }
                }
                // RECENTS calls forceStopSearch unless inRecents is true, in which case it instead
                // pauses the calling thread for 70 ms before the tap action.
                if (PrefUtils.getString("pref_edge_single_tap").contains("homebutton.intent.action.RECENTS")) {
                    if (!inRecents) {
                        forceStopSearch();
                    } else {
                        try {
                            Thread.sleep(70);
                        } catch (InterruptedException e) {
                            //ignored
                        }
                    }
                    handleSingleTap(keyCode);
                    return;
                } else {
                    if (!enabled) {
                        if (PrefUtils.getString("pref_edge_single_tap").contains("homebutton.intent.action.POWER_DIALOG")) {
                            forceStopSearch();
                            return;
                        }
                    }
                    // SCREENSHOT blocks the calling thread for 170 ms, runs back, waits another
                    // 300 ms and then takes the tap action, 470 ms in all. If interrupted, the tap
                    // action is skipped.
                    if (PrefUtils.getString("pref_edge_single_tap").contains("homebutton.intent.action.SCREENSHOT")) {
                        try {
                            Thread.sleep(170);
                            serviceRef.get().performGlobalAction(GLOBAL_ACTION_BACK);
                            Thread.sleep(300);
                            handleSingleTap(keyCode);
                        } catch (InterruptedException e) {
                            //ignored
                        }
                        return;
                    } else {
                        forceStopSearch();
                    }
                }
            }
            // Reached only from the branch that called forceStopSearch just before, for edge
            // actions other than RECENTS and SCREENSHOT.
            handleSingleTap(keyCode);
        }
    }

}
