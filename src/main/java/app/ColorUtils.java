/*
 * Thin wrappers over ActivityCompat, ContextCompat and Settings that keep the API-level checks in
 * one place, so callers get one answer on every Android version.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Colours, drawables and permission checks the screens share.
 */
public class ColorUtils {

    /**
     * The request code comes first here, unlike ActivityCompat, and the outcome arrives in the
     * activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(int requestCode, Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static boolean canWriteSettings(Context context) {
        // Below API 23 there is no runtime write-settings grant, so this short-circuits to true.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }

    public static void requestOverlayPermission(Context context) {
        // Opens this package's overlay permission screen only on API 23 and later, and only while
        // the grant is missing; otherwise it does nothing.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
        }
    }
    public static int checkNotificationPermission(Context context) {
        // Notification posting became a runtime permission in API 33, so older versions report
        // PERMISSION_GRANTED without checking.
        return Build.VERSION.SDK_INT < 33 ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS");
    }
    /** Whether the app runs under the given package name; false before the app context is set. */
    public static boolean checkPackage(String packageName) {
        return AppContext.wrappedContext != null && packageName.equals(AppContext.wrappedContext.getPackageName());
    }

    public static int resolveColor(Context context, int id) {
        // Does the same lookup as getColor.
        return ContextCompat.getColor(context, id);
    }
}
