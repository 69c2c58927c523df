/*
 * Abstract class whose static initializer builds a Locale from empty language and country strings
 * and drops it when the class first loads.
 */
package app;

import java.util.Locale;

public abstract class EmptyLocaleHolder {
    static {
        new Locale("", "");
    }
}
