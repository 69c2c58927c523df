/*
 * Lets the user build a list of custom hardware keys by pressing them. Tapping the add row opens a
 * dialog, registers keyReceiver for local "flar2.homebutton.CUSTOM_KEY" broadcasts and sets
 * "pref_custom_listen" to true while it waits. A received key code is shown in the dialog and
 * then, through addButton and saveButton, stored as a string in the "pref_custom_buttons" set,
 * added to the adapter and announced with a SETTINGS_CHANGED local broadcast. The dialog buttons,
 * the dismiss listener and onPause each clear the listen flag and unregister the receiver, so none
 * of them may assume another already did. onResume rebuilds the list from the stored set, card
 * taps open ButtonPrefActivity for that key, and deletions drop the key with its per-key settings.
 */
package flar2.homebutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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

public class CustomTVActivity extends BaseActivity implements ButtonActionListener {

    /**
     * Kept as a field so addButton can scroll to a newly added card.
     */
    private RecyclerView.LayoutManager layoutManager;
    private ButtonCardAdapter buttonAdapter;
    /**
     * Backing list that loadButtons rebuilds and hands to the adapter; addButton uses its size to
     * pick the scroll position.
     */
    private List<NamedValue> buttonList = new ArrayList<>();
    /**
     * Recreated on each showAddDialog call; the receiver writes the key name into it and toggles
     * its Add button, so the receiver must only be registered while this dialog exists.
     */
    private AlertDialog addButtonDialog;

    // preferences
    private SettingsStore prefsHelper;

    /**
     * Set in onCreate from the touchscreen feature; when false the dialog gets no Cancel or Add
     * buttons and a received key is added at once.
     */
    private boolean hasTouchscreen = true;
    /**
     * Key code waiting for confirmation; 0 means none, and both add paths skip adding when it is
     * 0.
     */
    private int pendingKeyCode;
    private GestureHelper gestureHelper;

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without the KEYCODE extra are ignored; the extra arrives as a string,
            // e.g. "24", and is parsed to an int.
            if (intent.getAction().equals("flar2.homebutton.CUSTOM_KEY") && intent.hasExtra("flar2.homebutton.KEYCODE")) {

                try {

                    // A missing or non-numeric string throws here; the outer catch then resets
                    // pendingKeyCode to 0 so no stale code can be added.
                    pendingKeyCode = Integer.parseInt(intent.getStringExtra("flar2.homebutton.KEYCODE"));

                    // When the sender flags the key as already present, the message adds the
                    // button_exists text, the pending code is cleared and Add is disabled, so a
                    // duplicate cannot be confirmed.
                    if (intent.getBooleanExtra("flar2.homebutton.EXISTS", false)) {
                        addButtonDialog.setMessage(keyCodeName(pendingKeyCode) + " (" + pendingKeyCode + ")\n\n" + getString(R.string.button_exists));
                        pendingKeyCode = 0;
                        addButtonDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        // For a new key the message reads like "VOLUME_UP (24)" followed by two
                        // line breaks, and Add is enabled.
                        addButtonDialog.setMessage(keyCodeName(pendingKeyCode) + " (" + pendingKeyCode + ")\n\n");
                        addButtonDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        // Without a touchscreen there are no dialog buttons, so the key is added right away
                        if (!hasTouchscreen) {

                            try {
                                if (pendingKeyCode != 0) {
                                    addButton(pendingKeyCode);
                                }

                                // Mirrors the Add button's cleanup; the dismiss that follows fires
                                // the dismiss listener, which clears the flag and unregisters
                                // again.
                                prefsHelper.putBoolean("pref_custom_listen", false);
                                if (keyReceiver != null) {
                                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                                }
                                addButtonDialog.dismiss();

                            } catch (IllegalArgumentException e) {
                            }

                        }

                    }

                } catch (Exception e){
                    pendingKeyCode = 0;
                }
            }
        }
    };

    /**
     * Turns a code into its KeyEvent constant name minus the 8-character "KEYCODE_" prefix, e.g.
     * 24 gives "KEYCODE_VOLUME_UP" and then "VOLUME_UP". For codes without a constant,
     * keyCodeToString returns the number itself, e.g. "1234", which is too short for substring(8),
     * so the exception leaves "Unknown".
     */
    private String keyCodeName(int keyCode) {
        String keyName = "Unknown";
        try {
            keyName = KeyEvent.keyCodeToString(keyCode).substring(8);
        } catch (Exception e) {
        }
        return keyName;
    }

    /**
     * Persists a key code and reports whether it was new. The stored set is copied before changing
     * it, so the set returned by the store is not modified in place. Example: stored {"24"} with
     * kc 24 gives false and writes the same set back; kc 25 writes {"24","25"} and gives true. The
     * set is written and SETTINGS_CHANGED is broadcast in both cases.
     */
    private boolean saveButton(int kc) {
        Set<String> customButtons = prefsHelper.getStringSet("pref_custom_buttons");
        Set<String> newCustomButtons = new HashSet<String>(customButtons);
        boolean result;

        if (!newCustomButtons.contains("" + kc)) {
            newCustomButtons.add("" + kc);
            result = true;
        } else {
            result = false;
        }

        prefsHelper.putStringSet("pref_custom_buttons", newCustomButtons);

        Intent i = new Intent("homebutton.intent.action.SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

        return result;
    }

    /**
     * Adds a card only when saveButton reports a new key, so a duplicate is neither shown twice
     * nor scrolled to; the scroll target is the last index of buttonList.
     */
    private void addButton(int keyCode) {

        NamedValue layoutItem = new NamedValue(keyCodeName(keyCode), keyCode);

        if (saveButton(keyCode)){
            buttonAdapter.addItem(layoutItem);
            layoutManager.scrollToPosition(buttonList.size() - 1);
        }


    }

    /**
     * Rebuilds buttonList from the stored key-code set on each resume, so changes made elsewhere
     * show up. Order follows HashSet iteration, not the order keys were added, and each stored
     * string must parse as an int or Integer.parseInt throws.
     */
    private void loadButtons() {
        try {
            buttonList.clear();
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        Set<String> customButtons = prefsHelper.getStringSet("pref_custom_buttons");
        HashSet<String> customSet = new HashSet<String>(customButtons);

        if (customButtons != null){
            for (String kc : customSet){
                int k = Integer.parseInt(kc);
                NamedValue layoutItem = new NamedValue(keyCodeName(k), k);
                buttonList.add(layoutItem);
                buttonAdapter.setItems(buttonList);
            }
        }
    }

    /**
     * Opens the key-capture dialog. The listen flag and receiver are set up first, and the dialog
     * is shown before getButton is used, because AlertDialog only creates its buttons once shown.
     */
    private void showAddDialog() {

        prefsHelper.putBoolean("pref_custom_listen", true);

        // Clears any code left from a previous dialog so Add cannot pick it up.
        pendingKeyCode = 0;

        IntentFilter iFilter = new IntentFilter("flar2.homebutton.CUSTOM_KEY");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(keyReceiver, iFilter);
        AlertDialog.Builder builder;
        // Below API 21 one dialog style is used; otherwise the contrast setting wins over
        // pref_color, and colors 4, 5 and 6 pick their own styles, e.g. contrast off with
        // pref_color 5 gives dialog_round_orange, while any other value gives the default round
        // style.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            if (prefsHelper.getBoolean("pref_contrast")) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
            } else if (prefsHelper.getInt("pref_color") == 4) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
            } else if (prefsHelper.getInt("pref_color") == 5) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
            } else if (prefsHelper.getInt("pref_color") == 6) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
            } else {
                builder = new AlertDialog.Builder(this, R.style.dialog_round);
            }
        }

        builder.setTitle(R.string.press_button_to_add);
        builder.setCancelable(true);
        // Cancel and Add exist only on touch devices; without them the receiver adds the key
        // itself.
        if (hasTouchscreen) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    try {
                        prefsHelper.putBoolean("pref_custom_listen", false);
                        if (keyReceiver != null) {
                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            });
            builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    try {
                        if (pendingKeyCode != 0) {
                            addButton(pendingKeyCode);
                        }

                        prefsHelper.putBoolean("pref_custom_listen", false);
                        if (keyReceiver != null) {
                            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                        }

                    } catch (IllegalArgumentException e) {
                    }

                }
            });
        }
        addButtonDialog = builder.create();
        // Starts with two empty lines, the same trailing breaks the receiver's messages carry.
        addButtonDialog.setMessage("\n\n");
        addButtonDialog.show();
        // Add stays disabled until the receiver gets a key code that is not already stored.
        addButtonDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Width is 90% of the screen, e.g. 1080 px gives 972 px, with height wrapping the content.
        addButtonDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Runs on every close, including button taps, back and outside taps, so the listen flag is
        // cleared and the receiver unregistered whenever the dialog goes away.
        addButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                prefsHelper.putBoolean("pref_custom_listen", false);
                if (keyReceiver != null) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
                }
            }
        });

    }

    /**
     * Opens the per-key settings screen, passing the card's key code string in the same KEYCODE
     * extra name the receiver reads.
     */
    @Override
    public void onButtonClick(String keyCode){
        Intent settingsIntent = new Intent(this, ButtonPrefActivity.class);
        settingsIntent.putExtra("flar2.homebutton.KEYCODE", keyCode);
        startActivity(settingsIntent);
    }

    /**
     * Removes the key from the stored set and deletes its five per-key settings, e.g. "24" drops
     * "24_enabled", "24_single_tap", "24_double_tap", "24_long_press" and "24_vibrate". A code not
     * in the set still has those settings removed and the set rewritten; the displayed list is not
     * touched here.
     */
    @Override
    public void onButtonDeleted(String buttonKeyCode){
        Set<String> customButtons = prefsHelper.getStringSet("pref_custom_buttons");
        Set<String> newCustomButtons = new HashSet<String>(customButtons);

        if (newCustomButtons.contains(buttonKeyCode)) {
            newCustomButtons.remove(buttonKeyCode);
        }
        prefsHelper.remove(buttonKeyCode + "_enabled");
        prefsHelper.remove(buttonKeyCode + "_single_tap");
        prefsHelper.remove(buttonKeyCode + "_double_tap");
        prefsHelper.remove(buttonKeyCode + "_long_press");
        prefsHelper.remove(buttonKeyCode + "_vibrate");

        prefsHelper.putStringSet("pref_custom_buttons", newCustomButtons);

        Intent i = new Intent("homebutton.intent.action.SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Each touch is offered to the gesture detector before normal dispatch; a NullPointerException
     * there is swallowed so the touch still reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            gestureHelper.getGestureDetector().onTouchEvent(event);
        } catch (NullPointerException e) {
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slide-in transition is replaced by a fade when RootUtils.fadeOnCreate is set;
        // resetting the flag means only this one creation fades.
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }
        // Called before super.onCreate and setContentView so it takes effect before the layout is
        // inflated.
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_tv);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Below API 21 the back arrow drawable is tinted white by hand.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }


        prefsHelper = new SettingsStore(this);
        // Starts with listening off; the flag is only set while the add dialog is open.
        prefsHelper.putBoolean("pref_custom_listen", false);

        hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        //build button list
        RecyclerView recyclerView = findViewById(R.id.custom_list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        buttonAdapter = new ButtonCardAdapter();
        recyclerView.setAdapter(buttonAdapter);

        buttonAdapter.setListener(this);

        RelativeLayout addLayout = findViewById(R.id.add_buttons_layout);
        addLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // An IllegalArgumentException from showAddDialog is swallowed here.
                try {
                    showAddDialog();
                } catch (IllegalArgumentException e) {
                }

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefsHelper.putBoolean("pref_custom_listen", false);
    }

    /**
     * Leaving the screen ends any capture: flag cleared, receiver unregistered, and an open dialog
     * dismissed, whose dismiss listener repeats the cleanup. Any exception from unregistering is
     * ignored.
     */
    @Override
    public void onPause() {
        prefsHelper.putBoolean("pref_custom_listen", false);

        try {

            if (keyReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(keyReceiver);
            }
        } catch (Exception e) {
        }

        if (addButtonDialog != null)
        if (addButtonDialog.isShowing()) addButtonDialog.dismiss();
        super.onPause();
    }

    /**
     * The list is reloaded on every resume, including the first, since onCreate leaves it empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadButtons();

    }
}
