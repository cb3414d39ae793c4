/*
 * Shows notes in a RecyclerView, where a null entry in the list stands for an ad row and every
 * other entry is a note row. The adapter keeps two lists: items holds every loaded entry, and
 * displayedItems holds what is on screen. They start as the same list object, and the filter or a
 * re-sort replaces displayedItems. Selection is stored as positions into displayedItems. The
 * overflow popup changes a note through noteStore and then redraws, and pin changes re-sort both
 * lists through sortList. Showing a snackbar also sends an update broadcast to the sticky note
 * home widgets.
 */
package app.notes;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.lorrorex.R;
import com.lorrorex.activity.CheckListViewActivity;
import com.lorrorex.activity.NewNotesActivity;
import com.lorrorex.activity.NotesListActivity;
import com.lorrorex.widget.StickyNoteWidget;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import colorpicker.ColorPickerDialog;
import app.model.Note;

/**
 * RecyclerView adapter for listing notes.
 */
public class NotesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Millisecond lengths used by formatRelativeTime to bucket elapsed time.
     */
    private static final long MINUTE_MILLIS = 60000L;
    private static final long HOUR_MILLIS = 3600000L;
    private static final long DAY_MILLIS = 86400000L;

    private final NotesListActivity activity;
    private final NotesDao noteStore;
    private final OnNoteClickListener itemClickListener;
    /**
     * Keys are positions in displayedItems. A key is present only while selected, because
     * toggleSelection deletes the key rather than storing false, so size() is the selection count.
     */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * Default background from preferences, used when a note has no color of its own and when the
     * color picker reports 0.
     */
    private int selectedColor;
    private NoteFilter filter;
    /**
     * Values 0 to 3 pick the comparator in sortList. Any other value leaves the order as it is but
     * still rebuilds the ad slot.
     */
    private final int sortMode;
    private ColorPickerDialog colorPicker;
    /**
     * Full list, including the null ad entry. The filter always searches this list.
     */
    private List<Note> items;
    private List<Note> displayedItems;
    /**
     * Shared by every note row's options button. It finds the note to act on from the view's tag.
     */
    private final View.OnClickListener overflowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // The tag is the Note set on optionsButton in onBindViewHolder.
            final Note item = (Note) view.getTag();

            final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.list_item_menu);

            final Menu menu = popupMenu.getMenu();

            // Each complete/incomplete and pin/unpin pair is driven by one flag, so only one item
            // of each pair is shown.
            menu.findItem(R.id.action_mark_complete).setVisible(!item.isChecked());
            menu.findItem(R.id.action_mark_incomplete).setVisible(item.isChecked());
            menu.findItem(R.id.action_mark_info).setVisible(item.isChecklist());
            menu.findItem(R.id.action_pin).setVisible(!item.isPinned());
            menu.findItem(R.id.action_unpin).setVisible(item.isPinned());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_pin:
                        item.setPinned(true);
                        saveAndRefresh(item);
                        break;
                    case R.id.action_unpin:
                        item.setPinned(false);
                        saveAndRefresh(item);
                        break;
                    case R.id.action_color:
                        // Preselects the note's own color if it has one, otherwise the preference
                        // default.
                        int pickerColor = selectedColor;
                        if (item.getColor() != null) {
                            pickerColor = Color.parseColor(item.getColor());
                        }
                        colorPicker = new ColorPickerDialog(activity);
                        colorPicker
                                .setCancelable(true)
                                .setColors(R.array.colors)
                                .setSelectedColor(pickerColor)
                                .show();
                        colorPicker.setListener(new ColorPickerDialog.ColorPickerDialogListener() {
                                                    @Override
                                                    public void onColorSelected(int id, int selectedColor) {
                                                        // A reported color of 0 is treated as the default
                                                        // color.
                                                        if (selectedColor == 0) {
                                                            selectedColor = NotesListAdapter.this.selectedColor;
                                                        }
                                                        // Masking drops the alpha byte so the format gives
                                                        // exactly six hex digits. For example, 0xFF3366CC
                                                        // becomes 0x3366CC, which formats as "#3366CC", the
                                                        // form Color.parseColor reads back in
                                                        // onBindViewHolder.
                                                        selectedColor &= 0xffffff;
                                                        String colorCode = String.format("#%06X",selectedColor);
                                                        item.setColor(colorCode);
                                                        noteStore.updateNote(item, false);
                                                        // Redraws the whole list because the note's position
                                                        // is not known inside this listener.
                                                        notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                    }
                                                }
                        );
                        break;
                    case R.id.action_copy:
                        copyToClipboard(item);
                        break;
                    case R.id.action_delete:
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("Delete?")
                                .setMessage("Selected notes will be deleted")
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> confirmDelete(item, view, dialog, which))
                                .setNegativeButton(android.R.string.no, (dialog, which) -> ignoreClick(dialog, which)).show();
                        break;
                    case R.id.action_edit:
                        Context context = view.getContext();
                        // Checklist notes open CheckListViewActivity instead. Both activities
                        // receive the note id as the "item_id" extra.
                        Intent intent = new Intent(context, NewNotesActivity.class);
                        if (item.isChecklist()) {
                            intent = new Intent(context, CheckListViewActivity.class);
                        }
                        intent.putExtra("item_id", item.getId());
                        context.startActivity(intent);
                        break;
                    case R.id.action_mark_complete:
                        item.setChecked(true);
                        // String.replace changes every "[ ] " marker, so all checklist lines are
                        // ticked along with the note flag.
                        item.setContent(item.getContent().replace("[ ] ", "[x] "));
                        noteStore.updateNote(item, true);
                        showSnackbar(view, "Notes marked as completed!!");
                        notifyDataSetChanged();
                        break;

                    case R.id.action_mark_incomplete:
                        item.setChecked(false);
                        item.setContent(item.getContent().replace("[x] ", "[ ] "));
                        noteStore.updateNote(item, true);
                        showSnackbar(view, "Notes marked as incompleted!!");
                        notifyDataSetChanged();
                        break;

                    case R.id.action_mark_info:
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        TextView title = new TextView(view.getContext());
                        title.setText(item.getTitle());
                        title.setPadding(10, 10, 10, 10);
                        title.setGravity(Gravity.CENTER);
                        title.setTextColor(Color.BLACK);
                        title.setTypeface(title.getTypeface(), Typeface.BOLD);
                        title.setTextSize(20);

                        builder.setCustomTitle(title);
                        // The limit -1 keeps trailing empty pieces, so the number of pieces minus
                        // one equals the number of markers. For example, "[x] a\n[x] b" splits
                        // into "", "a\n" and "b", giving 3 - 1 = 2. Without the limit, a marker at
                        // the very end would not be counted.
                        int checked = item.getContent().split("\\[x] ", -1).length - 1;
                        int unchecked = item.getContent().split("\\[ ] ", -1).length - 1;
                        builder.setMessage("Total Items: " + (checked + unchecked) + "\nTotal check: " +
                                checked + "\nTotal uncheck: " + unchecked);
                        builder.show();
                        break;

                    case R.id.action_share:
                        shareNote(item);
                        break;

                    default:
                        break;
                }
                return false;
            });

            popupMenu.show();
        }

        private void confirmDelete(Note item, View view, DialogInterface dialog, int which) {
            noteStore.deleteNote(item.getId());
            // The index is taken before removal so notifyItemRemoved gets the row's old position.
            final int index = displayedItems.indexOf(item);
            displayedItems.remove(item);
            items.remove(item);
            notifyItemRemoved(index);
            showSnackbar(view, "Notes deleted!!");
            // True when nothing but null ad entries remain, or the list is empty. For example,
            // [null] gives 1 == 1. The sort control is then hidden.
            if (Collections.frequency(items, null) == items.size())
                activity.findViewById(R.id.sort_by).setVisibility(View.INVISIBLE);
        }

        // No-op for the negative button; the dialog still closes.
        private static void ignoreClick(DialogInterface dialog, int which) {
        }
    };

    public NotesListAdapter(final NotesListActivity activity, final List<Note> items, final NotesDao noteStore,
                            final int sortMode, final OnNoteClickListener itemClickListener) {
        this.items = items;
        this.activity = activity;
        this.displayedItems = items;
        this.noteStore = noteStore;
        this.sortMode = sortMode;
        this.itemClickListener = itemClickListener;
        // Reads the color-picker setting from default shared preferences, falling back to the
        // bgColor resource.
        this.selectedColor = PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.settings_color_picker_key),
                ContextCompat.getColor(activity, R.color.bgColor));

    }

    /**
     * After the snackbar, it broadcasts ACTION_APPWIDGET_UPDATE with the ids of all
     * StickyNoteWidget instances, so home-screen widgets redraw with the changed notes.
     */
    private void showSnackbar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, StickyNoteWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(activity.getBaseContext()).getAppWidgetIds(new ComponentName(activity.getApplication(), StickyNoteWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        activity.getBaseContext().sendBroadcast(intent);
    }

    /**
     * Formats the time as a short date plus short time in the default locale. Used for entries 31
     * or more days old.
     */
    private static String formatDate(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return format.format(calendar.getTime());
    }

    /**
     * Copies the keys in SparseBooleanArray key order, which is ascending position.
     */
    private List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    private static String formatRelativeTime(long timeInMillis) {
        // Values below 10^12 are taken as seconds and scaled to milliseconds. For example,
        // 1,500,000,000 becomes 1,500,000,000,000.
        if (timeInMillis < 1000000000000L) {
            timeInMillis *= 1000;
        }
        long now = new Date().getTime();
        // Returns null for future or non-positive times, so no relative text is produced.
        if (timeInMillis > now || timeInMillis <= 0) {
            return null;
        }
        final long diff = now - timeInMillis;

        // Buckets with integer division. A 30 s diff gives "just now", 75 min gives "an hour ago",
        // 5.5 h gives "5 hours ago", 30 h gives "yesterday", and 10 days gives "10 days ago". From
        // 31 days on, the absolute date is shown.
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            long days = diff / DAY_MILLIS;
            if (days < 31)
                return days + " days ago";
            else {
                return formatDate(timeInMillis);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Includes the null ad entry, so the count is notes plus ad rows.
        return displayedItems.size();
    }

    public void toggleSelection(int pos) {
        if (selectedPositions.get(pos, false)) {
            selectedPositions.delete(pos);
        } else {
            selectedPositions.put(pos, true);
        }
        // Rebinding the row lets onBindViewHolder apply or remove the grey selection highlight.
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        // Positions are copied before clearing so those rows can still be redrawn to drop the
        // highlight.
        List<Integer> selection = getSelectedPositions();
        this.selectedPositions.clear();

        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public void setColorForSelected(String color) {
        for (Integer pos : getSelectedPositions()) {
            // Positions index displayedItems, so they must match the currently shown, possibly
            // filtered, list.
            Note note = displayedItems.get(pos);
            note.setColor(color);
            noteStore.updateNote(note, false);
            notifyItemChanged(pos);
        }
    }

    public void copyToClipboard(Note item) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Notes Content", item.getContent());
        clipboardManager.setPrimaryClip(data);
        Toast.makeText(activity, "Content copied!!", Toast.LENGTH_SHORT).show();
    }

    public void deleteSelected() {
        List<Integer> selection = getSelectedPositions();
        // Notes are collected by position first and removed by object afterwards. Removing by
        // index inside the first loop would shift the later selected positions.
        List<Note> toDelete = new ArrayList<>();
        for (Integer pos : selection) {
            Note toDel = displayedItems.get(pos);
            toDelete.add(toDel);
            noteStore.deleteNote(toDel.getId());
        }
        for (Note d : toDelete) {
            displayedItems.remove(d);
            items.remove(d);
        }
        notifyDataSetChanged();
        View v = activity.findViewById(R.id.sort_by);
        showSnackbar(v, "Notes deleted!!");
        // Same rule as in confirmDelete: only ad entries, or nothing, left hides the sort control.
        if (Collections.frequency(items, null) == items.size())
            v.setVisibility(View.INVISIBLE);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void shareNote(Note item) {
        // A null argument means share the first, lowest-position selected note. Nothing happens
        // when nothing is selected.
        if (item == null) {
            List<Integer> selected = getSelectedPositions();
            if (!selected.isEmpty())
                item = displayedItems.get(selected.get(0));
        }
        if (item != null) {

            View v = activity.findViewById(R.id.sort_by);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getContent());
            shareIntent.setType("text/plain");
            // Starts the chooser through the sort_by view's context, with the note content as
            // plain text.
            v.getContext().startActivity(Intent.createChooser(shareIntent, "Send using"));
        }
    }

    private boolean isSelected(int pos) {
        // Builds the key list and scans it, so this is linear in the selection size for each bound
        // row.
        return getSelectedPositions().contains(pos);
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused on later calls.
        if (filter == null)
            filter = new NoteFilter();
        return filter;
    }

    // A null entry marks the ad slot (view type 1); notes use view type 0.
    @Override
    public int getItemViewType(int position) {
        return displayedItems.get(position) == null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Ad rows need no binding, since their ad is loaded when the holder is created.
        if (viewHolder.getItemViewType() == 0) {
            NoteViewHolder holder = (NoteViewHolder) viewHolder;
            Note note = displayedItems.get(position);
            int darkGray = ContextCompat.getColor(activity, R.color.disabledColor);
            holder.titleView.setText(note.getTitle());
            holder.createdView.setText(formatRelativeTime(note.getCreatedAt()));
            holder.dateView.setText(formatRelativeTime(note.getUpdatedAt()));
            if (note.getColor() != null) {
                // Stored colors are "#RRGGBB" strings, as written by the color picker listener.
                holder.parentLayout.setBackgroundColor(Color.parseColor(note.getColor()));
            } else {
                holder.parentLayout.setBackgroundColor(selectedColor);
            }

            // The selection highlight overrides the note's color.
            if (isSelected(position)) {
                holder.parentLayout.setBackgroundColor(darkGray);
            }
            if (note.isChecklist()) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
            if (note.isPinned()) {
                holder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }

            // Checked notes are greyed and struck through. The else branch resets both, because a
            // recycled holder may still carry a checked note's styling.
            if (note.isChecked()) {
                holder.titleView.setTextColor(darkGray);
                holder.createdView.setTextColor(darkGray);
                holder.dateView.setTextColor(darkGray);
                holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.createdView.setTextColor(Color.DKGRAY);
                holder.dateView.setTextColor(Color.DKGRAY);
                holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            // The tags let overflowClickListener find the note bound to this row.
            holder.itemView.setTag(note);
            holder.optionsButton.setTag(note);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        // Type 1 comes from getItemViewType for null entries.
        if (type == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_admob, parent, false);
            holder = new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notes_list_item, parent, false);
            holder = new NoteViewHolder(view, itemClickListener);
        }
        return holder;
    }

    /**
     * Both callbacks receive the holder's adapter position at the time of the click.
     */
    public interface OnNoteClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(int position);
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;
        final TextView createdView;
        final TextView dateView;
        final TextView optionsButton;
        final ImageView checkIcon;
        final ImageView pinIcon;
        private final OnNoteClickListener listener;
        /**
         * The field initializer runs after super(itemView), so itemView is already set.
         */
        LinearLayout parentLayout = itemView.findViewById(R.id.parent);

        NoteViewHolder(View itemView, OnNoteClickListener listener) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            createdView = itemView.findViewById(R.id.create_date);
            dateView = itemView.findViewById(R.id.date);
            optionsButton = itemView.findViewById(R.id.options);
            checkIcon = itemView.findViewById(R.id.check);
            // Starts hidden; onBindViewHolder switches it between VISIBLE and GONE for each note.
            checkIcon.setVisibility(View.INVISIBLE);
            pinIcon = itemView.findViewById(R.id.pin);
            pinIcon.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            optionsButton.setOnClickListener(overflowClickListener);

            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed.
                listener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Consumes the long click only when a listener exists and returns true.
            return listener != null && listener.onItemLongClick(getAdapterPosition());
        }
    }

    private class NoteFilter extends Filter {

        // Invoked in a worker thread to filter the data according to the
        // constraint.
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            // A non-empty constraint keeps notes whose title or content contains it, ignoring
            // case. Null ad entries are always kept, so the ad row survives filtering. An empty or
            // null constraint returns items itself.
            if (constraint != null && constraint.length() > 0) {
                List<Note> filteredItems = new ArrayList<Note>();
                for (Note item : items) {
                    if ((item != null) && (item.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())
                            || item.getContent().toLowerCase().contains(constraint.toString().toLowerCase())))
                        filteredItems.add(item);
                    else if (item == null)
                        filteredItems.add(item);
                }

                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                results.count = items.size();
                results.values = items;
            }
            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Replaces what the adapter shows. items is not touched.
            displayedItems = (ArrayList<Note>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Loads a new ad each time a holder is created. Bound positions reuse whatever the holder
     * already loaded.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        private AdViewHolder(View itemView) {
            super(itemView);
            AdView adView = itemView.findViewById(R.id.list_adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Pinned notes come first. Within each group the newest createdAt comes first, because r is
     * compared to q. For example, created times 5 and 9, both unpinned, sort as 9 then 5.
     */
    private static int compareByCreated(Note q, Note r) {
        if (q.isPinned() && r.isPinned())
            return r.getCreatedAt().compareTo(q.getCreatedAt());
        if (q.isPinned())
            return -1;
        if (r.isPinned())
            return 1;
        return r.getCreatedAt().compareTo(q.getCreatedAt());
    }

    /**
     * Same pinned-first rule, ordered newest updatedAt first.
     */
    private static int compareByUpdated(Note q, Note r) {
        if (q.isPinned() && r.isPinned())
            return r.getUpdatedAt().compareTo(q.getUpdatedAt());
        if (q.isPinned())
            return -1;
        if (r.isPinned())
            return 1;
        return r.getUpdatedAt().compareTo(q.getUpdatedAt());
    }

    /**
     * Pinned first, then title A to Z, ignoring case.
     */
    private static int compareByTitleAscending(Note q, Note r) {
        if (q.isPinned() && r.isPinned())
            return q.getTitle().toLowerCase().compareTo(r.getTitle().toLowerCase());
        if (q.isPinned())
            return -1;
        if (r.isPinned())
            return 1;
        return q.getTitle().toLowerCase().compareTo(r.getTitle().toLowerCase());
    }

    /**
     * Pinned first, then title Z to A, ignoring case.
     */
    private static int compareByTitleDescending(Note q, Note r) {
        if (q.isPinned() && r.isPinned())
            return r.getTitle().toLowerCase().compareTo(q.getTitle().toLowerCase());
        if (q.isPinned())
            return -1;
        if (r.isPinned())
            return 1;
        return r.getTitle().toLowerCase().compareTo(q.getTitle().toLowerCase());
    }

    // Sorts the notes and inserts the ad slot (null) after the third note, or at the end of shorter lists.
    private List<Note> sortList(List<Note> itemList) {
        // Strips existing ad entries so the comparators never see null. This also changes the list
        // passed in.
        itemList.removeAll(Collections.singleton(null));
        if (this.sortMode == 0) {
            Collections.sort(itemList, (q, r) -> compareByCreated(q, r));
        } else if (this.sortMode == 1) {
            Collections.sort(itemList, (q, r) -> compareByUpdated(q, r));
        } else if (this.sortMode == 2) {
            Collections.sort(itemList, (q, r) -> compareByTitleAscending(q, r));
        } else if (this.sortMode == 3) {
            Collections.sort(itemList, (q, r) -> compareByTitleDescending(q, r));
        }
        // For example, five notes give n0, n1, n2, null, n3, n4, while two notes give n0, n1,
        // null. An empty list stays empty with no ad row.
        List<Note> nList = new ArrayList<>();
        if(!itemList.isEmpty()) {
            if (itemList.size() < 3) {
                nList.addAll(itemList);
                nList.add(null);
            } else {
                for (int i = 0; i < itemList.size(); i++) {
                    nList.add(itemList.get(i));
                    if (i == 2) {
                        nList.add(null);
                    }
                }
            }

        }
        return nList;
    }

    /**
     * Both lists are sorted separately, so afterwards items and displayedItems are distinct list
     * objects even if they were the same before.
     */
    private void saveAndRefresh(Note item) {
        noteStore.updateNote(item, false);
        items = sortList(items);
        displayedItems = sortList(displayedItems);
        notifyDataSetChanged();
    }
}
