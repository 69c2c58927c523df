/*
 * Keeps a quick settings tile in step with the "pref_temp_disable" setting and turns taps on it
 * into a "BM_ACTION_TOGGLE_SNOOZE" broadcast. refreshTile reads the setting whenever the tile is
 * added or starts listening. onClick flips the tile between active and inactive and sends the
 * broadcast through setTileState. The tile does not write the setting itself, so the next refresh
 * shows whatever the receiver stored.
 */
package flar2.homebutton;

import android.annotation.TargetApi;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import flar2.homebutton.utils.SettingsStore;

@TargetApi(24)
public class BMTileService extends TileService {

    private void refreshTile () {
        Tile tile = getQsTile();
        if(tile == null)
            return;

        final SettingsStore settings = new SettingsStore(this);

        // A true "pref_temp_disable" shows the tile inactive; false shows it active.
        int newState = (settings.getBoolean("pref_temp_disable"))?Tile.STATE_INACTIVE:Tile.STATE_ACTIVE;
        tile.setState(newState);
        tile.updateTile();
    }

    private void setTileState(int newState) {
        Tile tile = getQsTile();
        if(tile == null)
            return;
        tile.setState(newState);

        // Only the active and inactive states send the broadcast; any other state just updates the
        // tile.
        switch(newState) {
            case Tile.STATE_INACTIVE:
            case Tile.STATE_ACTIVE:
                sendBroadcast(new Intent("BM_ACTION_TOGGLE_SNOOZE"));
                break;
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();

        Tile tile = getQsTile();
        if(tile == null)
            return;

        int newState;

        switch (tile.getState()) {
            case Tile.STATE_INACTIVE:
                newState = Tile.STATE_ACTIVE;
                break;
            case Tile.STATE_ACTIVE:
                newState = Tile.STATE_INACTIVE;
                break;
            // An unavailable or any other state leaves the tile unchanged and sends nothing.
            default:
                return;
        }

        setTileState(newState);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        // Re-reads the setting each time the tile starts listening, so a change made elsewhere
        // shows up.
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();

        refreshTile();
    }

    /**
     * refreshTile is tried first. If it throws a NullPointerException, super.onTileRemoved still
     * runs exactly once.
     */
    @Override
    public void onTileRemoved() {
        try {
            refreshTile();
            super.onTileRemoved();
        } catch (NullPointerException e) {
            super.onTileRemoved();
        }
    }

}
