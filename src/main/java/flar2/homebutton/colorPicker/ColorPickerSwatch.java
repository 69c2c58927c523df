/*
 * One tappable color cell: it inflates its layout into itself, sets the swatch image to a
 * ColorLayerDrawable built from the swatch drawable and its color, shows the checkmark only when
 * checked, and passes its color to the listener on click.
 */
package flar2.homebutton.colorPicker;

import app.ColorLayerDrawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flar2.homebutton.R;

/**
 * There is no (Context, AttributeSet) constructor, so this view is only created in code, as the
 * palette does.
 */
@SuppressLint("ViewConstructor")
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public int color;
    public ImageView swatchImage;
    public ImageView checkmarkImage;
    public OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked,
            OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        swatchImage = (ImageView) findViewById(R.id.color_picker_swatch);
        checkmarkImage = (ImageView) findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        // The whole frame is the click target, not only the image.
        setOnClickListener(this);
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkmarkImage.setVisibility(VISIBLE);
        } else {
            checkmarkImage.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener a tap does nothing.
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    public void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[] {getContext().getResources().getDrawable(R.drawable.color_picker_swatch)};
        swatchImage.setImageDrawable(new ColorLayerDrawable(colorDrawable, color));
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
