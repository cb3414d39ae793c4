/*
 * Stand-in for the colour picker dialog library, which no registry serves. It was written from
 * its callers in this project and has only the members they use.
 */
package colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * Dialog showing a grid of square colour swatches. Tapping a swatch reports its position and
 * colour to the listener and closes the dialog; cancelling it reports onCancel.
 */
public class ColorPickerDialog {

    private static final int COLUMNS = 5;
    private static final int SWATCH_DP = 48;
    private static final int MARGIN_DP = 4;

    private final Activity activity;
    private boolean cancelable = true;
    private int[] colors = new int[0];
    private Integer selectedColor;
    private ColorPickerDialogListener listener;

    /** Receives the picked colour, or a cancel. */
    public interface ColorPickerDialogListener {
        void onColorSelected(int position, int color);

        void onCancel();
    }

    public ColorPickerDialog(Activity activity) {
        this.activity = activity;
    }

    /** Whether back and a tap outside close the dialog. Defaults to true. */
    public ColorPickerDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Loads the swatch colours from an integer or colour array resource, e.g. R.array.colors. */
    public ColorPickerDialog setColors(int arrayRes) {
        TypedArray array = activity.getResources().obtainTypedArray(arrayRes);
        colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
        return this;
    }

    /** Marks the swatch of this colour with a check mark when the dialog is shown. */
    public ColorPickerDialog setSelectedColor(int color) {
        selectedColor = color;
        return this;
    }

    /** The listener is read at tap time, so it may be set after show(). Null is ignored. */
    public void setListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    /** Builds and shows the dialog, one swatch per colour, tagged with its Integer colour. */
    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = Math.round(SWATCH_DP * density);
        int margin = Math.round(MARGIN_DP * density);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(2 * margin, 2 * margin, 2 * margin, 2 * margin);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .setCancelable(cancelable)
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);

        for (int i = 0; i < colors.length; i++) {
            final int position = i;
            final int color = colors[i];
            TextView swatch = new TextView(activity);
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setContentDescription(String.format("#%08X", color));
            swatch.setGravity(Gravity.CENTER);
            if (selectedColor != null && selectedColor == color) {
                // A check mark in black or white, whichever stands out on the swatch
                swatch.setSelected(true);
                swatch.setText("\u2713");
                boolean light = Color.red(color) + Color.green(color) + Color.blue(color) > 384;
                swatch.setTextColor(light ? Color.BLACK : Color.WHITE);
            }
            swatch.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onColorSelected(position, color);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        dialog.show();
    }
}
