/*
 * Shows a color swatch inside a preference row and lets the user change it through a color dialog.
 * When the row is bound, the stored color is read from the default shared preferences, painted on
 * the swatch, and a tap opens the dialog with that color preselected. A chosen color repaints the
 * swatch and is written back under the same key.
 */
package com.lorrorex.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.lorrorex.R;

import colorpicker.ColorPickerDialog;

public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor, passing the switch preference style attribute
        // as the default style.
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_color_picker);
    }

    private void showColorDialog(View view, int defaultColor, SharedPreferences preferences, View v) {
        // The cast requires the swatch view to have an Activity as its context; any other context
        // type throws ClassCastException here.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog((Activity) view.getContext());
        colorPickerDialog.setCancelable(true)
                .setColors(R.array.colors)
                .setSelectedColor(defaultColor)
                .show();

        colorPickerDialog.setListener(new ColorPickerDialog.ColorPickerDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onColorSelected(int dialogId, int color) {
                int newColor = color;
                if (newColor == 0) {
                    // A zero color keeps the current color
                    newColor = defaultColor;
                }
                view.setBackgroundColor(newColor);

                // This is the same key that onBindViewHolder reads, so the saved color is what the
                // swatch shows on its next bind; apply() writes asynchronously.
                preferences.edit().putInt(ColorPickerPreference.this.getContext().getString(R.string.settings_color_picker_key), newColor).apply();
            }
        });
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Only the swatch reacts to taps, not the whole preference row.
        holder.itemView.setClickable(false);
        View view = holder.findViewById(R.id.color_picker);
        view.setClickable(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the bgColor resource while no color has been saved yet.
        int color = preferences.getInt(getContext().getString(R.string.settings_color_picker_key), ContextCompat.getColor(getContext(), R.color.bgColor));
        view.setBackgroundColor(color);

        view.setOnClickListener(v -> showColorDialog(view, color, preferences, v));
    }
}
