/*
 * Feeds a RecyclerView with cards built from NamedValue items, showing each item's label and its
 * position value as the keycode text. Each bind stores a ClickBinding that pairs this adapter with
 * the holder, and ButtonViewHolder uses it on a tap to remove items or to call the listener given
 * through setListener.
 */
package app;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flar2.homebutton.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ButtonCardAdapter extends RecyclerView.Adapter {
    public ButtonActionListener listener;
    /**
     * Starts as the immutable empty list, so addItem puts a new ArrayList in place before the
     * first add instead of adding to this one.
     */
    public List items = Collections.emptyList();

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder c, int i) {
        ButtonViewHolder buttonViewHolder = (ButtonViewHolder) c;
        buttonViewHolder.labelView.setText(((NamedValue) this.items.get(i)).label);
        // Concatenating with an empty string gives the position's text form, e.g. position 3 shows
        // as "3".
        String str = "" + ((NamedValue) this.items.get(i)).position;
        TextView textView = buttonViewHolder.keycodeView;
        textView.setText(str);
        buttonViewHolder.clickTarget = new ClickBinding(this, buttonViewHolder);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        return new ButtonViewHolder(LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.custom_button_card_tv, recyclerView, false));
    }

    public final void addItem(NamedValue namedValue) {
        if (this.items.size() > 0) {
            this.items.add(namedValue);
            notifyItemInserted(this.items.size() - 1);
            return;
        }
        // On an empty list the whole data set is reported as changed rather than one insertion,
        // because the list object itself is replaced.
        ArrayList arrayList = new ArrayList();
        this.items = arrayList;
        arrayList.add(namedValue);
        notifyDataSetChanged();
    }

    public final void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public final void setListener(ButtonActionListener listener) {
        this.listener = listener;
    }
}
