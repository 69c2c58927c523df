/*
 * Checks that the quick-settings tile follows the running mapping service. The tile is active
 * while remapping runs, a tap snoozes it so a mapped key is no longer consumed, and removing the
 * tile leaves the temporary-disable preference false.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;


import app.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BMTileServiceTest {

    /**
     * Binds the service the way the system does and destroys it after each test, so its broadcast
     * receivers do not reach other tests.
     */
    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void tappingTheTileSnoozesTheRunningService() throws Exception {
        PrefUtils.putBoolean("pref_back_enabled", true);
        // Maps a single back tap to the Home action, so back becomes a key the service would
        // normally consume.
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.HOME;S.prefLabel=Home;i.mode=0;end");
        HomeButtonService service = connected.connect();

        BMTileService tile = Robolectric.setupService(BMTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // The snooze is applied by posted work, and idling runs it before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Snoozed, the service passes the mapped key on.
        long now = SystemClock.uptimeMillis();
        // false means the service did not consume the key, so the back press goes through
        // unchanged.
        assertFalse(service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
    }

    @Test
    public void removingTheTileLeavesRemappingOn() throws Exception {
        connected.connect();
        BMTileService tile = Robolectric.setupService(BMTileService.class);
        tile.onStartListening();
        tile.onTileRemoved();
        shadowOf(Looper.getMainLooper()).idle();
        // pref_temp_disable false means remapping is still on.
        assertFalse(PrefUtils.getBoolean("pref_temp_disable"));
    }
}
