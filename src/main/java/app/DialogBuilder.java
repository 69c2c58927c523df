package app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A dialog with an icon, a coloured header, a title, a description and two buttons.
 */
public class DialogBuilder {

    public final Activity activity;
    public Drawable icon;
    public int headerColor;
    public String title;
    public String description;
    public String positiveText;
    public String negativeText;
    public ClickListener onPositive;
    public ClickListener onNegative;

    public interface ClickListener {
        void onClick(View view, Dialog dialog);
    }

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public Dialog show() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(description)
                .setPositiveButton(positiveText, null).setNegativeButton(negativeText, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onPositive.onClick(v, dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> onNegative.onClick(v, dialog));
        return dialog;
    }
}
