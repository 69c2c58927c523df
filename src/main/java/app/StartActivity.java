/*
 * Runs a first-start walkthrough in a swipeable pager. Its pages explain limits, ask for battery
 * and autostart exemptions, optionally check root, and lead to the accessibility settings.
 * onCreate sets a static page count of seven or six and two static device flags, then attaches a
 * StartPagerAdapter whose fragments read those statics to pick each page's layout and wire its
 * buttons. PageChangeListener blends the background between per-page colors, fades the tutorial
 * and indicator near the end, gates page 3 on preference flags, and finishes the activity once the
 * last page is reached. The click listeners set those flags, open system or vendor screens through
 * the static helpers, or finish the activity.
 */
package app;

import android.animation.ArgbEvaluator;
import flar2.homebutton.HomeButtonService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flar2.homebutton.R;
import flar2.homebutton.utils.CircleIndicator;
import flar2.homebutton.utils.CustomViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class StartActivity extends PagerBaseActivity {

    /**
     * Wall-clock time taken in onCreate; onPageSelected compares against it to keep the last page
     * out of reach for the first 4000 ms.
     */
    public long startTime;
    /**
     * Shared with PageChangeListener, which reads and moves the pager through its activity
     * reference.
     */
    public CustomViewPager viewPager;
    /**
     * Reused by PageChangeListener on every scroll callback to blend the colors of the two
     * neighbouring pages by scroll offset.
     */
    public ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Static so StartPagerAdapter.getCount can read it without an activity. onCreate overwrites
     * the default with 7 or 6 before the adapter is attached, so the adapter sees the
     * device-specific count.
     */
    public static int pageCount = 5;
    /**
     * When true, onCreate uses seven pages and seven colors, and StartPageFragment adds a
     * root-check page at section 3.
     */
    public static boolean isExtendedDevice = false;
    /**
     * When true, StartPageFragment shows the combined autostart-and-battery page at section 2, and
     * onPageSelected requires both autostart_flag and battery_flag to pass page 3.
     */
    public static boolean needsAutostartSetup = false;
    /**
     * Set by RootCheckTask when its check succeeds.
     */
    public static boolean rootGranted = false;

    /**
     * Checks root off the main thread and shows the outcome on the root page. It holds the
     * activity weakly so a pending task does not keep a finished activity alive.
     */
    public static final class RootCheckTask extends AsyncTask<Void, String, Boolean> {
        private final WeakReference<Activity> activityRef;

        public RootCheckTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return RootUtils.hasRootAccess();
        }

        @Override
        public void onPreExecute() {
            Activity activity = activityRef.get();
            CustomViewPager vp = activity.findViewById(R.id.viewPager);
            vp.setSwipeLocked(Boolean.TRUE);
            Button rootButton = activity.findViewById(R.id.root_button);
            rootButton.setEnabled(false);
        }

        @Override
        public void onPostExecute(Boolean rootCheck) {
            try {
                Activity activity = activityRef.get();
                PrefUtils.putBoolean("pref_root", rootCheck);
                TextView rootText = activity.findViewById(R.id.root_access);
                TextView rootTitle = activity.findViewById(R.id.root_access_title);
                ImageView rootImage = activity.findViewById(R.id.root_image);
                Button rootButton = activity.findViewById(R.id.root_button);
                CustomViewPager vp = activity.findViewById(R.id.viewPager);
                vp.setSwipeLocked(Boolean.FALSE);
                if (rootCheck) {
                    // Clears the body text so only the granted title remains.
                    rootText.setText(null);
                    rootTitle.setText(R.string.root_granted);
                    rootImage.setImageResource(R.drawable.ic_success);
                    rootButton.setVisibility(View.INVISIBLE);
                    StartActivity.setRootGranted(true);
                }
                if (!rootCheck) {
                    rootTitle.setText(R.string.root_denied);
                    rootText.setText(R.string.root_denied_msg);
                    rootButton.setEnabled(true);
                    rootImage.setImageResource(R.drawable.ic_denied);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * First battery-page button on the extended path. It records autostart_flag before trying to
     * open the web page, so the flag is set even when the launch throws because no app can handle
     * it.
     */
    public static final class AutostartSettingsClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AutostartSettingsClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("autostart_flag", true);
            try {
                showDontKillMyApp(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Autostart button on the combined extended-and-autostart path. It records autostart_flag,
     * then opens the vendor autostart screen, which shows its own toast when the screen is
     * unavailable.
     */
    public static final class MiuiAutostartClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public MiuiAutostartClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("autostart_flag", true);
            try {
                showAutostartPermissions(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same behavior as MiuiAutostartClickListener; used on the autostart-only path.
     */
    public static final class MiuiAutostartFlagClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public MiuiAutostartFlagClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("autostart_flag", true);
            try {
                showAutostartPermissions(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same behavior as AutostartSettingsClickListener; used on the plain path.
     */
    public static final class AutostartSettingsFlagClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AutostartSettingsFlagClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("autostart_flag", true);
            try {
                showDontKillMyApp(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets battery_flag and asks for the battery-optimization exemption. On the plain path it is
     * attached only on API 23 and up, which are also the only levels where openBatteryExemption
     * does anything.
     */
    public static final class BatteryExemptionClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public BatteryExemptionClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("battery_flag", true);
            try {
                showBatteryExemption(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets battery_flag and opens the vendor list of battery-restricted apps. Together with the
     * autostart button, this is what opens the page-3 gate on autostart devices.
     */
    public static final class MiuiBatteryClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public MiuiBatteryClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("battery_flag", true);
            try {
                showBatteryPermissions(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same behavior as BatteryExemptionClickListener; attached on the extended-only path.
     */
    public static final class BatterySettingsClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public BatterySettingsClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("battery_flag", true);
            try {
                showBatteryExemption(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same behavior as MiuiBatteryClickListener; used on the autostart-only path.
     */
    public static final class MiuiBatteryFlagClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public MiuiBatteryFlagClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            PrefUtils.putBoolean("battery_flag", true);
            try {
                showBatteryPermissions(fragment.getContext());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts a new RootCheckTask on the thread pool executor. An AsyncTask instance can run only
     * once, so each click needs a fresh one.
     */
    public static final class RootRetryClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public RootRetryClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                new RootCheckTask(fragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same behavior as RootRetryClickListener; attached on the combined extended-and-autostart
     * path.
     */
    public static final class RootCheckClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public RootCheckClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                new RootCheckTask(fragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the accessibility settings and finishes the walkthrough, because the remaining step
     * happens outside this activity. If opening the settings throws, finish is skipped, the trace
     * is printed and the activity stays open. Used on the autostart-only path.
     */
    public static final class AccessibilitySettingsClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AccessibilitySettingsClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                DeviceUtils.openAccessibilitySettings(fragment.getContext());
                fragment.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same behavior as AccessibilitySettingsClickListener; attached on the combined path.
     */
    public static final class AccessibilityStartClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AccessibilityStartClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                DeviceUtils.openAccessibilitySettings(fragment.getContext());
                fragment.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same behavior as AccessibilitySettingsClickListener; attached on the extended-only path.
     */
    public static final class AccessibilityFinishClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AccessibilityFinishClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                DeviceUtils.openAccessibilitySettings(fragment.getContext());
                fragment.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same behavior as AccessibilitySettingsClickListener; attached on the plain path.
     */
    public static final class AccessibilityRestartClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public AccessibilityRestartClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            try {
                DeviceUtils.openAccessibilitySettings(fragment.getContext());
                fragment.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Just closes the walkthrough; used on the autostart-only path when the service is already
     * enabled.
     */
    public static final class DismissClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public DismissClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            fragment.getActivity().finish();
        }
    }

    /**
     * Same as DismissClickListener; used on the combined path.
     */
    public static final class DismissStartClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public DismissStartClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            fragment.getActivity().finish();
        }
    }

    /**
     * Same as DismissClickListener; used on the extended-only path.
     */
    public static final class FinishStartClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public FinishStartClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            fragment.getActivity().finish();
        }
    }

    /**
     * Same as DismissClickListener; used on the plain path.
     */
    public static final class FinishClickListener implements View.OnClickListener {
        private final StartPageFragment fragment;

        public FinishClickListener(StartPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            fragment.getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Devices matched by either DeviceUtils check get the extra root page, so seven pages; all
        // others get six.
        if (DeviceUtils.isSamsungDevice() || DeviceUtils.isHuaweiDevice()) {
            pageCount = 7;
            isExtendedDevice = true;
        } else {
            pageCount = 6;
        }
        if (DeviceUtils.isMiuiDevice()) {
            needsAutostartSetup = true;
        }

        startTime = System.currentTimeMillis();

        // Index of the last page. PageChangeListener treats reaching it as the end of the
        // walkthrough and scales the fade-out against it.
        final int position = pageCount - 1;
        final View tutorialView = findViewById(R.id.tutorial_container);
        viewPager = findViewById(R.id.viewPager);
        final CircleIndicator circleIndicator = findViewById(R.id.circle_indicator);

        int[] colors;

        // The navigation bar color can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.adbTwo));

        FragmentManager fragmentManager = getSupportFragmentManager();
        StartPagerAdapter adapter = new StartPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);

        // One color per page, so the array length equals pageCount. PageChangeListener reads
        // pageColors[position + 1] only for positions below the last index, which keeps it in
        // bounds. The last entry is the primary color shown on the final page.
        if (isExtendedDevice) {
            colors = new int[]{
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.introOne),
                    ColorUtils.resolveColor(this, R.color.startComplimentaryTwo),
                    ColorUtils.resolveColor(this, R.color.startComplimentaryTwo),
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.colorPrimary)

            };
        } else {
            colors = new int[]{
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.introOne),
                    ColorUtils.resolveColor(this, R.color.startComplimentaryTwo),
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.adbTwo),
                    ColorUtils.resolveColor(this, R.color.colorPrimary)
            };
        }
        // The listener receives the last page index, the page colors and the two views it fades.
        circleIndicator.setOnPageChangeListener(new PageChangeListener(this, position, colors, tutorialView, circleIndicator));
    }

    /**
     * sectionCount here is the index of the last page, not the number of pages; every check below
     * compares page positions against it.
     */
    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        private final StartActivity activity;
        private final int sectionCount;
        private final int[] pageColors;
        private final View tutorialView;
        private final CircleIndicator indicator;

        public PageChangeListener(StartActivity activity, int sectionCount, int[] pageColors, View tutorialView, CircleIndicator indicator) {
            this.activity = activity;
            this.sectionCount = sectionCount;
            this.pageColors = pageColors;
            this.tutorialView = tutorialView;
            this.indicator = indicator;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < sectionCount && position < sectionCount) {
                // Example: on page 1 at offset 0.5, the background is halfway between colors 1 and
                // 2.
                activity.viewPager.setBackgroundColor((Integer) activity.argbEvaluator.evaluate(positionOffset, pageColors[position], pageColors[position + 1]));
            } else {
                // Reached only when position equals the last index, that is, when the final page
                // is fully shown.
                activity.viewPager.setBackgroundColor(ColorUtils.resolveColor(activity, R.color.colorPrimary));
            }
            if (sectionCount != 0) {
                float max;
                // max is always sectionCount times 1000 (6 × 1000 or 5 × 1000), so val below works
                // out to (position + offset) × 1000.
                if (isExtendedDevice()) {
                    max = 6000.0F;
                } else {
                    max = 5000.0F;
                }
                // Fade the tutorial and the indicator out while scrolling towards the last page
                float val = (((float) position) + positionOffset) / ((float) sectionCount);
                val *= max;
                // True only while moving from the second-to-last page toward the last. With seven
                // pages, position 5 and offset 0.25 give val 5250 > 5000, tutorial alpha 6 − 5.25
                // = 0.75, and indicator alpha 0.25. The indicator therefore fades out by the
                // halfway point, and the tutorial by the end. At offset 0, val is exactly 5000 and
                // the else branch keeps both fully opaque.
                if (val > max - 1000.0F) {
                    val = (((float) sectionCount) - (val / 1000.0F));
                    tutorialView.setAlpha(val);
                    val = (float) (((double) val) - 0.5D);
                } else {
                    tutorialView.setAlpha(1.0F);
                    val = 1.0F;
                }
                try {
                    indicator.setAlpha(val);
                } catch (NullPointerException ignored) {
                }
            }
            // Reaching the last page ends the walkthrough immediately, with the exit animation
            // suppressed.
            if (position == sectionCount) {
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        }

        @Override
        public final void onPageSelected(int position) {

            if (needsAutostartSetup()) {
                // On autostart devices both flags are required, and nothing here sets them, so
                // only the page-2 buttons can open the gate.
                if (position == 3 && (!PrefUtils.getBoolean("autostart_flag") || !PrefUtils.getBoolean("battery_flag"))) {
                    activity.viewPager.setCurrentItem(2);
                    Toast.makeText(activity.getApplicationContext(), R.string.battery5, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Elsewhere the gate blocks only once: battery_flag is set right after the toast,
                // so a second swipe to page 3 goes through even if no button was pressed.
                if (position == 3 && !PrefUtils.getBoolean("battery_flag")) {
                    activity.viewPager.setCurrentItem(2);
                    Toast.makeText(activity.getApplicationContext(), R.string.battery4, Toast.LENGTH_SHORT).show();
                    PrefUtils.putBoolean("battery_flag", true);

                }
            }

            // Do not let the last page be reached within the first seconds
            if (position == sectionCount && System.currentTimeMillis() - activity.startTime < 4000) {
                // Example: a swipe to the last page 3 s after onCreate is sent back to the page
                // before it, so a quick run of swipes cannot end the walkthrough.
                activity.viewPager.setCurrentItem(sectionCount - 1);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * One walkthrough page. Its section_number argument and the two static device flags decide its
     * layout and which listeners its buttons get. There are four page tables: combined and
     * extended-only with seven sections, autostart-only and plain with six.
     */
    public static final class StartPageFragment extends Fragment {

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Makes the status bar translucent so the colored pager background shows under it;
            // failures are ignored.
            try {
                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } catch (Exception ignored) {
            }

            // Fallback view, returned for unknown section numbers and when an exception is caught
            // below.
            View rootView = inflater.inflate(R.layout.start_fragment_welcome, container, false);

            int layout;

            try {
                // Throws when the fragment was given no arguments; the catch below then finishes
                // the activity.
                int sectionNumber = this.getArguments().getInt("section_number");
                // The combined case must be tested before either single flag, or a device with
                // both flags would take a six- or seven-page table that does not match pageCount.
                if (isExtendedDevice() && needsAutostartSetup()) {
                    switch (sectionNumber) {
                        case 0:
                            layout = R.layout.start_fragment_welcome;
                            break;
                        case 1:
                            layout = R.layout.start_fragment_limitations;
                            break;
                        case 2:
                            rootView = inflater.inflate(R.layout.start_fragment_miui, container, false);
                            Button autoButton = rootView.findViewById(R.id.autostart_button);
                            autoButton.setOnClickListener(new MiuiAutostartClickListener(this));
                            Button batterySpecial = rootView.findViewById(R.id.batt_button);
                            batterySpecial.setOnClickListener(new MiuiBatteryClickListener(this));
                            return rootView;
                        case 3:
                            rootView = inflater.inflate(R.layout.start_fragment_root, container, false);
                            Button rootButton = rootView.findViewById(R.id.root_button);
                            rootButton.setOnClickListener(new RootCheckClickListener(this));
                            return rootView;
                        case 4:
                            layout = R.layout.start_fragment_privacy;
                            break;
                        case 5:
                            rootView = inflater.inflate(R.layout.start_fragment_accessibility, container, false);
                            Button settingsButton = rootView.findViewById(R.id.settings_button);
                            TextView msg1 = rootView.findViewById(R.id.accessibility_msg1);
                            // If the service is already enabled, the button becomes a start button
                            // that only closes the walkthrough.
                            if (!isAccessibilityServiceEnabled(getContext())) {
                                String s1 = getString(R.string.start_accessibility2) + "\n\n" + getString(R.string.start_accessibility3);
                                // The two-part message is used on tablets and in portrait; a phone
                                // in landscape gets only the second part.
                                msg1.setText(getResources().getBoolean(R.bool.isTablet) || getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? s1 : getString(R.string.start_accessibility3));
                                settingsButton.setOnClickListener(new AccessibilityStartClickListener(this));
                            } else {
                                settingsButton.setText(R.string.start);
                                settingsButton.setOnClickListener(new DismissStartClickListener(this));
                            }
                            return rootView;
                        case 6:
                            layout = R.layout.start_fragment_end;
                            break;
                        default:
                            return rootView;
                    }
                } else if (isExtendedDevice()) {
                    switch (sectionNumber) {
                        case 0:
                            layout = R.layout.start_fragment_welcome;
                            break;
                        case 1:
                            rootView = inflater.inflate(R.layout.start_fragment_limitations, container, false);
                            // Swaps in the alternate screen-off message when the DeviceUtils check
                            // is true.
                            if (DeviceUtils.hasBixby()) {
                                TextView screenOffMsg = rootView.findViewById(R.id.screenoff_msg);
                                screenOffMsg.setText(getString(R.string.screenoff_msg_bixby));
                            }
                            return rootView;
                        case 2:
                            // batt_button gets the listener that sets autostart_flag and opens the
                            // web page, while autostart_button gets the battery-exemption
                            // listener; keep this pairing in mind when editing the layout.
                            rootView = inflater.inflate(R.layout.start_fragment_battery, container, false);
                            Button autoButton = rootView.findViewById(R.id.batt_button);
                            autoButton.setOnClickListener(new AutostartSettingsClickListener(this));
                            Button batterySpecial = rootView.findViewById(R.id.autostart_button);
                            // The exemption request needs API 23, so on older versions the second
                            // button and its text are hidden.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                batterySpecial.setOnClickListener(new BatterySettingsClickListener(this));
                            } else {
                                rootView.findViewById(R.id.batt2_text).setVisibility(View.GONE);
                                batterySpecial.setVisibility(View.GONE);
                            }
                            return rootView;
                        case 3:
                            // Section 3 on both seven-page paths is the root page, so the page-3
                            // gate in onPageSelected guards it there.
                            rootView = inflater.inflate(R.layout.start_fragment_root, container, false);
                            Button rootButton = rootView.findViewById(R.id.root_button);
                            rootButton.setOnClickListener(new RootRetryClickListener(this));
                            return rootView;
                        case 4:
                            layout = R.layout.start_fragment_privacy;
                            break;
                        case 5:
                            rootView = inflater.inflate(R.layout.start_fragment_accessibility, container, false);
                            Button settingsButton = rootView.findViewById(R.id.settings_button);
                            TextView msg1 = rootView.findViewById(R.id.accessibility_msg1);
                            if (!isAccessibilityServiceEnabled(getContext())) {
                                String s1 = getString(R.string.start_accessibility2) + "\n\n" + getString(R.string.start_accessibility3);
                                msg1.setText(getResources().getBoolean(R.bool.isTablet) || getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? s1 : getString(R.string.start_accessibility3));
                                settingsButton.setOnClickListener(new AccessibilityFinishClickListener(this));
                            } else {
                                settingsButton.setText(R.string.start);
                                settingsButton.setOnClickListener(new FinishStartClickListener(this));
                            }
                            return rootView;
                        case 6:
                            layout = R.layout.start_fragment_end;
                            break;
                        default:
                            return rootView;
                    }
                } else if (needsAutostartSetup()) {
                    switch (sectionNumber) {
                        case 0:
                            layout = R.layout.start_fragment_welcome;
                            break;
                        case 1:
                            layout = R.layout.start_fragment_limitations;
                            break;
                        case 2:
                            rootView = inflater.inflate(R.layout.start_fragment_miui, container, false);
                            Button autoButton = rootView.findViewById(R.id.autostart_button);
                            autoButton.setOnClickListener(new MiuiAutostartFlagClickListener(this));
                            Button batterySpecial = rootView.findViewById(R.id.batt_button);
                            batterySpecial.setOnClickListener(new MiuiBatteryFlagClickListener(this));
                            return rootView;
                        case 3:
                            // With no root page, privacy moves up to section 3, so on six-page
                            // paths the page-3 gate guards the privacy page.
                            layout = R.layout.start_fragment_privacy;
                            break;
                        case 4:
                            rootView = inflater.inflate(R.layout.start_fragment_accessibility, container, false);
                            Button settingsButton = rootView.findViewById(R.id.settings_button);
                            TextView msg1 = rootView.findViewById(R.id.accessibility_msg1);
                            if (!isAccessibilityServiceEnabled(getContext())) {
                                String s1 = getString(R.string.start_accessibility2) + "\n\n" + getString(R.string.start_accessibility3);
                                msg1.setText(getResources().getBoolean(R.bool.isTablet) || getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? s1 : getString(R.string.start_accessibility3));
                                settingsButton.setOnClickListener(new AccessibilitySettingsClickListener(this));
                            } else {
                                settingsButton.setText(R.string.start);
                                settingsButton.setOnClickListener(new DismissClickListener(this));
                            }
                            return rootView;
                        case 5:
                            layout = R.layout.start_fragment_end;
                            break;
                        default:
                            return rootView;
                    }
                } else {
                    switch (sectionNumber) {
                        case 0:
                            layout = R.layout.start_fragment_welcome;
                            break;
                        case 1:
                            rootView = inflater.inflate(R.layout.start_fragment_limitations, container, false);
                            if (DeviceUtils.hasBixby()) {
                                TextView screenOffMsg = rootView.findViewById(R.id.screenoff_msg);
                                screenOffMsg.setText(getString(R.string.screenoff_msg_bixby));
                            }
                            return rootView;
                        case 2:
                            rootView = inflater.inflate(R.layout.start_fragment_battery, container, false);
                            Button autoButton = rootView.findViewById(R.id.batt_button);
                            autoButton.setOnClickListener(new AutostartSettingsFlagClickListener(this));
                            Button batterySpecial = rootView.findViewById(R.id.autostart_button);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                batterySpecial.setOnClickListener(new BatteryExemptionClickListener(this));
                            } else {
                                rootView.findViewById(R.id.batt2_text).setVisibility(View.GONE);
                                batterySpecial.setVisibility(View.GONE);
                            }
                            return rootView;
                        case 3:
                            layout = R.layout.start_fragment_privacy;
                            break;
                        case 4:
                            rootView = inflater.inflate(R.layout.start_fragment_accessibility, container, false);
                            Button settingsButton = rootView.findViewById(R.id.settings_button);
                            TextView msg1 = rootView.findViewById(R.id.accessibility_msg1);
                            if (!isAccessibilityServiceEnabled(getContext())) {
                                String s1 = getString(R.string.start_accessibility2) + "\n\n" + getString(R.string.start_accessibility3);
                                msg1.setText(getResources().getBoolean(R.bool.isTablet) || getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? s1 : getString(R.string.start_accessibility3));
                                settingsButton.setOnClickListener(new AccessibilityRestartClickListener(this));
                            } else {
                                settingsButton.setText(R.string.start);
                                settingsButton.setOnClickListener(new FinishClickListener(this));
                            }
                            return rootView;
                        case 5:
                            layout = R.layout.start_fragment_end;
                            break;
                        default:
                            return rootView;
                    }
                }

                // Only sections that chose a plain layout reach this point; every page that wires
                // buttons returns early.
                rootView = inflater.inflate(layout, container, false);
            } catch (Exception e) {
                // Any failure, including missing arguments, is logged and ends the walkthrough,
                // and the fallback view is still returned.
                e.printStackTrace();
                getActivity().finish();
            }

            return rootView;
        }
    }

    /**
     * The page count comes from the static pageCount, so that value must be set before this
     * adapter is attached.
     */
    public static final class StartPagerAdapter extends FragmentPagerAdapter {

        public StartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return getPageCount();
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment frag = null;
            try {
                frag = new StartPageFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("section_number", position);
                frag.setArguments(bundle);
                frag.setRetainInstance(true);
            } catch (IllegalStateException e) {
                try {
                    frag = new StartPageFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("section_number", position);
                    frag.setArguments(bundle);
                    frag.setRetainInstance(true);
                } catch (IllegalStateException e1) {
                    frag = new StartPageFragment();
                }
            }
            return frag;
        }
    }

    /**
     * Opens a public web page about background-app limits in whichever app handles the view
     * intent. If none exists the start throws, and the calling listeners catch it.
     */
    public static void openDontKillMyAppSite(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com")));
    }

    /**
     * Starts a vendor action by name. If no activity matches, the start throws and a not-available
     * toast replaces the hint.
     */
    public static void openBatteryAppList(Context context) {
        try {
            context.startActivity(new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST"));
            Toast.makeText(context, R.string.miui_permissions_battery, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing below API 23. If the app is not yet exempt from battery optimization, it asks
     * DeviceUtils to request the exemption; otherwise it only reports the permission as granted.
     */
    public static void openBatteryExemption(Context CONTEXT) {
        PowerManager pm = (PowerManager) CONTEXT.getSystemService(POWER_SERVICE);
        String packageName = CONTEXT.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName))
                DeviceUtils.requestIgnoreBatteryOptimization(CONTEXT);
            else
                Toast.makeText(CONTEXT, R.string.permission_granted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether this app's HomeButtonService is among the enabled accessibility services.
     * This requires ACCESSIBILITY_ENABLED to be 1 and a case-insensitive match of
     * "package/canonical class name" against one of the colon-separated entries. Example: for an
     * app with package p, the list "x/a.B:p/flar2.homebutton.HomeButtonService" matches on its
     * second entry.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        int accessibilityEnabled = 0;
        final String service = context.getPackageName() + "/" + HomeButtonService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting leaves accessibilityEnabled at 0, so the method returns false.
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null service list counts as no match.
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens a vendor autostart manager by explicit component. If the component is absent, the
     * start throws and a not-available toast replaces the hint.
     */
    public static void openMiuiAutostartActivity(Context context) {
        try {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            context.startActivity(intent);
            Toast.makeText(context, R.string.miui_permissions_autostart, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Read by StartPagerAdapter.getCount.
     */
    public static int getPageCount() {
        return pageCount;
    }

    public static boolean isExtendedDevice() {
        return isExtendedDevice;
    }

    public static boolean needsAutostartSetup() {
        return needsAutostartSetup;
    }

    public static void setRootGranted(boolean rootgranted) {
        rootGranted = rootgranted;
    }

    /**
     * The show helpers forward to the matching open methods; the click listeners call them and
     * catch whatever they throw.
     */
    public static void showAutostartPermissions(Context context) {
        StartActivity.openMiuiAutostartActivity(context);
    }

    public static void showBatteryExemption(Context context) {
        StartActivity.openBatteryExemption(context);
    }

    public static void showBatteryPermissions(Context context) {
        StartActivity.openBatteryAppList(context);
    }

    public static void showDontKillMyApp(Context context) {
        StartActivity.openDontKillMyAppSite(context);
    }

}
