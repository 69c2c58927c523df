/*
 * Shows a dialog with a grid of color swatches and reports the tapped color. initialize puts the
 * title, column count and swatch size into the fragment arguments, which onCreate reads back. The
 * color list and the selection live in fields that onSaveInstanceState carries across recreation.
 * onCreateDialog inflates the layout and sets up the palette with this fragment as click listener,
 * drawing it at once if colors are already known; otherwise only showPalette swaps the progress
 * bar for the palette. A swatch tap reaches onColorSelected, which notifies the listeners, marks
 * the new color and dismisses the dialog.
 */
package flar2.homebutton.colorPicker;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import flar2.homebutton.R;

public class ColorPickerHelper extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener  {

    public AlertDialog dialog;
    public ProgressBar progressBar;
    public ColorPickerPalette palette;
    public int titleId = R.string.choose_color;
    public int selectedColor;
    public int[] colors = null;
    public ColorPickerSwatch.OnColorSelectedListener listener;
    public int columns;
    public int swatchSize;


    /**
     * Returns early until onCreateDialog has bound both views, and redraws with the current colors
     * before revealing the palette.
     */
    public void showPalette() {
        if (progressBar == null || palette == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        refreshPalette();
        palette.setVisibility(View.VISIBLE);
    }

    /**
     * Call this before showing the fragment so onCreate can read the arguments; colors stay in
     * fields and come back from saved state instead.
     */
    public void initialize(int titleId, int[] colors, int selectedColor, int columns, int size) {
        putArguments(titleId, columns, size);
        setColors(colors, selectedColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray("colors", colors);
        // putSerializable boxes the int, so onCreate casts it back to Integer.
        outState.putSerializable("selected_color", selectedColor);
    }

    public void setListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int color) {

        if (listener != null) {
            listener.onColorSelected(color);
        }

        // The set listener and getTargetFragment(), when it implements the interface, are both notified of the
        // same color.
        if (getTargetFragment() instanceof ColorPickerSwatch.OnColorSelectedListener) {
            ColorPickerSwatch.OnColorSelectedListener listener =
                    (ColorPickerSwatch.OnColorSelectedListener) getTargetFragment();
            listener.onColorSelected(color);
        }

        // Only a changed color triggers a redraw; the dialog is dismissed either way.
        if (color != selectedColor) {
            selectedColor = color;
            // Redraw palette to show checkmark on newly selected color before dismissing.
            palette.drawPalette(colors, selectedColor);
        }
        dismiss();
    }

    public final void refreshPalette() {
        if (palette != null && colors != null) {
            palette.drawPalette(colors, selectedColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: the choose_color title, and zero for
        // columns and size.
        if (getArguments() != null) {
            titleId = getArguments().getInt("title_id");
            columns = getArguments().getInt("columns");
            swatchSize = getArguments().getInt("size");
        }

        if (savedInstanceState != null) {
            colors = savedInstanceState.getIntArray("colors");
            selectedColor = (Integer) savedInstanceState.getSerializable("selected_color");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);

        progressBar = (ProgressBar) contentView.findViewById(android.R.id.progress);
        palette = (ColorPickerPalette) contentView.findViewById(R.id.color_picker);
        palette.init(swatchSize, columns, this);

        if (colors != null) showPalette();

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setView(contentView)
                .create();
        return dialog;
    }

    public void putArguments(int titleId, int columns, int size) {
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", titleId);
        bundle.putInt("columns", columns);
        bundle.putInt("size", size);
        setArguments(bundle);
    }

    public void setColors(int[] colors, int selectedColor) {
        // Colors are compared by array reference, so passing the same array with edited contents
        // and an unchanged selection skips the redraw.
        if (this.colors != colors || this.selectedColor != selectedColor) {
            this.colors = colors;
            this.selectedColor = selectedColor;
            refreshPalette();
        }
    }

}
