/*
 * Reads and writes rows of the NOTES table and maps them to Note objects. Every public data method
 * calls open on entry and close before returning, so each call works on a fresh helper and
 * writable database and no connection stays open between calls. Reads turn the two stored
 * millisecond timestamps into several preformatted strings through formatDate. Writes store the
 * note's three flags as 1 or 0 integer columns.
 */
package app.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.Note;

public class NotesDao {
    /**
     * Kept so that open can build a new NotesDbHelper on every call.
     */
    private final Context context;
    // Database fields
    private SQLiteDatabase database;
    /**
     * Both are replaced on every open; close acts on the helper from the latest open, so close
     * needs a prior open on this instance because dbHelper is null until then.
     */
    private NotesDbHelper dbHelper;

    public NotesDao(Context context) {
        this.context = context;
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone and
     * locale, building a new formatter per call; for example a time of 14:05 under "hh:mm a" gives
     * "02:05 PM" because hh is the 12-hour field. dateFrom must be non-null since it is unboxed
     * for setTimeInMillis.
     */
    public static String formatDate(Long dateFrom, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateFrom);
        return formatter.format(calendar.getTime());
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Deletes by the id column; an id that matches no row deletes nothing and raises no error.
     */
    public void deleteNote(String id) {
        this.open();
        database.delete("NOTES", "id=?", new String[]{String.valueOf(id)});
        this.close();
    }

    /**
     * Returns every note, most recently updated first, or an empty list when the table has no
     * rows.
     */
    public List<Note> getAllNotes() {
        this.open();
        List<Note> notes = new ArrayList<>();
        String dateFormat = "dd MMM yyyy";
        String dateTimeFormat = "dd MMM yyyy hh:mm a";
        String timeFormat = "hh:mm a";
        String[] cols = {"id", "title", "content", "bgColor", "createDate", "updateDate", "done", "checkList", "pin"};
        // updateDate DESC sorts on the raw millisecond value, so the note changed last comes
        // first.
        Cursor cursor = database.query("NOTES", cols, null, null, null, null, "updateDate DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                String bgColor = cursor.getString(cursor.getColumnIndexOrThrow("bgColor"));
                Long createDate = cursor.getLong(cursor.getColumnIndexOrThrow("createDate"));
                // Each timestamp is formatted several ways here so the Note carries ready-to-show
                // strings; the update time gets no combined date-and-time form.
                String createDateFormatted = formatDate(createDate, dateFormat);
                String createTimeFormatted = formatDate(createDate, timeFormat);
                String createDateAndTimeFormatted = formatDate(createDate, dateTimeFormat);
                Long updateDate = cursor.getLong(cursor.getColumnIndexOrThrow("updateDate"));
                String updateDateFormatted = formatDate(updateDate, dateFormat);
                String updateTimeFormatted = formatDate(updateDate, timeFormat);
                // Flags are stored as integers and any nonzero value reads as true, matching the 1
                // or 0 that insertNote and updateNote write.
                boolean done = cursor.getInt(cursor.getColumnIndexOrThrow("done")) != 0;
                boolean checkList = cursor.getInt(cursor.getColumnIndexOrThrow("checkList")) != 0;
                boolean pin = cursor.getInt(cursor.getColumnIndexOrThrow("pin")) != 0;
                notes.add(new Note(id, title, content, bgColor, createDate, createDateAndTimeFormatted, updateDate, createDateFormatted, createTimeFormatted, updateDateFormatted, updateTimeFormatted, done, checkList, pin));
            }
            cursor.close();
        }
        this.close();
        return notes;
    }

    /**
     * Returns the note whose id matches, or null when no row does; only the first matching row is
     * read.
     */
    public Note getNote(String id) {
        this.open();
        Note note = null;
        String dateFormat = "dd MMM yyyy";
        String dateTimeFormat = "dd MMM yyyy hh:mm a";
        String timeFormat = "hh:mm a";
        // Selects every column, so values are looked up by column name rather than by position.
        Cursor cursor = database.rawQuery("SELECT * FROM NOTES WHERE id = ?", new String[]{String.valueOf(id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                String bgColor = cursor.getString(cursor.getColumnIndexOrThrow("bgColor"));
                Long createDate = cursor.getLong(cursor.getColumnIndexOrThrow("createDate"));
                String createDateAndTimeFormatted = formatDate(createDate, dateTimeFormat);
                String createDateFormatted = formatDate(createDate, dateFormat);
                String createTimeFormatted = formatDate(createDate, timeFormat);
                Long updateDate = cursor.getLong(cursor.getColumnIndexOrThrow("updateDate"));
                String updateDateFormatted = formatDate(updateDate, dateFormat);
                String updateTimeFormatted = formatDate(updateDate, timeFormat);
                boolean done = cursor.getInt(cursor.getColumnIndexOrThrow("done")) != 0;
                boolean checkList = cursor.getInt(cursor.getColumnIndexOrThrow("checkList")) != 0;
                boolean pin = cursor.getInt(cursor.getColumnIndexOrThrow("pin")) != 0;
                note = new Note(id, title, content, bgColor, createDate, createDateAndTimeFormatted, updateDate, createDateFormatted, createTimeFormatted, updateDateFormatted, updateTimeFormatted, done, checkList, pin);
            }
            cursor.close();
        }
        this.close();
        return note;
    }

    /**
     * Inserts a new row and returns the rowid from SQLiteDatabase.insert, which is -1 on failure.
     * The id column is left out so AUTOINCREMENT assigns it, and any id on the passed note is
     * ignored.
     */
    public long insertNote(Note note) {
        this.open();
        ContentValues values = new ContentValues();

        values.put("title", note.getTitle());
        values.put("content", note.getContent());
        values.put("bgColor", note.getColor());
        // The two timestamps come from separate clock reads, so they can differ slightly.
        values.put("createDate", System.currentTimeMillis());
        values.put("updateDate", System.currentTimeMillis());
        values.put("done", note.isChecked() ? 1 : 0);
        values.put("checkList", note.isChecklist() ? 1 : 0);
        values.put("pin", note.isPinned() ? 1 : 0);
        long id = database.insert("NOTES", null, values);
        this.close();
        return id;
    }

    /**
     * Creates a new helper each time and asks it for a writable database, which makes
     * NotesDbHelper create or upgrade the schema on first use; returns this for chaining.
     */
    public NotesDao open() {
        dbHelper = new NotesDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Writes every note field to the row with the note's id and returns how many rows changed,
     * which is 0 when no row has that id.
     */
    public int updateNote(Note note, boolean updateTime /* whether the update time should be changed */) {
        this.open();
        ContentValues values = new ContentValues();
        values.put("title", note.getTitle());
        values.put("content", note.getContent());
        values.put("bgColor", note.getColor());
        // createDate is rewritten from the note, so a getCreatedAt value that differs from the
        // stored one changes the creation time.
        values.put("createDate", note.getCreatedAt());
        // When updateTime is false, updateDate is left out of the values and keeps its stored
        // value, so the note keeps its place in the getAllNotes ordering.
        if (updateTime)
            values.put("updateDate", System.currentTimeMillis());
        values.put("done", note.isChecked() ? 1 : 0);
        values.put("checkList", note.isChecklist() ? 1 : 0);
        values.put("pin", note.isPinned() ? 1 : 0);
        int updated = database.update("NOTES", values, "id = ?", new String[]{String.valueOf(note.getId())});
        this.close();
        return updated;
    }

}
