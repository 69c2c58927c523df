/*
 * Shows a screen with three purchase cards and their prices. onCreate sets the transitions and
 * theme, creates billingProcessor on a background thread, and wires each card to pass a product id
 * from string resources to it. Each card does this only once billingReady is true. When callback
 * b() runs, it sets billingReady and starts PriceLoader, which reads the three prices off the UI
 * thread and then shows them. Callback a(String, i) sends a restart broadcast and closes the
 * screen. The static billingProcessor and priceTask are shared with PriceLoader; onDestroy
 * releases the processor, and onPause cancels price loading.
 */
package flar2.homebutton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.c;
import com.a.a.a.a.i;

import app.BaseActivity;
import app.RootUtils;

import java.lang.ref.WeakReference;

public class ProActivity extends BaseActivity implements c.b {

    /**
     * Static so the static nested PriceLoader can reach it; it is assigned on a worker thread in
     * onCreate and nulled in onDestroy, so it can be null when read.
     */
    private static c billingProcessor;
    private static AsyncTask priceTask;
    /**
     * Guards the purchase clicks; only b() sets it true, and it falls back to false if starting
     * the price task throws.
     */
    private boolean billingReady = false;

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void d_() {

    }

    /**
     * Sends the local "homebutton.intent.action.RESTART" broadcast and then finishes this
     * activity.
     */
    @Override
    public void a(String s, i transactionDetails) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("homebutton.intent.action.RESTART"));
        finish();
    }

    @Override
    public void a(int i, Throwable error) {

    }

    /**
     * The flag is set before the price task starts; a NullPointerException while creating or
     * running the task turns purchases off again.
     */
    @Override
    public void b () {

        billingReady = true;

        try {  // Load prices
            priceTask = new PriceLoader(this).execute();
        } catch (NullPointerException e) {
            billingReady = false;
        }

    }

    /**
     * billingProcessor gets the result first, and the default handling runs when it returns false;
     * if the processor is null, the NullPointerException is caught and the path ends in the
     * default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (!billingProcessor.a(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (NullPointerException e) {
            try {
                if (!billingProcessor.a(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } catch (NullPointerException e2) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_in_left);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        // When RootUtils.fadeOnCreate is set, a fade pair replaces the slide transition, and the
        // flag is cleared so only this one launch fades.
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in,
                    R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }

        // The theme goes on before super.onCreate and setContentView, so the layout inflates with
        // it.
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Below API 21 the back arrow is tinted white by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable upArrow = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(androidx.core.content.ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        // Setup billing
        AsyncTask.execute(new Runnable() { // Use asynctask to initialize billing to prevent blocking of UI thread
            @Override
            public void run() {
                // Built off the UI thread, so billingProcessor stays null until this runs; the
                // billingReady check turns away early clicks.
                billingProcessor = new c(ProActivity.this, null, ProActivity.this);

            }
        });


        // Set on click listeners to purchase
        findViewById(R.id.bm_pro_1_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                    return;
                }
                billingProcessor.a(ProActivity.this, ProActivity.this.getString(R.string.bm_pro));
            }
        });

        findViewById(R.id.bm_pro_2_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                    return;
                }

                billingProcessor.a(ProActivity.this, ProActivity.this.getString(R.string.bm_pro_2));

            }
        });

        findViewById(R.id.bm_pro_3_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                    return;
                }
                billingProcessor.a(ProActivity.this, ProActivity.this.getString(R.string.bm_pro_3));

            }
        });
    }


    @Override
    public void onDestroy() {
        // The static field is nulled after release so the next onCreate creates a fresh processor.
        if (billingProcessor != null)
            billingProcessor.c();
        billingProcessor = null;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // priceTask keeps its last value after the task finishes, and AsyncTask ignores cancel on
        // a finished task.
        if (priceTask != null) { // Cancel loading prices if activity paused before finished
            int i = 1 << 1;
            priceTask.cancel(true);
        }
    }

    /**
     * Static, with a WeakReference to the activity, so the running task does not hold the activity
     * alive.
     */
    private static class PriceLoader extends AsyncTask<Void, Void, String[]> {

        private final WeakReference<Activity> activityRef;

        PriceLoader(Activity context) {
            activityRef = new WeakReference<>(context);
        }


        /**
         * Called from onPostExecute on the UI thread; array slots 0 to 2 fill price_1 to price_3
         * in order, and null shows the billing_not_init toast.
         */
        protected void showPrices(String[] prices) {  // Show prices
            Activity activity = activityRef.get();

            if (prices != null) {
                // Set prices on UI
                ((TextView) activity.findViewById(R.id.price_1)).setText(prices[0]);
                ((TextView) activity.findViewById(R.id.price_2)).setText(prices[1]);
                ((TextView) activity.findViewById(R.id.price_3)).setText(prices[2]);
            } else {// Toast error
                Toast.makeText(activity, activity.getString(R.string.billing_not_init), Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Runs in doInBackground; reads field o of billingProcessor.d for each product id in card
         * order. Any NullPointerException, such as from a null processor, gives null, so
         * showPrices shows the error toast.
         */
        protected String[] loadPrices(Void... args) { // Get prices from the billing processor

            // Return prices
            try {
                String[] s = new String[3];
                Activity activity = activityRef.get();

                s[0] = billingProcessor.d(activity.getString(R.string.bm_pro)).o;
                s[1] = billingProcessor.d(activity.getString(R.string.bm_pro_2)).o;
                s[2] = billingProcessor.d(activity.getString(R.string.bm_pro_3)).o;

                return s;

            } catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        protected String[] doInBackground(final Void... unused) {
            return loadPrices(unused);
        }

        @Override
        protected void onPostExecute(final String[] result) {
            showPrices(result);
        }
    }

}
