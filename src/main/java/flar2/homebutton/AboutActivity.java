/*
 * Shows the About screen, a toolbar activity hosting a preference list whose entries open store
 * pages, a translation screen, and two themed dialogs for licences and terms. AboutFragment
 * inflates the entries from XML and wires click listeners that call back into the activity through
 * the static openLicenses and openTerms helpers. DeviceUtils.isRestrictedBuild is read both in the
 * fragment and in the licences dialog; when it is true, the store, social, translate, privacy and
 * rate entries are removed and the licence texts get no links. Both dialogs pick their style from
 * the same chain of SDK level, contrast and colour preferences.
 */
package flar2.homebutton;

import app.BaseActivity;
import app.ColorUtils;
import app.DeviceUtils;
import app.PrefUtils;
import app.RootUtils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends BaseActivity {
    /**
     * Static bridge used by the fragment's licences entry; the caller must pass the hosting
     * AboutActivity.
     */
    public static void openLicenses(AboutActivity activity) {
        activity.showLicensesDialog();
    }

    /**
     * Static bridge for the fragment's terms entry, mirroring openLicenses.
     */
    public static void openTerms(AboutActivity activity) {
        activity.showTermsDialog();
    }

    public final void showLicensesDialog() {
        AlertDialog.Builder builder;
        View aboutTitle = getLayoutInflater().inflate(R.layout.opensourcelicenses, null);
        // Read once per dialog; when true, the licence texts below stay plain, without clickable
        // links.
        final boolean hideMoreApps = DeviceUtils.isRestrictedBuild(this);
        // Below API 21 the plain dialog style is used whatever the preferences say; otherwise
        // pref_contrast wins over pref_color, colour values 4, 5 and 6 pick aqua, orange and pink,
        // and any other value falls back to dialog_round. For example, contrast off and pref_color
        // 5 gives dialog_round_orange.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else if (PrefUtils.getBoolean("pref_contrast")) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        } else if (PrefUtils.getInt("pref_color") == 4) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        } else if (PrefUtils.getInt("pref_color") == 5) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        } else if (PrefUtils.getInt("pref_color") == 6) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        } else {
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        }
        builder.setView(aboutTitle);
        builder.setTitle(getString(R.string.licenses));
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after
        // their click.
        builder.setPositiveButton(getString(R.string.okay), null);

        if (!hideMoreApps) {
            // Mask 15 is Linkify.ALL, so web, email, phone and map text in each licence view
            // becomes tappable; each of the five views is gated on the same flag.
            Linkify.addLinks((TextView) aboutTitle.findViewById(R.id.opensource_tv2), 15);
        }
        if (!hideMoreApps) {
            Linkify.addLinks((TextView) aboutTitle.findViewById(R.id.opensource_tv3), 15);
        }
        if (!hideMoreApps) {
            Linkify.addLinks((TextView) aboutTitle.findViewById(R.id.opensource_tv5), 15);
        }
        if (!hideMoreApps) {
            Linkify.addLinks((TextView) aboutTitle.findViewById(R.id.opensource_tv100), 15);
        }
        if (!hideMoreApps) {
            Linkify.addLinks((TextView) aboutTitle.findViewById(R.id.opensource_tv26), 15);
        }
        Dialog openSourceDialog = builder.create();
        openSourceDialog.show();
    }

    public final void showTermsDialog() {
        AlertDialog.Builder builder;
        View aboutTitle = getLayoutInflater().inflate(R.layout.terms, null);
        // Same style ladder as showLicensesDialog; a change to one should be made to both so the
        // two dialogs keep matching.
        if (Build.VERSION.SDK_INT < 21) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else if (PrefUtils.getBoolean("pref_contrast")) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
        } else if (PrefUtils.getInt("pref_color") == 4) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
        } else if (PrefUtils.getInt("pref_color") == 5) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
        } else if (PrefUtils.getInt("pref_color") == 6) {
            builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
        } else {
            builder = new AlertDialog.Builder(this, R.style.dialog_round);
        }
        builder.setView(aboutTitle);
        builder.setTitle(getString(R.string.terms_of_use));
        builder.setPositiveButton(getString(R.string.okay), null);

        Dialog aboutDialog = builder.create();
        aboutDialog.show();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this exit animation replaces the default one for the finish; 0 means
        // no enter animation for the screen revealed.
        overridePendingTransition(0, R.anim.slide_in_left);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The slide is requested first, so a fade requested after it is the one that plays.
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            // One-shot flag, cleared here so that only the next About screen created fades and
            // later ones slide again.
            RootUtils.fadeOnCreate = false;
        }
        // Runs before super.onCreate and setContentView, so whatever it applies to the activity is
        // in place before the layout is inflated.
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Non-null here because the toolbar was installed as the action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Below API 21 the back arrow is recoloured by hand: an SRC_ATOP colour filter paints the
        // colour over the arrow's opaque pixels, and the result replaces the default up indicator.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable mDrawable = ColorUtils.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            mDrawable.setColorFilter(ColorUtils.getColor(this, 17170443), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(mDrawable);
        }
    }

    /**
     * Preference list for the About screen; all entry removal and click wiring happens in
     * onCreate.
     */
    public static class AboutFragment extends PreferenceFragment {
        /**
         * Result of DeviceUtils.isRestrictedBuild, set in onCreate before any entry is wired; true
         * hides the store, social, translate, privacy and rate entries.
         */
        public boolean hideMoreApps;

        /**
         * Opens a store page through a market: VIEW intent. Any exception, such as
         * ActivityNotFoundException when nothing handles that scheme, is ignored, and true tells
         * the framework the click was handled. The other open helpers below follow the same
         * pattern with a different package id.
         */
        public static boolean openAppDashboard(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=examplevendor.appdashboard")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public static boolean openDevCheck(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=examplevendor.devcheck")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public static boolean openExKernelManager(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=examplevendor.exkernelmanager")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public static boolean openHbmWidget(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=examplevendor.hbmwidget")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public static boolean openEdgeBlock(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=examplevendor.edgeblock")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public static boolean openVolumeSkip(AboutActivity activity, Preference pref) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.examplevendor.volumeskip")));
            } catch (Exception ignored) {
            }
            return true;
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final AboutActivity activity = (AboutActivity) getActivity();
            // Must come before any findPreference call, since every entry looked up below comes
            // from this XML.
            addPreferencesFromResource(R.xml.about);

            PreferenceGroup info;
            Preference rate;

            hideMoreApps = DeviceUtils.isRestrictedBuild(getActivity());
            if (hideMoreApps) {
                PreferenceScreen screen = (PreferenceScreen) findPreference("about_screen");
                // Removing the whole categories means none of their click listeners are attached
                // on restricted builds.
                screen.removePreference((PreferenceCategory) findPreference("more_apps"));
                screen.removePreference((PreferenceCategory) findPreference("social_media"));
            } else {
                findPreference("appdash").setOnPreferenceClickListener(p -> openAppDashboard(activity, p));

                findPreference("devcheck").setOnPreferenceClickListener(p -> openDevCheck(activity, p));

                Preference manager = findPreference("exkernelmanager");
                Preference hbm = findPreference("hbm");

                // The kernel manager and HBM entries keep their listeners only when pref_root is
                // true; otherwise they are removed from more_apps.
                if (PrefUtils.getBoolean("pref_root")) {
                    manager.setOnPreferenceClickListener(p -> openExKernelManager(activity, p));

                    hbm.setOnPreferenceClickListener(p -> openHbmWidget(activity, p));
                } else {
                    // Any exception here, such as one from a null lookup, is swallowed, and an
                    // entry not yet removed stays in the list without a click listener.
                    try {
                        ((PreferenceCategory) findPreference("more_apps")).removePreference(manager);
                        ((PreferenceCategory) findPreference("more_apps")).removePreference(hbm);
                    }catch (Exception ex){}
                }

                findPreference("edgeblock").setOnPreferenceClickListener(p -> openEdgeBlock(activity, p));

                findPreference("nexttrack").setOnPreferenceClickListener(p -> openVolumeSkip(activity, p));
            }

            info = (PreferenceCategory) findPreference("info");
            findPreference("openSourceLicenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p)  {
                    AboutActivity.openLicenses(activity);
                    return true;
                }
            });

            Preference translate = findPreference("translate");

            Preference terms = findPreference("terms");

            if (hideMoreApps) {
                info.removePreference(translate);
            } else {
                translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        // The intent uses the activity captured at the start of onCreate as its
                        // context.
                        Intent tintent = new Intent(activity, TranslateActivity.class);
                        AboutFragment.this.startActivity(tintent);
                        return true;
                    }
                });
            }

            terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    AboutActivity.openTerms(activity);
                    return true;
                }
            });

            Preference privacy = findPreference("privacy");
            rate = findPreference("rate");


            // On restricted builds, privacy and rate are also removed from info; a
            // NullPointerException raised here is ignored so the rest of the screen still loads.
            try {
                if (hideMoreApps) {
                    info.removePreference(privacy);
                    info.removePreference(rate);
                }
            }catch(NullPointerException e){
            }
        }

    }
}
