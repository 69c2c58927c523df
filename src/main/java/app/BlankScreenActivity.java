/*
 * Blacks out the display by dropping brightness and the screen-off timeout to zero, then undoes
 * this and finishes when the activity is paused. onCreate saves the original brightness mode,
 * brightness and timeout in preferences and sets locked_by_ba. onPause and onResume write those
 * saved values back and clear the flag. When the app may not write system settings, each of these
 * steps opens the system page for granting that permission instead. Every touch is swallowed while
 * the screen is shown.
 */
package app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;

import flar2.homebutton.R;

public abstract class BlankScreenActivity extends Activity {
    public BroadcastHelper broadcastManager;
    /**
     * Finishes the screen on the finish_blankactivity action. An intent without an action throws
     * on getAction, and that exception is ignored.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_blankactivity")) {
                    BlankScreenActivity.this.finish();
                }
            } catch (NullPointerException e) {
            }
        }
    };
    /**
     * Set in onPause so that the next onResume restores settings and finishes. onCreate clears it,
     * so the first resume does nothing.
     */
    public boolean resumePending;

    /**
     * Sends the user to this package's page for the write-settings permission. Any failure to
     * launch that page is ignored.
     */
    public final void openWriteSettings() {
        try {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(268435456);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes every touch, so nothing under the blank screen reacts.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_blank);
        findViewById(R.id.blank_content).setSystemUiVisibility(4871);
        this.resumePending = false;
        // Below API 23 writing settings needs no runtime grant; from 23 on, canWrite decides.
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            try {
                // Automatic mode would override the manual brightness set below, so it is turned
                // off and remembered for restoring later.
                if (Settings.System.getInt(getContentResolver(), "screen_brightness_mode") == 1) {
                    Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
                    PrefUtils.putBoolean("restore_autobrightness", true);
                } else {
                    PrefUtils.putBoolean("restore_autobrightness", false);
                }
                // If reading the mode throws, this save is skipped, yet brightness is still zeroed
                // below.
                PrefUtils.putInt("orig_brightness", Settings.System.getInt(getContentResolver(), "screen_brightness"));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // This write is outside the try, so it runs even when saving the original brightness
            // failed.
            Settings.System.putInt(getContentResolver(), "screen_brightness", 0);
            try {
                // Saving and zeroing the timeout share one try, so the timeout is only changed
                // once its old value is stored.
                PrefUtils.putInt("orig_timeout", Settings.System.getInt(getContentResolver(), "screen_off_timeout"));
                Settings.System.putInt(getContentResolver(), "screen_off_timeout", 0);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            openWriteSettings();
        }
        // Marks that settings were changed by this screen; onPause restores them only while this
        // flag is true.
        PrefUtils.putBoolean("locked_by_ba", true);
        this.broadcastManager = BroadcastHelper.get(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_blankactivity");
        // Registered through BroadcastHelper and unregistered in onDestroy.
        this.broadcastManager.register(this.finishReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.broadcastManager.unregister(this.finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumePending = true;
        // After restoring, the flag is cleared, so a later pause skips this block.
        if (PrefUtils.getBoolean("locked_by_ba")) {
            if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                // Auto mode is switched back before brightness, and only if it was on when the
                // screen opened.
                if (PrefUtils.getBoolean("restore_autobrightness")) {
                    try {
                        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 1);
                    } catch (Exception e) {
                    }
                }
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", PrefUtils.getInt("orig_timeout"));
                    Settings.System.putInt(getContentResolver(), "screen_brightness", PrefUtils.getInt("orig_brightness"));
                } catch (Exception e) {
                }
            } else {
                openWriteSettings();
            }
            // Cleared and finished even when permission was missing and nothing was restored.
            PrefUtils.putBoolean("locked_by_ba", false);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a pause and performs the same restore as onPause, whatever the value of
        // locked_by_ba.
        if (this.resumePending) {
            if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                if (PrefUtils.getBoolean("restore_autobrightness")) {
                    try {
                        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 1);
                    } catch (Exception e) {
                    }
                }
                try {
                    Settings.System.putInt(getContentResolver(), "screen_off_timeout", PrefUtils.getInt("orig_timeout"));
                    Settings.System.putInt(getContentResolver(), "screen_brightness", PrefUtils.getInt("orig_brightness"));
                } catch (Exception e) {
                }
            } else {
                openWriteSettings();
            }
            PrefUtils.putBoolean("locked_by_ba", false);
            finish();
        }
    }
}
