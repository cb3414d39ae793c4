/*
 * Shows one stored note read-only, looked up by the "item_id" extra, and offers actions on it.
 * These are marking it done or not done, recolouring, copying, sharing as text or as a screenshot,
 * deleting, and opening NewNotesActivity to edit it. onCreate applies the night-mode preference,
 * loads currentNote and sets the text colour and background. onPrepareOptionsMenu then shows
 * whichever of check or uncheck fits the note's state. Changes made here are written straight
 * through NotesDao with updateNote(note, false). Check, uncheck and delete also broadcast an
 * update to every placed StickyNoteWidget. Screenshot sharing draws the window into a bitmap,
 * stores it in the cache and shares it through a FileProvider URI.
 */
package com.lorrorex.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrorex.R;
import com.lorrorex.widget.StickyNoteWidget;
import colorpicker.ColorPickerDialog;
import app.model.Note;
import app.notes.NotesDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NotesDetailActivity extends AppCompatActivity {
    /**
     * Loaded once in onCreate. Check, uncheck and colour changes alter it in place before each
     * change is written back.
     */
    private Note currentNote = null;
    private NotesDao noteStore;
    RelativeLayout rootLayout;
    ColorPickerDialog colorPicker;
    /**
     * Background colour: the preference default, replaced by the note's stored colour. The picker
     * preselects it and keeps it when it reports 0.
     */
    int bgColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_detail);
        noteStore = new NotesDao(this);
        rootLayout = findViewById(R.id.notes_detail);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The night-mode choice is set app-wide through AppCompatDelegate each time this screen is
        // created.
        applyNightMode(sharedPreferences);

        bgColor = sharedPreferences.getInt(getString(R.string.settings_color_picker_key), ContextCompat.getColor(this, R.color.bgColor));
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String noteId = extras.getString("item_id");
            // An id whose note was deleted meanwhile, e.g. from a stale widget, closes the screen.
            currentNote = noteStore.getNote(noteId);
            if (currentNote == null) {
                finish();
                return;
            }

            TextView content = findViewById(R.id.todo_detail);
            content.setText(currentNote.getContent());
            // Completed notes get the disabled colour and others get black; check and uncheck
            // switch between the same two colours.
            int textColor = Color.BLACK;
            if (currentNote.isChecked()) textColor = ContextCompat.getColor(this, R.color.disabledColor);
            content.setTextColor(textColor);
            setTitle(currentNote.getTitle());

            if (currentNote.getColor() != null){
                bgColor = Color.parseColor(currentNote.getColor());
            }

        }
        // Without extras, currentNote stays null and only the default colour is shown.
        rootLayout.setBackgroundColor(bgColor);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::openEditor);
    }

    /**
     * Re-reads the note by id instead of using currentNote, so an id deleted in the meantime opens
     * nothing. This screen is not finished when the editor opens.
     */
    private void openEditor(View view) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Note note = noteStore.getNote(extras.getString("item_id"));

            if (note != null) {
                Context context = view.getContext();
                Intent intent = new Intent(context, NewNotesActivity.class);
                intent.putExtra("item_id", note.getId());
                context.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.detail_todo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, NotesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            // Marks the note done, stores it, greys the text and refreshes the widgets. The null
            // check covers a screen opened without an id.
            case R.id.action_check:
                if (currentNote != null) {
                    TextView content = findViewById(R.id.todo_detail);
                    currentNote.setChecked(true);
                    noteStore.updateNote(currentNote, false);
                    content.setTextColor(ContextCompat.getColor(this, R.color.disabledColor));
                    Toast.makeText(this, "Notes marked as completed!!", Toast.LENGTH_SHORT).show();

                    // Refresh the home screen widgets
                    Intent updateWidgetIntent = new Intent(this, StickyNoteWidget.class);
                    updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                    updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(updateWidgetIntent);
                }
                return true;

            // Mirrors action_check: it stores the note as not done, restores black text and
            // refreshes the widgets.
            case R.id.action_uncheck:
                if (currentNote != null) {
                    TextView content = findViewById(R.id.todo_detail);
                    currentNote.setChecked(false);
                    noteStore.updateNote(currentNote, false);
                    content.setTextColor(Color.BLACK);
                    Toast.makeText(this, "Notes marked as incomplete!!", Toast.LENGTH_SHORT).show();

                    // Refresh the home screen widgets
                    Intent updateWidgetIntent = new Intent(this, StickyNoteWidget.class);
                    updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), StickyNoteWidget.class));
                    updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(updateWidgetIntent);
                }
                return true;

            case R.id.action_send:
                // Index 0 of this list shares text and any other index shares a screenshot; see
                // onShareOptionSelected.
                String[] types = {"Text", "Image"};
                new androidx.appcompat.app.AlertDialog.Builder(NotesDetailActivity.this)
                        .setTitle("Share notes as")
                        .setItems(types, this::onShareOptionSelected)
                        .show();
                return true;

            case R.id.action_copy:
                copyContent();
                return true;

            case R.id.action_delete:
                if(currentNote != null) {
                    new AlertDialog.Builder(this)
                            .setTitle("Delete?")
                            .setMessage("Selected notes will be deleted")
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(android.R.string.yes, this::onDeleteConfirmed)
                            .setNegativeButton(android.R.string.no, NotesDetailActivity::onDeleteCancelled)
                            .show();
                }
                return true;

            case R.id.action_color:
                // Unlike the editor, a colour picked here is stored as soon as it is chosen.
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
                        // A reported 0 means no choice and keeps the current colour. The pick is
                        // saved as "#RRGGBB" with alpha dropped, so 0xFFFFEB3B is stored as
                        // "#FFEB3B". bgColor itself is not updated, so reopening the picker
                        // preselects the colour from onCreate.
                        if (selectedColor == 0){
                            selectedColor = bgColor;
                        }

                        rootLayout.setBackgroundColor(selectedColor);
                        String color = String.format("#%06X", 0xFFFFFF & selectedColor);
                        currentNote.setColor(color);
                        noteStore.updateNote(currentNote,false);
                    }
                });

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of check and uncheck is made visible to match isChecked; with no note, both
        // keep their inflated visibility.
        if (currentNote != null) {
            if (currentNote.isChecked()) {
                menu.findItem(R.id.action_check).setVisible(false);
                menu.findItem(R.id.action_uncheck).setVisible(true);
            } else {
                menu.findItem(R.id.action_check).setVisible(true);
                menu.findItem(R.id.action_uncheck).setVisible(false);
            }
        }

        return true;
    }


    /**
     * Copies the text as shown on screen, which is the note content loaded in onCreate.
     */
    private void copyContent() {
        TextView textView = findViewById(R.id.todo_detail);
        String content = textView.getText().toString();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Notes Content", content);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(this, "Content copied!!", Toast.LENGTH_SHORT).show();
    }

    private void onShareOptionSelected(DialogInterface dialog, int which) {
        // which is the index of the tapped item in the Text/Image list.
        if (which == 0) shareText();
        else shareScreenshot();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteNote();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {}

    /**
     * Deletes the note, broadcasts ACTION_APPWIDGET_UPDATE carrying the ids of all placed
     * StickyNoteWidget instances, then returns to a fresh list task.
     */
    private void deleteNote() {
        noteStore.deleteNote(currentNote.getId());
        Toast.makeText(this, "Note Deleted", Toast.LENGTH_SHORT).show();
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
     * Writes the bitmap to images/shared_image.png in the app cache, overwriting the previous
     * share, and returns a content URI for it. The authority "com.lorrorex" has to match a
     * FileProvider declared in the manifest whose paths cover this folder. An IOException yields
     * null, which shareScreenshot reports with a toast.
     */
    private Uri saveBitmapToCache(Bitmap bitmap) {
        Uri bmpUri = null;
        File imagesFolder = new File(this.getCacheDir(), "images");
        try {
            imagesFolder.mkdirs(); // To create the folder in your cache
            File file = new File(imagesFolder, "shared_image.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument 90 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            }
            bmpUri = FileProvider.getUriForFile(this, "com.lorrorex", file);
        } catch (IOException e) {
        }
        return bmpUri;
    }

    private void applyNightMode(SharedPreferences sharedPreferences) {
        // Defaults come from string resources parsed with Boolean.parseBoolean, so any text other
        // than "true", ignoring case, means false.
        final boolean nightModeValue = sharedPreferences.getBoolean(getString(R.string.setting_night_mode_key), Boolean.parseBoolean(getString(R.string.setting_night_mode_default_value)));
        final boolean autoNightModeValue = sharedPreferences.getBoolean(getString(R.string.setting_auto_night_mode_key), Boolean.parseBoolean(getString(R.string.setting_auto_night_mode_default_value)));

        // Forced night mode takes precedence. Otherwise the auto setting chooses
        // MODE_NIGHT_AUTO_TIME, and with both off the day theme is used.
        int nightMode = nightModeValue ? AppCompatDelegate.MODE_NIGHT_YES : (autoNightModeValue ? AppCompatDelegate.MODE_NIGHT_AUTO_TIME : AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    /**
     * The read grant lets the receiving app open the cache file through its content URI. The
     * intent is started directly, without a chooser.
     */
    private void shareImage(Uri uri) {
        System.out.println("##### Uri: ######## " + uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        startActivity(intent);
    }

    /**
     * Shares the displayed text through a chooser; unlike the editor's share, empty text is not
     * refused.
     */
    private void shareText() {
        TextView textView = findViewById(R.id.todo_detail);
        String content = textView.getText().toString();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Send to"));
    }

    /**
     * Draws the window's decor view, at its current size, into an ARGB_8888 bitmap. The image
     * therefore shows the screen around the note as well, not only its text.
     */
    private void shareScreenshot() {
        View rootView = getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        Uri bmpUri = saveBitmapToCache(bitmap);
        if (bmpUri != null)
            shareImage(bmpUri);
        else
            Toast.makeText(this, "Can not share note", Toast.LENGTH_SHORT).show();
    }

}
