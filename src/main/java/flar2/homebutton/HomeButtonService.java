/*
 * Declares an abstract accessibility service that also receives callbacks as a line listener, a
 * log-line listener and a sensor listener. Most of its state is static and shared by every
 * instance and thread, while per-instance fields hold handlers, system managers and callbacks. The
 * only behaviour in the shown code is the field initializers, which run once at class load for
 * static fields and once per instance otherwise.
 */
package flar2.homebutton;

import app.FeatureState;
import app.LineMonitor;
import app.LogMonitor;
import app.ServiceBridge;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.input.IInputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.KeyEvent;
import flar2.homebutton.shizuku.ShizukuAidlInterface;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;

// Accessibility service that handles the home button: its state, timers and listeners.
public abstract class HomeButtonService extends AccessibilityService implements LineMonitor.LineListener, LogMonitor.LogLineListener, SensorEventListener {
    /**
     * Static fields belong to the class, not to one service instance, so a value left here
     * outlives the instance that set it.
     */
    public static long lastPressTime;
    public static boolean isLongPress;
    public static boolean isAssistantShown;
    public static boolean isRecentsShown;
    public static boolean inRecents;
    public static boolean homescreenOff;
    /**
     * Holding the service weakly lets it be collected once it ends, so get() on this reference can
     * return null and callers must check for that.
     */
    public static WeakReference serviceRef;
    /**
     * Volatile makes a write to this flag visible to other threads at once, but a read followed by
     * a write is not atomic.
     */
    public static volatile boolean busy;
    /**
     * These sets are raw types, so the compiler does not check what kind of element they hold.
     */
    public static HashSet allowedPackages;
    public static HashSet allowedApps;
    public static HashSet activeListeners;
    public static HashSet blockedPackages;
    public static HashSet launcherPackages;
    public static HashSet keyboardPackages;
    public static HashSet excludedPackages;
    public static MediaPlayer mediaPlayer;
    public static Vibrator vibrator;
    public static volatile boolean doubleTapWait;
    public static volatile boolean isScreenRecording;
    public static boolean dimmed;
    public static boolean dimmed2;
    public static ButtonReceiver screenReceiver2;
    /**
     * Android key codes are never negative, so -1 cannot match a real key.
     */
    public static int lastKeyCode = -1;
    public static boolean active = true;
    public static boolean doubleTapEnabled;
    public static boolean accessibilityGranted;
    public static boolean initialized;
    public static boolean edgeStayInApp;
    public static Notification flashlightNotification;
    public static boolean buttonMethodAlt;
    public static boolean vibrateOnPress;
    public static boolean soundOnPress;
    public static volatile Runnable pendingAction;
    public static volatile boolean homeKeyHeld;
    public static volatile boolean actionRunning;
    public static AudioManager audioManager;
    public static volatile long lastDownTime;
    public static FeatureState helper;
    public static volatile long lastUpTime;
    public static Handler uiHandler;
    public static volatile boolean longPressTriggered;
    public static volatile boolean torchOn;
    public static SensorManager sensorManager;
    public static Sensor sensor;
    public static String lastActivityName;
    public static String currentPackage;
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
    public static final Runnable homeResetTask = HomeButtonService::clearLongPressPending;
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
    public IInputManager inputManager;
    public ShizukuAidlInterface shizukuService;
    public NotificationManager notificationManager;
    /**
     * Volatile so counter and timestamp writes made on one thread are seen by others, though
     * increments are still not atomic.
     */
    public volatile int tapCount;
    public Handler handler;
    public KeyEvent lastKeyEvent;
    public Handler longPressHandler;
    public volatile int keyRepeatCount;
    public Intent lastIntent;
    public boolean homeKeyPending;
    public volatile long lastEventTime;
    public FingerprintGestureController fingerprintController;
    public FingerprintGestureController.FingerprintGestureCallback fingerprintCallback;
    public boolean fingerprintSupported;
    public DevicePolicyManager devicePolicyManager;
    public AudioManager audioManager2;
    public ComponentName adminComponent;
    public Map actionMap;
    public boolean homeDown;
    public long lastTimestamp;
    /**
     * These two flags start false for each new instance.
     */
    public volatile boolean isActionPending = false;
    public volatile boolean awaitingVolume = false;
    public int buttonMode = 3;
    /**
     * Final fields with no initializer must be assigned exactly once in every constructor, or the
     * class does not compile.
     */
    public final int longPressTimeout;
    public final Handler handler2;
    public final Runnable longPressRunnable;
    public final Runnable doubleTapRunnable;
    public int clickCount2;
    public final Runnable resetRunnable;
    public final Runnable vibrateRunnable;
    public final Runnable screenOffRunnable;
    public final BroadcastReceiver screenReceiver;
    public final FeatureState.KeyControllerListener keyListener;
    public final ServiceBridge.VoidAction requestListener;
    public final ServiceBridge.ConnectionCallback callbackListener;
    public final ServiceConnection shizukuConnection;
    /**
     * Like the other final callbacks, this field cannot be replaced after construction.
     */
    public final ServiceBridge.ViewAction accessibilityCallback;
}
