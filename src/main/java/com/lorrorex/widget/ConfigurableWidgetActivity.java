/*
 * Lets the user pick which note a home-screen widget shows. onCreate marks the result as canceled,
 * fills a list of all notes with one ad row, applies the night mode setting and reads the widget
 * ID from the launch intent. Tapping a note fills the shared RemoteViews with that note's title,
 * content, color and tap targets, stores the note ID under "Sticky_Notes" plus the widget ID,
 * pushes the views to the widget and returns RESULT_OK. StickyNoteWidget reads that stored ID on
 * later redraws.
 */
package com.lorrorex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.notes.NotesDao;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorrorex.R;
import com.lorrorex.activity.CheckListViewActivity;
import com.lorrorex.activity.NotesDetailActivity;

import app.model.Note;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConfigurableWidgetActivity extends AppCompatActivity {

    /**
     * This field and remoteViews are created in onCreate and used by the adapter's click listener,
     * so a note tap depends on onCreate having run first.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private NotesDao noteRepository;
    /**
     * Without the extra, onCreate finishes.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


    /**
     * Picks the app-wide night mode from two boolean settings: explicit night mode wins, otherwise
     * auto night mode selects time-based switching, otherwise day mode is forced.
     */
    private void applyNightMode(SharedPreferences preferences) {
        int mode;
        // Defaults come from string resources, and Boolean.valueOf yields true only for "true",
        // ignoring case.
        boolean nightMode = preferences.getBoolean(getString(R.string.setting_night_mode_key),
                Boolean.valueOf(getString(R.string.setting_night_mode_default_value)));
        if (nightMode) {
            // Night mode is enabled
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            boolean autoNightMode = preferences.getBoolean(getString(R.string.setting_auto_night_mode_key),
                    Boolean.valueOf(getString(R.string.setting_auto_night_mode_default_value)));
            if (autoNightMode) {
                mode = AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
            } else {
                mode = AppCompatDelegate.MODE_NIGHT_NO;
            }
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Builds the adapter's list with null as an ad placeholder after the third note. With five
     * notes the rows are note, note, note, null, note, note (six in all). With two notes the null
     * goes last. With no notes, or a null result, the list stays empty and no ad row appears.
     */
    private void populateList(RecyclerView recyclerView) {
        List<Note> list = noteRepository.getAllNotes();
        List<Note> adList = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            if (list.size() < 3) {
                adList.addAll(list);
                adList.add(null);
            } else {
                for (int i = 0; i < list.size(); i++) {
                    adList.add(list.get(i));
                    if (i == 2) {
                        adList.add(null);
                    }
                }
            }
        }
        NoteListAdapter adapter = new NoteListAdapter(this, adList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving the activity without picking a note reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configure);

        noteRepository = new NotesDao(this);
        RecyclerView recyclerView = findViewById(R.id.list);
        // The list is filled before the widget ID is read, so it is built even when the activity
        // finishes right after.
        populateList(recyclerView);

        //Set up the UI
        findViewById(R.id.empty_view).setVisibility(View.GONE);
        findViewById(R.id.fab).setVisibility(View.GONE);
        findViewById(R.id.sort_by).setVisibility(View.GONE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        applyNightMode(sharedPreferences);

        // Find the widget id from the intent.
        appWidgetManager = AppWidgetManager.getInstance(this);
        // One RemoteViews instance is kept for the activity; the click listener fills it and sends
        // it whole to the widget.
        remoteViews = new RemoteViews(getPackageName(), R.layout.sticky_note_widget);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * A null entry in notes marks an ad row, and every other entry is a note row. Tapping a note
     * row runs clickListener, which configures the widget and finishes the activity.
     */
    public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_NOTE = 0;
        private static final int TYPE_AD = 1;
        private static final long MINUTE_MILLIS = 60000L;
        private static final long HOUR_MILLIS = 3600000L;
        private static final long DAY_MILLIS = 86400000L;
        private final List<Note> notes;
        private final ConfigurableWidgetActivity activity;

        NoteListAdapter(ConfigurableWidgetActivity activity, List<Note> notes) {
            this.notes = notes;
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            Note note = notes.get(position);
            if (note == null) {
                return TYPE_AD;
            }
            return TYPE_NOTE;
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Ad rows get their own layout and holder, and the ad is requested when the holder is
            // created, not on bind.
            if (viewType == TYPE_AD) {
                View adView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_list_item_admob, parent, false);
                holder = new AdViewHolder(adView);
                return holder;
            }
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notes_list_item, parent, false);
            holder = new NoteViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Ad rows need no binding.
            if (holder.getItemViewType() == TYPE_NOTE) {
                NoteViewHolder noteHolder = (NoteViewHolder) holder;
                Note current = notes.get(position);
                noteHolder.titleView.setText(current.getTitle());

                String relativeCreateDate = formatRelativeTime(current.getCreatedAt());
                noteHolder.createDateView.setText(relativeCreateDate);

                String relativeUpdateDate = formatRelativeTime(current.getUpdatedAt());
                noteHolder.dateView.setText(relativeUpdateDate);

                // The note color is a string parsed by Color.parseColor, which throws
                // IllegalArgumentException on an unrecognized format.
                if (current.getColor() != null) {
                    noteHolder.parentLayout.setBackgroundColor(Color.parseColor(current.getColor()));
                }

                noteHolder.checkIcon.setVisibility(current.isChecklist() ? View.VISIBLE : View.GONE);
                noteHolder.pinIcon.setVisibility(current.isPinned() ? View.VISIBLE : View.GONE);

                // Both branches set every text color and the strike-through flag explicitly
                // because holders are recycled between checked and unchecked notes.
                if (current.isChecked()) {
                    int color = ContextCompat.getColor(activity, R.color.disabledColor);
                    noteHolder.titleView.setTextColor(color);
                    noteHolder.dateView.setTextColor(color);
                    noteHolder.createDateView.setTextColor(color);
                    // OR adds the strike-through bit while keeping the other paint flags; the else
                    // branch clears only that bit with AND NOT.
                    noteHolder.titleView.setPaintFlags(noteHolder.titleView.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    noteHolder.titleView.setTextColor(Color.BLACK);
                    noteHolder.dateView.setTextColor(Color.DKGRAY);
                    noteHolder.createDateView.setTextColor(Color.DKGRAY);
                    noteHolder.titleView.setPaintFlags(noteHolder.titleView.getPaintFlags() &
                            (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // Store the note in the tag for the click listener
                noteHolder.itemView.setTag(current);
                noteHolder.itemView.setOnClickListener(clickListener);
            }
        }

        /**
         * Turns a creation or update time into a short phrase. Example: a difference of 2,700,000
         * ms (45 minutes) gives "45 minutes ago". 70 minutes gives "an hour ago", 30 hours gives
         * "yesterday" and 10 days gives "10 days ago". 31 days or more falls through to an
         * absolute short date and time.
         */
        private String formatRelativeTime(long date) {
            if (date < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                date *= 1000;
            }
            long now = new Date().getTime();
            // The scaling runs before this check, so a zero time stays zero and yields null, as
            // does any time later than now.
            if (date > now || date <= 0) {
                return null;
            }
            long diff = now - date;
            if (diff < MINUTE_MILLIS) {
                return "just now";
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "a minute ago";
            } else if (diff < 50 * MINUTE_MILLIS) {
                return diff / MINUTE_MILLIS + " minutes ago";
            } else if (diff < 90 * MINUTE_MILLIS) {
                return "an hour ago";
            } else if (diff < 24 * HOUR_MILLIS) {
                // The hour count is truncated by integer division, so 150 minutes gives "2 hours
                // ago".
                return diff / HOUR_MILLIS + " hours ago";
            } else if (diff < 48 * HOUR_MILLIS) {
                return "yesterday";
            } else if (diff / DAY_MILLIS < 31) {
                return diff / DAY_MILLIS + " days ago";
            } else {
                return formatAbsoluteDate(date);
            }
        }

        /**
         * Formats with short date and time styles in the device's default locale and time zone.
         */
        private String formatAbsoluteDate(Long date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return dateFormat.format(calendar.getTime());
        }

        /**
         * Turns the tapped note into the widget's content and completes configuration. The header
         * is wired to reopen this activity for the same widget, and the content opens the note in
         * the detail or checklist screen.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View viewItem) {
                Note note = (Note) viewItem.getTag();

                remoteViews.setTextViewText(R.id.widgetTitle, note.getTitle());
                if (note.isChecklist()) {
                    // Checklist text becomes HTML: each "[x] " and "[ ] " marker is replaced by an
                    // entity for a checked or an empty box, and line separators become <br/>
                    // because HTML parsing would otherwise fold the lines together.
                    Spanned html = Html.fromHtml(note.getContent()
                            .replace("[x] ", "&#x2713; ")
                            .replace("[ ] ", "&EmptySmallSquare; ")
                            .replace(System.getProperty("line.separator"), "<br/>"));
                    remoteViews.setTextViewText(R.id.widgetContent, html);
                } else {
                    remoteViews.setTextViewText(R.id.widgetContent, note.getContent());
                }
                if (note.getColor() != null) {
                    remoteViews.setInt(R.id.sticky_note_widget, "setBackgroundColor", Color.parseColor(note.getColor()));
                }
                if (note.isChecked()) {
                    remoteViews.setTextColor(R.id.widgetContent, ContextCompat.getColor(ConfigurableWidgetActivity.this, R.color.disabledColor));
                    remoteViews.setTextColor(R.id.widgetTitle, Color.WHITE);
                    // setPaintFlags replaces the whole flag set of the remote TextView, so
                    // anti-aliasing is passed along with strike-through here and alone in the else
                    // branch.
                    remoteViews.setInt(R.id.widgetTitle, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG
                            | Paint.ANTI_ALIAS_FLAG);
                } else {
                    remoteViews.setTextColor(R.id.widgetContent, Color.BLACK);
                    remoteViews.setTextColor(R.id.widgetTitle, Color.WHITE);
                    remoteViews.setInt(R.id.widgetTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                }
                Intent intent = new Intent(ConfigurableWidgetActivity.this, ConfigurableWidgetActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The widget ID is the request code, so each widget keeps its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces only the extras of this widget's earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(ConfigurableWidgetActivity.this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_header, pendingIntent);
                Intent startIntent;
                if (!note.isChecklist()) {
                    startIntent = new Intent(ConfigurableWidgetActivity.this, NotesDetailActivity.class);
                } else {
                    startIntent = new Intent(ConfigurableWidgetActivity.this, CheckListViewActivity.class);
                }
                startIntent.putExtra("item_id", note.getId());
                // This uses the same request code as the header's PendingIntent but targets a
                // different activity class, so the two stay distinct.
                PendingIntent startPendingIntent = PendingIntent.getActivity(ConfigurableWidgetActivity.this, appWidgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widgetContent, startPendingIntent);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // StickyNoteWidget.updateWidget reads this key to redraw the widget later.
                editor.putString("Sticky_Notes" + appWidgetId, note.getId());
                editor.apply();

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Replaces the RESULT_CANCELED set in onCreate, and the widget ID extra tells the
                // host which widget finished configuration.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        };

        /**
         * Holds a note row. The options control is hidden for this picker, and the check and pin
         * icons start invisible until onBindViewHolder sets them.
         */
        class NoteViewHolder extends RecyclerView.ViewHolder {
            LinearLayout parentLayout;
            final TextView titleView;
            final TextView dateView;
            final TextView createDateView;
            final ImageView checkIcon;
            final ImageView pinIcon;

            NoteViewHolder(View itemView) {
                super(itemView);
                parentLayout = itemView.findViewById(R.id.parent);
                titleView = itemView.findViewById(R.id.title);
                dateView = itemView.findViewById(R.id.date);
                itemView.findViewById(R.id.options).setVisibility(View.INVISIBLE);
                createDateView = itemView.findViewById(R.id.create_date);
                checkIcon = itemView.findViewById(R.id.check);
                checkIcon.setVisibility(View.INVISIBLE);
                pinIcon = itemView.findViewById(R.id.pin);
                pinIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Each created ad holder builds a new ad request and loads it into the row's AdView.
         */
        class AdViewHolder extends RecyclerView.ViewHolder {

            private AdViewHolder(View view) {
                super(view);
                AdView adView = view.findViewById(R.id.widget_list_adView);
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }
}
