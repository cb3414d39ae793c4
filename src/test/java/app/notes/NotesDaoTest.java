/*
 * Exercises NotesDao against a real SQLite database under Robolectric. It covers inserting,
 * reading, newest-first ordering by update time, and updates that do or do not touch that time. It
 * also covers deletes, lookups of missing ids and upgrades from older schema versions.
 */
package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Note;

@RunWith(RobolectricTestRunner.class)
public class NotesDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so the note counts below see only this
     * test's rows.
     */
    private final NotesDao dao = new NotesDao(context);

    @Test
    public void storesReadsUpdatesAndDeletesNotes() {
        long first = dao.insertNote(new Note("a content", "A", "#112233", false));
        // The pause puts the second note's timestamps after the first's, so the newest-first order
        // checked below is fixed.
        SystemClock.sleep(5);
        long second = dao.insertNote(new Note("[ ] b", "B", true));

        Note a = dao.getNote(String.valueOf(first));
        assertEquals("A", a.getTitle());
        assertEquals("a content", a.getContent());
        assertEquals("#112233", a.getColor());
        assertFalse(a.isChecklist());
        assertTrue(dao.getNote(String.valueOf(second)).isChecklist());

        // Most recently updated first.
        List<Note> all = dao.getAllNotes();
        assertEquals("B", all.get(0).getTitle());
        assertEquals("A", all.get(1).getTitle());

        // An update that keeps the time keeps the order; one that touches it moves the note up.
        a.setPinned(true);
        a.setChecked(true);
        // Passing false keeps the stored update time; the call returns how many rows changed, one
        // here.
        assertEquals(1, dao.updateNote(a, false));
        Note stored = dao.getNote(a.getId());
        assertTrue(stored.isPinned() && stored.isChecked());
        assertEquals(a.getUpdatedAt(), stored.getUpdatedAt());
        assertEquals(a.getCreatedAt(), stored.getCreatedAt());
        assertEquals("B", dao.getAllNotes().get(0).getTitle());
        SystemClock.sleep(5);
        // Passing true sets a new update time, so A now sorts ahead of B.
        dao.updateNote(a, true);
        assertEquals("A", dao.getAllNotes().get(0).getTitle());

        dao.deleteNote(a.getId());
        assertNull(dao.getNote(a.getId()));
        assertEquals(1, dao.getAllNotes().size());
    }

    @Test
    public void missingIdsFindNothingAndChangeNothing() {
        dao.insertNote(new Note("x", "X", false));
        assertNull(dao.getNote("999"));
        // A note whose id no row has: the update changes zero rows and the delete leaves the one
        // stored note alone.
        Note ghost = new Note("999", "G", "g", null, 0L, null, null, null, null, null, null, false, false, false);
        assertEquals(0, dao.updateNote(ghost, true));
        dao.deleteNote("999");
        assertEquals(1, dao.getAllNotes().size());
    }

    @Test
    public void upgradesOldDatabasesAndRefusesUnknownVersions() {
        // Version 1 has no checkList column and version 2 adds it. setVersion records the schema
        // version the open helper compares when the DAO first opens the file. That open runs the
        // upgrade, and the old row must read back with its content and with checklist and pin both
        // false.
        for (int version = 1; version <= 2; version++) {
            context.deleteDatabase("NOTES.DB");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("NOTES.DB"), null);
            old.execSQL("create table NOTES(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, bgColor TEXT, createDate INTEGER, updateDate INTEGER, done INTEGER DEFAULT 0"
                    + (version == 2 ? ", checkList INTEGER DEFAULT 0" : "") + ")");
            old.execSQL("insert into NOTES(title, content, createDate, updateDate) values ('Old', 'kept', 1, 2)");
            old.setVersion(version);
            old.close();

            Note note = dao.getAllNotes().get(0);
            assertEquals("kept", note.getContent());
            assertFalse(note.isChecklist() || note.isPinned());
        }

        NotesDbHelper helper = new NotesDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Old version 7 to new version 3 is a pair the helper does not handle, and it is expected
        // to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> helper.onUpgrade(db, 7, 3));
        helper.close();
    }
}
