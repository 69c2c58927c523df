/*
 * Runs as an accessibility service that turns intents carrying a prefLabel extra into system
 * effects: breadth-first searches of a node tree for clickable, focus-clearing, scrollable or
 * focused editable nodes, key injection, stream and ringer volume changes, shell commands,
 * screenshot notifications and push-to-talk broadcasts. Each call chooses its path from the
 * pref_root and pref_shizuku preferences, the altInput flag and the SDK level. Static fields such
 * as serviceRef, the press flags and clickableDescriptions are state shared across calls, and
 * showMessage needs serviceRef to hold a live service. Service info and root settings are applied
 * on the application executor, while toasts and status text are posted back to the main looper.
 */
package flar2.homebutton;

import app.NotificationBuilder;
import app.NotificationStyle;
import app.RootModeHelper;
import app.LineListener;
import app.LogLineListener;
import app.BroadcastHelper;
import app.DeviceUtils;
import app.PrefUtils;
import app.ScreenshotShareReceiver;
import app.ScreenshotDeleteReceiver;
import app.ShellCommand;
import app.ColorUtils;
import app.FeatureState;
import app.ServerChecker;
import app.ShellRunner;
import flar2.homebutton.shizuku.ShizukuAidlInterface;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.camera2.CameraManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.graphics.drawable.IconCompat;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {

    /**
     * Volatile so that writes from other threads are seen; adjustVolume sets it to true on every
     * call.
     */
    public static volatile boolean headsetConnected;
    /**
     * isDoubleClickPending, holdActive and isTriggered steer adjustVolume: isTriggered inverts the
     * direction, isDoubleClickPending enables the ring and music branches, and holdActive goes to
     * DeviceUtils.shouldControlRinger and also forces the ring stream.
     */
    public static boolean isDoubleClickPending;
    public static boolean holdActive;
    public static boolean isTriggered;
    /**
     * Set by sendPttBroadcast to the last state it broadcast.
     */
    public static boolean active;
    public static boolean altRingVolume;
    /**
     * When true, key commands under root use the shell "input keyevent" path even below SDK 34.
     */
    public static boolean altInput;

    public static FeatureState helper;
    /**
     * A raw reference that showMessage casts to HomeButtonService, so it must refer to this
     * service type and not be cleared while messages are posted.
     */
    public static WeakReference serviceRef;
    public static volatile Runnable pendingRunnable;

    public volatile int pressCount2;

    public KeyEvent lastKeyEvent;
    public Intent lastIntent;

    public ShizukuAidlInterface shizukuConnection;

    public ComponentName adminComponent;
    public DevicePolicyManager devicePolicyManager;
    public IInputManager iInput;
    public AudioManager audioHandler;
    public CameraManager cameraManager;

    /**
     * Content descriptions that findClickableByDescription accepts; a node matches only if the set
     * contains an object equal to the CharSequence the node returns.
     */
    public static HashSet clickableDescriptions;

    /**
     * Passed as the flags argument of every ring-stream adjustment in adjustVolume, while the
     * other streams use FLAG_SHOW_UI.
     */
    public int buttonMode = 3;

    /**
     * Walks the tree breadth-first from root and returns the first clickable node whose content
     * description is in clickableDescriptions, so a shallower match wins over a deeper one.
     * Returns null when nothing matches or when a NullPointerException ends the walk.
     */
    public final AccessibilityNodeInfo findClickableByDescription(AccessibilityNodeInfo root) {
        try {
            ArrayDeque queue = new ArrayDeque();
            // ArrayDeque rejects null elements, so a null root throws here and the method returns
            // null.
            queue.add(root);

            while(!queue.isEmpty()) {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo)queue.removeFirst();
                if (node.isClickable()) {
                    try {
                        // If clickableDescriptions is null, this catch skips only the match test,
                        // and the node's children are still queued.
                        if (clickableDescriptions.contains(node.getContentDescription())) {
                            return node;
                        }
                    } catch (NullPointerException ex) { }
                }

                for(int i = 0; i < node.getChildCount(); ++i) {
                    // A null child makes addLast throw, and the outer catch then ends the whole
                    // search with null, even if a later node would have matched.
                    queue.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Same breadth-first walk, returning the first node whose action list offers
     * ACTION_CLEAR_FOCUS. A null root or null child ends the search with null.
     */
    public final AccessibilityNodeInfo findClearFocus(AccessibilityNodeInfo root) {
        try {
            ArrayDeque queue = new ArrayDeque();
            queue.add(root);

            while(!queue.isEmpty()) {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo)queue.removeFirst();
                if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS)) {
                    return node;
                }

                for(int i = 0; i < node.getChildCount(); ++i) {
                    queue.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Same breadth-first walk, returning the first node that offers ACTION_SCROLL_FORWARD, so an
     * outer scrollable container is found before a nested one.
     */
    public final AccessibilityNodeInfo findScrollForward(AccessibilityNodeInfo root) {
       try {
            ArrayDeque queue = new ArrayDeque();
            queue.add(root);

            while(!queue.isEmpty()) {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo)queue.removeFirst();
                if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)) {
                    return node;
                }

                for(int i = 0; i < node.getChildCount(); ++i) {
                    queue.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Mirror of findScrollForward for ACTION_SCROLL_BACKWARD, with the same null handling.
     */
    public final AccessibilityNodeInfo findScrollBackward(AccessibilityNodeInfo root) {
        try {
            ArrayDeque queue = new ArrayDeque();
            queue.add(root);

            while(!queue.isEmpty()) {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo)queue.removeFirst();
                if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)) {
                    return node;
                }

                for(int i = 0; i < node.getChildCount(); ++i) {
                    queue.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Returns the first node in breadth-first order that is both editable and focused. An editable
     * node without focus is passed over.
     */
    public final AccessibilityNodeInfo findFocusedEditable(AccessibilityNodeInfo root) {
        try {
            ArrayDeque queue = new ArrayDeque();
            queue.add(root);

            while(!queue.isEmpty()) {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo)queue.removeFirst();
                if (node.isEditable() && node.isFocused()) {
                    return node;
                }

                for(int i = 0; i < node.getChildCount(); ++i) {
                    queue.addLast(node.getChild(i));
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Re-applies root mode from the current pref_root value.
     */
    public final void restoreRootMode() {
        RootModeHelper.apply(this, PrefUtils.getBoolean("pref_root").booleanValue());
    }

    public final void reapplyRootMode() {
        RootModeHelper.apply(this, PrefUtils.getBoolean("pref_root").booleanValue());
    }

    /**
     * Builds a fresh AccessibilityServiceInfo, so any settings not set here take the class
     * defaults.
     */
    public final void updateServiceInfo(boolean genericFeedback) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = 8394785;
        // key event filtering (flag 32) is only requested in haptic mode
        if (genericFeedback) {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.flags = 1;
        } else {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
            // 33 keeps the flag 1 used by the generic branch and adds the flag 32 named in the
            // comment above.
            info.flags = 33;
        }
        // The info is fully built before the hand-off, so the executor thread only reads it.
        HomeButtonApplication.getExecutor().execute(() -> applyServiceInfo(info));
    }

    /**
     * Fetches the camera service on the first call and reuses it after that.
     */
    public final CameraManager getCameraManager() {
        if (cameraManager == null) {
            cameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);
        }
        return cameraManager;
    }

    /**
     * Always passes pref_root as read now and false as the last argument. resetRootSettings is the
     * only caller shown that passes true there.
     */
    public final void applyRootSetting(boolean enabled, boolean DND, boolean disableAudioPlayback) {
        RootModeHelper.applySettings(this, PrefUtils.getBoolean("pref_root"), enabled, DND, disableAudioPlayback, false);
    }

    /**
     * Runs applyRootSetting on the application executor, so the caller does not wait for it.
     */
    public final void applyRootSettingAsync(boolean enable, boolean DND, boolean disableAudioPlayback) {
        HomeButtonApplication.getExecutor().execute(() -> applyRootSetting(enable, DND, disableAudioPlayback));
    }

    /**
     * Passes false for every setting and true as the last argument, whatever pref_root holds.
     */
    public final void resetRootSettings() {
        RootModeHelper.applySettings(this, false, false, false, false, true);
    }

    /**
     * Reads the keycode from the last space-separated word of prefLabel. Under root it sends the
     * key directly; otherwise it pads the code to three digits and sends it to the keycode server
     * if that is enabled. Any exception, including a null label, shows not_available.
     */
    public final void handleKeycodeCommand(Intent intent) {
        try {
            String keycodeValue;
            String prefLabel = intent.getStringExtra("prefLabel");
            // For "Home 3", lastIndexOf gives the space, the substring is " 3" and trim leaves
            // "3". A label with no space gives index -1, substring throws, and the catch below
            // runs.
            keycodeValue = prefLabel.substring(prefLabel.lastIndexOf(' ')).trim();
            if (PrefUtils.getBoolean("pref_root")) {
                // The else-if condition is the exact complement of this one, so under root one of
                // the two sends always runs.
                if (Build.VERSION.SDK_INT < 34 && !altInput) {
                    ColorUtils.sendKeyEvent(this, keycodeValue);
                } else if (Build.VERSION.SDK_INT >= 34 || altInput) {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("input keyevent " + keycodeValue);
                }
            } else {
                // Pads to three characters: "3" becomes "003", "24" becomes "024", and "187" stays
                // as it is.
                if (keycodeValue.length() < 2) {
                    keycodeValue = "00" + keycodeValue;
                } else if (keycodeValue.length() < 3) {
                    keycodeValue = "0" + keycodeValue;
                }
                Context context = (Context) serviceRef.get();
                // When the server is not enabled, the non-root path does nothing and shows no
                // message.
                if (DeviceUtils.isKeycodeServerEnabled()) {
                    new ServerChecker();
                    // On a failed send it tells the user and turns off both
                    // keycode_server_disabled's opposite and pref_simulate_keycodes, so later
                    // calls skip the server until the preferences change again.
                    if (!ServerChecker.send(keycodeValue + "YOUR_KEYCODE_TOKEN")) {
                        showMessage(getString(R.string.keycode_server_msg));
                        PrefUtils.putBoolean("keycode_server_disabled", true);
                        PrefUtils.putBoolean("pref_simulate_keycodes", false);
                    }
                }
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Sends the number at the end of prefLabel as a key press. It tries root first, then the
     * binder input manager under Shizuku, then the input-method path, which needs
     * WRITE_SECURE_SETTINGS.
     */
    public final void handleKeyEventCommand(Intent intent) {
        try {
            String prefLabel = intent.getStringExtra("prefLabel");
            String code = prefLabel.substring(prefLabel.lastIndexOf(' ')).trim();
            if (PrefUtils.getBoolean("pref_root")) {
                if (Build.VERSION.SDK_INT < 34 && !altInput) {
                    ColorUtils.sendKeyEvent(this, code);
                } else if (Build.VERSION.SDK_INT >= 34 || altInput) {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("input keyevent " + code);
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    // A non-numeric code throws NumberFormatException here. The catch then parses
                    // again, that throw reaches the outer catch, and not_available is shown.
                    injectKeyCode(Integer.parseInt(code));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (ColorUtils.checkPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                        // When binder injection fails, this falls back to the input-method path
                        // only if WRITE_SECURE_SETTINGS is granted.
                        sendKeyViaInputMethod(Integer.parseInt(code));
                    } else {
                        showMessage(getString(R.string.shizuku_error));
                    }
                }
            } else {
                // With neither root nor Shizuku, only the input-method path is tried, and without
                // the permission the user sees permission_denied.
                if (ColorUtils.checkPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    sendKeyViaInputMethod(Integer.parseInt(code));
                } else {
                    showMessage(getString(R.string.permission_denied));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Under root, b3 is always called. Without root, it is called only when the device admin is
     * active or the SDK is 28 or higher.
     */
    public final void ensureInputAccess() {
        boolean hasInputAccess = true;

        if (!PrefUtils.getBoolean("pref_root")) {
            hasInputAccess = devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28;
        }

        if (hasInputAccess) {
            b3();
        }
    }

    /**
     * Injects one press as a down event followed by an up event through iInput. iInput must be
     * non-null, and a RemoteException from either call goes to the caller, which is
     * handleKeyEventCommand's fallback.
     */
    public final void injectKeyCode(int keyCode) throws RemoteException {
        long downTime = SystemClock.uptimeMillis();
        // Action 0 is ACTION_DOWN. Repeat count, meta state, device id, scan code and flags are
        // all zero.
        KeyEvent down = new KeyEvent(downTime, downTime, 0, keyCode, 0, 0, 0, 0, 0, -256);

        iInput.injectInputEvent(down, 0);

        long upTime = SystemClock.uptimeMillis();
        // Action 1 is ACTION_UP. Its down time is its own timestamp rather than the down event's.
        KeyEvent up = new KeyEvent(upTime, upTime, 1, keyCode, 0, 0, 0, 0, 0, -256);

        iInput.injectInputEvent(up, 0);

    }

    /**
     * Picks one stream to change from a fixed priority order: playing music, then an active call,
     * then ringer handling during a pending double click, then the other fallbacks. Where the
     * ringer is silent and notification policy access is missing, it opens that settings screen
     * instead.
     */
    public final void adjustVolume(boolean up) {
        NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Direction is up XOR isTriggered: up=true with isTriggered=false raises, and up=true with
        // isTriggered=true lowers.
        boolean doVolUp = up ^ isTriggered;
        scheduleLongPress();
        headsetConnected = true;
        try {
            if (doVolUp) {
                // In the raise path most branches also need isVolumeInRange, so a stream out of
                // range falls through to the next branch instead of stopping.
                if (isMusicPlaying() && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (isInCall() && isVolumeInRange(AudioManager.STREAM_VOICE_CALL)) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else if (isDoubleClickPending && DeviceUtils.shouldControlRinger(holdActive) && Build.VERSION.SDK_INT >= 23) {
                    // Leaving silent mode is allowed when the ringer is not silent or
                    // pref_dnd_disable is set; otherwise the ringer is moved to vibrate, which
                    // needs policy access.
                    if ((audioHandler.getRingerMode() != AudioManager.RINGER_MODE_SILENT) || PrefUtils.getBoolean("pref_dnd_disable")) {
                        if (audioHandler.getStreamVolume(AudioManager.STREAM_RING) > audioHandler.getStreamMaxVolume(AudioManager.STREAM_RING))
                            return;
                        audioHandler.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, buttonMode);
                    } else {
                        if (notif.isNotificationPolicyAccessGranted()) {
                            audioHandler.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else {
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                } else if (isDoubleClickPending && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else if (Build.VERSION.SDK_INT >= 28 && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (holdActive || (altRingVolume && isVolumeInRange(AudioManager.STREAM_RING))) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, buttonMode);
                } else if (audioHandler.getRingerMode() == AudioManager.RINGER_MODE_SILENT && !PrefUtils.getBoolean("pref_dnd_disable")) {
                    // Only SDK 23 to 27 sends the user to the policy settings here; other levels
                    // set vibrate directly.
                    if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 27 && !notif.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        audioHandler.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                } else if (isVolumeInRange(AudioManager.STREAM_SYSTEM)) {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);

                }

            } else {
                // The lower path does no isVolumeInRange checks, so each branch depends only on
                // playback, call and flag state.
                if (isMusicPlaying()) {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE,AudioManager.FLAG_SHOW_UI);
                } else if (isInCall()) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else if (isDoubleClickPending && DeviceUtils.shouldControlRinger(holdActive) && Build.VERSION.SDK_INT >= 23) {
                    // At ring volume 0, and unless pref_dnd_disable is set, lowering switches the
                    // ringer to silent before the adjustment. Both steps need policy access.
                    if (audioHandler.getStreamVolume(AudioManager.STREAM_RING) == 0 && !PrefUtils.getBoolean("pref_dnd_disable")) {
                        if (notif.isNotificationPolicyAccessGranted()) {
                            audioHandler.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            audioHandler.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                        } else {
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        audioHandler.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                    }
                } else if (isDoubleClickPending) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else if (Build.VERSION.SDK_INT >= 28) {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (holdActive || altRingVolume) {
                    audioHandler.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                } else if (audioHandler.getStreamVolume(AudioManager.STREAM_RING) == 0 && !PrefUtils.getBoolean("pref_dnd_disable")) {
                    if (Build.VERSION.SDK_INT >= 23 && !notif.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        audioHandler.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } else {
                    audioHandler.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                }
            }
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!notif.isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Runs prefLabel as a command through root, Shizuku or a plain shell, and shows any output
     * longer than one character. Any other exception shows not_available.
     */
    public final void runShellCommand(Intent intent) {
        String out;
        try {
            String prefLabel = intent.getStringExtra("prefLabel");
            if (PrefUtils.getBoolean("pref_root")) {
                out = ShellCommand.runForOutput(prefLabel);
                // Root output of one character or less is dropped without a message. Longer output
                // reaches showMessage at the end.
                if (out.length() <= 1) {
                    return;
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    // Shizuku output is shown here and the method returns. Only an exception
                    // reaches the showMessage at the end, with shizuku_error.
                    out = shizukuConnection.exec2(prefLabel);
                    if (out.length() > 1) {
                        showMessage(out);
                    }
                    return;
                } catch (Exception e1) {
                    out = getString(R.string.shizuku_error);
                }
            } else {
                DeviceUtils.prepareShell(this);
                final String result;
                // Commands naming /system/bin/ or containing "exec " run as given, ".sh" scripts
                // run through sh, and anything else is prefixed: "ls /sdcard" runs as "toybox ls
                // /sdcard".
                if (prefLabel.contains("/system/bin/") || prefLabel.contains("exec ")) {
                    result = ShellRunner.exec(prefLabel);
                } else {
                    if (prefLabel.contains(".sh")) {
                        result = ShellRunner.exec("sh " + prefLabel);
                    } else {
                        result = ShellRunner.exec("toybox " + prefLabel);
                    }
                }
                if (result.length() > 1) {
                    // On "applet not found", finds the stored preference whose value contains this
                    // label, rewrites it to call /system/bin/ directly, records pref_last_command,
                    // broadcasts ACTION_CHANGED and runs the rewritten command.
                    if (result.contains("applet not found")) {
                        // retry with the full binary path and store the corrected command
                        String correctLabel = "/system/bin/" + intent.getStringExtra("prefLabel");
                        Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(HomeButtonService.this).getAll();
                        String fullPrefLabel = "";
                        // The first matching key wins. pref_last_command is skipped so that the
                        // stored command, and not the last-command record, is rewritten.
                        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                            if (!entry.getKey().equals("pref_last_command") && entry.getValue().toString().contains(intent.getStringExtra("prefLabel"))) {
                                fullPrefLabel = entry.getKey();
                                break;
                            }
                        }
                        // If no preference holds the label, nothing is rewritten or shown.
                        if (!fullPrefLabel.equals("")) {
                            PrefUtils.putString(fullPrefLabel, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + correctLabel + ";i.mode=0;S.iconResName=ic_shell;end");
                            PrefUtils.putString("pref_last_command", correctLabel);
                            BroadcastHelper.getInstance(this).send(new Intent("homebutton.intent.action.ACTION_CHANGED"));
                            // The rewritten label contains "/system/bin/", so the recursive call
                            // runs it as given rather than through toybox, which keeps the retry
                            // from repeating.
                            runShellCommand(HomeButtonService.this.parseIntentUri(PrefUtils.getString(fullPrefLabel)));
                        }
                        return;
                    }
                    // Output is posted to the main looper because showStatus is called from
                    // whichever thread ran the command.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            HomeButtonService.this.showStatus(result);
                        }
                    });
                }
                return;
            }
            showMessage(out);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Builds and posts the screenshot notification: a big picture of the image, a tap action that
     * opens the file, a Share action through a chooser, and a Delete action. It then shows a toast
     * naming filename if toasts are enabled.
     */
    public final void showScreenshotNotification(Bitmap image, long when, Uri screenshotUri, String filename) {
        int sdk = Build.VERSION.SDK_INT;
        // Channels exist only on SDK 26 and later. Creating the channel on every call is allowed,
        // and the sound is cleared so the notification posts silently.
        if (sdk >= 26) {
            NotificationChannel channel = new NotificationChannel("BM_NOTIF_ID_SCREENSHOT", "BM_NOTIF_SCREENSHOT", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(null, null);
            getNotificationManager().createNotificationChannel(channel);
        }

        NotificationStyle style = new NotificationStyle();
        IconCompat picture;
        // A null bitmap leaves the big picture empty rather than failing.
        if (image == null) {
            picture = null;
        } else {
            picture = IconCompat.createWithBitmap(image);
        }
        style.bigPicture = picture;

        NotificationBuilder builder = new NotificationBuilder(getApplicationContext(), "BM_NOTIF_GENERAL");
        builder.channelId = "BM_NOTIF_ID_SCREENSHOT";
        Notification notification = builder.notification;
        notification.icon = R.drawable.ic_screenshot;
        builder.priority = 0; // default priority
        builder.color = ColorUtils.getColor(getApplicationContext(), R.color.colorAccent);
        // Links the style and builder in both directions, and only when the style is not already
        // set.
        if (builder.style != style) {
            builder.style = style;
            style.setBuilder(builder);
        }

        // The share subject uses the capture time when, formatted in the default locale, not the
        // time the notification is posted.
        String subject = String.format("Screenshot (%s)", DateFormat.getDateTimeInstance().format(new Date(when)));
        Intent gmailIntent = new Intent(Intent.ACTION_SEND);
        gmailIntent.setType("image/png");
        gmailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(screenshotUri, "image/png");
        openIntent.setFlags(1);
        builder.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Passed to the chooser so that, after the user picks a target, this broadcast carries the
        // notification id.
        PendingIntent chooserCallback = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), ScreenshotDeleteReceiver.class).putExtra("ss_cancel_id", R.attr.notification_screenshot),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent shareChooser;
        // The three-argument createChooser needs API 22. Older levels share the plain send intent
        // without the callback.
        if (sdk >= 22) {
            shareChooser = Intent.createChooser(gmailIntent, null, chooserCallback.getIntentSender());
        } else {
            shareChooser = new Intent(gmailIntent);
        }
        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String shareLabel;
        // Falls back to the unchanged label if upper-casing throws.
        try {
            shareLabel = getString(R.string.share).toUpperCase();
        } catch (Exception e) {
            shareLabel = getString(R.string.share);
        }
        builder.addAction(
                R.drawable.ic_share,
                shareLabel,
                PendingIntent.getActivity(getApplicationContext(), 0, shareChooser, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The Delete action carries both the notification id and the image URI as a string.
        // ONE_SHOT means the action fires only once.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), ScreenshotShareReceiver.class).putExtra("ss_cancel_id", R.attr.notification_screenshot).putExtra("screenshot_uri_id", screenshotUri.toString()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String deleteLabel;
        try {
            deleteLabel = getString(R.string.delete).toUpperCase();
        } catch (Exception e) {
            deleteLabel = getString(R.string.delete);
        }
        builder.addAction(R.drawable.ic_delete, deleteLabel, deleteIntent);

        Intent openIntent2 = new Intent(Intent.ACTION_VIEW);
        openIntent2.setDataAndType(screenshotUri, "image/png");
        openIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        long currentTimeMillis = System.currentTimeMillis();

        builder.channelId = "BM_NOTIF_ID_SCREENSHOT";
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(getString(R.string.screenshot_saved_title));
        builder.contentText = NotificationBuilder.limitCharSequenceLength(getString(R.string.screenshot_saved_text));
        // This open intent, with FLAG_ACTIVITY_NEW_TASK, replaces the contentIntent set earlier
        // and is the one in place when build runs.
        builder.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent2, PendingIntent.FLAG_IMMUTABLE);
        notification.when = currentTimeMillis;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.color = ColorUtils.getColor(getApplicationContext(), R.color.colorAccent);

        Notification key = builder.build();
        // Clears FLAG_NO_CLEAR so the notification can be swiped away, together with the
        // auto-cancel flag set above.
        key.flags = key.flags & ~Notification.FLAG_NO_CLEAR;
        // Posts under the same id that the ss_cancel_id extras carry.
        getNotificationManager().notify(R.attr.notification_screenshot, key);

        if (DeviceUtils.isToastEnabled(getApplicationContext())) {
            showMessage(getString(R.string.saved_to) + " " + filename);
        }
    }

    /**
     * Posts the toast to the main looper of the service in serviceRef, so it can be called from
     * executor threads. A cleared or unset serviceRef throws NullPointerException here.
     */
    public final void showMessage(String message) {
        new Handler(((HomeButtonService) serviceRef.get()).getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    /**
     * Sends a down or up push-to-talk broadcast to one fixed package, asking it to stay hidden,
     * and records the sent state in active.
     */
    public final void sendPttBroadcast(boolean pttActive) {
        if (pttActive) {
            Intent startPTT = new Intent("com.zello.ptt.down");
            startPTT.putExtra("com.zello.stayHidden", true);
            startPTT.setPackage("com.loudtalks");
            sendBroadcast(startPTT);
            active = true;
        } else {
            Intent stopPTT = new Intent("com.zello.ptt.up");
            stopPTT.putExtra("com.zello.stayHidden", true);
            stopPTT.setPackage("com.loudtalks");
            sendBroadcast(stopPTT);
            active = false;
        }
    }

    public final native void P3();

}
