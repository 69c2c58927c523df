package flar2.homebutton.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a swipe (a fling in any direction) through onSwipe, which the
 * screens override. It never consumes the touch.
 */
public class GestureHelper implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public GestureHelper(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                onSwipe();
                return false;
            }
        });
    }

    public void onSwipe() {
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }
}
