/*
 * The two theme choices, dark and light, in that declaration order.
 */
package app;

public enum ThemeMode {
    DARK,
    LIGHT;

    ThemeMode() {
    }
}
