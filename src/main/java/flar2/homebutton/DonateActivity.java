/*
 * Shows four donation cards with their prices and wires each card to billingHelper.a with the
 * product id "coffee", "beer", "lunch" or "dinner". onCreate builds the static billingHelper on a
 * background thread; the callback b() sets billingReady and starts PriceFetchTask, which reads the
 * four prices off the UI thread and writes them into the price views. Card taps reach
 * billingHelper only once billingReady is true and show the billing_not_init toast until then.
 * onActivityResult offers results to billingHelper first, and onDestroy calls its c() and clears
 * the static reference.
 */
package flar2.homebutton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.c;
import com.a.a.a.a.i;

import app.BaseActivity;
import app.RootUtils;

import java.lang.ref.WeakReference;

public class DonateActivity extends BaseActivity implements c.b {

    private boolean billingReady = false;
    /**
     * Static so PriceFetchTask can read it; it is assigned on a worker thread in onCreate and set
     * to null in onDestroy.
     */
    private static c billingHelper;
    /**
     * Kept so onPause can cancel a price fetch that is still running.
     */
    private static AsyncTask priceTask;
    String extraText1 = "";
    String extraText2 = "";
    String extraText3 = "";
    String extraText4 = "";

    // XORs the Base64-decoded input with the key bytes, leaving out the key's last byte
    public static String xorBase64Decode(String input, String key) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);

        int dataLength = decodedBytes.length;
        byte[] keyBytes = key.getBytes();
        // With a 4-byte key, keyLength is 3 and data byte 5 uses keyBytes[5 % 3] = keyBytes[2], so
        // the key repeats over indices 0 to 2.
        int keyLength = keyBytes.length - 1;

        byte[] xorDecryptedBytes = new byte[dataLength];
        String output;

        for (int index = 0; index < dataLength; index++) {
            xorDecryptedBytes[index] = (byte) (decodedBytes[index] ^ keyBytes[index % keyLength]);
        }
        // The bytes are turned into text with the platform default charset.
        output = new String(xorDecryptedBytes);

        return output;

    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void a(int errorCode, Throwable error) {
    }

    /**
     * Calls billingHelper.c with the product id, then shows the thanks toast whatever c returns.
     */
    @Override
    public void a(String productId, i details) {

        Boolean success = false;
        success = billingHelper.c(productId);

        showToast(getString(R.string.donate_thanks) + "");

    }

    /**
     * Marks billing as usable and starts the price fetch; if that throws a NullPointerException
     * the flag is reset, so card taps keep showing the not-ready toast.
     */
    @Override
    public void b() {

        billingReady = true;
        try {
            priceTask = new PriceFetchTask(this).execute();
        } catch (NullPointerException e){
            billingReady = false;
        }

    }

    @Override
    public void d_() {

    }

    /**
     * Results go to the super implementation only when billingHelper.a returns false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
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
        if (RootUtils.fadeOnCreate) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            RootUtils.fadeOnCreate = false;
        }
        RootUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        // billingHelper is built off the main thread, so the card clicks check billingReady, which
        // only b() sets, rather than the helper itself.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingHelper = new c(DonateActivity.this, xorBase64Decode("", ""), DonateActivity.this);
            }
        });

        // The four cards differ only in the product id they pass.
        View coffeeButton = (View) findViewById(R.id.coffee_card);
        coffeeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                } else {
                    billingHelper.a(DonateActivity.this, "coffee");
                }

            }
        });

        View beerButton = (View) findViewById(R.id.beer_card);
        beerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                } else {
                    billingHelper.a(DonateActivity.this, "beer");
                }

            }
        });

        View lunchButton = (View) findViewById(R.id.lunch_card);
        lunchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                } else {
                    billingHelper.a(DonateActivity.this, "lunch");
                }

            }
        });

        View dinnerButton = (View) findViewById(R.id.dinner_card);
        dinnerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!billingReady) {
                    showToast(getString(R.string.billing_not_init));
                } else {
                    billingHelper.a(DonateActivity.this, "dinner");
                }

            }
        });

    }

    @Override
    public void onDestroy() {
        // c() is called only when a helper exists, and before the static reference is cleared.
        if (billingHelper != null) billingHelper.c();
        billingHelper = null;
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) may interrupt the background fetch, and a cancelled AsyncTask skips
        // onPostExecute, so no prices are written after pausing.
        if (priceTask != null) priceTask.cancel(true);
    }

    /**
     * Fetches the four prices in the background and shows them; it is static and holds the
     * activity only through a WeakReference, so a pending task does not keep the activity alive.
     */
    private static class PriceFetchTask extends AsyncTask<Void, Void, String[]> {

        private final WeakReference<Activity> activityRef;

        PriceFetchTask(Activity c) {
            activityRef = new WeakReference<>(c);
        }

        @Override
        protected String[] doInBackground(Void... inputs) {
            return fetchPrices(inputs);
        }

        protected void onPostExecute(String[] prices) {
            showPrices(prices);
        }

        /**
         * Indexes 0 to 3 map to coffee, beer, lunch and dinner; a null array shows the
         * billing_not_init toast instead.
         */
        protected void showPrices(String[] prices) {
            Activity activity = activityRef.get();
            if (prices != null) {
                ((TextView) activity.findViewById(R.id.price_coffee)).setText(prices[0]);
                ((TextView) activity.findViewById(R.id.price_beer)).setText(prices[1]);
                ((TextView) activity.findViewById(R.id.price_lunch)).setText(prices[2]);
                ((TextView) activity.findViewById(R.id.price_dinner)).setText(prices[3]);
            } else {
                Toast.makeText(activity, activity.getString(R.string.billing_not_init), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reads the o field of billingHelper.d for each product id in card order; any
         * NullPointerException, such as billingHelper being null, yields null rather than a partly
         * filled array.
         */
        protected String[] fetchPrices(Void... inputs) {
            String[] prices = new String[4];
            try {
                prices[0] = billingHelper.d("coffee").o;
                prices[1] = billingHelper.d("beer").o;
                prices[2] = billingHelper.d("lunch").o;
                prices[3] = billingHelper.d("dinner").o;
                return prices;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }

}
