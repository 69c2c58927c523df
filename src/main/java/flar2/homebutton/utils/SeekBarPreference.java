/*
 * A settings row with a title, a SeekBar and a value label, storing one int that is shown doubled
 * as a percentage, or as the disabled text at 0. onCreateView keeps the title view. onBindView
 * swaps in the layout's SeekBar, takes the view's context as ActivityCallback and fills the views
 * through updateViews. While HomeButtonApplication reports active, each move is clamped, offered
 * to the change listener and persisted, and releasing the bar vibrates for that many milliseconds
 * and may ask the callback to refresh. Otherwise moves are dropped, and release resets the bar and
 * requests the pro dialog.
 */
package flar2.homebutton.utils;

import app.ActivityCallback;
import app.PrefUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Vibrator;
import android.preference.Preference;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import flar2.homebutton.HomeButtonApplication;
import flar2.homebutton.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public final String className = this.getClass().getName();
    /* Widgets */
    public SeekBar seekBar;
    public TextView valueView;
    public TextView titleView;
    /**
     * With maxValue 50 the label tops out at 100%.
     */
    public int maxValue = 50;
    public int minValue = 0;
    public int defaultValue = 20;
    public int progress;
    public CharSequence label;
    public ActivityCallback callback;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeekBar(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSeekBar(context, attrs);
    }

    // Function to init seekbar
    public final void initSeekBar(Context context, AttributeSet attrs) {
        // A placeholder bar; onBindView replaces it with the one from the widget layout.
        seekBar = new SeekBar(context, attrs);
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        setWidgetLayoutResource(R.layout.vib_seekbar);
    }

    public void setLabel(SpannableString label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Only sets the field; nothing is shown or persisted until the next bind.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public final void updateViews(View v) {
        try {
            valueView = (TextView) v.findViewById(R.id.vib_strength);
            if (progress == 0) {
                valueView.setText(getContext().getString(R.string.disabled));
                seekBar.setContentDescription(getContext().getString(R.string.disabled));
            } else {
                // Progress 15 is shown as "30%".
                valueView.setText(String.valueOf(progress * 2) + "%");
                seekBar.setContentDescription(String.valueOf(progress * 2) + "%");
            }
            seekBar.setProgress(progress);
            titleView.setText(label);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBindView(View v) {
        super.onBindView(v);
        if (v != null) {
                seekBar = (SeekBar) v.findViewById(R.id.vib_seekBar);
                // Same range as the max set in initSeekBar, because minValue is 0.
                seekBar.setMax(maxValue);
                seekBar.setOnSeekBarChangeListener(this);

            // The view's context must implement ActivityCallback, or this cast throws.
            callback = (ActivityCallback) v.getContext();

        }
            updateViews(v);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        ((LinearLayout) layout).setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout) layout).setPadding(6, 6, 6, 6);

        titleView = (TextView) layout.findViewById(R.id.vib_title);

        return layout;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default falls back to defaultValue, 20.
        return a.getInt(index, defaultValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (HomeButtonApplication.isActive()) {
            if (progress > maxValue){
                progress = maxValue;
            }
            else if (progress < minValue) {
                progress = minValue;
            }
            // A rejected value snaps the bar back to the stored progress, and nothing is
            // persisted.
            if (!callChangeListener(progress)) {
                seekBar.setProgress(this.progress);
                return;
            }
            this.progress = progress;
            persistInt(progress);
            valueView.setText(progress == 0 ? getContext().getString(R.string.disabled) : String.valueOf(progress * 2) + "%");
        }
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The current field is the fallback, which is 0 unless setProgress ran first.
            progress = getPersistedInt(this.progress);
        } else {
            int temp = 0;
            try {
                // A default that is not an Integer becomes 0; either way the value is persisted at
                // once.
                temp = (Integer) defaultValue;
            } catch (Exception ex) {
                temp = 0;
            }
            persistInt(temp);
            this.progress = temp;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (HomeButtonApplication.isActive()) {
            Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The stored progress doubles as the vibration length in milliseconds, so 20 vibrates
            // for 20 ms.
            vibe.vibrate(this.progress);
            // notifyChanged makes the list rebind this row, so updateViews redraws it.
            notifyChanged();

            try {
                // refreshState runs only when the vibrate dialog is not disabled, the label is the
                // vibration string and the key is one of the three vibrate keys. Manufacturer
                // checks then skip the home key, and pref_samsungbuttons skips back and recents.
                // For example, pref_back_vibrate with pref_samsungbuttons off reaches
                // refreshState.
                if (!PrefUtils.getBoolean("pref_vibrate_dialog_disable") && label.equals(getContext().getString(R.string.vibration))) {
                    if (getKey().toString().equals("pref_home_vibrate") || getKey().toString().equals("pref_back_vibrate") || getKey().toString().equals("pref_recents_vibrate")) {
                        if ((Build.MANUFACTURER.contains("amsung") || Build.MANUFACTURER.contains("HTC")) && getKey().toString().equals("pref_home_vibrate")) {
                            return;
                        } else if (PrefUtils.getBoolean("pref_samsungbuttons")) {
                            if (getKey().toString().equals("pref_back_vibrate") || getKey().toString().equals("pref_recents_vibrate")) {
                                return;
                            }
                        }
                        if (Build.MANUFACTURER.contains("amsung") && getKey().toString().equals("pref_home_vibrate")) {
                            return;
                        }
                        callback.refreshState();
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // Restores the bar to the stored value; if onBindView has not yet set the callback, no
            // dialog is shown.
            seekBar.setProgress(progress);
            try {
                callback.onProDialogRequested();
            } catch (NullPointerException e) {
            }
        }
    }
}
