/*
 * Runs a four-page adb setup screen in a pager. Page 0 explains the chosen setup type, and page 1
 * checks developer options, USB debugging and a USB connection. Page 2 shows either a help layout
 * or the adb command to type, and page 3 is an end layout. Static fields carry the shared state
 * between the activity, the page fragments, the page listener and the battery receiver. The
 * receiver and onResume call notifyDataSetChanged, and getItemPosition returns POSITION_NONE, so
 * each page is rebuilt and page 1 re-reads the settings. The page listener sends the user back to
 * page 1 until developer options and USB debugging are both on.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.app.Activity;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import flar2.homebutton.R;
import flar2.homebutton.utils.CircleIndicator;
import flar2.homebutton.utils.CustomViewPager;

import java.lang.ref.WeakReference;

import util.ArgUtils;

public class AdbSetupActivity extends PagerBaseActivity {

    public static WindowManager windowManager;
    /**
     * Shared with the fragments and listeners, which read getCurrentItem to decide what to show or
     * animate. It is set in onCreate, so those readers assume the activity has already been
     * created.
     */
    public static CustomViewPager pager;
    // Returns a SetupPageFragment for each setup step.
    public static SetupPagerAdapter pagerAdapter;

    /**
     * Keeps the connection animation on page 1 to one run per connection. It is cleared when the
     * cable is unplugged and in onResume.
     */
    public static boolean animationPlayed;
    /**
     * True only when the last battery broadcast reported USB power. AC or wireless charging leaves
     * it false, and page 1 then keeps waiting.
     */
    public static boolean isPluggedIn;
    /**
     * Chooses page 2's layout: true gives the adb_fragment_3 help page and false gives the
     * adb_fragment_4 command page. WindowsHelpListener sets it back to true.
     */
    public static boolean showMacLinuxStep = true;

    /**
     * Settings values (0 or 1) read each time page 1 is built. PageChangeListener reads both to
     * allow or refuse a move to page 2.
     */
    public static int adbEnabled;
    public static int developerOptionsEnabled;
    /**
     * Adapter page count. onCreate passes one less (3) to PageChangeListener and to the done
     * button, so their index checks are based on 3, not 4.
     */
    public static int pageCount = 4;
    /**
     * Index into SetupType.values(), taken from EXTRA_SETUP_TYPE. When the value is out of range,
     * the fragments fall back to ACTIVE_EDGE.
     */
    public static int setupType;

    /**
     * Weak reference to the bottom tut_done button, replaced on each onCreate. Static listeners
     * reach the button through it and cast get() to Button.
     */
    public static WeakReference doneButtonRef;

    /**
     * Registered in onCreate and unregistered in onDestroy. The same instance must be passed to
     * both calls for the unregister to match.
     */
    public BroadcastReceiver batteryReceiver = new BatteryChargeReceiver();

    public static WeakReference getDoneButtonRef() {
        return doneButtonRef;
    }

    public static int getPageCount() {
        return pageCount;
    }

    /**
     * Back moves from page 1 to page 0. On any other page, page 2 included, it closes the screen.
     * In both cases the slide_up exit transition is applied.
     */
    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(0, R.anim.slide_up);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // The slide_down enter transition is requested before super.onCreate. Any failure here
            // is ignored so the screen still opens.
            overridePendingTransition(R.anim.slide_down, 0);
        } catch (Exception ignored) {

        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adb);

        try {
            // When the extra is missing, setupType becomes 0.
            if (getIntent() != null)
                setupType = getIntent().getIntExtra("EXTRA_SETUP_TYPE", 0);
        } catch (Exception ignored) {

        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }

            windowManager = getWindowManager();
        } catch (Exception ignored) {

        }

        final View pageView = findViewById(R.id.adb_container);
        // With the default pageCount of 4, pages is 3. The done button then finishes on index 2,
        // and the page listener gets 3 as its count.
        final int pages = pageCount - 1;
        pager = findViewById(R.id.viewPager);

        final AdbSetupActivity activity = this;

        final CircleIndicator indicator = findViewById(R.id.circle_indicator);

        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            Window w = getWindow();
            // Sizes the window to full screen width and a height computed from the screen height
            // and 0.75, then docks it to the bottom.
            w.setLayout(width, (int) ArgUtils.multiply(height, height, height, 0.75));
            getWindow().setGravity(Gravity.BOTTOM);

            // On tablets or in portrait the content is padded at the bottom by the navigation bar
            // height. When that height reads as zero or less, 56 is used instead.
            if (getResources().getBoolean(R.bool.isTablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int nav = DeviceUtils.getNavigationBarHeight(this);
                if (nav <= 0) nav = 56;

                pageView.setPadding(0, 0, 0, nav);
            }
        } catch (Exception ignored) {

        }

        // On index pages - 1 (2 by default) the button finishes the activity; on any other page it
        // advances one page. Page 1 only shows the button once USB is connected and both settings
        // are on.
        doneButtonRef = new WeakReference<>((Button)findViewById(R.id.tut_done));
        ((Button) doneButtonRef.get()).setOnClickListener(view -> {
            try {
                if (pager.getCurrentItem() == pages - 1) {
                    activity.finish();
                } else {
                    int current = pager.getCurrentItem();
                    pager.setCurrentItem(current + 1);
                }
            } catch (IllegalStateException ignored) {

            }
        });

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);

        // The listener is attached through the indicator. It fades the content on the last swipe
        // and controls the button each time a page is selected.
        indicator.setOnPageChangeListener(new PageChangeListener(this, pages, pageView, indicator));

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current plug state right
        // after registering. This sets isPluggedIn before page 1 is first read.
        registerReceiver(batteryReceiver, ifilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate. Without it, the receiver would outlive
        // the activity and keep calling notifyDataSetChanged on the static adapter.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds every page on return, for example from the Settings screens that page 1 opens,
        // so the new developer options and USB debugging values are read.
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        // Cleared so the connection animation can play again on the rebuilt page 1.
        animationPlayed = false;
    }

    /**
     * True for screen size classes 3 and above (SCREENLAYOUT_SIZE_LARGE or XLARGE) or in
     * landscape. Page 2 uses it to keep the adb command on one line.
     */
    public static boolean isLargeScreenOrLandscape(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3
                || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds one setup page from its section_number argument. The layout and listeners depend on
     * that number, on setupType and on the static state. The view is built again each time the
     * adapter is notified.
     */
    public static final class SetupPageFragment extends Fragment {
        public SetupPageFragment() {
            // Fragments need a public no-argument constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Sets a translucent status bar and system bar background drawing on the host window.
            // A missing or non-Activity context is ignored.
            try {
                ((Activity) getContext()).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
           } catch (Exception ignored) {

            }

            // This layout stays for any section number outside 0 to 3. Cases 0 to 3 replace it.
            View rootView = inflater.inflate(R.layout.adb_fragment_1, container, false);


            // When the argument bundle is missing, the lookup throws and the page renders as
            // section 0.
            int sectionNum = 0;
            try {
                sectionNum = getArguments().getInt("section_number");
            } catch (Exception ignored) {

            }

            SetupType sType;
            try {
                // A negative or too-large setupType throws here and selects ACTIVE_EDGE.
                sType = SetupType.values()[setupType];
            } catch (Exception ignored) {
                sType = SetupType.ACTIVE_EDGE;
            }

            String msg = "";

            switch (sectionNum) {
                case 0:
                    rootView = inflater.inflate(R.layout.adb_fragment_1, container, false);
                    TextView header = rootView.findViewById(R.id.enhanced_msg);

                    switch (sType) {
                        case ACTIVE_EDGE:
                            // Each message is formatted from a string resource with the feature
                            // name. If that lookup throws, an inline English text is used.
                            // GRANT_SECURE_SETTINGS and LONG_PRESS_LISTENER have no such fallback.
                            try {
                                msg = getString(R.string.adb_readlogs_msg, "Bixby");
                            } catch (Exception e) {
                                msg = "Bixby remapping requires setup on your PC.\n\n" +
                                        "This is a one-time setup that will only take a few minutes.";
                            }
                            break;
                        case WRITE_SECURE_SETTINGS:
                            try {
                                msg = getString(R.string.adb_readlogs_msg, "Advanced");
                            } catch (Exception e) {
                                msg = "Advanced remapping requires setup on your PC.\n\n" +
                                        "This is a one-time setup that will only take a few minutes.";
                            }
                            break;
                        case KEYEVENT:
                            try {
                                msg = getString(R.string.adb_keyevent_msg, "Screen off actions");
                            } catch (Exception e) {
                                msg = "Screen off actions requires an adb command on your PC.\n\n" +
                                        "This command needs to run each time you reboot. Follow this guide to get " +
                                        "started. It will only take a few minutes.";
                            }
                            break;
                        case KEYCODE:
                            try {
                                msg = getString(R.string.adb_keyevent_msg, "Simulate keycodes");
                            } catch (Exception e) {
                                msg = "Simulate keycodes requires an adb command on your PC.\n\n" +
                                        "This command needs to run each time you reboot. Follow this guide to get " +
                                        "started. It will only take a few minutes.";
                            }
                            break;
                        case GRANT_SECURE_SETTINGS:
                            msg = getString(R.string.adb_write_settings);
                            break;
                        case LONG_PRESS_LISTENER:
                            msg = getString(R.string.adb_long_press);
                    }

                    header.setText(msg);

                    try {
                        Button shizuku = rootView.findViewById(R.id.shizuku);
                        // The shizuku button shows only for WRITE_SECURE_SETTINGS or ACTIVE_EDGE
                        // with pref_shizuku set. Tapping it sends the matching broadcast and
                        // closes the screen. In every other case it is hidden.
                        if (sType.equals(SetupType.WRITE_SECURE_SETTINGS) && PrefUtils.getBoolean("pref_shizuku")) {
                            shizuku.setOnClickListener(new ShizukuWriteListener(this));
                        } else if (sType.equals(SetupType.ACTIVE_EDGE) && PrefUtils.getBoolean("pref_shizuku")) {
                            shizuku.setOnClickListener(new ShizukuEdgeListener(this));
                        } else {
                            shizuku.setVisibility(View.GONE);
                        }

                        // These listeners sit in the same try as the shizuku lookup. If that
                        // lookup throws, neither the windows nor the mac_linux button gets a
                        // listener.
                        rootView.findViewById(R.id.windows).setOnClickListener(new WindowsHelpListener());
                        rootView.findViewById(R.id.mac_linux).setOnClickListener(new MacLinuxClickListener());
                    } catch (Exception ignoredEx) {

                    }
                    break;
                case 1:
                    rootView = inflater.inflate(R.layout.adb_fragment_2, container, false);
                    try {
                        // Both values are read again on every rebuild of page 1, so a change made
                        // in Settings shows when the user comes back.
                        developerOptionsEnabled = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
                        adbEnabled = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0);

                        Button btn = rootView.findViewById(R.id.dev_opts_button);
                        TextView txt = rootView.findViewById(R.id.dev_opts);
                        View txtDone = rootView.findViewById(R.id.dev_opts_done);
                        TextView collapsedConnection = rootView.findViewById(R.id.usb_connected);

                        // Three states. With developer options off, the button opens device info
                        // settings. With them on but USB debugging off, the button opens developer
                        // options. With both on, the page waits for a USB cable.
                        if (developerOptionsEnabled == 0) {
                            btn.setOnClickListener(new EnableDevOptionsListener(this));
                        } else if (developerOptionsEnabled == 1 && adbEnabled == 0) {
                            txt.setText(R.string.enable_usb_debugging);
                            btn.setText(R.string.open_developer_options);
                            btn.setOnClickListener(new EnableUsbDebuggingListener(this));
                        } else if (developerOptionsEnabled == 1 && adbEnabled == 1) {
                            txt.setText(R.string.plug_in_usb);
                            btn.setVisibility(View.GONE);

                            // isPluggedIn comes from the battery receiver, and that receiver's
                            // broadcast also triggers this rebuild.
                            if (isPluggedIn) {
                                if (txtDone.getVisibility() == View.INVISIBLE) {

                                    txtDone.setVisibility(View.VISIBLE);
                                    collapsedConnection.setVisibility(View.VISIBLE);

                                    // The expand and fade_in animations play only while page 1 is
                                    // current, and only once until animationPlayed is cleared. A
                                    // rebuild that is not on screen shows the views without
                                    // animating them.
                                    if (!animationPlayed && pager.getCurrentItem() == 1) {
                                        Animation collapse = AnimationUtils.loadAnimation(getContext(), R.anim.expand);
                                        Animation collapseText = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                                        txtDone.startAnimation(collapse);
                                        collapsedConnection.startAnimation(collapseText);
                                        ((Button) doneButtonRef.get()).startAnimation(collapse);
                                        animationPlayed = true;
                                    }

                                    txtDone.setOnClickListener(new DevOptionsDoneListener());
                                }
                                // Shows the button as Next so the user can go on to the command
                                // page. onPageSelected applies the same condition when page 1 is
                                // swiped to.
                                if (pager.getCurrentItem() == 1 && adbEnabled == 1 && developerOptionsEnabled == 1) {
                                    ((Button) doneButtonRef.get()).setVisibility(View.VISIBLE);
                                    ((Button) doneButtonRef.get()).setText(R.string.next);
                                }
                            } else {
                                // When unplugged, the connected marks and the button are hidden,
                                // and animationPlayed is cleared so the animation runs on the next
                                // connection.
                                txtDone.setVisibility(View.INVISIBLE);
                                collapsedConnection.setVisibility(View.INVISIBLE);
                                ((Button) doneButtonRef.get()).setVisibility(View.GONE);
                                animationPlayed = false;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case 2:
                    try {
                        if (showMacLinuxStep) {
                            rootView = inflater.inflate(R.layout.adb_fragment_3, container, false);
                            rootView.findViewById(R.id.maclinux_msg).setOnClickListener(new MacLinuxClickListener());

                            if (!getResources().getBoolean(R.bool.isTablet)) {
                                // Orientation 2 is ORIENTATION_LANDSCAPE. On phones in landscape
                                // the maclinux_msg text is hidden but stays in the layout.
                                if (getResources().getConfiguration().orientation == 2) {
                                    rootView.findViewById(R.id.maclinux_msg).setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            rootView = inflater.inflate(R.layout.adb_fragment_4, container, false);
                            TextView term = rootView.findViewById(R.id.terminal);
                            // The command depends on the setup type. For the script types, API
                            // levels above 30 use the /sdcard/Android/data path and 30 or below
                            // use /data/data. On small portrait screens a newline after sh wraps
                            // the command; for example, KEYCODE on API 31 in portrait shows the
                            // keycode.sh path on a second line.
                            switch (sType) {
                                case ACTIVE_EDGE:
                                case WRITE_SECURE_SETTINGS:
                                    if (Build.VERSION.SDK_INT > 30) {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /sdcard/Android/data/flar2.homebutton/logcat.sh";
                                        } else {
                                            msg = "./adb shell sh\n /sdcard/Android/data/flar2.homebutton/logcat.sh";
                                        }
                                    } else {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /data/data/flar2.homebutton/logcat.sh";
                                        } else {
                                            msg = "./adb shell sh\n /data/data/flar2.homebutton/logcat.sh";
                                        }
                                    }
                                    break;
                                case GRANT_SECURE_SETTINGS:
                                    msg = "./adb shell pm grant flar2.homebutton android.permission.WRITE_SECURE_SETTINGS";
                                    break;
                                case KEYEVENT:
                                    if (Build.VERSION.SDK_INT > 30) {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /sdcard/Android/data/flar2.homebutton/keyevent.sh";
                                        } else {
                                            msg = "./adb shell sh\n /sdcard/Android/data/flar2.homebutton/keyevent.sh";
                                        }
                                    } else {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /data/data/flar2.homebutton/keyevent.sh";
                                        } else {
                                            msg = "./adb shell sh\n /data/data/flar2.homebutton/keyevent.sh";
                                        }
                                    }
                                    break;
                                case KEYCODE:
                                    if (Build.VERSION.SDK_INT > 30) {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /sdcard/Android/data/flar2.homebutton/keycode.sh";
                                        } else {
                                            msg = "./adb shell sh\n /sdcard/Android/data/flar2.homebutton/keycode.sh";
                                        }
                                    } else {
                                        if (isLargeScreenOrLandscape(getContext())) {
                                            msg = "./adb shell sh /data/data/flar2.homebutton/keycode.sh";
                                        } else {
                                            msg = "./adb shell sh\n /data/data/flar2.homebutton/keycode.sh";
                                        }
                                    }
                                    break;
                                case LONG_PRESS_LISTENER:
                                    msg = "./adb shell pm grant flar2.homebutton android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER";
                                    break;
                            }
                            // If setupType matched no case, msg is still the empty string and the
                            // terminal shows nothing.
                            term.setText(msg);
                        }
                    } catch(Exception ignored) {

                    }
                    break;
                case 3:
                    // End layout. Selecting this index makes onPageSelected jump back to index 2,
                    // so it is only seen during the swipe.
                    rootView = inflater.inflate(R.layout.adb_fragment_end, container, false);
                    break;
            }

            return rootView;
        }
    }

    /**
     * Fades the content on the final swipe and sets the bottom button on each page change. It
     * sends the pager back when the user moves past what the current settings allow.
     */
    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final AdbSetupActivity activity;
        /**
         * Holds the count passed in from onCreate (pageCount - 1, 3 by default), not the static
         * pageCount.
         */
        public final int pageCount;
        public final View pageView;

        public final CircleIndicator indicator;

        public PageChangeListener(AdbSetupActivity activity, int pageCount, View pageView, CircleIndicator indicator) {
            this.activity = activity;
            this.pageCount = pageCount;
            this.pageView = pageView;
            this.indicator = indicator;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageCount != 0) {
                // With a count of 3, alpha is (position + offset) × 1000. Example: position 2 at
                // offset 0.4 gives 2400, so the content alpha is 3 - 2.4 = 0.6 and the indicator's
                // is 0.1.
                float alpha = (positionOffset + position) / (float) pageCount * 3000f;
                View view = this.indicator;
                View view2 = this.pageView;

                try {
                    if (alpha > 2000f) {
                        view2.setAlpha((float) pageCount - alpha / 1000f);
                        try {
                            // The indicator stays 0.5 below the content, so it has fully faded by
                            // the time the content is half faded.
                            view.setAlpha(((float) pageCount - alpha / 1000f - 0.5f));
                        } catch (NullPointerException ignored) {

                        }
                    } else {
                        // At or below the threshold, both views are fully opaque. This also
                        // restores them when the user swipes back.
                        view2.setAlpha(1.0f);
                        try {
                            view.setAlpha(1.0f);
                        } catch (NullPointerException ignored) {

                        }
                    }
                }
                catch (IllegalStateException ignored) {

                }
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageSelected(int position) {
            int pages = pageCount - 1;
            AdbSetupActivity activity = this.activity;

            try {
                if (position == pages) {
                    ((Button) getDoneButtonRef().get()).setVisibility(View.VISIBLE);
                    ((Button) getDoneButtonRef().get()).setText(activity.getString(R.string.done));
                } else if (position == 1 && adbEnabled == 1 && developerOptionsEnabled == 1 && isPluggedIn) {
                    ((Button) getDoneButtonRef().get()).setVisibility(View.VISIBLE);
                    ((Button) getDoneButtonRef().get()).setText(activity.getString(R.string.next));
                } else if (position == 0 || position == pageCount) {
                    ((Button) getDoneButtonRef().get()).setVisibility(View.GONE);
                } else {
                    ((Button) getDoneButtonRef().get()).setText(activity.getString(R.string.next));

                }
                // This check runs after the button branch, so it can undo the Done set for index
                // 2. Without developer options and USB debugging, the pager goes back to 1 and a
                // toast asks the user to connect. A missing USB connection on its own does not
                // send the user back.
                if (position == 2) {
                    if (adbEnabled != 1 || developerOptionsEnabled != 1) {
                        pager.setCurrentItem(1);
                        ((Button) getDoneButtonRef().get()).setVisibility(View.GONE);
                        Toast.makeText(activity.getApplicationContext(), R.string.please_connect, Toast.LENGTH_SHORT).show();
                    }
                }

                // position equals the count (3) only for the end page, so reaching it snaps back
                // to index 2 and keeps Done visible.
                if (position == pageCount) {
                    pager.setCurrentItem(2);
                    ((Button) getDoneButtonRef().get()).setVisibility(View.VISIBLE);
                    ((Button) getDoneButtonRef().get()).setText(activity.getString(R.string.done));
                }
            } catch(IllegalStateException ignored) {

            }
        }
    }

    public static final class SetupPagerAdapter extends FragmentPagerAdapter {
        public SetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getItemPosition (Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }

        /**
         * Each call makes a new fragment whose section_number is the page index. If setup throws
         * IllegalStateException, it retries once. If that also fails, it returns a fragment
         * without arguments, which renders as page 0.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            try {
                fragment = new SetupPageFragment();

                Bundle args = new Bundle();
                args.putInt("section_number", i);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            } catch (IllegalStateException e) {
                try {
                    fragment = new SetupPageFragment();

                    Bundle args = new Bundle();
                    args.putInt("section_number", i);
                    fragment.setArguments(args);
                    fragment.setRetainInstance(true);
                } catch (IllegalStateException e2) {
                    return new SetupPageFragment();
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads the static pageCount (4), so the end page exists even though selecting it
            // snaps back.
            return getPageCount();
        }
    }

    /**
     * Records whether the device is on USB power and rebuilds the pages. It uses the static
     * pagerAdapter, so it relies on onCreate having set it.
     */
    public static class BatteryChargeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent it) {

            // The default -1 is used when the extra is missing and counts as unplugged. Only
            // BATTERY_PLUGGED_USB counts as connected.
            int status = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            AdbSetupActivity.isPluggedIn = status == BatteryManager.BATTERY_PLUGGED_USB;

            pagerAdapter.notifyDataSetChanged();
        }
    }

    /** Grants WRITE_SECURE_SETTINGS through the Shizuku service that HomeButtonService holds. */
    public static final class ShizukuWriteListener implements View.OnClickListener {
        private final SetupPageFragment fragment;

        public ShizukuWriteListener(SetupPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Posts BM_ACTION_SHIZUKU_SETTINGS_PERM as a local broadcast inside the process, then
            // closes the setup screen without waiting for a result.
            LocalBroadcastManager.getInstance(fragment.getContext().getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_SETTINGS_PERM"));
            fragment.getActivity().finish();
        }
    }

    /** Grants READ_LOGS through the Shizuku service that HomeButtonService holds. */
    public static final class ShizukuEdgeListener implements View.OnClickListener {
        private final SetupPageFragment fragment;

        public ShizukuEdgeListener(SetupPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Posts BM_ACTION_SHIZUKU_LOGS_PERM as a local broadcast inside the process, then
            // closes the setup screen without waiting for a result.
            LocalBroadcastManager.getInstance(fragment.getContext().getApplicationContext()).sendBroadcast(new Intent("BM_ACTION_SHIZUKU_LOGS_PERM"));
            fragment.getActivity().finish();
        }
    }

    /** Windows: page 2 shows the help layout again (the counterpart of MacLinuxClickListener). */
    public static final class WindowsHelpListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Sets page 2 to the help layout and rebuilds the pages so the change shows at once.
            showMacLinuxStep = true;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /** Developer options are off: opens About phone, where tapping the build number turns them on. */
    public static final class EnableDevOptionsListener implements View.OnClickListener {
        private final SetupPageFragment fragment;

        public EnableDevOptionsListener(SetupPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Opens ACTION_DEVICE_INFO_SETTINGS. When the user returns, onResume rebuilds page 1
            // to check again.
            fragment.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
        }
    }

    /** USB debugging is off: opens developer options, where it is switched on. */
    public static final class EnableUsbDebuggingListener implements View.OnClickListener {
        private final SetupPageFragment fragment;

        public EnableUsbDebuggingListener(SetupPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Opens ACTION_APPLICATION_DEVELOPMENT_SETTINGS. When the user returns, onResume
            // rebuilds page 1 to read USB debugging again.
            fragment.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        }
    }

    /** The phone is connected with USB debugging on: moves on to the command page. */
    public static final class DevOptionsDoneListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Jumps straight to index 2. onPageSelected then applies its checks and may send the
            // pager back to 1.
            pager.setCurrentItem(2);
        }
    }
}
