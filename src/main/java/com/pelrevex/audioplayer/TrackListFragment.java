/*
 * Shows every media store audio row in a list, with title and artist as text and artwork drawn by
 * an ArtworkViewLoader, and binds to MediaPlaybackService while the fragment lives. A tap sends
 * all the list's row ids to the bound service as a queue that starts at the tapped row, then
 * starts playback. A long press starts a multi-choice action mode whose two items build rename or
 * set-artist callbacks for the checked ids, which the edit dialog fragment reaches through
 * getCallbacks. The artwork cache is flushed on pause and closed, with the service unbound and the
 * cursor released, on destroy.
 */
package com.pelrevex.audioplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.ListFragment;

import com.pelrevex.audioplayer.bitmap.ArtworkViewLoader;
import com.pelrevex.audioplayer.service.MediaPlaybackService;
import com.pelrevex.audioplayer.util.AppLog;
import com.pelrevex.audioplayer.util.EditTextDialogFragment;

/**
 * Lists the media store's tracks with their artwork. A tap plays the list from that row; chosen
 * rows can be renamed or given an artist.
 */
public class TrackListFragment extends ListFragment implements EditTextDialogFragment.CallbacksProvider,
        AbsListView.MultiChoiceModeListener, ServiceConnection {
    /**
     * Created in onCreate and used by the view binder for each artwork cell and by the pause and
     * destroy hooks.
     */
    private ArtworkViewLoader artworkLoader;
    /**
     * Null until onServiceConnected and again after a disconnect; taps that come while it is null
     * do nothing.
     */
    private IMediaPlaybackService service;
    /**
     * The latest action's callbacks, replaced on each action item click and returned by
     * getCallbacks.
     */
    private EditTextDialogFragment.EditDialogCallbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artworkLoader = new ArtworkViewLoader(requireActivity());
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(requireContext(), R.layout.track_list_item,
                requireContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID}, null, null, null),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID},
                new int[]{R.id.title, R.id.artist, R.id.artwork}, 0);
        // Title and artist cells fall through to the adapter's default text binding by returning
        // false; only the artwork cell is handled here, using column 0 (_ID) as the track id and
        // the bound column as the album id.
        adapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() != R.id.artwork) return false;
            artworkLoader.setArtwork(cursor.getLong(0), cursor.getLong(column), (ImageView) view);
            return true;
        });
        setListAdapter(adapter);
        // The service connection is this fragment, so onServiceConnected fills the service field
        // once the bind completes.
        requireContext().bindService(new Intent(requireContext(), MediaPlaybackService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With modal multi-choice, a long press checks a row and starts the action mode that this
        // fragment serves as listener.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        artworkLoader.flushArtworkCache();
    }

    @Override
    public void onDestroy() {
        artworkLoader.closeArtworkCache();
        requireContext().unbindService(this);
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (service == null) return;
        // The adapter's item ids are the rows' _ID values, so the queue holds every listed track
        // in list order; for three rows and a tap on row 1, openQueue gets all three ids and
        // position 1.
        long[] ids = new long[list.getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.getItemIdAtPosition(i);
        try {
            service.openQueue(ids, position);
            service.play();
        } catch (RemoteException e) {
            AppLog.error("TrackListFragment", "play - " + e);
        }
    }

    @Override
    public EditTextDialogFragment.EditDialogCallbacks getCallbacks() {
        return callbacks;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Each string resource id doubles as the menu item id, which onActionItemClicked compares
        // against.
        menu.add(Menu.NONE, R.string.action_rename_track, Menu.NONE, R.string.action_rename_track);
        menu.add(Menu.NONE, R.string.action_set_artist, Menu.NONE, R.string.action_set_artist);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        long[] ids = getListView().getCheckedItemIds();
        // Any item that isn't the rename one is taken as set-artist.
        callbacks = item.getItemId() == R.string.action_rename_track
                ? new EditTextDialogFragment.RenameTrackDialog(this, ids)
                : new EditTextDialogFragment.SetArtistDialog(this, ids);
        // Finishing the mode clears the checks after the checked ids have been read.
        mode.finish();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu built in onCreateActionMode never changes, so there is nothing to update.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMediaPlaybackService.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
