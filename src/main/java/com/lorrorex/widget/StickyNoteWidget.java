/*
 * Redraws sticky-note widgets from the note ID that ConfigurableWidgetActivity saved under
 * "Sticky_Notes" plus each widget's ID. On an update broadcast, every widget of this provider is
 * redrawn. On a delete broadcast, stored entries whose widget no longer exists are removed. A
 * widget whose stored note is gone shows a deleted message, and its header reopens configuration.
 */
package com.lorrorex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lorrorex.R;
import com.lorrorex.activity.NotesDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.notes.NotesDao;
import app.model.Note;

public class StickyNoteWidget extends AppWidgetProvider {

    /**
     * Builds fresh RemoteViews for one widget and pushes them. With no stored ID, the plain layout
     * is pushed with no text or tap targets set. With a stored ID, the note is loaded and rendered
     * the same way as in the configuration activity.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String noteId = sharedPreferences.getString("Sticky_Notes" + appWidgetId, null);
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(),
                R.layout.sticky_note_widget);
        if (noteId != null) {
            NotesDao noteRepository = new NotesDao(context);

            Note note = noteRepository.getNote(noteId);
            if (note != null) {
                remoteViews.setTextViewText(R.id.widgetTitle, note.getTitle());
                String content = note.getContent();
                if (note.isChecklist()) {
                    // Uses the same marker and line-separator replacements as the configuration
                    // screen's click listener.
                    Spanned html = Html.fromHtml(content
                            .replace("[x] ", "&#x2713; ")
                            .replace("[ ] ", "&EmptySmallSquare; ")
                            .replace(System.getProperty("line.separator"), "<br/>"));
                    remoteViews.setTextViewText(R.id.widgetContent, html);
                } else {
                    remoteViews.setTextViewText(R.id.widgetContent, content);
                }
                if (note.getColor() != null) {
                    remoteViews.setInt(R.id.sticky_note_widget, "setBackgroundColor", Color.parseColor(note.getColor()));
                }
                if (note.isChecked()) {
                    remoteViews.setTextColor(R.id.widgetContent, ContextCompat.getColor(context, R.color.disabledColor));
                    remoteViews.setTextColor(R.id.widgetTitle, Color.WHITE);
                    // Anti-aliasing is passed together with strike-through because setPaintFlags
                    // replaces the whole flag set.
                    remoteViews.setInt(R.id.widgetTitle, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG
                            | Paint.ANTI_ALIAS_FLAG);
                } else {
                    remoteViews.setTextColor(R.id.widgetContent, Color.BLACK);
                    remoteViews.setTextColor(R.id.widgetTitle, Color.WHITE);
                    remoteViews.setInt(R.id.widgetTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                }
                Intent intent = new Intent(context, ConfigurableWidgetActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The header reopens the configuration activity for this widget so another note
                // can be picked. The widget ID is the request code, so each widget gets its own
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_header, pendingIntent);

                // Content taps open the detail activity with the note ID as "item_id". The request
                // code matches the header's, but the target class differs, so the two
                // PendingIntents stay separate.
                Intent startIntent = new Intent(context.getApplicationContext(), NotesDetailActivity.class);
                startIntent.putExtra("item_id", note.getId());
                PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                        appWidgetId,
                        startIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widgetContent, contentIntent);
            } else {
                // Reached when the stored ID no longer matches a note. Clearing the title and
                // removing the content tap target leave only the header active for choosing a new
                // note.
                remoteViews.setTextViewText(R.id.widgetContent, "This Note has been deleted.");
                remoteViews.setTextViewText(R.id.widgetTitle, "");
                Intent checkIntent = new Intent(context, ConfigurableWidgetActivity.class);
                checkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent headerIntent = PendingIntent.getActivity(context, appWidgetId, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_header, headerIntent);
                remoteViews.setOnClickPendingIntent(R.id.widgetContent, null);
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
        ComponentName componentName = new ComponentName(applicationContext, StickyNoteWidget.class);
        // These are all widget IDs of this provider known to the manager. They serve both as the
        // widgets whose entries are kept and as the set to redraw.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        // Example: with live widgets 4 and 7 and stored keys "Sticky_Notes4", "Sticky_Notes7" and
        // "Sticky_Notes9", only "Sticky_Notes9" is removed. Keys are compared whole, so widget 4
        // does not keep "Sticky_Notes47".
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            List<String> keysToDelete = new ArrayList<>();
            Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(applicationContext).getAll();    //get all shared preference stored
            for (String key : allEntries.keySet()) {
                // the default preferences also hold the app settings, so only widget entries are considered
                if (!key.startsWith("Sticky_Notes")) {
                    continue;
                }
                boolean isKeyForExistingWidget = false;
                // When no IDs are returned, every widget entry counts as stale and is removed.
                if (appWidgetIds != null) {
                    for (int appWidgetId : appWidgetIds) {
                        if (key.equals("Sticky_Notes" + appWidgetId)) {
                            isKeyForExistingWidget = true;
                            break;
                        }
                    }
                }
                if (!isKeyForExistingWidget) {
                    keysToDelete.add(key);    //add shared preference key to be deleted to an arraylist
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            for (String key : keysToDelete) {
                preferences.edit().remove(key).apply();    //remove only the data of widgets no longer on the Home Screen
            }

        }

        // Redraws every widget of this provider, not only the IDs carried in the broadcast.
        if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && appWidgetIds != null && appWidgetIds.length > 0) { //update the widget when the ACTION_APPWIDGET_UPDATE intent is broadcasted
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
