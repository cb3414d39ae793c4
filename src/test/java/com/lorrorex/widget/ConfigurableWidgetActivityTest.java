/*
 * Drives the widget configuration activity under Robolectric and checks the whole path from a
 * tapped list row to a redrawn home-screen widget. It first shows that an activity started without
 * a widget id cancels at once. It then places two widgets, opens the list for the first, and taps
 * a note. It expects the note id to be stored under the widget's preference key, the widget views
 * to be redrawn, and the widget id to be returned as an OK result. Configuring the second widget
 * must leave the first one's click intents unchanged.
 */
package com.lorrorex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.model.Note;
import app.notes.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class ConfigurableWidgetActivityTest {

    @Test
    public void tappedNoteIsStoredAndPushedToTheWidget() {
        Application app = RuntimeEnvironment.getApplication();
        // With no intent and so no EXTRA_APPWIDGET_ID, the activity is expected to end itself with
        // RESULT_CANCELED.
        ConfigurableWidgetActivity noId =
                Robolectric.buildActivity(ConfigurableWidgetActivity.class).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

        NotesDao dao = new NotesDao(app);
        dao.insertNote(new Note("call Bob", "Todo", false));
        // The "#90CAF9" string is expected back as the widget background 0xFF90CAF9, with opaque
        // alpha added.
        Note shop = new Note("[x] milk\n[ ] eggs", "Shop", "#90CAF9", true);
        shop.setChecked(true);
        String shopId = String.valueOf(dao.insertNote(shop));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(StickyNoteWidget.class, R.layout.sticky_note_widget);
        int secondId = widgets.createWidget(StickyNoteWidget.class, R.layout.sticky_note_widget);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigurableWidgetActivity activity =
                Robolectric.buildActivity(ConfigurableWidgetActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // RecyclerView only creates rows when it is measured and laid out; an exact 1080 width and
        // a 5000 px tall layout let every row attach, so getChildCount counts all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 5000);
        // Two note rows plus an ad row at index 2; Shop, inserted second, is expected in row 0.
        assertEquals(3, list.getChildCount());
        assertNotNull(list.getChildAt(2).findViewById(R.id.widget_list_adView));
        View shopRow = list.getChildAt(0);
        assertEquals("Shop", ((TextView) shopRow.findViewById(R.id.title)).getText().toString());

        shopRow.performClick();

        // The stored value is the note id as a string, under "Sticky_Notes" followed by the widget
        // id.
        assertEquals(shopId, PreferenceManager.getDefaultSharedPreferences(app)
                .getString("Sticky_Notes" + widgetId, null));
        View widget = widgets.getViewFor(widgetId);
        TextView title = widget.findViewById(R.id.widgetTitle);
        assertEquals("Shop", title.getText().toString());
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        TextView content = widget.findViewById(R.id.widgetContent);
        assertEquals("\u2713 milk\n\u25FB eggs", content.getText().toString());
        assertEquals(0xFF9E9E9E, content.getCurrentTextColor());
        assertEquals(0xFF90CAF9, ((ColorDrawable) widget.getBackground()).getColor());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // A default of -1 makes a missing extra fail the comparison instead of matching by
        // accident.
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // A second widget set to another checklist leaves the first one's taps alone.
        dao.insertNote(new Note("[ ] tent", "Pack", true));
        // The copied intent keeps the configure action, and putExtra overrides only the widget id
        // with secondId.
        activity = Robolectric.buildActivity(ConfigurableWidgetActivity.class, new Intent(intent)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, secondId)).setup().get();
        list = activity.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 5000);
        // Row 0 is now expected to be the newly inserted Pack note.
        list.getChildAt(0).performClick();
        assertEquals("Pack", ((TextView) widgets.getViewFor(secondId).findViewById(R.id.widgetTitle)).getText().toString());
        // content still belongs to the first widget's view, so its click must open Shop. Each
        // getNextStartedActivity call takes one started intent off the queue.
        content.performClick();
        assertEquals(shopId, shadowOf(app).getNextStartedActivity().getStringExtra("item_id"));
        widget.findViewById(R.id.widget_header).performClick();
        assertEquals(widgetId, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
