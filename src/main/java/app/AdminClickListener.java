/*
 * Serves as a dialog button listener for ButtonPrefFragment. The fragment supplies the admin
 * component and the explanation string, and it receives the system's answer as the result for
 * request code 122.
 */
package app;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import flar2.homebutton.R;

/**
 * Asks the system to make the app a device administrator (request 122) when the dialog button is
 * clicked.
 */
public final class AdminClickListener implements DialogInterface.OnClickListener {

    /**
     * Supplies adminComponent and the explanation string, and starts the request so that it
     * receives the result.
     */
    public final ButtonPrefFragment holder;

    public AdminClickListener(ButtonPrefFragment holder) {
        this.holder = holder;
    }

    /**
     * The which argument is not checked, so any button this listener is set on starts the request.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, holder.adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, holder.getString(R.string.device_admin_msg));
            // The request is started through the holder, so the holder's result handling sees code
            // 122.
            holder.startActivityForResult(intent, 122);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
