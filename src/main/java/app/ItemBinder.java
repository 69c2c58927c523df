/*
 * Abstract hook for binding a target object to a RecyclerView view holder at a given position.
 */
package app;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemBinder {
    public abstract void bindViewHolder(Object target, RecyclerView.ViewHolder c, int i);
}
