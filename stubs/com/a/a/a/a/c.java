/*
 * Stand-in for the billing library (an outside service, the store's in-app billing, that is not
 * rebuilt here). It has only the members ProActivity and DonateActivity call. It is ready at once,
 * lists prices for the app's known product ids, and never reports a purchase: a purchase request
 * ends in the error callback, so the app stays unpaid. Only tests set testPaid.
 */
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import flar2.homebutton.R;

import java.util.HashMap;
import java.util.Map;

public class c {

    /** The listener the app implements. */
    public interface b {
        /** A purchase went through. */
        void a(String productId, i details);

        /** A billing error. */
        void a(int errorCode, Throwable error);

        /** Billing is ready. */
        void b();

        /** The purchase history was restored. */
        void d_();
    }

    /** Listing details of a product; o is its price text. */
    public static class Details {
        public String o;
    }

    /** Set only by test code, to see a purchase reach the app; the app never sets it. */
    public static boolean testPaid = false;

    private final b listener;
    private final Map<String, String> prices = new HashMap<>();

    public c(Context context, String key, final b listener) {
        this.listener = listener;
        prices.put(context.getString(R.string.bm_pro), "$1.99");
        prices.put(context.getString(R.string.bm_pro_2), "$2.99");
        prices.put(context.getString(R.string.bm_pro_3), "$4.99");
        prices.put("coffee", "$0.99");
        prices.put("beer", "$2.99");
        prices.put("lunch", "$4.99");
        prices.put("dinner", "$9.99");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
    }

    /** Purchase: there is no store here, so it ends in the error callback. */
    public boolean a(Activity activity, String productId) {
        if (testPaid) {
            listener.a(productId, new i());
            return true;
        }
        Toast.makeText(activity, "Billing is not available", Toast.LENGTH_SHORT).show();
        listener.a(3, new IllegalStateException("Billing is not available"));
        return false;
    }

    /** No purchase flow is ever started, so no activity result is billing's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Release. */
    public void c() {
    }

    /** Consume a purchase: nothing is owned. */
    public boolean c(String productId) {
        return false;
    }

    /** Listing details of a known product id, else null. */
    public Details d(String productId) {
        if (!prices.containsKey(productId)) return null;
        Details details = new Details();
        details.o = prices.get(productId);
        return details;
    }
}
