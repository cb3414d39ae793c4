/*
 * Drives CheckListViewActivity under Robolectric: loading a stored checklist into rows, editing
 * and saving it, and creating a new one. Further tests cover checking or unchecking every item,
 * the info counts, sharing, deleting, recolouring and the back key. Helpers imported from the two
 * other activity tests start screens, store notes and read results back.
 */
package com.lorrorex.activity;

import static com.lorrorex.activity.NewNotesActivityTest.*;
import static com.lorrorex.activity.NotesDetailActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.ViewGroup;
import android.widget.*;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import app.model.Note;

@RunWith(RobolectricTestRunner.class)
public class CheckListViewActivityTest {
    /**
     * Items are stored one per line, joined by the platform line separator, each starting with "[
     * ] " or "[x] ".
     */
    private static final String NL = System.lineSeparator();
    private static final String LIST = "[ ] milk" + NL + "[x] eggs";

    /**
     * The container holds one row per item and then a single EditText for a new item; each row's
     * first child is its CheckBox.
     */
    private static ViewGroup rows(Activity a) {
        return a.findViewById(R.id.edittext);
    }

    private static CheckBox box(Activity a, int row) {
        return (CheckBox) ((ViewGroup) rows(a).getChildAt(row)).getChildAt(0);
    }

    // The rows' check marks, e.g. "-x": one unchecked and one checked item.
    private static String marks(Activity a) {
        String marks = "";
        // Stops one short of the child count to skip the trailing new-item field.
        for (int i = 0; i < rows(a).getChildCount() - 1; i++) marks += box(a, i).isChecked() ? "x" : "-";
        return marks;
    }

    private static void addItem(Activity a, String item) {
        ((EditText) rows(a).getChildAt(rows(a).getChildCount() - 1)).setText(item);
    }

    @Test
    public void editTurnsTextIntoRowsAndSavesUpdate() {
        String id = store("List", LIST, true);
        Long created = dao().getNote(id).getCreatedAt();
        CheckListViewActivity a = start(CheckListViewActivity.class, id);
        assertEquals("-x", marks(a));
        box(a, 1).setChecked(false);
        addItem(a, "bread");
        ((EditText) a.findViewById(R.id.title)).setText("");
        save(a);
        // The blank title is saved as "Checklist", the unticked eggs as "[ ] eggs", and the typed
        // item is appended as "[ ] bread"; the colour is kept.
        assertEquals("Checklist|[ ] milk" + NL + "[ ] eggs" + NL + "[ ] bread|#90CAF9|true", stored(id));
        assertEquals(created, dao().getNote(id).getCreatedAt());
        assertTrue(widgetsUpdated());
        assertEquals(".activity.NotesListActivity", started(a));
    }

    @Test
    public void saveNewChecklistStoresItAndRefusesBlank() {
        CheckListViewActivity a = start(CheckListViewActivity.class, null);
        // A new checklist offers no menu items.
        assertEquals(0, menu(a).size());
        save(a);
        assertEquals("Can not Save blank note", ShadowToast.getTextOfLatestToast());
        assertTrue(dao().getAllNotes().isEmpty());

        addItem(a, "bread");
        save(a);
        // Id 1 is the first row of the fresh database, since the refused save stored nothing.
        Note saved = dao().getNote("1");
        assertEquals("Checklist|[ ] bread|true", saved.getTitle() + "|" + saved.getContent() + "|" + saved.isChecklist());
    }

    @Test
    public void checkAllAndUncheckAllFlipEveryMarker() {
        String id = store("List", LIST, true);
        CheckListViewActivity a = start(CheckListViewActivity.class, id);
        flip(a, id, true);
        // Every marker in the stored text flips, and the boxes on screen follow.
        assertEquals("List|[x] milk" + NL + "[x] eggs|#90CAF9|true", stored(id));
        assertEquals("xx", marks(a));
        flip(a, id, false);
        assertEquals("List|[ ] milk" + NL + "[ ] eggs|#90CAF9|true", stored(id));
        assertEquals("--", marks(a));
    }

    @Test
    public void infoShowsItemCounts() {
        // Three items, one of them ticked, give the counts 3, 1 and 2.
        CheckListViewActivity a = start(CheckListViewActivity.class, store("List", LIST + NL + "[ ] jam", true));
        assertTrue(menu(a).findItem(R.id.action_info).isVisible());
        select(a, R.id.action_info);
        assertEquals("Total Items: 3\nTotal check: 1\nTotal uncheck: 2",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void shareAsTextOrImage() {
        CheckListViewActivity a = start(CheckListViewActivity.class, store("List", LIST, true));
        box(a, 0).setChecked(true);
        // The box ticked on screen counts, not the stored "[ ] milk", so both items are shared as
        // "[x]".
        assertEquals("[x] eggs" + NL + "[x] milk", shareTextAndImage(a));
    }

    @Test
    public void deleteAfterConfirming() {
        String id = store("List", LIST, true);
        deletesAfterConfirming(start(CheckListViewActivity.class, id), id);
        // A stale widget may still open the deleted note.
        assertTrue(start(CheckListViewActivity.class, id).isFinishing());
    }

    @Test
    public void colourIsStoredAtOnce() {
        String id = store("List", LIST, true);
        // Unlike a text note, the picked colour is stored at once, without a save.
        recolour(start(CheckListViewActivity.class, id), R.id.check_list, 0xFFCE93D8);
        assertEquals("List|" + LIST + "|#CE93D8|true", stored(id));
    }

    @Test
    public void backAsksOnlyWhenChanged() {
        String id = store("List", LIST, true);
        CheckListViewActivity a = start(CheckListViewActivity.class, id);
        volumeKeyNotTaken(a);
        back(a);
        assertTrue(a.isFinishing());

        a = start(CheckListViewActivity.class, id);
        // Any change makes back ask first; the negative answer leaves and keeps the stored list as
        // it was.
        box(a, 0).setChecked(true);
        back(a);
        assertFalse(a.isFinishing());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(LIST, dao().getNote(id).getContent());

        a = start(CheckListViewActivity.class, null);
        back(a);
        assertTrue(a.isFinishing());
    }
}
