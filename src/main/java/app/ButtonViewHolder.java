/*
 * Holds the label and keycode views of one button card and handles taps on both the card and its
 * delete button in a single onClick. The click takes the adapter and holder from the ClickBinding
 * stored at bind time; a delete tap removes the item at the adapter position and passes the
 * keycode to onButtonDeleted, and any other tap passes it to onButtonClick.
 */
package app;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flar2.homebutton.R;

public final class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ClickTarget clickTarget;
    public final TextView labelView;
    public final TextView keycodeView;

    public ButtonViewHolder(View itemView) {
        super(itemView);
        this.labelView = (TextView) itemView.findViewById(R.id.button_label);
        this.keycodeView = (TextView) itemView.findViewById(R.id.button_keycode);
        ImageButton imageButton = (ImageButton) itemView.findViewById(R.id.button_delete);
        itemView.setOnClickListener(this);
        imageButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // The position is read before anything changes, so the removal and its notification use
        // the holder's place at the time of the tap.
        int position = getAdapterPosition();
        ClickBinding clickBinding = (ClickBinding) this.clickTarget;
        // A ClassCastException, such as keycode text that is not a String, ends the click with no
        // listener call.
        try {
            int id = view.getId();
            ButtonViewHolder buttonViewHolder = clickBinding.holder;
            ButtonCardAdapter buttonCardAdapter = clickBinding.adapter;
            if (id == R.id.button_delete) {
                // A failed removal ends the click without calling the deletion listener.
                try {
                    buttonCardAdapter.items.remove(position);
                    buttonCardAdapter.notifyItemRemoved(position);
                } catch (Exception ignored) {
                    return;
                }
                buttonCardAdapter.listener.onButtonDeleted((String) buttonViewHolder.keycodeView.getText());
                return;
            }
            buttonCardAdapter.listener.onButtonClick((String) buttonViewHolder.keycodeView.getText());
        } catch (ClassCastException ignored2) {
        }
    }
}
