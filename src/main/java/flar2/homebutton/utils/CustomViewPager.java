/*
 * A ViewPager whose swiping can be turned off: while swipeLocked is true it neither intercepts nor
 * handles touch events.
 */
package flar2.homebutton.utils;

import androidx.viewpager.widget.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * Must not be set to null, since both touch methods unbox it.
     */
    public Boolean swipeLocked;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeLocked = false;
    }

    public void setSwipeLocked(Boolean lock) {
        swipeLocked = lock;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
           return !swipeLocked && super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

}
