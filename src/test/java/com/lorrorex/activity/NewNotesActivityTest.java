/*
 * Drives NewNotesActivity under Robolectric and holds the static helpers that the detail and
 * checklist tests import. The helpers start a screen with an optional "item_id" extra and store
 * and read notes through a fresh NotesDao. They also build and select menu items, answer dialogs,
 * and inspect the intents and broadcasts a screen sent. The tests cover saving, receiving shared
 * text, editing, reverting, discarding, deleting, sending, recolouring and the back key.
 */
package com.lorrorex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

import app.model.Note;
import app.notes.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class NewNotesActivityTest {
    // Helpers shared with the detail and checklist tests.
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotesDao dao() {
        return new NotesDao(app());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * the helpers read them; without an id the screen opens as a new note.
     */
    static <T extends Activity> T start(Class<T> screen, String id) {
        Intent intent = new Intent(app(), screen);
        if (id != null) intent.putExtra("item_id", id);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Every stored note gets the colour #90CAF9, which the later colour checks rely on; the new
     * row id is returned as the string the screens take as "item_id".
     */
    static String store(String title, String content, boolean checklist) {
        return String.valueOf(dao().insertNote(new Note(content, title, "#90CAF9", checklist)));
    }

    static String stored(String id) {
        Note n = dao().getNote(id);
        return n.getTitle() + "|" + n.getContent() + "|" + n.getColor() + "|" + n.isChecklist();
    }

    /**
     * Calls create and then prepare, in the framework's order, so items shown or hidden in the
     * prepare step are reflected.
     */
    static RoboMenu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity a, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(item));
    }

    /**
     * Idling the main looper runs whatever the click posted before the test checks the result.
     */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the view's background is a plain ColorDrawable.
     */
    static int background(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /**
     * True when any broadcast so far was a widget update aimed at StickyNoteWidget.
     */
    static boolean widgetsUpdated() {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                && i.getComponent().getShortClassName().equals(".widget.StickyNoteWidget"));
    }

    /**
     * Cancelling the confirm dialog keeps the note; confirming deletes it, updates the widgets and
     * returns to the list.
     */
    static void deletesAfterConfirming(Activity a, String id) {
        select(a, R.id.action_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(dao().getNote(id));
        select(a, R.id.action_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(dao().getNote(id));
        assertTrue(widgetsUpdated());
        assertEquals(".activity.NotesListActivity", started(a));
    }

    // Cancels the colour picker, then picks a colour.
    static void recolour(Activity a, int view, int colour) {
        int before = background(a, view);
        select(a, R.id.action_color);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(before, background(a, view));
        select(a, R.id.action_color);
        // Each swatch in the dialog is tagged with its colour value, which is how the view to
        // click is found.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(colour).performClick();
        assertEquals(colour, background(a, view));
    }

    static void back(Activity a) {
        // Calls onKeyDown directly, with a key-down event for back.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // Keys other than back are left to the system, e.g. the volume keys.
    static void volumeKeyNotTaken(Activity a) {
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * A null title leaves the title field as it is.
     */
    private static void type(Activity a, String title, String content) {
        if (title != null) ((EditText) a.findViewById(R.id.title)).setText(title);
        ((EditText) a.findViewById(R.id.editText)).setText(content);
    }

    static void save(Activity a) {
        a.findViewById(R.id.save).performClick();
    }

    @Test
    public void saveNewNoteStoresItAndRefusesBlank() {
        NewNotesActivity a = start(NewNotesActivity.class, null);
        save(a);
        assertEquals("Can not Save blank note", ShadowToast.getTextOfLatestToast());
        assertTrue(dao().getAllNotes().isEmpty());

        type(a, "Shopping", "eggs");
        save(a);
        // The first save gets id 1 in the fresh database and the default colour #FFF59D.
        assertEquals("Shopping|eggs|#FFF59D|false", stored("1"));
        assertEquals(".activity.NotesListActivity", started(a));
        type(a, "", "0123456789abcdefghij");
        save(a);
        // With a blank title the first 15 characters of the content become the title: the 10
        // digits plus "abcde".
        assertEquals("0123456789abcde", dao().getNote("2").getTitle());
    }

    @Test
    public void sharedTextLandsInContent() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // The manifest routes plain-text shares to this screen; without the extra text the content
        // stays empty.
        assertEquals(NewNotesActivity.class.getName(), app().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        NewNotesActivity a = Robolectric.buildActivity(NewNotesActivity.class, share).setup().get();
        assertEquals("shared words", text(a, R.id.editText));

        share.removeExtra(Intent.EXTRA_TEXT);
        a = Robolectric.buildActivity(NewNotesActivity.class, share).setup().get();
        assertEquals("", text(a, R.id.editText));
    }

    @Test
    public void saveEditedNoteKeepsCreationAndPin() {
        String id = store("Title", "body", false);
        Note before = dao().getNote(id);
        before.setPinned(true);
        dao().updateNote(before, false);

        NewNotesActivity a = start(NewNotesActivity.class, id);
        assertNotNull(menu(a).findItem(R.id.action_delete));
        assertEquals("body", text(a, R.id.editText));
        type(a, null, "new body");
        save(a);
        // The title and the stored colour stay, and only the content changes.
        assertEquals("Title|new body|#90CAF9|false", stored(id));
        Note saved = dao().getNote(id);
        // Saving updates the same row: creation time and pin survive and the count stays at one.
        assertEquals(before.getCreatedAt() + " true 1", saved.getCreatedAt() + " " + saved.isPinned() + " " + dao().getAllNotes().size());
        assertTrue(widgetsUpdated());

        // An id that is no longer stored opens a blank new note.
        a = start(NewNotesActivity.class, "404");
        assertNull(menu(a).findItem(R.id.action_delete));
    }

    @Test
    public void revertRestoresStoredTextAndDiscardLeaves() {
        String id = store("Title", "stored", false);
        NewNotesActivity a = start(NewNotesActivity.class, id);
        type(a, "Other", "changed");
        select(a, R.id.action_revert);
        // Revert restores both fields from the stored note.
        assertEquals("Title|stored", text(a, R.id.title) + "|" + text(a, R.id.editText));

        type(a, null, "changed");
        // Discard leaves for the list without writing the change.
        select(a, R.id.action_discard);
        assertEquals(".activity.NotesListActivity", started(a));
        assertEquals("stored", dao().getNote(id).getContent());

        // A new note has nothing to revert to: the draft stays.
        a = start(NewNotesActivity.class, null);
        type(a, "", "draft");
        select(a, R.id.action_revert);
        assertEquals("draft", text(a, R.id.editText));
    }

    @Test
    public void deleteAfterConfirming() {
        String id = store("Title", "body", false);
        deletesAfterConfirming(start(NewNotesActivity.class, id), id);
    }

    @Test
    public void sendSharesContentOrTitle() {
        // With empty content the title is what gets sent, in a chooser wrapped around a text/plain
        // send.
        NewNotesActivity a = start(NewNotesActivity.class, store("Only title", "", false));
        select(a, R.id.action_send);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " text/plain", chooser.getAction() + " " + send.getType());
        assertEquals("Only title", send.getStringExtra(Intent.EXTRA_TEXT));

        type(a, null, "the content");
        select(a, R.id.action_send);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("the content", send.getStringExtra(Intent.EXTRA_TEXT));

        type(a, "", "");
        select(a, R.id.action_send);
        // With nothing to send, a toast appears and no activity is started.
        assertEquals("Can not share blank note", ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
    }

    @Test
    public void colourChangesBackgroundAndIsStoredOnSave() {
        String id = store("Title", "body", false);
        NewNotesActivity a = start(NewNotesActivity.class, id);
        recolour(a, R.id.new_notes, 0xFFEF9A9A);
        // Picking a colour changes only the screen until the note is saved.
        assertEquals("#90CAF9", dao().getNote(id).getColor());
        save(a);
        assertEquals("#EF9A9A", dao().getNote(id).getColor());
    }

    @Test
    public void backAsksOnlyWhenChanged() {
        String id = store("Title", "body", false);
        NewNotesActivity a = start(NewNotesActivity.class, id);
        volumeKeyNotTaken(a);
        back(a);
        assertTrue(a.isFinishing());

        a = start(NewNotesActivity.class, id);
        type(a, null, "changed");
        back(a);
        // Changed text makes back ask first; the positive answer saves the change.
        assertFalse(a.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("changed", dao().getNote(id).getContent());

        // An empty new note leaves without asking.
        a = start(NewNotesActivity.class, null);
        back(a);
        assertTrue(a.isFinishing());
    }
}
