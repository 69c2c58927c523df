package app;

import android.os.IBinder;

/**
 * Stand-in for the Shizuku client library's service proxy (the privileged shell host app is not
 * installed here): only the binder field the app reads.
 */
public class ShizukuServiceApi {

    public static class ShizukuServiceStub {

        public static class ShizukuServiceProxy {
            public IBinder binder;
        }
    }
}
