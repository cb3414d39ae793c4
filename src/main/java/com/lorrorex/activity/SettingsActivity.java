/*
 * Shows the settings screen inside this activity, applies the stored night mode and starts the
 * mobile ads SDK. The preference fragment loads the settings XML, swaps the activity's content for
 * the ad layout and requests a banner, then attaches itself as change listener to the sort order,
 * night mode and auto night mode entries. Each change either updates that entry's summary or sets
 * the app-wide night mode and recreates the activity.
 */
package com.lorrorex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.lorrorex.R;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // commitNow attaches the fragment immediately, so its preferences exist before onCreate
        // continues.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new StickyNotesPreferenceFragment()).commitNow();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        applyNightModePreference(preferences);
        MobileAds.initialize(SettingsActivity.this, callback -> consumeCallback(callback));
    }

    private static void consumeCallback(InitializationStatus callback) {

    }

    /**
     * Same precedence as the list screen: night on, else auto night, else off.
     */
    private void applyNightModePreference(SharedPreferences preferences) {
        boolean nightModeEnabled = preferences.getBoolean(getString(R.string.setting_night_mode_key),
                Boolean.parseBoolean(getString(R.string.setting_night_mode_default_value)));
        boolean autoNightModeEnabled = preferences.getBoolean(
                getString(R.string.setting_auto_night_mode_key),
                Boolean.parseBoolean(getString(R.string.setting_auto_night_mode_default_value)));

        int mode;
        if (nightModeEnabled) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else if (autoNightModeEnabled) {
            mode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static class StickyNotesPreferenceFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_main, rootKey);
            Objects.requireNonNull(getActivity()).setContentView(R.layout.setting_admob);
            AdView adView = getActivity().findViewById(R.id.setting_adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            initPreferenceSummary(
                    findPreference(getString(R.string.settings_order_by_key)));
            initPreferenceSummary(
                    findPreference(getString(R.string.setting_night_mode_key)));
            initPreferenceSummary(
                    findPreference(getString(R.string.setting_auto_night_mode_key)));
        }

        /**
         * Registers the listener, then applies the current value without waiting for a change.
         * Switches skip onPreferenceChange, which would recreate the activity each time it is
         * built; only the night switch applies its state, which also enables or disables the auto
         * switch. Other entries get their summary from the stored string, or an empty one if none
         * is stored.
         */
        private void initPreferenceSummary(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    preference.getContext());
            if (preference instanceof SwitchPreference) {
                if (preference.getTitle().equals(getString(R.string.setting_night_mode_title)))
                    onNightModeToggled(((SwitchPreference) preference).isChecked());
            } else {
                onPreferenceChange(preference, preferences.getString(
                        preference.getKey(), ""));
            }
        }

        private void onNightModeToggled(Boolean newValue) {
            int mode = AppCompatDelegate.MODE_NIGHT_NO;
            Preference autoNightModePreference = findPreference(getString(R.string.setting_auto_night_mode_key));
            // Night on gives MODE_NIGHT_YES. Night off gives way to auto night mode if that is on,
            // else MODE_NIGHT_NO.
            if (newValue) {
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                // The auto switch stays disabled while night mode forces the dark theme.
                autoNightModePreference.setEnabled(false);
            } else {
                autoNightModePreference.setEnabled(true);
                if (((SwitchPreference) autoNightModePreference).isChecked())
                    mode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
            }
            AppCompatDelegate.setDefaultNightMode(mode);
        }

        // do the summary update for each change event
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            CharSequence summary;
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(value.toString());
                // A value with no matching entry leaves the summary unchanged; returning true
                // still lets the value be saved.
                if (index < 0) {
                    return true;
                }
                summary = listPreference.getEntries()[index];
            } else {
                // Only an enabled auto switch applies its value here, and recreate shows the new
                // theme at once.
                if (preference.isEnabled() &&
                        preference.getTitle().equals(getString(R.string.setting_auto_night_mode_title))) {
                    int mode = AppCompatDelegate.MODE_NIGHT_NO;
                    if (Boolean.parseBoolean(value.toString())) {
                        mode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
                    }
                    AppCompatDelegate.setDefaultNightMode(mode);
                    Objects.requireNonNull(getActivity()).recreate();
                    return true;
                } else if (preference.getTitle().equals(getString(R.string.setting_night_mode_title))) {
                    // Night switch changes go through onNightModeToggled, which also updates the
                    // auto switch, before the screen is rebuilt.
                    onNightModeToggled(Boolean.valueOf(value.toString()));
                    Objects.requireNonNull(getActivity()).recreate();
                    return true;
                } else {
                    // Any other preference shows its raw value as the summary.
                    summary = value.toString();
                }
            }
            // let's update view for preference
            preference.setSummary(summary);
            // Returning true tells the framework to store the new value.
            return true;
        }
    }
}
