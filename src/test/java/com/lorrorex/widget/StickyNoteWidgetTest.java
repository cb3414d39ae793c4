/*
 * Exercises the widget provider's broadcasts directly under Robolectric. The first test has placed
 * widgets, note ids stored under "Sticky_Notes" plus the widget id, and a send helper that
 * delivers an update and waits for it. It expects each widget to be drawn from its note: a plain
 * note, a checklist, a deleted note, and an unconfigured widget. It also checks each widget's
 * click targets. The second test sends a delete broadcast and expects only keys of widgets no
 * longer placed to be removed, while other preferences stay.
 */
package com.lorrorex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.model.Note;
import app.notes.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class StickyNoteWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * The explicit component makes the broadcast reach the widget receiver. Idling the main looper
     * runs onReceive before the caller asserts.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, StickyNoteWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a text view from the views the widget manager last applied to that widget.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void updateRedrawsEveryPlacedWidgetFromItsStoredNote() {
        NotesDao dao = new NotesDao(app);
        String plain = String.valueOf(dao.insertNote(new Note("call Bob", "Todo", "#90CAF9", false)));
        Note list = new Note("[x] milk\n[ ] eggs", "Shop", true);
        list.setChecked(true);
        String checklist = String.valueOf(dao.insertNote(list));
        String gone = String.valueOf(dao.insertNote(new Note("old", "Old", false)));
        // Four widgets are placed: three receive stored note ids and the fourth gets no key.
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = widgets.createWidget(StickyNoteWidget.class, R.layout.sticky_note_widget);
        }
        prefs.edit().putString("Sticky_Notes" + ids[0], plain).putString("Sticky_Notes" + ids[1], checklist)
                .putString("Sticky_Notes" + ids[2], gone).commit();
        // The key is written before the note is deleted, so ids[2] points at a note that no longer
        // exists.
        dao.deleteNote(gone);

        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        assertEquals("Todo", text(ids[0], R.id.widgetTitle));
        assertEquals("call Bob", text(ids[0], R.id.widgetContent));
        assertEquals(0xFF90CAF9, ((ColorDrawable) widgets.getViewFor(ids[0]).getBackground()).getColor());
        assertEquals("Shop", text(ids[1], R.id.widgetTitle));
        assertEquals("\u2713 milk\n\u25FB eggs", text(ids[1], R.id.widgetContent));
        TextView title = widgets.getViewFor(ids[1]).findViewById(R.id.widgetTitle);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // A missing note is expected to show this message with an empty title, not stale text.
        assertEquals("This Note has been deleted.", text(ids[2], R.id.widgetContent));
        assertEquals("", text(ids[2], R.id.widgetTitle));
        // A widget with no stored key shows the prompt.
        assertEquals("Tap the header to choose a note", text(ids[3], R.id.widgetContent));
        // Each widget opens its own note, and its header configures that widget.
        widgets.getViewFor(ids[0]).findViewById(R.id.widgetContent).performClick();
        assertEquals(plain, shadowOf(app).getNextStartedActivity().getStringExtra("item_id"));
        widgets.getViewFor(ids[0]).findViewById(R.id.widget_header).performClick();
        assertEquals(ids[0], shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void deleteRemovesOnlyKeysOfWidgetsNoLongerPlaced() {
        int first = widgets.createWidget(StickyNoteWidget.class, R.layout.sticky_note_widget);
        int second = widgets.createWidget(StickyNoteWidget.class, R.layout.sticky_note_widget);
        // String concatenation builds an extra key with the prefix but no placed widget; for
        // example, ids 1 and 2 give "Sticky_Notes127". "order_by" lacks the prefix.
        prefs.edit().putString("Sticky_Notes" + first, "1").putString("Sticky_Notes" + second, "2")
                .putString("Sticky_Notes" + first + second + 7, "3").putString("order_by", "created_date").commit();

        // The broadcast carries no widget ids, so the pruning is expected to compare keys against
        // the widgets still placed.
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED);

        assertTrue(prefs.contains("Sticky_Notes" + first));
        assertTrue(prefs.contains("Sticky_Notes" + second));
        assertFalse(prefs.contains("Sticky_Notes" + first + second + 7));
        // Preferences outside the "Sticky_Notes" prefix must survive the cleanup.
        assertEquals("created_date", prefs.getString("order_by", null));
    }
}
