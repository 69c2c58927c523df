/*
 * Dims the screen behind a blank full-screen activity and puts the display back when the user
 * leaves it. onCreate saves the brightness mode, brightness and screen-off timeout into
 * SettingsStore, switches to manual mode, writes brightness 0 and timeout 0, then sets
 * "locked_by_ba". onPause (while that flag is set) and onResume (after a pause) write the saved
 * values back, clear the flag and finish. A local "finish_blankactivity" broadcast also closes it.
 * On API 23 and later, writes first check Settings.System.canWrite; without the permission, the
 * system page where it can be granted is opened instead.
 */
package flar2.homebutton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import flar2.homebutton.utils.SettingsStore;

public class BlankActivity extends Activity {

    /**
     * Set in onPause, so onResume only restores after the activity has been paused at least once;
     * the first onResume after onCreate leaves the dimmed values in place.
     */
    boolean paused;
    SettingsStore settings;
    LocalBroadcastManager broadcastManager;

    /**
     * An intent with a null action throws inside equals; the catch drops it and the activity stays
     * open.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                if (intent.getAction().equals("finish_blankactivity"))
                    finish();
            } catch (NullPointerException npe) {

            }

        }
    };

    /**
     * Opens the system page for granting this package permission to modify system settings;
     * NEW_TASK lets it start as a separate task, and any failure to start it is ignored, leaving
     * the settings unchanged.
     */
    private void openWriteSettings() {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Consumes every touch without passing it to the views, so taps on the blank screen do
     * nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blank);

        // Hides the status and navigation bars in sticky immersive mode so the blank layout covers
        // the whole display.
        findViewById(R.id.blank_content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        paused = false;

        settings = new SettingsStore(this);
        // Cleared first so a true left over from an earlier run cannot make a restore switch
        // automatic brightness on when it was manual this time.
        settings.putBoolean("restore_autobrightness", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                openWriteSettings();
            } else {
                try {
                    // Automatic mode is switched to manual before brightness is lowered, and the
                    // flag records that it must be switched back on restore.
                    if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                            == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        settings.putBoolean("restore_autobrightness", true);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // The current value is read inside the put call, so if the setting is missing
                    // the exception skips both the save and the write of 0.
                    settings.putInt("orig_brightness", Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // Timeout 0 is written only after the original is saved under "orig_timeout",
                    // which onPause and onResume put back.
                    settings.putInt("orig_timeout", Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                        == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    settings.putBoolean("restore_autobrightness", true);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            try {
                settings.putInt("orig_brightness", Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            try {
                settings.putInt("orig_timeout", Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Set only after the saved values are stored; onPause uses it to restore once per lock.
        settings.putBoolean("locked_by_ba", true);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("finish_blankactivity");
        // Registered here and unregistered in onDestroy, so the receiver lives for the activity's
        // whole lifetime.
        broadcastManager.registerReceiver(finishReceiver, finishFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;

        // Restore order is automatic mode (if it was on), then timeout, then brightness; each
        // write swallows its own exception so one failure does not stop the others.
        if (settings.getBoolean("locked_by_ba")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    openWriteSettings();
                } else {
                    if (settings.getBoolean("restore_autobrightness")) {
                        try {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        } catch (Exception e) {

                        }
                    }
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, settings.getInt("orig_timeout"));
                    } catch (Exception e) {

                    }
                }
            } else {
                if (settings.getBoolean("restore_autobrightness")) {
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } catch (Exception e) {

                    }
                }
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, settings.getInt("orig_timeout"));
                } catch (Exception e) {

                }
            }
            // The brightness restore sits outside the canWrite check and runs in both branches;
            // any exception it throws is ignored.
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, settings.getInt("orig_brightness"));
            } catch (Exception e) {

            }
            // Clearing the flag before finish keeps a second onPause from restoring again.
            settings.putBoolean("locked_by_ba", false);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the restore from onPause without checking "locked_by_ba", writing the saved
        // values again and finishing.
        if (paused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    openWriteSettings();
                } else {
                    if (settings.getBoolean("restore_autobrightness")) {
                        try {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        } catch (Exception e) {

                        }
                    }
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, settings.getInt("orig_timeout"));
                    } catch (Exception e) {

                    }
                }
            } else {
                if (settings.getBoolean("restore_autobrightness")) {
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } catch (Exception e) {

                    }
                }
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, settings.getInt("orig_timeout"));
                } catch (Exception e) {

                }
            }
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, settings.getInt("orig_brightness"));
            } catch (Exception e) {

            }
            settings.putBoolean("locked_by_ba", false);
            finish();
        }
    }

}
