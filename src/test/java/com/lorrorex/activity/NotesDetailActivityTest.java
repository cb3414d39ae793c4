/*
 * Robolectric tests for the single-note screen. They check and uncheck a note, share it as text or
 * as a PNG image through a choice dialog, copy it, delete it, recolour it and open the editor.
 * Notes are seeded and activities started through helpers statically imported from
 * NewNotesActivityTest. Each action is then checked three ways: against the stored note, against
 * the activity's menu and views, and against the intents or broadcasts the activity produced. flip
 * and shareTextAndImage bundle these checks so that each can run as one step.
 */
package com.lorrorex.activity;

import static com.lorrorex.activity.NewNotesActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Color;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorrorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotesDetailActivityTest {

    // Checks or unchecks the note: the state is stored, the menu offers the opposite action and the widgets update.
    static void flip(Activity a, String id, boolean check) {
        // Earlier broadcasts are dropped so that widgetsUpdated can only see the ones sent by this
        // check or uncheck.
        shadowOf(app()).clearBroadcastIntents();
        select(a, check ? R.id.action_check : R.id.action_uncheck);
        assertEquals(check, dao().getNote(id).isChecked());
        RoboMenu menu = menu(a);
        // Both visibilities go into one string so that a failure shows the pair. For check=true
        // the expected string is "false true": check is hidden and uncheck is offered.
        assertEquals(!check + " " + check, menu.findItem(R.id.action_check).isVisible() + " " + menu.findItem(R.id.action_uncheck).isVisible());
        assertTrue(widgetsUpdated());
    }

    static void share(Activity a, int choice) {
        select(a, R.id.action_send);
        // In the share dialog's list, item 0 shares as text and item 1 shares as an image, as
        // shareTextAndImage relies on.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
    }

    // Shares as text, then as an image; returns the text shared.
    static String shareTextAndImage(Activity a) {
        // FileProvider keeps the folders it resolved first, and each Robolectric test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        share(a, 0);
        Intent text = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, text.getAction());
        share(a, 1);
        Intent image = shadowOf(a).getNextStartedActivity();
        // The bitwise AND keeps only the read-grant bit, so other flags on the intent cannot break
        // the comparison. The stream must be the content URI for images/shared_image.png.
        assertEquals(Intent.ACTION_SEND + " image/png content://com.lorrorex/images/shared_image.png " + Intent.FLAG_GRANT_READ_URI_PERMISSION,
                image.getAction() + " " + image.getType() + " " + image.getParcelableExtra(Intent.EXTRA_STREAM) + " " + (image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The URI has to point at a real, non-empty PNG written under the app's cache directory.
        assertTrue(new File(app().getCacheDir(), "images/shared_image.png").length() > 0);
        // The text choice is wrapped in a chooser, so the shared text is read from the inner
        // intent in EXTRA_INTENT.
        return ((Intent) text.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static TextView content(Activity a) {
        return a.findViewById(R.id.todo_detail);
    }

    @Test
    public void checkAndUncheckStoreStateAndGreyText() {
        String id = store("Title", "body", false);
        NotesDetailActivity a = start(NotesDetailActivity.class, id);
        assertEquals("body", content(a).getText().toString());
        assertEquals(Color.BLACK, content(a).getCurrentTextColor());
        flip(a, id, true);
        // A checked note's body turns grey (0xFF9E9E9E), and black returns when it is unchecked.
        assertEquals(0xFF9E9E9E, content(a).getCurrentTextColor());
        // A freshly started screen also shows grey, so the colour comes from the stored checked
        // state and not only from the in-memory flip.
        assertEquals(0xFF9E9E9E, content(start(NotesDetailActivity.class, id)).getCurrentTextColor());
        flip(a, id, false);
        assertEquals(Color.BLACK, content(a).getCurrentTextColor());

        // Without a note the screen is empty and check does nothing.
        a = start(NotesDetailActivity.class, null);
        shadowOf(app()).clearBroadcastIntents();
        select(a, R.id.action_check);
        assertEquals("", content(a).getText().toString());
        assertFalse(widgetsUpdated());
    }

    @Test
    public void shareAsTextOrImage() {
        // After shareTextAndImage has run, cancelling the share dialog must start no further
        // activity.
        NotesDetailActivity a = start(NotesDetailActivity.class, store("Title", "body", false));
        assertEquals("body", shareTextAndImage(a));
        select(a, R.id.action_send);
        ShadowDialog.getLatestDialog().cancel();
        assertNull(started(a));
    }

    @Test
    public void copyPutsContentOnClipboard() {
        NotesDetailActivity a = start(NotesDetailActivity.class, store("Title", "body", false));
        select(a, R.id.action_copy);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals("body", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Content copied!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterConfirming() {
        String id = store("Title", "body", false);
        deletesAfterConfirming(start(NotesDetailActivity.class, id), id);
        // A stale widget may still open the deleted note.
        assertTrue(start(NotesDetailActivity.class, id).isFinishing());
    }

    @Test
    public void colourIsStoredAtOnce() {
        String id = store("Title", "body", false);
        recolour(start(NotesDetailActivity.class, id), R.id.notes_detail, 0xFFA5D6A7);
        // The colour is stored at once as a hex string without alpha: 0xFFA5D6A7 becomes
        // "#A5D6A7". The title, body and unchecked state stay as they were.
        assertEquals("Title|body|#A5D6A7|false", stored(id));
    }

    @Test
    public void buttonOpensEditorForStoredNote() {
        String id = store("Title", "body", false);
        NotesDetailActivity a = start(NotesDetailActivity.class, id);
        a.findViewById(R.id.fab).performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        // The editor receives the shown note's id under the "item_id" extra.
        assertEquals(NewNotesActivity.class.getName() + " " + id, editor.getComponent().getClassName() + " " + editor.getStringExtra("item_id"));

        // A note deleted meanwhile opens nothing.
        dao().deleteNote(id);
        a.findViewById(R.id.fab).performClick();
        assertNull(started(a));
    }
}
