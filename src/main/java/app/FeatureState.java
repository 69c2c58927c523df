/*
 * Gathers, by reflection, what is needed to attach a volume long-press callback to the media
 * session service: the service object, the setter method and a dynamic proxy that implements the
 * hidden listener interface. A long press calls the proxy, which hands the KeyEvent to the
 * KeyControllerListener given to the constructor. If a step fails, the fields from that step
 * onward stay null.
 */
package app;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The screen-off volume long-press listener: MediaSessionManager's hidden
 * setOnVolumeKeyLongPressListener, reached by reflection. HomeButtonService invokes
 * method(target, argument, null) to register it; stop() clears it.
 */
public class FeatureState {

    public Object target;
    public Method method;
    public Object argument;

    public FeatureState(Context context, final KeyControllerListener listener) {
        try {
            target = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            // The interface is looked up by name. Where it does not exist, ClassNotFoundException
            // ends construction with method and argument left null.
            Class<?> type = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
            // Resolved on the runtime class of the service object, with the listener type and a
            // Handler as the two parameters.
            method = target.getClass().getMethod("setOnVolumeKeyLongPressListener", type, Handler.class);
            argument = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                if (m.getName().equals("onVolumeKeyLongPress")) {
                    // Only onVolumeKeyLongPress is forwarded, and args[0] is that event; every
                    // other proxied call just returns null.
                    listener.onKeyEvent((KeyEvent) args[0]);
                }
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            // Two nulls clear both the listener and the handler. If construction failed, method is
            // null and the resulting exception is only printed.
            method.invoke(target, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface KeyControllerListener {
        void onKeyEvent(KeyEvent event);
    }
}
