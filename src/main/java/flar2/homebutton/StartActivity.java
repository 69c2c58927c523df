/*
 * Runs a swipeable intro whose set of pages depends on two device flags, giving 5 pages on a plain
 * device, 6 when either miuiDevice or extraPermissionDevice is set, and 7 when both are. onCreate
 * sets the static flags and pageCount before it attaches the adapter. Each IntroFragment reads
 * those same statics, with its section number, to choose a layout and wire its buttons. The root
 * page starts a background RootCheckTask that locks paging until the result is shown, and the
 * permissions page opens two system settings screens. Scrolling blends the background color from
 * page to page and fades the content over the last gap, and settling on the final page finishes
 * the activity.
 */
package flar2.homebutton;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.r;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flar2.homebutton.root.RootUtils;
import flar2.homebutton.utils.CircleIndicator;
import flar2.homebutton.utils.CustomViewPager;
import flar2.homebutton.utils.SettingsStore;
import flar2.homebutton.utils.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * The flags and pageCount are static so the static nested IntroFragment can read them without a
 * reference to the activity. onCreate only ever sets the flags to true, so once set they stay true
 * for the rest of the process.
 */
public class StartActivity extends FragmentActivity {

    /**
     * A per-activity evaluator that onPageScrolled uses to blend two packed ARGB colors by the
     * scroll fraction.
     */
    ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    public static boolean miuiDevice = false;
    public static boolean extraPermissionDevice = false;

    /**
     * Starts at 5 for a plain device. onCreate raises it to 6 for one flag or 7 for both, and the
     * adapter's getCount returns it, so it must be final before setAdapter runs.
     */
    private static int pageCount = 5;

    /**
     * Set to true only when a root check succeeds, and nothing in this class resets it.
     */
    private static boolean rootGranted = false;

    /**
     * Fires an implicit intent, so if no activity handles the action, startActivity throws and the
     * catch shows the not_available toast instead. The longer explanatory toast appears only after
     * a launch that succeeded.
     */
    private static void openPowerHideSettings(Context context) {
        try {
            context.startActivity(new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST"));
            Toast.makeText(context, R.string.miui_permissions_battery, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Targets an explicit activity in another package; if that component is absent, the launch
     * throws and the catch swaps in the short not_available toast.
     */
    private static void openAutostartSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            context.startActivity(intent);
            Toast.makeText(context, R.string.miui_permissions_autostart, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks for root off the main thread. The order is onPreExecute (locks paging, disables the
     * button), then doInBackground (RootUtils.checkRoot), then onPostExecute (writes the
     * preference, updates the views, unlocks paging).
     */
    private static class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity is held weakly so a task that outlives it does not keep it alive; once it
         * is collected, get() returns null and the view lookups below fail.
         */
        private final WeakReference<Activity> activityRef;

        RootCheckTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected Boolean checkRootAccess(Void... nothing) {
            return RootUtils.checkRoot();
        }

        protected void showRootResult(Boolean result) {
            try {
                Activity activity = activityRef.get();

                // Persists the outcome under "pref_root" before any view is touched, so the stored
                // value is written even if a later view lookup fails.
                SettingsStore settingsStore = new SettingsStore(activity);

                settingsStore.putBoolean("pref_root", result);

                TextView current_root_access = (TextView) activity.findViewById(R.id.root_access);
                TextView current_root_access_title = (TextView) activity.findViewById(R.id.root_access_title);
                ImageView rootImage = (ImageView) activity.findViewById(R.id.root_image);
                Button rootButton = (Button) activity.findViewById(R.id.root_button);
                CustomViewPager viewPager = (CustomViewPager) activity.findViewById(R.id.viewPager);
                // Paging is unlocked again after the check, whether root was granted or denied.
                // It was locked in onPreExecute.
                viewPager.setPagingEnabled(true);

                // Unboxing the Boolean throws if the check returned null; the outer catch then
                // skips both branches and leaves the views as they were.
                if (result) {
                    current_root_access.setText(null);
                    current_root_access_title.setText(R.string.root_granted);
                    rootImage.setImageResource(R.drawable.ic_success);
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                    // rest of the page does not shift after success.
                    rootButton.setVisibility(View.INVISIBLE);
                    rootGranted = true;
                }

                if (!result) {
                    current_root_access_title.setText(R.string.root_denied);
                    current_root_access.setText(R.string.root_denied_msg);
                    // Undoes the disable from onPreExecute so the user can press again and run a
                    // fresh check after denial.
                    rootButton.setEnabled(true);
                    rootImage.setImageResource(R.drawable.ic_denied);
                }

            } catch (Exception ignored) {

            }
        }

        /**
         * AsyncTask calls this synchronously on the thread that called execute(), so an exception
         * here reaches the click handler's catch and the background check never starts. Disabling
         * the button stops a second task from starting while one is running.
         */
        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();

            CustomViewPager viewPager = (CustomViewPager) activity.findViewById(R.id.viewPager);
            viewPager.setPagingEnabled(false);

            Button rootButton = (Button) activity.findViewById(R.id.root_button);
            rootButton.setEnabled(false);
        }

        /**
         * Runs on a worker thread, so the blocking root check does not stall the UI.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return checkRootAccess(params);
        }

        /**
         * Runs on the main thread, which is why view updates happen in showRootResult and not in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            showRootResult(result);
        }
    }

    /**
     * Builds one intro page. The section_number argument is looked up in one of four layout
     * tables, picked by the two static device flags.
     */
    @SuppressLint("ValidFragment")
    public static class IntroFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;

            // Makes the status bar translucent while the system bar backgrounds stay drawn. If the
            // context is not an Activity, the cast fails and the page is still built.
            try {
                //translucent status bar with system bar backgrounds
                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } catch (Exception ignored) {}

            // Inflated first as a fallback, so a section number outside the chosen switch still
            // returns a welcome page, but without its link listeners.
            view = inflater.inflate(R.layout.start_fragment_welcome, container, false);

            try {

                Bundle args = getArguments();
                // If the fragment has no arguments, args is null and this throws, which sends
                // control to the outer catch that finishes the activity.
                int section = args.getInt("section_number");

                // Both flags set, seven sections: welcome, privacy, tips, extra permissions,
                // limitations, root check, end. The switch is matched to pageCount 7.
                if (miuiDevice && extraPermissionDevice) {
                    switch (section) {

                        case 0:
                            view = inflater.inflate(R.layout.start_fragment_welcome, container, false);

                            ImageView gplus = (ImageView) view.findViewById(R.id.gplus);
                            gplus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Opens the link in whatever app handles ACTION_VIEW; if
                                        // none exists the exception is ignored and nothing
                                        // happens.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/app")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            ImageView xda = (ImageView) view.findViewById(R.id.xda);
                            xda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/thread")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 1:
                            view = inflater.inflate(R.layout.start_fragment_privacy, container, false);
                            break;

                        case 2:
                            view = inflater.inflate(R.layout.start_fragment_tips, container, false);
                            break;

                        case 3:
                            view = inflater.inflate(R.layout.start_fragment_miui, container, false);

                            // The two buttons on this page call the static helpers, which show
                            // their own toasts on success or failure.
                            Button knox_button = (Button) view.findViewById(R.id.autostart_button);
                            knox_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openAutostartSettings(getContext());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            Button batt_button = (Button) view.findViewById(R.id.batt_button);
                            batt_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openPowerHideSettings(getContext());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 4:
                            view = inflater.inflate(R.layout.start_fragment_limitations, container, false);
                            break;

                        case 5:
                            // The root page appears only in the two branches where miuiDevice is
                            // set.
                            view = inflater.inflate(R.layout.start_fragment_root, container, false);

                            Button root_button = (Button) view.findViewById(R.id.root_button);
                            root_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // A new task is created on each click because an AsyncTask
                                        // instance can be executed only once.
                                        new RootCheckTask(getActivity()).execute();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 6:
                            view = inflater.inflate(R.layout.start_fragment_end, container, false);
                            break;
                    }

                } else if (miuiDevice) {

                    // miuiDevice only, six sections: no extra-permissions page, so limitations is
                    // at 3, root at 4 and end at 5.
                    switch (section) {

                        case 0:
                            view = inflater.inflate(R.layout.start_fragment_welcome, container, false);

                            ImageView gplus = (ImageView) view.findViewById(R.id.gplus);
                            gplus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/app")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            ImageView xda = (ImageView) view.findViewById(R.id.xda);
                            xda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/thread")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 1:
                            view = inflater.inflate(R.layout.start_fragment_privacy, container, false);
                            break;

                        case 2:
                            view = inflater.inflate(R.layout.start_fragment_tips, container, false);
                            break;

                        case 3:
                            view = inflater.inflate(R.layout.start_fragment_limitations, container, false);

                            // On matching hardware the screen-off message is replaced with the
                            // screenoff_msg_bixby text; otherwise the layout's default text stays.
                            if (DeviceUtils.hasBixby()) {
                                TextView bixby = (TextView) view.findViewById(R.id.screenoff_msg);
                                String bixby_msg = getString(R.string.screenoff_msg_bixby);
                                bixby.setText(bixby_msg);
                            }
                            break;

                        case 4:
                            view = inflater.inflate(R.layout.start_fragment_root, container, false);

                            Button root_button = (Button) view.findViewById(R.id.root_button);
                            root_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        new RootCheckTask(getActivity()).execute();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 5:
                            view = inflater.inflate(R.layout.start_fragment_end, container, false);
                            break;
                    }

                } else if (extraPermissionDevice) {

                    // extraPermissionDevice only, six sections: the permissions page is at 3 and
                    // there is no root page, so limitations is at 4 and end at 5.
                    switch (section) {

                        case 0:
                            view = inflater.inflate(R.layout.start_fragment_welcome, container, false);

                            ImageView gplus = (ImageView) view.findViewById(R.id.gplus);
                            gplus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/app")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            ImageView xda = (ImageView) view.findViewById(R.id.xda);
                            xda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/thread")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 1:
                            view = inflater.inflate(R.layout.start_fragment_privacy, container, false);
                            break;

                        case 2:
                            view = inflater.inflate(R.layout.start_fragment_tips, container, false);
                            break;

                        case 3:
                            view = inflater.inflate(R.layout.start_fragment_miui, container, false);

                            Button knox_button = (Button) view.findViewById(R.id.autostart_button);
                            knox_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openAutostartSettings(getContext());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            Button batt_button = (Button) view.findViewById(R.id.batt_button);
                            batt_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openPowerHideSettings(getContext());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 4:
                            view = inflater.inflate(R.layout.start_fragment_limitations, container, false);
                            break;


                        case 5:
                            view = inflater.inflate(R.layout.start_fragment_end, container, false);
                            break;
                    }

                } else {

                    // No flag set, five sections: welcome, privacy, tips, limitations, end.
                    switch (section) {

                        case 0:
                            view = inflater.inflate(R.layout.start_fragment_welcome, container, false);

                            ImageView gplus = (ImageView) view.findViewById(R.id.gplus);
                            gplus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/app")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            ImageView xda = (ImageView) view.findViewById(R.id.xda);
                            xda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/thread")));
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;

                        case 1:
                            view = inflater.inflate(R.layout.start_fragment_privacy, container, false);
                            break;

                        case 2:
                            view = inflater.inflate(R.layout.start_fragment_tips, container, false);
                            break;


                        case 3:
                            view = inflater.inflate(R.layout.start_fragment_limitations, container, false);

                            // This branch tests Build.MODEL for any of five substrings directly,
                            // while the miuiDevice branch asks DeviceUtils.hasBixby() instead.
                            if (Build.MODEL.contains("SM-G950") || Build.MODEL.contains("SM-G955") || Build.MODEL.contains("SM-N950") || Build.MODEL.contains("SM-G960") || Build.MODEL.contains("SM-G965")) {
                                TextView bixby = (TextView) view.findViewById(R.id.screenoff_msg);
                                String bixby_msg = getString(R.string.screenoff_msg_bixby);
                                bixby.setText(bixby_msg);
                            }
                            break;

                        case 4:
                            view = inflater.inflate(R.layout.start_fragment_end, container, false);
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure while building the page ends the intro, and the view built so far
                // (at least the fallback welcome layout) is still returned.
                e.printStackTrace();
                getActivity().finish();
            }
            return (view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Either check sets the flag, and the page count goes to 6 before the combined case is
        // considered.
        if (DeviceUtils.isMiui() || DeviceUtils.isMiuiNew()) {
            miuiDevice = true;
            pageCount = 6;
        }

        if (DeviceUtils.isExtraPermissionDevice()) {
            extraPermissionDevice = true;
            pageCount = 6;
        }

        // Must come after both checks, since each one alone writes 6.
        if (miuiDevice && extraPermissionDevice) pageCount = 7;

        // Index of the final page, for example 4 on a plain device or 6 with both flags. Reaching
        // it ends the activity.
        final int lastPage = pageCount - 1;
        final CustomViewPager viewPager;

        final CircleIndicator indicator;
        final View tutorialContainer = findViewById(R.id.tutorial_container);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        indicator = (CircleIndicator) findViewById(R.id.circle_indicator);

        // The adapter reads pageCount through getCount, so it is attached only after pageCount is
        // settled.
        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        indicator.setViewPager(viewPager);

        // Seven entries, one per possible page index. Since blending reads colors[position + 1]
        // only when position < lastPage, and lastPage is at most 6, the index never exceeds 6.
        final int[] colors = {
                ContextCompat.getColor(this, R.color.introOne),
                ContextCompat.getColor(this, R.color.introTwo),
                ContextCompat.getColor(this, R.color.introTwo),
                ContextCompat.getColor(this, R.color.introThree),
                ContextCompat.getColor(this, R.color.introThree),
                ContextCompat.getColor(this, R.color.introThree),
                ContextCompat.getColor(this, R.color.colorPrimary)};

        ViewPager.OnPageChangeListener listenerCircle = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Before the last page the color blends from colors[position] to colors[position +
                // 1]. For example, position 0 with offset 0.5 gives the halfway mix of introOne
                // and introTwo; at the last page the color is colorPrimary.
                viewPager.setBackgroundColor(position < lastPage && position < lastPage  ?
                        (int) colorEvaluator.evaluate(positionOffset, colors[position], colors[position + 1]) :
                        ContextCompat.getColor(StartActivity.this, R.color.colorPrimary));

                // fade out the tutorial while scrolling towards the last page
                if (lastPage != 0) {
                    // In each case fadeDuration equals lastPage * 1000 (4, 5 or 6 pages past the
                    // first), so alphaOffset / 1000 reduces to the fractional page position.
                    float fadeDuration = 4000f;
                    if (miuiDevice && extraPermissionDevice) fadeDuration = 6000f;
                    else if (miuiDevice || extraPermissionDevice) fadeDuration = 5000f;
                    float fadeThreshold = fadeDuration;
                    float pagePosition = (position + positionOffset);
                    float alphaOffset = pagePosition / lastPage * fadeDuration;
                    // The fade covers only the last gap. On a plain device at position 3.5,
                    // alphaOffset is 3500, which is above 3000, so the alpha is 4 - 3.5 = 0.5. At
                    // exactly 3.0 the offset is 3000, not above it, so the alpha stays 1.0.
                    if (alphaOffset > fadeThreshold - 1000) {
                        tutorialContainer.setAlpha(lastPage - (alphaOffset / 1000));
                        try {
                            // The indicator is kept 0.5 below the container, so at position 3.5 it
                            // is already fully transparent.
                            indicator.setAlpha(lastPage - (alphaOffset / 1000) - 0.5f);
                        } catch (NullPointerException ignored) {
                        }
                    } else {
                        tutorialContainer.setAlpha(1.0f);
                        try {
                            indicator.setAlpha(1.0f);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }

                // reaching the last page closes the intro
                if (position == lastPage) {
                    // Passing 0 for both animations removes the exit transition, so the activity
                    // disappears right after the content has faded.
                    overridePendingTransition(0, 0);
                    finish();
                }
            }

            @Override
            public void a(int position) {

            }

            @Override
            public void b(int state) {

            }
        };

        indicator.setOnPageChangeListener(listenerCircle);

    }

    /**
     * Supplies one IntroFragment per page; the count comes from the static pageCount.
     */
    public class IntroPagerAdapter extends r {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is made on each call, and its only input is the position stored as
            // section_number.
            Fragment fragment = new IntroFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", position);
            fragment.g(args);
            fragment.d(true);
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads the static value set in onCreate, so it matches the section table that
            // IntroFragment chooses from the same flags.
            return pageCount;
        }
    }

}
