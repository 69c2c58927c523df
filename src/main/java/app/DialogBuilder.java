package app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with an icon, a header colour, a title, a text and two buttons; each button hands its
 * view and the dialog to its listener.
 */
public class DialogBuilder {

    public final Context context;
    public Drawable icon;
    public int headerColor;
    public String description;
    public String title;
    public String negativeText;
    public OnClick onNegative;
    public String positiveText;
    public OnClick onPositive;

    public interface OnClick {
        void onClick(View view, Dialog dialog);
    }

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public Dialog show() {
        final AlertDialog dialog = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(description)
                .setNegativeButton(negativeText, null).setPositiveButton(positiveText, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> onNegative.onClick(view, dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onPositive.onClick(view, dialog));
        return dialog;
    }
}
