/*
 * Exercises the accessibility service's key remapping end to end. Each test stores mappings as
 * Intent URI strings in PrefUtils or sends them by local broadcast, connects the service through
 * the ConnectedService rule, feeds it key events or log lines, and checks what it did. Results are
 * read from Robolectric shadows: global actions on the service, activities and services started on
 * the application, notifications, and audio state. Timed cases such as long presses and double-tap
 * windows advance the main looper's clock with idleFor, while actions that run on the
 * application's executor are polled with waitFor.
 */
package flar2.homebutton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.AppContext;
import app.PrefUtils;
import flar2.homebutton.utils.FlashlightService;
import flar2.homebutton.headsetPlug.SpeakerReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HomeButtonServiceTest {

    /**
     * Set only by bind(), so key() and every shadow check on the service need bind() to have run
     * first.
     */
    private HomeButtonService service;

    // The app's first start stores these (MainActivity.setDefaultPreferences); these tests bind the service without it.
    @Before
    public void delays() {
        // With these values, the 500 ms the tests idle is past both the 300 double-tap value and
        // the 400 long-press value, so a waiting tap or a held key has had its time run out.
        PrefUtils.putString("pref_doubletap_delay", "300");
        PrefUtils.putString("pref_longpress_delay", "400");
    }

    /**
     * JUnit gives each test its own rule instance, and that instance's connect() yields the
     * running service that bind() stores.
     */
    @Rule
    public final ConnectedService connected = new ConnectedService();

    private void bind() throws Exception {
        service = connected.connect();
    }

    private boolean key(int action, int keyCode) {
        // Down time and event time are the same moment, with no repeat; the return value is the
        // service's answer, where true means it consumed the key and false means it passed the key
        // on.
        long now = SystemClock.uptimeMillis();
        return service.onKeyEvent(new KeyEvent(now, now, action, keyCode, 0));
    }

    // Actions run on the application's executor: wait for their result.
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 20 ms intervals, about 2 s of real time, then checks once more;
        // a false result therefore costs the full wait, as in the checks that expect nothing to
        // happen.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void homeDoubleTapMappedToBackIsConsumedAndGoesBack() throws Exception {
        PrefUtils.putBoolean("pref_home_enabled", true);
        bind();
        // The button screen reports a new mapping to the running service.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("homebutton.intent.action.ACTION_CHANGED")
                .putExtra("action", "HOME_DOUBLE_TAP").putExtra("intentUri", "#Intent;action=homebutton.intent.action.BACK;S.prefLabel=Back;i.mode=0;end"));
        // Idling lets the local broadcast reach the service before the first key is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Two down/up pairs with no looper time between them fall inside the 300 double-tap
        // window; every event must be consumed, and the BACK global action is then awaited on the
        // executor.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertTrue(waitFor(() -> shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK)));
    }

    @Test
    public void volumeUpLongPressMappedToFlashlightStartsTheFlashlight() throws Exception {
        // The flashlight mapping is tried with the CAMERA permission already granted to the
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PrefUtils.putBoolean("pref_volup_enabled", true);
        PrefUtils.putString("pref_volup_long_press", "#Intent;action=homebutton.intent.action.TOGGLE_FLASHLIGHT;S.prefLabel=Flashlight;i.mode=0;end");
        bind();
        // Only a down is sent: holding for 500 ms of looper time passes the 400 long-press value,
        // and the check is that FlashlightService appears among the started services.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(FlashlightService.class.getName());
        }));
    }

    @Test
    public void backMappedToAnAppLaunchesIt() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        // An Intent URI with a launcher category and an explicit component; the check compares
        // only the started activity's package.
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        bind();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && "com.example.app".equals(started.getComponent().getPackageName());
        }));
    }

    @Test
    public void singleTapWaitingForADoubleTapRunsItsAppAfterTheDelay() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        // With pref_doubletap_wait on and a double tap mapped, the test needs the single tap's
        // launch to happen once the 500 ms idle has passed the 300 double-tap window.
        PrefUtils.putBoolean("pref_doubletap_wait", true);
        PrefUtils.putString("pref_back_double_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        bind();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && "com.example.app".equals(started.getComponent().getPackageName());
        }));
    }

    @Test
    public void quickReleasesOfTwoDifferentKeysAreTwoSingleTaps() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        PrefUtils.putBoolean("pref_home_enabled", true);
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        PrefUtils.putString("pref_home_single_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        bind();
        // Home gets a double-tap mapping to BACK, so a wrong pairing of the back tap with the home
        // tap would show up as a BACK global action.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("homebutton.intent.action.ACTION_CHANGED")
                .putExtra("action", "HOME_DOUBLE_TAP").putExtra("intentUri", "#Intent;action=homebutton.intent.action.BACK;S.prefLabel=Back;i.mode=0;end"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The home press follows the back release at once, yet each key must count as its own
        // single tap: back launches the app and home performs HOME.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME)));
        // The absence of a BACK global action shows that neither key's tap was taken as the second
        // half of a double tap.
        assertFalse(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void quickReleasesOfBixbyThenAssistFromTheKeyLogAreTwoSingleTaps() throws Exception {
        PrefUtils.putString("pref_bixby_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        PrefUtils.putString("pref_assist_single_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        bind();
        // The enabled switches are written after bind, ahead of the ACTION_CHANGED broadcast, and
        // the log lines below are still expected to count.
        PrefUtils.putBoolean("pref_bixby_enabled", true);
        PrefUtils.putBoolean("pref_assist_enabled", true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("homebutton.intent.action.ACTION_CHANGED")
                .putExtra("action", "ASSIST_DOUBLE_TAP").putExtra("intentUri", "#Intent;action=homebutton.intent.action.BACK;S.prefLabel=Back;i.mode=0;end"));
        shadowOf(Looper.getMainLooper()).idle();
        // These lines go in through onLine, not onKeyEvent: two lines in the "keyCode : N
        // keyAction : A" form, then two bare number pairs, and together they must come out as two
        // separate single taps.
        service.onLine("keyCode : 1082 keyAction : 0");
        service.onLine("keyCode : 1082 keyAction : 1");
        service.onLine("999 1");
        service.onLine("999 0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME)));
        assertFalse(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void releaseAfterALongPressRunsNoSingleTap() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.DEFAULT;S.prefLabel=Default;i.mode=0;end");
        PrefUtils.putString("pref_back_long_press", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        bind();
        // The key is held for 500 ms of looper time, past the 400 long-press value, and HOME is
        // awaited before the release is sent.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME)));
        // The release is still consumed, but after a long press it must not trigger the single-tap
        // mapping; the check looks for no BACK global action after another 500 ms.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void scanCodeSettingChangedWhileRunningMatchesACustomButtonByScanCode() throws Exception {
        // The custom button is identified by the string "123", and its enabled switch and
        // single-tap mapping use that string as their key prefix.
        PrefUtils.putStringSet("pref_custom_buttons", new java.util.HashSet<>(java.util.Arrays.asList("123")));
        PrefUtils.putBoolean("123_enabled", true);
        PrefUtils.putString("123_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        bind();
        // The settings screen turns scan codes on while the service runs.
        PrefUtils.putBoolean("pref_usescancode", true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // The last argument of this KeyEvent constructor is the scan code, 123, which matches the
        // stored custom button once scan codes are on; only the release's return value is
        // asserted.
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, 0, 0, 123));
        assertTrue(service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, 0, 0, 123)));
        assertTrue(waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && "com.example.app".equals(started.getComponent().getPackageName());
        }));
    }

    @Test
    public void inThePocketAMappedKeyRunsNoAction() throws Exception {
        // A proximity sensor with a maximum range of 5 is registered with the SensorManager before
        // binding, with pocket detection on.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        PrefUtils.putBoolean("pref_pocket_detection", true);
        PrefUtils.putBoolean("pref_back_enabled", true);
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.example.app/.Main;i.mode=1;end");
        bind();
        // A reading of 0, against the maximum range of 5, is this test's in-pocket case.
        service.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Nothing should launch, so this wait runs its full 2 s; its result is held until after
        // the sensor is reset, so the reset also happens when the check fails.
        boolean launched = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Out of the pocket again, so the static flag does not outlive this test.
        service.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertFalse(launched);
    }

    @Test
    public void pausedRemappingPassesAMappedKeyOn() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        bind();
        // The automation broadcast goes through SnoozeReceiver to the service's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("flar2.homebutton.PAUSE_REMAPPING"));
        shadowOf(Looper.getMainLooper()).idle();
        // While remapping is paused, the mapped back key comes back as not consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bixbyThroughAccessibilityStopsTheVolumeKeysOnConnect() throws Exception {
        PrefUtils.putBoolean("pref_volup_enabled", true);
        PrefUtils.putBoolean("pref_bixby_accessibility", true);
        bind();
        // Connecting with pref_bixby_accessibility on clears pref_volup_enabled in the stored
        // preferences, and volume up is then passed on.
        assertFalse(PrefUtils.getBoolean("pref_volup_enabled"));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void bixbyKeyServerThatFailsToStartIsNotRestartedLater() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_LOGS);
        PrefUtils.putBoolean("pref_bixby_enabled", true);
        bind();
        // The key server's helper is not installed here, so its start fails and Bixby is turned off.
        assertFalse(PrefUtils.getBoolean("pref_bixby_enabled"));
        // AppContext.monitor must become null after the failed start; after 500 ms of looper time
        // it must then stay null through the full 2 s wait, so no later retry has set it.
        assertTrue(waitFor(() -> AppContext.monitor == null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(waitFor(() -> AppContext.monitor != null));
    }

    @Test
    public void unmappedKeyIsPassedOn() throws Exception {
        // No enabled switch or mapping is stored, so volume down comes back unconsumed.
        bind();
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void packageUpdateTellsTheServiceAndReloadsTheMappings() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        bind();
        // The back mapping is written after bind, so the HOME action at the end shows that the
        // mappings were read again after the package-replaced broadcast.
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        // Without root or the screen-off options, the service answers screenoffChanged by stopping the key server.
        final boolean[] stopped = {false};
        // A one-element array lets the anonymous receiver set a flag the test can read, because
        // captured locals must be effectively final.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("BM_ACTION_SHIZUKU_STOP_KEYEVENT"));
        // ACTION_MY_PACKAGE_REPLACED is sent app-wide, and the idle lets the service's handling
        // and the local stop broadcast finish before stopped is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopped[0]);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitFor(() -> shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME)));
    }

    @Test
    public void headsetPlugShowsTheNotificationWhoseSpeakerActionRoutesSoundAndCancelsIt() throws Exception {
        // Headset detection is on before binding, and the headset-plug broadcast's state extra of
        // 1 is the plugged-in case.
        PrefUtils.putBoolean("pref_headset_detect", true);
        bind();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads the notification posted under id 125 and takes its first action as the
        // speaker action.
        Notification.Action speaker = shadowOf(nm).getNotification(125).actions[0];
        assertTrue(shadowOf(speaker.actionIntent).getSavedIntent().getComponent().getClassName().equals(SpeakerReceiver.class.getName()));
        // Firing the action's PendingIntent reaches SpeakerReceiver; after the idle, the
        // notification is gone and the AudioManager reports the speakerphone on.
        speaker.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(125));
        assertTrue(((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }
}
