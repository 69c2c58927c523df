package flar2.homebutton;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/** Robolectric has no native key names; a device names each key after its KEYCODE_ constant. */
@Implements(KeyEvent.class)
public class KeyNamesShadow extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == keyCode) {
                return field.getName().substring(8);
            }
        }
        return null;
    }
}
