/*
 * Holds a fixed list of four curve names and a type whose instances always report "identity" from
 * toString.
 */
package app;

public final class EasingType {
    public static final String[] CURVE_NAMES;
    public final String name;

    static {
        new EasingType();
        CURVE_NAMES = new String[]{"standard", "accelerate", "decelerate", "linear"};
    }

    public EasingType() {
        this.name = "identity";
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
