/*
 * On click, clears the showMacLinuxStep flag of AdbSetupActivity and notifies its pager adapter so
 * the pages are rebuilt.
 */
package app;

import android.view.View;

public final class MacLinuxClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        AdbSetupActivity.showMacLinuxStep = false;
        AdbSetupActivity.pagerAdapter.notifyDataSetChanged();
    }
}
