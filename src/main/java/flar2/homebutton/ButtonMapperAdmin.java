/*
 * Device admin receiver that shows a short toast when admin rights are enabled or disabled and
 * supplies the warning text the system displays when the user asks to disable them.
 */
package flar2.homebutton;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ButtonMapperAdmin extends DeviceAdminReceiver {

	void showMessage(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return context.getString(R.string.admin_warning);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showMessage(context, context.getString(R.string.admin_disabled));	
	}

	@Override
	public void onEnabled(Context context, Intent intent) {		
		showMessage(context, context.getString(R.string.admin_enabled));
	}

}
