package com.lorrorex.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.Note;
import app.notes2.NotesDao;

@RunWith(RobolectricTestRunner.class)
public class NotesListActivityTest {

    private static List<String> shownTitles(NotesListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void startsWithStoredNotesAndSortLabel() {
        NotesDao dao = new NotesDao(RuntimeEnvironment.getApplication());
        dao.insertNote(new Note("first content", "First", false));
        dao.insertNote(new Note("second content", "Second", false));

        NotesListActivity activity = Robolectric.buildActivity(NotesListActivity.class).setup().get();

        List<String> titles = shownTitles(activity);
        assertEquals(2, titles.size());
        assertEquals(true, titles.contains("First") && titles.contains("Second"));
        assertEquals("Notes sorted by updated date",
                ((TextView) activity.findViewById(R.id.sort_by)).getText().toString());
    }
}
