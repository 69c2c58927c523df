/*
 * Lists the user's custom buttons, stored as decimal key codes in the "pref_custom_buttons" string
 * set, and lets the user add, open or delete them. The floating button opens a dialog that sets
 * "pref_custom_listen" and registers keyReceiver for "flar2.homebutton.CUSTOM_KEY" local
 * broadcasts. Each received key code is held in pendingKeyCode until Add is pressed, or added at
 * once on devices without a touchscreen. Each change to the set is followed by a
 * "homebutton.intent.action.SETTINGS_CHANGED" local broadcast, and onResume rebuilds the list from
 * settings.
 */
package flar2.homebutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.ButtonActionListener;
import app.ButtonCardAdapter;
import app.ButtonPrefActivity;
import app.NamedValue;
import app.BaseActivity;
import flar2.homebutton.utils.GestureHelper;
import flar2.homebutton.utils.SettingsStore;
import app.RootUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomActivity extends BaseActivity implements
        ButtonActionListener {

    private List<NamedValue> buttons = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private ButtonCardAdapter adapter;
    private SettingsStore settings;
    private AlertDialog dialog;
    /**
     * 0 means no key captured; the Add button only adds when this is non-zero.
     */
    private int pendingKeyCode;
    private GestureHelper swipeListener;
    /**
     * Defaults to true until onCreate reads the touchscreen feature; without a touchscreen the
     * dialog has no buttons and keys are added as soon as they arrive.
     */
    private boolean hasTouchscreen = true;

    /**
     * Strips the 8-character "KEYCODE_" prefix from the platform name, so 24 becomes "VOLUME_UP";
     * a code whose name is shorter than 8 characters throws in substring and gives "Unknown".
     */
    private String keyName(int keyCode) {
        try {
            return KeyEvent.keyCodeToString(keyCode).substring(8);
        } catch (Exception e) {
            return "Unknown";
        }

    }

    /**
     * Adds the key code to a copy of the stored set and writes the copy back; a code already in
     * the set leaves it unchanged and returns false, so addButton adds no second card.
     */
    private boolean toggleButton(int keyCode) {

        Set<String> buttonsSet = settings.getStringSet("pref_custom_buttons");
        Set<String> buttonsSetTemp = new HashSet<>(buttonsSet);
        boolean added;
        if (buttonsSetTemp.contains(String.valueOf(keyCode))) {
            added = false;
        } else {
            buttonsSetTemp.add(String.valueOf(keyCode));
            added = true;
        }

        settings.putStringSet("pref_custom_buttons", buttonsSetTemp);

        // The "no buttons" hint follows the size of the saved set; lookup failures are ignored.
        try {
            if (buttonsSetTemp.size() > 0) {
                findViewById(R.id.no_buttons).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.no_buttons).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));

        return added;

    }

    private void addButton(int keyCode) {
        NamedValue newButton = new NamedValue(keyName(keyCode), keyCode);
        if (toggleButton(keyCode)) {
            adapter.addItem(newButton);
            // Moves the list to the last index of buttons so the new card comes into view.
            layoutManager.scrollToPosition(buttons.size() - 1);
        }
    }

    /**
     * Rebuilds buttons from the saved set; card order follows HashSet iteration, not the order in
     * which buttons were added.
     */
    private void loadButtons() {

        try {
            buttons.clear();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        final Set<String> buttonsSet = settings.getStringSet("pref_custom_buttons");
        Set<String> buttonsSetTemp = new HashSet<>(buttonsSet);

        if (buttonsSet != null) {
            for (String btnString : buttonsSetTemp) {

                // Each entry is parsed as a decimal key code, for example "24" gives 24, shown as
                // "VOLUME_UP".
                int keyCode = Integer.parseInt(btnString);

                NamedValue newButton = new NamedValue(keyName(keyCode), keyCode);
                buttons.add(newButton);
                adapter.setItems(buttons);

            }
        }

        try {
            if (buttons.size() > 0) {
                findViewById(R.id.no_buttons).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.no_buttons).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

    }

    private void showAddDialog() {

        // The flag is turned on before the receiver is registered and turned off on each way out
        // of the dialog, so key capture runs only while the dialog is open.
        settings.putBoolean("pref_custom_listen", true);
        pendingKeyCode = 0;

        IntentFilter keyFilter = new IntentFilter("flar2.homebutton.CUSTOM_KEY");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(keyReceiver, keyFilter);

        AlertDialog.Builder builder;


        // Below API 21 the plain dialog style is used; otherwise contrast wins over colour,
        // "pref_color" values 4, 5 and 6 pick the aqua, orange and pink styles, and any other
        // value picks the default round style.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            if (settings.getBoolean("pref_contrast")) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
            } else if (settings.getInt("pref_color") == 4) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
            } else if (settings.getInt("pref_color") == 5) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
            } else if (settings.getInt("pref_color") == 6) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
            } else {
                builder = new AlertDialog.Builder(this, R.style.dialog_round);
            }
        }

        builder.setTitle(R.string.press_button_to_add);
        builder.setCancelable(true);

        // Without a touchscreen no buttons are added, since they could not be tapped; keyReceiver
        // then adds the key itself.
        if (hasTouchscreen) {
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                settings.putBoolean("pref_custom_listen", false);
                                if (keyReceiver != null)
                                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                            } catch (IllegalArgumentException iae) {

                            }

                        }
                    });

            builder.setPositiveButton(R.string.add,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                // pendingKeyCode is 0 if no key arrived or the last key already
                                // existed, in which case nothing is added.
                                if (pendingKeyCode != 0) {
                                    addButton(pendingKeyCode);
                                }
                                settings.putBoolean("pref_custom_listen", false);
                                if (keyReceiver != null)
                                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                            } catch (IllegalArgumentException iae) {

                            }
                        }

                    });
        }

        dialog = builder.create();
        dialog.setMessage("\n" + getString(R.string.add_buttons_msg) + "\n");
        dialog.show();
        // The Add button can only be fetched after show, and stays disabled until keyReceiver
        // accepts a new key.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // 90% of the screen width, e.g. a 1080 px wide screen gives 972 px.
        final double width = getResources().getDisplayMetrics().widthPixels * 0.90;
        dialog.getWindow().setLayout((int) width, WindowManager.LayoutParams.WRAP_CONTENT);
        // Covers back presses and outside taps, which bypass both buttons, so listening stops
        // however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                settings.putBoolean("pref_custom_listen", false);
                if (keyReceiver != null)
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        // When RootUtils.fadeOnCreate is set, the fade transition replaces the slide just set, and
        // the flag is reset so only this one start fades.
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }

        // The theme is applied before super.onCreate so the views created afterwards use it.
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Below API 21 the back arrow is tinted white by hand.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            backIcon.setColorFilter(
                    ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
        }

        settings = new SettingsStore(this);
        // Clears any listen flag left over from a previous session before the dialog can set it.
        settings.putBoolean("pref_custom_listen", false);

        hasTouchscreen = getPackageManager()
                .hasSystemFeature("android.hardware.touchscreen");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.custom_list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ButtonCardAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.custom_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showAddDialog();
                } catch (IllegalArgumentException iae) {

                }
            }
        });
        // Hides the floating button while scrolling down and shows it again on scroll up; a swipe
        // caught by swipeListener also brings it back.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // Scroll Down
                    if (fab.isShown()) {
                        fab.hide();
                    }
                } else if (dy < 0) {
                    // Scroll Up
                    if (!fab.isShown()) {
                        fab.show();
                    }
                }
            }
        });

        swipeListener = new GestureHelper(this) {
            @Override
            public void onSwipe() {

                if (!fab.isShown()) {
                    fab.show();
                }

            }
        };

        recyclerView.setOnTouchListener(swipeListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_in_left);
    }

    BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Handles one captured key: the "flar2.homebutton.KEYCODE" extra is a decimal string,
            // and "flar2.homebutton.EXISTS" marks a code that is already configured.
            if (intent.getAction().equals("flar2.homebutton.CUSTOM_KEY")) {
                if (intent.hasExtra("flar2.homebutton.KEYCODE")) {
                    try {
                        pendingKeyCode = Integer.parseInt(
                                intent.getStringExtra("flar2.homebutton.KEYCODE"));

                        // For an existing code the message says so, pendingKeyCode is reset to 0
                        // and Add stays disabled; otherwise the message shows name and code, e.g.
                        // "VOLUME_UP (24)", and Add is enabled.
                        boolean exists = intent.getBooleanExtra("flar2.homebutton.EXISTS", false);
                        if (exists) {
                            dialog.setMessage(keyName(pendingKeyCode) + " (" + pendingKeyCode + ")\n\n" +
                                    getString(R.string.button_exists));
                            pendingKeyCode = 0;
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.setMessage(keyName(pendingKeyCode) + " (" + pendingKeyCode + ")\n\n");
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            // With no touchscreen the key is added straight away, listening stops
                            // and the dialog closes.
                            if (!hasTouchscreen) {
                                try {
                                    if (pendingKeyCode != 0) {
                                        addButton(pendingKeyCode);
                                    }
                                    settings.putBoolean("pref_custom_listen", false);
                                    if (keyReceiver != null)
                                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                                    dialog.dismiss();
                                } catch (IllegalArgumentException iae) {

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a missing or non-numeric extra, leaves nothing
                        // pending.
                        pendingKeyCode = 0;
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.putBoolean("pref_custom_listen", false);
    }

    @Override
    public void onPause() {
        // Capture stops before the activity is hidden: the flag is cleared, the receiver
        // unregistered and the dialog dismissed, with failures ignored.
        settings.putBoolean("pref_custom_listen", false);
        try {
            if (keyReceiver != null)
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
        } catch (Exception e) {

        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made in ButtonPrefActivity or elsewhere show up.
        loadButtons();
    }

    @Override
    public void onButtonClick(String keyCode) {
        // Passes the key code as a string under the same extra name keyReceiver reads.
        Intent prefIntent = new Intent(this, ButtonPrefActivity.class);
        prefIntent.putExtra("flar2.homebutton.KEYCODE", keyCode);
        startActivity(prefIntent);
    }

    @Override
    public void onButtonDeleted(String keyCode) {
        Set<String> buttonsSet = settings.getStringSet("pref_custom_buttons");

        Set<String> buttonsSetTemp = new HashSet<>(buttonsSet);

        if (buttonsSetTemp.contains(keyCode)) {
            buttonsSetTemp.remove(keyCode);
        }

        // Drops the five per-button settings, each named by the key code plus a suffix, e.g.
        // "24_enabled" and "24_long_press" for code 24.
        settings.remove(keyCode + "_enabled");
        settings.remove(keyCode + "_single_tap");
        settings.remove(keyCode + "_double_tap");
        settings.remove(keyCode + "_long_press");
        settings.remove(keyCode + "_vibrate");

        settings.putStringSet("pref_custom_buttons", buttonsSetTemp);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("homebutton.intent.action.SETTINGS_CHANGED"));

        // Unlike toggleButton, the hint here follows the buttons list rather than the saved set.
        try {
            if (buttons.size() > 0) {
                findViewById(R.id.no_buttons).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.no_buttons).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        try {
            // Each touch is shown to the swipe detector before normal dispatch, so swipes are seen
            // even over views that consume the touch; a null swipeListener or detector is ignored.
            swipeListener.getGestureDetector().onTouchEvent(ev);
        } catch (NullPointerException npe) {

        }
        return super.dispatchTouchEvent(ev);
    }

}
