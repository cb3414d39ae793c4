/*
 * Shows the saved notes in a list, sorted by a stored order with pinned notes first, and lets the
 * user open, search, sort, multi-select, recolor, share and delete them. onCreate and onRestart
 * read the night mode and sort preferences. sortNotes orders the repository's list, and
 * refreshNotesList wraps it, with null placeholders, into a fresh adapter. A long click starts an
 * action mode whose callback stores it in actionMode; while that is set, item clicks toggle
 * selection instead of opening a note, and the selection count drives the title and which menu
 * items show. A floating button menu opens the new-note and checklist screens.
 */
package com.lorrorex.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import colorpicker.ColorPickerDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrorex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.notes.NotesListAdapter;
import app.notes.NotesDao;
import app.model.Note;

public class NotesListActivity extends AppCompatActivity implements NotesListAdapter.OnNoteClickListener {
    /**
     * True while the two smaller buttons and their labels are shown; onFabMainClick reads it to
     * choose between opening and closing the menu.
     */
    boolean isFabMenuOpen = false;
    @BindView(R.id.empty_view)
    View emptyStateView;
    /**
     * Labels beside the checklist and note buttons, looked up in onCreate rather than bound with
     * the other views, and shown or hidden together with the menu.
     */
    TextView checklistLabelView;
    TextView noteLabelView;
    private Animation fabOpenAnim;
    private Animation fabCloseAnim;
    private Animation fabRotateClockAnim;
    private Animation fabRotateAntiClockAnim;
    @BindView(R.id.list)
    RecyclerView notesRecyclerView;
    private NotesListAdapter notesAdapter;
    /**
     * One callback instance serves every action mode this activity starts.
     */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only between the start of an action mode and onDestroyActionMode;
     * toggleNoteSelection and updateActionModeMenu call methods on it, so they must run only while
     * selection mode is active.
     */
    private ActionMode actionMode;
    @BindView(R.id.fab)
    FloatingActionButton fabMain;
    @BindView(R.id.fab1)
    FloatingActionButton fabNote;
    @BindView(R.id.fab2)
    FloatingActionButton fabChecklist;
    private FirebaseAnalytics firebaseAnalytics;
    @BindView(R.id.sort_by)
    TextView sortView;
    private NotesDao noteRepository;
    /**
     * Static, so the two-second exit window in onBackPressed is measured across instances of this
     * activity.
     */
    private static long lastBackPressTime;
    /**
     * Index into the four sort orders: 0 created, 1 updated, 2 title A to Z, 3 title Z to A. -1
     * means no stored order has matched yet, and sortNotes then leaves the list unsorted.
     */
    private int sortOrder = -1;

    /**
     * Reverses openFabMenu only when the menu is open, but always clears the flag; during an
     * action mode it also hides the main button, which onDestroyActionMode shows again.
     */
    private void closeFabMenu() {
        if (isFabMenuOpen) {
            checklistLabelView.setVisibility(View.INVISIBLE);
            noteLabelView.setVisibility(View.INVISIBLE);
            fabChecklist.startAnimation(fabCloseAnim);
            fabNote.startAnimation(fabCloseAnim);
            fabMain.startAnimation(fabRotateAntiClockAnim);
            fabChecklist.setClickable(false);
            fabNote.setClickable(false);
        }

        if (actionMode != null)
            fabMain.hide();

        isFabMenuOpen = false;
    }

    /**
     * Loads the four animations once and wires the three buttons, so it must run after the buttons
     * are bound.
     */
    private void setupFabListeners() {
        fabCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fabOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabRotateClockAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        fabRotateAntiClockAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);
        fabMain.setOnClickListener(view -> onFabMainClick(view));
        fabChecklist.setOnClickListener(view -> onFabChecklistClick(view));
        fabNote.setOnClickListener(view -> onFabNoteClick(view));
    }

    private void onFabMainClick(View view) {
        if (isFabMenuOpen) {
            closeFabMenu();
        } else {
            openFabMenu();
        }
    }

    private void onFabChecklistClick(View view) {
        startActivity(new Intent(this, CheckListViewActivity.class));
    }

    private void onFabNoteClick(View view) {
        startActivity(new Intent(this, NewNotesActivity.class));
    }

    /**
     * Reloads every note from the repository, stores the choice so the dialog checks it next time
     * and onRestart reads it back, and sorts that fresh list.
     */
    private void onSortOptionSelected(DialogInterface dialog, int order) {
        List<Note> notes = noteRepository.getAllNotes();
        this.sortOrder = order;
        // The array index equals the chosen order, and these strings are the ones
        // loadSortPreference maps back to 0 to 3, so the two lists must change together.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.settings_order_by_key),
                new String[]{"created_date", "update_date", "alphabetically_AZ", "alphabetically_ZA"}[order]).apply();
        sortNotes(order, notes);
        dialog.dismiss();
    }

    private void onSearchFocusChanged(Menu menu, View v, boolean hasFocus) {
        updateMenuVisibility(menu, hasFocus);
    }

    /**
     * Pinned notes come before unpinned ones; when both or neither are pinned, newer creation
     * dates come first. Example: n1 pinned and n2 not returns -1, so n1 sorts ahead.
     */
    private static int compareByCreatedDate(Note n1, Note n2) {
        if (!n1.isPinned() || !n2.isPinned()) {
            if (n1.isPinned())
                return -1;
            if (n2.isPinned())
                return +1;
        }
        return n2.getCreatedAt().compareTo(n1.getCreatedAt());
    }

    /**
     * Same pinned-first rule as compareByCreatedDate, then the most recently updated note first.
     */
    private static int compareByUpdatedDate(Note n1, Note n2) {
        if (!n1.isPinned() || !n2.isPinned()) {
            if (n1.isPinned())
                return -1;
            if (n2.isPinned())
                return +1;
        }
        return n2.getUpdatedAt().compareTo(n1.getUpdatedAt());
    }

    /**
     * Pinned first, then titles compared in lower case, so apple sorts before Banana even though
     * uppercase letters come before lowercase in plain string order.
     */
    private static int compareByTitleAscending(Note n1, Note n2) {
        if (!n1.isPinned() || !n2.isPinned()) {
            if (n1.isPinned())
                return -1;
            if (n2.isPinned())
                return +1;
        }
        return n1.getTitle().toLowerCase().compareTo(n2.getTitle().toLowerCase());
    }

    /**
     * Pinned first, then the lower-cased title comparison with its arguments swapped, giving Z to
     * A.
     */
    private static int compareByTitleDescending(Note n1, Note n2) {
        if (!n1.isPinned() || !n2.isPinned()) {
            if (n1.isPinned())
                return -1;
            if (n2.isPinned())
                return +1;
        }
        return n2.getTitle().toLowerCase().compareTo(n1.getTitle().toLowerCase());
    }

    /**
     * The action mode inflates the same main menu as the toolbar, so the browsing items are hidden
     * and the selection items shown; sharing a note is offered only when exactly one note is
     * selected.
     */
    private void updateActionModeMenu() {
        Menu menu = actionMode.getMenu();
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_share_icon).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(true);
        menu.findItem(R.id.action_select_all).setVisible(true);
        menu.findItem(R.id.action_color).setVisible(true);
        menu.findItem(R.id.action_share_note).setVisible(false);
        if (notesAdapter.getSelectedCount() == 1)
            menu.findItem(R.id.action_share_note).setVisible(true);
    }

    /**
     * Clears first so each toggle below turns a note on rather than flipping one already chosen.
     * Only positions with view type 0 are toggled, so other rows are skipped; each toggle also
     * updates the title and menu.
     */
    private void selectAllNotes() {
        notesAdapter.clearSelection();
        for (int i = 0; i < notesAdapter.getItemCount(); i++) {
            if (notesAdapter.getItemViewType(i) == 0)
                toggleNoteSelection(i);
        }
    }

    /**
     * While the search box has focus the share, settings and sort items are hidden, and they
     * return when it loses focus.
     */
    private void updateMenuVisibility(Menu menu, boolean hasFocus) {
        menu.findItem(R.id.action_share_icon).setVisible(!hasFocus);
        menu.findItem(R.id.action_settings).setVisible(!hasFocus);
        menu.findItem(R.id.action_sort).setVisible(!hasFocus);
    }

    /**
     * Maps the stored order name to sortOrder; an unrecognised value leaves sortOrder as it was.
     * It then sorts the repository's list, which also rebuilds the adapter, so the list views and
     * repository must already exist.
     */
    private void loadSortPreference(SharedPreferences preferences) {
        String orderBy = preferences.getString(
                getString(R.string.settings_order_by_key),
                getString(R.string.settings_order_by_default));
        if ("update_date".equalsIgnoreCase(orderBy))
            sortOrder = 1;
        else if ("created_date".equalsIgnoreCase(orderBy))
            sortOrder = 0;
        else if ("alphabetically_AZ".equalsIgnoreCase(orderBy))
            sortOrder = 2;
        else if ("alphabetically_ZA".equalsIgnoreCase(orderBy))
            sortOrder = 3;
        sortNotes(sortOrder, noteRepository.getAllNotes());
    }

    /**
     * Night mode on wins over auto; auto alone follows the time of day; neither gives
     * MODE_NIGHT_NO. The result is set for the whole app through AppCompatDelegate.
     */
    private void applyNightModePreference(SharedPreferences preferences) {
        boolean nightMode = preferences.getBoolean(
                getString(R.string.setting_night_mode_key),
                Boolean.parseBoolean(getString(R.string.setting_night_mode_default_value)));
        boolean autoNightMode = preferences.getBoolean(
                getString(R.string.setting_auto_night_mode_key),
                Boolean.parseBoolean(getString(R.string.setting_auto_night_mode_default_value)));
        int defaultNightMode = AppCompatDelegate.MODE_NIGHT_NO;
        if (nightMode)
            defaultNightMode = AppCompatDelegate.MODE_NIGHT_YES;
        else if (autoNightMode)
            defaultNightMode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
        AppCompatDelegate.setDefaultNightMode(defaultNightMode);
    }

    /**
     * A null list is reloaded from the repository. The empty-state view and sort label swap
     * visibility depending on whether any notes exist, then a new adapter carrying sortOrder
     * replaces the old one.
     */
    private void refreshNotesList(List<Note> notes) {
        if (notes == null)
            notes = noteRepository.getAllNotes();
        if (!notes.isEmpty()) {
            emptyStateView.setVisibility(View.GONE);
            sortView.setVisibility(View.VISIBLE);
        } else {
            emptyStateView.setVisibility(View.VISIBLE);
            sortView.setVisibility(View.INVISIBLE);
        }
        // null entries are placeholders: one after short lists, otherwise one after every third note
        List<Note> visibleList = new ArrayList<>();
        if (!notes.isEmpty()) {
            // Worked example: 3 notes give N0 N1 N2 null; 7 notes give N0 N1 N2 N3 null N4 N5 N6
            // null, since a null follows only indexes 3 and 6, index 0 being skipped. An empty
            // list gets no placeholder.
            if (notes.size() < 4) {
                visibleList.addAll(notes);
                visibleList.add(null);
            } else {
                for (int index = 0; index < notes.size(); index++) {
                    visibleList.add(notes.get(index));
                    if (index > 0 && (index % 3 == 0))
                        visibleList.add(null);
                }
            }
        }
        // Built fresh on every refresh, so the filter, selection and colour calls elsewhere go to
        // the adapter holding the latest list.
        notesAdapter = new NotesListAdapter(this, visibleList, noteRepository, sortOrder, this);
        notesRecyclerView.setAdapter(notesAdapter);
    }

    /**
     * Does nothing when the search service is unavailable. Otherwise each text change filters the
     * current adapter, and submit returns false so the SearchView falls back to its default submit
     * action.
     */
    private void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager == null)
            return;
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint("Search notes");
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> onSearchFocusChanged(menu, view, hasFocus));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                notesAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * Opens the system chooser with a plain-text message about the app.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey,\n\nI just downloaded Sticky Notes on my Android.\n\nSticky Notes is a simple notepad app that allows you to create note and placed it at home screen as widget.\n\nSticky Notes is available for Android and it works offline.\n\nGet it now from https://play.google.com/store/apps/details?id=com.lorrorex");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Sticky Note App with"));
    }

    private void openFabMenu() {
        checklistLabelView.setVisibility(View.VISIBLE);
        noteLabelView.setVisibility(View.VISIBLE);
        fabChecklist.startAnimation(fabOpenAnim);
        fabNote.startAnimation(fabOpenAnim);
        fabMain.startAnimation(fabRotateClockAnim);
        fabChecklist.setClickable(true);
        fabNote.setClickable(true);
        isFabMenuOpen = true;
    }

    /**
     * -1 stands for the saved sortOrder. Sorts the given list in place, rebuilds the adapter from
     * it and sets the label; an order outside 0 to 3 leaves the list as given and the label as
     * just the prefix.
     */
    private void sortNotes(int order, List<Note> items) {
        if (order == -1)
            order = sortOrder;
        String orderBy = "Notes sorted by ";
        if (order == 0) {
            Collections.sort(items, (n1, n2) -> compareByCreatedDate(n1, n2));
            orderBy += "created date";
        } else if (order == 1) {
            Collections.sort(items, (n1, n2) -> compareByUpdatedDate(n1, n2));
            orderBy += "updated date";
        } else if (order == 2) {
            Collections.sort(items, (n1, n2) -> compareByTitleAscending(n1, n2));
            orderBy += "alphabetically A > Z";
        } else if (order == 3) {
            Collections.sort(items, (n1, n2) -> compareByTitleDescending(n1, n2));
            orderBy += "alphabetically Z > A";
        }
        refreshNotesList(items);
        sortView.setText(orderBy);
    }

    /**
     * Dropping to zero selected ends the action mode, whose destroy callback clears the selection;
     * otherwise the title shows the count and the menu is refreshed.
     */
    private void toggleNoteSelection(int position) {
        notesAdapter.toggleSelection(position);
        int count = notesAdapter.getSelectedCount();
        if (count == 0)
            actionMode.finish();
        else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
            updateActionModeMenu();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // In selection mode a tap toggles that row. Otherwise the note comes from the view's tag
        // and opens in the checklist screen or the detail screen, identified by its id under
        // item_id.
        if (actionMode != null) {
            toggleNoteSelection(position);
        } else {
            Note note = (Note) view.getTag();
            Context context = view.getContext();
            Intent intent = new Intent(context, NotesDetailActivity.class);
            if (note.isChecklist())
                intent = new Intent(context, CheckListViewActivity.class);
            intent.putExtra("item_id", note.getId());
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // actionMode is set before the toggle because toggleNoteSelection calls methods on it. The
        // first long click starts the mode and selects; later ones only toggle. Returning true
        // consumes the event.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleNoteSelection(position);
        return true;
    }

    /**
     * Owns the lifetime of actionMode: sets it on create and clears it, with the selection, on
     * destroy.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_main, menu);
            actionMode = mode;
            // actionMode is assigned first so closeFabMenu sees it and hides the main button.
            closeFabMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionModeMenu();
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.action_share_note:
                    // The adapter shares with a null argument; finishing the mode afterwards
                    // clears the selection.
                    notesAdapter.shareNote(null);
                    mode.finish();
                    return true;

                case R.id.action_select_all:
                    selectAllNotes();
                    return true;

                case R.id.action_delete:
                    // Nothing is deleted until the user confirms; No only dismisses the dialog and
                    // keeps the mode active.
                    new android.app.AlertDialog.Builder(NotesListActivity.this)
                            .setTitle("Delete?")
                            .setMessage("Selected notes will be deleted")
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(mode, dialog, which))
                            .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog, which))
                            .show();
                    return true;

                case R.id.action_color:
                    // The saved colour preference, or the bgColor resource when none is saved, is
                    // preselected and also used when the picker reports 0.
                    int defaultColor = PreferenceManager.getDefaultSharedPreferences(NotesListActivity.this).getInt(
                            getString(R.string.settings_color_picker_key),
                            ContextCompat.getColor(NotesListActivity.this, R.color.bgColor));
                    ColorPickerDialog dialog = new ColorPickerDialog(NotesListActivity.this);
                    dialog.setCancelable(true).setColors(R.array.colors).setSelectedColor(defaultColor).show();
                    dialog.setListener(new ColorPickerDialog.ColorPickerDialogListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            if (color == 0)
                                color = defaultColor;
                            // Masks off alpha and writes six hex digits: 0xFF2196F3 becomes
                            // #2196F3.
                            String noteColor = String.format("#%06X", (0xFFFFFF & color));
                            notesAdapter.setColorForSelected(noteColor);
                            mode.finish();
                        }
                    });
                    return true;

                default:
                    break;
            }
            return false;
        }

        private void onDeleteConfirmed(ActionMode mode, DialogInterface dialog, int which) {
            notesAdapter.deleteSelected();
            mode.finish();
        }

        private static void onDeleteCancelled(DialogInterface dialog, int which) {
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            notesAdapter.clearSelection();
            fabMain.show();
            actionMode = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and records the time; a second press within 2000 ms exits.
        // Example: presses at t and t+1500 exit, while presses at t and t+2500 show the hint
        // twice.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), R.string.exit_msg, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound and the repository created before loadSortPreference
        // fills the list, and night mode is set before that.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_list);
        ButterKnife.bind(this);
        noteRepository = new NotesDao(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                NotesListActivity.this);
        applyNightModePreference(sharedPreferences);
        loadSortPreference(sharedPreferences);
        notesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Adds 120 px of space below the last row only.
        SpacingItemDecoration decoration = new SpacingItemDecoration(120);
        notesRecyclerView.addItemDecoration(decoration);
        checklistLabelView = findViewById(R.id.text_view_checklist);
        noteLabelView = findViewById(R.id.text_view_note);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setupFabListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Sort notes");
                builder.setSingleChoiceItems(new CharSequence[]{"By created date", "By updated date", "Alphabetically A > Z", "Alphabetically Z > A"}, sortOrder,
                        (dialog, order) -> onSortOptionSelected(dialog, order));
                builder.show();
                return true;
            case R.id.action_share_icon:
                shareApp();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        // Rereads preferences so changes made in the settings screen apply, then recreates the
        // activity so the night mode and order take effect on a fresh instance.
        super.onRestart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                NotesListActivity.this);
        applyNightModePreference(sharedPreferences);
        loadSortPreference(sharedPreferences);
        recreate();
    }

    /**
     * Adds bottom space only under the last adapter position, and every other row gets zero
     * offset. Example with 9 items and spacing 120: position 8 gets 120 px below it.
     */
    static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        private SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemCount = state.getItemCount();
            int position = parent.getChildAdapterPosition(view);
            if (itemCount > 0 && position == itemCount - 1)
                outRect.set(0, 0, 0, spacing);
            else
                outRect.set(0, 0, 0, 0);
        }
    }
}
