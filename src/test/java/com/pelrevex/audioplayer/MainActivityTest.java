/*
 * Runs the app under Robolectric over the three seeded tracks and checks what the list shows and
 * what its actions do. Each test seeds the media store and launches MainActivity, then acts on the
 * ListView as a user would. The test reads results back from the media store by track id, and from
 * the bound playback service. The helpers check rows and fire an action-mode item, confirm an edit
 * dialog, and read one column of a track's row.
 */
package com.pelrevex.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelrevex.audioplayer.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Media store ids of the seeded tracks, in insertion order, which is also the list's row
     * order.
     */
    private long[] ids;
    private MainActivity activity;
    private ListView list;

    @Before
    public void launch() throws Exception {
        ids = StartApp.seed();
        activity = StartApp.launch();
        list = activity.findViewById(android.R.id.list);
    }

    @Test
    public void listsTheTracksWithTheirArtwork() {
        // The third track's album has no art, so its row shows the generic icon.
        assertEquals(Arrays.asList("Morning Light | Ana Ruiz | album art", "Harbour | Ben Okafor | album art",
                "Night Train | Cy Lund | generic icon"), StartApp.rows(activity));
    }

    @Test
    public void renamesChosenTracksOneDialogAfterAnother() {
        // Renaming asks once per checked track, in row order; each dialog shows that track's
        // current title.
        choose(R.string.action_rename_track, 0, 2);
        confirm("Morning Light", "Dawn");
        confirm("Night Train", "Dusk");
        assertEquals("Dawn", column(0, MediaStore.Audio.Media.TITLE));
        assertEquals("Harbour", column(1, MediaStore.Audio.Media.TITLE));
        assertEquals("Dusk", column(2, MediaStore.Audio.Media.TITLE));
    }

    @Test
    public void cancellingARenameShowsNoFurtherDialog() {
        // Cancelling the first of two rename dialogs must leave it the latest dialog, with no
        // second one shown and the title untouched.
        choose(R.string.action_rename_track, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Morning Light", column(0, MediaStore.Audio.Media.TITLE));
    }

    @Test
    public void setsTheArtistOfEveryChosenTrackInOneDialog() {
        choose(R.string.action_set_artist, 1, 2);
        // One dialog serves both checked tracks; it shows the first checked track's artist and
        // writes the entry to each.
        Dialog dialog = confirm("Ben Okafor", "Duo");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Ana Ruiz", column(0, MediaStore.Audio.Media.ARTIST));
        assertEquals("Duo", column(1, MediaStore.Audio.Media.ARTIST));
        assertEquals("Duo", column(2, MediaStore.Audio.Media.ARTIST));
    }

    @Test
    public void tappingARowPlaysTheListFromIt() throws Exception {
        // The click goes through the list to the fragment's onListItemClick, with row 1 and its
        // id.
        list.performItemClick(list.getChildAt(1), 1, ids[1]);
        // A fresh binding reaches the same service that the fragment's tap drove.
        IMediaPlaybackService service = StartApp.bind();
        assertTrue(service.isPlaying());
        assertEquals(ids[1], service.getAudioId());
        // The queue holds every listed id, not only the tapped one.
        assertArrayEquals(ids, service.getQueue());
    }

    private void choose(int action, int... rows) {
        for (int row : rows) list.setItemChecked(row, true);
        // The ListView keeps its action mode in a private field, so the test reads it by
        // reflection to trigger a menu item directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        // Idling the main looper runs work posted by the action, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the shown dialog's value, enters another and presses OK */
    private Dialog confirm(String shown, String entered) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.dialog_edit_text);
        assertEquals(shown, edit.getText().toString());
        edit.setText(entered);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pressed dialog must close before the next one is checked.
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private String column(int track, String column) {
        return Utils.queryColumn(activity.getContentResolver(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[track]), column);
    }
}
