/*
 * Robolectric tests for the settings screen. Preference rows are found by title after laying out
 * the fragment's list, and clicks idle the main looper so that dialogs and change handlers have
 * run. The tests check SharedPreferences and AppCompat's static night mode. They then start
 * NotesListActivity or NewNotesActivity to confirm that the stored order, night mode and default
 * colour take effect there. The hook that runs before and after each test resets AppCompat's
 * static state, which the night-mode test changes.
 */
package com.lorrorex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrorex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

import app.model.Note;
import app.notes.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * These are the same default preferences the screens read, so the tests can seed values and
     * check them directly.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * AppCompat recreates every activity it still holds when the night mode changes, including
     * ones left undestroyed by earlier tests in this sandbox; those would fail to be recreated.
     * The mode is static too, so night mode is switched off for the tests that follow.
     */
    @Before
    @After
    public void forgetActivitiesOfOtherTests() throws Exception {
        // The private static set in AppCompatDelegate is reached by reflection, and clearing it
        // empties the whole set.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static RecyclerView list(ActivityController<SettingsActivity> controller) {
        // The preferences are shown by a fragment placed in the R.id.settings container.
        return ((PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings)).getListView();
    }

    /**
     * The list must be shown in setting_admob's container, below the ad view stand-in, and keep
     * room on screen when the whole window is laid out.
     */
    private static void assertListShownUnderAd(ActivityController<SettingsActivity> controller) {
        View ad = controller.get().findViewById(R.id.setting_adView);
        // The view right after the ad in the same parent must contain the preference list.
        View below = ((ViewGroup) ad.getParent()).getChildAt(1);
        assertSame(list(controller), below.findViewById(R.id.recycler_view));
        assertTrue(list(controller).isShown());
        View window = controller.get().getWindow().getDecorView();
        // The whole window is measured and laid out at a fixed 480x800. A list height above zero
        // shows the ad does not push the list out of view.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        assertTrue(list(controller).getHeight() > 0);
    }

    /** Lays out the shown preference list and returns the row whose title is given. */
    private static View row(ActivityController<SettingsActivity> controller, String title) {
        RecyclerView list = list(controller);
        // The width is exact, while a height spec of 0 is UNSPECIFIED, so every preference row is
        // created and can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(android.R.id.title);
            if (title.equals(rowTitle.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private static void click(ActivityController<SettingsActivity> controller, String title) {
        row(controller, title).performClick();
        // Idling runs the work the click posted, such as opening a dialog or applying a changed
        // preference.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsPreferencesAndOrderChoiceSortsListOnNextStart() {
        NotesDao dao = new NotesDao(RuntimeEnvironment.getApplication());
        dao.insertNote(new Note("", "banana", false));
        dao.insertNote(new Note("", "Cherry", false));
        dao.insertNote(new Note("", "apple", false));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        assertListShownUnderAd(controller);
        // With no stored order, the summary shows "Updated date".
        assertEquals("Updated date", summary(row(controller, "Order notes by")));
        assertNotNull(row(controller, "Night mode"));
        assertNotNull(row(controller, "Automatic night mode"));
        assertNotNull(row(controller, "Default note colour").findViewById(R.id.color_picker));
        prefs.edit().putString("order_by", "no_such_order").commit();
        controller.recreate();
        assertListShownUnderAd(controller);
        // An unknown stored value matches no entry, so after the activity is recreated the summary
        // is empty.
        assertEquals("", summary(row(controller, "Order notes by")));

        click(controller, "Order notes by");
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the choices is "Alphabetically A > Z", stored under the key value
        // "alphabetically_AZ".
        shadowOf(dialog.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alphabetically A > Z", summary(row(controller, "Order notes by")));
        assertEquals("alphabetically_AZ", prefs.getString("order_by", null));

        NotesListActivity notes = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        assertEquals("Notes sorted by alphabetically A > Z",
                ((TextView) notes.findViewById(R.id.sort_by)).getText().toString());
        RecyclerView shown = notes.findViewById(R.id.list);
        shown.measure(0, 0);
        shown.layout(0, 0, 1080, 5000);
        String titles = "";
        for (int i = 0; i < shown.getChildCount(); i++) {
            TextView title = shown.getChildAt(i).findViewById(R.id.title);
            titles += title == null ? "" : title.getText() + " ";
        }
        // The list sorts A to Z ignoring case, so Cherry comes after banana. Rows without a title
        // view add nothing, and each title carries a trailing space.
        assertEquals("apple banana Cherry ", titles);
    }

    @Test
    public void nightModeSwitchesSetTheMode() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        click(controller, "Night mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // While night mode is on, the automatic row is disabled, so clicking it changes neither
        // the mode nor the stored flag.
        assertFalse(row(controller, "Automatic night mode").isEnabled());
        click(controller, "Automatic night mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(prefs.getBoolean("auto_night_mode", false));

        click(controller, "Night mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        click(controller, "Automatic night mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.getDefaultNightMode());
        // Night mode switched off again gives way to the automatic mode still stored.
        click(controller, "Night mode");
        // The mode is asserted before the looper is idled, so it has already been applied within
        // the click itself.
        row(controller, "Night mode").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.getDefaultNightMode());
        shadowOf(Looper.getMainLooper()).idle();
        click(controller, "Automatic night mode");
        // Switching the automatic mode off while night mode is off returns to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        prefs.edit().putBoolean("night_mode", true).commit();
        TypedValue background = new TypedValue();
        Robolectric.buildActivity(NotesListActivity.class).setup().get().getTheme()
                .resolveAttribute(android.R.attr.colorBackground, background, true);
        // A list screen started with the night_mode preference true resolves its window background
        // to 0xFF121212.
        assertEquals(0xFF121212, background.data);
        NewNotesActivity editor = Robolectric.buildActivity(NewNotesActivity.class).setup().get();
        // Note colours are light, so a note's text stays dark at night.
        assertEquals(0, ((TextView) editor.findViewById(R.id.editText)).getCurrentTextColor() & 0xFFFFFF);
    }

    @Test
    public void pickedColourIsStoredShownAndUsedForNewNotes() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        row(controller, "Default note colour").findViewById(R.id.color_picker).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.cancel();
        // Cancelling the picker stores no colour.
        assertFalse(prefs.contains("note_color"));

        row(controller, "Default note colour").findViewById(R.id.color_picker).performClick();
        ViewGroup grid = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.custom);
        int blue = 0xFF90CAF9;
        grid.findViewWithTag(blue).performClick();
        // The default colour is stored as an ARGB int under "note_color", and the preference row's
        // picker shows it as its background.
        assertEquals(blue, prefs.getInt("note_color", 0));
        assertEquals(blue, ((ColorDrawable) row(controller, "Default note colour")
                .findViewById(R.id.color_picker).getBackground()).getColor());

        NewNotesActivity note = Robolectric.buildActivity(NewNotesActivity.class).setup().get();
        // A new note starts with the picked default colour as its background.
        assertEquals(blue, ((ColorDrawable) note.findViewById(R.id.new_notes).getBackground()).getColor());
    }
}
