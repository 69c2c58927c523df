/*
 * A table of color swatches laid out in rows of a fixed column count, with odd rows filled right
 * to left so the order snakes back and forth. init must run first, since it sets the swatch size,
 * margins, column count, click listener and description formats that drawPalette uses. Each
 * drawPalette call rebuilds every row from scratch and pads a short last row with blank cells.
 * Content descriptions number the swatches in left-to-right, top-to-bottom reading order, undoing
 * the reversal.
 */
package flar2.homebutton.colorPicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import flar2.homebutton.R;

public class ColorPickerPalette extends TableLayout {

    public int swatchSize;
    public int swatchMargin;
    public int columns;
    public String descriptionFormat;
    public String selectedDescriptionFormat;
    public ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A size of 1 picks the large swatch dimensions; any other value picks the small ones.
     */
    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;

        Resources res = getResources();
        if (size == 1) {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }
        this.listener = listener;
        descriptionFormat = res.getString(R.string.color_swatch_description);
        selectedDescriptionFormat = res.getString(R.string.color_swatch_description_selected);
    }

    /**
     * A null array leaves the current rows in place, while an empty array clears them and adds
     * nothing.
     */
    public void drawPalette(int[] colors, int selectedColor) {
        if (colors == null) {
            return;
        }

        this.removeAllViews();
        int tableElement = 0;
        int rowElement;
        int numColors = colors.length;

        TableRow row = createTableRow();
        int rowNum = 0;
        rowElement = 0;
        for(int i = 0; i < numColors; i++) {
            tableElement++;
            int color = colors[i];
            View colorSwatch = createColorSwatch(color, selectedColor);
            setSwatchDescription(rowNum, tableElement, rowElement, color == selectedColor, colorSwatch);
            addSwatchToRow(row, colorSwatch, rowNum);
            rowElement++;
            // With 6 colors and 4 columns, row 0 is added after its fourth swatch, and the loop
            // ends with rowElement 2 for row 1.
            if (rowElement == columns) {
                addView(row);
                row = createTableRow();
                rowNum++;
                rowElement = 0;
            }
        }

        // Create blank views to fill the row if the last row has not been filled.
        if (rowElement > 0) {
            // Blanks go through addSwatchToRow too, so on an odd row they land at the left, and
            // the row ends with as many equal-sized cells as a full one.
            while(rowElement != columns) {
                addSwatchToRow(row, createBlankSpace(), rowNum);
                rowElement++;
            }
            addView(row);
        }
    }

    /**
     * Odd rows insert each view at index 0, so later swatches push earlier ones right and the row
     * reads in reverse.
     */
    public final void addSwatchToRow(TableRow row, View swatch, int rowNumber) {
        if (rowNumber % 2 == 0) {
            row.addView(swatch);
        } else {
            row.addView(swatch, 0);
        }
    }

    public final ImageView createBlankSpace() {
        ImageView view = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        view.setLayoutParams(params);
        return view;
    }

    public final ColorPickerSwatch createColorSwatch(int color, int selectedColor) {
        // Selection is plain int equality, so a color listed twice shows the checkmark on both
        // swatches.
        ColorPickerSwatch view = new ColorPickerSwatch(getContext(), color, color == selectedColor,
                listener);
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        view.setLayoutParams(params);
        return view;
    }

    public final TableRow createTableRow() {
        TableRow row = new TableRow(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        return row;
    }

    public final void setSwatchDescription(int rowNumber, int tableElement, int rowElement,
            boolean selected, View swatch) {
        // Load the proper content description.
        int resId;
        if (rowNumber % 2 == 0) {
            resId = tableElement;
        } else {
            // With 4 columns, row 1 holds swatches 5 to 8; the first one added (rowElement 0) ends
            // at the far right and gets (1+1)*4-0 = 8, while the last one (rowElement 3) sits at
            // the far left and gets 5.
            resId = (rowNumber + 1) * columns - rowElement;
        }
        String description;
        if (selected) {
            description = String.format(selectedDescriptionFormat, resId);
        } else {
            description = String.format(descriptionFormat, resId);
        }
        swatch.setContentDescription(description);
    }
}
