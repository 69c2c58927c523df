/*
 * Pairs an adapter with one of its view holders so a click can reach both of them.
 */
package app;

public final class ClickBinding implements ClickTarget {
    public final ButtonCardAdapter adapter;
    public final ButtonViewHolder holder;

    public ClickBinding(ButtonCardAdapter adapter, ButtonViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
