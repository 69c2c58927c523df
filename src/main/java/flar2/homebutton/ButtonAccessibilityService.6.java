/*
 * Implements an accessibility service that filters hardware key events and turns volume-button
 * presses into stream volume steps, ringer-mode switches, screen-brightness steps and push-to-talk
 * broadcasts. Most state lives in static fields, so static helpers such as lockDevice can reach
 * the running service through the weak instance reference and the shared SettingsStore. lockDevice
 * reads stored preferences to decide whether the ServerController server runs. When it does,
 * lockDevice restarts it after a short delay and schedules or cancels a JobScheduler restart job
 * to match. Service configuration always goes through setServiceInfo, and two static string sets
 * hold per-language texts about volume controls being shown and hidden.
 */
package flar2.homebutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;
import flar2.homebutton.server.MessageController;
import flar2.homebutton.server.ServerController;
import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * One instance serves as the SensorEventListener, the ServerController key-event listener and the
 * MessageController callback, so events from all three sources arrive on the same object.
 */
public class ButtonAccessibilityService extends AccessibilityService implements SensorEventListener, ServerController.KeyEventListener, MessageController.ServiceCallback {

    /**
     * Declared volatile, like screenOnPending, keyHeld, pendingKeyCode and lastKeyCode, so a write
     * made on one thread is visible to reads on another without locking.
     */
    private static volatile boolean active = false;
    private static boolean bluetoothBusy = false;
    private static boolean autoBrightness = false;
    private static boolean fastMode;
    /**
     * Weak so static code can reach the running service without keeping it alive after
     * destruction; get() returns null once the service has been collected.
     */
    private static WeakReference<ButtonAccessibilityService> instance = null;
    private static volatile boolean screenOnPending = false;
    private static volatile boolean keyHeld = false;
    private static ScreenEventReceiver screenReceiver;
    private static SettingsStore prefs;
    private static boolean lockedState;
    private static Handler mainHandler;
    private static boolean pttPressed;
    private static AudioManager cachedAudioManager;
    private static boolean mediaStreamActive;

    /**
     * Ring-stream adjustments show the volume panel and may cross ringer modes, so lowering past
     * the bottom can reach vibrate or silent.
     */
    private int ringerFlags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES;

    private Handler longPressHandler;
    private Handler doubleTapHandler;

    private static MediaPlayer clickSound;
    private AudioManager audioManager;
    private ComponentName adminComponent;
    private volatile int pendingKeyCode;
    private volatile int lastKeyCode;
    /**
     * Used for media, call and suggested-stream steps; unlike ringerFlags it lacks
     * FLAG_ALLOW_RINGER_MODES, so those steps stay within the stream's volume range.
     */
    private int defaultAction = AudioManager.FLAG_SHOW_UI;
    private KeyEvent lastKeyEvent;
    private Intent pendingIntent;

    /**
     * Rebuilt from scratch by initShownVolumeMessages and configureButtons; being static, each
     * rebuild replaces the set for every instance.
     */
    private static HashSet<String> appsSet1;
    private static HashSet<String> appsSet2;

    private static SensorManager sensorManager;

    // Kills the background processes of a package twice, 100 ms apart
    private static class KillAppTask extends AsyncTask {
        /**
         * Assigned in onPreExecute, which AsyncTask runs before doInBackground, so killPackage
         * always sees it set.
         */
        private ActivityManager activityManager;
        private Context context;
        private String packageName;

        private KillAppTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * The params array is ignored. The loop runs for i = 2 and i = 1, and an interrupt during
         * a sleep is swallowed, so the second kill still happens.
         */
        protected Void killPackage(Object[] params) {
            for (int i = 2; i > 0; i--) {
                activityManager.killBackgroundProcesses(packageName);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Raw AsyncTask types make the result an Object; it is always null.
            return killPackage(params);
        }

        @Override
        protected void onPreExecute() {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }
    }

    /**
     * Starts the server when any of four preference combinations holds: screen-off with root, the
     * bixby preference with root, the no-root screen-off preference without root, or a device
     * matched by DeviceUtils.isBixby2Device with the bixby preference. Otherwise it cancels the
     * restart job and stops the server. Any exception is swallowed, so a failure partway leaves
     * the server in whatever state it reached.
     */
    private static void lockDevice(Context context) {
        try {
        if ((prefs.getBoolean("pref_screenoff") && prefs.getBoolean("pref_root")) || (prefs.getBoolean("pref_bixby_enabled") && prefs.getBoolean("pref_root")) || (!prefs.getBoolean("pref_root") && prefs.getBoolean("pref_screenoff_noroot")) || (DeviceUtils.isBixby2Device(context) && prefs.getBoolean("pref_bixby_enabled"))) {
            // Only without root and on API 24 or later is the restart job scheduled; the rooted
            // path relies on the server alone.
            if (!prefs.getBoolean("pref_root") && Build.VERSION.SDK_INT >= 24) {
                scheduleRestartJob(context);
            }
            // The server is stopped first and started again 800 ms later. new Handler() binds to
            // the calling thread's Looper, so this must run on a thread that has one. The delayed
            // start reads pref_root again when it fires, not the value checked here.
            ServerController.stopServer();
            final Handler startHandler = new Handler();
            final Runnable startTask = new Runnable() {
                @Override
                public void run() {
                    ServerController.startServer(instance.get(), prefs.getBoolean("pref_root"));
                }

            };
            startHandler.postDelayed(startTask, 800);

            // These markers record which mode started the server; this method sets them but never
            // clears them.
            if (DeviceUtils.isBixby2Device(context) && prefs.getBoolean("pref_bixby_enabled")) {
                prefs.putBoolean("bixby2_server", true);
            }
            if (!prefs.getBoolean("pref_root") && prefs.getBoolean("pref_screenoff_noroot")) {
                prefs.putBoolean("noroot_server", true);
            }

            // When DeviceUtils reports the server files missing from the app's files directory,
            // the server is stopped and both screen-off preferences are turned off. A later call
            // then takes the else branch unless the no-root preference holds. The start already
            // posted above is withdrawn.
            if (!DeviceUtils.hasServerFiles(context.getFilesDir().getPath())) {
                startHandler.removeCallbacks(startTask);
                ServerController.stopServer();
                prefs.putBoolean("pref_bixby_enabled", false);
                prefs.putBoolean("pref_screenoff", false);
                Toast.makeText(context, "2131820863Please restart your phone", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Uses the same job id 123 as scheduleRestartJob; the two constants must stay equal or
            // the cancel misses the job.
            if (Build.VERSION.SDK_INT >= 24) {
                cancelRestartJob(context);
            }
            ServerController.stopServer();

        }
        } catch (Exception e) {

        }
    }

    /**
     * Declared native, so calling it before its library is loaded throws UnsatisfiedLinkError.
     */
    private static native void vl(Context c);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void cancelRestartJob (Context context) {
        final int JOB_ID = 123;
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancel(JOB_ID);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleRestartJob (Context context) {
        final int JOB_ID = 123;
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Schedules job 123 targeting RestartService, built by buildJobInfo from the id, the value
        // 9 and the component. Only success is logged; a failed schedule is silent.
        if (tm.schedule(buildJobInfo(JOB_ID, 9, new ComponentName(context, RestartService.class))) == JobScheduler.RESULT_SUCCESS) {
            Log.d("BM", "Scheduled job successfully!");
        }
    }

    /**
     * Caches in a static field on first use, so every later caller shares the manager obtained
     * from the first context passed in.
     */
    private static AudioManager getAudioManager(Context context) {
        if (cachedAudioManager == null) {
            cachedAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return cachedAudioManager;
    }

    /**
     * Replaces the whole service configuration. Key filtering is always requested, and only
     * feedbackType varies: generic when shouldIntercept is true, haptic when false.
     */
    private void configureServiceInfo(boolean shouldIntercept) {
        AccessibilityServiceInfo asi = new AccessibilityServiceInfo();
        // Same event-type mask as loadSettings; change the two together.
        asi.eventTypes = 8394785;
        asi.flags = AccessibilityServiceInfo.DEFAULT |
                AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        asi.feedbackType = shouldIntercept
                ? AccessibilityServiceInfo.FEEDBACK_GENERIC
                : AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        setServiceInfo(asi);
    }

    /**
     * Each call sends exactly one broadcast, down or up, with the stay-hidden extra. pttPressed
     * then holds the direction last sent.
     */
    private void sendPttBroadcast(boolean pressed) {
        if (pressed) {
            Intent i = new Intent("com.zello.ptt.down");
            i.putExtra("com.zello.stayHidden", true);
            sendBroadcast(i);
            pttPressed = true;
        } else {
            Intent i = new Intent("com.zello.ptt.up");
            i.putExtra("com.zello.stayHidden", true);
            sendBroadcast(i);
            pttPressed = false;
        }
    }

    /**
     * Routes one volume step through a fixed priority, first match wins: active music, an in-call
     * mode, the mediaStreamActive cases, the API 28 suggested stream, the ring stream, then the
     * ringer fallback. lockedState inverts the direction, so a volume-up press with lockedState
     * true lowers volume. Raise branches also consult isKeyEnabled with codes 0 to 3; lower
     * branches do not.
     */
    private void adjustVolume(boolean up) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean direction = lockedState ? !up : up;

        // Runs before the try, so it happens even when a branch returns early, throws or changes
        // nothing.
        scheduleLongPressReset();

        try {
            if (direction) {
                if (isMusicActive() && isKeyEnabled(3)) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, defaultAction);
                    return;
                } else if (isInCallMode() && isKeyEnabled(0)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, defaultAction);
                    return;
                } else if (mediaStreamActive && Build.VERSION.SDK_INT >= 28) {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > audioManager.getStreamMaxVolume(AudioManager.STREAM_RING))
                            return;
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, ringerFlags);
                    } else if (notificationManager.isNotificationPolicyAccessGranted()) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else if (mediaStreamActive && isKeyEnabled(3)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, defaultAction);
                } else if (Build.VERSION.SDK_INT >= 28 && isKeyEnabled(3)) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, defaultAction);
                } else if (autoBrightness || (bluetoothBusy && isKeyEnabled(2))) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, ringerFlags);
                } else {
                    // Fallback: with an audible ringer, key 1 must be enabled to raise the
                    // suggested stream. From silent, volume up moves to vibrate; on API 23 to 27
                    // that needs notification-policy access, and without it the grant screen opens
                    // instead.
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        if (!isKeyEnabled(1)) {
                            return;
                        }
                        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, defaultAction);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= 27) {
                            if (notificationManager.isNotificationPolicyAccessGranted()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            } else {
                                Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }
                    }
                }
            } else {
                // Lowering follows the same order as raising but is not gated by the per-key
                // preferences.
                if (isMusicActive()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, defaultAction);
                    return;
                } else if (isInCallMode()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, defaultAction);
                    return;
                } else if (mediaStreamActive && Build.VERSION.SDK_INT >= 28) {
                    // When the system stream is already 0 and pref_dnd_disable is off, the ringer
                    // is set silent before the ring stream is lowered. Without notification-policy
                    // access, the grant screen opens instead.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0 && !prefs.getBoolean("pref_dnd_disable")) {
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, ringerFlags);
                        } else {
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, ringerFlags);
                    }
                } else if (mediaStreamActive) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, defaultAction);
                } else if (Build.VERSION.SDK_INT >= 28) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, defaultAction);
                } else if (autoBrightness || bluetoothBusy) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, ringerFlags);
                } else if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0 && !prefs.getBoolean("pref_dnd_disable")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } else {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, defaultAction);
                }
            }
        } catch (SecurityException x) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Steps SCREEN_BRIGHTNESS by 10 and clamps to 0..255: 250 up becomes 260, stored as 255, and 5
     * down becomes -5, stored as 0. An automatic mode is switched to manual for the write and
     * restored afterwards. The local autoBrightness, which shadows the static field, tracks that
     * switch.
     */
    private void adjustBrightness(boolean up) {
        int curBrightness;
        boolean autoBrightness = false;
        try {
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // Writing system settings on API 23+ needs the WRITE_SETTINGS grant. Without it
                // the user is sent to openWriteSettings and the mode stays automatic, so the local
                // flag stays false and no restore follows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                    openWriteSettings();
                } else {
                    autoBrightness = true;
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }
        } catch (Settings.SettingNotFoundException x) {
        }
        try {
            curBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            if (up) {
                curBrightness += 10;
            } else {
                curBrightness -= 10;
            }
            if (curBrightness < 0) {
                curBrightness = 0;
            } else if (curBrightness > 255) {
                curBrightness = 255;
            }
            // Checked again before each write, since the earlier check is skipped when the mode
            // was already manual.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                openWriteSettings();
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, curBrightness);
            }
            if (autoBrightness) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                    openWriteSettings();
                } else {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
            }
        } catch (Settings.SettingNotFoundException x) {
            // Reached only when SCREEN_BRIGHTNESS cannot be read; no brightness or mode is written
            // on this path after the read fails.
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the configuration with key filtering on. Feedback is haptic only when
     * DeviceUtils.useHapticFeedback agrees and the device runs API 26 or later; otherwise it is
     * generic. Like configureServiceInfo it replaces any earlier info, so whichever runs last
     * wins.
     */
    private void loadSettings() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = 8394785;
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

        if (DeviceUtils.useHapticFeedback(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        } else {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        }

        setServiceInfo(info);
    }

    /**
     * A fresh info with flags 0 drops FLAG_REQUEST_FILTER_KEY_EVENTS, so key events stop reaching
     * the service. The volume-up, volume-down, orientation-swap and media-stream preferences are
     * then turned off.
     */
    private void enableBixby() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = 0;
        setServiceInfo(info);
        prefs.putBoolean("pref_volup_enabled", false);
        prefs.putBoolean("pref_voldown_enabled", false);
        prefs.putBoolean("pref_swap_vol_orientation", false);
        prefs.putBoolean("pref_media_stream", false);
    }

    /**
     * True only when the package manager reports READ_LOGS granted to this app's own package.
     */
    private boolean hasReadLogsPermission(Context context) {
        return context.getPackageManager()
                .checkPermission(android.Manifest.permission.READ_LOGS, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Replaces appsSet1 with one shown-controls text per language. Entries mix short fragments
     * with whole sentences, some of which keep a literal %s placeholder.
     */
    private void initShownVolumeMessages() {
        appsSet1 = new HashSet<>();
        //load other languages
        appsSet1.add("controls shown"); //english
        appsSet1.add("已顯示 %s 個音量控制項。向上滑動即可關閉。"); //TW
        appsSet1.add("已显示%s音量控件。向上滑动即可关闭。"); //CN
        appsSet1.add("\u0648\u0627\u0644\u06cc\u0648\u0645 \u06a9\u06d2 \u06a9\u0646\u0679\u0631\u0648\u0644\u0632 \u062f\u06a9\u06be\u0627\u0626\u06d2 \u062c\u0627 \u0631\u06c1\u06d2 \u06c1\u06cc\u06ba\u06d4 \u0628\u0631\u062e\u0627\u0633\u062a \u06a9\u0631\u0646\u06d2 \u06a9\u06cc\u0644\u0626\u06d2 \u0633\u0648\u0627\u0626\u067e \u06a9\u0631\u06cc\u06ba"); // UR
        appsSet1.add("ses denetimleri gösteriliyor"); // TR
        appsSet1.add("\u062a\u0645 \u0639\u0631\u0636 %s \u0639\u0646\u0635\u0631 \u062a\u062d\u0643\u0645 \u0641\u064a \u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0635\u0648\u062a. \u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u062a\u0645\u0631\u064a\u0631 \u0633\u0631\u064a\u0639\u064b\u0627 \u0644\u0623\u0639\u0644\u0649 \u0644\u0644\u062a\u062c\u0627\u0647\u0644"); // AR
        appsSet1.add("Ovládací prvky hlasitosti aplikace"); // CZ
        appsSet1.add("Lautstärkeregler von"); //DE
        appsSet1.add("\u0395\u03bc\u03c6\u03b1\u03bd\u03af\u03b6\u03bf\u03bd\u03c4\u03b1\u03b9 \u03c4\u03b1 \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03b1 \u03b5\u03bb\u03ad\u03b3\u03c7\u03bf\u03c5 \u03ad\u03bd\u03c4\u03b1\u03c3\u03b7\u03c2"); //GRC
        appsSet1.add("Äänenvoimakkuuden säätimiä on"); // FIN
        appsSet1.add("affichées. Faire glisser vers le haut pour ignorer"); //FR
        appsSet1.add("\u0935\u0949\u0932\u094d\u092f\u0942\u092e \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0923 \u0926\u093f\u0916\u093e\u090f \u0917\u090f \u0939\u0948\u0902"); //HI
        appsSet1.add("hangvezérlői megjelenítve"); //HU
        appsSet1.add("comandi del volume mostrati. Fai"); //IT
        appsSet1.add("の音量調節が表示されています。閉じるには、上にスワイプします。"); //JP
        appsSet1.add("\ubcfc\ub968 \ucee8\ud2b8\ub864\uc774 \ud45c\uc2dc\ub429\ub2c8\ub2e4. \ub2eb\uc73c\ub824\uba74 \uc704\ub85c \uc2a4\uc640\uc774\ud504\ud569\ub2c8\ub2e4"); //ko
        appsSet1.add("garsumo valdikliai. Perbrauk"); //LT
        appsSet1.add("worden weergegeven. Veeg"); // NL
        appsSet1.add("Wyświetlane są elementy sterowania"); // PL
        appsSet1.add("controles de volume exibidos"); // PT
        appsSet1.add("Показаны регуляторы громкости"); // RU
        appsSet1.add("Zobrazujú sa ovládacie prvky hlasitosti"); // SK
        appsSet1.add("Prikazani so ti kontrolniki za glasnost"); // SL
    }

    /**
     * Only rebuilds appsSet2 with one hidden-controls text per language; it touches no button
     * settings or preferences.
     */
    private void configureButtons() {
        appsSet2 = new HashSet<>();
        //load other languages
        appsSet2.add("controls hidden"); //english
        appsSet2.add("已隱藏音量控制項"); //TW
        appsSet2.add("已隐藏音量控件"); //CN
        appsSet2.add("\u0648\u0627\u0644\u06cc\u0648\u0645 \u06a9\u06d2 \u06a9\u0646\u0679\u0631\u0648\u0644\u0632 \u0645\u062e\u0641\u06cc \u06c1\u06cc\u06ba"); // UR
        appsSet2.add("Ses denetimleri gizlendi"); // TR
        appsSet2.add("\u062a\u0645 \u0625\u062e\u0641\u0627\u0621 \u0639\u0646\u0627\u0635\u0631 \u0627\u0644\u062a\u062d\u0643\u0645 \u0641\u064a \u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0635\u0648\u062a"); // AR
        appsSet2.add("Ovládací prvky hlasitosti jsou skryty"); // CZ
        appsSet2.add("Lautstärkeregler ausgeblendet"); //DE
        appsSet2.add("\u0388\u03b3\u03b9\u03bd\u03b5 \u03b1\u03c0\u03cc\u03ba\u03c1\u03c5\u03c8\u03b7 \u03c4\u03c9\u03bd \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03c9\u03bd \u03b5\u03bb\u03ad\u03b3\u03c7\u03bf\u03c5 \u03ad\u03bd\u03c4\u03b1\u03c3\u03b7\u03c2"); //GRC
        appsSet2.add("Äänenvoimakkuuden säätimet piilotettiin"); // FIN
        appsSet2.add("Commandes de volume masquées"); //FR
        appsSet2.add("\u0935\u0949\u0932\u094d\u092f\u0942\u092e \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0923 \u091b\u093f\u092a\u0947 \u0939\u0941\u090f \u0939\u0948\u0902"); //HI
        appsSet2.add("Hangvezérlők elrejtve"); //HU
        appsSet2.add("Comandi del volume nascosti"); //IT
        appsSet2.add("音量調節を非表示にしました"); //JP
        appsSet2.add("볼륨 컨트롤 숨김"); //ko
        appsSet2.add("Garsumo valdikliai paslėpti"); //LT
        appsSet2.add("Volumeknoppen verborgen"); // NL
        appsSet2.add("Elementy sterowania głośnością ukryte"); // PL
        appsSet2.add("Controles de volume ocultos"); // PT
        appsSet2.add("Регуляторы громкости скрыты"); // RU
        appsSet2.add("Ovládacie prvky hlasitosti sú skryté"); // SK
        appsSet2.add("Kontrolniki za glasnost so skriti."); // SL
        // From here on the languages have no counterpart in appsSet1, so appsSet2 covers more
        // languages than the shown-controls set.
        appsSet2.add("C\u00e1c \u0111i\u1ec1u khi\u1ec3n \u00e2m l\u01b0\u1ee3ng b\u1ecb \u1ea9n"); // VI
        appsSet2.add("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0442\u0435 \u0437\u0430 \u0441\u0438\u043b\u0430\u0442\u0430 \u043d\u0430 \u0437\u0432\u0443\u043a\u0430 \u0441\u0430 \u0441\u043a\u0440\u0438\u0442\u0438"); // BG
        appsSet2.add("Els controls de volum estan amagats"); // CA
        appsSet2.add("Lydstyrkeknapperne er skjult"); // DA
        appsSet2.add("Controles de volumen ocultos"); // ES
        appsSet2.add("\u067e\u0646\u0647\u0627\u0646 \u0647\u0633\u062a\u0646\u062f"); // FA
        appsSet2.add("Kontrole glasnoće skrivene"); // HR
        appsSet2.add("Kontrol volume disembunyikan"); // ID
        appsSet2.add("Stýringar fyrir hljóðstyrk faldar"); // IS
        appsSet2.add("\u05e4\u05e7\u05d3\u05d9 \u05e2\u05d5\u05e6\u05de\u05ea \u05d4\u05e7\u05d5\u05dc \u05de\u05d5\u05e1\u05ea\u05e8\u05d9\u05dd"); // HE
        appsSet2.add("Kawalan kelantangan disembunyikan"); // MS
        appsSet2.add("Comenzile de volum sunt ascunse"); // RO
        appsSet2.add("Volymkontrollerna är dolda"); // SV
        appsSet2.add("\u0e15\u0e31\u0e27\u0e04\u0e27\u0e1a\u0e04\u0e38\u0e21\u0e23\u0e30\u0e14\u0e31\u0e1a\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e0b\u0e48\u0e2d\u0e19\u0e2d\u0e22\u0e39\u0e48"); // TH
        appsSet2.add("Nakatago ang mga kontrol ng volume"); // TL
        appsSet2.add("\u0d35\u0d4b\u0d33\u0d3f\u0d2f\u0d02 \u0d28\u0d3f\u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d7e \u0d2e\u0d31\u0d1a\u0d4d\u0d1a\u0d3f\u0d30\u0d3f\u0d15\u0d4d\u0d15\u0d41\u0d28\u0d4d\u0d28\u0d41"); // ML
    }

}
