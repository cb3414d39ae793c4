/*
 * Creates and migrates the SQLite schema behind the NOTES table, currently at schema version 3.
 */
package app.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesDbHelper extends SQLiteOpenHelper {

    public NotesDbHelper(Context context) {
        super(context, "NOTES.DB", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Fresh installs get every column at once, including checkList and pin, so onUpgrade does
        // not run for them.
        database.execSQL("create table NOTES(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, bgColor TEXT, createDate INTEGER, updateDate INTEGER, done INTEGER DEFAULT 0, checkList INTEGER DEFAULT 0, pin INTEGER DEFAULT 0 )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // From version 1 both ALTER statements run, from 2 only pin is added, and any other old
        // version throws, which stops the upgrade.
        switch (oldVersion) {
            case 1:
                database.execSQL("ALTER TABLE NOTES ADD checkList INTEGER DEFAULT 0 ");
                // falls through to also add the pin column
            case 2:
                database.execSQL("ALTER TABLE NOTES ADD pin INTEGER DEFAULT 0 ");
                break;
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

}
