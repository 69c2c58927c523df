// Stand-in for the device-names library (com.jaredrummler:android-device-names), whose lookup
// downloads a name database; here the device is named from android.os.Build, offline.
package com.jaredrummler.android.device;

import android.content.Context;
import android.os.Build;

public class DeviceName {

    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(Build.MANUFACTURER, Build.MODEL);
    }

    public static final class DeviceInfo {
        public final String manufacturer;
        public final String marketName;

        public DeviceInfo(String manufacturer, String marketName) {
            this.manufacturer = manufacturer;
            this.marketName = marketName;
        }

        public String getName() {
            return marketName;
        }
    }
}
