package app;

/**
 * Immutable pair of a label and an int position.
 */
public final class NamedValue {
    public final String label;
    public final int position;

    public NamedValue(String str, int i) {
        this.position = i;
        this.label = str;
    }
}
