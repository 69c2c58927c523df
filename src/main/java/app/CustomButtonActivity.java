/*
 * Manages a list of extra hardware keys, kept as decimal key-code strings in the
 * "pref_custom_buttons" string set. Adding a key opens a listening dialog: showAddDialog sets
 * "pref_custom_listen", registers keyReceiver and waits for a captured code, and storeButton saves
 * it and broadcasts a settings change. onResume rebuilds the shown list from preferences each
 * time. Dialog buttons, dismissal and pause all clear the listen flag and unregister the receiver.
 * Removing a key drops its code and its per-key preferences, and selecting one opens its settings
 * screen.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertController$f;
import androidx.appcompat.app.a$a;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$l;
import androidx.recyclerview.widget.RecyclerView$o;
import androidx.recyclerview.widget.c_2;

import flar2.homebutton.R;

import util.ArgUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the adapter's listener in onCreate, so taps and removals come back through
 * onButtonSelected and onButtonRemoved.
 */
public abstract class CustomButtonActivity extends BaseActivity implements CustomButtonAdapter.Listener {


    /**
     * Last captured key code, where 0 means nothing storable. showAddDialog and a duplicate report
     * both reset it to 0, so Add then stores nothing.
     */
    public int keyCode;

    public CustomButtonAdapter adapter;
    public RecyclerView$o layoutManager;
    /**
     * Receives every touch event from dispatchTouchEvent; while it is null the resulting
     * NullPointerException is caught and ignored.
     */
    public GestureHandler gestureDetector;

    /**
     * Raw list of CustomButton items shared with the adapter, cleared and refilled on every
     * resume.
     */
    public final List buttons = new ArrayList<>();
    /**
     * Picks the add flow: with a touchscreen the dialog gets click handlers, without one a
     * captured key is stored at once.
     */
    public boolean hasTouchscreen = true;

    /**
     * Current add dialog; the receiver writes the captured key's text into it and enables or
     * disables its button.
     */
    public androidx.appcompat.app.a_2 dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A pending fade request is consumed once, because the flag is cleared so later launches
        // get only the slide-in transition.
        if (RootUtils.pendingFade) {
            this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.pendingFade = false;
        }
        // Applied before super.onCreate so the theme affects the views inflated below.
        RootUtils.applyTheme(this);
        this.overridePendingTransition(
                R.anim.slide_in_right,
                android.R.anim.fade_out);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_tv);

        Toolbar toolbar = (Toolbar) findViewById(R.attr.toolbar);
        B0(toolbar);

        r0().s(true);

        // Before Lollipop the back arrow drawable is tinted white by hand and installed through
        // r0().t.
        if (
                Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.LOLLIPOP
                ) {
            Drawable up = ColorUtils.getDrawable(
                    this,
                    R.drawable.abc_ic_ab_back_material
            );
            int white = ColorUtils.getColor(
                    this,
                    android.R.color.white
            );
            up.setColorFilter(white,
                    PorterDuff.Mode.SRC_ATOP
            );
            r0().t(up);
        }
        // Listening starts off on every creation; only showAddDialog turns it on.
        PrefUtils.putBoolean("pref_custom_listen", false);

        // Queried once here; decides whether the dialog waits for an Add tap or stores keys
        // immediately.
        hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);


        final RecyclerView customList = (RecyclerView) findViewById(R.attr.custom_list);
        customList.w = true;
        layoutManager = new LinearLayoutManager(1);
        customList.setLayoutManager(layoutManager);
        RecyclerView$l animator = new c_2();
        RecyclerView$l oldAnimator = customList.Q;
        if (oldAnimator != null) {
            oldAnimator.k();
            oldAnimator.a_5 = null;
        }
        customList.Q = animator;
        animator.a_5 = customList.q0;
        adapter = new CustomButtonAdapter();
        customList.setAdapter(adapter);
        adapter.listener = this;


        RelativeLayout addButton = (RelativeLayout) findViewById(R.attr.add_buttons_layout);
        // An IllegalArgumentException while opening the dialog is caught and ignored, so the tap
        // does not crash the activity.
        addButton.setOnClickListener(view -> {
            try {
                showAddDialog();
            } catch (IllegalArgumentException ignored) {
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listen flag so key capture does not outlive the screen.
        PrefUtils.putBoolean("pref_custom_listen", false);
    }

    @Override
    public void onPause() {
        // Pausing ends any capture: the flag is cleared, the receiver is unregistered with any
        // exception ignored, and an open dialog is dismissed.
        PrefUtils.putBoolean("pref_custom_listen", false);
        try {
            if (keyReceiver != null)
                Helper.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
        } catch (Exception ignored) {
        }

        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The list is rebuilt from preferences, so changes made on other screens appear on
            // return.
            buttons.clear();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        final Set<String> customButtons = PrefUtils.getStringSet("pref_custom_buttons");
        // Iteration runs over this copy rather than the set returned by PrefUtils.
        final HashSet<String> customSet = new HashSet<>(customButtons);


        if (customButtons != null) {
            for (String code : customSet) {

                // Codes are stored as decimal strings, so "24" gives 24; a non-numeric entry would
                // throw NumberFormatException here.
                int key = Integer.parseInt(code);

                String keyName;
                try {
                    // For 24, keyCodeToString gives "KEYCODE_VOLUME_UP", which becomes
                    // "VOLUME_UP"; any exception falls back to "Unknown".
                    keyName = KeyEvent.keyCodeToString(key).replace("KEYCODE_", "");
                } catch (Exception e) {
                    keyName = "Unknown";
                }

                final CustomButton customButton = new CustomButton(keyName, key);
                buttons.add(customButton);
                // Reassigned and refreshed after each item, so the adapter ends with the full
                // list, in HashSet iteration order rather than the order keys were added.
                adapter.buttons = buttons;
                adapter.a_5.b();
            }
        }

    }

    // Receives the key code captured while the add dialog is listening
    public BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the capture action carrying a key-code extra is handled; any other broadcast is
            // ignored.
            if (action.equals("example.homebutton.CUSTOM_KEY") && intent.hasExtra("example.homebutton.KEYCODE")) {

                try {
                    // The code arrives as a string extra; a parse failure lands in the outer catch
                    // and only prints a stack trace.
                    keyCode = Integer.parseInt(intent.getStringExtra("example.homebutton.KEYCODE"));

                    // For an existing key such as 24 the text reads "VOLUME_UP (24)" plus a
                    // notice; keyCode returns to 0 and the button is disabled so the duplicate
                    // cannot be added.
                    if (intent.getBooleanExtra("example.homebutton.EXISTS", false)) {
                        dialog.q(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "") + " (" +
                                keyCode + ")\n\n" + getString(R.string.button_exists));
                        keyCode = 0;
                        dialog.j.o.setEnabled(false);

                    } else {
                        // A new key shows the same name and code text and enables the button, so
                        // Add will store keyCode.
                        dialog.q(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "") + " (" +
                                keyCode + ")\n\n");
                        dialog.j.o.setEnabled(true);

                        // Without a touchscreen the key is stored right away
                        if (!hasTouchscreen) {
                            // Mirrors the Add handler, then closes the dialog, whose dismiss
                            // listener clears the flag and unregisters once more.
                            try {
                                if (keyCode != 0) storeButton(keyCode);
                                PrefUtils.putBoolean("pref_custom_listen", false);
                                if (keyReceiver != null)
                                    Helper.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                                dialog.dismiss();
                            } catch (IllegalArgumentException ignored) {

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public final void showAddDialog() {
        // The flag, the keyCode reset and the receiver registration all come before the dialog
        // shows, so a code from an earlier dialog cannot be stored and capture is active once it
        // appears.
        PrefUtils.putBoolean("pref_custom_listen", true);
        keyCode = 0;
        IntentFilter filter = new IntentFilter("example.homebutton.CUSTOM_KEY");

        Helper.getInstance(getApplicationContext()).registerReceiver(keyReceiver, filter);


        a$a builder;

        // Style is chosen by first match: pre-Lollipop, then high contrast, then colour preference
        // 4, 5 or 6 for the aqua, orange or pink styles, else the default round style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new a$a(

                    this, R.plurals.dialog);
        } else if (PrefUtils.getBoolean("pref_contrast")) {
            builder = new a$a(

                    this, R.plurals.dialog_round_contrast);
        } else if (PrefUtils.getInt("pref_color") == 4) {
            builder = new a$a(

                    this, R.plurals.dialog_round_aqua);
        } else if (PrefUtils.getInt("pref_color") == 5) {
            builder = new a$a(

                    this, R.plurals.dialog_round_orange);
        } else if (PrefUtils.getInt("pref_color") == 6) {
            builder = new a$a(

                    this, R.plurals.dialog_round_pink);
        } else {
            builder = new a$a(

                    this, R.plurals.dialog_round);
        }


        AlertController$f mAlert = builder.a;
        // The prompt text R.string.press_button_to_add is written straight into the builder's
        // parameter object.
        mAlert.f = mAlert.a.getText(R.string.press_button_to_add);
        mAlert.r = true;
        // Only touchscreen devices get handlers: the first just stops listening, and the Add one
        // stores keyCode if it is nonzero before stopping.
        if (hasTouchscreen) {
            builder.i(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        PrefUtils.putBoolean("pref_custom_listen", false);
                        if (keyReceiver != null)
                            Helper.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }

                }
            });
            builder.l(R.string.add, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (keyCode != 0) storeButton(keyCode);
                        PrefUtils.putBoolean("pref_custom_listen", false);
                        if (keyReceiver != null)
                            Helper.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }

                }
            });
        }


        Resources resources = this.getResources();
        dialog = builder.a();
        // The message starts as blank lines and the button starts disabled until the receiver
        // reports a new key.
        dialog.q("\n\n");
        dialog.show();
        dialog.j.o.setEnabled(false);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        double displayWidth = metrics.widthPixels;
        // Window width comes from ArgUtils.scale applied to the screen width with factor 0.9;
        // height wraps the content.
        int width = (int) ArgUtils.scale(displayWidth, displayWidth, displayWidth, 0.9);

        Window wind = dialog.getWindow();

        wind.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Dismissal by any route also ends listening.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PrefUtils.putBoolean("pref_custom_listen", false);
                if (keyReceiver != null)
                    Helper.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);

            }
        });

    }

    /**
     * Saves a key unless it is already present, then always writes the set back and broadcasts a
     * settings change. Only a new key reaches the adapter and the scroll. Storing 24 twice makes
     * the second call write an unchanged set and broadcast, leaving the list untouched.
     */
    public final void storeButton(int key) {
        String keyName;
        try {
            keyName = KeyEvent.keyCodeToString(key).replace("KEYCODE_", "");
        } catch (Exception e) {
            keyName = "Unknown";
        }
        final CustomButton customButton = new CustomButton(keyName, key);

        final Set<String> customButtons = PrefUtils.getStringSet("pref_custom_buttons");
        final HashSet<String> customSet = new HashSet<>(customButtons);

        boolean addedOK;
        if (customSet.contains("" + key)) {
            addedOK = false;
        } else {
            customSet.add("" + key);
            addedOK = true;
        }
        PrefUtils.putStringSet("pref_custom_buttons", customSet);

        Helper.getInstance(getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));


        if (addedOK) {
            adapter.addButton(customButton);
            // Targets the last index of the shared buttons list.
            layoutManager.E1(buttons.size() - 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The detector sees each event first; the event is always passed on to super
            // afterwards.
            gestureDetector.detector.onTouchEvent(ev);
        } catch (NullPointerException ignored) {
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onButtonSelected(String code) {

        Intent buttonPreferences = new Intent(this, CustomButtonSettingsActivity.class);
        // Passes the code string under the same extra name the capture broadcast uses.
        buttonPreferences.putExtra("example.homebutton.KEYCODE", code);
        startActivity(buttonPreferences);
    }

    @Override
    public void onButtonRemoved(String code) {

        // Removing a code absent from the set is harmless. Its five per-key preferences are
        // deleted either way before the set is saved and the change broadcast.
        final Set<String> customButtons = PrefUtils.getStringSet("pref_custom_buttons");
        final HashSet<String> customSet = new HashSet<>(customButtons);

        if (customSet.contains(code)) {
            customSet.remove(code);
        }

        PrefUtils.remove(code + "_enabled");
        PrefUtils.remove(code + "_single_tap");
        PrefUtils.remove(code + "_double_tap");
        PrefUtils.remove(code + "_long_press");
        PrefUtils.remove(code + "_vibrate");

        PrefUtils.putStringSet("pref_custom_buttons", customSet);

        Helper.getInstance(getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation, so it has to run after super.onBackPressed.
        overridePendingTransition(0, R.anim.slide_in_left);

    }
}
