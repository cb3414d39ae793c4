/*
 * Fills the activity's view fields by id, each lookup failing if its view is missing or of the
 * wrong type, and clears them again on unbind.
 */
package com.lorrorex.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrorex.R;

import butterknife.internal.Utils;

public class NotesListActivity_ViewBinding implements Unbinder {
    private NotesListActivity target;

    /**
     * Covers every layout field NotesListActivity reads except the two button labels, which
     * onCreate finds itself.
     */
    public NotesListActivity_ViewBinding(NotesListActivity target, View view) {
        this.target = target;
        target.notesRecyclerView = Utils.findRequiredViewAsType(view, R.id.list,
                "field 'notesRecyclerView'", RecyclerView.class);
        target.emptyStateView = Utils.findRequiredView(view, R.id.empty_view,
                "field 'emptyStateView'");
        target.sortView = Utils.findRequiredViewAsType(view, R.id.sort_by, "field 'sortView'",
                TextView.class);
        target.fabMain = Utils.findRequiredViewAsType(view, R.id.fab, "field 'fabMain'",
                FloatingActionButton.class);
        target.fabNote = Utils.findRequiredViewAsType(view, R.id.fab1, "field 'fabNote'",
                FloatingActionButton.class);
        target.fabChecklist = Utils.findRequiredViewAsType(view, R.id.fab2, "field 'fabChecklist'",
                FloatingActionButton.class);
    }

    @Override
    public void unbind() {
        NotesListActivity target = this.target;
        // A second unbind returns here, because the first one nulls target before clearing the
        // fields.
        if (target == null) {
            return;
        }
        this.target = null;
        target.notesRecyclerView = null;
        target.emptyStateView = null;
        target.sortView = null;
        target.fabMain = null;
        target.fabNote = null;
        target.fabChecklist = null;
    }
}
