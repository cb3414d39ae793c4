/*
 * Robolectric tests for the main notes list. Each test seeds notes through NotesDao, starts
 * NotesListActivity with start(), which keeps it in the activity field, and then lays out the
 * RecyclerView to read or tap its rows. Row popups, colour and confirm dialogs, and the selection
 * action mode are driven through Robolectric shadows or reflection. The stored notes and the
 * started intents are then checked. Most row helpers depend on start() having been called first,
 * because they read the activity field.
 */
package com.lorrorex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Arrays.asList;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.model.Note;
import app.notes.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class NotesListActivityTest {
    private NotesListActivity activity;
    /**
     * The ARGB colours match both the colour tags on the dialog swatches and the row backgrounds.
     * DEFAULT is the background shown for a note stored with a null colour.
     */
    private static final int DEFAULT = 0xFFFFF59D, BLUE = 0xFF90CAF9, RED = 0xFFEF9A9A;

    private static List<String> shownTitles(NotesListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A zero measure spec is UNSPECIFIED. Measuring and then laying out into a tall 1080x5000
        // box makes the RecyclerView create a child for every row; without a layout it has no
        // children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view, such as the ad slot, are skipped, so the list holds only
            // note titles.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private List<String> titles() {
        return shownTitles(activity);
    }

    private int shown(int viewId) {
        return activity.findViewById(viewId).getVisibility();
    }

    private static void orderBy(String value) {
        // commit() writes synchronously, so an activity started right after this call reads the
        // new order.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("order_by", value).commit();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotesDao dao() {
        return new NotesDao(app());
    }

    /** Waits out the clock's millisecond so each note gets its own dates. */
    private static void store(String title, String content, boolean checklist, String color) {
        dao().insertNote(new Note(content, title, color, checklist));
        // Spinning until two milliseconds have passed ensures the clock has crossed at least one
        // full millisecond. Creation and update dates then strictly follow insertion order, which
        // the date-ordered assertions rely on.
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() < t + 2; )
            Thread.yield();
    }

    private static void store(String title, String content) {
        store(title, content, false, null);
    }

    private static void backdate(String title, long created) {
        // The note is rebuilt with the same id, the same title, empty content and the given
        // creation value. The other fields are null or false. The false flag is the one used when
        // pinning; the sort test shows that true instead moves a note to the top of the
        // updated-date order.
        dao().updateNote(new Note(stored(title).getId(), title, "", null, created, null, null, null, null,
                null, null, false, false, false), false);
    }

    private NotesListActivity start() {
        // The new activity replaces the field, so every row helper from here on reads the latest
        // screen.
        return activity = Robolectric.buildActivity(NotesListActivity.class).setup().get();
    }

    private View row(String title) {
        // Called only for its layout side effect, so that the rows exist before they are searched.
        shownTitles(activity);
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // A null title matches a row that has no title view, which is how the ad slot is
            // reached.
            if (text == null ? title == null : text.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    private String text(String title, int viewId) {
        return ((TextView) row(title).findViewById(viewId)).getText().toString();
    }

    private int colourOf(String title) {
        return ((ColorDrawable) row(title).getBackground()).getColor();
    }

    private PopupMenu rowMenu(String title, int itemId) {
        row(title).findViewById(R.id.options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // An itemId of 0 only opens the popup, so a test can inspect which items the menu shows
        // without choosing one.
        if (itemId != 0)
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return popup;
    }

    private static Note stored(String title) {
        // Returns the first stored note with that title, or null. Titles are unique within each
        // test.
        for (Note note : dao().getAllNotes())
            if (note.getTitle().equals(title))
                return note;
        return null;
    }

    private static Intent started() {
        // getNextStartedActivity consumes the recorded intent. Each call therefore sees the next
        // activity started, and returns null when none is left.
        return shadowOf((android.app.Application) app()).getNextStartedActivity();
    }

    private static void assertOpened(Class<?> screen, String title) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A null title checks only the target screen, as for the new-note and new-checklist
        // buttons, which pass no id.
        if (title != null)
            assertEquals(stored(title).getId(), intent.getStringExtra("item_id"));
    }

    private static String sharedText() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static View swatch(int colour) {
        // Swatches are tagged with their colour as an Integer. findViewWithTag compares with
        // equals, so the boxed int matches.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewWithTag(colour);
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The main looper is idled so that work posted by the button, such as refreshing the list
        // after a delete, has run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    private ActionMode mode() {
        // The activity's private actionMode field, read by reflection. It is null while no
        // selection is active.
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private CharSequence title() {
        return mode().getTitle();
    }

    private void modeAction(int itemId) {
        mode().getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void startsWithStoredNotesAndSortLabel() {
        NotesDao dao = new NotesDao(RuntimeEnvironment.getApplication());
        dao.insertNote(new Note("first content", "First", false));
        dao.insertNote(new Note("second content", "Second", false));

        NotesListActivity activity = Robolectric.buildActivity(NotesListActivity.class).setup().get();

        List<String> titles = shownTitles(activity);
        assertEquals(2, titles.size());
        assertEquals(true, titles.contains("First") && titles.contains("Second"));
        // Without a stored order preference, the label reports the updated-date order.
        assertEquals("Notes sorted by updated date",
                ((TextView) activity.findViewById(R.id.sort_by)).getText().toString());
    }

    @Test
    public void listShowsTitlesDatesColoursAdSlotsOrEmptyView() {
        start();
        assertEquals(View.VISIBLE, shown(R.id.empty_view));
        // With no notes, the empty view shows and the sort label is only INVISIBLE, so it keeps
        // its space.
        assertEquals(View.INVISIBLE, shown(R.id.sort_by));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());

        for (String title : new String[]{"e", "d", "c", "b"})
            store(title, "");
        store("a", "", false, "#90CAF9");
        long now = System.currentTimeMillis();
        // Note e is backdated three days in milliseconds. Note d gets a value in seconds, (now -
        // 2h) / 1000, yet the test expects "2 hours ago" for it. The date labels therefore accept
        // both units.
        backdate("e", now - 3 * 86400000L);
        backdate("d", (now - 2 * 3600000L) / 1000);
        start();
        assertEquals(View.GONE, shown(R.id.empty_view));
        // Newest first by updated date. Backdating with the false flag changed only creation
        // values, so e still sits last.
        assertEquals(asList("a", "b", "c", "d", "e"), titles());
        RecyclerView list = activity.findViewById(R.id.list);
        // Five notes give six adapter items, because an ad slot of view type 1 is inserted at
        // position 4.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(4));
        assertEquals("just now", text("a", R.id.create_date));
        assertEquals("just now", text("e", R.id.date));
        assertEquals("3 days ago", text("e", R.id.create_date));
        assertEquals("2 hours ago", text("d", R.id.create_date));
        assertEquals(BLUE, colourOf("a"));
        assertEquals(DEFAULT, colourOf("e"));
    }

    @Test
    public void sortOrderReadAtStartAndChosenInDialogPinnedFirst() {
        // An unknown order value leaves the label suffix empty. The list then reads cherry
        // (updated last), apple, Banana, and finally the pinned Aardvark, which is not moved
        // first.
        orderBy("bogus");
        store("Aardvark", "");
        Note pinned = stored("Aardvark");
        pinned.setPinned(true);
        dao().updateNote(pinned, false);
        store("Banana", "");
        store("cherry", "");
        store("apple", "");
        dao().updateNote(stored("cherry"), true);
        start();
        TextView label = activity.findViewById(R.id.sort_by);
        assertEquals("Notes sorted by ", label.getText().toString());
        assertEquals(asList("cherry", "apple", "Banana", "Aardvark"), titles());

        String[][] orders = {{"created date", "Aardvark", "apple", "cherry", "Banana"},
                {"updated date", "Aardvark", "cherry", "apple", "Banana"},
                {"alphabetically A > Z", "Aardvark", "apple", "Banana", "cherry"},
                {"alphabetically Z > A", "Aardvark", "cherry", "Banana", "apple"}};
        for (int order = 0; order < 4; order++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
            ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The dialog marks the current order. The first dialog shows -1 because "bogus"
            // matches no choice, and each later dialog shows the previous pick.
            assertEquals(order - 1, choices.getCheckedItemPosition());
            choices.performItemClick(null, order, order);
            assertEquals("Notes sorted by " + orders[order][0], label.getText().toString());
            // In all four chosen orders the pinned Aardvark comes first. The alphabetical orders
            // ignore case, so apple sorts before Banana.
            assertEquals(asList(orders[order]).subList(1, 5), titles());
        }

        orderBy("alphabetically_ZA");
        // The stored preference is read again when the screen starts.
        assertEquals(asList(orders[3]).subList(1, 5), shownTitles(start()));
    }

    @Test
    public void searchFiltersByTitleOrContentIgnoringCase() throws Exception {
        store("Apple pie", "flour");
        store("Shopping", "Buy APPLES");
        store("Plums", "berries");
        start();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();

        String[][] cases = {{"apple", "Shopping", "Apple pie"}, {"BERRIES", "Plums"}, {"zzz"},
                {"", "Plums", "Shopping", "Apple pie"}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            List<String> expected = asList(c).subList(1, c.length);
            // Filtering finishes asynchronously, so the test polls for up to 300 × 10 ms, idling
            // the main looper each time, before the final assert. An empty query brings back every
            // note, newest first.
            for (int i = 0; i < 300 && !titles().equals(expected); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(expected, titles());
        }
    }

    @Test
    public void floatingButtonTogglesMenuAndOpensNewNoteOrChecklist() {
        start();
        View fab = activity.findViewById(R.id.fab), note = activity.findViewById(R.id.fab1),
                checklist = activity.findViewById(R.id.fab2), label = activity.findViewById(R.id.text_view_note);
        assertFalse(note.isShown() || checklist.isShown());
        fab.performClick();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(note.isClickable() && checklist.isClickable());
        fab.performClick();
        // Closing hides the label with INVISIBLE and makes the mini buttons unclickable again.
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertFalse(note.isClickable() || checklist.isClickable());

        fab.performClick();
        note.performClick();
        assertOpened(NewNotesActivity.class, null);
        // The checklist button still responds after the note button has started the editor.
        checklist.performClick();
        assertOpened(CheckListViewActivity.class, null);
    }

    @Test
    public void rowMenuPinsAndUnpinsAndListResorts() {
        store("old", "");
        store("new", "");
        start();
        // The popup is built when it opens, so a note that was unpinned at that moment shows no
        // unpin item. Once pinned, old sorts ahead of the newer note.
        assertFalse(rowMenu("old", R.id.action_pin).getMenu().findItem(R.id.action_unpin).isVisible());
        assertEquals(asList("old", "new"), titles());
        assertTrue(stored("old").isPinned());

        PopupMenu popup = rowMenu("old", R.id.action_unpin);
        assertFalse(popup.getMenu().findItem(R.id.action_pin).isVisible());
        assertEquals(asList("new", "old"), titles());
        assertFalse(stored("old").isPinned());
    }

    @Test
    public void rowMenuColourStoresPickedColourAsHex() {
        store("other", "");
        store("note", "");
        start();
        rowMenu("note", R.id.action_color);
        // A note with no stored colour has the DEFAULT swatch marked as selected.
        assertTrue(swatch(DEFAULT).isSelected());
        swatch(BLUE).performClick();
        assertEquals("#90CAF9", stored("note").getColor());
        assertEquals(BLUE, colourOf("note"));

        rowMenu("note", R.id.action_color);
        assertTrue(swatch(BLUE).isSelected());
        // Cancelling the dialog keeps the previously stored colour.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals("#90CAF9", stored("note").getColor());
        rowMenu("note", R.id.action_color);
        swatch(RED).performClick();
        assertEquals("#EF9A9A", stored("note").getColor());
        assertEquals(DEFAULT, colourOf("other"));
    }

    @Test
    public void rowMenuCopiesAndSharesContent() {
        store("note", "the content");
        start();
        rowMenu("note", R.id.action_copy);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the content", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Content copied!!", ShadowToast.getTextOfLatestToast());
        rowMenu("note", R.id.action_share);
        assertEquals("the content", sharedText());
    }

    @Test
    public void rowMenuDeletesOnlyAfterConfirming() {
        store("note", "");
        start();
        rowMenu("note", R.id.action_delete);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asList("note"), titles());
        assertEquals(1, dao().getAllNotes().size());

        rowMenu("note", R.id.action_delete);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(titles().isEmpty());
        assertTrue(dao().getAllNotes().isEmpty());
        assertEquals(View.INVISIBLE, shown(R.id.sort_by));
    }

    @Test
    public void tappingRowOrEditOpensScreenForTextOrChecklist() {
        // Checklist content is stored as lines marked "[ ]" or "[x]".
        store("list", "[ ] a", true, null);
        store("text", "body");
        start();
        row("text").performClick();
        assertOpened(NotesDetailActivity.class, "text");
        row("list").performClick();
        assertOpened(CheckListViewActivity.class, "list");
        // Tapping the ad row opens no screen.
        row(null).performClick();
        assertNull(started());
        rowMenu("text", R.id.action_edit);
        assertOpened(NewNotesActivity.class, "text");
        rowMenu("list", R.id.action_edit);
        assertOpened(CheckListViewActivity.class, "list");
    }

    @Test
    public void rowMenuCountsAndMarksChecklistCompleteOrIncomplete() {
        store("list", "[ ] a\n[x] b\n[ ] c", true, null);
        store("text", "plain");
        start();
        assertFalse(rowMenu("text", 0).getMenu().findItem(R.id.action_mark_info).isVisible());
        rowMenu("list", R.id.action_mark_info);
        // The counts come from the markers: three lines, one "[x]" and two "[ ]".
        assertEquals("Total Items: 3\nTotal check: 1\nTotal uncheck: 2",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertFalse(rowMenu("list", R.id.action_mark_complete).getMenu()
                .findItem(R.id.action_mark_incomplete).isVisible());
        // Marking complete rewrites every line to "[x]", sets the note checked and strikes through
        // its title. Marking incomplete reverses all three.
        assertEquals("[x] a\n[x] b\n[x] c", stored("list").getContent());
        assertTrue(stored("list").isChecked());
        TextView title = row("list").findViewById(R.id.title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        PopupMenu popup = rowMenu("list", R.id.action_mark_incomplete);
        assertFalse(popup.getMenu().findItem(R.id.action_mark_complete).isVisible());
        assertEquals("[ ] a\n[ ] b\n[ ] c", stored("list").getContent());
        assertFalse(stored("list").isChecked());
    }

    @Test
    public void longPressStartsSelectionTapsToggleAndShareNeedsOne() {
        store("b", "b content");
        store("a", "a content");
        start();
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        row("a").performLongClick();
        // A long press starts selection with the count as the mode title and hides the floating
        // button.
        assertEquals("1", title());
        assertTrue(fab.isOrWillBeHidden());
        row("b").performClick();
        assertEquals("2", title());
        // Share is shown only while exactly one note is selected.
        assertFalse(mode().getMenu().findItem(R.id.action_share_note).isVisible());
        row("a").performClick();
        assertEquals("1", title());
        assertTrue(mode().getMenu().findItem(R.id.action_share_note).isVisible());
        // Taps during selection toggle notes instead of opening them.
        assertNull(started());
        row("b").performClick();
        // Deselecting the last note ends the mode and brings the button back.
        assertNull(mode());
        assertFalse(fab.isOrWillBeHidden());

        row("b").performLongClick();
        modeAction(R.id.action_share_note);
        assertEquals("b content", sharedText());
        assertNull(mode());
        // Sharing ends the mode, so a new long press starts a fresh count at 1.
        row("b").performLongClick();
        assertEquals("1", title());
    }

    @Test
    public void selectAllThenColourOrDeleteAfterConfirming() {
        store("b", "");
        store("a", "");
        start();
        row("a").performLongClick();
        modeAction(R.id.action_select_all);
        assertEquals("2", title());
        modeAction(R.id.action_color);
        swatch(BLUE).performClick();
        assertEquals("#90CAF9", stored("a").getColor());
        assertEquals("#90CAF9", stored("b").getColor());
        // Colouring applies to every selected note and then ends the mode.
        assertNull(mode());

        row("a").performLongClick();
        modeAction(R.id.action_select_all);
        modeAction(R.id.action_delete);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, dao().getAllNotes().size());
        // Declining the delete keeps both notes and the selection.
        assertEquals("2", title());
        modeAction(R.id.action_delete);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dao().getAllNotes().isEmpty());
        assertTrue(titles().isEmpty());
        assertEquals(View.INVISIBLE, shown(R.id.sort_by));
        assertNull(mode());
    }

    @Test
    public void shareAppSendsTextAndSecondBackExits() {
        start();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_icon)));
        assertTrue(sharedText().contains("I just downloaded Sticky Notes"));
        // The first back press only shows a toast, and the second one finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
