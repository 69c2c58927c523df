/*
 * Shows a scrolling list of languages, each with the credited translator names and a flag, and
 * offers a dialog that invites users to volunteer as translators. onCreate sets the transition and
 * theme before calling super, sets up the toolbar, fills the translators field through
 * loadTranslators, and hands that same list to a TranslatorAdapter that binds each entry into one
 * translator_card row. The options menu sends the help item to showTranslationDialog and the Up
 * button to the parent activity. loadTranslators must run before the adapter is built, because the
 * adapter keeps the list reference and reads its size and entries on every bind.
 */
package flar2.homebutton;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.BaseActivity;
import flar2.homebutton.utils.SettingsStore;
import app.RootUtils;

import java.util.ArrayList;
import java.util.List;

public class TranslateActivity extends BaseActivity {

    /**
     * Created in onCreate. showTranslationDialog reads it, and that dialog is only reachable from
     * the menu, which appears after onCreate has run.
     */
    SettingsStore prefs;
    /**
     * Filled once by loadTranslators and shared by reference with the adapter. The order of the
     * add calls is the order of the rows on screen.
     */
    private List<TranslatorEntry> translators;

    /**
     * Picks the dialog theme. Below Lollipop the plain dialog style is always used. Otherwise
     * pref_contrast takes priority over the colour; pref_color 4, 5 and 6 map to aqua, orange and
     * pink, and any other value gets the default rounded style. For example, contrast false with
     * pref_color 5 gives dialog_round_orange.
     */
    private void showTranslationDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        }
        else {
            if (prefs.getBoolean("pref_contrast")) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_contrast);
            } else if (prefs.getInt("pref_color") == 4) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_aqua);
            } else if (prefs.getInt("pref_color") == 5) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_orange);
            } else if (prefs.getInt("pref_color") == 6) {
                builder = new AlertDialog.Builder(this, R.style.dialog_round_pink);
            } else {
                builder = new AlertDialog.Builder(this, R.style.dialog_round);
            }
        }
        // The negative button has an empty listener because an AlertDialog button dismisses the
        // dialog by itself. Only the positive button does any work.
        builder
                .setTitle(getString(R.string.translation))
                .setIcon(R.drawable.ic_translate)
                .setMessage("If you would like to see Button Mapper in your language, and are able to translate, please volunteer below")
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Volunteer", new DialogInterface.OnClickListener() {
                    // Sends an ACTION_VIEW intent for the volunteer project link, which is handled
                    // by whichever installed app opens web links.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://translations.example/collaboration/project/000000"));
                        startActivity(intent);
                    }
                });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // By default the screen slides in from the right. When RootUtils.fadeOnCreate is set, the
        // second call replaces that with a fade and clears the flag, so only this one launch
        // fades.
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }

        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and the toolbar pick it up.
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);

        prefs = new SettingsStore(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Turns on the Up arrow. Below Lollipop the arrow drawable is tinted white with an
        // SRC_ATOP colour filter, and the result is set as the indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable back = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            back.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(back);
        }

        RecyclerView translatorRecycler = findViewById(R.id.translation_recyclerview);
        // The list never changes after it is created, so a fixed size lets the RecyclerView skip
        // relayout of itself when adapter content changes.
        translatorRecycler.setHasFixedSize(true);
        translatorRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Must come before the adapter is constructed; otherwise the translators field would still
        // be null when it is passed to the adapter.
        loadTranslators();

        TranslatorAdapter adapter = new TranslatorAdapter(translators);
        translatorRecycler.setAdapter(adapter);

    }

    /**
     * Replaces the field with a new list on each call. Every entry pairs a language label, one
     * credited-names string (several names are joined with commas in a single string), and a flag
     * drawable id. Labels come from string resources, so they follow the device language, except
     * the first entry, which uses a literal label.
     */
    private void loadTranslators() {

        translators = new ArrayList<>();

        translators.add(new TranslatorEntry("Translation Editor", "Pat Sample", R.drawable.canada));
        translators.add(new TranslatorEntry(getString(R.string.russian), "Alex Rowan", R.drawable.russia));
        translators.add(new TranslatorEntry(getString(R.string.slovak), "Jordan Vale", R.drawable.slovakia));
        translators.add(new TranslatorEntry(getString(R.string.turkish), "Casey Brook", R.drawable.turkey));
        translators.add(new TranslatorEntry(getString(R.string.chinese_simplified), "Morgan Lake", R.drawable.china));
        translators.add(new TranslatorEntry(getString(R.string.norwegian), "Taylor Reed", R.drawable.norway));
        translators.add(new TranslatorEntry(getString(R.string.polish), "Robin Hale", R.drawable.poland));
        translators.add(new TranslatorEntry(getString(R.string.czech), "Drew Marsh", R.drawable.czech));
        translators.add(new TranslatorEntry(getString(R.string.vietnamese), "bluekite7", R.drawable.vietnam));
        translators.add(new TranslatorEntry(getString(R.string.german), "Sol", R.drawable.germany));
        translators.add(new TranslatorEntry(getString(R.string.spanish), "redmaple21, quietfox8, northwind3", R.drawable.spain));
        translators.add(new TranslatorEntry(getString(R.string.italian), "silverleaf, pine-it", R.drawable.italy));
        translators.add(new TranslatorEntry(getString(R.string.japanese), "K.sample", R.drawable.japan));
        translators.add(new TranslatorEntry(getString(R.string.hungarian), "Lee Garner", R.drawable.hungary));
        translators.add(new TranslatorEntry(getString(R.string.portuguese_brazil), "greenbird44, StoneHill", R.drawable.brazil));
        translators.add(new TranslatorEntry(getString(R.string.urdu), "sunnyday", R.drawable.pakistan));
        translators.add(new TranslatorEntry(getString(R.string.french), "LMN12, oakriver55, pebble", R.drawable.france));
        translators.add(new TranslatorEntry(getString(R.string.dutch), "ZQX", R.drawable.netherlands));
        translators.add(new TranslatorEntry(getString(R.string.arabic), "SandDune-Falcon", R.drawable.arabic));
        translators.add(new TranslatorEntry(getString(R.string.greek), "waveradio", R.drawable.greece));
        translators.add(new TranslatorEntry(getString(R.string.romanian), "mountain.path", R.drawable.romania));
        translators.add(new TranslatorEntry(getString(R.string.korean), "riverstone", R.drawable.korea));
        translators.add(new TranslatorEntry(getString(R.string.indonesian), "cloudwalker77, tealgrove", R.drawable.indonesia));

    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_translate, menu);
        return true;
    }

    /**
     * The help item opens the volunteer dialog, and the home id navigates up through NavUtils to
     * the declared parent activity. An IllegalArgumentException thrown in either branch is caught,
     * and the superclass handles the item instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_help_translate:
                    showTranslationDialog();
                    return true;
                case android.R.id.home:
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (IllegalArgumentException e) {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plain holder for one row's label, names and flag id. It is a non-static inner class, so each
     * instance keeps a reference to the activity.
     */
    class TranslatorEntry {
        String name;
        String translator;
        int flagResId;

        TranslatorEntry(String name, String translator, int flagResId) {
            this.name = name;
            this.translator = translator;
            this.flagResId = flagResId;
        }
    }

    /**
     * Serves the shared list to the RecyclerView, one row per entry, in list order.
     */
    private class TranslatorAdapter extends RecyclerView.Adapter<TranslateActivity.TranslatorAdapter.TranslatorViewHolder> {
        List<TranslatorEntry> translators;

        TranslatorAdapter(List<TranslatorEntry> translators) {
            this.translators = translators;
        }

        @Override
        public TranslatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches each row itself; the parent
            // is passed only so that the card's layout params are resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.translator_card, parent, false);
            return new TranslatorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TranslatorViewHolder holder, int position) {
            // All three fields are read from the same entry at this position, so a row's label,
            // names and flag always match.
            holder.language.setText(translators.get(position).name);
            holder.translator.setText(translators.get(position).translator);
            holder.flagImage.setImageResource(translators.get(position).flagResId);
        }

        @Override
        public int getItemCount() {
            // The size of the shared list sets how many positions get bound: 23, from the adds in
            // loadTranslators.
            return translators.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so that onBindViewHolder only
         * sets their content when rows are recycled.
         */
        class TranslatorViewHolder extends RecyclerView.ViewHolder {
            LinearLayout card;
            TextView language;
            TextView translator;
            ImageView flagImage;

            TranslatorViewHolder(View itemView) {
                super(itemView);
                card = (LinearLayout) itemView.findViewById(R.id.translator_card);
                language = (TextView) itemView.findViewById(R.id.language);
                translator = (TextView) itemView.findViewById(R.id.translator);
                flagImage = (ImageView) itemView.findViewById(R.id.language_flag);
            }

        }
    }

}
