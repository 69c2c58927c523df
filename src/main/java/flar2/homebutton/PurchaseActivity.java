/*
 * Base purchase screen holding three product cards, each paired with a price label by index: card1
 * with price1, card2 with price2 and card3 with price3. The static dispatch methods forward to the
 * matching instance methods, so a caller holding only an activity reference can route results and
 * clicks to it. updateCardState switches one card between its loading state and its normal text,
 * while onBackPressed, onCreate and onResume are native.
 */
package flar2.homebutton;

import app.BaseActivity;
import app.PurchaseItem;
import app.PurchasePresenter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public abstract class PurchaseActivity extends BaseActivity {

    public View card1;
    public View card2;
    public View card3;

    public TextView price1;
    public TextView price2;
    public TextView price3;

    public View footer;

    public PurchasePresenter presenter;

    public static void dispatchPurchase(PurchaseActivity activity, PurchaseItem item, View view) {
        activity.purchase(item, view);
    }

    public static void dispatchFinish(PurchaseActivity activity, Boolean shouldFinish) {
        activity.finishIfRequested(shouldFinish);
    }

    public static void dispatchFirstCard(PurchaseActivity activity, PurchaseItem item) {
        activity.bindFirstCard(item);
    }

    public static void dispatchSecondCard(PurchaseActivity activity, PurchaseItem item) {
        activity.bindSecondCard(item);
    }

    public static void dispatchThirdCard(PurchaseActivity activity, PurchaseItem item) {
        activity.bindThirdCard(item);
    }

    public static void dispatchViewClick(PurchaseActivity activity, View view) {
        activity.onViewClicked(view);
    }

    /**
     * shouldFinish is unboxed, so a null Boolean throws NullPointerException instead of counting
     * as false.
     */
    public final void finishIfRequested(Boolean shouldFinish) {
        if (shouldFinish) {
            finish();
        }
    }

    public final void bindFirstCard(PurchaseItem item) {
        bindCard(item, card1);
    }

    public final void bindSecondCard(PurchaseItem item) {
        bindCard(item, card2);
    }

    public final void bindThirdCard(PurchaseItem item) {
        bindCard(item, card3);
    }

    public final void onViewClicked(View view) {}

    public final void purchase(PurchaseItem item, View card) {
        throw null;
    }

    public void showMessage(String message) {}

    public final void bindCard(PurchaseItem item, View card) {}

    // While loading, the card shows a loading text and is disabled; otherwise its tag text is restored.
    public final void updateCardState(View v, boolean enabled) {
        // Example: for a card whose id equals R.attr.bm_pro_2_card, enabled true sets price2 to
        // the loading string and disables the card. Enabled false gives price2 the String stored
        // as the view's tag and enables the card again. The tag must be a String, or the cast
        // throws ClassCastException.
        String text;
        if (enabled) {
            text = getString(R.string.loading);
        } else {
            text = (String) v.getTag();
        }
        if (v.getId() == R.attr.bm_pro_1_card) {
            price1.setText(text);
        }
        if (v.getId() == R.attr.bm_pro_2_card) {
            price2.setText(text);
        }
        if (v.getId() == R.attr.bm_pro_3_card) {
            price3.setText(text);
        }
        v.setEnabled(!enabled);
    }

    // Implemented in native code.
    @Override
    public native void onBackPressed();

    @Override
    public native void onCreate(Bundle savedInstanceState);

    @Override
    public native void onResume();

}
