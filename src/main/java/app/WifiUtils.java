/*
 * Reports whether the Wi-Fi hotspot is on by calling WifiManager's isWifiApEnabled through
 * reflection.
 */
package app;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi hotspot state, read through WifiManager's hidden isWifiApEnabled.
 */
public class WifiUtils {

    public static boolean isHotspotEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure, such as the method being absent or refused, returns false, the same as
            // a hotspot that is off.
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
