/*
 * Checks each requested permission against the activity's own package and hands the results, in
 * request order, to the activity together with the stored request code. The activity must
 * implement PermissionResultCallback, or the cast throws ClassCastException.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionResultTask implements Runnable {

    public final String[] permissions;
    public final Activity activity;
    public final int requestCode;

    public PermissionResultTask(int requestCode, Activity activity, String[] permissions) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // Check each permission and report the results
        String[] verify = permissions;

        int[] results = new int[verify.length];
        Context context = activity;
        PackageManager pmManager = context.getPackageManager();
        String packageName = context.getPackageName();

        final int size = verify.length;
        for (int i = 0; i < size; i++) {
            // Each entry is the PackageManager granted or denied constant; an empty array yields
            // an empty result that is still reported.
            results[i] = pmManager.checkPermission(verify[i], packageName);
        }

        ((PermissionResultCallback) context).onRequestPermissionsResult(requestCode, verify,
                                                                        results);
    }
}
