/*
 * Edits a single note, or creates one when no stored note matches the "item_id" extra, and can
 * also open pre-filled with plain text shared to the app through ACTION_SEND. onCreate resolves
 * currentNote through NotesDao and paints the root layout with the note's colour or the preferred
 * default. The colour picker only repaints that layout, and saveNote later reads the colour back
 * from the layout's background. Saving, discarding, deleting and the Up button all leave by
 * starting NotesListActivity with the task cleared. Updates and deletes of stored notes broadcast
 * an update to every placed StickyNoteWidget.
 */
package com.lorrorex.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrorex.R;
import com.lorrorex.widget.StickyNoteWidget;
import colorpicker.ColorPickerDialog;
import app.model.Note;
import app.notes.NotesDao;

public class NewNotesActivity extends AppCompatActivity {

    /**
     * Null means the screen is creating a new note; onKeyDown, saveNote and action_revert branch
     * on this.
     */
    private EditText titleEdit;
    private EditText contentEdit;
    private NotesDao noteStore;
    private Note currentNote = null;
    private FirebaseAnalytics analytics;
    RelativeLayout rootLayout;
    /**
     * Starting background colour: the preference value, replaced by the note's own colour when it
     * has one. The colour picker preselects it and falls back to it when it reports 0.
     */
    int bgColor;
    ColorPickerDialog colorPicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_notes);
        rootLayout = findViewById(R.id.new_notes);
        contentEdit = findViewById(R.id.editText);
        titleEdit = findViewById(R.id.title);
        registerForContextMenu(findViewById(R.id.new_notes));
        noteStore = new NotesDao(this);
        Bundle extras = getIntent().getExtras();

        // Without extras, for example when launched by a share, currentNote stays null and the
        // screen behaves as a new note.
        if (extras != null) {
            String noteId = extras.getString("item_id");
            currentNote = noteStore.getNote(noteId);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds a packed ARGB int, and the app's bgColor resource is the default
        // when it was never set.
        bgColor = sp.getInt(getString(R.string.settings_color_picker_key), ContextCompat.getColor(this, R.color.bgColor));

        if (currentNote != null) {
            titleEdit.setText(currentNote.getTitle());
            contentEdit.setText(currentNote.getContent());
            setTitle(currentNote.getTitle());
            // Stored colours are "#RRGGBB" strings as written by saveNote, which Color.parseColor
            // turns back into an opaque int.
            if (currentNote.getColor() != null) {
                bgColor = Color.parseColor(currentNote.getColor());
            }

        }
        // Setting the colour here gives the layout a ColorDrawable background, which saveNote
        // casts to when it reads the colour back; the picker's setBackgroundColor keeps it a
        // ColorDrawable.
        rootLayout.setBackgroundColor(bgColor);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Shared plain text replaces the content field, even after a loaded note's text was set
        // above; other MIME types are ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    contentEdit.setText(sharedText);
                }
            }

        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this::onSaveClick);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void onSaveClick(View v) {
        saveNote();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The note is looked up again from the intent instead of using currentNote, so a new note
        // gets the new_todo menu and an existing one gets the edit_todo menu.
        Bundle extras = getIntent().getExtras();

        Note note = null;
        if (extras != null) {
            String itemId = extras.getString("item_id");

            note = noteStore.getNote(itemId);
        }

        if (note == null) {
            inflater.inflate(R.menu.new_todo_menu, menu);
        } else {
            inflater.inflate(R.menu.edit_todo_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and BACK are reported as handled, and only BACK has behaviour here. Other keys,
        // such as volume, go on to the system.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                String title = titleEdit.getText().toString();
                String content = contentEdit.getText().toString();

                // Nothing typed in either field, so the screen is left without asking.
                if (title.length() <= 0 && content.length() <= 0) {
                    super.onBackPressed();
                } else {
                    // Asks only when the note is new or its text differs from what was loaded; an
                    // unchanged stored note just leaves. The break skips super.onBackPressed, so
                    // the screen stays while the dialog is open.
                    if (currentNote == null || !currentNote.getTitle().equals(title) ||
                            !currentNote.getContent().equals(content)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Unsaved Notes")
                                .setMessage("Do you want to save?")
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(android.R.string.yes, this::onSaveConfirmed)
                                .setNegativeButton(android.R.string.no, this::onExitConfirmed)
                                .show();
                        break;
                    }
                    super.onBackPressed();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and action_discard both return to a fresh list task, so unsaved edits are
                // dropped without a prompt.
                Intent intent = new Intent(this, NotesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            case R.id.action_send:
                String noteText = contentEdit.getText().toString();

                // Shares the content, falling back to the title when the content is empty.
                if (noteText.length() <= 0) noteText = titleEdit.getText().toString();

                if (noteText.length() <= 0) {
                    Toast.makeText(this, "Can not share blank note", Toast.LENGTH_SHORT).show();
                } else {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, noteText);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Send to"));
                }
                return true;

            case R.id.action_discard:
                Intent intent1 = new Intent(this, NotesListActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
                return true;

            case R.id.action_delete:
                new AlertDialog.Builder(this)
                        .setTitle("Delete?")
                        .setMessage("Selected notes will be deleted")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.yes, this::onDeleteConfirmed)
                        .setNegativeButton(android.R.string.no, NewNotesActivity::onDeleteCancelled)
                        .show();
                return true;

            // Restores only the loaded texts; a colour picked in this session stays on the
            // background and would be saved.
            case R.id.action_revert:
                if (currentNote != null) {
                    titleEdit.setText(currentNote.getTitle());
                    contentEdit.setText(currentNote.getContent());
                }
                return true;

            // The picker only repaints the layout, and nothing is stored until saveNote reads the
            // background. This case has no return, so the item also goes on to the superclass.
            case R.id.action_color:
                colorPicker = new ColorPickerDialog(this);
                colorPicker.setCancelable(true)
                        .setColors(R.array.colors)
                        .setSelectedColor(bgColor)
                        .show();
                colorPicker.setListener(new ColorPickerDialog.ColorPickerDialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onColorSelected(int position, int selectedColor) {
                        // A reported 0 is treated as no choice and keeps the starting colour.
                        if (selectedColor == 0) {
                            selectedColor = bgColor;
                        }

                        rootLayout.setBackgroundColor(selectedColor);

                    }
                });

        }

        return super.onOptionsItemSelected(item);
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveNote();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Goes back without saving, so the typed text is dropped.
        super.onBackPressed();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        navigateToListAndRefresh();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Deletes the stored note, broadcasts ACTION_APPWIDGET_UPDATE carrying the ids of all placed
     * StickyNoteWidget instances, then returns to a fresh list task. It reads currentNote's id, so
     * it expects a loaded note.
     */
    private void navigateToListAndRefresh() {
        noteStore.deleteNote(currentNote.getId());
        Intent intent = new Intent(this, NotesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Refresh the home screen widgets
        Intent updateWidgetIntent = new Intent(this, StickyNoteWidget.class);
        updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
        updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(updateWidgetIntent);
        startActivity(intent);
    }


    /**
     * Logs a NOTES_ACTION analytics event with item name "Notes" and the given action text under
     * the "content" key.
     */
    private void logAnalyticsEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notes"); // Log Named Notes
        bundle.putString("content", event); // Log Action Performed

        analytics.logEvent("NOTES_ACTION", bundle);
    }

    private void saveNote() {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        // Alpha is masked off and the RGB part is written as six hex digits; for example
        // 0xFF4CAF50 becomes "#4CAF50". A translucent colour therefore comes back opaque after a
        // reload.
        String color = String.format("#%06X", 0xFFFFFF & ((ColorDrawable) rootLayout.getBackground()).getColor());

        if (title.length() <= 0 && content.length() <= 0) {
            Toast.makeText(this, "Can not Save blank note", Toast.LENGTH_SHORT).show();
        } else {
            // An empty title is taken from the content: its first 15 characters, so "Buy milk and
            // eggs today" gives "Buy milk and eg", or the whole content when it is 15 characters
            // or fewer.
            if (title.length() <= 0) {
                if (content.length() > 15) {
                    title = content.substring(0, 15);
                } else {
                    title = content;
                }
            }

            // A new note is inserted with the false flag; this path sends no widget update.
            if (currentNote == null) {
                Note todo = new Note(content, title, color, false);
                noteStore.insertNote(todo);
                logAnalyticsEvent("Notes Created");
            } else {
                // An update keeps the stored id, creation date and its texts, checked and pinned
                // state. Only title, content and colour come from the screen.
                Note todo = new Note(currentNote.getId(), title, content, color, currentNote.getCreatedAt(), currentNote.getCreateDateAndTime(), null, currentNote.getCreateDateText(), currentNote.getCreateTimeText(),null,null,
                        currentNote.isChecked(), false, currentNote.isPinned());
                // The true flag is passed only on this edit path; the detail screen's updates pass
                // false.
                noteStore.updateNote(todo, true);
                // Refresh the home screen widgets
                Intent intent = new Intent(this, StickyNoteWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
                logAnalyticsEvent("Notes updated");
            }

            // Both save paths end on a fresh list task, so the editor does not remain on the back
            // stack.
            Toast.makeText(this, "Notes Saved!!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NotesListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


}
