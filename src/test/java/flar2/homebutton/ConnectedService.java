package flar2.homebutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The accessibility service as Android binds it: found through its manifest filter, created and
 * connected. It is destroyed after the test, since LocalBroadcastManager outlives a test and a
 * service left connected would hear later tests' broadcasts.
 */
public class ConnectedService extends ExternalResource {

    public HomeButtonService service;

    public HomeButtonService connect() throws Exception {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(new Intent("android.accessibilityservice.AccessibilityService").setPackage("flar2.homebutton"), 0);
        service = (HomeButtonService) Robolectric.setupService(Class.forName(found.serviceInfo.name).asSubclass(Service.class));
        // What the system hands a connected service: its list of system actions.
        shadowOf(service).setSystemActions(new ArrayList<AccessibilityNodeInfo.AccessibilityAction>());
        service.onServiceConnected();
        return service;
    }

    @Override
    protected void after() {
        if (service != null) service.onDestroy();
    }
}
