package app;

import android.view.View;

import flar2.homebutton.MainActivity;

/**
 * Click listener for MainActivity's header: passes the click to the activity.
 */
public class HomeButtonListener implements ActionCallbacks.ClickListener {

    public final MainActivity activity;

    public HomeButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.accessHeaderClick(activity, view);
    }
}
