/*
 * Lets the user create or edit a checklist note, see its item counts, share it, recolour it, mark
 * every item done or open, and delete it. onCreate looks up the note from the "item_id" extra and
 * puts its content into a plain text field. It then hands that field to ChecklistManager, which
 * swaps it for an item view, and itemsContainer always points at whichever of the two is on
 * screen. A null note means a new checklist: it hides the options menu and makes saving insert
 * instead of update. Changes go through NotesDao; updates, toggles and deletes also broadcast a
 * widget refresh, and saving or deleting ends by restarting the notes list in a cleared task.
 */
package com.lorrorex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import checklist.ChecklistListener;
import checklist.ChecklistOptions;
import colorpicker.ColorPickerDialog;
import it.feio.android.checklistview.models.ChecklistManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrorex.R;
import com.lorrorex.widget.StickyNoteWidget;
import app.notes.NotesDao;
import exceptions.ChecklistException;
import app.model.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CheckListViewActivity extends AppCompatActivity implements ChecklistListener {

    /**
     * Converts between the text field and the item view; built once in initChecklistView and
     * reused by refresh, info, share and save.
     */
    private ChecklistManager checklistManager;
    private NotesDao noteStorage;
    /**
     * Starts as the EditText from the layout; after each conversion it is reassigned to the view
     * that replaced it, so the next convert or replaceViews acts on what is displayed.
     */
    View itemsContainer;
    EditText titleField;
    /**
     * Stays null for a new checklist; it is set only in onCreate, from the store.
     */
    private Note note = null;
    RelativeLayout checkListContainer;
    private FirebaseAnalytics analytics;
    /**
     * Colour from settings, overridden by the note's own colour; used as the first background and
     * as the fallback when the picker returns transparent.
     */
    int noteColor;
    ColorPickerDialog colorPicker;

    @Override
    public void onChecklistChanged() {
        // Only logs; item edits are read through checklistManager.getText() when saving or on
        // Back.
        Log.v("CheckListView", "Some text is changed!!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list_view);
        noteStorage = new NotesDao(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        applyNightMode(prefs);
        titleField = findViewById(R.id.title);

        itemsContainer = findViewById(R.id.edittext);
        checkListContainer = findViewById(R.id.check_list);
        // The default background comes from the colour setting, or R.color.bgColor when none is
        // stored.
        noteColor = prefs.getInt(getString(R.string.settings_color_picker_key), ContextCompat.getColor(this, R.color.bgColor));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            note = noteStorage.getNote(bundle.getString("item_id"));
            // A note deleted meanwhile, e.g. behind a stale widget, closes the screen.
            if (note == null) {
                finish();
                return;
            }
            setTitle(note.getTitle());
            titleField.setText(note.getTitle());
            ((EditText) itemsContainer).setText(note.getContent());
            titleField.clearFocus();
            if (note.getColor() != null) {
                // Accepts strings such as "#2196F3", the format that saveNote and the colour
                // picker write.
                noteColor = Color.parseColor(note.getColor());
            }
            // Only stored notes get this, so they open with the keyboard down; a new checklist
            // keeps the default input behaviour.
            hideSoftInputOnStart(this);

        }
        // setBackgroundColor leaves a ColorDrawable on the container, which saveNote later casts
        // to read the colour back.
        checkListContainer.setBackgroundColor(noteColor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initChecklistView();
        FloatingActionButton saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this::onSaveClicked);
        analytics = FirebaseAnalytics.getInstance(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // New checklists get no menu, so the note actions below are reachable only for stored
        // notes.
        if (note != null) {
            this.getMenuInflater().inflate(R.menu.detail_todo_menu, menu);
            menu.findItem(R.id.action_info).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, NotesListActivity.class);
            // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so Back from the
            // list does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_check) {
            if (note != null) {
                note.setChecked(true);
                // Flips every open marker in the stored text, e.g. "[ ] milk\n[x] eggs" becomes
                // "[x] milk\n[x] eggs"; refreshChecklistView then rebuilds the items from this
                // text.
                note.setContent(note.getContent().replace("[ ] ", "[x] "));
                noteStorage.updateNote(note, true);
                refreshChecklistView();
                Toast.makeText(CheckListViewActivity.this, "Notes marked as completed!!", Toast.LENGTH_SHORT).show();
                // Broadcasting APPWIDGET_UPDATE with all StickyNoteWidget ids makes every placed
                // widget redraw with the changed note.
                Intent intent = new Intent(this, StickyNoteWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                sendBroadcast(intent);
            }
            return true;
        } else if (id == R.id.action_uncheck) {
            if (note != null) {
                note.setChecked(false);
                // Reverse of action_check: every "[x] " becomes "[ ] ", so all items show as open
                // after the rebuild.
                note.setContent(note.getContent().replace("[x] ", "[ ] "));
                noteStorage.updateNote(note, true);
                refreshChecklistView();
                Toast.makeText(CheckListViewActivity.this, "Notes marked as incomplete!!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, StickyNoteWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                sendBroadcast(intent);
            }
            return true;
        } else if (id == R.id.action_send) {
            if (note != null) {
                final String[] items = new String[2];
                items[0] = "Text";
                items[1] = "Image";

                // Index 0 in this list shares text and index 1 a screenshot; onShareOptionSelected
                // makes the choice.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Share notes as")
                        .setItems(items, (dialog, which) -> onShareOptionSelected(dialog, which)).show();

            }
            return true;
        } else if (id == R.id.action_info) {
            if (note != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                TextView textView = new TextView(this);
                textView.setText(note.getTitle());
                textView.setPadding(10, 10, 10, 10);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextSize(20);
                builder.setCustomTitle(textView);
                // Unchecked is derived as total minus checked, e.g. 5 items with 2 checked shows
                // 5, 2 and 3.
                builder.setMessage("Total Items: " + checklistManager.getCount() + "\nTotal check: " + checklistManager.getCheckedCount() + "\nTotal uncheck: " + (checklistManager.getCount() - checklistManager.getCheckedCount()));

                AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        } else if (id == R.id.action_delete) {
            if (note != null) {
                new AlertDialog.Builder(this)
                        .setTitle("Delete?")
                        .setMessage("Selected notes will be deleted")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(dialog, which))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog, which)).show();

            }
            return true;
        } else if (id == R.id.action_color) {

            // A new dialog is built on each pick and preselects the current noteColor.
            colorPicker = new ColorPickerDialog(this);
            colorPicker.setCancelable(true).setColors(R.array.colors).setSelectedColor(noteColor).show();

            colorPicker.setListener(new ColorPickerDialog.ColorPickerDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onColorSelected(int dialogId, int color) {

                    // No selection keeps the current note colour
                    if (color == Color.TRANSPARENT) {
                        color = noteColor;
                    }
                    checkListContainer.setBackgroundColor(color);

                    // Masking with 0xFFFFFF drops alpha, so 0xFF2196F3 is stored as "#2196F3".
                    String selectedColor = String.format("#%06X", 0xFFFFFF & color);

                    note.setColor(selectedColor);
                    // Only the colour is persisted here. noteColor itself is not changed, so a
                    // later transparent result falls back to the colour set in onCreate.
                    noteStorage.updateNote(note, false);


                }


            });


            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (note != null) {
            // Shows exactly one of the check and uncheck items, matching the note's stored checked
            // flag.
            if (note.isChecked()) {
                menu.findItem(R.id.action_check).setVisible(false);
                menu.findItem(R.id.action_uncheck).setVisible(true);
            } else {
                menu.findItem(R.id.action_check).setVisible(true);
                menu.findItem(R.id.action_uncheck).setVisible(false);


            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current title and checklist text are compared against the stored note to decide
            // whether to prompt.
            String title = titleField.getText().toString();
            String content = checklistManager.getText();
            // An empty title with no item text leaves without asking, even for a stored note.
            if (title.length() <= 0 && content.length() <= 0) {
                super.onBackPressed();
            } else if (note != null && note.getTitle().equals(title) && note.getContent().equals(content)) {
                super.onBackPressed();
            } else
                new AlertDialog.Builder(this).setTitle("Unsaved Notes").setMessage("Do you want to save?")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> onSaveConfirmed(dialog, which))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> onDiscardConfirmed(dialog, which)).show();


        }
        // Returning true for Back consumes the key, so leaving goes only through the branches
        // above; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private static void hideSoftInputOnStart(Activity activity) {
        Window w = activity.getWindow();
        // ALWAYS_HIDDEN keeps the keyboard down when the window gains focus, even though the title
        // field can be edited.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    private void onSaveClicked(View view) {
        saveNote();
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveNote();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        super.onBackPressed();
    }

    private void onShareOptionSelected(DialogInterface dialog, int item) {
        // 0 is "Text" in the share dialog; "Image" at index 1 takes the else branch.
        if (item == 0) {
            shareText();
        } else {
            shareScreenshot();
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteNoteAndExit();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Deletes by id and refreshes all widgets so none keeps the removed note, then restarts the
     * list in a cleared task.
     */
    private void deleteNoteAndExit() {
        noteStorage.deleteNote(note.getId());
        Toast.makeText(this, "Note Deleted", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, NotesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent listWidgetSync = new Intent(this, StickyNoteWidget.class);
        listWidgetSync.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
        listWidgetSync.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(listWidgetSync);
        startActivity(intent);
    }

    /**
     * Sends a NOTES_ACTION analytics event whose "content" parameter holds the given action label.
     */
    private void logNoteAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notes");
        bundle.putString("content", action);
        analytics.logEvent("NOTES_ACTION", bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void saveNote() {
        String title = titleField.getText().toString();

        // Re-applies the keep-checked and show-checked options from initChecklistView right before
        // the text is read.
        checklistManager.setKeepChecked(true).setShowChecked(true);
        String content = checklistManager.getText();

        // When both are empty, a warning is shown and the screen stays open; nothing is stored.
        if (title.length() <= 0 && content.length() <= 0) {
            showBlankNoteWarning();
        } else {
            // The colour is read from the background rather than from note, so a colour picked in
            // this session is saved; the mask drops alpha as in the picker.
            int color = ((ColorDrawable) checkListContainer.getBackground()).getColor();
            String colorCode = String.format("#%06X", 0xFFFFFF & color);

            if (title.length() <= 0) {
                // A checklist with items but no title is stored under "Checklist".
                title = "Checklist";
            }

            if (note != null) {

                // The rebuilt Note keeps the id, creation date and its texts and the checked
                // state from the stored note. Title, content and colour come from the screen.
                noteStorage.updateNote(new Note(note.getId(), title, content, colorCode, note.getCreatedAt(), note.getCreateDateAndTime(), null, note.getCreateDateText(), note.getCreateTimeText(), null, null, note.isChecked(), true, false), true);
                Intent listWidgetSync = new Intent(this, StickyNoteWidget.class);
                listWidgetSync.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                listWidgetSync.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                sendBroadcast(listWidgetSync);
                logNoteAction("CheckList updated");

            } else {

                // New notes are inserted without a widget broadcast; this three-argument
                // constructor gets content, title and a flag.
                noteStorage.insertNote(new Note(content, title, true));
                logNoteAction("CheckList Created");


            }
            // Both branches end here with a toast and a fresh notes list in a cleared task.
            Toast.makeText(this, "Notes Saved!!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NotesListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void applyNightMode(SharedPreferences prefs) {
        int mode;

        // Forced night mode wins over automatic. Each flag falls back to a string resource parsed
        // with parseBoolean, so anything but "true", ignoring case, means off.
        if (prefs.getBoolean(getString(R.string.setting_night_mode_key), Boolean.parseBoolean(getString(R.string.setting_night_mode_default_value)))) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else if (prefs.getBoolean(getString(R.string.setting_auto_night_mode_key), Boolean.parseBoolean(getString(R.string.setting_auto_night_mode_default_value)))) {
            mode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        }

        // setDefaultNightMode applies to the whole app process in AppCompat, not only to this
        // activity.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    private void shareImage(Uri uri) {
        System.out.println("##### Uri: ######## " + uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI served by FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        startActivity(intent);
    }

    private void shareText() {
        String content = checklistManager.getText();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, content);
        share.setType("text/plain");
        // The chooser lets the user pick a target each time and sends the checklist text as plain
        // text.
        startActivity(Intent.createChooser(share, "Send to"));
    }

    private void shareScreenshot() {
        View decorView = getWindow().getDecorView().getRootView();
        // The bitmap matches the window's root view, so the capture holds everything drawn in the
        // window.
        Bitmap b = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        decorView.draw(c);
        Uri uri = saveBitmapToCache(b);
        if (uri != null)
            shareImage(uri);
        else
            Toast.makeText(this, "Can not share note", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes to one fixed file, so each share overwrites the last image. An IOException leaves the
     * result null, which shareScreenshot reports with a toast.
     */
    private Uri saveBitmapToCache(Bitmap bitmap) {
        File cachePath = new File(this.getCacheDir(), "images");
        Uri uri = null;

        {
            try {
                cachePath.mkdirs();
                File file = new File(cachePath, "shared_image.png");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so compress ignores the quality value 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    fileOutputStream.flush();
                }

                // The authority string must match a FileProvider set up for the app, and the file
                // must lie in a path it exposes, or getUriForFile throws IllegalArgumentException.
                uri = FileProvider.getUriForFile(this, "com.lorrorex", file);
            } catch (IOException e) {
            }
        }

        return uri;
    }

    private void showBlankNoteWarning() {
        Toast.makeText(this, "Can not Save blank note", Toast.LENGTH_SHORT).show();
    }


    private void initChecklistView() {
        try {
            // An existing manager is reused if set; coming from onCreate it is still null, so a
            // new one is built with the application context.
            checklistManager = checklistManager != null ? checklistManager : new ChecklistManager(getApplicationContext());
            checklistManager.setNewEntryHint(getString(R.string.checklist_item_hint));
            checklistManager.setMaxLines(0);
            checklistManager.setChecklistListener(this);
            checklistManager.enableOption(ChecklistOptions.SHOW_DELETE_BUTTON);
            checklistManager.setKeepChecked(true);
            checklistManager.setShowChecked(true);
            // Checked items move to the end of the list, and an empty row stays available for new
            // entries.
            checklistManager.setMoveCheckedToBottom(true);
            checklistManager.setShowNewItemRow(true);
            // convert turns the EditText into the item view; replaceViews swaps it into the
            // layout, and the field is then pointed at the new view.
            View itemView = checklistManager.convert(itemsContainer);
            checklistManager.replaceViews(itemsContainer, itemView);
            itemsContainer = itemView;
        } catch (ChecklistException e) {
            // A conversion failure is rethrown unchecked, so the activity fails rather than keep
            // showing the unconverted text field.
            throw new IllegalStateException(e);
        }
    }

    // Converts the checklist back to text, reloads the note content and rebuilds the checklist in place.
    private void refreshChecklistView() {
        try {
            View checkView = checklistManager.convert(itemsContainer);
            ((EditText) checkView).setText(note.getContent());
            View itemView = checklistManager.convert(checkView);
            checklistManager.replaceViews(itemsContainer, itemView);
            // Keeps the field on the displayed view, so later refreshes convert the right one.
            itemsContainer = itemView;
        } catch (ChecklistException ex) {
            throw new IllegalStateException(ex);
        }

    }
}
