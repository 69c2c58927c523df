/*
 * Declares an abstract accessibility service that also receives callbacks as a line listener, a
 * log-line listener and a sensor listener. Most of its state is static and shared by every
 * instance and thread, while per-instance fields hold handlers, system managers and callbacks. The
 * only behaviour in the shown code is the field initializers, which run once at class load for
 * static fields and once per instance otherwise.
 */
package flar2.homebutton;

import app.HelperActivity;
import app.DaemonInstaller;
import flar2.homebutton.utils.FlashlightService;
import flar2.homebutton.headsetPlug.SpeakerReceiver;
import flar2.homebutton.headsetPlug.HeadsetReceiver;
import android.provider.MediaStore;
import android.content.ContentValues;
import android.app.KeyguardManager;
import app.ActionCallbacks;
import app.ActionCallbacks.BinderWrapper;
import app.ActionCallbacks.ConnectionCallback;
import app.ActionCallbacks.ShizukuService;
import app.ActionCallbacks.ShizukuServiceBinder;
import app.ActionCallbacks.ShizukuServiceProxy;
import app.ActionCallbacks.ViewAction;
import app.ActionCallbacks.VoidAction;
import app.ActionHandler;
import app.AppContext;
import app.AppUtils;
import app.DeviceUtils;
import app.FeatureState;
import app.FeatureState.KeyControllerListener;
import app.KeyPressRunnable;
import app.LineListener;
import app.LogLineListener;
import app.PrefUtils;
import app.RootModeHelper;
import app.ServerChecker;
import app.ShellCommand;
import app.SystemUtils;
import app.WifiUtils;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_APP_SWITCH;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_CAMERA;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_HEADSETHOOK;
import static android.view.KeyEvent.KEYCODE_HOME;
import static android.view.KeyEvent.KEYCODE_MENU;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_MUTE;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.HardwareBuffer;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import flar2.homebutton.shizuku.IShizukuAidlInterface;
import flar2.homebutton.utils.DeleteScreenshotReceiver;
import flar2.homebutton.utils.ShareReceiver;
import flar2.homebutton.shizuku.ShizukuProcessService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

// Accessibility service that handles the home button: its state, timers and listeners.
public class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {
    /**
     * Static fields belong to the class, not to one service instance, so a value left here
     * outlives the instance that set it.
     */
    public static long lastPressTime;
    /**
     * Cleared whenever a long-press timer is armed, and in the outer catch. If it is still true at
     * key up, the release is treated as the end of a long press and no tap logic runs.
     */
    public static boolean isLongPress;
    /**
     * While true, deferred single taps are not posted, and for built-in keys the switch falls
     * through into the next key's case.
     */
    public static volatile boolean isAssistantShown;
    public static boolean isRecentsShown;
    /**
     * Chooses, in the edge RECENTS path, between calling forceStopSearch and pausing 70 ms.
     */
    public static boolean inRecents;
    /**
     * Mirrors the pref_homescreen_off boolean as of the last loadActionMap call.
     */
    public boolean homescreenOff;
    /**
     * Read only in the edge SCREENSHOT path, to run the back global action.
     */
    public static WeakReference<HomeButtonService> serviceRef;
    /**
     * Volatile makes a write to this flag visible to other threads at once, but a read followed by
     * a write is not atomic.
     */
    public static volatile boolean busy;
    /**
     * Despite its name, this holds key codes as decimal strings, and every lookup builds the
     * string with "" + keyCode. A key whose code is 200 is found as "200", and its settings live
     * under names such as "200_enabled" and "200_single_tap". It must be non-null before key
     * events arrive, otherwise lookups throw and the catch blocks decide the outcome.
     */
    public static HashSet<String> allowedPackages;
    /**
     * Packages in which the service keeps listening. While one of them is current and no launcher
     * is shown, suspended is forced true and updateServiceInfo(true) is applied.
     */
    public static HashSet activeListeners;
    public static HashSet blockedPackages;
    public static HashSet launcherPackages;
    public static HashSet keyboardPackages;
    public static MediaPlayer mediaPlayer;

    public static Vibrator vibrator;
    public static volatile boolean doubleTapWait;

    public static volatile boolean isScreenRecording;
    /**
     * When true, no case in the double-tap-wait switch sets delaySingleTap, so single taps run at
     * once instead of waiting for a second tap.
     */
    public static volatile boolean dimmed;

    /**
     * When true, lockScreen takes the plain home action instead of relaunching lastIntent.
     */
    public static boolean dimmed2 = false;
    public static ButtonReceiver screenReceiver2;
    /**
     * Android key codes are never negative, so -1 cannot match a real key.
     */
    public static int lastKeyCode = -1;
    /**
     * Set by sendPttBroadcast to the last state it broadcast.
     */
    public static boolean active;
    /**
     * One-shot latch set by the key-assignment listener. Outside listen mode, the first event to
     * reach its check clears it and is consumed.
     */
    public static boolean doubleTapEnabled;
    public static boolean accessibilityGranted;

    public static boolean initialized;

    public static boolean edgeStayInApp;

    public static Notification flashlightNotification;
    public static HashSet buttonMethodAlt;
    public static boolean vibrateOnPress;
    public static boolean soundOnPress;
    public static volatile Runnable pendingAction;
    public static volatile boolean homeKeyHeld;
    public static volatile boolean actionRunning;

    /**
     * Cached by getAudioService on first use, so the context passed on that first call decides
     * which service is kept.
     */
    public static AudioManager audioManager;
    public static volatile long lastDownTime;

    /**
     * Set by initScreenOffListener on Android O and up; holds the reflected target, method and
     * argument it invokes.
     */
    public static FeatureState helper;
    public static volatile long lastUpTime;
    public static Handler uiHandler;
    public static volatile boolean longPressTriggered;
    public static volatile boolean torchOn;

    public static SensorManager sensorManager;
    public static Sensor sensor;
    /**
     * The package that was current before the most recent distinct app switch. It is filled from
     * currentPackage on the first event, so it is not left null once tracking has run.
     */
    public static String lastActivityName;

    /**
     * Last known foreground package; getForegroundPackage overwrites it when usage stats give an
     * answer and otherwise returns whatever was stored here last, including by setCurrentPackage.
     * Starts empty rather than null, so string calls on it before the first update do not throw.
     */
    public static String currentPackage = "";
    public static boolean hapticEnabled;
    public static boolean flashlightOn;
    public static boolean screenOff;
    public static boolean keyguardLocked;
    public static boolean inCall;
    public static boolean gestureNavigation;
    public static boolean proximityNear;
    public static boolean musicActive;
    public static boolean cameraOpen;
    public static boolean keyboardShown;
    public static boolean pocketMode;
    public static boolean charging;
    public static boolean landscape;
    /**
     * Built once as a single Runnable, so the same object can be posted to a Handler and later
     * cancelled with removeCallbacks, which matches by identity; a fresh method reference each
     * time would not cancel an earlier post.
     */
    public static final Runnable homeResetTask = HomeButtonService::clearHeld;
    public static int pressCount = 0;
    /**
     * The no-argument Handler binds to the Looper of whichever thread first initializes this
     * class, and throws if that thread has no Looper.
     */
    public static final Handler mainHandler = new Handler();
    public static String keyLabel = "";
    /**
     * A raw Pair holding a boxed Integer and Long, both -1, before any real value is stored.
     */
    public static Pair lastIntentPair = new Pair<>(-1, -1L);
    public static String lastEventKey = "";
    public int clickCount;

    public Handler delayHandler;
    public Camera camera;
    public CameraManager cameraManager;

    /**
     * The constructor never sets these instance fields, so they stay null until assigned and any
     * reader must expect null.
     */
    public IInputManager inputManager;
    public IShizukuAidlInterface shizukuService;

    public NotificationManager notificationManager;
    /**
     * Volatile so counter and timestamp writes made on one thread are seen by others, though
     * increments are still not atomic.
     */
    public volatile int tapCount;
    public Handler handler;
    /**
     * The previous release that reached double-tap detection, null until the first one; double
     * taps are measured against its event time.
     */
    public KeyEvent lastKeyEvent;
    public Handler longPressHandler;
    public volatile int keyRepeatCount;

    /**
     * Intent that lockScreen sends again; lockScreen expects it to be set before it runs.
     */
    public Intent lastIntent;
    public boolean homeKeyPending;

    public static volatile long lastEventTime;
    public FingerprintGestureController fingerprintController;
    public FingerprintGestureController.FingerprintGestureCallback fingerprintCallback;

    public boolean fingerprintSupported;

    public DevicePolicyManager devicePolicyManager;
    /**
     * triggerHomeAction passes this component and devicePolicyManager to isAdminActive, so both
     * must be set before a short press or the exception is swallowed and nothing happens.
     */
    public ComponentName adminComponent;
    /**
     * Maps ActionHandler constants to the Intent parsed from each matching preference, or to null
     * when the preference is absent or unparsable. loadActionMap assigns a new map instead of
     * clearing this one.
     */
    public Map actionMap;
    public boolean homeDown;

    public volatile long lastTimestamp;
    /**
     * These two flags start false for each new instance.
     */
    public volatile boolean isActionPending = false;
    /**
     * Marked volatile so that a write made on one thread is visible to readers on another without
     * locking. The plain boolean fields around it carry no such guarantee.
     */
    public static volatile boolean awaitingVolume;
    /**
     * Starts at 3; onServiceConnected sets 7 for one manufacturer, and 2 for another on releases
     * before P, leaving 3 everywhere else.
     */
    public int buttonMode = 3;
    /**
     * Final fields with no initializer must be assigned exactly once in every constructor, or the
     * class does not compile.
     */
    public int longPressTimeout;
    public Handler handler2;

    /**
     * Posted on longPressHandler at key down with pref_longpress_delay, and removed at the start
     * of every event. With a 500 ms delay, a release 300 ms after the down removes it before it
     * runs; holding for 600 ms with no other key event lets it run.
     */
    public final Runnable longPressRunnable;
    public Runnable doubleTapRunnable;

    /**
     * Volatile per-instance counters and timestamp, reached from other classes only through the
     * static getters and setters that take a service.
     */
    public volatile int clickCount2;
    public Runnable resetRunnable;
    public Runnable vibrateRunnable;
    public Runnable screenOffRunnable;

    public final BroadcastReceiver screenReceiver;
    public final KeyControllerListener keyListener;
    public final ConnectionCallback callbackListener;
    public final ServiceConnection shizukuConnection;

    /**
     * Static fields exist once per process. A second service instance would overwrite these values
     * rather than get its own copy.
     */
    public static boolean screenReceiverOn;
    /**
     * While true, more downs are consumed at the long-press stage, and assigned keys without a
     * custom double tap let a double-tap release through.
     */
    public static boolean altButtonMethod;
    public static boolean autoRotate;
    public static HashSet customButtons;

    /**
     * Content descriptions that findClickableByDescription accepts; a node matches only if the set
     * contains an object equal to the CharSequence the node returns.
     */
    public static HashSet clickableDescriptions;
    public static HashSet activeComponents;

    public static MediaPlayer buttonSoundPlayer;
    public static boolean headsetPlugged;
    /**
     * Starts true and is shared by every instance; wakeScreenSwipe returns at once while it is
     * true, so only code that sets it false makes that method act.
     */
    public static boolean enabled = true;
    public static Notification foregroundNotification;

    public static volatile boolean isTriggered;
    /**
     * isDoubleClickPending, holdActive and isTriggered steer adjustVolume: isTriggered inverts the
     * direction, isDoubleClickPending enables the ring and music branches, and holdActive goes to
     * DeviceUtils.shouldControlRinger and also forces the ring stream.
     */
    public static boolean isDoubleClickPending;

    /**
     * Volatile holder for a runnable handed over through setPendingRunnable and read back with
     * getPendingRunnable; nothing shown here runs it.
     */
    public static volatile Runnable pendingRunnable;
    public static volatile boolean longPressActive;
    public static volatile boolean keyHandled;

    public static volatile long lastKeyTime;
    public static volatile boolean screenOffActive;

    public static Sensor proximitySensor;

    public static boolean backAfterSearch;

    public static boolean closeSystemDialogs;

    /**
     * With root, makes simulateHeadsetHook use the shell input command even below the SDK level
     * that otherwise forces it.
     */
    public static boolean altInput = false;
    public static boolean useScanCode;
    /**
     * Either this flag or altLauncher sends a home long press whose action is the default one to
     * openGoogleApp rather than to the configured gesture.
     */
    public static boolean altHome = false;
    public static boolean volBypass;
    public static boolean stayInApp;
    public static boolean swipeActive;
    public static boolean keepScreenOn;

    /**
     * Key code and wall-clock time of the last key sent through the input-method path; the pair
     * (-1, -1) means none has been sent yet.
     */
    public static Pair lastVolumeEvent = new Pair<>(-1, -1L);
    public volatile int pendingKeyCode;
    public long downTime;
    /**
     * Fixed at 1 for every instance, since it is final and assigned only in the constructor.
     */
    public final int defaultMode;
    public final Runnable buttonSoundTask;
    public final Runnable soundTask;
    public final Runnable dismissTask;

    /**
     * Posted on handler with pref_doubletap_delay when a single tap must wait to see whether a
     * double tap follows; it is removed when a double tap is detected.
     */
    public final Runnable singleTapRunnable;
    public final ViewAction binderReceivedListener;
    public final VoidAction binderDeadListener;
    /**
     * Time in milliseconds used for the 250 ms double-tap window in the keyboard bypass logic.
     */
    public static long lastActionTime;

    public static boolean isPowerMenuShown;

    /**
     * Volatile so that writes from other threads are seen; adjustVolume sets it to true on every
     * call.
     */
    public static volatile boolean headsetConnected;
    /**
     * Written from the event thread and marked volatile so other threads see the latest value. Set
     * true while the current app or context is excluded.
     */
    public static volatile boolean suspended;
    /**
     * Filled by loadVolumeHiddenLabels with label text, not package names; it stays null until
     * that method runs.
     */
    public static HashSet blockedApps;

    public static volatile boolean isWakeLocked;
    /**
     * While true, key codes outside the listed literals are replaced by the hardware scan code at
     * the top of onKeyEvent.
     */
    public static boolean assistActive;

    public static ButtonReceiver buttonReceiver;

    public static boolean headsetOn;
    public static boolean headsetOff;
    /**
     * True while a launcher window is in front. It overrides activeListeners, so an excluded
     * package does not stay excluded behind the launcher.
     */
    public static boolean cameraFallback;

    public static volatile boolean isDoubleClick;

    /**
     * Raised by adjustVolumeAndKey after it sends a key and sets the volume; nothing shown here
     * lowers it again.
     */
    public static volatile boolean volumeKeyPending;

    /**
     * Handler on which scheduleLongPress posts homeResetTask and from which cancelLongPress
     * removes it; it is not assigned in the shown code, and while it is null both methods swallow
     * the resulting exception.
     */
    public static Handler mainHandler2;

    /**
     * True from scheduleLongPress until homeResetTask or cancelLongPress clears it, so at most
     * 1500 ms after the last schedule.
     */
    public static volatile boolean held;

    public static boolean holdActive;

    public static boolean screenOnFlag;

    public static boolean repeatKeyEnabled;
    /**
     * Default input method saved before switching to the app's own one; it stays empty until
     * sendKeyViaInputMethod first sees a different method.
     */
    public static String previousInputMethod = "";
    /**
     * Both counters take the mapped key code before the suspended check, so they hold the latest
     * code even while suspended.
     */
    public volatile int pressCount2;

    public boolean isBackPending;

    public boolean dragging;

    public Runnable delayedTask;
    public Runnable resetTask;
    public Runnable repeatTask;
    public static int counter = 0;
    /**
     * Raw HashSet of phrase strings; it is null until initVolumePhrases runs and is replaced
     * wholesale by each later call.
     */
    public static HashSet volumeControlPhrases;
    public static boolean samsungButtons;
    public static boolean altRingVolume;
    /**
     * Cleared at the start of each processed line. Set only when an up action follows the previous
     * up within pref_doubletap_delay.
     */
    public volatile boolean doubleTapFlag = false;
    /**
     * Time in milliseconds of the previous up action. It starts at 0, so the first up compares a
     * very large difference against the delay and never counts as a double tap.
     */
    public long lastEventTime2;
    public static boolean altLauncher;
    /**
     * Opens recents on a home long press with the default action, but only when neither altHome
     * nor altLauncher is set.
     */
    public static boolean recentsOnHomeLongPress;
    /**
     * When set on SDK 24 and up, returnToPreviousApp skips the recents switch and relaunches
     * lastActivityName through its launch intent instead.
     */
    public static boolean disableRecentsSwitch;
    /**
     * When true, handleModeIntent drops every intent, even one with a "mode" extra.
     */
    public static boolean ignoreModeIntents;
    // Device compatibility flags, set by manufacturer and model
    public static boolean flashlightEnabled;
    /**
     * Two-release latch for the home key while pref_homescreen_off and cameraFallback are on. The
     * first release sets it, the second runs pressPower() and clears it, and a detected double tap
     * also clears it.
     */
    public volatile boolean homePending = false;
    public static boolean isSystemUi;
    /**
     * Combined with pref_alt_blackberry and pref_bb_keyboard_bypass to decide whether assigned
     * keys are consumed or passed at the down, at a long-press release and at a double tap.
     */
    public static boolean blackBerryBypass;
    public boolean accessibilityReady;
    public Handler serviceHandler;
    /**
     * While true, keys in allowedPackages are passed through before any of their configured
     * handling runs.
     */
    public static boolean passCustomKeys;
    public static boolean gestureEnabled;
    public static String lastActionName = "";
    public int displayId;
    public static boolean shellKeyInput;
    public static HashSet appList;

    /*
     * Handles hardware-button remapping inside an accessibility service. The constructor only builds
     * the Runnables, receiver and listeners that the service uses later, so every final field is set
     * before any press or broadcast arrives. Button presses go to posted Runnables that read the
     * chosen action from PrefUtils. When the stored action holds the DEFAULT action, they fall back to
     * the system behaviour: recents, back, home or a volume step. The broadcast receiver re-reads
     * preferences on each settings change and starts or stops the screen-off server, the Shizuku user
     * service and the proximity sensor. Static fields hold state shared across the process, while
     * instance fields belong to the running service object.
     */

    /**
     * Builds every callback object up front so the final fields are complete before the system
     * calls any lifecycle method. Nothing is registered or started here.
     */
    public HomeButtonService() {
        defaultMode = 1;
        handler = new Handler();
        // Plays the click only while "pref_button_sound" is on. Any exception from
        // getMediaPlayer() or start() is swallowed, so a sound failure never interrupts button
        // handling.
        buttonSoundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (PrefUtils.getBoolean("pref_button_sound")) {
                        getMediaPlayer().start();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        // Unlike buttonSoundTask, this plays without checking any preference. Failures are
        // swallowed in the same way.
        soundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    getMediaPlayer().start();
                } catch (Exception ignored) {
                }
            }
        };
        clickCount = 0;
        // Wraps dismissPending in one fixed object, so the same instance can be posted and later
        // removed.
        dismissTask = () -> dismissPending();
        singleTapRunnable = new Runnable() {
            @Override
            public void run() {
                // The lockscreen flag is set for the whole dispatch. Both the normal path and the
                // catch call releaseKey and then setLockscreenActive(false), so the key is
                // released and the flag cleared even if an action throws.
                setLockscreenActive(true);
                try {

                    // The value from getClickCount is compared with key codes, so it picks which
                    // button's single-tap preference is read. For example, KEYCODE_BACK with
                    // "pref_back_single_tap" holding the DEFAULT action runs GLOBAL_ACTION_BACK. A
                    // value matching no branch only reaches releaseKey.
                    int i = getClickCount(HomeButtonService.this);
                    // If the service reference was cleared, the cast call through
                    // getServiceReference().get() throws. The catch below still releases the key
                    // in that case.
                    if (i == KeyEvent.KEYCODE_APP_SWITCH) {
                        if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) getServiceReference().get()).performGlobalAction(GLOBAL_ACTION_RECENTS);
                        }
                    } else if (i == KeyEvent.KEYCODE_MENU) {
                        // APP_SWITCH and MENU both read "pref_recents_single_tap", so one
                        // preference governs both keys. It opens recents for one key and calls
                        // handleMenuKey for the other.
                        if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            pressMenu();
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_UP) {
                        // Matching uses contains, so any stored string that includes the DEFAULT
                        // action selects the built-in volume step. true steps the volume up and
                        // false steps it down.
                        if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            adjustVolume(true);
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            adjustVolume(false);
                        }
                    } else if (i == KeyEvent.KEYCODE_BACK) {
                        if (PrefUtils.getString("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            ((HomeButtonService) getServiceReference().get()).performGlobalAction(GLOBAL_ACTION_BACK);
                        }
                    } else if (i == KeyEvent.KEYCODE_HOME) {
                        if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            // goHome runs only when "pref_home_single_tap" holds the DEFAULT
                            // action. A custom action leaves only the key release below.
                            goHome();
                        }
                    }

                    // Calls getClickCount again instead of reusing i, so releaseKey receives
                    // whatever that method returns at this moment.
                    releaseKey(HomeButtonService.this, getClickCount(HomeButtonService.this));
                    setLockscreenActive(false);

                } catch (Exception ignored) {
                    releaseKey(HomeButtonService.this, getClickCount(HomeButtonService.this));
                    setLockscreenActive(false);
                }

            }

        };
        //code for volume key long-press
        longPressRunnable = new Runnable() {

            // Each pass first disables the screen timeout and may wake the screen. It then picks a
            // branch by the key code from getTouchCount and the volume long-press preferences.
            @Override
            public void run() {
                try {

                    // Runs on every pass, and nothing in this Runnable turns it back off.
                    setScreenTimeoutDisabled(true);
                    // When isEnabled() is false and "pref_screenon" is set, the screen is woken
                    // before any branch acts.
                    if (!isEnabled() && PrefUtils.getBoolean("pref_screenon")) {
                        invokeB3(HomeButtonService.this);
                    }
                    // Only the two volume key codes have branches. Any other value skips them and
                    // goes straight to handleLongPress at the end.
                    int i = getPressCount(HomeButtonService.this);
                    if (i == KeyEvent.KEYCODE_VOLUME_UP) {
                        // Scroll mode applies when the single tap is set to scroll up and the long
                        // press is left at DEFAULT. It scrolls, then reposts getTimeoutRunnable
                        // after 90 ms with no hold-count limit, unlike the 60 ms branches below.
                        // This branch and the media branch have no return, so execution goes on to
                        // handleLongPress.
                        if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP") && PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollUp();
                            try {
                                getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 90L);
                            } catch (Exception ignored) {
                            }
                        } else if (!isEnabled() && invokeIsMusicPlaying(HomeButtonService.this) && PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && PrefUtils.getBoolean("pref_volup_enabled")) {
                            // Sets STREAM_MUSIC to its current level minus one and shows the
                            // volume UI. For example, a level of 7 becomes 6. The level is read
                            // and written through two separate getAudioManager calls.
                            getAudioService((Context) getServiceReference().get()).setStreamVolume(AudioManager.STREAM_MUSIC, getAudioService((Context) getServiceReference().get()).getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
                        } else if (PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT") || !PrefUtils.getBoolean("pref_volup_enabled")) {
                            adjustVolume(true);
                            // Repeats are capped by getStateCode. With a state code of 3, the hold
                            // count goes 0, 1, 2, 3; the pass that finds 3 steps the volume but
                            // posts nothing more. The count is raised only after the post is
                            // attempted, and it is raised even if the post throws.
                            if (getKeyHoldCount() < getMaxVolume()) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            // This return skips handleLongPress, so a custom long-press action is
                            // never run from this branch.
                            return;
                        } else if (isServiceRunning()) {
                            // Reached when a custom long-press action is set but
                            // isServiceRunning() is true. It then gives the same stepping as the
                            // DEFAULT branch.
                            adjustVolume(true);
                            if (getKeyHoldCount() < getMaxVolume()) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            return;
                        }
                    } else if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // Mirrors the volume-up scroll branch: it scrolls down and reposts after
                        // 90 ms with no count limit.
                        if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN") && PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            scrollDown();
                            try {
                                getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 90L);
                            } catch (Exception ignored) {
                            }
                        } else if (!isEnabled() && invokeIsMusicPlaying(HomeButtonService.this) && PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.MEDIA_CONTROL") && PrefUtils.getBoolean("pref_voldown_enabled")) {
                            // Raises the music level by one, for example from 7 to 8. It applies
                            // only with the screen state off, music playing and the MEDIA_CONTROL
                            // long press chosen.
                            getAudioService((Context) getServiceReference().get()).setStreamVolume(AudioManager.STREAM_MUSIC, getAudioService((Context) getServiceReference().get()).getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
                        } else if (PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT") || !PrefUtils.getBoolean("pref_voldown_enabled")) {
                            adjustVolume(false);

                            if (getKeyHoldCount() < getMaxVolume()) {

                                // Before a repeat is scheduled, the Runnable stops when the ringer
                                // is silent or vibrate and either the SDK is below P (API 28) or
                                // isDismissOnLock is false while isKeyRepeatEnabled is true. The
                                // single adjustVolume above has already run, and returning here
                                // leaves the hold count unchanged.
                                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (!isDismissOnLock() && isKeyRepeatEnabled())) && (getAudioManager(HomeButtonService.this).getRingerMode() == AudioManager.RINGER_MODE_SILENT || getAudioManager(HomeButtonService.this).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                                    return;
                                }
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);

                            }
                            return;
                        } else if (isServiceRunning()) {
                            adjustVolume(false);

                            // This fallback always checks the ringer mode, whatever the SDK or
                            // repeat settings. The check shares one condition with the hold limit,
                            // so silent or vibrate mode ends repeats after the first step.
                            if (getKeyHoldCount() < getMaxVolume() && getAudioManager(HomeButtonService.this).getRingerMode() != AudioManager.RINGER_MODE_SILENT && getAudioManager(HomeButtonService.this).getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                                try {
                                    getCallbackHandler(HomeButtonService.this).postDelayed(getTimeoutRunnable(HomeButtonService.this), 60L);
                                } catch (Exception ignored) {
                                }
                                setKeyHoldCount(getKeyHoldCount() + 1);
                            }
                            return;
                        }
                    }
                    // Calls getTouchCount again for the key passed on. The surrounding catch
                    // discards any exception from the whole body, so a failed long press is
                    // dropped silently.
                    handleLongPress(getPressCount(HomeButtonService.this));
                } catch (Exception ignored) {
                }
            }

        };
        // Dispatches on the intent action string. Every branch reads PrefUtils at the time the
        // broadcast arrives, so it acts on the settings stored at that moment rather than on
        // cached copies.
        screenReceiver = new BroadcastReceiver() {
            // Runs once, three seconds after a restart request. The first test starts the
            // screen-off service; because && binds tighter than ||, "pref_wg_enabled" alone is
            // enough. The second test can also call applyAssistServices in the same pass.
            private void reapplyScreenoff() {
                try {
                    if (PrefUtils.getBoolean("pref_screenoff") && PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_wg_enabled")
                            || PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff")
                            || PrefUtils.getBoolean("pref_bixby_enabled") && PrefUtils.getBoolean("pref_root")
                            || PrefUtils.getBoolean("pref_assist_enabled") && PrefUtils.getBoolean("pref_root")
                            || !PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        setupKeyEventDaemon();
                    }
                    if (PrefUtils.getBoolean("pref_bixby_enabled") && !PrefUtils.getBoolean("pref_root")
                            || PrefUtils.getBoolean("pref_assist_enabled") && !PrefUtils.getBoolean("pref_root") || PrefUtils.getBoolean("pref_edge_enabled")
                            || PrefUtils.getBoolean("pref_motion_enabled")) {
                        reapplyRootMode();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an action is ignored. Checking first keeps action.equals
                // from throwing on null.
                if (intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();

                // Expects an "action" extra naming an ActionHandler constant. An unknown or
                // missing name makes valueOf throw, and the catch discards that, so the key map
                // stays unchanged.
                if (action.equals("homebutton.intent.action.ACTION_CHANGED") && intent.hasExtra("action")) {
                    String actionName = intent.getStringExtra("action");
                    try {
                        ActionHandler action2 = ActionHandler.valueOf(actionName);
                        if (action2 != null) {
                            // getStringExtra returns null when "intentUri" is absent. The value
                            // goes to parseIntent as-is, and its result replaces any earlier
                            // mapping for that action.
                            final String uri = intent.getStringExtra("intentUri");
                            if (action.equals("homebutton.intent.action.ACTION_CHANGED")) {
                                //Button action changed
                                getKeyMap(HomeButtonService.this).put(action2, invokeParseIntentUri(HomeButtonService.this, uri));
                            }
                        }
                    } catch (Exception e) {
                    }

                } else if (action.equals("homebutton.intent.action.SETTINGS_CHANGED")) {
                    // Reloads the cached flags from preferences. Each string set is copied into a
                    // new HashSet, so the static fields never share the set object PrefUtils
                    // returned; a null set would make the HashSet constructor throw here.
                    setHomescreenOff(HomeButtonService.this, PrefUtils.getBoolean("pref_homescreen_off"));
                    Set<String> excludedPackages = PrefUtils.getStringSet("pref_apps_bypass");
                    setBackIgnoreApps(new HashSet<>(excludedPackages));
                    setAltInput(PrefUtils.getBoolean("pref_alt_input"));
                    setUseScanCode(PrefUtils.getBoolean("pref_usescancode"));
                    setUseAltMethod(PrefUtils.getBoolean("pref_alt_buttonmethod"));
                    setPowerMenuActive(PrefUtils.getBoolean("pref_alt_home"));
                    setVolBypass(PrefUtils.getBoolean("pref_vol_bypass_enabled"));
                    Set<String> allowed = PrefUtils.getStringSet("pref_custom_buttons");
                    setAllowedPackages(new HashSet<>(allowed));

                } else if (action.equals("noroot_server_disabled")) {
                    //noroot service disabled
                    DeviceUtils.stopServer();

                } else if (action.equals("BM_ACTION_SHIZUKU_START")) {

                    try {
                        // Proceeds only when PrivilegedApi.checkSelfPermission returns 0, and only
                        // binds on Android 11 (R, API 30) or later. Below that, the broadcast does
                        // nothing.
                        if (ActionCallbacks.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                invokeBindShizukuService(HomeButtonService.this);
                                initInputManager();
                            }
                        }

                    } catch (Exception ignored) {
                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_STOP")) {
                    try {

                        // Kills keyeventd before stopping the server and unbinding. If exec2
                        // throws, including when getShizukuService yields null, the remaining
                        // steps are skipped without notice.
                        getShizukuManager(HomeButtonService.this).exec2("killall keyeventd");
                        DeviceUtils.stopServer();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            refreshAppState();
                        }
                    } catch (Exception ignored) {
                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_LOGS_PERM")) {

                    try {
                        // Runs pm grant through the Shizuku service and shows a toast only after
                        // exec2 returns. On failure the stack trace is printed and no toast
                        // appears.
                        getShizukuManager(HomeButtonService.this).exec2("pm grant flar2.homebutton android.permission.READ_LOGS");
                        showToast(getString(R.string.permission_granted));

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else if (action.equals("BM_ACTION_SHIZUKU_SETTINGS_PERM")) {

                    try {
                        getShizukuManager(HomeButtonService.this).exec2("pm grant flar2.homebutton android.permission.WRITE_SECURE_SETTINGS");
                        showToast(getString(R.string.permission_granted));

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                } else if (action.equals("BM_ACTION_SHIZUKU_STOP_KEYEVENT")) {
                    // The order is the reverse of BM_ACTION_SHIZUKU_STOP: the server is stopped
                    // first, so it stops even when the exec2 call that follows throws.
                    try {
                        //noroot has been disabled
                        DeviceUtils.stopServer();
                        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancel(123);
                        getShizukuManager(HomeButtonService.this).exec2("killall keyeventd");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("bb_keyboard_changed")) {
                    // Clears the swipe flag when the keyboard changes, so any swipe in progress is
                    // no longer treated as active.
                    setSwipeActive(false);
                } else if (action.equals("fp_changed")) {
                    // Re-reads the fingerprint gesture setting through updateFingerprintGestures.
                    // Support is checked separately in the "fp_supported" branch.
                    invokeConfigureFingerprintGestures(HomeButtonService.this);

                } else if (action.equals("fp_supported")) {
                    invokeInitFingerprintSupport(HomeButtonService.this);

                } else if (action.equals("screenoffChanged")) {
                    // The root path restarts the screen-off server by stopping it before starting
                    // it, so two servers never run at once. It does this when screen-off or the
                    // dedicated-key feature is on; otherwise it tries the wake-gesture and
                    // assist-key checks, and stops the server if none applies.
                    if (PrefUtils.getBoolean("pref_root")) {
                        if (PrefUtils.getBoolean("pref_screenoff") || ((DeviceUtils.hasBixbyKey() && PrefUtils.getBoolean("pref_bixby_enabled")))) {
                            stopGestureServerAsync();
                            setupKeyEventDaemon();
                        } else {
                            boolean screenoffRoot = PrefUtils.getBoolean("pref_root");
                            boolean result = false;
                            if (screenoffRoot) {
                                try {
                                    // fileExists may throw NullPointerException. That is caught,
                                    // leaving result false, so the flow falls to the assist-key
                                    // check.
                                    result = DeviceUtils.fileExists("/sys/android_touch/wake_gestures", screenoffRoot);
                                } catch (NullPointerException ignored) {
                                }
                                if (result && PrefUtils.getBoolean("pref_wg_enabled")) {
                                    stopGestureServerAsync();
                                    setupKeyEventDaemon();
                                } else if ((DeviceUtils.hasAssistKey() && PrefUtils.getBoolean("pref_assist_enabled"))) {
                                    stopGestureServerAsync();
                                    setupKeyEventDaemon();
                                } else {
                                    DeviceUtils.stopServer();
                                }
                            } else if ((DeviceUtils.hasAssistKey() && PrefUtils.getBoolean("pref_assist_enabled"))) {
                                stopGestureServerAsync();
                                setupKeyEventDaemon();
                            } else {
                                DeviceUtils.stopServer();
                            }
                        }
                        // On edge-sensor devices with edge or motion enabled, applyAssistServices
                        // runs and the branch returns. Otherwise stopScreenOffServer runs here,
                        // after any restart made earlier in this same pass.
                        if (DeviceUtils.hasEdgeSensor()) {
                            if (PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) {
                                reapplyRootMode();
                                return;
                            }
                            stopGestureServerAsync();
                        }
                        return;
                    } else if (PrefUtils.getBoolean("pref_root")) {

                        return;
                    }
                    // The non-root path starts the screen-off service for Shizuku screen-off or
                    // no-root screen-off. Otherwise it sends BM_ACTION_SHIZUKU_STOP_KEYEVENT,
                    // which this receiver handles by stopping the server and killing keyeventd.
                    if (PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        setupKeyEventDaemon();
                    } else {
                        LocalBroadcastManager b = LocalBroadcastManager.getInstance(context.getApplicationContext());
                        Intent keyeventIntent = new Intent("BM_ACTION_SHIZUKU_STOP_KEYEVENT");
                        b.sendBroadcast(keyeventIntent);
                        DeviceUtils.stopServer();
                    }
                    // A feature that needs the server but finds isServerRunning false is switched
                    // off in preferences, and "screenoffNoServerMsg" is broadcast. For example,
                    // with the feature enabled and no server, the preference becomes false, the
                    // message goes out and the server is stopped.
                    if (DeviceUtils.hasBixbyKey()) {
                        if ((PrefUtils.getBoolean("pref_bixby_enabled") && !hasReadLogsPermission(context))) {
                            PrefUtils.putBoolean("pref_bixby_enabled", false);
                            LocalBroadcastManager b = LocalBroadcastManager.getInstance(context);
                            Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                            b.sendBroadcast(screenoffIntent);
                            stopGestureServerAsync();

                        } else if ((PrefUtils.getBoolean("pref_bixby_enabled") && hasReadLogsPermission(context))) {
                            reapplyRootMode();
                        } else {
                            stopGestureServerAsync();
                        }
                    }
                    // For edge and motion together, both preferences are cleared only if at least
                    // one was on and the server is not running. In every non-running case the
                    // server is then stopped.
                    if (DeviceUtils.hasEdgeSensor()) {
                        if ((PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) && hasReadLogsPermission(context)) {
                            reapplyRootMode();
                        } else {
                            if ((PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) && !hasReadLogsPermission(context)) {
                                PrefUtils.putBoolean("pref_edge_enabled", false);
                                PrefUtils.putBoolean("pref_motion_enabled", false);
                                LocalBroadcastManager b = LocalBroadcastManager.getInstance(context);
                                Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                                b.sendBroadcast(screenoffIntent);
                            }
                            stopGestureServerAsync();
                        }
                    }
                    if (DeviceUtils.hasAssistKey()) {
                        if (PrefUtils.getBoolean("pref_assist_enabled") && hasReadLogsPermission(context)) {
                            reapplyRootMode();
                            // Only the assist-key block returns early. The earlier blocks fall
                            // through, so one broadcast can run several of these checks.
                            return;
                        } else if ((PrefUtils.getBoolean("pref_assist_enabled") && !hasReadLogsPermission(context))) {
                            PrefUtils.putBoolean("pref_assist_enabled", false);

                            LocalBroadcastManager b = LocalBroadcastManager.getInstance(context);
                            Intent screenoffIntent = new Intent("screenoffNoServerMsg");
                            b.sendBroadcast(screenoffIntent);
                        }
                        stopGestureServerAsync();
                    }

                } else if (action.equals("homebutton.intent.action.SCREENOFF_RESTART")) {
                    // Waits 3000 ms on a new Handler bound to the thread receiving the broadcast,
                    // then calls reapplyScreenoff.
                    new Handler().postDelayed(() -> reapplyScreenoff(), 3000L);

                } else if (action.equals("screenoff_lp_changed")) {
                    // Turning the preference on starts the key controller. Turning it off stops
                    // the controller only on Android 8 (O) or later and only when
                    // hasVolumeKeyPermission is true.
                    if (PrefUtils.getBoolean("pref_screenoff_lp")) {
                        initScreenOffListener(context);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (HomeButtonService.hasVolumeKeyPermission((Context) getServiceReference().get())) {
                                HomeButtonService.getFeatureState().stop();
                            }
                        }
                    }

                } else if (action.equals("bixby_accessibility_changed")) {
                    // Follows the current "pref_bixby_accessibility" value each time, enabling or
                    // disabling that handling.
                    if (PrefUtils.getBoolean("pref_bixby_accessibility")) {

                        stopKeyEventsForBixby();
                    } else {

                        disableBixbyAccessibility();
                    }

                } else if (action.equals("homebutton.intent.action.RESTART")) {
                    // Restart sequence: build the activity Intent, arm an alarm and exit the
                    // process. The alarm is what launches the activity again after the process is
                    // gone.
                    Intent i;
                    try {
                        i = new Intent(context, MainActivity.class);
                    } catch (Exception e) {
                        try {
                            // This fallback is used only if the plain Intent constructor throws.
                            // It builds a component from the package name plus "a.c" for one
                            // manufacturer on N and N_MR1, and otherwise retries the plain Intent;
                            // if that fails, the restart is abandoned.
                            if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                i = new Intent();
                                String packageName = getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                                String desiredClassName = MainActivity.class.getPackage().getName() + "a.c";
                                i.setComponent(new ComponentName(packageName, desiredClassName));
                            } else {
                                i = new Intent(context, MainActivity.class);
                            }
                        } catch (Exception ex) {
                            return;
                        }
                    }

                    try {
                        // A random request code and FLAG_CANCEL_CURRENT keep an earlier
                        // PendingIntent from being reused. FLAG_IMMUTABLE is required for
                        // PendingIntents on Android 12 and later.
                        PendingIntent pendingIntent = PendingIntent.getActivity
                                (context, UUID.randomUUID().hashCode(), i,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                                | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // A one-shot RTC alarm fires 500 ms ahead. System.exit runs only if
                        // creating the PendingIntent and setting the alarm both succeeded, so any
                        // failure leaves the process running.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, pendingIntent);
                        System.exit(0);
                    } catch (Exception ignored) {
                    }

                } else if (action.equals("notification_changed")) {
                    boolean result = PrefUtils.getBoolean("pref_show_notification");
                    // Passes the current "pref_show_notification" value to updateNotification, so
                    // it can be shown or removed.
                    updateSnoozeNotification(context, result);
                } else if (action.equals("pocket_detection_changed")) {
                    // Enabling looks up the proximity sensor and registers the service at
                    // SENSOR_DELAY_FASTEST. Disabling unregisters only when both the manager and
                    // the sensor are set, then clears both, so a later enable starts from a fresh
                    // lookup.
                    if (PrefUtils.getBoolean("pref_pocket_detection")) {
                        setSensorManager((SensorManager) HomeButtonService.this.getSystemService(Context.SENSOR_SERVICE));
                        setProximitySensor(getSensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY));
                        getSensorManager().registerListener((SensorEventListener) getServiceReference().get(), getProximitySensor(), SensorManager.SENSOR_DELAY_FASTEST);
                    } else {
                        if (getSensorManager() != null && getProximitySensor() != null) {
                            getSensorManager().unregisterListener((SensorEventListener) getServiceReference().get());
                        }
                        setSensorManager((SensorManager) null);
                        setProximitySensor((Sensor) null);
                    }

                } else if (action.equals("stay_in_app_changed")) {
                    // Reads the "edge_stay_in_app" key, which has no "pref_" prefix, unlike the
                    // other keys here.
                    setStayInApp(PrefUtils.getBoolean("edge_stay_in_app"));
                }
            }
        };
        keyListener = new KeyControllerListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {
                // Only system-generated or long-press key events are handled
                int flags = event.getFlags();
                // The test is equality, not a bit test. An event carrying both FLAG_FROM_SYSTEM
                // and FLAG_LONG_PRESS, or any extra flag, equals neither value and is dropped.
                if (flags != KeyEvent.FLAG_FROM_SYSTEM && flags != KeyEvent.FLAG_LONG_PRESS) {
                    return;
                }
                // Acts only when screen-off long press is on, isServiceRunning and isEnabled are
                // both false, temporary disable and no-root screen-off are off, and the action is
                // a key down. repeatCount of 0 or 1 admits the first press and the first repeat.
                if (PrefUtils.getBoolean("pref_screenoff_lp") && !isServiceRunning() && !PrefUtils.getBoolean("pref_temp_disable") && !isEnabled()
                        && !PrefUtils.getBoolean("pref_screenoff_noroot") && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 1) {
                    int keyCode = event.getKeyCode();
                    // If the key is not VOLUME_UP, the condition holds only for VOLUME_DOWN with
                    // its feature enabled and a non-DEFAULT long press. VOLUME_UP checks its own
                    // pair of preferences. A DEFAULT long press therefore never reaches
                    // handleLongPress from here.
                    if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
                            ? keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && PrefUtils.getBoolean("pref_voldown_enabled")
                            && !PrefUtils.getString("pref_voldown_long_press").contains("homebutton.intent.action.DEFAULT")
                            : PrefUtils.getBoolean("pref_volup_enabled")
                            && !PrefUtils.getString("pref_volup_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        handleLongPress(keyCode);
                    }
                }
            }
        };
        // Method-reference lambdas stored in final fields, so the same listener objects can be
        // added and later removed.
        binderReceivedListener = () -> onBinderReceived();
        binderDeadListener = () -> onBinderDead();
        shizukuConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                className.getClassName();
                // Only a live binder, where pingBinder returns true, is wrapped by asInterface and
                // stored. A dead or null binder leaves the stored service as it was.
                if (service != null && service.pingBinder()) {
                    setShizukuManager(HomeButtonService.this, IShizukuAidlInterface.ShizukuAidlStub.asInterface(service));
                    try {
                        if (PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff")) {
                            // Starts screen-off 800 ms after connecting, on a Handler bound to the
                            // thread that delivers onServiceConnected.
                            new Handler().postDelayed(this::startScreenOff, 800L);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    className.toString();
                }
            }

            // Does nothing on disconnect, so the stored Shizuku interface stays set after the
            // connection drops.
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

            private void startScreenOff() {
                setupKeyEventDaemon();
            }
        };
        // Names ShizukuProcessService in this package as the user-service component. Every option
        // is filled in before the object is stored in the final field, so the field never holds a
        // partly set-up object.
        ConnectionCallback serviceArgs = new ConnectionCallback(new ComponentName("flar2.homebutton", ShizukuProcessService.class.getName()));
        serviceArgs.daemon = false;
        serviceArgs.tag = "service";
        serviceArgs.debug = false;
        serviceArgs.version = 335;
        callbackListener = serviceArgs;
    }

    /*
     * Accessibility service base that remaps hardware buttons. Its static helpers reach the running
     * service through a weak reference to send keys, vibrate, show toasts and post or cancel ongoing
     * notifications. Keys go out either as media key events through AudioManager or by switching the
     * default input method to the app's own one. Much of the state is static and shared, including the
     * foreground package, hold and double-click flags, timestamps and the saved input method, and it
     * is written through plain setters and read back by getters. Long presses are tracked by a held
     * flag that scheduleLongPress sets and a delayed reset task on mainHandler2 clears. Instance work
     * is reached through static invoke helpers that forward to the given service.
     */

    /**
     * Reports repeatKeyEnabled, the flag that setSwipeActive writes.
     */
    public static boolean isKeyRepeatEnabled() {
        return repeatKeyEnabled;
    }

    /**
     * Removes any pending homeResetTask and clears held; held is also cleared in the catch, so a
     * null mainHandler2 still ends with held false.
     */
    public static void cancelLongPress() {
        try {
            mainHandler2.removeCallbacks(homeResetTask);
            held = false;
        } catch (Exception e){
            held = false;
        }
    }
    public static void setCurrentPackage(String pn) {
        currentPackage = pn;
    }
    /**
     * Asks usage stats for the most recently used package and caches it in currentPackage. On API
     * level 21 or lower, without usage access, or with no stats, it returns the cached value
     * unchanged, which may be null.
     */
    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Intent[] intentArr = DeviceUtils.intents;
            if (Build.VERSION.SDK_INT >= 21) {
                boolean usageAccessGranted;
                try {
                    // Usage access is read from the get_usage_stats app op for this app's own uid;
                    // any failure during the lookup counts as not granted.
                    ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) context.getApplicationContext().getSystemService("appops");
                    usageAccessGranted = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
                } catch (Exception ignored) {
                    usageAccessGranted = false;
                }
                if (usageAccessGranted) {
                    long currentTimeMillis = System.currentTimeMillis();
                    UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
                    // The window covers the last 1000 * 1000 = 1,000,000 ms, about 16.7 minutes,
                    // of daily buckets.
                    List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 1000 * 1000, currentTimeMillis);
                    if (usageStatsList != null && usageStatsList.size() > 0) {
                        // Keyed by last-used time so that lastKey gives the newest entry; entries
                        // with equal times overwrite each other, and the later one in the list
                        // wins.
                        TreeMap<Long, UsageStats> treeMap = new TreeMap<Long, UsageStats>();
                        for (UsageStats usageStats : usageStatsList) {
                            treeMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        if (!treeMap.isEmpty()) {
                            // Example: stats for A used at 1000 and B used at 2000 leave 2000 as
                            // lastKey, so B becomes currentPackage.
                            currentPackage = treeMap.get(treeMap.lastKey()).getPackageName();
                        }
                    }
                }
            }
        }
        return currentPackage;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isVolumeKeyPending() {
        return volumeKeyPending;
    }

    /**
     * True only when a package with the fixed id is installed; the lookup throwing
     * NameNotFoundException is the not-installed case.
     */
    public static boolean isSamsungButtonsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("flar2.samsungbuttons", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Both toast helpers use the service from serviceRef as context and must be called on a thread
     * with a looper; showToastOnMainThread provides that for callers on other threads.
     */
    public static void showToast(String message) {
        Toast.makeText(serviceRef.get(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessage(String message) {
        Toast.makeText(serviceRef.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exposes the instance's longPressHandler to callers outside the service.
     */
    public static Handler getCallbackHandler(HomeButtonService service) {
        return service.longPressHandler;
    }

    /**
     * Injects a synchronous down-and-up key with Instrumentation, which may not run on the main
     * thread, so the caller starts a new thread for it. If injection throws, the fallback makes
     * the app's own input method the default, as the path for other foreground apps does.
     */
    public static void sendKeyAndRestoreIme(int originalKeyCode, ContentResolver contentResolver) {
        try {
            new Instrumentation().sendKeyDownUpSync(originalKeyCode);
        } catch (Exception e) {
            Settings.Secure.putString(contentResolver, "default_input_method", "flar2.homebutton/.utils.BMIME");
        }
    }

    /**
     * A fresh handler on the main looper lets any thread ask for a toast; the toast is shown
     * later, on the main thread.
     */
    public static void showToastOnMainThread(String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            showToastMessage(message);
        });
    }

    /**
     * Posts notification id 92 for the keep-screen-on state, or cancels it when on is false.
     * Tapping it sends the BM_ACTION_KEEP_SCREEN_ON_DISABLE broadcast. Every exception is
     * swallowed, including a missing notification service.
     */
    public static void updateKeepScreenNotification(Context context, boolean on) {
        int path = flar2.homebutton.R.string.keep_screen_on;
        String nid = "BM_NOTIF_ID_SERVICE_HIGH";
        String nname = "BM_NOTIF_SERVICE_HIGH";

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (on) {
                // Channels exist only from Android O; this high channel id is the same one
                // updateSnoozeNotification uses when priority is preferred.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(nid, nname, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, nname);
                notification.setChannelId(nid);
                notification.setSmallIcon(flar2.homebutton.R.drawable.ic_bm_notif);
                notification.setOngoing(true);
                notification.setAutoCancel(false);
                notification.setPriority(Notification.PRIORITY_HIGH);
                notification.setColor(context.getResources().getColor(flar2.homebutton.R.color.colorAccent));
                notification.setShowWhen(false);

                // The layout depends on the version: below N the message goes into the content
                // text under the app name, from O it is split into title and text, and on N and
                // N_MR1 the whole message becomes the title.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notification.setContentText(context.getString(path) + " - " + context.getString(flar2.homebutton.R.string.tap_to_disable));
                    notification.setContentTitle(context.getString(flar2.homebutton.R.string.app_name));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification.setContentTitle(context.getString(path));
                    notification.setContentText(context.getString(flar2.homebutton.R.string.tap_to_disable));
                } else {
                    notification.setContentTitle(context.getString(path) + " - " + context.getString(flar2.homebutton.R.string.tap_to_disable));
                }

                // Request code 0 with FLAG_UPDATE_CURRENT makes a repost reuse and update the same
                // pending intent instead of adding another; FLAG_IMMUTABLE keeps the sent intent
                // from being filled in by others.
                PendingIntent pendingIntentDisable = PendingIntent.getBroadcast(context, 0, new Intent("BM_ACTION_KEEP_SCREEN_ON_DISABLE"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                notification.setContentIntent(pendingIntentDisable);

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(92, notification.build());

            } else {
                // Cancelling an id that is not showing does nothing, so repeated calls with false
                // are harmless.
                notificationManager.cancel(92);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts or cancels notification id 97, which says whether remapping is active or paused.
     * Tapping it broadcasts BM_ACTION_TOGGLE_SNOOZE, and exceptions are swallowed as in
     * updateKeepScreenNotification.
     */
    public static void updateSnoozeNotification(Context context, boolean on) {
        String nName;
        String path1;
        String path2;
        String nId;
        String nid = "BM_NOTIF_ID_SERVICE";
        String nname = "BM_NOTIF_SERVICE";

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel;
                    // pref_notification_priority chooses between the high channel at default
                    // importance and the normal channel at minimum importance.
                    if (PrefUtils.getBoolean("pref_notification_priority")) {
                        nId = "BM_NOTIF_ID_SERVICE_HIGH";
                        nName = "BM_NOTIF_SERVICE_HIGH";
                        notificationChannel = new NotificationChannel(nId, nName, NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notificationChannel = new NotificationChannel(nid, nname, NotificationManager.IMPORTANCE_MIN);
                    }
                    notificationChannel.setShowBadge(false);

                    if (PrefUtils.getBoolean("pref_notification_priority")) {
                        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    } else {
                        notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
                    }
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notification;
                // The same preference is read again for the builder's channel and priority, so all
                // three agree unless the value changes during the call.
                if (PrefUtils.getBoolean("pref_notification_priority")) {
                    nname = "BM_NOTIF_SERVICE_HIGH";
                    notification = new NotificationCompat.Builder(context, nname);
                    notification.setChannelId("BM_NOTIF_ID_SERVICE_HIGH");
                } else {
                    notification = new NotificationCompat.Builder(context, nname);
                    notification.setChannelId(nid);
                }
                notification.setSmallIcon(flar2.homebutton.R.drawable.ic_bm_notif);
                notification.setOngoing(true);
                notification.setAutoCancel(false);

                if (PrefUtils.getBoolean("pref_notification_priority")) {
                    notification.setPriority(Notification.PRIORITY_HIGH);
                } else {
                    notification.setPriority(Notification.PRIORITY_MIN);
                }
                notification.setColor(context.getResources().getColor(flar2.homebutton.R.color.colorAccent));
                notification.setShowWhen(false);

                // pref_temp_disable selects the paused wording with a resume hint, otherwise the
                // enabled wording with a pause hint; the per-version layout follows the
                // keep-screen-on notification.
                if (PrefUtils.getBoolean("pref_temp_disable")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notification.setContentText(context.getString(flar2.homebutton.R.string.service_paused) + " - " + context.getString(flar2.homebutton.R.string.tap_to_resume));
                        path2 = context.getString(flar2.homebutton.R.string.app_name);
                        notification.setContentTitle(path2);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_paused));
                        path1 = context.getString(flar2.homebutton.R.string.tap_to_resume_remapping);
                        notification.setContentText(path1);
                    } else {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_paused) + " - " + context.getString(flar2.homebutton.R.string.tap_to_resume));
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notification.setContentText(context.getString(flar2.homebutton.R.string.service_enabled) + " - " + context.getString(flar2.homebutton.R.string.tap_to_pause));
                        path2 = context.getString(flar2.homebutton.R.string.app_name);
                        notification.setContentTitle(path2);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_enabled));
                        path1 = context.getString(flar2.homebutton.R.string.tap_to_pause_remapping);
                        notification.setContentText(path1);
                    } else {
                        notification.setContentTitle(context.getString(flar2.homebutton.R.string.service_enabled) + " - " + context.getString(flar2.homebutton.R.string.tap_to_pause));
                    }
                }

                // Same request code and flags as the keep-screen-on intent, but a different
                // action, so the system keeps the two as separate pending intents.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("BM_ACTION_TOGGLE_SNOOZE"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentIntent(pendingIntent);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(97, notification.build());
            } else {
                notificationManager.cancel(97);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the static pressCount, not the per-service pressCount2 returned by getPressCount.
     */
    public static int getKeyHoldCount() {
        return pressCount;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    // Sends a key by switching to the app's own input method, which injects it
    public static void sendKeyViaInputMethod(int keyCode) {
        // Without WRITE_SECURE_SETTINGS the default input method cannot be changed, so the method
        // only posts a toast and returns; any check result other than 0 counts as denied.
        if (ContextCompat.checkSelfPermission(serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            try {
                showToastOnMainThread("Please grant WRITE_SECURE_SETTINGS permission");
            } catch (Exception ignored) {
            }
            return;
        }

        // Refreshes currentPackage first. While the keyguard is locked, the key goes out only when
        // cameraFallback is set or the foreground package passes both camera substring checks; a
        // null package skips those checks.
        currentPackage = getForegroundPackage(serviceRef.get());
        if (isKeyguardLocked(serviceRef.get())) {
            if (currentPackage != null && !currentPackage.contains("amera") && !cameraFallback)
                return;
            if (currentPackage != null && !currentPackage.contains(getCameraPackage(serviceRef.get())) && !cameraFallback)
                return;
        }

        // When isSystemUi is set, open system UI is dismissed first: below Android S by
        // the close-dialogs broadcast, from S by the accessibility global action.
        if (isSystemUi) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    serviceRef.get().sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            } else {
                serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            }
        }

        // With a null content resolver nothing is recorded or sent.
        final ContentResolver contentResolver = serviceRef.get().getContentResolver();
        if (contentResolver != null) {
            // The app's own input method is never saved as the previous one, so repeated calls
            // keep the method that was active before the first switch.
            final String defaultInputMethod = Settings.Secure.getString(contentResolver, "default_input_method");
            if (!defaultInputMethod.equals("flar2.homebutton/.utils.BMIME")) {
                previousInputMethod = defaultInputMethod;
            }

            // Records this key code with the current time, replacing the earlier pair, before
            // either sending path runs.
            lastVolumeEvent = new Pair<>(keyCode, System.currentTimeMillis());

            // When this app is itself in front, the key is injected directly on a new thread;
            // otherwise the default input method is switched to the app's own. Neither branch
            // restores previousInputMethod itself.
            if ("flar2.homebutton".equals(currentPackage)) {
                int originalKeyCode = keyCode;
                new Thread(() -> sendKeyAndRestoreIme(originalKeyCode, contentResolver)).start();
            } else {
                Settings.Secure.putString(contentResolver, "default_input_method", "flar2.homebutton/.utils.BMIME");
            }
        }
    }

    // Puts back the input method that sendKeyViaInputMethod replaced with BMIME.
    public static void restoreInputMethod() {
        Settings.Secure.putString(serviceRef.get().getContentResolver(), "default_input_method", previousInputMethod);
    }

    public static void doNothing() {
    }

    public static native void A3();

    /**
     * Vibrates for twice the given value in milliseconds, so 40 gives 80 ms. Zero, a negative
     * value or a missing vibrator does nothing, and vibrator errors are swallowed.
     */
    public static void vibrateFor(int f) {
        try {
            if (vibrator != null && f > 0) vibrator.vibrate(2 * f);
        } catch (Exception ignored) {
        }
    }

    public static void setPowerMenuShown(boolean b) {
        isPowerMenuShown = b;
    }

    /**
     * The key is sent first, then the music volume is set with the volume UI shown, and only then
     * is volumeKeyPending raised.
     */
    public static void adjustVolumeAndKey(int keyCode, int volume, Context context) {
        sendKeyPress(keyCode, context);
        getAudioService(context).setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        volumeKeyPending = true;
    }

    /**
     * Writes the suspended flag.
     */
    public static void setLongPressHandling(boolean b) {
        suspended = b;
    }

    public static void setDragging(HomeButtonService service, boolean b) {
        service.dragging = b;
    }

    public static int getClickCount(HomeButtonService service) {
        return service.clickCount2;
    }

    public static void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }

    /**
     * One down event is built, and its up twin is derived with changeAction so both share the same
     * key and times; both go through AudioManager as media key events rather than raw input.
     */
    public static void sendKeyPress(int keyCode, Context c) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        dispatchMediaKey(keyEvent, c);
        dispatchMediaKey(KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP), c);
    }

    public static void dispatchMediaKey(KeyEvent k, Context c) {
        getAudioService(c).dispatchMediaKeyEvent(k);
    }

    public static AudioManager getAudioManager(HomeButtonService service) {
        return service.audioManager;
    }

    public static boolean isDismissOnLock() {
        return holdActive;
    }

    /**
     * Fetches AudioManager lazily and caches it, so later calls ignore their context argument.
     */
    public static AudioManager getAudioService(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService("audio");
        }
        return audioManager;
    }

    /**
     * Fixed 80 ms pulse, the same length vibrateBriefly uses; vibrateLong uses 220 ms. Errors are
     * swallowed in each.
     */
    public static void vibrateTick() {
        try {
            if (vibrator != null) vibrator.vibrate(80);
        } catch (Exception ignored) {
        }
    }

    public static void vibrateLong() {
        try {
            if (vibrator != null) vibrator.vibrate(220);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the system app-details page for the current foreground package. The page is kept out
     * of history and recents, and a missing activity or a security error is ignored.
     */
    public static void openAppDetails(Context context) {
        String foregroundPackage = null;
        try {
            foregroundPackage = getForegroundPackage(serviceRef.get());
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.setData(Uri.parse("package:" + foregroundPackage));
            context.startActivity(i);
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    public static void vibrateBriefly()

    {
        try {
            if (vibrator != null) vibrator.vibrate(80);
        } catch (Exception ignored) {
        }

    }

    /**
     * The pattern starts at once, buzzes 30 ms, pauses 50 ms and buzzes 30 ms; repeat index -1
     * plays it once.
     */
    public static void vibratePattern() {
        try {
            if (vibrator != null) vibrator.vibrate(new long[]{0, 30, 50, 30}, -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Captures the arguments for later use, for example on a handler; nothing runs until the
     * returned runnable does.
     */
    public static Runnable createVolumeRunnable(final int keyCode, final int volume, final Context context){
        return () -> adjustVolumeAndKeySafely(keyCode, volume, context);
    }

    public static void vibratePatternTask(){
        vibratePattern();
    }

    public static void vibrateLongTask() {
        vibrateLong();
    }

    public static void vibrateTickTask() {
        vibrateTick();
    }

    public static WeakReference getServiceReference() {
        return serviceRef;
    }

    public static Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    public static SensorManager getSensorManager() {
        return sensorManager;
    }

    public static Sensor getProximitySensor() {
        return proximitySensor;
    }

    public static FeatureState getFeatureState() {
        return helper;
    }

    public static Map getKeyMap(HomeButtonService service) {
        return service.actionMap;
    }

    public static Runnable getTimeoutRunnable(HomeButtonService service) {
        return service.longPressRunnable;
    }

    public static long getLastPressTimestamp() {
        return lastKeyTime;
    }

    public static void setLastPressTimestamp(long t) {
        lastKeyTime = t;
    }

    public static IShizukuAidlInterface getShizukuManager(HomeButtonService service) {
        return service.shizukuService;
    }

    public static void setActive(boolean b) {
        active = b;
    }

    public static void setInitialized(boolean b) {
        initialized = b;
    }

    /**
     * Writes altHome; isDismissOnLock, by contrast, reads holdActive.
     */
    public static void setPowerMenuActive(boolean b) {
        altHome = b;
    }

    /**
     * Stores the caller's set itself in activeListeners, so later changes to that set are seen
     * here.
     */
    public static void setBackIgnoreApps(HashSet d) {
        activeListeners = d;
    }

    /**
     * Stores the caller's set itself in allowedPackages, without copying it.
     */
    public static void setAllowedPackages(HashSet d) {
        allowedPackages = d;
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Returns the id of the first enabled input method whose id contains either listed fragment.
     * If none matches, the loop ends on the last enabled id, and an empty list gives an empty
     * string.
     */
    public static String findNonGoogleInputMethod() {
        List<InputMethodInfo> inputMethods = ((InputMethodManager) serviceRef.get().getSystemService(
                "input_method")).getEnabledInputMethodList();

        Iterator<InputMethodInfo> it = inputMethods.iterator();
        String nguid = "";
        while (it.hasNext()) {
            nguid = it.next().getId();
            if (nguid.contains("com.google.android.inputmethod") ||
                    nguid.contains("com.sec.android.inputmethod/.SamsungKeypad")) {
                break;
            }
        }
        return nguid;
    }

    public static void setKeyHoldCount(int k) {
        pressCount = k;
    }

    /**
     * Only a trigger with no pending double click starts a hold: the earlier reset is removed and
     * a new one is posted 1500 ms out, so a second call at 1000 ms keeps held true until 2500 ms.
     * Any other state clears the hold.
     */
    public static void scheduleLongPress() {
        try {
            if (isTriggered && !isDoubleClickPending) {
                mainHandler2.removeCallbacks(homeResetTask);
                held = true;
                mainHandler2.postDelayed(homeResetTask, 1500);
                return;
            }
            cancelLongPress();
        } catch (Exception ignored) {
        }
    }

    public static void setUseAltMethod(boolean b) {
        altButtonMethod = b;
    }

    /**
     * Writes repeatKeyEnabled, the value isKeyRepeatEnabled returns.
     */
    public static void setSwipeActive(boolean b) {
        repeatKeyEnabled = b;
    }

    /**
     * The helpers that take a service forward to that instance's members, so callers must pass a
     * live service.
     */
    public static void invokeHandleNprState(HomeButtonService service, Boolean paused) {
        service.handleNprState(paused);
    }

    public static void requestVibration(int duration) {
        vibrateFor(duration);
    }

    /**
     * Requests the home global action from the service; a null or cleared serviceRef is tolerated
     * by catching the NullPointerException.
     */
    public static void goHome() {
        try {
            serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        } catch (NullPointerException ignored) {
        }
    }

    public static boolean isScreenOn() {
        return screenOnFlag;
    }

    public static void invokeApplyServiceInfoQuietly(HomeButtonService service, AccessibilityServiceInfo info) {
        service.applyServiceInfoQuietly(info);
    }

    public static void invokeSetServiceInfoSafely(HomeButtonService service, AccessibilityServiceInfo info) {
        service.setServiceInfoSafely(info);
    }

    /**
     * Runs KeyPressRunnable on the calling thread rather than starting a new one.
     */
    public static void runKeyPress(int keyCode) {
        new KeyPressRunnable(keyCode).run();
    }

    public static long getLastTimestamp(HomeButtonService service) {
        return service.lastTimestamp;
    }

    public static int getPressCount(HomeButtonService service) {
        return service.pressCount2;
    }

    public static void setLastTimestamp(HomeButtonService service, long timestamp) {
        service.lastTimestamp = timestamp;
    }

    /**
     * Body of homeResetTask, ending a hold that scheduleLongPress started.
     */
    public static void clearHeld() {
        try {
            held = false;
        } catch (Exception ignored) {
        }
    }

    public static void setBackPending(HomeButtonService service, boolean pending) {
        service.isBackPending = pending;
    }

    public static void setShizukuManager(HomeButtonService service, IShizukuAidlInterface manager) {
        service.shizukuService = manager;
    }

    public static void invokeInitInputManager(HomeButtonService service) {
        service.initInputManager();
    }

    public static void setScreenRecording(boolean b) {
        isScreenRecording = b;
    }

    public static void invokeBindShizukuService(HomeButtonService service) {
        service.bindShizukuService();
    }

    public static void setLastEventTime(long t) {
        lastEventTime = t;
    }

    public static void invokeInitFingerprintSupport(HomeButtonService service) {
        service.initFingerprintSupport();
    }

    // Package of the default camera app, guessed from the maker when no single app handles the capture intent
    public static String getCameraPackage(Context context) {
        // When the capture intent resolves to a chooser owned by the system package, there is no
        // single default. The maker, compared case-insensitively, then picks a fixed package, and
        // any other maker gets a generic one.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String packageName = "";
        try {
            packageName = intent.resolveActivity(packageManager).getPackageName();
            if (packageName.equals("android")) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.equalsIgnoreCase("oneplus")) {
                    return "com.oneplus.camera";
                }
                if (manufacturer.equalsIgnoreCase("huawei")) {
                    return "com.huawei.camera";
                }
                if (manufacturer.equalsIgnoreCase("honor")) {
                    return "com.huawei.camera";
                }
                if (manufacturer.equalsIgnoreCase("samsung")) {
                    return "com.sec.android.app.camera";
                }
                if (manufacturer.equalsIgnoreCase("htc")) {
                    return "com.htc.camera2";
                }
                if (manufacturer.equalsIgnoreCase("blackberry")) {
                    return "com.blackberry.camera";
                }
                if (manufacturer.equalsIgnoreCase("google")) {
                    return "com.google.android.GoogleCamera";
                }
                return "com.android.camera";
            }
        } catch (Exception ignored) {
        }
        // Returns the resolved package, or an empty string when resolution throws, for example
        // when no activity handles the capture intent.
        return packageName;
    }

    /**
     * Forwards to the service's insertScreenshot and returns the Uri it produces.
     */
    public static Uri invokeInsertScreenshot(HomeButtonService service, Bitmap bitmap, long timestamp, String name) {
        return service.insertScreenshot(bitmap, timestamp, name);
    }

    public static void invokeConfigureFingerprintGestures(HomeButtonService service) {
        service.configureFingerprintGestures();
    }

    public static void invokeLockScreen(HomeButtonService service) {
        service.lockScreen();
    }

    public static void setProximitySensor(Sensor sensor) {
        proximitySensor = sensor;
    }

    public static Intent invokeParseIntentUri(HomeButtonService service, String uri) {
        return service.parseIntentUri(uri);
    }

    public static void setSensorManager(SensorManager manager) {
        sensorManager = manager;
    }

    public static boolean invokeIsMusicPlaying(HomeButtonService service) {
        return service.isMusicPlaying();
    }

    public static void invokeB3(HomeButtonService service) {
        service.pressPower();
    }

    /**
     * Forwards the key code to handleLongPress on the given service.
     */
    public static void invokeHandleLongPress(HomeButtonService service, int keyCode) {
        service.handleLongPress(keyCode);
    }

    /*
     * Turns hardware keys, fingerprint swipes and shortcut intents into device actions such as
     * toggling Wi-Fi, Do Not Disturb or the ringer, stepping screen brightness, sending media keys,
     * launching shortcuts and running double-tap actions. Most actions read boolean preferences
     * through PrefUtils to choose between a root shell command, a Shizuku binder call or the public
     * framework API, then report the outcome through showMessage. Static fields carry state shared
     * with other code: a weak reference to the running service, press flags, and label sets that stay
     * null until loadMoreOptionsLabels and loadVolumeHiddenLabels fill them. Most methods catch and
     * drop exceptions, so a failed action leaves the accessibility service running instead of ending
     * it.
     */

    public final synchronized native void K3();

    public final synchronized native void L3();

    // Stops asking for fingerprint gestures (requestFingerprintGestures asks for them).
    public final void stopFingerprintGestures() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES;
            setServiceInfo(info);
        }
    }

    /**
     * Toggles Wi-Fi through root, Shizuku or the WifiManager, depending on the preferences.
     */
    public final void toggleWifi() {
        try {
            String message;
            // The root path runs only on API 29 and later; below that, pref_root is ignored and
            // control falls through to the Shizuku or WifiManager branch.
            if (Build.VERSION.SDK_INT >= 29 && PrefUtils.getBoolean("pref_root")) {
                // The current state is read once and the opposite svc command is issued, so every
                // call flips the radio from whatever state it was in.
                if (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("svc wifi enable");
                    message = getString(R.string.wifi_enabled);
                } else {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("svc wifi disable");
                    message = getString(R.string.wifi_disabled);
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                try {
                    String status;
                    if (wifiManager.isWifiEnabled()) {
                        shizukuService.exec2("svc wifi disable");
                        status = getString(R.string.wifi_disabled);
                    } else {
                        shizukuService.exec2("svc wifi enable");
                        status = getString(R.string.wifi_enabled);
                    }
                    // The Shizuku branch shows its own status and returns, so the shared
                    // showMessage below does not run a second time for it.
                    showMessage(status);
                    return;
                } catch (Exception e) {
                    // A failed binder call, for example when shizuku is null or the server is not
                    // running, sets the error text, which then falls through to the shared
                    // showMessage.
                    message = getString(R.string.shizuku_error);
                }
            } else {
                // Without root or Shizuku this uses WifiManager.setWifiEnabled, and the message is
                // chosen from the state read before the call.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    message = getString(R.string.wifi_enabled);
                } else {
                    wifiManager.setWifiEnabled(false);
                    message = getString(R.string.wifi_disabled);
                }
            }
            showMessage(message);
        } catch (Exception e) {
            // Any failure in any branch, such as a missing system service or a shell error, ends
            // in the same not_available message.
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * active is not written here, so repeated calls keep sending the same value until other code
     * updates it.
     */
    public final void toggleActive() {
        try {
            if (active) {
                sendPttBroadcast(false);
            } else {
                sendPttBroadcast(true);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    public final void dispatchMediaKey(KeyEvent event) {
        // audioManager must be set before any key is sent; sendKeyPress routes both its down and
        // up events through here.
        audioManager.dispatchMediaKeyEvent(event);
    }

    /**
     * Adjusts the user's ringer mode.
     */
    public final void toggleSilentMode() {
        NotificationManager dndManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without notification policy access on API 23 and later, the method opens the grant
        // screen and returns without changing anything, so the user has to press again after
        // granting access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !dndManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // NONE, ALARMS and PRIORITY all count as Do Not Disturb being on, and in that case
                // the else branch restores ALL. From any other filter, pref_dnd_option chooses the
                // new filter: 0 gives NONE, 1 gives ALARMS, 2 gives PRIORITY, and any other value
                // leaves the filter unchanged. For example, with option 1 and filter ALL, one
                // press sets ALARMS and the next press restores ALL.
                if (dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE &&
                        dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALARMS &&
                        dndManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                    switch (PrefUtils.getInt("pref_dnd_option")) {
                        case 0:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                            break;
                        case 1:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                            break;
                        case 2:
                            dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                            break;
                    }
                } else {
                    dndManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }
            } else {
                // silent
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    // After silencing, the system stream is also lowered one step, using
                    // buttonMode as the flags.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_LOWER, buttonMode);
                }
            }
        } catch (Exception e) {
            // setInterruptionFilter throws a SecurityException if policy access was revoked after
            // the check above, so the grant screen is opened here as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Copies the pref_light_selection value into the system setting "button_key_light". Writing
     * system settings needs write-settings permission, and a refused write is dropped without
     * notice.
     */
    public final void setKeyLight() {
        try {
            android.provider.Settings.System.putInt(getContentResolver(),
                    "button_key_light", PrefUtils.getInt("pref_light_selection"));
        } catch (Exception ignored) {
        }
    }

    /**
     * On a long press, ensureInputAccess is posted to the main looper 300 ms later instead of
     * being run at once.
     */
    public final void triggerHomeAction() {
        try {

            if (isLongPress) {

                new Handler(getMainLooper()).postDelayed(() -> {
                    HomeButtonService.this.ensureInputAccess();
                }, 300);

            } else if (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28) {
                pressPower();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the configuration and drops any failure, so callers can change the service info
     * without handling exceptions.
     */
    public final void setServiceInfoSafely(AccessibilityServiceInfo serviceInfo) {
        try {
            this.setServiceInfo(serviceInfo);
        } catch (Exception ignored) {
        }
    }

    /**
     * callbackListener is removed only when ActionCallbacks reports version 10 or later. Any
     * Throwable is printed rather than rethrown, so a missing or older library does not stop the
     * caller.
     */
    public final void refreshAppState() {
        try {
            if (ActionCallbacks.getVersion() >= 10) {
                ActionCallbacks.removeListener(callbackListener);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Applies the service info and turns off the volume key preferences.
     *
     * @param info the service info to apply
     */
    public final void disableVolumeKeyService(AccessibilityServiceInfo info) {
        try {
            // setServiceInfo runs first, so if it throws, the four volume-key preferences keep
            // their old values because the catch skips the writes.
            this.setServiceInfo(info);
            PrefUtils.putBoolean("pref_volup_enabled", false);
            PrefUtils.putBoolean("pref_voldown_enabled", false);
            PrefUtils.putBoolean("pref_swap_vol_orientation", false);
            PrefUtils.putBoolean("pref_media_stream", false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a PendingIntent, allowing a background activity start on Android 14+.
     *
     * @param pi the intent to send
     * @throws PendingIntent.CanceledException
     */
    public final void sendPendingIntent(PendingIntent pi) throws PendingIntent.CanceledException {
        // On API 34 and later, the background-activity-start mode is passed in an options bundle;
        // earlier versions send without options. CanceledException is left for the caller to
        // handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            activityOptions.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            Bundle bundle = activityOptions.toBundle();
            pi.send(bundle);
        } else {
            pi.send();
        }
    }

    /**
     * Launches a shortcut intent according to its "mode" extra.
     *
     * @param intent the shortcut intent
     */
    public final void launchShortcut(Intent intent) {

        // A missing "mode" extra counts as 1. Any value other than 0 to 5 falls through the switch
        // and launches nothing.
        switch (intent.getIntExtra("mode", 1)) {
            case 1:
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    PendingIntent pendingIntent;
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        this.sendPendingIntent(pendingIntent);
                    } catch (Exception f) {
                        f.printStackTrace();
                        // If sending the PendingIntent fails, the intent is started directly. A
                        // SecurityException from this fallback, or from creating the
                        // PendingIntent, reaches the outer catch and shows permission_denied.
                        startActivity(intent);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.permission_denied));
                }
                break;
            case 2:
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Mode 2 goes through a PendingIntent only when pref_shortcut_immediate is on;
                // otherwise it starts the activity directly. Mode 2 has no SecurityException
                // handling, so such a failure reaches the caller.
                if (PrefUtils.getBoolean("pref_shortcut_immediate")) {
                    PendingIntent pendingIntent;
                    pendingIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        this.sendPendingIntent(pendingIntent);
                    } catch (Exception e) {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
                break;
            case 0:
            case 4:
            case 3:
            case 5:
                // Modes 0, 3, 4 and 5 run handleIntent on the application's executor, so this
                // method returns without waiting for them.
                HomeButtonApplication.getExecutor().execute(() -> handleIntent(intent));
        }
    }

    /**
     * Same apply-and-ignore behaviour as setServiceInfoSafely.
     */
    public final void applyServiceInfo(AccessibilityServiceInfo info) {
        try {
            this.setServiceInfo(info);
        } catch (Exception ignored) {
        }
    }

    public final void sendKeyPress(int keyCode) {
        try {
            // The down event uses one uptime value for both its down time and event time, with
            // repeat count 0, and changeAction copies those times into the up event, so the pair
            // reads as a single press.
            long eventtime = SystemClock.uptimeMillis();

            KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN,
                    keyCode, 0);
            // Both events go to the current media session through AudioManager; if audioManager
            // is unset, the failure is dropped.
            dispatchMediaKey(downEvent);
            KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
            dispatchMediaKey(upEvent);
        } catch (Exception ignored) {
        }
    }

    public final void clickActiveWindowRoot() {
        try {
            HomeButtonService service = serviceRef.get();
            AccessibilityNodeInfo rootnodeInfo = getRootInActiveWindow();
            // findClearFocus is called on the service taken from serviceRef. Only
            // NullPointerException is caught, so other failures reach the caller.
            AccessibilityNodeInfo nodeInfo = service.findClearFocus(rootnodeInfo);

            if (nodeInfo != null) {
                // ACTION_CUT is performed only on a non-null node that findClearFocus returns;
                // when it returns null, nothing happens.
                nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CUT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void adjustBrightness(boolean up) {
        // Records whether automatic brightness was switched off here, so it can be switched back
        // on after the new level is written.
        boolean wasAuto = false;
        try {
            int mode = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);

            // In automatic mode the setting is first changed to manual. On API 23 and later this
            // needs write permission, and without it requestWriteSettings runs while wasAuto stays
            // false.
            if (mode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.provider.Settings.System.canWrite(this)) {
                        android.provider.Settings.System.putInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        wasAuto = true;
                    } else {
                        requestWriteSettings();
                    }
                } else {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    wasAuto = true;
                }
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }

        try {
            int curBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            if (up) {
                // The level moves in steps of 10 on the 0 to 255 range.
                curBrightness += 10;
            } else
                curBrightness -= 10;

            // Out-of-range results are clamped. For example, 250 plus 10 gives 260, stored as 255,
            // and 5 minus 10 gives -5, stored as 0.
            if (curBrightness < 0)
                curBrightness = 0;
            else if (curBrightness > 255)
                curBrightness = 255;

            // Below API 23 the write needs no runtime check; from API 23 on it needs canWrite, and
            // requestWriteSettings runs in its place if that is false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                android.provider.Settings.System.putInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightness);
            } else {
                if (android.provider.Settings.System.canWrite(this)) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightness);
                } else {
                    requestWriteSettings();
                }
            }

            // set the mode back to automatic if user had it on
            if (wasAuto) {
                // Automatic mode is restored only when this call turned it off, under the same
                // permission rule as the write above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    if (android.provider.Settings.System.canWrite(this)) {
                        android.provider.Settings.System.putInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else {
                        requestWriteSettings();
                    }
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // This runs only if SCREEN_BRIGHTNESS itself cannot be read.
            showMessage(getString(R.string.permission_denied));
        }
    }

    public final void applyServiceInfoQuietly(AccessibilityServiceInfo info) {
        try {
            this.setServiceInfo(info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the double tap action for a key code; custom key codes use their own preference key.
     */
    public final void handleDoubleTap(int keyCode) {
        try {
            // Codes listed in allowedPackages skip the built-in mapping and run the per-key
            // preference directly; for example, a listed 1082 runs
            // launchPackage("1082_double_tap") instead of the BIXBY action.
            if (!allowedPackages.contains("" + keyCode)) {
                ActionHandler action;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        action = ActionHandler.HOME_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        action = ActionHandler.BACK_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        action = ActionHandler.VOLUP_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        action = ActionHandler.VOLDOWN_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_CAMERA:
                        action = ActionHandler.CAM_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // When the headset hook is enabled and its double-tap preference holds the
                        // default action, it sends media skip-forward on API 23 and later, does
                        // nothing on older versions, and never reaches performAction.
                        if (PrefUtils.getBoolean("pref_headsethook_enabled") && PrefUtils.getString("pref_headsethook_double_tap")
                                .contains("homebutton.intent.action.DEFAULT")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                sendKeyPress(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                            }
                            return;
                        }
                        action = ActionHandler.HEADSETHOOK_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        // MENU and APP_SWITCH both map to the recents double-tap action.
                        action = ActionHandler.RECENTS_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        action = ActionHandler.MUTE_DOUBLE_TAP;
                        break;
                    case KeyEvent.KEYCODE_APP_SWITCH:
                        action = ActionHandler.RECENTS_DOUBLE_TAP;
                        break;
                    case 377:
                        action = ActionHandler.ASSIST_DOUBLE_TAP;
                        break;
                    case 1082:
                        action = ActionHandler.BIXBY_DOUBLE_TAP;
                        break;
                    default:
                        // A code that is neither listed in allowedPackages nor mapped above
                        // returns without running any action.
                        if (allowedPackages.contains("" + keyCode)) {
                            launchPackage(keyCode + "_double_tap");
                        }
                        return;
                }
                dispatchGesture(action);
                return;
            }
            launchPackage(keyCode + "_double_tap");
        } catch (Exception ignored) {
        }
    }

    /**
     * Only NullPointerException is absorbed; any other exception from showMessage reaches the
     * caller.
     */
    public final void showStatus(String message) {
        try {
            showMessage(message);
        } catch (NullPointerException ignored) {
        }
    }

    public final void loadMoreOptionsLabels() {
        // A new set is built on each call, so the previous set is replaced rather than extended.
        clickableDescriptions = new HashSet();

        // HashSet lookups compare whole strings exactly, so text that differs from an entry by
        // case or by one character does not match.
        clickableDescriptions.add("More options");
        clickableDescriptions.add("Plus d'options");
        clickableDescriptions.add("M\u00e1s opciones");
        clickableDescriptions.add("Weitere Optionen");
        clickableDescriptions.add("Opsi lainnya");
        clickableDescriptions.add("Wi\u0119cej opcji");
        clickableDescriptions.add("Meer opties");
        clickableDescriptions.add("Flere alternativer");
        clickableDescriptions.add("\u66f4\u591a\u9078\u9805");
        clickableDescriptions.add("\u0415\u0449\u0451");
        clickableDescriptions.add("Mais op\u00e7\u00f5es");
        clickableDescriptions.add("Lis\u00e4\u00e4 asetuksia");
        clickableDescriptions.add("Dal\u0161\u00ed mo\u017enosti");
        clickableDescriptions.add("\u305d\u306e\u4ed6\u306e\u30aa\u30d7\u30b7\u30e7\u30f3");
        clickableDescriptions.add("\u66f4\u591a\u9009\u9879");
        clickableDescriptions.add("Daugiau parink\u010di\u0173");
        clickableDescriptions.add("Tov\u00e1bbi lehet\u0151s\u00e9gek");
        clickableDescriptions.add("T\u00f9y ch\u1ecdn kh\u00e1c");
        clickableDescriptions.add("Di\u011fer se\u00e7enekler");
        clickableDescriptions.add("Altre opzioni");
        clickableDescriptions.add("\u03a0\u03b5\u03c1\u03b9\u03c3\u03c3\u03cc\u03c4\u03b5\u03c1\u03b5\u03c2 \u03b5\u03c0\u03b9\u03bb\u03bf\u03b3\u03ad\u03c2");
        clickableDescriptions.add("\u0627\u0644\u0645\u0632\u064a\u062f \u0645\u0646 \u0627\u0644\u062e\u064a\u0627\u0631\u0627\u062a");
    }

    public final void loadVolumeHiddenLabels() {

        // Replaces the whole set on each call; membership tests compare whole strings exactly, so
        // each entry matches only identical text.
        blockedApps = new HashSet();
        blockedApps.add("controls hidden");
        blockedApps.add("\u5df2\u96b1\u85cf\u97f3\u91cf\u63a7\u5236\u9805");
        blockedApps.add("\u5df2\u9690\u85cf\u97f3\u91cf\u63a7\u4ef6");
        blockedApps.add("\u0648\u0627\u0644\u06cc\u0648\u0645 \u06a9\u06d2 \u06a9\u0646\u0679\u0631\u0648\u0644\u0632 \u0645\u062e\u0641\u06cc \u06c1\u06cc\u06ba");
        blockedApps.add("Ses denetimleri gizlendi");
        blockedApps.add("\u062a\u0645 \u0625\u062e\u0641\u0627\u0621 \u0639\u0646\u0627\u0635\u0631 \u0627\u0644\u062a\u062d\u0643\u0645 \u0641\u064a \u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0635\u0648\u062a");
        blockedApps.add("Ovl\u00e1dac\u00ed prvky hlasitosti jsou skryty");
        blockedApps.add("Lautst\u00e4rkeregler ausgeblendet");
        blockedApps.add("rkeregler ausgeblendet");
        blockedApps.add("\u0388\u03b3\u03b9\u03bd\u03b5 \u03b1\u03c0\u03cc\u03ba\u03c1\u03c5\u03c8\u03b7 \u03c4\u03c9\u03bd \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03c9\u03bd \u03b5\u03bb\u03ad\u03b3\u03c7\u03bf\u03c5 \u03ad\u03bd\u03c4\u03b1\u03c3\u03b7\u03c2");
        blockedApps.add("\u00c4\u00e4nenvoimakkuuden s\u00e4\u00e4timet piilotettiin");
        blockedApps.add("Commandes de volume masqu\u00e9es");
        blockedApps.add("\u0935\u0949\u0932\u094d\u092f\u0942\u092e \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0923 \u091b\u093f\u092a\u0947 \u0939\u0941\u090f \u0939\u0948\u0902");
        blockedApps.add("Hangvez\u00e9rl\u0151k elrejtve");
        blockedApps.add("Comandi del volume nascosti");
        blockedApps.add("\u97f3\u91cf\u8abf\u7bc0\u3092\u975e\u8868\u793a\u306b\u3057\u307e\u3057\u305f");
        blockedApps.add("\ubcfc\ub968 \ucee8\ud2b8\ub864 \uc228\uae40");
        blockedApps.add("Garsumo valdikliai pasl\u0117pti");
        blockedApps.add("Volumeknoppen verborgen");
        blockedApps.add("Elementy sterowania g\u0142o\u015bno\u015bci\u0105 ukryte");
        blockedApps.add("Controles de volume ocultos");
        blockedApps.add("\u0420\u0435\u0433\u0443\u043b\u044f\u0442\u043e\u0440\u044b \u0433\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u0438 \u0441\u043a\u0440\u044b\u0442\u044b");
        blockedApps.add("Ovl\u00e1dacie prvky hlasitosti s\u00fa skryt\u00e9");
        blockedApps.add("Kontrolniki za glasnost so skriti.");
        blockedApps.add("C\u00e1c \u0111i\u1ec1u khi\u1ec3n \u00e2m l\u01b0\u1ee3ng b\u1ecb \u1ea9n");
        blockedApps.add("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0442\u0435 \u0437\u0430 \u0441\u0438\u043b\u0430\u0442\u0430 \u043d\u0430 \u0437\u0432\u0443\u043a\u0430 \u0441\u0430 \u0441\u043a\u0440\u0438\u0442\u0438");
        blockedApps.add("Els controls de volum estan amagats");
        blockedApps.add("Lydstyrkeknapperne er skjult");
        blockedApps.add("Controles de volumen ocultos");
        blockedApps.add("\u067e\u0646\u0647\u0627\u0646 \u0647\u0633\u062a\u0646\u062f");
        blockedApps.add("Kontrole glasno\u0107e skrivene");
        blockedApps.add("Kontrol volume disembunyikan");
        blockedApps.add("St\u00fdringar fyrir hlj\u00f3\u00f0styrk faldar");
        blockedApps.add("\u05e4\u05e7\u05d3\u05d9 \u05e2\u05d5\u05e6\u05de\u05ea \u05d4\u05e7\u05d5\u05dc \u05de\u05d5\u05e1\u05ea\u05e8\u05d9\u05dd");
        blockedApps.add("Kawalan kelantangan disembunyikan");
        blockedApps.add("Comenzile de volum sunt ascunse");
        blockedApps.add("Volymkontrollerna \u00e4r dolda");
        blockedApps.add("\u0e15\u0e31\u0e27\u0e04\u0e27\u0e1a\u0e04\u0e38\u0e21\u0e23\u0e30\u0e14\u0e31\u0e1a\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e0b\u0e48\u0e2d\u0e19\u0e2d\u0e22\u0e39\u0e48");
        blockedApps.add("Nakatago ang mga kontrol ng volume");
        blockedApps.add("\u0d35\u0d4b\u0d33\u0d3f\u0d2f\u0d02 \u0d28\u0d3f\u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d7e \u0d2e\u0d31\u0d1a\u0d4d\u0d1a\u0d3f\u0d30\u0d3f\u0d15\u0d4d\u0d15\u0d41\u0d28\u0d4d\u0d28\u0d41");
    }

    public final void configureFingerprintGestures() {
        // The enabled branch runs requestFingerprintGestures before asking for the controller; the
        // disabled branch runs stopFingerprintGestures before unregistering.
        if (PrefUtils.getBoolean("pref_fingerprint_enabled")) {
            requestFingerprintGestures();
            fingerprintController = getFingerprintGestureController();
            // With no controller available, the method returns before any callback is built, so
            // fingerprintSupported and fingerprintCallback keep their earlier values.
            if (fingerprintController == null) {
                return;
            }
            fingerprintSupported = fingerprintController.isGestureDetectionAvailable();
            fingerprintCallback = new android.accessibilityservice.FingerprintGestureController.FingerprintGestureCallback() {
                @Override
                public void onGestureDetected(int gesture) {
                    // Every detected gesture vibrates with the pref_fingerprint_vibrate strength
                    // first; a gesture value other than the four swipes only vibrates.
                    vibrateFor(PrefUtils.getInt("pref_fingerprint_vibrate"));

                    switch (gesture) {
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT:
                            dispatchGesture(ActionHandler.FINGERPRINT_RIGHT);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT:
                            dispatchGesture(ActionHandler.FINGERPRINT_LEFT);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP:
                            dispatchGesture(ActionHandler.FINGERPRINT_UP);
                            break;
                        case android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN:
                            dispatchGesture(ActionHandler.FINGERPRINT_DOWN);
                            break;
                    }
                }

                @Override
                public void onGestureDetectionAvailabilityChanged(boolean available) {
                    // Each availability change is passed on through setDragging together with the
                    // new flag.
                    setDragging(HomeButtonService.this, available);
                }
            };
            // A null handler means the framework delivers these callbacks on the main thread.
            fingerprintController.registerFingerprintGestureCallback(fingerprintCallback, null);
        } else {
            stopFingerprintGestures();
            // Only a controller obtained by an earlier enabled call is used here; if none was
            // obtained, disabling only runs stopFingerprintGestures.
            if (fingerprintController != null) {
                fingerprintController.unregisterFingerprintGestureCallback(fingerprintCallback);
            }
        }
    }

    /*
     * Receives action intents and turns each one into a device operation from inside an accessibility
     * service, alongside a table of phrases and a screen-swipe helper. handleIntentAction maps the
     * intent's action string to a small integer, then dispatches that integer either to a helper
     * method or to AccessibilityService.performGlobalAction, so both switches must stay in step when
     * an action is added. Several branches reach the running service through the static serviceRef
     * rather than through this, so serviceRef must hold a live instance before those actions are sent.
     * The static enabled flag decides whether wakeScreenSwipe does anything, and initVolumePhrases
     * rebuilds the shared volumeControlPhrases set each time it runs.
     */

    /**
     * The new set is assigned to the static field before anything is added, and the later adds go
     * through that field, so every entry lands in the new set while any old reference still points
     * at the previous, unchanged set.
     */
    public final void initVolumePhrases() {
        HashSet hashSet = new HashSet();
        volumeControlPhrases = hashSet;
        hashSet.add("controls shown");
        // Entries are fixed phrase fragments in many languages and scripts; set membership
        // compares whole strings exactly, so each variant needs its own entry.
        volumeControlPhrases.add("والیوم کے کنٹرولز دکھائے جا رہے ہیں۔ برخاست کرنے کیلئے سوائپ کریں");
        volumeControlPhrases.add("denetimleri gösteriliyor");
        volumeControlPhrases.add("Ovládací prvky hlasitosti aplikace");
        volumeControlPhrases.add("Lautstärkeregler von");
        // This shorter fragment is also the ending of the previous entry; as distinct strings both
        // stay in the set.
        volumeControlPhrases.add("rkeregler von");
        volumeControlPhrases.add("Εμφανίζονται τα στοιχεία ελέγχου έντασης");
        volumeControlPhrases.add("Äänenvoimakkuuden säätimiä on");
        volumeControlPhrases.add("affichées. Faire glisser vers le haut pour ignorer");
        volumeControlPhrases.add("वॉल्यूम नियंत्रण दिखाए गए हैं");
        volumeControlPhrases.add("hangvezérlői megjelenítve");
        volumeControlPhrases.add("comandi del volume mostrati. Fai");
        volumeControlPhrases.add("の音量調節が表示されています。閉じるには、上にスワイプします。");
        volumeControlPhrases.add("볼륨 컨트롤이 표시됩니다. 닫으려면 위로 스와이프합니다");
        volumeControlPhrases.add("garsumo valdikliai. Perbrauk");
        volumeControlPhrases.add("worden weergegeven. Veeg");
        volumeControlPhrases.add("Wyświetlane są elementy sterowania");
        volumeControlPhrases.add("controles de volume exibidos");
        volumeControlPhrases.add("controles de volumen mostrados");
        volumeControlPhrases.add("Показаны регуляторы громкости");
        volumeControlPhrases.add("Zobrazujú sa ovládacie prvky hlasitosti");
        volumeControlPhrases.add("Prikazani so ti kontrolniki za glasnost");
        volumeControlPhrases.add("Se muestran los controles de volumen");
        volumeControlPhrases.add("Kontrol volume Media ditampilkan");
        volumeControlPhrases.add("Controlos de volume Suporte de dados apresentados");
        volumeControlPhrases.add("Comenzile de volum pentru");
        volumeControlPhrases.add("Volymkontrollerna är dolda");
        volumeControlPhrases.add("Показани са контролите за силата на");
        volumeControlPhrases.add("Контроле за јачину звука (Медији) су приказане");
        // These three entries differ only in a few characters and spacing, yet each is kept as a
        // separate element because a HashSet drops exact duplicates only.
        volumeControlPhrases.add("已显示媒体音量控件。向上滑动即可关闭");
        volumeControlPhrases.add("已顯示 媒體 個音量控制項。向上滑動即可關閉");
        volumeControlPhrases.add("已顯示 媒體 音量控制項。向上快速滑動即可關閉");
    }

    /**
     * Works in two stages: the first switch turns the action string into an actionId, and the
     * second runs the operation for that id. Most ids call one helper and return; ids 42 to 45 and
     * 49 instead store a target service and a global action code and break out to the single
     * performGlobalAction call after the switch. Any exception, including a null action or a
     * cleared serviceRef, is caught and printed, so a bad intent has no effect beyond a stack
     * trace.
     */
    public final void handleIntentAction(Intent intent) {
        // Assigned only in the branches that break out of the second switch, which are the only
        // paths that reach the shared call after it.
        AccessibilityService service;
        // 17 is the D-pad down global action, used by ACTION_DPAD_DOWN
        int globalAction = GLOBAL_ACTION_DPAD_DOWN;
        // Every read of the intent and of serviceRef sits inside the try, so no failure escapes to
        // the caller.
        try {
            // getAction can return null; action.hashCode() then throws and the catch ends the call
            // quietly.
            String action = intent.getAction();
            // Stays -1 for an unknown action string, which falls to the default branch of the
            // second switch and returns without effect.
            int actionId = -1;
            // Switching on hashCode only narrows the choice; each case still checks equals, so two
            // strings that share a hash cannot trigger the wrong action. For example, an action
            // whose hash is 1925962114 but which is not exactly the HOME string leaves actionId at
            // -1. Ids are assigned per string rather than in case order, so a new action needs a
            // hash case here with an unused id and a matching case in the next switch.
            switch (action.hashCode()) {
                case -2095865032:
                    if (action.equals("homebutton.intent.action.QUICK_SETTINGS")) {
                        actionId = 42;
                        break;
                    }
                    break;
                case -2067228149:
                    if (action.equals("homebutton.intent.action.ACTION_RESET_WIFI")) {
                        actionId = 35;
                        break;
                    }
                    break;
                case -2023160357:
                    if (action.equals("homebutton.intent.action.ACTION_COPY")) {
                        actionId = 23;
                        break;
                    }
                    break;
                case -2023006482:
                    if (action.equals("homebutton.intent.action.ACTION_HTTP")) {
                        actionId = 11;
                        break;
                    }
                    break;
                case -2022898080:
                    if (action.equals("homebutton.intent.action.ACTION_LINK")) {
                        actionId = 10;
                        break;
                    }
                    break;
                case -2012641797:
                    if (action.equals("homebutton.intent.action.ACTION_CLEAR_NOTIFS")) {
                        actionId = 36;
                        break;
                    }
                    break;
                case -2004925700:
                    if (action.equals("homebutton.intent.action.ACTION_CUT")) {
                        actionId = 24;
                        break;
                    }
                    break;
                case -2004915611:
                    if (action.equals("homebutton.intent.action.ACTION_NFC")) {
                        actionId = 33;
                        break;
                    }
                    break;
                case -2003336746:
                    if (action.equals("homebutton.intent.action.ACTION_ALL_APPS")) {
                        actionId = 46;
                        break;
                    }
                    break;
                case -1990013606:
                    if (action.equals("homebutton.intent.action.ACTION_IN_APP_SEARCH")) {
                        actionId = 41;
                        break;
                    }
                    break;
                case -1762759254:
                    if (action.equals("homebutton.intent.action.ACTION_VOICE_TYPING")) {
                        actionId = 22;
                        break;
                    }
                    break;
                case -1757484871:
                    if (action.equals("homebutton.intent.action.INPUT_METHOD")) {
                        actionId = 13;
                        break;
                    }
                    break;
                case -1646892043:
                    if (action.equals("homebutton.intent.action.ACTION_IMMERSIVE")) {
                        actionId = 7;
                        break;
                    }
                    break;
                case -1352568897:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_CENTER")) {
                        actionId = 47;
                        break;
                    }
                    break;
                case -1350454467:
                    if (action.equals("homebutton.intent.action.BRIGHT_UP")) {
                        actionId = 58;
                        break;
                    }
                    break;
                case -1270476760:
                    if (action.equals("homebutton.intent.action.LASTAPP")) {
                        actionId = 6;
                        break;
                    }
                    break;
                case -1196413460:
                    if (action.equals("homebutton.intent.action.ACTION_VIBMODE")) {
                        actionId = 55;
                        break;
                    }
                    break;
                case -1143515436:
                    if (action.equals("homebutton.intent.action.CUSTOM_KEY")) {
                        actionId = 18;
                        break;
                    }
                    break;
                case -1131846703:
                    if (action.equals("homebutton.intent.action.VOL_DOWN")) {
                        actionId = 62;
                        break;
                    }
                    break;
                case -1096969709:
                    if (action.equals("homebutton.intent.action.GOOGLE_NOW")) {
                        actionId = 65;
                        break;
                    }
                    break;
                case -1089240098:
                    if (action.equals("homebutton.intent.action.CUSTOM_KEY2")) {
                        actionId = 19;
                        break;
                    }
                    break;
                case -1072216187:
                    if (action.equals("homebutton.intent.action.NOTIFICATIONS")) {
                        actionId = 43;
                        break;
                    }
                    break;
                case -980565051:
                    if (action.equals("homebutton.intent.action.ACTION_SHELL_CMD")) {
                        actionId = 20;
                        break;
                    }
                    break;
                case -924713900:
                    if (action.equals("homebutton.intent.action.MIC_MUTE")) {
                        actionId = 40;
                        break;
                    }
                    break;
                case -885643986:
                    if (action.equals("homebutton.intent.action.TOGGLE_FLASHLIGHT")) {
                        actionId = 1;
                        break;
                    }
                    break;
                case -728213021:
                    if (action.equals("homebutton.intent.action.SPLITSCREEN")) {
                        actionId = 45;
                        break;
                    }
                    break;
                case -707124028:
                    if (action.equals("homebutton.intent.action.BRIGHT_DOWN")) {
                        actionId = 59;
                        break;
                    }
                    break;
                case -689277873:
                    if (action.equals("homebutton.intent.action.SOUNDMODE")) {
                        actionId = 54;
                        break;
                    }
                    break;
                case -547984759:
                    if (action.equals("homebutton.intent.action.ACTION_HOTSPOT")) {
                        actionId = 30;
                        break;
                    }
                    break;
                case -477837748:
                    if (action.equals("homebutton.intent.action.ASSIST")) {
                        actionId = 29;
                        break;
                    }
                    break;
                case -322167931:
                    if (action.equals("homebutton.intent.action.POWER_DIALOG")) {
                        actionId = 44;
                        break;
                    }
                    break;
                case -212645192:
                    if (action.equals("homebutton.intent.action.ACTION_AIRPLANE")) {
                        actionId = 32;
                        break;
                    }
                    break;
                case -186372581:
                    if (action.equals("homebutton.intent.action.VOLUME_MUTE")) {
                        actionId = 39;
                        break;
                    }
                    break;
                case -141115947:
                    if (action.equals("homebutton.intent.action.RECENTS")) {
                        actionId = 5;
                        break;
                    }
                    break;
                case 5185854:
                    if (action.equals("homebutton.intent.action.ROTATE")) {
                        actionId = 63;
                        break;
                    }
                    break;
                case 20453321:
                    if (action.equals("homebutton.intent.action.SCREENSHOT")) {
                        actionId = 52;
                        break;
                    }
                    break;
                case 20817247:
                    if (action.equals("homebutton.intent.action.SCREEN_OFF")) {
                        actionId = 2;
                        break;
                    }
                    break;
                case 24029579:
                    if (action.equals("homebutton.intent.action.SEARCH")) {
                        actionId = 28;
                        break;
                    }
                    break;
                case 49494229:
                    if (action.equals("homebutton.intent.action.TASKER")) {
                        actionId = 37;
                        break;
                    }
                    break;
                case 119493002:
                    if (action.equals("homebutton.intent.action.VOL_UP")) {
                        actionId = 61;
                        break;
                    }
                    break;
                case 160761524:
                    if (action.equals("homebutton.intent.action.ROTATE2")) {
                        actionId = 64;
                        break;
                    }
                    break;
                case 207617797:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_UP")) {
                        actionId = 48;
                        break;
                    }
                    break;
                case 237477773:
                    if (action.equals("homebutton.intent.action.ACTION_AUTOBRIGHTNESS_TOGGLE")) {
                        actionId = 60;
                        break;
                    }
                    break;
                case 239033647:
                    if (action.equals("homebutton.intent.action.ACTION_ZELLO_PTT")) {
                        actionId = 9;
                        break;
                    }
                    break;
                case 385975634:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_RIGHT")) {
                        actionId = 51;
                        break;
                    }
                    break;
                case 425173927:
                    if (action.equals("homebutton.intent.action.ACTION_SHUTTER")) {
                        actionId = 21;
                        break;
                    }
                    break;
                case 563643678:
                    if (action.equals("homebutton.intent.action.BT_TOGGLE")) {
                        actionId = 15;
                        break;
                    }
                    break;
                case 887407117:
                    if (action.equals("homebutton.intent.action.ACTION_SYSTEM_SETTINGS")) {
                        actionId = 57;
                        break;
                    }
                    break;
                case 1030176898:
                    if (action.equals("homebutton.intent.action.HEADSETHOOK")) {
                        actionId = 16;
                        break;
                    }
                    break;
                case 1163211239:
                    if (action.equals("homebutton.intent.action.CUSTOM_INTENT")) {
                        actionId = 17;
                        break;
                    }
                    break;
                case 1441834623:
                    if (action.equals("homebutton.intent.action.MEDIA_CONTROL")) {
                        actionId = 0;
                        break;
                    }
                    break;
                case 1534095548:
                    if (action.equals("homebutton.intent.action.ACTION_INVERT")) {
                        actionId = 56;
                        break;
                    }
                    break;
                case 1648943496:
                    if (action.equals("homebutton.intent.action.ACTION_MOBILE")) {
                        actionId = 31;
                        break;
                    }
                    break;
                case 1661430674:
                    if (action.equals("homebutton.intent.action.ACTION_APP_INFO")) {
                        actionId = 67;
                        break;
                    }
                    break;
                case 1718129869:
                    if (action.equals("homebutton.intent.action.ACTION_PASTE")) {
                        actionId = 25;
                        break;
                    }
                    break;
                case 1719734097:
                    if (action.equals("homebutton.intent.action.ACTION_HTTP_POST")) {
                        actionId = 12;
                        break;
                    }
                    break;
                case 1811776994:
                    if (action.equals("homebutton.intent.action.ACTION_SELECT")) {
                        actionId = 14;
                        break;
                    }
                    break;
                case 1899865406:
                    if (action.equals("homebutton.intent.action.ACTION_KEEP_SCREEN_ON")) {
                        actionId = 66;
                        break;
                    }
                    break;
                case 1925769610:
                    if (action.equals("homebutton.intent.action.BACK")) {
                        actionId = 4;
                        break;
                    }
                    break;
                case 1925962114:
                    if (action.equals("homebutton.intent.action.HOME")) {
                        actionId = 3;
                        break;
                    }
                    break;
                case 1926045697:
                    if (action.equals("homebutton.intent.action.KILL")) {
                        actionId = 38;
                        break;
                    }
                    break;
                case 1926101506:
                    if (action.equals("homebutton.intent.action.MENU")) {
                        actionId = 8;
                        break;
                    }
                    break;
                case 1926117052:
                    if (action.equals("homebutton.intent.action.MUTE")) {
                        actionId = 53;
                        break;
                    }
                    break;
                case 1926403000:
                    if (action.equals("homebutton.intent.action.WIFI")) {
                        actionId = 34;
                        break;
                    }
                    break;
                case 1928279719:
                    if (action.equals("homebutton.intent.action.ACTION_SCROLL_UP")) {
                        actionId = 26;
                        break;
                    }
                    break;
                case 1945400750:
                    if (action.equals("homebutton.intent.action.ACTION_SCROLL_DOWN")) {
                        actionId = 27;
                        break;
                    }
                    break;
                case 1951702668:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_DOWN")) {
                        actionId = 49;
                        break;
                    }
                    break;
                case 1951930865:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_LEFT")) {
                        actionId = 50;
                        break;
                    }
                    break;
            }
            // Where the platform offers one, an id maps to an AccessibilityService global action
            // code: 1 back, 3 recents, 4 notifications, 5 quick settings, 6 power dialog, 7 split
            // screen, 14 all apps, and 16 to 20 the D-pad up, down, left, right and center
            // actions.
            switch (actionId) {
                case 0:
                    // Play/pause (keycode 85) is always forwarded, while any other keycode is
                    // forwarded only while music plays. With keycode 87 and nothing playing, the
                    // branch returns silently. A missing extra reads as 0 and is forwarded only if
                    // music is playing.
                    if (isMusicPlaying() || intent.getIntExtra("mediaControlKeycode", 0) == 85) {
                        sendKeyPress(intent.getIntExtra("mediaControlKeycode", 0));
                        return;
                    }
                    return;
                case 1:
                    toggleFlashlight();
                    return;
                case 2:
                    pressPower();
                    return;
                case 3:
                    goHome();
                    return;
                // Back and recents run on this instance, unlike the later global actions, which go
                // through serviceRef.
                case 4:
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    return;
                case 5:
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    return;
                case 6:
                    // getStringExtra yields null when the intent carries no gesture extra, and
                    // that null is passed on unchanged.
                    returnToPreviousApp(intent.getStringExtra("gesture"));
                    return;
                case 7:
                    toggleImmersiveMode();
                    return;
                case 8:
                    pressMenu();
                    return;
                case 9:
                    toggleActive();
                    return;
                case 10:
                    // Helpers that depend on extras receive the whole intent and read what they
                    // need from it themselves.
                    openUrl(intent);
                    return;
                case 11:
                    runIntentTask(intent);
                    return;
                case 12:
                    startHttpTask(intent);
                    return;
                case 13:
                    openInputMethodPicker();
                    return;
                case 14:
                    selectFocused();
                    return;
                case 15:
                    toggleBluetooth();
                    return;
                case 16:
                    simulateHeadsetHook();
                    return;
                case 17:
                    launchPrefIntent(intent);
                    return;
                case 18:
                    handleKeycodeCommand(intent);
                    return;
                case 19:
                    handleKeyEventCommand(intent);
                    return;
                case 20:
                    runShellCommand(intent);
                    return;
                case 21:
                    launchCamera();
                    return;
                case 22:
                    toggleVoiceTyping();
                    return;
                case 23:
                    copyText();
                    return;
                case 24:
                    clickActiveWindowRoot();
                    return;
                case 25:
                    paste();
                    return;
                case 26:
                    scrollUp();
                    return;
                case 27:
                    scrollDown();
                    return;
                case 28:
                    pressSearch();
                    return;
                case 29:
                    openAssistant();
                    return;
                case 30:
                    toggleHotspot();
                    return;
                case 31:
                    toggleMobileData();
                    return;
                case 32:
                    toggleAirplaneMode();
                    return;
                case 33:
                    toggleNfc();
                    return;
                case 34:
                    toggleWifi();
                    return;
                case 35:
                    restartWifi();
                    return;
                case 36:
                    clearNotifications();
                    return;
                case 37:
                    sendGestureBroadcast(intent);
                    return;
                case 38:
                    killForegroundApp();
                    return;
                case 39:
                    // Below API 23 the mute action is skipped quietly; the other version-gated
                    // cases below behave the same way when the platform is older than their check.
                    if (Build.VERSION.SDK_INT >= 23) {
                        toggleMute();
                        return;
                    }
                    return;
                case 40:
                    toggleMicMute();
                    return;
                case 41:
                    sendSearchKey();
                    return;
                // Quick settings and notifications have no version check and reuse the shared call
                // after the switch.
                case 42:
                    service = serviceRef.get();
                    globalAction = GLOBAL_ACTION_QUICK_SETTINGS;
                    break;
                case 43:
                    service = serviceRef.get();
                    globalAction = GLOBAL_ACTION_NOTIFICATIONS;
                    break;
                case 44:
                    // The power dialog needs API 21 and split screen needs API 24; on older
                    // releases the case returns before the service or code is set.
                    if (Build.VERSION.SDK_INT >= 21) {
                        service = serviceRef.get();
                        globalAction = GLOBAL_ACTION_POWER_DIALOG;
                        break;
                    } else {
                        return;
                    }
                case 45:
                    if (Build.VERSION.SDK_INT >= 24) {
                        service = serviceRef.get();
                        globalAction = GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN;
                        break;
                    } else {
                        return;
                    }
                case 46:
                    // The all-apps action exists only from API 31 and the D-pad actions only from
                    // API 33, so each is guarded; these call performGlobalAction directly and
                    // return instead of using the shared call.
                    if (Build.VERSION.SDK_INT >= 31) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS);
                        return;
                    }
                    return;
                case 47:
                    if (Build.VERSION.SDK_INT >= 33) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_DPAD_CENTER);
                        return;
                    }
                    return;
                case 48:
                    if (Build.VERSION.SDK_INT >= 33) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_DPAD_UP);
                        return;
                    }
                    return;
                // DPAD_DOWN sets only the service and breaks, so it depends on globalAction
                // keeping its starting value of GLOBAL_ACTION_DPAD_DOWN; changing that initial value
                // would silently change what this action does.
                case 49:
                    if (Build.VERSION.SDK_INT >= 33) {
                        service = serviceRef.get();
                        break;
                    } else {
                        return;
                    }
                case 50:
                    if (Build.VERSION.SDK_INT >= 33) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_DPAD_LEFT);
                        return;
                    }
                    return;
                case 51:
                    if (Build.VERSION.SDK_INT >= 33) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_DPAD_RIGHT);
                        return;
                    }
                    return;
                case 52:
                    performScreenshot();
                    return;
                case 53:
                    toggleSilentMode();
                    return;
                case 54:
                    toggleRingerMode();
                    return;
                case 55:
                    toggleVibrateMode();
                    return;
                case 56:
                    if (Build.VERSION.SDK_INT >= 21) {
                        toggleColorInversion();
                        return;
                    }
                    return;
                case 57:
                    openSystemSettings();
                    return;
                case 58:
                    adjustBrightness(true);
                    return;
                case 59:
                    adjustBrightness(false);
                    return;
                case 60:
                    toggleAutoBrightness();
                    return;
                case 61:
                    adjustVolume(true);
                    return;
                case 62:
                    adjustVolume(false);
                    return;
                case 63:
                    toggleAutoRotate();
                    return;
                case 64:
                    toggleAutoRotation();
                    return;
                case 65:
                    openGoogleApp();
                    return;
                case 66:
                    // These two helpers receive whatever serviceRef currently holds as their
                    // Context, not this, so they see null once the reference has been cleared.
                    toggleScreenTimeoutSetting(serviceRef.get());
                    return;
                case 67:
                    openAppDetails(serviceRef.get());
                    return;
                // Reached for actionId -1, so unrecognised actions are ignored.
                default:
                    return;
            }
            // Only the quick settings, notifications, power dialog, split screen and D-pad down
            // branches get here; a null service throws here and is caught below.
            service.performGlobalAction(globalAction);
        } catch (Exception e) {
            // Errors are printed and dropped, so the caller gets no signal that the action failed.
            e.printStackTrace();
        }
    }

    /**
     * Bixby through accessibility: a fresh info with flags 0 drops FLAG_REQUEST_FILTER_KEY_EVENTS,
     * so key events stop reaching the service, and the volume, orientation-swap and media-stream
     * preferences are turned off (the older service's enableBixby).
     */
    public final void stopKeyEventsForBixby() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = 0;
        setServiceInfo(info);
        PrefUtils.putBoolean("pref_volup_enabled", false);
        PrefUtils.putBoolean("pref_voldown_enabled", false);
        PrefUtils.putBoolean("pref_swap_vol_orientation", false);
        PrefUtils.putBoolean("pref_media_stream", false);
    }

    /**
     * Does nothing while enabled is true. When it is false, the pref_wg_screen_on preference
     * selects between two paths, and either can end in an upward swipe. str is matched by
     * substring against action names, so it must be non-null once enabled is false.
     */
    public final void wakeScreenSwipe(String str) {
        // Preference branch: it runs for any str and always swipes. For example, a str ending in
        // HOME calls pressPower and then swipes, while a str ending in SCREEN_OFF skips pressPower
        // and swipes.
        if (!enabled && PrefUtils.getBoolean("pref_wg_screen_on")) {
            // The flashlight and screen-off actions skip the extra call before the swipe; every
            // other action makes it.
            if (!str.contains("TOGGLE_FLASHLIGHT") && !str.contains("SCREEN_OFF")) {
                pressPower();
            }
            // The shell input command drags from (100, 1200) to (100, 100) over 150 ms, an upward
            // swipe in screen pixels; the coordinates are fixed and are not scaled to the display
            // size.
            ShellCommand.run("input swipe 100 1200 100 100 150");
            return;
        }
        // Without the preference, only a screen-off action swipes. Testing enabled again here also
        // returns when the first condition failed only because enabled was true.
        if (enabled || !str.contains("SCREEN_OFF")) {
            return;
        }
        // Same fixed upward swipe as the preference branch, without the extra call.
        ShellCommand.run("input swipe 100 1200 100 100 150");
    }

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
                    // A null child is skipped, so the search goes on with the other nodes.
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) queue.addLast(child);
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Same breadth-first walk, returning the first node whose action list offers
     * ACTION_CLEAR_FOCUS. A null root ends the search with null.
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
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) queue.addLast(child);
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
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) queue.addLast(child);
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
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) queue.addLast(child);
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
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) queue.addLast(child);
                }
            }
        } catch (NullPointerException ex) { }

        return null;
    }

    /**
     * Re-applies root mode from the current pref_root value.
     */
    public final void restoreRootMode() {
        RootModeHelper.apply(this, PrefUtils.getBoolean("pref_root"));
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
                    SystemUtils.sendKeyEvent(this, keycodeValue);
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
                Context context = serviceRef.get();
                // When the server is not enabled, the non-root path does nothing and shows no
                // message.
                if (DeviceUtils.isKeycodeServerEnabled()) {
                    new ServerChecker();
                    // On a failed send it tells the user and turns off both
                    // keycode_server_disabled's opposite and pref_simulate_keycodes, so later
                    // calls skip the server until the preferences change again.
                    if (!new ServerChecker().sendCommand(keycodeValue + "YOUR_KEYCODE_TOKEN")) {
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
                    SystemUtils.sendKeyEvent(this, code);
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
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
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
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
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
     * Under root, pressPower is always called. Without root, it is called only when the device
     * admin is active or the SDK is 28 or higher.
     */
    public final void ensureInputAccess() {
        boolean hasInputAccess = true;

        if (!PrefUtils.getBoolean("pref_root")) {
            hasInputAccess = devicePolicyManager.isAdminActive(adminComponent) || Build.VERSION.SDK_INT >= 28;
        }

        if (hasInputAccess) {
            pressPower();
        }
    }

    /**
     * Injects one press as a down event followed by an up event through inputManager. inputManager must be
     * non-null, and a RemoteException from either call goes to the caller, which is
     * handleKeyEventCommand's fallback.
     */
    public final void injectKeyCode(int keyCode) throws RemoteException {
        long downTime = SystemClock.uptimeMillis();
        // Action 0 is ACTION_DOWN. Repeat count, meta state, device id, scan code and flags are
        // all zero.
        KeyEvent down = new KeyEvent(downTime, downTime, 0, keyCode, 0, 0, 0, 0, 0, -256);

        inputManager.injectInputEvent(down, 0);

        long upTime = SystemClock.uptimeMillis();
        // Action 1 is ACTION_UP. Its down time is its own timestamp rather than the down event's.
        KeyEvent up = new KeyEvent(upTime, upTime, 1, keyCode, 0, 0, 0, 0, 0, -256);

        inputManager.injectInputEvent(up, 0);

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
        volumeKeyPending = true;
        try {
            if (doVolUp) {
                // In the raise path most branches also need isVolumeInRange, so a stream out of
                // range falls through to the next branch instead of stopping.
                if (isMusicPlaying() && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (isInCall() && isVolumeInRange(AudioManager.STREAM_VOICE_CALL)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else if (isDoubleClickPending && DeviceUtils.shouldControlRinger(holdActive) && Build.VERSION.SDK_INT >= 23) {
                    // Leaving silent mode is allowed when the ringer is not silent or
                    // pref_dnd_disable is set; otherwise the ringer is moved to vibrate, which
                    // needs policy access.
                    if ((audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) || PrefUtils.getBoolean("pref_dnd_disable")) {
                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > audioManager.getStreamMaxVolume(AudioManager.STREAM_RING))
                            return;
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, buttonMode);
                    } else {
                        if (notif.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else {
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                } else if (isDoubleClickPending && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else if (Build.VERSION.SDK_INT >= 28 && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (holdActive || (altRingVolume && isVolumeInRange(AudioManager.STREAM_RING))) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, buttonMode);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && !PrefUtils.getBoolean("pref_dnd_disable")) {
                    // Only SDK 23 to 27 sends the user to the policy settings here; other levels
                    // set vibrate directly.
                    if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 27 && !notif.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                } else if (isVolumeInRange(AudioManager.STREAM_SYSTEM)) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);

                }

            } else {
                // The lower path does no isVolumeInRange checks, so each branch depends only on
                // playback, call and flag state.
                if (isMusicPlaying()) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE,AudioManager.FLAG_SHOW_UI);
                } else if (isInCall()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else if (isDoubleClickPending && DeviceUtils.shouldControlRinger(holdActive) && Build.VERSION.SDK_INT >= 23) {
                    // At ring volume 0, and unless pref_dnd_disable is set, lowering switches the
                    // ringer to silent before the adjustment. Both steps need policy access.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0 && !PrefUtils.getBoolean("pref_dnd_disable")) {
                        if (notif.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                        } else {
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                    }
                } else if (isDoubleClickPending) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else if (Build.VERSION.SDK_INT >= 28) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                } else if (holdActive || altRingVolume) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, buttonMode);
                } else if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0 && !PrefUtils.getBoolean("pref_dnd_disable")) {
                    if (Build.VERSION.SDK_INT >= 23 && !notif.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } else {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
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
                out = ShellCommand.run(prefLabel);
                // Root output of one character or less is dropped without a message. Longer output
                // reaches showMessage at the end.
                if (out.length() <= 1) {
                    return;
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    // Shizuku output is shown here and the method returns. Only an exception
                    // reaches the showMessage at the end, with shizuku_error.
                    out = shizukuService.exec2(prefLabel);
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
                    result = ShellCommand.runShell(prefLabel);
                } else {
                    if (prefLabel.contains(".sh")) {
                        result = ShellCommand.runShell("sh " + prefLabel);
                    } else {
                        result = ShellCommand.runShell("toybox " + prefLabel);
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
                            if (!entry.getKey().equals("pref_last_command") && entry.getValue().toString().contains(Uri.encode(intent.getStringExtra("prefLabel")))) {
                                fullPrefLabel = entry.getKey();
                                break;
                            }
                        }
                        // If no preference holds the label, nothing is rewritten or shown.
                        if (!fullPrefLabel.equals("")) {
                            PrefUtils.putString(fullPrefLabel, "#Intent;action=homebutton.intent.action.ACTION_SHELL_CMD;S.prefLabel=" + Uri.encode(correctLabel) + ";i.mode=0;S.iconResName=ic_shell;end");
                            PrefUtils.putString("pref_last_command", correctLabel);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("homebutton.intent.action.ACTION_CHANGED"));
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

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        // A null bitmap leaves the big picture empty rather than failing.
        style.bigPicture(image);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "BM_NOTIF_GENERAL");
        builder.setChannelId("BM_NOTIF_ID_SCREENSHOT");
        builder.setSmallIcon(R.drawable.ic_screenshot);
        builder.setPriority(0); // default priority
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        // Links the style and builder in both directions, and only when the style is not already
        // set.
        builder.setStyle(style);

        // The share subject uses the capture time when, formatted in the default locale, not the
        // time the notification is posted.
        String subject = String.format("Screenshot (%s)", DateFormat.getDateTimeInstance().format(new Date(when)));
        Intent gmailIntent = new Intent(Intent.ACTION_SEND);
        gmailIntent.setType("image/png");
        gmailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(screenshotUri, "image/png");
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Passed to the chooser so that, after the user picks a target, this broadcast carries the
        // notification id.
        PendingIntent chooserCallback = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), ShareReceiver.class).putExtra("ss_cancel_id", R.id.notification_screenshot),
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
                new Intent(getApplicationContext(), DeleteScreenshotReceiver.class).putExtra("ss_cancel_id", R.id.notification_screenshot).putExtra("screenshot_uri_id", screenshotUri.toString()),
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

        builder.setChannelId("BM_NOTIF_ID_SCREENSHOT");
        builder.setContentTitle(getString(R.string.screenshot_saved_title));
        builder.setContentText(getString(R.string.screenshot_saved_text));
        // This open intent, with FLAG_ACTIVITY_NEW_TASK, replaces the contentIntent set earlier
        // and is the one in place when build runs.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, openIntent2, PendingIntent.FLAG_IMMUTABLE));
        builder.setWhen(currentTimeMillis);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        Notification key = builder.build();
        // Clears FLAG_NO_CLEAR so the notification can be swiped away, together with the
        // auto-cancel flag set above.
        key.flags = key.flags & ~Notification.FLAG_NO_CLEAR;
        // Posts under the same id that the ss_cancel_id extras carry.
        getNotificationManager().notify(R.id.notification_screenshot, key);

        if (DeviceUtils.isToastEnabled(getApplicationContext())) {
            showMessage(getString(R.string.saved_to) + " " + filename);
        }
    }

    /**
     * Posts the toast to the main looper of the service in serviceRef, so it can be called from
     * executor threads. A cleared or unset serviceRef throws NullPointerException here.
     */
    public final void showMessage(String message) {
        new Handler(serviceRef.get().getMainLooper()).post(new Runnable() {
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

    public final void requestFingerprintGestures() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES;
            setServiceInfo(info);
        }
    }

    /*
     * Turns text lines from a key-event source into button behaviour. onLine parses each line into a
     * numeric key code and action, drops codes and states that the settings exclude, and then sends
     * the press to push-to-talk broadcasts, volume changes, or the single-, double- and long-press
     * logic. Static flags (enabled, dimmed, suspended, isLongPress, inRecents) and instance timing
     * fields (lastEventTime2, doubleTapFlag, the two runnables) carry over between calls, so a run of
     * lines forms one press sequence. Every setting is read again through PrefUtils on each line, so a
     * change applies from the next line.
     */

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
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("noroot_server_disabled"));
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
                vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                return;

            } else if (keyCode == 115) {
                if (keyAction == 0) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                return;
            }
        }

        if ((PrefUtils.getBoolean("pref_bixby_zello_ptt") && keyCode == 703)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            vibrateFor(PrefUtils.getInt("pref_bixby_vibrate"));
            return;
        }

        if ((PrefUtils.getBoolean("pref_assist_zello_ptt") && keyCode == 377)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            vibrateFor(PrefUtils.getInt("pref_assist_vibrate"));
            return;
        }

        if ((PrefUtils.getBoolean("pref_cam_zello_ptt") && keyCode == 212)) {
            if (keyAction == 0) {
                sendPttBroadcast(true);
            } else {
                sendPttBroadcast(false);
            }
            vibrateFor(PrefUtils.getInt("pref_cam_vibrate"));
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
                vibrateFor(PrefUtils.getInt(keyCode + "_vibrate"));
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
        // and calls playButtonSound(). When the button's enabled setting is off, each case returns
        // here, except that volume keys still change the volume.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (PrefUtils.getBoolean("pref_voldown_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                            playButtonSound();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                            playButtonSound();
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
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                            playButtonSound();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                            playButtonSound();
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
                            vibrateFor(PrefUtils.getInt("pref_bixby_vibrate"));
                            playButtonSound();
                        }
                    }

                } else {
                    // Disabled Bixby key: the down action only vibrates, with no playButtonSound(),
                    // and then every action returns.
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_bixby_vibrate"));
                        }
                    }
                    return;
                }
                break;
            case 377:
                if (PrefUtils.getBoolean("pref_assist_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_assist_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_assist_vibrate"));
                            playButtonSound();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_assist_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_assist_vibrate"));
                        }
                    }
                    return;
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (PrefUtils.getBoolean("pref_headsethook_enabled")) {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_headsethook_vibrate"));
                            playButtonSound();
                        }
                    }
                } else {
                    if (keyAction == 0) {
                        if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt("pref_headsethook_vibrate"));
                            playButtonSound();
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
                    vibrateFor(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(10000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sr"));
                }
            } else if (keyAction == 2) {
                if (!PrefUtils.getString("pref_wg_sl").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_sl").contains("homebutton.intent.action.DEFAULT")) {
                    vibrateFor(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(20000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sl"));
                }
            } else if (keyAction == 3) {
                if (!PrefUtils.getString("pref_wg_su").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_su").contains("homebutton.intent.action.DEFAULT")) {
                    vibrateFor(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(30000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_su"));
                }
            } else if (keyAction == 4) {
                if (!PrefUtils.getString("pref_wg_sd").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_sd").contains("homebutton.intent.action.DEFAULT")) {
                    vibrateFor(PrefUtils.getInt("pref_wg_vib"));
                    handleSingleTap(40000);
                    wakeScreenSwipe(PrefUtils.getString("pref_wg_sd"));
                }
            } else if (keyAction == 5) {
                if (!PrefUtils.getString("pref_wg_dt").contains("homebutton.intent.action.NO_ACTION") && !PrefUtils.getString("pref_wg_dt").contains("homebutton.intent.action.DEFAULT")) {
                    vibrateFor(PrefUtils.getInt("pref_wg_vib"));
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
                // Example: delay 300, previous up of the same key at 1000, this up at 1200. 200 <
                // 300, so it is a double tap and the pending single tap is cancelled.
                if (timeStamp - lastEventTime2 < PrefUtils.getLong("pref_doubletap_delay") && keyCode == lastKeyCode) {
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
            lastKeyCode = keyCode;
            if (isLongPress) {
                return;
            }

            if (doubleTapFlag) {
                try {
                    handleDoubleTap(keyCode);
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
                    pressPower();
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
                    pressPower();
                }
            }
            if (PrefUtils.getBoolean("pref_motion_sound")) {
                playSound();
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

    /*
     * Turns hardware key presses, gestures and related events into user-configured actions from inside
     * an accessibility service. Single taps and long presses map a key code either to a per-key
     * package launch or to an ActionHandler constant that is passed to dispatchGesture. Long presses
     * first give feedback through runKeyAction. Other paths return to the previous app, lock the
     * screen, fake a headset-hook key and open the input method picker, each picking a strategy from
     * the SDK level and from the root, Shizuku and permission state. Shared state sits in static
     * fields, serviceRef chief among them, and most settings are read again through PrefUtils on each
     * call.
     */

    /**
     * Creates the NotificationManager on first use and returns that cached instance on later
     * calls.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        }
        return notificationManager;
    }

    /**
     * The secure setting holds a flattened "package/class" component, and only the package part is
     * returned. A missing setting returns null; a value that can't be parsed throws, which is
     * caught and gives "inputmethod".
     */
    public final String getDefaultInputMethodPackage() {
        try {
            String str = Settings.Secure.getString(this.getContentResolver(), "default_input_method");
            return str != null ? ComponentName.unflattenFromString(str).getPackageName() : str;
        } catch (Exception ignored) {
        }
        return "inputmethod";
    }

    /**
     * Picks one of three ways back by SDK level: a double switch through recents on 24 and up, a
     * direct task move below 21, and a relaunch of the package otherwise, which also covers 24 and
     * up when disableRecentsSwitch is set.
     */
    public final void returnToPreviousApp(String pkg_name) {
        int sdk = Build.VERSION.SDK_INT;
        // Recents must be on screen before switchToLastTask runs, so that call is delayed: 250 ms
        // on SDK 28 and up, 100 ms below.
        if (sdk >= 24 && !disableRecentsSwitch) {
            serviceRef.get().performGlobalAction(GLOBAL_ACTION_RECENTS);
            try {
                new Handler(getMainLooper()).postDelayed(() -> switchToLastTask(), sdk >= 28 ? 250L : 100L);
            } catch (Exception ignored) {
            }
        } else if (sdk < 21) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most five recent tasks; with fewer than three, nothing happens.
            List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(5, 2);
            if (recentTasks != null) {
                try {
                    if (recentTasks.size() >= 3) {
                        ActivityManager.RecentTaskInfo info = null;
                        // Takes the first task whose base package equals lastActivityName; with
                        // none, the third task is used, so for tasks [current, launcher, mail] the
                        // mail task comes forward.
                        for (int index = 0; index < recentTasks.size(); index++) {
                            if (recentTasks.get(index).baseIntent.getComponent().getPackageName().equals(lastActivityName)) {
                                info = recentTasks.get(index);
                                break;
                            }
                        }
                        // Fall back to the third recent task when the last app is not found
                        activityManager.moveTaskToFront(info != null ? info.id : recentTasks.get(2).id, 0);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // A null lastActivityName does nothing. A package without a launch intent makes
            // setFlags throw, and the outer catch then shows the not-available message.
            try {
                if (lastActivityName != null) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                    try {
                        // If the PendingIntent send throws, a fresh launch intent with the same
                        // flags is started directly.
                        sendPendingIntent(pendingIntent);
                    } catch (Exception e) {
                        Intent fallbackIntent = getPackageManager().getLaunchIntentForPackage(lastActivityName);
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        startActivity(fallbackIntent);
                    }
                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
            }
        }
    }

    /**
     * A per-key package override always comes first. Otherwise the switch picks a fixed
     * ActionHandler constant per code, and any exception from the action is swallowed so that one
     * bad press is silently ignored.
     */
    public final void handleSingleTap(int keyCode) {
        try {
            if (allowedPackages.contains("" + keyCode)) {
                launchPackage(keyCode + "_single_tap");
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    dispatchGesture(ActionHandler.HOME_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    dispatchGesture(ActionHandler.BACK_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_MENU:
                // Menu and app-switch keys share the recents single-tap action.
                case KeyEvent.KEYCODE_APP_SWITCH:
                    dispatchGesture(ActionHandler.RECENTS_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    dispatchGesture(ActionHandler.CAM_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    dispatchGesture(ActionHandler.HEADSETHOOK_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    dispatchGesture(ActionHandler.VOLUP_SINGLE_TAP);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    dispatchGesture(ActionHandler.VOLDOWN_SINGLE_TAP);
                    break;
                // Codes 9999, 377, 1082, 9994 and the multiples of 10000 are not platform key
                // codes handled above; each is passed straight to its own ActionHandler constant.
                case 9999:
                    dispatchGesture(ActionHandler.EDGE_SINGLE_TAP);
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    dispatchGesture(ActionHandler.MUTE_SINGLE_TAP);
                    break;

                case 377:
                    dispatchGesture(ActionHandler.ASSIST_SINGLE_TAP);
                    break;
                case 1082:
                    dispatchGesture(ActionHandler.BIXBY_SINGLE_TAP);
                    break;
                case 9994:
                    dispatchGesture(ActionHandler.MOTION_SINGLE_TAP);
                    break;
                case 50000:
                    dispatchGesture(ActionHandler.WG_DOUBLE_TAP);
                    break;
                case 20000:
                    dispatchGesture(ActionHandler.WG_SWEEP_LEFT);
                    break;
                case 10000:
                    dispatchGesture(ActionHandler.WG_SWEEP_RIGHT);
                    break;
                case 30000:
                    dispatchGesture(ActionHandler.WG_SWEEP_UP);
                    break;
                case 40000:
                    dispatchGesture(ActionHandler.WG_SWEEP_DOWN);
                    break;
                default:
                    if (allowedPackages.contains("" + keyCode)) {
                        launchPackage(keyCode + "_single_tap");
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    // The power key: pressed with root; otherwise the screen is woken while off and locked while on
    // (below Android 9 with the alt-lock option and the keyguard unlocked, by the blank screen).
    public final void pressPower() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (PrefUtils.getBoolean("pref_root")) {
            SystemUtils.sendKeyEvent(this, "26");
        } else if (!powerManager.isInteractive()) {
            powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "homebutton:wake").acquire(500);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } else if (PrefUtils.getBoolean("pref_alt_lock") && !isKeyguardLocked(this)) {
            startActivity(new Intent(this, BlankActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            devicePolicyManager.lockNow();
        }
    }

    public final native void c3();

    /**
     * Long presses give feedback before the action: runKeyAction gets the stored vibration value
     * unless the key's action string contains NO_ACTION, SOUNDMODE or VIBMODE. Then the mapped
     * gesture or package launch runs, and exceptions are swallowed.
     */
    public final void handleLongPress(int keyCode) {
        try {
            // For an overridden key only NO_ACTION suppresses the feedback; SOUNDMODE and VIBMODE
            // still give it here.
            if (allowedPackages.contains("" + keyCode)) {
                if (!PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION")) {
                    vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                }
                launchPackage(keyCode + "_long_press");
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    if (!PrefUtils.getString("pref_home_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_home_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_home_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }

                    // With "pref_home_long_press" holding the default action, altHome false,
                    // altLauncher false and recentsOnHomeLongPress true, recents opens. With
                    // either alt flag set, openGoogleApp runs. Any other action string goes to
                    // HOME_LONG_PRESS.
                    if ((altHome || altLauncher) && PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        openGoogleApp();
                    } else if (recentsOnHomeLongPress && PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                        serviceRef.get().performGlobalAction(GLOBAL_ACTION_RECENTS);
                    } else {
                        dispatchGesture(ActionHandler.HOME_LONG_PRESS);
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_APP_SWITCH:
                    if (!PrefUtils.getString("pref_recents_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_recents_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_recents_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.RECENTS_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    if (!PrefUtils.getString("pref_cam_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_cam_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_cam_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.CAM_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (!PrefUtils.getString("pref_headsethook_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_headsethook_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_headsethook_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.HEADSETHOOK_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (!PrefUtils.getString("pref_back_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_back_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_back_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.BACK_LONG_PRESS);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    // Volume keys read their feedback strength from "pref_vol_vibrate_long". They
                    // also skip feedback when the single-tap action for the same key contains the
                    // scroll action.
                    if (!PrefUtils.getString("pref_volup_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_UP") && !PrefUtils.getString("pref_volup_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_volup_long_press").contains("VIBMODE")) {
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate_long"));
                    }

                    dispatchGesture(ActionHandler.VOLUP_LONG_PRESS);
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (!PrefUtils.getString("pref_voldown_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.ACTION_SCROLL_DOWN") && !PrefUtils.getString("pref_voldown_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_voldown_long_press").contains("VIBMODE")) {
                            vibrateFor(PrefUtils.getInt("pref_vol_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.VOLDOWN_LONG_PRESS);
                    break;
                }

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    if (!PrefUtils.getString("pref_mute_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_mute_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_mute_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.MUTE_LONG_PRESS);
                    break;

                case 377:
                    if (!PrefUtils.getString("pref_assist_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_assist_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_assist_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.ASSIST_LONG_PRESS);
                    break;
                case 1082:
                    if (!PrefUtils.getString("pref_bixby_long_press").contains("NO_ACTION") && !PrefUtils.getString("pref_bixby_long_press").contains("SOUNDMODE") && !PrefUtils.getString("pref_bixby_long_press").contains("VIBMODE")) {
                        vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                    }
                    dispatchGesture(ActionHandler.BIXBY_LONG_PRESS);
                    break;
                // Unlisted codes act only if they are in allowedPackages, with the same three-word
                // feedback test as the fixed keys.
                default:
                    if (allowedPackages.contains("" + keyCode)) {
                        if (!PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION") && !PrefUtils.getString(keyCode + "_long_press").contains("SOUNDMODE") && !PrefUtils.getString(keyCode + "_long_press").contains("VIBMODE")) {
                            vibrateFor(PrefUtils.getInt("pref_vibrate_long"));
                        }
                        launchPackage(keyCode + "_long_press");
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the gesture server only when bixby or assist is on without root, or edge or motion
     * is on. The server is stopped first, and the access checks and device test are captured now
     * for the call posted 400 ms later. That delayed call is queued before startServer's result is
     * known, and is cancelled when the start fails.
     */
    public void reapplyRootMode() {
        try {
            if (PrefUtils.getBoolean("pref_bixby_enabled") && !PrefUtils.getBoolean("pref_root")
                    || PrefUtils.getBoolean("pref_assist_enabled") && !PrefUtils.getBoolean("pref_root")
                    || PrefUtils.getBoolean("pref_edge_enabled") || PrefUtils.getBoolean("pref_motion_enabled")) {
                stopGestureServerAsync();
                boolean inputAccess = DeviceUtils.checkInputAccess();
                String device = Build.DEVICE;
                // Pixel 4 (coral / flame)
                boolean isPixel4 = device.contains("coral") || device.contains("flame");
                boolean sensorAccess = DeviceUtils.checkSensorAccess();
                Handler handler = new Handler();
                Runnable restart = () -> applyRootSettingAsync(inputAccess, isPixel4, sensorAccess);
                handler.postDelayed(restart, 400L);
                // On a failed start the restart is cancelled, the server is stopped again, all four
                // feature prefs are turned off and the user is asked to restart.
                if (DeviceUtils.startServer(getFilesDir().getPath(), PrefUtils.getBoolean("pref_root"))) {
                    return;
                }
                handler.removeCallbacks(restart);
                stopGestureServerAsync();
                PrefUtils.putBoolean("pref_bixby_enabled", false);
                PrefUtils.putBoolean("pref_edge_enabled", false);
                PrefUtils.putBoolean("pref_assist_enabled", false);
                PrefUtils.putBoolean("pref_motion_enabled", false);
                try {
                    showMessage(getString(R.string.not_available) + " Please restart your phone");
                    return;
                } catch (Exception ignored) {
                }
            }
            // Reached when no feature needs the server, or when showing the failure message
            // throws; either way the server is stopped.
            stopGestureServerAsync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the music stream's maximum while music plays, and the ring stream's while in a call,
     * each only when isVolumeInRange accepts that stream; in every other case it returns 26.
     */
    public final int getMaxVolume() {
        if (isMusicPlaying() && isVolumeInRange(AudioManager.STREAM_MUSIC)) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        if (isInCall() && isVolumeInRange(AudioManager.STREAM_RING)) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        }
        return 26;
    }

    /**
     * Does anything only when "pref_screenoff_lp" is on. On O and up it builds a FeatureState
     * around keyListener, keeps it in the static helper, and with the volume-key permission
     * invokes its stored method. Below O nothing is registered; a missing permission only shows a
     * message.
     */
    public final void initScreenOffListener(Context context) {
        if (PrefUtils.getBoolean("pref_screenoff_lp")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                helper = new FeatureState(context, keyListener);
                if (hasVolumeKeyPermission(context) && PrefUtils.getBoolean("pref_screenoff_lp")) {
                    FeatureState state = helper;
                    // Registers the listener through reflection
                    try {
                        state.method.invoke(state.target, state.argument, null);
                    } catch (Exception e) {
                        // Reflection failures are printed, not rethrown, so the service keeps
                        // running without the listener.
                        e.printStackTrace();
                    }
                }
            } else if (!hasVolumeKeyPermission(context)) {
                showMessage(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * A null intent, one without a "mode" extra, or isScreenRecording set all leave the mode
     * unchanged.
     */
    public final void handleModeIntent(Intent intent) {
        if (intent != null && intent.hasExtra("mode") && !isScreenRecording) {
            launchShortcut(intent);
        }
    }

    public final native void f3();

    /**
     * Runs stopGestureServer on TaskExecutor and returns before the stop finishes, so callers
     * continue without waiting.
     */
    public final void stopGestureServerAsync() {
        HomeButtonApplication.getExecutor().execute(() -> stopGestureServer());
    }

    // Microphone mute toggle.
    public final void toggleMicMute() {
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
    }

    // Mute toggle.
    public final void toggleMute() {
        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * On SDK 21 and up with dimmed2 false, system dialogs are closed first: by broadcast before S,
     * by the dismiss-shade global action from S on. lastIntent is then sent as a PendingIntent,
     * with a plain startActivity if sending throws. In every other case the home action runs.
     */
    public final void lockScreen() {
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && !dimmed2) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    this.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                } catch (Exception ignored) {
                }
            } else {
                serviceRef.get().performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            }
            try {
                sendPendingIntent(PendingIntent.getActivity(this, 0, lastIntent, PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception e) {
                startActivity(lastIntent);
            }
        } else {
            serviceRef.get().performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    /**
     * Tries the ways to fake a headset-hook press in a fixed order. First comes the global action
     * when the "available" value contains "10" on S and up, then root, then Shizuku, then the
     * input-method path. Any uncaught failure shows the not-available message.
     */
    public final void simulateHeadsetHook() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PrefUtils.getString("available").contains("10")) {
                performGlobalAction(GLOBAL_ACTION_KEYCODE_HEADSETHOOK);
            } else if (PrefUtils.getBoolean("pref_root")) {
                int SDK_CHECK = Build.VERSION.SDK_INT;
                // On SDK 34 and up, or with altInput, root sends a shell input command; below that
                // ColorUtils.injectKey is used.
                if (SDK_CHECK >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE || altInput) {
                    Intent[] intents = DeviceUtils.intents;
                    ShellCommand.run("input keyevent KEYCODE_HEADSETHOOK");
                } else {
                    SystemUtils.sendKeyEvent(this, String.valueOf(KeyEvent.KEYCODE_HEADSETHOOK));
                }
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    // If the Shizuku injection throws, the input-method path is used only with
                    // WRITE_SECURE_SETTINGS granted; otherwise a Shizuku error is shown.
                    injectKeyCode(KeyEvent.KEYCODE_HEADSETHOOK);
                } catch (Exception f) {
                    if (ContextCompat.checkSelfPermission(serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                        sendKeyViaInputMethod(KeyEvent.KEYCODE_HEADSETHOOK);
                    } else {
                        showMessage(getString(R.string.shizuku_error));
                    }
                }
            } else {
                int granted = ContextCompat.checkSelfPermission(serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS");
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    sendKeyViaInputMethod(KeyEvent.KEYCODE_HEADSETHOOK);
                } else {
                    ServerChecker checker = new ServerChecker();
                    // When the server check fails, the user is told and key simulation is turned
                    // off through two prefs, so later presses stop trying this path.
                    if (!new ServerChecker().sendCommand("079k45tT8s1")) {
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
     * Root, or no Shizuku, uses the server path and returns early. That path starts the server
     * when a feature that needs it is on, with finishRootSetup queued 800 ms ahead, and otherwise
     * cancels the restart job and calls AppContext.reset. Shizuku without root copies keyeventd
     * into /data/local/tmp and restarts it through Shizuku.
     */
    public final void setupKeyEventDaemon() {
        try {
            if (PrefUtils.getBoolean("pref_root") || !PrefUtils.getBoolean("pref_shizuku")) {
                if ((PrefUtils.getBoolean("pref_screenoff") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_bixby_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_wg_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (PrefUtils.getBoolean("pref_assist_enabled") && PrefUtils.getBoolean("pref_root")) ||
                        (!(PrefUtils.getBoolean("pref_root")) && PrefUtils.getBoolean("pref_screenoff_noroot"))) {

                    AppContext.reset();
                    new Handler().postDelayed(this::finishRootSetup, 800);
                    // Without root, RestartService restarts the server through job 123 after 9 minutes.
                    if (!PrefUtils.getBoolean("pref_root") && Build.VERSION.SDK_INT >= 24) {
                        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(123, new ComponentName(this, RestartService.class)).setMinimumLatency(TimeUnit.MINUTES.toMillis(9)).build());
                    }

                    // Marks that the server was started without root for screen-off handling; the
                    // flag is set before startServer runs.
                    if (!(PrefUtils.getBoolean("pref_root")) && PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        PrefUtils.putBoolean("noroot_server", true);
                    }

                    // A failed start resets the context again and turns off bixby, assist and
                    // screen-off so they are not retried on the next call.
                    if (!(DeviceUtils.startServer(getFilesDir().getPath(), PrefUtils.getBoolean("pref_root")))) {
                        AppContext.reset();
                        PrefUtils.putBoolean("pref_bixby_enabled", false);
                        PrefUtils.putBoolean("pref_assist_enabled", false);
                        PrefUtils.putBoolean("pref_screenoff", false);
                        try {
                            showMessage(serviceRef.get().getString(R.string.not_available) + "Please restart your phone");
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancel(123);
                    AppContext.reset();
                }
                return;
            }

            // The non-root screen-off option is cleared on the Shizuku path, since it belongs to
            // the server path.
            PrefUtils.putBoolean("pref_screenoff_noroot", false);
            // With screen-off disabled, the running daemon is told to stop by local broadcast and
            // no binary is copied or started.
            if (!PrefUtils.getBoolean("pref_screenoff")) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_STOP_KEYEVENT"));
                AppContext.reset();
                return;
            }
            Context applicationContext = getApplicationContext();
            IShizukuAidlInterface service = shizukuService;
            File file = DaemonInstaller.extractBinary(applicationContext);
            // If extraction returns null the copy is skipped, but the restart below still runs
            // whatever binary already sits at that path.
            if (file != null) {
                try {
                    service.exec2("cp " + file.getAbsolutePath() + " /data/local/tmp/keyeventd");
                    service.exec2("chmod 0755 /data/local/tmp/keyeventd");
                } catch (RemoteException ignored) {
                }
            }
        } catch (Exception e) {
            // Any failure while preparing returns before the restart, so a half-copied binary is
            // not launched.
            e.printStackTrace();
            return;
        }

        // Restart the daemon through Shizuku
        try {
            // The old daemon is killed before the new start so only one keyeventd runs; output
            // containing "fail" turns Shizuku off for later calls.
            shizukuService.exec2("killall keyeventd");
            if (shizukuService.exec2("/data/local/tmp/keyeventd").contains("fail")) {
                PrefUtils.putBoolean("pref_shizuku", false);
                showMessage(getString(R.string.shizuku_error));
                return;
            }
            AppContext.reset();
            // restoreRootMode runs 800 ms later, after the reset and the daemon start.
            new Handler().postDelayed(this::restoreRootMode, 800);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without root below SDK 29 the picker opens directly, below O always and from O on only with
     * WRITE_SECURE_SETTINGS. With root, or on SDK 29 and up, HelperActivity is launched when root
     * or that permission is present. Any other case falls through to the permission message, for
     * example SDK 27 without root or permission.
     */
    public final void openInputMethodPicker() {
        if (!PrefUtils.getBoolean("pref_root") && Build.VERSION.SDK_INT < 29) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                return;
            }
        } else if (PrefUtils.getBoolean("pref_root") || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(serviceRef.get(), HelperActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(serviceRef.get(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            try {
                // A failed send is ignored and the method returns without the permission message.
                sendPendingIntent(pendingIntent);
            } catch (Exception ignored) {
            }
            return;
        }
        showMessage(getString(R.string.permission_denied));
    }

    /*
     * Implements an accessibility service that turns configured button and gesture actions into
     * intents, broadcasts, screenshots and key events, picking a method from the Android version and
     * the user's preferences. loadActionMap reads each preference string through parseIntentUri into
     * actionMap and copies the preference sets into the static fields. launchPrefIntent rebuilds a
     * target intent from string extras and sends it as an activity or a broadcast. performScreenshot
     * and sendSearchKey try root shell, shizukuService, the keycode server or platform APIs in a
     * fixed order. ensureServiceAllowed shuts the service down and posts a notification when
     * MainActivity reports it disabled. Several paths reach the running instance through the static
     * serviceRef.
     */

    // Opens the Google app.
    public final void openGoogleApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
        if (intent == null) {
            showMessage(getString(R.string.not_available));
            return;
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Teardown when the system unbinds the service: the receivers onServiceConnected registered.
    public final void unregisterScreenReceivers() {
        try {
            unregisterReceiver(screenReceiver2);
        } catch (Exception ignored) {
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(screenReceiver);
    }

    // Opens the assistant.
    public final void openAssistant() {
        try {
            startActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Only MODE_IN_CALL counts, so modes such as MODE_IN_COMMUNICATION or MODE_RINGTONE give
     * false.
     */
    public final boolean isInCall() {
        return audioManager.getMode()==AudioManager.MODE_IN_CALL;
    }

    /**
     * Returns true at once when MainActivity.isServiceEnabled reports the service enabled.
     * Otherwise it returns false. When the foreground package is the settings app it returns
     * without side effects; in every other case it first stops the related services and posts a
     * notification pointing to accessibility settings. It is synchronized, so two concurrent
     * callers cannot run the teardown at the same time.
     */
    public final synchronized boolean ensureServiceAllowed(Context context) {
        if (!MainActivity.isServiceEnabled(context)) {
            try {
                // A null currentPackage throws here; the catch below swallows it, so the teardown
                // still runs.
                if (currentPackage.equals("com.android.settings") ) {
                    return false;
                }
            } catch (NullPointerException e) {
            }

            // The three teardown steps share one try, so if one step throws, the later ones are
            // skipped. The notification below is still posted either way.
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_STOP"));
                // disableSelf exists only from API 24, so older versions rely on stopping
                // HomeButtonService alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    disableSelf();
                }
                context.stopService(new Intent(context, HomeButtonService.class));
            } catch (Exception e) {

            }

            try {
                // Android 8 and later show no notification without a channel, so the channel is
                // created first. Calling createNotificationChannel again with the same id does not
                // create a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel("BM_NOTIF_ID_GENERAL",
                                    "BM_NOTIF_GENERAL",
                                    NotificationManager.IMPORTANCE_MIN);
                    channel.setShowBadge(true);
                    channel.setImportance(NotificationManager.IMPORTANCE_MIN);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BM_NOTIF_GENERAL");
                // Pins the notification to the channel id created above rather than to the name
                // passed to the constructor.
                builder.setChannelId("BM_NOTIF_ID_GENERAL");
                builder.setSmallIcon(R.drawable.ic_bm_notif);
                builder.setContentTitle("Please restart Button Mapper");
                builder.setContentText("Go to Accessbility Services");
                builder.setAutoCancel(true);
                builder.setOnlyAlertOnce(true);
                final Intent notifIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
                // FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent with request code 0
                // instead of keeping its old contents.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, notifIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(96, builder.build());
            } catch (Exception e) {

            }
            // False is returned even if posting the notification failed, because the exception
            // above is swallowed.
            return false;
        }

        return true;
    }


    /**
     * Rebuilds every mapping from preferences in one pass. Each value goes through parseIntentUri,
     * so a missing or malformed preference stores a null Intent under its key instead of dropping
     * the key.
     */
    public final void loadActionMap() {
        actionMap = new HashMap(18);
        actionMap.put(ActionHandler.HOME_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_home_single_tap")));

        actionMap.put(ActionHandler.HOME_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_home_long_press")));
        actionMap.put(ActionHandler.HOME_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_home_double_tap")));


        actionMap.put(ActionHandler.BACK_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_back_single_tap")));
        actionMap.put(ActionHandler.BACK_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_back_long_press")));
        actionMap.put(ActionHandler.BACK_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_back_double_tap")));
        actionMap.put(ActionHandler.RECENTS_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_recents_single_tap")));
        actionMap.put(ActionHandler.RECENTS_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_recents_long_press")));
        actionMap.put(ActionHandler.RECENTS_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_recents_double_tap")));
        actionMap.put(ActionHandler.VOLUP_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_volup_single_tap")));
        actionMap.put(ActionHandler.VOLUP_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_volup_long_press")));
        actionMap.put(ActionHandler.VOLUP_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_volup_double_tap")));
        actionMap.put(ActionHandler.VOLDOWN_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_voldown_single_tap")));
        actionMap.put(ActionHandler.VOLDOWN_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_voldown_long_press")));
        actionMap.put(ActionHandler.VOLDOWN_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_voldown_double_tap")));
        actionMap.put(ActionHandler.CAM_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_cam_single_tap")));
        actionMap.put(ActionHandler.CAM_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_cam_long_press")));
        actionMap.put(ActionHandler.CAM_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_cam_double_tap")));
        actionMap.put(ActionHandler.MUTE_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_mute_single_tap")));
        actionMap.put(ActionHandler.MUTE_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_mute_long_press")));
        actionMap.put(ActionHandler.MUTE_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_mute_double_tap")));
        actionMap.put(ActionHandler.BIXBY_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_bixby_single_tap")));
        actionMap.put(ActionHandler.BIXBY_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_bixby_long_press")));
        actionMap.put(ActionHandler.BIXBY_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_bixby_double_tap")));
        actionMap.put(ActionHandler.EDGE_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_edge_single_tap")));
        actionMap.put(ActionHandler.ASSIST_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_assist_single_tap")));
        actionMap.put(ActionHandler.ASSIST_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_assist_long_press")));
        actionMap.put(ActionHandler.ASSIST_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_assist_double_tap")));
        actionMap.put(ActionHandler.MOTION_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_motion_single_tap")));

        // The gesture mappings use short preference keys, so a key renamed here must match
        // whatever writes those preferences.
        actionMap.put(ActionHandler.WG_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_wg_dt")));
        actionMap.put(ActionHandler.WG_SWEEP_DOWN, parseIntentUri(PrefUtils.getString("pref_wg_sd")));
        actionMap.put(ActionHandler.WG_SWEEP_UP, parseIntentUri(PrefUtils.getString("pref_wg_su")));
        actionMap.put(ActionHandler.WG_SWEEP_LEFT, parseIntentUri(PrefUtils.getString("pref_wg_sl")));
        actionMap.put(ActionHandler.WG_SWEEP_RIGHT, parseIntentUri(PrefUtils.getString("pref_wg_sr")));
        actionMap.put(ActionHandler.HEADSETHOOK_SINGLE_TAP, parseIntentUri(PrefUtils.getString("pref_headsethook_single_tap")));
        actionMap.put(ActionHandler.HEADSETHOOK_LONG_PRESS, parseIntentUri(PrefUtils.getString("pref_headsethook_long_press")));
        actionMap.put(ActionHandler.HEADSETHOOK_DOUBLE_TAP, parseIntentUri(PrefUtils.getString("pref_headsethook_double_tap")));
        actionMap.put(ActionHandler.FINGERPRINT_UP, parseIntentUri(PrefUtils.getString("pref_fp_up")));
        actionMap.put(ActionHandler.FINGERPRINT_DOWN, parseIntentUri(PrefUtils.getString("pref_fp_down")));
        actionMap.put(ActionHandler.FINGERPRINT_RIGHT, parseIntentUri(PrefUtils.getString("pref_fp_right")));

        actionMap.put(ActionHandler.FINGERPRINT_LEFT, parseIntentUri(PrefUtils.getString("pref_fp_left")));

        // Passing null to the HashSet copy constructor throws, so PrefUtils.getStringSet must
        // return a set, possibly empty, for both keys.
        Set customButtons = PrefUtils.getStringSet("pref_custom_buttons");
        allowedPackages = new HashSet(customButtons);

        homescreenOff = PrefUtils.getBoolean("pref_homescreen_off");

        Set bypassApps = PrefUtils.getStringSet("pref_apps_bypass");
        activeListeners = new HashSet(bypassApps);

    }

    /**
     * Returns null in two cases, a null argument or a URISyntaxException, so callers cannot tell a
     * missing preference from a malformed one. Flags 0 means the string is read as a plain intent
     * URI, as produced by Intent.toUri.
     */
    public final Intent parseIntentUri(String uri) {
        if (uri == null)
            return null;

        Intent intent = null;
        try {
            intent = Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {

        }
        return intent;
    }

    /**
     * Builds intent2 from string extras on the given intent: prefLabel becomes the action, and
     * prefPackage, prefData and prefComp narrow the target. prefExtra and prefExtra2 each add one
     * typed extra. prefActivity then selects delivery through an activity PendingIntent or through
     * a plain broadcast. Any failure shows the not_available message instead of throwing.
     */
    public final void launchPrefIntent(Intent intent) {
        try {
            String prefLabel = intent.getStringExtra("prefLabel");
            String prefPackage = intent.getStringExtra("prefPackage");
            String prefData = intent.getStringExtra("prefData");
            String prefComp = intent.getStringExtra("prefComp");
            String prefExtra = intent.getStringExtra("prefExtra");
            String prefExtra2 = intent.getStringExtra("prefExtra2");
            boolean prefActivity;
            prefActivity = intent.getBooleanExtra("prefActivity", false);
            Intent intent2 = new Intent(prefLabel);
            // A package is set only when it is longer than two characters, so values such as "" or
            // "0" leave the intent unrestricted.
            if (prefPackage != null) {
                if (prefPackage.length() > 2)
                    intent2.setPackage(prefPackage);
            }
            if (prefData != null) {
                if (prefData.length() > 0)
                    intent2.setData(Uri.parse(prefData));
            }

            // The component needs prefPackage to be non-null but not longer than two characters,
            // so a short package can still be combined with a class name here even though
            // setPackage skipped it.
            if (prefComp != null && prefPackage != null) {
                if (prefComp.length() > 0) {
                    ComponentName comp = new ComponentName(prefPackage, prefComp);
                    intent2.setComponent(comp);
                }
            }
            try {
                if (prefExtra != null) {
                    if (prefExtra.contains(":")) {
                        try {
                            String[] extraArray = prefExtra.split(":", 2);
                            String key = extraArray[0];
                            String value = extraArray[1];
                            // Picks the extra's type in this order: exact "true" or "false"
                            // becomes a boolean. Any letter triggers a suffix check, where "2.5D"
                            // gives a double, "2.5F" a float and "7L" a long, and any other
                            // lettered value such as "abc" or "1e5" stays a string. Otherwise a
                            // value with digits gives a float if it contains "." or ",", and an
                            // int if not.
                            if (value.equals("true") || value.equals("false")) {
                                boolean b = Boolean.parseBoolean(value);
                                intent2.putExtra(key, b);
                            } else if (Pattern.matches(".*[a-zA-Z]+.*", value)) {
                                if (value.substring(value.length() - 1).equals("D")) {
                                    value = value.substring(0, value.length() - 1);
                                    double dd = Double.parseDouble(value);
                                    intent2.putExtra(key, dd);
                                } else if (value.substring(value.length() - 1).equals("F")) {
                                    value = value.substring(0, value.length() - 1);
                                    float f = Float.parseFloat(value);
                                    intent2.putExtra(key, f);
                                } else if (value.substring(value.length() - 1).equals("L")) {
                                    value = value.substring(0, value.length() - 1);
                                    long l = Long.parseLong(value);
                                    intent2.putExtra(key, l);
                                } else {
                                    intent2.putExtra(key, value);
                                }
                            } else {
                                try {
                                    // Dots and commas are removed before the digit test, so "."
                                    // alone has no digits and is stored as a string. "1,5" passes
                                    // the test, but Float.parseFloat throws on it, and the inner
                                    // catch drops the extra.
                                    if (Pattern.matches(".*[0-9]+.*", value.replace(".", "").replace(",", ""))) {
                                        if (value.contains(".") || value.contains(",")) {
                                            float ff = Float.parseFloat(value);
                                            intent2.putExtra(key, ff);
                                        } else {
                                            int ii = Integer.parseInt(value);
                                            intent2.putExtra(key, ii);
                                        }
                                    } else {
                                        intent2.putExtra(key, value);
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
                return;
            }


            try {
                // Uses the same parsing rules as prefExtra. Because putExtra replaces an existing
                // key, a prefExtra2 with the same key overwrites the first value.
                if (prefExtra2 != null) {
                    if (prefExtra2.contains(":")) {
                        try {
                            String[] extraArray2 = prefExtra2.split(":", 2);
                            String key2 = extraArray2[0];
                            String value2 = extraArray2[1];
                            if (value2.equals("true") || value2.equals("false")) {
                                boolean b2 = Boolean.parseBoolean(value2);
                                intent2.putExtra(key2, b2);
                            } else if (Pattern.matches(".*[a-zA-Z]+.*", value2)) {
                                if (value2.substring(value2.length() - 1).equals("D")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    double dd = Double.parseDouble(value2);
                                    intent2.putExtra(key2, dd);
                                } else if (value2.substring(value2.length() - 1).equals("F")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    float f = Float.parseFloat(value2);
                                    intent2.putExtra(key2, f);
                                } else if (value2.substring(value2.length() - 1).equals("L")) {
                                    value2 = value2.substring(0, value2.length() - 1);
                                    long l = Long.parseLong(value2);
                                    intent2.putExtra(key2, l);
                                } else {
                                    intent2.putExtra(key2, value2);
                                }
                            } else {
                                try {
                                    if (Pattern.matches(".*[0-9]+.*", value2.replace(".", "").replace(",", ""))) {
                                        if (value2.contains(".") || value2.contains(",")) {
                                            float ff = Float.parseFloat(value2);
                                            intent2.putExtra(key2, ff);
                                        } else {
                                            int ii = Integer.parseInt(value2);
                                            intent2.putExtra(key2, ii);
                                        }
                                    } else {
                                        intent2.putExtra(key2, value2);
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            } catch (Exception e) {
                showMessage(getString(R.string.not_available));
                return;
            }

            // prefActivity true means intent2 is started as an activity. FLAG_ACTIVITY_NEW_TASK is
            // needed because a service has no task to launch into.
            if (prefActivity) {
                try {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                    return;
                }

                try {
                    try {
                        // Request code 0 with FLAG_IMMUTABLE is used on every call. If sending
                        // throws ActivityNotFoundException, the same intent is retried as a
                        // broadcast PendingIntent, and any other failure shows not_available.
                        final PendingIntent pI = PendingIntent.getActivity(this, 0,
                                intent2, PendingIntent.FLAG_IMMUTABLE);
                        sendPendingIntent(pI);
                    } catch (ActivityNotFoundException e) {
                        final PendingIntent pI = PendingIntent.getBroadcast(this, 0,
                                intent2, PendingIntent.FLAG_IMMUTABLE);
                        sendPendingIntent(pI);
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                }

            } else {
                try {
                    // Without prefActivity the intent is only broadcast, so it reaches receivers
                    // and never an activity.
                    sendBroadcast(intent2);
                } catch (Exception e) {
                    showMessage(getString(R.string.not_available));
                }
            }

        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
            return;
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
     * AsyncTasks on the default serial executor. The intent is handed to HttpGetTask unchanged.
     */
    public final void runIntentTask(Intent intent) {
        try {
            new HttpGetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * True when the stream's current volume does not exceed that stream's maximum, as both values
     * are reported by AudioManager.
     */
    public final boolean isVolumeInRange(int streamType) {
        return audioManager.getStreamVolume(streamType) <= audioManager.getStreamMaxVolume(streamType);
    }

    /**
     * The method chosen depends on the Android version. On R and later with pref_alt_screenshot
     * set, the order is Shizuku, then root, then the accessibility screenshot API. On P without
     * pref_screenshot_sound, the fallback activity is used. Below P it tries a key event, then the
     * keycode server, then the fallback activity. Every other case ends at the global action at
     * the end.
     */
    public final void performScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PrefUtils.getBoolean("pref_alt_screenshot")) {
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    captureScreenshotShizuku();
                } else if (PrefUtils.getBoolean("pref_root")) {
                    captureScreenshotShell();
                } else {
                    takeScreenshotApi();
                }
                return;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            if (!PrefUtils.getBoolean("pref_screenshot_sound")) {
                launchFallbackActivity(this);
                return;
            }
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            if (PrefUtils.getBoolean("pref_root")) {
                // altInput chooses between a root shell input command and ColorUtils.sendKeycode
                // for the same key code.
                if (altInput) {
                    ShellCommand.run("input keyevent 120");
                } else {
                    SystemUtils.sendKeyEvent(this, "120");
                }
                return;
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(KeyEvent.KEYCODE_SYSRQ);
                    return;
                } catch (RemoteException e) {

                }
            } else if (!PrefUtils.getBoolean("pref_screenshot_sound")) {
                Context ctx = serviceRef.get();
                if (DeviceUtils.isKeycodeServerEnabled()) {
                    ServerChecker serverChecker = new ServerChecker();
                    if (!serverChecker.sendCommand("120KEYCODE_SERVER_TOKEN")) {
                        PrefUtils.putBoolean("keycode_server_disabled", true);
                        PrefUtils.putBoolean("pref_simulate_keycodes", false);
                    } else {
                        return;
                    }
                }
            }
            // Reached whenever the root, Shizuku or keycode-server paths did not return, including
            // when the server is not enabled.
            launchFallbackActivity(this);
            return;
        }
        // Android 10, Android 9 with the screenshot sound, or Android 11+ without the alternative method
        serviceRef.get().performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
    }

    /**
     * Runs screencap through RootUtils to write a PNG into Pictures/Screenshots, named
     * Screenshot_yyyyMMdd-HHmmss.png from the current time. Two captures within the same second
     * get the same name. After the command, a shutter sound plays and the saved path is shown. Any
     * exception switches to the global screenshot action on Q and later, or to the fallback
     * activity below Q.
     */
    public final void captureScreenshotShell() {
        try {
            final long time = System.currentTimeMillis();
            final String fileName = String.format("Screenshot_%s.png",
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
            final File screenshotsDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            final File screenshotFile = new File(screenshotsDir, fileName);
            final String path = screenshotFile.getAbsolutePath();
            String cmd = "screencap -p " + path;
            ShellCommand.run(cmd);

            final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
            if (mp != null) mp.start();
            showMessage(getString(R.string.saved_to) + "/" + path);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceRef.get().performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            } else {
                launchFallbackActivity(getApplicationContext());
            }
        }
    }

    /**
     * Follows the same steps as captureScreenshotShell, but runs screencap through
     * shizukuService.exec2 and shows no saved-path message. A null or failing interface lands in
     * the catch and uses the same version-based fallback.
     */
    public final void captureScreenshotShizuku() {
        try {
            final long time = System.currentTimeMillis();
            final String fileName = String.format("Screenshot_%s.png",
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
            final File screenshotsDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            final File screenshotFile = new File(screenshotsDir, fileName);
            final String path = screenshotFile.getAbsolutePath();
            String cmd = "screencap -p " + path;
            shizukuService.exec2(cmd);

            final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
            if (mp != null) mp.start();
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceRef.get().performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            } else {
                launchFallbackActivity(getApplicationContext());
            }
        }
    }

    /**
     * Uses the accessibility takeScreenshot API from R onward on the default display. The
     * callbacks run on the executor from ExecutorHolder, not necessarily on the main thread.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public final void takeScreenshotApi() {
        takeScreenshot(Display.DEFAULT_DISPLAY, HomeButtonApplication.getExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onFailure(int errorCode) {
                showMessage(getString(R.string.screenshot_failed_title));
            }

            @Override
            public void onSuccess(ScreenshotResult screenshot) {
                // The hardware buffer is wrapped into a Bitmap and closed by the
                // try-with-resources. The PNG is then written to the Uri from saveBitmapForward.
                // Only after a successful write does the shutter play and handleScreenshotSaved
                // receive the bitmap.
                Bitmap bitmap = null;
                final long time = System.currentTimeMillis();
                try (HardwareBuffer hardwareBuffer = screenshot.getHardwareBuffer()) {
                    bitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, screenshot.getColorSpace());
                }
                final String fileName = String.format("Screenshot_%s.png",
                        new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
                Uri uri = invokeInsertScreenshot(HomeButtonService.this, bitmap, time, fileName);

                // A relative display path built from DIRECTORY_PICTURES, not a filesystem path,
                // and it is passed to handleScreenshotSaved alongside the Uri.
                String path = Environment.DIRECTORY_PICTURES + "/Screenshots/" + fileName;
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.screenshot_failed_title));
                    return;
                }
                final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.new_camera_click);
                if (mp != null) mp.start();

                showScreenshotNotification(bitmap, time, uri, path);
                // Recycling must stay after handleScreenshotSaved, because that call still
                // receives the bitmap.
                bitmap.recycle();
            }
        });
    }


    /**
     * Sends KEYCODE_SEARCH by the first available method: root shell, then Shizuku injection, then
     * the keycode server when WRITE_SECURE_SETTINGS is not granted. Only the remaining cases reach
     * sendKeyViaInputMethod. The not_available message is shown when the input-method send throws
     * or when an outer step fails.
     */
    public final void sendSearchKey() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                ShellCommand.run("input keyevent KEYCODE_SEARCH");
                return;
            } else if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(KeyEvent.KEYCODE_SEARCH);
                    return;
                } catch (Exception e) {
                    if (ContextCompat.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                            != PackageManager.PERMISSION_GRANTED) {
                        showMessage(getString(R.string.shizuku_error));
                        return;
                    }
                }
            } else if (ContextCompat.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(serviceRef.get(), Manifest.permission.WRITE_SECURE_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // This branch returns whether or not the server accepted the command. On failure
                // it shows keycode_server_msg and records keycode_server_disabled with
                // pref_simulate_keycodes off.
                ServerChecker serverChecker = new ServerChecker();
                if (!serverChecker.sendCommand("084KEYCODE_SERVER_TOKEN")) {
                    showMessage(getString(R.string.keycode_server_msg));
                    PrefUtils.putBoolean("keycode_server_disabled", true);
                    PrefUtils.putBoolean("pref_simulate_keycodes", false);
                }
                return;
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
            return;
        }
        // Reached only when the permission is granted, or after a Shizuku failure with the
        // permission granted.
        try {
            sendKeyViaInputMethod(KeyEvent.KEYCODE_SEARCH);
            return;
        } catch (Exception e) {
        }
        showMessage(getString(R.string.not_available));
    }

    /*
     * Follows the foreground app through accessibility events and decides from it, and from user
     * preferences, whether button handling is suspended. onAccessibilityEvent is the main path. On
     * window changes it sorts launcher windows from app windows, records the current and previous app
     * package, calls refreshState, and switches configureServiceInfo on or off. It then sets suspended
     * and, when homescreenOff is on, updates homePending from launcher events. Most state is static,
     * so other code reads the latest values without holding this instance. The action helpers (HTTP
     * task, broadcast, URL) catch any failure and show the not_available message instead.
     */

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
                            if (event.getText().contains("Home Screen 1") || event.getText().contains("Home screen 3") || event.getText().contains("GO Launcher Z") || event.getText().toString().contains("Page 1") || event.getText().contains("2 screen") || event.getText().contains("System laucher") || event.getText().contains("Home screen")) {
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
                            updateServiceInfo(true);
                            Handler handler = new Handler(getMainLooper());
                            handler.postDelayed(this::clearCurrentState, 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Outside volume dialogs, the service info is on only for a package in
                        // activeListeners while no launcher is shown.
                        if (cameraFallback || !activeListeners.contains(currentPackage)) {
                            updateServiceInfo(false);
                        } else {
                            updateServiceInfo(true);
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
            } else if ((isKeyguardLocked(this) && PrefUtils.getBoolean("pref_lockscreen_bypass")) || (packageName.equals("com.android.systemui") && PrefUtils.getBoolean("pref_system_bypass")) || ((packageName.contains("Camera") || packageName.contains("camera")) && PrefUtils.getBoolean("pref_camera_bypass")) || (packageName.contains("clock") && PrefUtils.getBoolean("pref_clock_bypass")) || (PrefUtils.getBoolean("pref_phone_bypass") && (packageName.contains("dialer") || packageName.contains("telecom") || packageName.contains("incallui")))) {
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
                if (PrefUtils.getBoolean("pref_bb_keyboard_bypass")) {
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
        unregisterScreenReceivers();
    }

    /*
     * Intercepts hardware key presses in an accessibility service and decides for each one whether to
     * consume it, replace it with another action, or let the system deliver it. Preferences are read
     * through PrefUtils on every event, so a settings change applies from the next press. A key down
     * cancels any pending long-press runnable and arms it again on longPressHandler. A release is
     * tested in turn for a finished long press, a double tap against the previous release, the
     * lock-screen and home-screen home modes, and finally a single tap that runs at once or waits on
     * handler for the double-tap window. Public static flags such as held, suspended, dimmed and
     * altButtonMethod are only read here and steer these branches.
     */

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        try {
            int keyAction = event.getAction();
            int keyCode = event.getKeyCode();
            // By precedence this reads keyCode == 0 || (assistActive && not listed). A zero key
            // code always switches to the scan code, and while assistActive so does any code
            // outside the listed literals. From here on the scan code is used for every match,
            // including allowedPackages lookups and preference names.
            if (keyCode == 0 || assistActive && keyCode != 24 && keyCode != 25 && keyCode != 79 && keyCode != 3 && keyCode != 4 && keyCode != 91 && keyCode != 312 && keyCode != 27 && keyCode != 1082) {
                keyCode = event.getScanCode();
            }
            // Cleared first, so a flag left by an earlier event cannot make this one look like a
            // double tap.
            doubleTapFlag = false;
            try {
                // Every event, down or up, cancels a pending long press, so releasing early or
                // pressing another key stops it. If longPressHandler is not ready yet, the event
                // is passed through untouched.
                longPressHandler.removeCallbacks(longPressRunnable);
            } catch (Exception e) {
                return super.onKeyEvent(event);
            }

            // A temporary disable passes every event through, but the long-press cancel above has
            // already happened.
            if (PrefUtils.getBoolean("pref_temp_disable")) {
                return super.onKeyEvent(event);
            }

            // Both counters record the code of the latest event before any branch can return.
            pressCount2 = keyCode;
            if (keyAction == ACTION_DOWN) {
                pressCount = 0;
            } else {
                pressCount = 100;
            }

            clickCount2 = keyCode;

            // While a key is being assigned, report every press to the settings screen
            if (PrefUtils.getBoolean("pref_custom_listen")) {
                // In listen mode no key action runs: each event, down and up alike, is reported by
                // broadcast, and the return value only decides whether the system also sees it.
                // Keys matching this list are reported with EXISTS true.
                if (keyCode == KEYCODE_VOLUME_UP
                        || keyCode == KEYCODE_VOLUME_DOWN
                        || keyCode == KEYCODE_HEADSETHOOK
                        || keyCode == 1082
                        || allowedPackages.contains("" + keyCode)) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", true));
                    // The check is for the string "4", not for this key: while that entry is
                    // present, every key matched above is also passed to the system.
                    if (allowedPackages.contains("4") )
                        return super.onKeyEvent(event);
                    else
                        return true;
                } else if (keyCode == KEYCODE_HOME) {
                    // Home is reported without the EXISTS extra and then consumed at the shared
                    // return below.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode));
                } else if ((keyCode != KEYCODE_APP_SWITCH && (keyCode != KEYCODE_MENU || accessibilityReady)) ||
                        (!HomeButtonApplication.isActive() && PrefUtils.getBoolean("pref_brp"))) {
                    // The outer branch is taken for any key that is not app-switch, and not menu
                    // unless accessibilityReady is set, or for any key when the application is
                    // inactive and pref_brp is on. Within it, back is reported and consumed at the
                    // shared return, unless pref_brp is on while the application is inactive.
                    if (keyCode == KEYCODE_BACK && (HomeButtonApplication.isActive() || !PrefUtils.getBoolean("pref_brp"))) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                    } else {
                        // Every other key reaching here is reported, consumed, and sets
                        // doubleTapEnabled, so one more event is swallowed once listening ends.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                        doubleTapEnabled = true;
                        return true;
                    }
                } else {
                    // App-switch, and menu before accessibilityReady is set, are reported and
                    // consumed.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("flar2.homebutton.CUSTOM_KEY").putExtra("flar2.homebutton.KEYCODE", "" + keyCode).putExtra("flar2.homebutton.EXISTS", false));
                }
                return true;
            }

            // Reached only outside listen mode; consumes exactly one event and clears the latch.
            if (doubleTapEnabled) {
                doubleTapEnabled = false;
                return true;
            }

            // Any key outside the supported set goes straight to the system. The last clause also
            // passes key 1082 while pref_root is on, even though 1082 is in the set.
            if (!(keyCode == KEYCODE_HOME
                    || keyCode == KEYCODE_BACK
                    || keyCode == KEYCODE_APP_SWITCH
                    || keyCode == KEYCODE_MENU
                    || keyCode == KEYCODE_CAMERA
                    || keyCode == KEYCODE_VOLUME_MUTE
                    || keyCode == KEYCODE_VOLUME_UP
                    || keyCode == KEYCODE_VOLUME_DOWN
                    || keyCode == KEYCODE_HEADSETHOOK
                    || keyCode == 1082
                    || allowedPackages.contains("" + keyCode))
                    || keyCode == 1082 && PrefUtils.getBoolean("pref_root")) {
                return super.onKeyEvent(event);
            }

            // playButtonSound() runs once per press, on the down only.
            if (PrefUtils.getBoolean("pref_button_sound")) {
                if (keyAction == ACTION_DOWN) {
                    playButtonSound();
                }
            }
            // With back and recents swapped, the remapped action runs on the release and that
            // release is consumed.
            if (PrefUtils.getBoolean("pref_swap_backrecents")) {
                if (keyAction == ACTION_UP) {
                    if (keyCode == KEYCODE_BACK) {
                        serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                        return true;
                    } else if (keyCode == KEYCODE_APP_SWITCH || keyCode == KEYCODE_MENU) {
                        serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        return true;
                    }
                } else {
                    // On the down, app-switch is swallowed when accessibilityGranted is set, and
                    // app-switch, menu and back are swallowed when neither holdActive nor
                    // accessibilityGranted is set. Otherwise the down continues, so a long press
                    // can still be armed.
                    if (accessibilityGranted && keyCode == KEYCODE_APP_SWITCH) {
                        return true;
                    }
                    if (!holdActive && !accessibilityGranted && (keyCode == KEYCODE_APP_SWITCH || keyCode == KEYCODE_MENU || keyCode == KEYCODE_BACK)) {
                        return true;
                    }
                }
            }
            if (PrefUtils.getBoolean("pref_swap_vol_orientation")) {
                // Rotation is read from the default display on each event, so turning the device
                // between presses takes effect at the next one.
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                isTriggered = display.getRotation() == Surface.ROTATION_90
                        || display.getRotation() == Surface.ROTATION_180;
            } else {
                isTriggered = false;
            }
            if (PrefUtils.getBoolean("pref_media_stream")) {
                isDoubleClickPending = true;
            } else {
                isDoubleClickPending = false;
            }
            // These pass-through checks come after the flag updates above, so isTriggered and
            // isDoubleClickPending stay current even while suspended.
            if (suspended) {
                return super.onKeyEvent(event);
            }
            // Example: held is true on the down, which sets isWakeLocked. If held is cleared
            // before the release, this check passes the release through and returns before
            // isWakeLocked is updated, so it stays true until a later event reaches the update.
            if (keyAction == ACTION_UP && !held && isWakeLocked) {
                return super.onKeyEvent(event);
            }
            isWakeLocked = held;
            if (held) {
                // Removing before posting keeps a single pending reset, 1500 ms after the latest
                // held event.
                mainHandler2.removeCallbacks(homeResetTask);
                mainHandler2.postDelayed(homeResetTask, 1500L);
                return super.onKeyEvent(event);
            }
            if (doubleTapWait && allowedPackages.contains("" + keyCode)) {
                return super.onKeyEvent(event);
            }
            // For volume up with pref_volup_screenoff_only, rotation or media-stream mode consumes
            // both down and up and changes the volume on the down only; otherwise the ringer and
            // policy checks decide.
            if (keyCode == KEYCODE_VOLUME_UP) {
                if (PrefUtils.getBoolean("pref_volup_screenoff_only")) {
                    if (isTriggered || isDoubleClickPending) {
                        if (keyAction == ACTION_DOWN) {
                            adjustVolume(true);
                        }
                        return true;
                    } else if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT || !PrefUtils.getBoolean("pref_voldown_enabled") || PrefUtils.getBoolean("pref_dnd_disable")) {
                        return super.onKeyEvent(event);
                    } else {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Outside SDK 23 to 27, or when hasNotificationPolicyAccess reports true,
                        // the system handles the key.
                        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 27 || notificationManager.isNotificationPolicyAccessGranted()) {
                            return super.onKeyEvent(event);
                        } else {
                            // Without access, the user is sent to the notification policy
                            // settings. FLAG_ACTIVITY_NEW_TASK is needed because a service has no
                            // task of its own. The method then carries on below instead of
                            // returning.
                            showMessage(getString(R.string.notification_permission));
                            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } else if (keyCode == KEYCODE_VOLUME_DOWN && PrefUtils.getBoolean("pref_voldown_screenoff_only")) {
                if (isTriggered || isDoubleClickPending) {
                    if (keyAction == ACTION_DOWN) {
                        adjustVolume(false);
                    }
                    return true;
                } else {
                    return super.onKeyEvent(event);
                }
            }
            // Push-to-talk: the down sends true and every other action sends false. The vibration
            // runs on both, so one press vibrates twice, and both events are consumed.
            if (PrefUtils.getBoolean("pref_zello_ptt")) {
                if (keyCode == KEYCODE_VOLUME_UP) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                    return true;
                } else if (keyCode == KEYCODE_VOLUME_DOWN) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                    return true;
                }
            }
            // The same push-to-talk handling for the camera key, using pref_cam_vibrate.
            if (PrefUtils.getBoolean("pref_cam_zello_ptt")) {
                if (keyCode == KEYCODE_CAMERA) {
                    if (keyAction == ACTION_DOWN) {
                        sendPttBroadcast(true);
                    } else {
                        sendPttBroadcast(false);
                    }
                    vibrateFor(PrefUtils.getInt("pref_cam_vibrate"));
                    return true;
                }
            }
            // Per-key push-to-talk for assigned keys, switched on by the "<code>_zello" preference
            // and using "<code>_vibrate".
            if (allowedPackages.contains("" + keyCode) && PrefUtils.getBoolean(keyCode + "_zello")) {
                if (keyAction == ACTION_DOWN) {
                    sendPttBroadcast(true);
                } else {
                    sendPttBroadcast(false);
                }
                vibrateFor(PrefUtils.getInt(keyCode + "_vibrate"));
                return true;
            }

            // Vibrate on key down and pass through keys whose handling is disabled
            if (allowedPackages.contains("" + keyCode)) {
                // An enabled key continues to the long-press and tap logic below. contains() is a
                // substring test, so any stored value with NO_ACTION in it suppresses the
                // vibration.
                if (PrefUtils.getBoolean(keyCode + "_enabled")) {
                    if (keyAction == ACTION_DOWN) {
                        if (!PrefUtils.getString(keyCode + "_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt(keyCode + "_vibrate"));
                        }
                    }
                } else {
                    if (keyAction == ACTION_DOWN) {
                        if (!PrefUtils.getString(keyCode + "_single_tap").contains("NO_ACTION")) {
                            vibrateFor(PrefUtils.getInt(keyCode + "_vibrate"));
                        }
                    }
                    return super.onKeyEvent(event);
                }
            } else {
                // For built-in keys, each case vibrates on the down unless its single tap is
                // NO_ACTION, and hands the event to the system here when its enable preference is
                // off.
                switch (keyCode) {
                    case KEYCODE_HOME:
                        // With the keyguard locked, the home key skips this block and is handled
                        // later by the lock-screen branch.
                        if (!isKeyguardLocked(this)) {
                            // Home counts as enabled when either pref_home_enabled or
                            // pref_homescreen_off is set. flashlightEnabled suppresses its
                            // vibration in both states, and dimmed2 also does while home is
                            // disabled.
                            if (PrefUtils.getBoolean("pref_home_enabled") || PrefUtils.getBoolean("pref_homescreen_off")) {
                                if (keyAction == ACTION_DOWN) {
                                    if (!PrefUtils.getString("pref_home_single_tap").contains("NO_ACTION")) {
                                        if (!flashlightEnabled) {
                                            vibrateFor(PrefUtils.getInt("pref_home_vibrate"));
                                        }
                                    }
                                }
                            } else {
                                if (keyAction == ACTION_DOWN) {
                                    if (!PrefUtils.getString("pref_home_single_tap").contains("NO_ACTION")) {
                                        if (!flashlightEnabled && !dimmed2) {
                                            vibrateFor(PrefUtils.getInt("pref_home_vibrate"));
                                        }
                                    }
                                }
                                return super.onKeyEvent(event);
                            }
                        }
                        break;
                    case KEYCODE_APP_SWITCH:
                        if (!PrefUtils.getBoolean("pref_recents_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            // blinkButtonLights() is called on the down only while holdActive is set
                            // and the recents long press is not DEFAULT; the down then continues to
                            // the timer code below.
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_recents_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        blinkButtonLights();
                                    }
                                }
                            }
                        }
                        break;
                    case KEYCODE_BACK:
                        if (!PrefUtils.getBoolean("pref_back_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_back_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_back_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_back_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_back_vibrate"));
                                }
                            }
                            // Back follows the same pattern as app-switch, using its own
                            // preferences.
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_back_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        blinkButtonLights();
                                    }
                                }
                            }
                        }
                        break;
                    // Menu shares every recents preference with app-switch.
                    case KEYCODE_MENU:
                        if (!PrefUtils.getBoolean("pref_recents_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_recents_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_recents_vibrate"));
                                }
                            }
                            if (holdActive) {
                                if (!PrefUtils.getString("pref_recents_long_press").contains("DEFAULT")) {
                                    if (keyAction == ACTION_DOWN) {
                                        blinkButtonLights();
                                    }
                                }
                            }
                        }
                        break;
                    case KEYCODE_CAMERA:
                        if (!PrefUtils.getBoolean("pref_cam_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_cam_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_cam_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_cam_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_cam_vibrate"));
                                }
                            }
                        }
                        break;
                    case KEYCODE_HEADSETHOOK:
                        if (!PrefUtils.getBoolean("pref_headsethook_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_headsethook_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_headsethook_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_headsethook_vibrate"));
                                }
                            }
                        }
                        break;
                    // Key 1082 is matched as a bare number and uses the pref_bixby_* preferences.
                    case 1082: {
                        if (!PrefUtils.getBoolean("pref_bixby_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_bixby_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_bixby_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_bixby_vibrate"));
                                }
                            }
                        }
                    }
                    break;
                    case KEYCODE_VOLUME_MUTE: {
                        if (!PrefUtils.getBoolean("pref_mute_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_mute_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_mute_vibrate"));
                                }
                            }
                            return super.onKeyEvent(event);
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_mute_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_mute_vibrate"));
                                }
                            }
                        }
                    }
                    break;
                    case KEYCODE_VOLUME_UP:
                        // With pref_volup_enabled off, volume up is still intercepted in rotation
                        // or media-stream mode. The volume changes on the down, a long-press timer
                        // is armed with pressCount2 set, and both down and up are consumed.
                        if (!PrefUtils.getBoolean("pref_volup_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                            if (isTriggered) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(true);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (isDoubleClickPending) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(true);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT || !PrefUtils.getBoolean("pref_voldown_enabled") || PrefUtils.getBoolean("pref_dnd_disable")) {
                                scheduleLongPress();
                                return super.onKeyEvent(event);
                            } else {
                                // With a silent ringer, the key is consumed after
                                // adjustVolume(true) when policy access is not an issue. Without
                                // access the settings screen opens, and the switch breaks to the
                                // timer code below.
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 27 || notificationManager.isNotificationPolicyAccessGranted()) {
                                    adjustVolume(true);
                                    return true;
                                } else {
                                    showMessage(getString(R.string.notification_permission));
                                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // An enabled volume up only vibrates here; its action is chosen by the
                            // tap logic further down.
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_volup_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                        }
                        break;
                    case KEYCODE_VOLUME_DOWN:
                        // Volume down mirrors volume up, without the ringer and policy checks.
                        if (!PrefUtils.getBoolean("pref_voldown_enabled")) {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                            if (isTriggered) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(false);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else if (isDoubleClickPending) {
                                if (keyAction == ACTION_DOWN) {
                                    adjustVolume(false);
                                    isLongPress = false;
                                    pressCount2 = keyCode;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                }
                                return true;
                            } else {
                                scheduleLongPress();
                                return super.onKeyEvent(event);
                            }
                        } else {
                            if (keyAction == ACTION_DOWN) {
                                if (!PrefUtils.getString("pref_voldown_single_tap").contains("NO_ACTION")) {
                                    vibrateFor(PrefUtils.getInt("pref_vol_vibrate"));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Key down: arm the long-press timer
            if (keyAction == ACTION_DOWN) {
                try {
                    if (allowedPackages.contains("" + keyCode)) {
                        // When single tap, double tap and long press of an assigned key are all
                        // DEFAULT, nothing is configured, so the key goes to the system without a
                        // timer.
                        if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT") && PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT") && PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            return super.onKeyEvent(event);
                        } else if (PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                            isLongPress = false;
                            try {
                                longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                            } catch (Exception ignored) {
                            }
                            // With pref_alt_blackberry, a key whose double tap is DEFAULT or
                            // NO_ACTION has nothing to wait for, so its single tap runs on the
                            // down and the down is consumed.
                            if (blackBerryBypass) {
                                if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    if (PrefUtils.getString(keyCode + "_double_tap").contains("DEFAULT") || PrefUtils.getString(keyCode + "_double_tap").contains("NO_ACTION")) {
                                        handleSingleTap(keyCode);
                                    }
                                    return true;
                                }
                                return super.onKeyEvent(event);
                            }
                            // altButtonMethod consumes the down; every other case lets the system
                            // see it.
                            if (altButtonMethod) {
                                return true;
                            }
                            return super.onKeyEvent(event);
                        } else {
                            // For a custom long press, the timer is armed the same way, and the
                            // BlackBerry and alternate-method rules below decide whether the down
                            // is consumed or passed.
                            isLongPress = false;
                            pressCount2 = keyCode;
                            try {
                                longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                            } catch (Exception ignored) {
                            }
                            // pref_bb_keyboard_bypass skips the BlackBerry rule and falls through
                            // to the altButtonMethod test.
                            if (blackBerryBypass && !PrefUtils.getBoolean("pref_bb_keyboard_bypass")) {
                                if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    return true;
                                }
                                return super.onKeyEvent(event);
                            }
                            if (altButtonMethod) {
                                // Under altButtonMethod a DEFAULT single tap still reaches the
                                // system, while any custom single tap consumes the down.
                                if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    return super.onKeyEvent(event);
                                }
                                return true;
                            }
                            return super.onKeyEvent(event);
                        }

                    } else {
                        // A built-in key whose long press is DEFAULT arms the timer and passes the
                        // down through unless one of the listed state flags is set. A key with a
                        // custom long press skips its case and is consumed after arming below.
                        switch (keyCode) {
                            case KEYCODE_HOME:
                                if (PrefUtils.getString("pref_home_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Home is passed only when accessibilityGranted,
                                    // flashlightEnabled, busy, dimmed2, altButtonMethod and
                                    // blackBerryBypass are all false; any one of them consumes the
                                    // down.
                                    return !accessibilityGranted && !flashlightEnabled && !busy && !dimmed2 && !altButtonMethod
                                            && !blackBerryBypass ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_BACK:
                                if (PrefUtils.getString("pref_back_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Back uses a different flag set: flashlightEnabled, dimmed,
                                    // busy and altButtonMethod.
                                    return !flashlightEnabled && !dimmed && !busy && !altButtonMethod
                                            ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_MENU:
                            case KEYCODE_APP_SWITCH:
                                if (PrefUtils.getString("pref_recents_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    // Menu and app-switch share the recents preference and are
                                    // held back only by dimmed, busy or altButtonMethod.
                                    return !dimmed && !busy && !altButtonMethod ? super.onKeyEvent(event) : true;
                                }
                                break;
                            case KEYCODE_CAMERA:
                                if (PrefUtils.getString("pref_cam_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case KEYCODE_HEADSETHOOK:
                                if (PrefUtils.getString("pref_headsethook_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case KEYCODE_VOLUME_MUTE:
                                if (PrefUtils.getString("pref_mute_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                    isLongPress = false;
                                    try {
                                        longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return super.onKeyEvent(event);
                                }
                                break;
                            default:
                                break;
                        }
                        // Reached for a custom long press on a built-in key. Volume up and down
                        // have no case, so their downs always end here. The timer is armed and the
                        // down is consumed, so the system never sees it.
                        isLongPress = false;
                        pressCount2 = keyCode;
                        try {
                            longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                } catch (NullPointerException e) {
                    isLongPress = false;
                    pressCount2 = keyCode;
                    longPressHandler.postDelayed(longPressRunnable, PrefUtils.getLong("pref_longpress_delay"));
                    return true;
                }
            }
            // Only releases continue past this point: any action other than ACTION_UP, and a home
            // release while enabled is false, are passed to the system.
            if (!((keyAction == ACTION_UP && keyCode != KEYCODE_HOME) || (keyAction == ACTION_UP && (keyCode == KEYCODE_HOME && enabled)))) {
                if (!enabled && keyAction == ACTION_UP && keyCode == KEYCODE_HOME) {
                    return super.onKeyEvent(event);
                } else {
                    return super.onKeyEvent(event);
                }
            }

            // Key up after a long press has fired
            if (isLongPress) {
                // After a long press the release is normally consumed, so no tap action follows.
                // Under BlackBerry bypass, keys other than home are consumed only with
                // pref_alt_blackberry, and assigned keys pass their release to the system.
                // isLongPress stays set until the next armed down.
                if (blackBerryBypass && keyCode != KEYCODE_HOME) {
                    if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                        return true;
                    }
                    return super.onKeyEvent(event);
                } else if (altButtonMethod) {
                    return true;
                } else {
                    if (allowedPackages.contains("" + keyCode))
                        return super.onKeyEvent(event);
                    else
                        return true;
                }
            }

            // A second key up within the double-tap delay counts as a double tap
            try {
                // Times come from KeyEvent.getEventTime() in milliseconds, and lastKeyEvent is any
                // key's earlier release; only one of the same key pairs. With a 300 ms delay,
                // releases at 10,000 and 10,250 ms give 250 < 300, which is a double tap. The first
                // release ever has no lastKeyEvent, so the NullPointerException is ignored and the
                // release is treated as a single tap.
                if ((event.getEventTime() - lastKeyEvent.getEventTime()) < PrefUtils.getLong("pref_doubletap_delay")
                        && event.getKeyCode() == lastKeyEvent.getKeyCode()) {
                    doubleTapFlag = true;
                    try {
                        // Cancels the single tap that the first release posted, so only the
                        // double-tap action runs.
                        handler.removeCallbacks(singleTapRunnable);
                    } catch (Exception ignored) {
                    }
                    if (keyCode == KEYCODE_HOME) {
                        // Clears the home two-release latch, so the second tap of the pair is not
                        // also read as its second release.
                        homePending = false;
                    }

                    // For a volume key whose double tap is NO_ACTION, the flag is dropped again,
                    // so a quick second press is handled as another single tap.
                    if (keyCode == KEYCODE_VOLUME_DOWN && PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                        doubleTapFlag = false;
                    } else if (keyCode == KEYCODE_VOLUME_UP && PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                        doubleTapFlag = false;
                    }
                }
            } catch (NullPointerException ignored) {
            }

            // Stored after the comparison, so each release is compared with the one before it.
            // Three releases at 0, 200 and 400 ms with a 300 ms delay give two double taps.
            lastKeyEvent = event;
            // On the lock screen the home release is always consumed. pressPower() runs only for a
            // single tap with pref_lockscreen_off on and either pref_root or an active device admin.
            if (isKeyguardLocked(this) && enabled && keyCode == KEYCODE_HOME) {
                if (!doubleTapFlag && PrefUtils.getBoolean("pref_lockscreen_off")
                        && (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent))) {
                    pressPower();
                }
                return true;
            }
            // In home-screen two-release mode, the first release arms homePending, vibrates and
            // runs the single tap (lockScreen for DEFAULT), and the next release runs pressPower().
            if (PrefUtils.getBoolean("pref_homescreen_off") && keyCode == KEYCODE_HOME
                    && cameraFallback && !doubleTapFlag) {
                // If neither root nor device admin is available, homePending stays set, and every
                // later home release is consumed here until a double tap clears it.
                if (homePending) {
                    if (PrefUtils.getBoolean("pref_root") || devicePolicyManager.isAdminActive(adminComponent)) {
                        pressPower();
                        homePending = false;
                    }
                    return true;
                }
                homePending = true;
                vibrateFor(PrefUtils.getInt("pref_home_vibrate"));
                // homePending is already set before this pass-through, so the next home release
                // still takes the branch above.
                if (!PrefUtils.getBoolean("pref_home_enabled")) {
                    return super.onKeyEvent(event);
                }
                if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                    lockScreen();
                } else {
                    handleSingleTap(keyCode);
                }
                return true;
            }

            // A double tap on a built-in key never reaches the system: it runs a default global
            // action or dispatchDoubleTap and is consumed.
            if (doubleTapFlag) {
                try {
                    if (!allowedPackages.contains("" + keyCode)) {
                        // A DEFAULT home double tap goes home and then calls pressBack() 300 ms
                        // later on the main looper.
                        if (keyCode == KEYCODE_HOME && PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            serviceRef.get().performGlobalAction(GLOBAL_ACTION_HOME);
                            try {
                                new Handler(getMainLooper()).postDelayed(() -> pressBack(), 300L);
                            } catch (Exception ignored) {
                            }
                            return true;
                        } else if (keyCode == KEYCODE_APP_SWITCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                            serviceRef.get().performGlobalAction(GLOBAL_ACTION_RECENTS);
                            return true;
                        }
                        handleDoubleTap(keyCode);
                        return true;
                    }
                    // An assigned key under altButtonMethod with no custom double tap lets the
                    // release through.
                    if (altButtonMethod && (PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT")
                            || PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.NO_ACTION"))) {
                        return super.onKeyEvent(event);
                    }
                    handleDoubleTap(keyCode);
                    // After dispatchDoubleTap the release is consumed, unless blackBerryBypass is
                    // on without pref_alt_blackberry; in that case it goes to the system below.
                    if (!blackBerryBypass) {
                        return true;
                    }
                    if (PrefUtils.getBoolean("pref_alt_blackberry")) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    return true;
                }
                try {
                    // The pass-through itself is wrapped, so a NullPointerException there still
                    // ends with the release consumed.
                    return super.onKeyEvent(event);
                } catch (NullPointerException e) {
                    return true;
                }
            }

            try {
                // Wait for a possible second tap before running the single-tap action
                if (PrefUtils.getBoolean("pref_doubletap_wait")) {
                    if (allowedPackages.contains("" + keyCode)) {
                        // For an assigned key with a DEFAULT single tap but a custom double tap or
                        // long press, the key itself is re-sent through sendKeyViaInputMethod when
                        // checkSelfPermission returns 0. The code then continues to the immediate
                        // single-tap check, which passes the release to the system.
                        if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                            if (PrefUtils.getString(keyCode + "_double_tap").contains("homebutton.intent.action.DEFAULT")
                                    && PrefUtils.getString(keyCode + "_long_press").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            if (ContextCompat.checkSelfPermission(serviceRef.get(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                                // When Build.MODEL contains "SHIELD", gamepad A is re-sent as
                                // ENTER, B as BACK, and other keys as they are. On other devices
                                // nothing is re-sent under blackBerryBypass.
                                if (Build.MODEL.contains("SHIELD")) {
                                    if (keyCode == KEYCODE_BUTTON_A) {
                                        sendKeyViaInputMethod(KEYCODE_ENTER);
                                    } else if (keyCode == KEYCODE_BUTTON_B) {
                                        sendKeyViaInputMethod(KEYCODE_BACK);
                                    } else
                                        sendKeyViaInputMethod(keyCode);
                                } else if (!blackBerryBypass)
                                    sendKeyViaInputMethod(keyCode);
                            }
                        } else if (!PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.NO_ACTION")
                                && !isAssistantShown) {
                            try {
                                // When both double tap and long press are DEFAULT or NO_ACTION
                                // nothing is posted, which matches the down that already ran
                                // handleSingleTap under this mode.
                                if (blackBerryBypass && PrefUtils.getBoolean("pref_alt_blackberry")) {
                                    if (!PrefUtils.getString(keyCode + "_double_tap").contains("DEFAULT")
                                            && !PrefUtils.getString(keyCode + "_double_tap").contains("NO_ACTION")) {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } else if (!(PrefUtils.getString(keyCode + "_long_press").contains("DEFAULT")
                                            || PrefUtils.getString(keyCode + "_long_press").contains("NO_ACTION"))) {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    }
                                } else {
                                    handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                }
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    } else {
                        // Cases fall through to the next key's checks on purpose
                        switch (keyCode) {
                            // Each case defers the single tap only when its own key has a custom
                            // action, and a break goes to the immediate single-tap code below.
                            // While isAssistantShown is set, the case falls into the next key's
                            // checks, which read that other key's preferences.
                            case KEYCODE_VOLUME_DOWN:
                                // Volume, home, back and recents look at their double-tap setting:
                                // without a custom double tap there is nothing to wait for.
                                if (PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || PrefUtils.getString("pref_voldown_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_VOLUME_UP:
                                if (PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || PrefUtils.getString("pref_volup_double_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_CAMERA:
                                // Camera, mute, 1082 and headset hook test their single-tap
                                // setting instead.
                                if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_VOLUME_MUTE:
                                // A DEFAULT mute single tap runs toggleMute() at once and consumes the
                                // release.
                                if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                    toggleMute();
                                    return true;
                                }
                                if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case 1082:
                                if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_HEADSETHOOK:
                                // Headset hook folds isAssistantShown into its break condition, so
                                // the fall-through chain stops here and never reaches the home
                                // case.
                                if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.NO_ACTION")
                                        || isAssistantShown) {
                                    break;
                                }
                                try {
                                    handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                } catch (Exception ignored) {
                                }
                                return true;
                            case KEYCODE_HOME:
                                if (PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_home_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_BACK:
                                if (PrefUtils.getString("pref_back_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_back_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_APP_SWITCH:
                                if (PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.DEFAULT")
                                        || PrefUtils.getString("pref_recents_double_tap").contains("homebutton.intent.action.NO_ACTION")) {
                                    break;
                                }
                                if (!isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                // fall through
                            case KEYCODE_MENU:
                                // Menu defers only while pref_root is on; otherwise it breaks to
                                // the immediate path.
                                if (PrefUtils.getBoolean("pref_root") && !isAssistantShown) {
                                    try {
                                        handler.postDelayed(singleTapRunnable, PrefUtils.getLong("pref_doubletap_delay"));
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // On the immediate single-tap path, DEFAULT actions are performed or passed to the
                // system; anything else, including NO_ACTION, reaches handleSingleTap below.
                if (allowedPackages.contains("" + keyCode)) {
                    if (PrefUtils.getString(keyCode + "_single_tap").contains("homebutton.intent.action.DEFAULT"))
                        return super.onKeyEvent(event);
                } else {
                    switch (keyCode) {
                        case KEYCODE_HOME:
                            // A disabled home passes its release, and a DEFAULT home single tap
                            // calls lockScreen().
                            if (!PrefUtils.getBoolean("pref_home_enabled")) {
                                return super.onKeyEvent(event);
                            } else if (PrefUtils.getString("pref_home_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                lockScreen();
                                return true;
                            }
                            break;
                        case KEYCODE_APP_SWITCH:
                            if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                serviceRef.get().performGlobalAction(GLOBAL_ACTION_RECENTS);
                                return true;
                            }
                            break;
                        // Menu, 1082 and headset hook with DEFAULT go to the system, while camera
                        // with DEFAULT is consumed without any action.
                        case KEYCODE_MENU:
                            if (PrefUtils.getString("pref_recents_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_BACK:
                            if (PrefUtils.getString("pref_back_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                serviceRef.get().performGlobalAction(GLOBAL_ACTION_BACK);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_UP:
                            if (PrefUtils.getString("pref_volup_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                adjustVolume(true);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_DOWN:
                            if (PrefUtils.getString("pref_voldown_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                adjustVolume(false);
                                return true;
                            }
                            break;
                        case KEYCODE_VOLUME_MUTE:
                            if (PrefUtils.getString("pref_mute_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                toggleMute();
                                return true;
                            }
                            break;
                        case 1082:
                            if (PrefUtils.getString("pref_bixby_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_HEADSETHOOK:
                            if (PrefUtils.getString("pref_headsethook_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return super.onKeyEvent(event);
                            }
                            break;
                        case KEYCODE_CAMERA:
                            if (PrefUtils.getString("pref_cam_single_tap").contains("homebutton.intent.action.DEFAULT")) {
                                return true;
                            }
                    }
                }
                // Runs for every case that did not return above. A NullPointerException anywhere
                // in this block is ignored, and the release is still consumed.
                handleSingleTap(keyCode);
            } catch (NullPointerException ignored) {
            }
            return true;
        } catch (Exception e) {
            // Clearing isLongPress stops a half-finished press from swallowing the next release.
            isLongPress = false;
            return super.onKeyEvent(event);
        }
    }

    /*
     * Runs as an accessibility service that turns button, gesture and broadcast events into system
     * actions and setting toggles. onServiceConnected does all setup in one pass: it publishes the
     * instance through the static serviceRef, registers two broadcast receivers and the optional
     * proximity listener, copies preferences and device flags into static fields, and starts the
     * key-event daemon and assist services those preferences ask for. Each toggle method then picks a
     * path by privilege: a root shell when pref_root is set, the Shizuku binder when pref_shizuku is
     * set, or direct Settings writes behind a permission check. Most results are reported through
     * showMessage, and most fields only hold usable values once onServiceConnected has run.
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Near means a reading under one tenth of the sensor's maximum range: with a 5 cm
            // maximum, a reading of 0 gives true and 5 gives false. If proximitySensor is null the
            // NullPointerException is caught and the flag reads false.
            isScreenRecording = event.values[0] < proximitySensor.getMaximumRange() * 0.1f;
        } catch (NullPointerException npe) {
            isScreenRecording = false;
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Must come before the sensor registration below and before any action method runs, since
        // those reach the service through serviceRef.get().
        serviceRef = new WeakReference<>(this);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears two notifications by fixed id; cancelling an id that is not showing has no
        // effect.
        mNotificationManager.cancel(96);
        mNotificationManager.cancel(61);
        accessibilityReady = DeviceUtils.isAccessibilityReady(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Set<String> availables = new HashSet<>();

            for (AccessibilityNodeInfo.AccessibilityAction action : getSystemActions()) {
                // Only action ids of 10 or more are kept, stored as strings because the preference
                // holds a string set.
                if (action.getId() >= 10) {
                    availables.add(String.valueOf(action.getId()));
                }
            }
            // Written only when non-empty, so a device reporting no such actions keeps whatever
            // set was stored earlier.
            if (!availables.isEmpty()) {
                PrefUtils.putStringSet("available", availables);
            }
        }
        stopFingerprintGestures();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PrefUtils.getBoolean("pref_fingerprint_enabled")) {
            configureFingerprintGestures();
        }
        if (PrefUtils.getBoolean("pref_bixby_accessibility")) {
            stopKeyEventsForBixby();
        }
        if (PrefUtils.getBoolean("pref_enable_service")) {
            // The flag is cleared before the launch, so the settings screen opens once per request
            // even when the launch throws.
            PrefUtils.putBoolean("pref_enable_service", false);
            try {
                Intent settingsIntent = new Intent(this, MainActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch (Exception e) {
                try {
                    Intent i;
                    // The fallback names the activity by an explicit component built from the
                    // package name, but only for one manufacturer on API 24 and 25; elsewhere it
                    // retries the plain class intent, and a second failure is only printed.
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT >= 24 &&
                            Build.VERSION.SDK_INT <= 25) {
                        i = new Intent();
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        i.setComponent(new ComponentName(
                                packageInfo.packageName, MainActivity.class.getPackage().getName() + "a.c"));
                    } else {
                        i = new Intent(this, MainActivity.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // If reading the preference throws NullPointerException, the DeviceUtils default
            // decides whether the notification shows.
            updateSnoozeNotification(this, PrefUtils.getBoolean("pref_show_notification"));
        } catch (NullPointerException npe) {
            updateSnoozeNotification(this, DeviceUtils.isDefaultEnabled());
        }

        screenReceiver2 = new ButtonReceiver();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction("samsungbuttonsChanged");
        screenFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        screenFilter.addAction("BM_ACTION_TOGGLE_SNOOZE");
        screenFilter.addAction("BM_ACTION_SNOOZE");
        screenFilter.addAction("BM_ACTION_UNSNOOZE");
        screenFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        screenFilter.addAction("BM_ACTION_KEEP_SCREEN_ON_DISABLE");
        screenFilter.addAction("homebutton.intent.action.TOGGLE_FLASHLIGHT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The two callbacks are registered with ActionCallbacks only on R and later; on older
            // releases they are never attached.
            ActionCallbacks.addViewAction(binderReceivedListener);
            ActionCallbacks.addVoidAction(binderDeadListener);
        }
        initScreenOffListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a dynamically registered receiver must declare its export mode; not
            // exported limits it to system broadcasts and those sent by this app.
            registerReceiver(screenReceiver2, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver2, screenFilter);
        }
        // Handlers built without a looper bind to the thread running onServiceConnected, which for
        // a service is the main thread.
        longPressHandler = new Handler();
        handler = new Handler();
        mainHandler2 = new Handler();
        // True only on O or later with pref_vol_bypass_enabled set; on older releases the
        // preference is ignored.
        awaitingVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PrefUtils.getBoolean("pref_vol_bypass_enabled");

        IntentFilter filter = new IntentFilter("homebutton.intent.action.ACTION_CHANGED");

        filter.addAction("homebutton.intent.action.SETTINGS_CHANGED");
        filter.addAction("screenoffChanged");
        filter.addAction("screenoff_lp_changed");
        filter.addAction("noroot_server_disabled");
        filter.addAction("homebutton.intent.action.SCREENOFF_RESTART");
        filter.addAction("homebutton.intent.action.LOGCAT_RESTART");
        filter.addAction("homebutton.intent.action.KEYEVENT_RESTART");
        filter.addAction("bixby_accessibility_changed");
        filter.addAction("homebutton.intent.action.RESTART");
        filter.addAction("notification_changed");
        filter.addAction("pocket_detection_changed");
        filter.addAction("stay_in_app_changed");
        filter.addAction("bb_keyboard_changed");
        filter.addAction("fp_changed");
        filter.addAction("fp_supported");
        filter.addAction("BM_ACTION_SHIZUKU_STOP_KEYEVENT");
        filter.addAction("BM_ACTION_SHIZUKU_START");
        filter.addAction("BM_ACTION_SHIZUKU_STOP");
        filter.addAction("BM_ACTION_SHIZUKU_SETTINGS_PERM");
        filter.addAction("BM_ACTION_SHIZUKU_LOGS_PERM");

        // The in-app control actions go through LocalBroadcastManager rather than the Context, so they
        // are delivered separately from screenReceiver2's system actions.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(screenReceiver, filter);

        // Both listening flags are reset on every connect, so a value left from an earlier run
        // never carries over.
        PrefUtils.putBoolean("pref_custom_listen", false);

        // proximity sensor for pocket detection
        if (PrefUtils.getBoolean("pref_pocket_detection")) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // serviceRef.get() is this instance, so onSensorChanged receives proximity readings at
            // the fastest rate; this relies on serviceRef being set at the top of the method.
            sensorManager.registerListener((SensorEventListener) serviceRef.get(), proximitySensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        PrefUtils.putBoolean("pref_temp_disable", false);

        try {
            if (PrefUtils.getBoolean("pref_wg_enabled")) {
                // Any failure, including a device without root or without that sysfs node, is
                // swallowed and setup continues.
                ShellCommand.run("echo 1 > /sys/android_touch/wake_gestures");
            }
        } catch (Exception e) {
        }
        // playClickSound runs on the shared executor, off the thread doing setup.
        HomeButtonApplication.getExecutor().execute(this::playClickSound);
        loadActionMap();

        // The manufacturer branches are exclusive: only the first match sets its flags, and
        // nothing in this method clears flags of other branches.
        if (Build.MANUFACTURER
                .equalsIgnoreCase("samsung")) {
            buttonMode = 7;
            holdActive = true;
        } else if (Build.MANUFACTURER.equals("Xiaomi")) {
            busy = true;
            disableRecentsSwitch = DeviceUtils.isDefaultEnabled();
        } else if (Build.MANUFACTURER.equals("asus")) {
            accessibilityGranted = true;
            // For this manufacturer, except on two device codenames, buttonMode becomes 3 on P and
            // later and 2 before P.
            if (!Build.DEVICE.equals("flo") && !Build.DEVICE.equals("deb")) {
                buttonMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 3 : 2;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
            altRingVolume = true;
        } else if (Build.MANUFACTURER.equals("HTC")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flashlightEnabled = true;
            } else if (Build.MODEL.equals("m7")) {
                dimmed2 = true;
            }
        } else if (Build.MANUFACTURER.equals("OnePlus")) {
            isAssistantShown = true;
        }
        // Two model codes force pref_alt_buttonmethod off; this must run before the preference is
        // read below so that altButtonMethod picks up the override.
        if (Build.MODEL.contains("BBB100") || Build.MODEL.contains("BBF100")) {
            blackBerryBypass = true;
            PrefUtils.putBoolean("pref_alt_buttonmethod", false);
        }
        if (holdActive) {
            // samsungButtons is computed only when holdActive was set by the manufacturer branch
            // above; otherwise it keeps its previous value.
            samsungButtons = isSamsungButtonsInstalled(this);
        }
        altButtonMethod = PrefUtils.getBoolean("pref_alt_buttonmethod");
        assistActive = PrefUtils.getBoolean("pref_usescancode");
        altInput = PrefUtils.getBoolean("pref_alt_input");
        altHome = PrefUtils.getBoolean("pref_alt_home");
        edgeStayInApp = PrefUtils.getBoolean("edge_stay_in_app");

        lastIntent = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a service, not an
        // activity.
        lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lastIntent.addCategory(Intent.CATEGORY_HOME);


        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, ButtonMapperAdmin.class);

        // Without READ_LOGS and without root, pref_bixby_enabled is forced off before the daemon
        // and assist-service checks below read it.
        if (!hasReadLogsPermission(this) && !PrefUtils.getBoolean("pref_root")) {
            PrefUtils.putBoolean("pref_bixby_enabled", false);
        }

        // Without root the daemon starts only for pref_screenoff_noroot; with root that preference
        // is cleared, so it never stays on alongside root.
        if (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_screenoff_noroot")) {
            setupKeyEventDaemon();
        } else {
            PrefUtils.putBoolean("pref_screenoff_noroot", false);
        }

        if (!hasReadLogsPermission(this) && !PrefUtils.getBoolean("pref_root")) {
            PrefUtils.putBoolean("pref_edge_enabled", false);
            PrefUtils.putBoolean("pref_motion_enabled", false);
            PrefUtils.putBoolean("pref_assist_enabled", false);

        }
        // With root the daemon starts when any one of four features needs it.
        if (PrefUtils.getBoolean("pref_root")) {
            if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_bixby_enabled") || PrefUtils.getBoolean("pref_wg_enabled") || PrefUtils.getBoolean("pref_assist_enabled")) {
                setupKeyEventDaemon();
            }
        }
        // && binds tighter than ||, so this reads (no root and bixby) or edge or (no root and
        // assist) or motion; edge or motion alone starts the services even with root.
        if (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_bixby_enabled") || PrefUtils.getBoolean("pref_edge_enabled") || (!PrefUtils.getBoolean("pref_root") && PrefUtils.getBoolean("pref_assist_enabled")) || PrefUtils.getBoolean("pref_motion_enabled")) {
            reapplyRootMode();
        }
        // The label tables are loaded last, after every preference above has been settled.
        loadVolumeHiddenLabels();
        initVolumePhrases();
        loadMoreOptionsLabels();
        initKeyboardLabels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterScreenReceivers();
        return super.onUnbind(intent);
    }

    public final boolean isMusicPlaying() {
        // audioManager is assigned in onServiceConnected; calling this before then throws
        // NullPointerException.
        return audioManager.isMusicActive();
    }

    // The menu key: through the root shell, else through the app's input method.
    public final void pressMenu() {
        if (PrefUtils.getBoolean("pref_root")) {
            SystemUtils.sendKeyEvent(this, "82");
        } else {
            sendKeyViaInputMethod(KeyEvent.KEYCODE_MENU);
        }
    }

    /**
     * Reads AIRPLANE_MODE_ON, counting a missing value as 0, writes the opposite value and sends
     * the AIRPLANE_MODE broadcast with the matching state; for example 0 writes 1, broadcasts
     * state true and shows airplanemode_enabled. With root both steps go through the root shell;
     * otherwise WRITE_SECURE_SETTINGS must be granted, and without it only permission_denied is
     * shown. Any exception, including a failing shell, shows not_available.
     */
    public final void toggleAirplaneMode() {
        try {
            String result;
            if (PrefUtils.getBoolean("pref_root")) {
                boolean isEnabled = Settings.Global.getInt(
                        getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                if (!isEnabled) {
                    ShellCommand.run("settings put global airplane_mode_on 1");
                    ShellCommand.run("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
                    result = getString(R.string.airplanemode_enabled);
                } else {
                    ShellCommand.run("settings put global airplane_mode_on 0");
                    ShellCommand.run("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
                    result = getString(R.string.airplanemode_disabled);
                }
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                result = getString(R.string.permission_denied);
            } else {
                boolean isEnabled = Settings.Global.getInt(
                        getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                if (!isEnabled) {
                    Settings.Global.putString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, "1");
                    ShellCommand.runShell("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
                    result = getString(R.string.airplanemode_enabled);
                } else {
                    Settings.Global.putString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, "0");
                    ShellCommand.runShell("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
                    result = getString(R.string.airplanemode_disabled);
                }
            }
            showMessage(result);
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    public final void pressSearch() {
        sendSearchKey();
    }

    /**
     * Flips the brightness mode between manual and automatic and shows the new state. A missing
     * setting reads as -1 and returns without a message; on M and later without write-settings
     * permission it calls requestWriteSettings instead, and any exception shows permission_denied.
     */
    public final void toggleAutoBrightness() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                ContentResolver cResolver = getContentResolver();
                int mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
                String result;
                switch (mode) {
                    case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        result = getString(R.string.autobrightness_enabled);
                        break;
                    case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        result = getString(R.string.autobrightness_disabled);
                        break;
                    default:
                        return;
                }
                showMessage(result);
            } else {
                requestWriteSettings();
            }
        } catch (Exception e) {
            showMessage(getString(R.string.permission_denied));
        }
    }

    /**
     * With root it waits 100 ms and force-stops the search app through ShellCommand; with Shizuku
     * it sends the same command through shizukuService, and any failure, including a null
     * interface, shows shizuku_error. Otherwise it returns at once when edgeStayInApp is set, and
     * else waits 600 ms and locks the screen, adding a Back action when backAfterSearch is set.
     * The sleeps block whichever thread calls this.
     */
    public final void forceStopSearch() {
        if (PrefUtils.getBoolean("pref_root")) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            ShellCommand.run("am force-stop com.google.android.googlequicksearchbox");
        } else if (PrefUtils.getBoolean("pref_shizuku")) {
            try {
                shizukuService.exec2("am force-stop com.google.android.googlequicksearchbox");
            } catch (Exception ex) {
                showMessage(getString(R.string.shizuku_error));
            }
        } else {
            if (edgeStayInApp) {
                return;
            }
            try {
                Thread.sleep(600L);
            } catch (InterruptedException ignored) {
            }
            if (!cameraFallback && edgeStayInApp) {
                serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }
                serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            } else {
                lockScreen();
            }
            if (backAfterSearch) {
                serviceRef.get().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
        }
    }

    public final void openSystemSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Flips ACCELEROMETER_ROTATION between 1 and 0; the vibration length tells the user the
     * result, 80 ms for off and 200 ms for on. A missing setting shows not_available, and on M and
     * later without write-settings permission requestWriteSettings is called instead.
     */
    public final void toggleAutoRotate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            try {
                int autorotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                if (autorotate == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    vibrator.vibrate(80);
                } else {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    vibrator.vibrate(200);
                }
            } catch (Settings.SettingNotFoundException ex) {
                showMessage(getString(R.string.not_available));
            }
        } else {
            requestWriteSettings();
        }
    }

    /**
     * The screen is locked first, then the package getForegroundPackage reports is force-stopped.
     * Without root this happens only when pref_shizuku is set, and a Shizuku failure shows
     * shizuku_error; with root it goes through ShellCommand, and failures are only printed.
     */
    public final void forceStopAssistant() {
        lockScreen();
        try {
            if (!PrefUtils.getBoolean("pref_root")) {
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    try {
                        String assistantPackage = getForegroundPackage(serviceRef.get());
                        shizukuService.exec2("am force-stop " + assistantPackage);
                    } catch (Exception ex) {
                        showMessage(getString(R.string.shizuku_error));
                    }
                }
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            String assistantPackage = getForegroundPackage(serviceRef.get());
            ShellCommand.run("am force-stop " + assistantPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Pastes into the focused field.
    public final void paste() {
        AccessibilityNodeInfo nodeInfo = findClearFocus(getRootInActiveWindow());
        if (nodeInfo != null) {
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        }
    }

    /**
     * On S and later BLUETOOTH_CONNECT must be granted or permission_denied is shown. A device
     * without an adapter gets null from getDefaultAdapter; the resulting exception is printed and
     * no message is shown.
     */
    public final void toggleBluetooth() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                showMessage(getString(R.string.permission_denied));
                return;
            }
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String result;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
                result = getString(R.string.bluetooth_disabled);
            } else {
                mBluetoothAdapter.enable();
                result = getString(R.string.bluetooth_enabled);
            }
            showMessage(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleIntent(Intent intent) {
        handleIntentAction(intent);
    }

    // Asks for the system-settings write grant the caller lacks.
    public final void requestWriteSettings() {
        showMessage(getString(R.string.permission_denied));
        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * On M and later without write-settings permission it calls requestWriteSettings. Otherwise it
     * turns Wi-Fi off when WifiUtils reports the hotspot on, then invokes setWifiApEnabled with a null
     * configuration and the negation of the hotspot state read again at that moment; failures are
     * only printed.
     */
    public final void toggleHotspot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            requestWriteSettings();
        } else {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            try {
                if (WifiUtils.isHotspotEnabled(this)) {
                    wifiManager.setWifiEnabled(false);
                }
                // setWifiApEnabled is hidden, so it is called by reflection
                wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(wifiManager, null, !WifiUtils.isHotspotEnabled(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when ActionCallbacks.getVersion() is 10 or more; on any failure the error is
     * printed and inputManager keeps its previous value, which is null unless set before.
     */
    public final void initInputManager() {
        try {
            if (ActionCallbacks.getVersion() >= 10) {
                inputManager = IInputManager.Stub.asInterface(new BinderWrapper(ActionCallbacks.getService(Context.INPUT_SERVICE)));
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void playButtonSound() {
        handler.post(buttonSoundTask);
    }

    /**
     * A policy_control value that is missing or contains "null" counts as off and is set to
     * immersive.full=*; any other value is reset to "null". With root the read and the write go
     * through the root shell; without root WRITE_SECURE_SETTINGS is required, and any exception
     * shows not_available.
     */
    public final void toggleImmersiveMode() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                ShellCommand.run(!ShellCommand.run("settings get global policy_control").contains("null")
                        ? "settings put global policy_control null"
                        : "settings put global policy_control immersive.full=*");
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                String policy = Settings.Global.getString(getContentResolver(), "policy_control");
                if (policy == null || policy.contains("null")) {
                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                } else {
                    Settings.Global.putString(getContentResolver(), "policy_control", "null");
                }
            } else {
                showMessage(getString(R.string.permission_denied));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.not_available));
        }
    }

    // Binds the Shizuku user service through a raw transaction on the Shizuku binder
    public final void refreshSafely() {
        try {
            // Nothing happens unless ActionCallbacks.getVersion() is 10 or more.
            if (ActionCallbacks.getVersion() >= 10) {
                ConnectionCallback args = callbackListener;
                ServiceConnection connection = shizukuConnection;
                String className = args.componentName.getClassName();
                Map binders = ActionCallbacks.binders;
                // One binder is kept per service class name in ActionCallbacks.binders and
                // reused, so repeated calls add connections to the same binder instead of creating
                // new ones.
                ShizukuServiceBinder binder = (ShizukuServiceBinder) binders.get(className);
                if (binder == null) {
                    binder = new ShizukuServiceBinder(args);
                    binders.put(className, binder);
                }
                // A null connection is skipped, so the binder is still sent but nothing is
                // notified through this call.
                if (connection != null) {
                    binder.connections.add(connection);
                }
                try {
                    ShizukuService service = ActionCallbacks.requireService();
                    Bundle bundle = ConnectionCallback.toBundle(args);
                    ShizukuServiceProxy proxy = (ShizukuServiceProxy) service;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The parcel carries the interface token, the binder, then 1 to mark the
                        // bundle as present before the bundle itself.
                        data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                        data.writeStrongBinder(binder);
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                        proxy.remote.transact(12, data, reply, 0);
                        // readException rethrows an error reported by the remote side; the int
                        // that follows is read and discarded.
                        reply.readException();
                        reply.readInt();
                    } finally {
                        // Both parcels are recycled in finally, so they return to the pool even
                        // when transact throws.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    // The wrapped RemoteException is caught by the outer Throwable handler, so a
                    // failure is only printed and never leaves this method.
                    throw new RuntimeException(e);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final void playSound() {
        handler.post(soundTask);
    }

    /**
     * With root it reads the secure inversion key through the root shell and writes 0 when the
     * output contains "1", else writes 1; errors are swallowed. Without root WRITE_SECURE_SETTINGS
     * is required, and the state is read from the secure key, then the system high_contrast key.
     */
    public final void toggleColorInversion() {
        if (PrefUtils.getBoolean("pref_root")) {
            try {
                if (ShellCommand.run("settings get secure accessibility_display_inversion_enabled").contains("1")) {
                    ShellCommand.run("settings put secure accessibility_display_inversion_enabled 0");
                } else {
                    ShellCommand.run("settings put secure accessibility_display_inversion_enabled 1");
                }
            } catch (Exception ex) {
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                int invert = 0;
                try {
                    invert = Settings.Secure.getInt(getContentResolver(), "accessibility_display_inversion_enabled");
                } catch (Settings.SettingNotFoundException ex) {
                    try {
                        invert = Settings.System.getInt(getContentResolver(), "high_contrast");
                    } catch (Settings.SettingNotFoundException ex2) {
                        showMessage(getString(R.string.not_available));
                    }
                }
                // Each write tries the secure key first and falls back to high_contrast; if both
                // writes fail nothing is reported.
                if (invert == 1) {
                    try {
                        Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 0);
                    } catch (Exception ex3) {
                        try {
                            Settings.System.putInt(getContentResolver(), "high_contrast", 0);
                        } catch (Exception ex4) {
                        }
                    }
                } else {
                    try {
                        Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 1);
                    } catch (Exception ex5) {
                        try {
                            Settings.System.putInt(getContentResolver(), "high_contrast", 1);
                        } catch (Exception ex6) {
                        }
                    }
                }
            } else {
                showMessage(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * Any exception from bindShizukuServiceLocked is printed and not rethrown, so callers cannot
     * tell whether binding succeeded.
     */
    public final void bindShizukuService() {
        try {
            refreshSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the intent mapped to this action, tags it with the action's name under the
     * "gesture" extra and passes it to handleModeIntent. An unmapped action gives a null intent,
     * and the resulting exception is swallowed, so nothing happens. The extra is written into the
     * stored intent itself, so it stays on that intent for later uses.
     */
    public final void dispatchGesture(ActionHandler action) {
        try {
            Intent intent = (Intent) actionMap.get(action);
            intent.putExtra("gesture", action.name());
            handleModeIntent(intent);
        } catch (Exception ex) {
        }
    }

    /*
     * An accessibility service turns hardware buttons and volume changes into actions: it opens the
     * camera or presses its shutter key, toggles auto-rotation, NFC and mobile data, launches stored
     * intents and switches snooze and flashlight. Most actions pick a path from preferences. With
     * "pref_root" they run shell commands, with "pref_shizuku" they inject key codes through a bound
     * service, and otherwise they fall back to reflection, settings writes or an input-method key
     * send. Static fields hold state that the service and its inner ButtonReceiver share, such as the
     * weak service reference, the foreground package, the pending delayed runnable and the main
     * handler. The receiver follows screen on and off and times volume presses against
     * "pref_doubletap_delay" to tell single presses from double presses.
     */

    // Opens the camera; if the camera app is already in front, presses the shutter key (27) instead.
    public final synchronized void launchCamera() {
        String cameraPackage;
        Intent intent;
        try {
            // cameraPackage is resolved once for the intents below, while the conditions call
            // getCameraPackage again for their substring tests.
            cameraPackage = getCameraPackage(serviceRef.get());
            currentPackage = getForegroundPackage(serviceRef.get());
            // Locked-screen case: unless the foreground package contains both "amera" and the
            // camera package name, the secure still-image intent is used, limited to the camera
            // package.
            if (isKeyguardLocked(serviceRef.get())
                    && !(currentPackage != null && currentPackage.contains("amera")
                    && currentPackage.contains(getCameraPackage(serviceRef.get())))) {
                intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                // FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts this
                // intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(cameraPackage);
            } else if ((currentPackage == null || !currentPackage.contains("amera") || cameraFallback)
                    && (currentPackage == null
                    || !currentPackage.contains(getCameraPackage(serviceRef.get())) || cameraFallback)) {
                // The screen can only be locked here when the camera is in front and
                // cameraFallback is set, because every other locked case took the first branch.
                if (isKeyguardLocked(serviceRef.get())) {
                    intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(cameraPackage);
                } else {
                    // No intent: the camera's launch intent is used below
                    intent = null;
                }
            } else {
                // Shutter path: root is tried first, then Shizuku injection, then the input
                // method, and each successful route returns before any intent is built.
                if (PrefUtils.getBoolean("pref_root")) {
                    // Below API 34, unless shellKeyInput is set, the key goes through
                    // SystemUtils.sendKeyEvent; otherwise the shell "input keyevent" command sends
                    // it.
                    if (Build.VERSION.SDK_INT < 34 && !shellKeyInput) {
                        SystemUtils.sendKeyEvent(this, "27");
                        return;
                    }
                    ShellCommand.run("input keyevent 27");
                    return;
                }
                if (PrefUtils.getBoolean("pref_shizuku")) {
                    try {
                        injectKeyCode(27);
                        return;
                    } catch (Exception e) {
                        // If injection throws and WRITE_SECURE_SETTINGS is not granted, only an
                        // error message is shown. If it is granted, control falls through to the
                        // input-method send.
                        if (ContextCompat.checkSelfPermission(serviceRef.get(),
                                "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                            showMessage(getString(R.string.shizuku_error));
                            return;
                        }
                    }
                }
                sendKeyViaInputMethod(27);
                return;
            }
        } catch (Exception e) {
            // Any failure while resolving the packages or the keyguard state leads to the same
            // shutter-key sequence as the else branch, so no intent is built in that case.
            e.printStackTrace();
            if (PrefUtils.getBoolean("pref_root")) {
                if (Build.VERSION.SDK_INT < 34 && !shellKeyInput) {
                    SystemUtils.sendKeyEvent(this, "27");
                    return;
                }
                ShellCommand.run("input keyevent 27");
                return;
            }
            if (PrefUtils.getBoolean("pref_shizuku")) {
                try {
                    injectKeyCode(27);
                    return;
                } catch (Exception shizukuError) {
                    if (ContextCompat.checkSelfPermission(serviceRef.get(),
                            "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                        showMessage(getString(R.string.shizuku_error));
                        return;
                    }
                }
            }
            sendKeyViaInputMethod(27);
            return;
        }
        // Reached only from the two intent branches, since every shutter route above returns.
        PendingIntent activity;
        try {
            if (intent == null) {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity. setFlags then throws, and the catch below returns without launching
                // anything.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(cameraPackage);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require
                // for every PendingIntent.
                activity = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }
        } catch (Exception e) {
            return;
        }
        try {
            // Send failures are dropped, so a camera that cannot be started leaves no message.
            sendPendingIntent(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the accessibility framework whether fingerprint gestures can be detected, stores the
     * answer in "pref_fp_supported" and broadcasts "enable_fp_options" only when they can. Any
     * exception is swallowed, which leaves fingerprintSupported and the preference unchanged.
     */
    public final void initFingerprintSupport() {
        try {
            requestFingerprintGestures();
            fingerprintController = this.getFingerprintGestureController();
            if (fingerprintController != null) {
                fingerprintSupported = fingerprintController.isGestureDetectionAvailable();
                PrefUtils.putBoolean("pref_fp_supported", fingerprintSupported);
                if (fingerprintSupported) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("enable_fp_options"));
                }
            }
            stopFingerprintGestures();
        } catch (Exception e) {
        }
    }

    public final void toggleAutoRotation() {

        // On Marshmallow and later, writing system settings needs the WRITE_SETTINGS grant;
        // without it requestWriteSettings runs and no setting is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            requestWriteSettings();
        } else {
            try {
                // Auto-rotate is switched off first, because USER_ROTATION only takes effect while
                // accelerometer rotation is disabled.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                }
                WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                int rotation = windowService.getDefaultDisplay().getRotation();

                // The test is true for 90 and 270 degrees and false for 0 and 180. So a phone in
                // portrait (0) gets USER_ROTATION 1, which is ROTATION_90, and a phone at 270 gets
                // 0, back to portrait.
                if (rotation != Surface.ROTATION_0
                        && (rotation == Surface.ROTATION_90 || rotation != Surface.ROTATION_180)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);

                } else {
                    Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 1);

                }
                // vibrator must already be assigned; only SettingNotFoundException is caught here.
                vibrator.vibrate(80L);

            } catch (Settings.SettingNotFoundException e) {
                // getInt without a default throws SettingNotFoundException when
                // ACCELEROMETER_ROTATION is absent, and that case is reported as not available.
                showMessage(getString(R.string.not_available));
            }
        }
    }

    public final void toggleNfc() {

        try {
            // getDefaultAdapter returns null on devices without NFC; the resulting
            // NullPointerException reaches the catch and shows "not available".
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            boolean enabled = nfcAdapter.isEnabled();
            String successMessage;
            // The message reflects the state read before the command runs, not a fresh read after
            // it.
            if (PrefUtils.getBoolean("pref_root")) {
                if (enabled) {
                    ShellCommand.run("svc nfc disable");
                    successMessage = getString(R.string.nfc_disabled);
                } else {
                    ShellCommand.run("svc nfc enable");
                    successMessage = getString(R.string.nfc_enabled);
                }
                showMessage(successMessage);
            } else {
                if (enabled) {
                    // Without root, the adapter class's declared enable and disable methods are
                    // looked up and called by reflection. A missing method or a refused call
                    // throws, and the catch reports "not available".
                    Method disable = Class.forName(nfcAdapter.getClass().getName())
                            .getDeclaredMethod("disable", (Class<?>[]) null);
                    disable.setAccessible(true);
                    disable.invoke(nfcAdapter, (Object[]) null);
                    successMessage = getString(R.string.nfc_disabled);
                } else {
                    Method enable = Class.forName(nfcAdapter.getClass().getName())
                            .getDeclaredMethod("enable", (Class<?>[]) null);
                    enable.setAccessible(true);
                    enable.invoke(nfcAdapter, (Object[]) null);
                    successMessage = getString(R.string.nfc_enabled);
                }
                showMessage(successMessage);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }


    }

    // Launches the intent whose URI is stored under the given preference key
    public final void launchPackage(String key) {
        // A malformed URI, or any exception from parsing or from handleModeIntent, is swallowed,
        // so a bad preference value does nothing visible.
        try {
            String intentUri = PrefUtils.getString(key);
            Intent intent = parseIntentUri(intentUri);
            handleModeIntent(intent);
        } catch (Exception ignored) {
        }
    }

    public final void toggleMobileData() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Data is read as enabled only with a ready SIM; otherwise isDataEnabled stays false,
            // so the toggle always tries to enable.
            boolean isSimReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            boolean isDataEnabled = false;
            String successMessage;


            if (isSimReady) {
                // Settings.Global "mobile_data" defaults to 1 when missing, so an absent key
                // counts as on and the toggle disables it.
                isDataEnabled = (Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1);
            }


            if (PrefUtils.getBoolean("pref_root")) {

                if (!isDataEnabled) {
                    ShellCommand.run("svc data enable");
                    successMessage = getString(R.string.mobile_enabled);
                } else {
                    ShellCommand.run("svc data disable");
                    successMessage = getString(R.string.mobile_disabled);
                }

            } else {
                // Writing Settings.Global needs WRITE_SECURE_SETTINGS; without it putInt throws a
                // SecurityException, which ends in the "not available" message.
                if (!isDataEnabled) {
                    Settings.Global.putInt(getContentResolver(), "mobile_data", 1);
                    successMessage = getString(R.string.mobile_enabled);
                } else {
                    Settings.Global.putInt(getContentResolver(), "mobile_data", 0);
                    successMessage = getString(R.string.mobile_disabled);
                }
            }

            showMessage(successMessage);

        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    /**
     * Broadcasts "npr" only when state is false. Unboxing a null Boolean throws
     * NullPointerException, so callers must pass a non-null value.
     */
    public final void handleNprState(Boolean state) {
        if (!state)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("npr"));
    }

    /**
     * Checks READ_LOGS for the package of the given context, not necessarily this service's own
     * context.
     */
    public final boolean hasReadLogsPermission(Context c) {
        int permission = c.getPackageManager().checkPermission(
                "android.permission.READ_LOGS", c.getPackageName());

        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    public final void setupShizukuIfNeeded() {
        // All three conditions must hold. initInputManager runs before bindShizukuService, and
        // neither runs when Shizuku is unavailable, unpermitted or switched off in preferences.
        if (!ActionCallbacks.unavailable && ActionCallbacks.checkSelfPermission() == PackageManager.PERMISSION_GRANTED && PrefUtils.getBoolean("pref_shizuku")) {
            initInputManager();
            bindShizukuService();
        }
    }

    // Turns Wi-Fi off and on again.
    public final void restartWifi() {
        toggleWifi();
        new Handler(getMainLooper()).postDelayed(() -> toggleWifi(), 2000L);
    }

    /**
     * An inner, non-static class, so onReceive can call the enclosing service's methods and pass
     * HomeButtonService.this.
     */
    public class ButtonReceiver extends BroadcastReceiver {
        /**
         * Clears the screen-off pending flag; the volume-down single-press path posts this to run
         * 100 ms after setting the flag.
         */
        public static void clearVolumePending() {
            setScreenOffPending(false);
        }

        @Override
        public void onReceive(Context c, Intent i) {

            // Broadcasts without an action are ignored, since the switch below keys on the action
            // string.
            if (i.getAction() == null) {
                return;
            }

            switch (i.getAction()) {

                case "android.intent.action.HEADSET_PLUG": {
                    if (PrefUtils.getBoolean("pref_headset_detect")) {
                        int state = i.getIntExtra("state", -1);
                        // HEADSET_PLUG is sticky, so registering delivers the last state again;
                        // that replay is skipped so only real plug changes act.
                        if (isInitialStickyBroadcast()) {
                            return;
                        }
                        // A state of 1 shows the headset notification. Any other value, including
                        // the -1 default when the extra is missing, cancels notification 125.
                        if (state == 1) {
                            showHeadsetNotificationNow(c);
                        } else {
                            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(125);
                        }
                    }
                    break;
                }

                case Intent.ACTION_SCREEN_ON:
                    setEnabled(true);
                    // Restores brightness mode and timeout only if "locked_by_ba" is set. If a
                    // settings write throws first, the flag stays set and the next screen-on tries
                    // again.
                    if (PrefUtils.getBoolean("locked_by_ba")) {
                        try {
                            if (PrefUtils.getBoolean("restore_autobrightness")) {
                                Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            }
                            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, PrefUtils.getInt("orig_timeout"));

                            PrefUtils.putBoolean("locked_by_ba", false);
                            LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("finish_blankactivity"));
                        } catch (Exception ignore) {
                        }

                    }
                    break;

                // On screen off, long-press handling and the enabled flag are cleared before the
                // package is marked "locked". The long-press setup runs only on Oreo and later
                // with volume-key permission and "pref_screenoff_lp".
                case Intent.ACTION_SCREEN_OFF:
                    setLongPressHandling(false);
                    setEnabled(false);
                    resetScreenState();
                    setCurrentPackage("locked");

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (hasVolumeKeyPermission(c)) {
                                if (PrefUtils.getBoolean("pref_screenoff_lp"))
                                    initScreenOffListener(c);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (PrefUtils.getBoolean("pref_screenoff_noroot"))
                        LocalBroadcastManager.getInstance(((HomeButtonService) getServiceReference().get()).getApplicationContext()).sendBroadcast(new Intent("screenoffChanged"));
                    break;

                case "android.media.VOLUME_CHANGED_ACTION":

                    int streamType = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
                    // Only music-stream changes are handled; the volume extras default to 0 when
                    // missing.
                    if (streamType == AudioManager.STREAM_MUSIC) {
                        int newVolume = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                        int oldVolume = i.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);

                        int apiVersion = Build.VERSION.SDK_INT;

                        if (apiVersion >= 34) {

                            // On API 34 and later, the value saved at the end of the previous
                            // event is compared with the new volume. For example, saved 7 and new
                            // 5 gives 2 and takes the previous-track branch, while saved 5 and new
                            // 7 gives -2 and takes next-track.
                            if ((getLastTimestamp(HomeButtonService.this) - newVolume) == 2) {
                                stopFlashlightTimerNow();
                                // Shared pattern: with both skip-track preferences set, a media
                                // key is sent with the old volume. Otherwise, with screen-off
                                // volume skip and a screen-off mode enabled, the volume goes back
                                // to oldVolume and setHeadsetConnected(true) is called; without
                                // screen-off volume skip, it is set false.
                                if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                    adjustVolumeAndKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c);
                                } else {
                                    if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                        if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                            getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                            setHeadsetConnected(true);
                                        }
                                    } else {
                                        setHeadsetConnected(false);
                                    }
                                }
                            } else if ((getLastTimestamp(HomeButtonService.this) - newVolume) == -2) {
                                stopFlashlightTimerNow();
                                if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                    adjustVolumeAndKey(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c);
                                } else {
                                    if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                        if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                            getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                            setHeadsetConnected(true);
                                        }
                                    } else {
                                        setHeadsetConnected(false);
                                    }
                                }
                            }
                        }

                        // isEnabled is set true on screen on and false on screen off, so the
                        // display scan runs only while the screen was last reported on.
                        if (!isVolumeKeyPending()) {
                            // Skip handling while any display is not off
                            boolean skip = false;
                            if (isEnabled()) {
                                if (apiVersion < 20) {
                                    skip = true;
                                } else {
                                    try {
                                        for (Display display : ((DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE))
                                                .getDisplays()) {
                                            // A display that is not OFF always sets skip, and a
                                            // missing DisplayManager, which throws
                                            // NullPointerException, is also treated as skip.
                                            if (display.getState() != Display.STATE_OFF || display.getState() == Display.STATE_VR) {
                                                skip = true;
                                                break;
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        skip = true;
                                    }
                                }
                            }
                            if (!skip && apiVersion >= 19) {
                                long now = System.currentTimeMillis();
                                // The double-tap window in milliseconds. For example, with 400 and
                                // a previous up press at 1000, a press at 1300 (300 elapsed)
                                // counts as a double, while one at 1500 does not.
                                int timeout = PrefUtils.getInt("pref_doubletap_delay");

                                if (newVolume > oldVolume) {

                                    // The elapsed time must also be positive, so a clock that
                                    // moved backwards, or an event with the same timestamp, never
                                    // counts as a double press.
                                    if ((now - getLastPressTimestamp()) < timeout && (now - getLastPressTimestamp()) > 0) {
                                        stopFlashlightTimerNow();
                                        if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            adjustVolumeAndKey(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c);
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }
                                    } else {
                                        // A single press with single-press skipping on and
                                        // vibration off posts the next-track runnable after the
                                        // double-tap delay. A second press within that window
                                        // calls stopFlashlightTimerNow before acting.
                                        if (!isVibrateEnabled() &&
                                                (PrefUtils.getBoolean("pref_vol_skip_tracks")) && !PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            setPendingRunnable(createVolumeRunnable(KeyEvent.KEYCODE_MEDIA_NEXT, oldVolume, c));
                                            getMainHandler().getLooper();
                                            getMainHandler().postDelayed(getPendingRunnable(), PrefUtils.getInt("pref_doubletap_delay"));
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }


                                    }
                                    // The timestamp is updated on every up event that gets here,
                                    // so each press in a quick run is measured against the one
                                    // before it.
                                    setLastPressTimestamp(now);
                                } else if (newVolume < oldVolume) {
                                    // Down presses use their own getter and setter pair, so an up
                                    // press followed by a down press is not timed as a double.
                                    long elapsed = now - getLastEventTime();
                                    if ((elapsed) < timeout && (now - getLastEventTime()) > 0) {
                                        stopFlashlightTimerNow();
                                        if (PrefUtils.getBoolean("pref_vol_skip_tracks") && PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            adjustVolumeAndKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c);
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }
                                    } else {
                                        if (!isVibrateEnabled() &&
                                                (PrefUtils.getBoolean("pref_vol_skip_tracks")) && !PrefUtils.getBoolean("pref_vol_skip_double")) {
                                            // Only the down path raises the screen-off pending
                                            // flag; it is cleared 100 ms later on the context's
                                            // main looper.
                                            setScreenOffPending(true);
                                            Handler handler = new Handler(c.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    clearVolumePending();
                                                }
                                            }, 100L);

                                            setPendingRunnable(createVolumeRunnable(KeyEvent.KEYCODE_MEDIA_PREVIOUS, oldVolume, c));
                                            getMainHandler().getLooper();
                                            getMainHandler().postDelayed(getPendingRunnable(), PrefUtils.getInt("pref_doubletap_delay"));
                                        } else {
                                            if (PrefUtils.getBoolean("pref_screenoff_vol_skip")) {
                                                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_screenoff_noroot")) {
                                                    getAudioService(c).setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                                                    setHeadsetConnected(true);
                                                }
                                            } else {
                                                setHeadsetConnected(false);
                                            }
                                        }

                                    }
                                    setLastEventTime(now);
                                }
                            }
                        } else {
                            // When isVolumeChanged is true, all timing is skipped and only
                            // setHeadsetConnected(false) runs.
                            setHeadsetConnected(false);
                        }
                        if (apiVersion >= 34) {
                            try {
                                // Saves the current music volume so the next event's plus-or-minus
                                // 2 comparison on API 34 and later has a baseline; a missing
                                // AudioManager leaves the old value.
                                setLastTimestamp(HomeButtonService.this, getAudioService(c).getStreamVolume(AudioManager.STREAM_MUSIC));
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                    break;
                case "samsungbuttonsChanged":
                    // Reads the current state, stores it through setPendingFlag and persists it to
                    // "pref_samsungbuttons".
                    setPendingFlag(isSamsungButtonsInstalled(c));
                    PrefUtils.putBoolean("pref_samsungbuttons", isPendingFlag());
                    break;

                case "BM_ACTION_TOGGLE_SNOOZE":
                    // Flips the snooze preference. The three snooze actions then apply the state
                    // and, on Nougat and later where TileService.requestListeningState exists, ask
                    // the quick tile to refresh.
                    PrefUtils.putBoolean("pref_temp_disable", !PrefUtils.getBoolean("pref_temp_disable"));
                    updateSnoozeNotification(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, BMTileService.class));
                    }
                    break;

                case "BM_ACTION_SNOOZE":
                    PrefUtils.putBoolean("pref_temp_disable", true);
                    updateSnoozeNotification(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, BMTileService.class));
                    }
                    break;

                case "BM_ACTION_UNSNOOZE":
                    PrefUtils.putBoolean("pref_temp_disable", false);
                    updateSnoozeNotification(c, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TileService.requestListeningState(c, new ComponentName(c, BMTileService.class));
                    }
                    break;

                case "BM_ACTION_KEEP_SCREEN_ON_DISABLE":
                    // Both actions hand over to helpers with the service as context; no preference
                    // is checked first.
                    toggleScreenTimeoutSetting(HomeButtonService.this);
                    break;

                case "homebutton.intent.action.TOGGLE_FLASHLIGHT":
                    toggleFlashlight();
                    break;


            }
        }
    }

    /*
     * Members the pieces call and none of them declares, written from their callers (the older
     * ButtonAccessibilityService lends the bodies it has).
     */

    public static void setHeadsetConnected(boolean b) {
        volumeKeyPending = b;
    }

    public static void setScreenOffPending(boolean b) {
        screenOffActive = b;
    }

    public static boolean isVibrateEnabled() {
        return screenOffActive;
    }

    public static long getLastEventTime() {
        return lastEventTime;
    }

    // A press in the skip-track window cancels the posted single-press runnable.
    public static void stopFlashlightTimerNow() {
        getMainHandler().removeCallbacks(getPendingRunnable());
    }

    public static boolean hasVolumeKeyPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER") == PackageManager.PERMISSION_GRANTED;
    }

    public static void setLockscreenActive(boolean b) {
        actionRunning = b;
    }

    public static boolean isServiceRunning() {
        return suspended;
    }

    public static void releaseKey(HomeButtonService service, int keyCode) {
        service.handleSingleTap(keyCode);
    }

    public static MediaPlayer getMediaPlayer() {
        return buttonSoundPlayer;
    }

    public static void setScreenTimeoutDisabled(boolean b) {
        isLongPress = b;
    }

    public static void setVolBypass(boolean b) {
        awaitingVolume = b;
    }

    public static void setUseScanCode(boolean b) {
        assistActive = b;
    }

    public static void setStayInApp(boolean b) {
        edgeStayInApp = b;
    }

    public static void setAltInput(boolean b) {
        altInput = b;
    }

    public static void setHomescreenOff(HomeButtonService service, boolean b) {
        service.homescreenOff = b;
    }

    public static void setPendingFlag(boolean b) {
        samsungButtons = b;
    }

    public static boolean isPendingFlag() {
        return samsungButtons;
    }

    public static void resetScreenState() {
        clearHeld();
    }

    public static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return myKM.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            return false;
        }
    }

    public static void adjustVolumeAndKeySafely(int keyCode, int volume, Context context) {
        try {
            adjustVolumeAndKey(keyCode, volume, context);
        } catch (Exception ignored) {
        }
    }

    public static void launchFallbackActivity(Context context) {
        Intent intent = new Intent(context, ScreenshotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            Intent intent2 = new Intent(context, ScreenshotActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (Exception e2) {
                Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void showHeadsetNotificationNow(Context context) {

        int notificationId = 125;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "BM_NOTIF_ID_HEADSET";// The id of the channel.
            CharSequence name = "BM_NOTIF_HEADSET";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "BM_NOTIF_HEADSET");
        mBuilder.setChannelId("BM_NOTIF_ID_HEADSET");
        mBuilder.setSmallIcon(R.drawable.ic_headset);
        mBuilder.setContentTitle(context.getString(R.string.headphones_detected));
        mBuilder.setContentText(context.getString(R.string.headphones_detected_msg));
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setColor(context.getResources().getColor(R.color.colorAccent));
        mBuilder.setShowWhen(false);
        mBuilder.setVibrate(new long[]{200, 200});

        Intent speakerIntent = new Intent(context, HeadsetReceiver.class)
                .putExtra("cancel_notif", notificationId);
        PendingIntent speakerPendingIntent = PendingIntent.getBroadcast(context, 0, speakerIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent headsetIntent = new Intent(context, SpeakerReceiver.class).putExtra("cancel_notif", notificationId);
        PendingIntent headsetPendingIntent = PendingIntent.getBroadcast(context, 0, headsetIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String speaker = context.getString(R.string.speaker);
        mBuilder.addAction(R.drawable.ic_volup, speaker.toUpperCase(), headsetPendingIntent);

        String headphones = context.getString(R.string.headphones);
        mBuilder.addAction(R.drawable.ic_headset, headphones.toUpperCase(), speakerPendingIntent);

        notificationManager.notify(notificationId, mBuilder.build());
    }

    public final void dismissPending() {
        handler.removeCallbacks(singleTapRunnable);
    }

    public final void pressBack() {
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    public final void playClickSound() {
        buttonSoundPlayer = MediaPlayer.create(this, R.raw.button_click);
    }

    public final void onBinderReceived() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_START"));
    }

    public final void onBinderDead() {
        shizukuService = null;
    }

    // Lets the logcat monitor feed onLine, once the server has had time to start.
    public final void finishRootSetup() {
        AppContext.lineListener = this;
        AppUtils.keyEventListener = this;
        restoreRootMode();
    }

    public final void stopGestureServer() {
        AppContext.reset();
        DeviceUtils.stopServer();
    }

    public final void disableBixbyAccessibility() {
        AppContext.reset();
    }

    public final void switchToLastTask() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    public final void clearCurrentState() {
        updateServiceInfo(false);
    }

    public final void closeSystemDialogs() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public final boolean containsIgnoredText(String text) {
        for (Object phrase : volumeControlPhrases) {
            if (text.contains((String) phrase)) {
                return true;
            }
        }
        return false;
    }

    public final void refreshState() {
        isRecentsShown = inRecents;
    }

    public final Uri insertScreenshot(Bitmap bitmap, long timestamp, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return null;
        }
        return uri;
    }

    public final void toggleFlashlight() {
        try {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, FlashlightService.class);
                intent.setAction("homebutton.intent.action.TOGGLE_FLASHLIGHT");
                startService(intent);
            } else {
                showMessage(getString(R.string.permission_denied));
            }
        } catch (Exception ignored) {
        }
    }

    public final void toggleScreenTimeoutSetting(Context context) {
        keepScreenOn = !keepScreenOn;
        updateKeepScreenNotification(context, keepScreenOn);
    }

    public final void toggleRingerMode() {
        int mode = audioManager.getRingerMode();
        audioManager.setRingerMode(mode == AudioManager.RINGER_MODE_NORMAL ? AudioManager.RINGER_MODE_VIBRATE
                : mode == AudioManager.RINGER_MODE_VIBRATE ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
    }

    public final void toggleVibrateMode() {
        audioManager.setRingerMode(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
    }

    public final void toggleVoiceTyping() {
        sendKeyViaInputMethod(KeyEvent.KEYCODE_VOICE_ASSIST);
    }

    public final void copyText() {
        AccessibilityNodeInfo nodeInfo = findClearFocus(getRootInActiveWindow());
        if (nodeInfo != null) {
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_COPY);
        }
    }

    public final void clearNotifications() {
        Intent broadcast = new Intent("notif_listener");
        broadcast.putExtra("command", "clearall");
        sendBroadcast(broadcast);
    }

    public final void killForegroundApp() {
        goHome();
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                ShellCommand.run("am force-stop " + currentPackage);
            } else {
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(currentPackage);
            }
        } catch (Exception ignored) {
        }
    }

    // Scrolls up: a D-pad up key with root, else the first node that scrolls backward.
    public final void scrollUp() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                SystemUtils.sendKeyEvent(this, "19");
            } else {
                AccessibilityNodeInfo nodeInfo = findScrollBackward(getRootInActiveWindow());
                if (nodeInfo == null) return;
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId());
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    // Scrolls down: a D-pad down key with root, else the first node that scrolls forward.
    public final void scrollDown() {
        try {
            if (PrefUtils.getBoolean("pref_root")) {
                SystemUtils.sendKeyEvent(this, "20");
            } else {
                AccessibilityNodeInfo nodeInfo = findScrollForward(getRootInActiveWindow());
                if (nodeInfo == null) return;
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId());
            }
        } catch (Exception e) {
            showMessage(getString(R.string.not_available));
        }
    }

    // Blinks the button lights: through the Samsung buttons app when it is installed, else below M
    // by turning "button_key_light" off and, 10 ms later, back to pref_light_selection.
    public final void blinkButtonLights() {
        if (samsungButtons) {
            sendBroadcast(new Intent("flar2.homebutton.SAMSUNG_BLINK").setPackage("flar2.samsungbuttons"));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Settings.System.putInt(getContentResolver(), "button_key_light", -1);
                new Handler(getMainLooper()).postDelayed(this::setKeyLight, 10);
            } catch (Exception ignored) {
            }
        }
    }

    // Selects the node that has input focus.
    public final void selectFocused() {
        AccessibilityNodeInfo nodeInfo = getRootInActiveWindow() == null ? null : getRootInActiveWindow().findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (nodeInfo != null) {
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SELECT);
        }
    }

    public final void initKeyboardLabels() {
        //Accessibility texts announced when the keyboard is shown
        activeComponents = new HashSet<>();
        activeComponents.add("[Showing text keyboard]");
        activeComponents.add("[Showing URL keyboard]");
        activeComponents.add("[Showing email keyboard]");
        //Spanish
        activeComponents.add("[Mostrando teclado de URL]");
        activeComponents.add("[Mostrando teclado de texto]");
        activeComponents.add("[Mostrando teclado de correo electrónico]");
        //French
        activeComponents.add("[Affichage du clavier URL]");
        activeComponents.add("[Affichage du clavier Texte]");
        activeComponents.add("[Affichage du clavier Adresse e-mail]");
        //Italian
        activeComponents.add("[Ecco la tastiera testo]");
        activeComponents.add("[Ecco la tastiera URL]");
        activeComponents.add("[Ecco la tastiera email]");
        //German
        activeComponents.add("[Tastatur für URL]");
        activeComponents.add("[Tastatur für Text]");
        activeComponents.add("[Tastatur für E-Mail-Adresse]");
        //Russian
        activeComponents.add("[Включен режим ввода URL.]");
        activeComponents.add("[Включен режим ввода текста.]");
        activeComponents.add("[Mostrando teclado e-mail]");
        activeComponents.add("[Mostrando teclado URL]");
        activeComponents.add("[Mostrando teclado texto]");
        //Portuguese
        activeComponents.add("[A mostrar o teclado de URL]");
        activeComponents.add("[A mostrar o teclado de texto]");
        activeComponents.add("[A mostrar o teclado de e-mail]");
        //Chinese 1
        activeComponents.add("[当前显示的是网址键盘]");
        activeComponents.add("[当前显示的是文字键盘]");
        activeComponents.add("[当前显示的是电子邮件地址键盘]");
        //Chinese 2
        activeComponents.add("[目前顯示的是網址鍵盤]");
        activeComponents.add("[目前顯示的是文字鍵盤]");
        activeComponents.add("[目前顯示的是電子郵件鍵盤]");
        //Japanese
        activeComponents.add("[メールアドレスのキーボードを表示しています]");
        activeComponents.add("[URLのキーボードを表示しています]");
        activeComponents.add("[テキストのキーボードを表示しています]");

        //Accessibility texts announced when the keyboard is hidden
        buttonMethodAlt = new HashSet<>();
        // The set holds each text once, so a phrase shared by two languages, such as the one
        // added again below, is stored a single time.
        buttonMethodAlt.add("[Keyboard hidden]");
        buttonMethodAlt.add("[Teclado oculto]");
        buttonMethodAlt.add("[Clavier masqué]");
        buttonMethodAlt.add("[Tastiera nascosta]");
        buttonMethodAlt.add("[Tastatur ausgeblendet]");
        buttonMethodAlt.add("[Клавиатура скрыта.]");
        buttonMethodAlt.add("[Teclado oculto]");
        buttonMethodAlt.add("[键盘已隐藏]");
        buttonMethodAlt.add("[キーボードは非表示です]");
    }

    /*
     * Declares an accessibility service that also listens for text lines, log lines and sensor events,
     * and nests two background tasks that make HTTP requests described by an Intent. Each task reads
     * the target address, an optional bearer token and an optional Basic credential from the Intent's
     * extras, opens an HttpURLConnection, and returns the response body as one string. The GET task
     * sends no body, while the POST task turns newline-separated lines into a form-encoded body. Back
     * on the main thread, both tasks may show the response in a Toast, guarded by the HIDE_TOAST_HTTP
     * preference and using the Context from getServiceReference().get().
     */

    /**
     * Runs its request on an AsyncTask worker thread and reads only intents[0]; an empty argument
     * array makes the task return null without sending a request.
     */
    public static class HttpGetTask extends AsyncTask<Intent, Void, String> {

        public HttpGetTask() {
        }

        @Override
        public String doInBackground(Intent... intents) {
            String result = null;
            try {
                String newUrl = null;
                try {
                    newUrl = intents[0].getStringExtra("prefUrl");
                    if (!newUrl.contains("http://") && !newUrl.contains("https://")) {
                        newUrl = "https://" + newUrl;
                    }

                } catch (Exception e) {
                    // If prefLabel is also absent, this throws out of the catch block to the outer
                    // handler and the task returns null.
                    newUrl = intents[0].getStringExtra("prefLabel");
                    if (!newUrl.contains("http://") && !newUrl.contains("https://")) {
                        newUrl = "https://" + newUrl;
                    }
                }

                String token = null;
                try {
                    token = intents[0].getStringExtra("prefAuth");
                } catch (Exception e) {
                    // Do nothing
                }

                String credentialHeader = null;
                // java.util.Base64 exists only from API level 26, so on older devices no Basic
                // header is built and only the bearer token can be sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        String credential = intents[0].getStringExtra("prefCredential");
                        if (credential != null && !credential.isEmpty()) {
                            // The credential's UTF-8 bytes are encoded exactly as stored, with no
                            // reformatting.
                            String encoded = Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
                            credentialHeader = "Basic " + encoded;
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                urlConnection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so connecting and each read may wait up to 15
                // seconds before throwing.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                if (token != null && !token.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                }
                // setRequestProperty replaces any earlier value, so when both extras are present
                // the Basic header is the one sent, not the bearer token.
                if (credentialHeader != null && !credentialHeader.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", credentialHeader);
                }
                urlConnection.connect();
                StringBuilder sb = new StringBuilder();

                // HttpURLConnection throws an IOException here for status codes of 400 and above,
                // so those responses end in the outer catch with a null result.
                InputStream in = urlConnection.getInputStream();

                InputStreamReader isw = new InputStreamReader(in);

                BufferedReader br = new BufferedReader(isw);
                String line;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                isw.close();

                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The Toast is shown only while PrefUtils.b reports false for HIDE_TOAST_HTTP, and
                // PrefUtils.i is called with that key and true just before it; any exception,
                // including from the Context lookup, is swallowed.
                if (!PrefUtils.getBoolean("HIDE_TOAST_HTTP")) {
                    PrefUtils.putBoolean("HIDE_TOAST_HTTP", true);
                    Toast.makeText((Context) HomeButtonService.getServiceReference().get(), result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }


    /**
     * Same worker-thread contract as HttpGetTask, with an optional form body taken from the
     * prefData extra.
     */
    public static class HttpPostTask extends AsyncTask<Intent, Void, String> {

        public HttpPostTask() {
        }


        @Override
        public String doInBackground(Intent... intents) {
            String result = null;
            String prefUrl = null;
            String prefData = null;
            try {

                try {
                    prefUrl = intents[0].getStringExtra("prefUrl");
                    if (!prefUrl.contains("http://") && !prefUrl.contains("https://")) {
                        prefUrl = "https://" + prefUrl;
                    }
                    // Read only when prefUrl is present; on the prefLabel fallback prefData stays
                    // null and the request carries no body.
                    prefData = intents[0].getStringExtra("prefData");
                } catch (Exception e) {
                    prefUrl = intents[0].getStringExtra("prefLabel");
                    if (!prefUrl.contains("http://") && !prefUrl.contains("https://")) {
                        prefUrl = "https://" + prefUrl;
                    }
                }

                String token = null;
                try {
                    token = intents[0].getStringExtra("prefAuth");
                } catch (Exception e) {
                    // Do nothing
                }

                String credentialHeader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        String credential = intents[0].getStringExtra("prefCredential");
                        if (credential != null && !credential.isEmpty()) {
                            String encoded = Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
                            credentialHeader = "Basic " + encoded;
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                URL calledURL = new URL(prefUrl);

                // Non-empty lines of the data are joined with '&' as form fields
                StringBuilder postData = new StringBuilder();
                if (prefData != null) {
                    String[] items = prefData.split("\n");

                    // For example, "a=1\n\nb=2" splits into "a=1", "" and "b=2"; the empty item is
                    // skipped, giving "a=1&b=2". Items are appended as given, with no URL
                    // encoding.
                    for (int i = 0; i < items.length; i++) {
                        if (i > 0 && items[i].length() > 0) {
                            postData.append("&");
                        }
                        if (items[i].length() > 0) {
                            postData.append(items[i]);
                        }

                    }
                }
                // The charset-name overload declares UnsupportedEncodingException, which the outer
                // catch covers.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection urlConnection = (HttpURLConnection) calledURL.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                if (token != null && !token.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (credentialHeader != null && !credentialHeader.isEmpty()) {
                    urlConnection.setRequestProperty("Authorization", credentialHeader);
                }
                // With an empty body, no Content-Type or Content-Length is set and output is never
                // enabled, so the POST goes out with no body.
                if (postDataBytes.length > 0) {
                    urlConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("Content-Length",
                            String.valueOf(postDataBytes.length));
                    urlConnection.setDoOutput(true);
                    // getOutputStream opens the connection itself, so the later connect call has
                    // no effect on this path.
                    urlConnection.getOutputStream().write(postDataBytes);
                }
                urlConnection.connect();
                StringBuilder sb = new StringBuilder();

                // Error statuses throw here just as in HttpGetTask, giving a null result.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                BufferedReader br = new BufferedReader(isw);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                isw.close();

                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Same guard as in HttpGetTask: the result, null included, is shown only while the
                // HIDE_TOAST_HTTP check reports false.
                if (!PrefUtils.getBoolean("HIDE_TOAST_HTTP")) {
                    PrefUtils.putBoolean("HIDE_TOAST_HTTP", true);
                    Toast.makeText((Context) HomeButtonService.getServiceReference().get(), result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
