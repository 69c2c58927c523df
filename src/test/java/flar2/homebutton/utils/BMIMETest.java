/*
 * Checks the round trip of a back tap mapped to voice typing. HomeButtonService switches the
 * default input method to BMIME. Once BMIME is bound to a field, it sends the pending key and
 * restores the keyboard that was default before. The test plays the framework's part itself,
 * waiting on the secure setting and binding BMIME by hand.
 */
package flar2.homebutton.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;

import java.util.ArrayList;
import java.util.List;

import app.PrefUtils;
import flar2.homebutton.ConnectedService;
import flar2.homebutton.HomeButtonService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BMIMETest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void switchedInItSendsThePendingKeyAndPutsTheKeyboardBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Switching input methods means writing this secure setting, so the app is granted the
        // permission that allows it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", "com.example.keyboard/.Ime");
        PrefUtils.putBoolean("pref_back_enabled", true);
        // A single back tap launches this intent URI, whose action asks for voice typing.
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.ACTION_VOICE_TYPING;S.prefLabel=Voice;i.mode=0;end");
        HomeButtonService service = connected.connect();
        // Created ahead, so the half second the pending key stays valid is not spent loading classes.
        BMIME ime = Robolectric.setupService(BMIME.class);
        long now = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // Polls up to 100 times, 20 ms apart, giving the switch about two seconds to happen before
        // the assertion below reads the setting.
        for (int i = 0; i < 100 && !"flar2.homebutton/.utils.BMIME".equals(Settings.Secure.getString(app.getContentResolver(), "default_input_method")); i++) {
            Thread.sleep(20);
        }
        assertEquals("flar2.homebutton/.utils.BMIME", Settings.Secure.getString(app.getContentResolver(), "default_input_method"));

        // Android switches to BMIME and binds it to the focused field.
        final List<Integer> sent = new ArrayList<>();
        // The connection records the key code of each event BMIME sends through it, so the
        // assertion below sees exactly what reached the field.
        ime.onCreateInputMethodInterface().bindInput(new InputBinding(new BaseInputConnection(new View(app), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sent.add(event.getKeyCode());
                return true;
            }
        }, new Binder(), 0, 0));
        // Exactly two events reach the field, both voice-assist, and nothing else.
        assertEquals(List.of(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_VOICE_ASSIST), sent);
        // Once the key is delivered, the setting holds the keyboard saved at the start again.
        assertEquals("com.example.keyboard/.Ime", Settings.Secure.getString(app.getContentResolver(), "default_input_method"));
    }
}
