/*
 * Draws one white dot per ViewPager page and keeps the selected page's dot fully opaque while the
 * others sit at 40% alpha. setViewPager builds the dots from the adapter's count, then registers a
 * page listener that calls select on every page change. setOnPageChangeListener uses the stored
 * pager, so setViewPager must come first.
 */
package flar2.homebutton.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * The page dots under a ViewPager: one dot per page, the current page's dot opaque, the others faded.
 */
public class CircleIndicator extends LinearLayout {

    private ViewPager viewPager;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        // 8dp in pixels. At density 2.0 each dot is 16px with 8px on each side, so neighbouring
        // dots are 16px apart.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // The pager must already have an adapter. The count is read here once, so later adapter
        // changes are not reflected until setViewPager runs again.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.WHITE);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the current page at once, since the listener only fires on later changes.
        select(pager.getCurrentItem());
    }

    /**
     * viewPager is null until setViewPager has run.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside 0..childCount-1 leaves every dot faded.
            getChildAt(i).setAlpha(i == position ? 1.0f : 0.4f);
        }
    }
}
