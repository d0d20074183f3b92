/*
 * Keeps a queue of media store audio ids and a play order over its indexes, and drives one
 * MediaPlayer through the current entry. Opening, moving, removing and skipping change the queue
 * position, then reload the now-playing fields from the media store by id, and prepare the player
 * synchronously from the row's file path. Every change to the queue or the shuffle mode rebuilds
 * the play order, which skipToNext, skipToPrevious and getNextAudioId walk. The repeat mode
 * decides what follows the order's last step. When a track completes, the player listener advances
 * as a non-forced skip.
 */
package com.pelrevex.audioplayer.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelrevex.audioplayer.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a queue of media store audio ids with a {@link MediaPlayer}. Clients bind to it and reach
 * it through {@link WeakPlaybackBinder}.
 */
public class MediaPlaybackService extends Service {
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};

    /**
     * Audio ids in queue order; order and position are both indexes into this list.
     */
    private final List<Long> queue = new ArrayList<>();
    /** The queue's indexes in play order: the queue's own, or shuffled with the current track first */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Index of the current track in queue, or -1 when none is current.
     */
    private int position = -1;
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;

    private MediaPlayer player;
    /**
     * True only after a successful prepare and until stop or the next reset; the playback calls
     * that touch the player check it first.
     */
    private boolean prepared;
    private long audioId = -1, albumId = -1, duration = -1;
    private String trackName = "", albumName = "", artistName = "", path = "";

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // A finished track goes on by itself, so repeat-current plays it again
        player.setOnCompletionListener(mp -> skipToNext(false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakPlaybackBinder(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /**
     * Clears the queue and plays a single file by path. The media store row whose DATA column
     * matches fills the track facts when there is one, and path is set afterwards, so the file is
     * prepared even when no row matches.
     */
    public void openFile(String path) {
        queue.clear();
        position = -1;
        reorder();
        load(MediaStore.Audio.Media.DATA, path);
        this.path = path;
        prepare();
    }

    /**
     * The caller's position becomes the current index without a range check.
     */
    public void openQueue(long[] list, int position) {
        queue.clear();
        for (long id : list) queue.add(id);
        this.position = position;
        reorder();
        openCurrent();
    }

    public void enqueue(long[] list, int position) {
        // Inserting at index position + i keeps the list's order. The current index shifts by the
        // list's length when the insertion point is at or before it: position 2, with two ids
        // enqueued at 1, becomes 4.
        for (int i = 0; i < list.length; i++) queue.add(position + i, list[i]);
        if (position <= this.position) this.position += list.length;
        reorder();
    }

    /**
     * For queue [a,b,c,d] with c current at 2, moveTrack(0, 3) gives [b,c,d,a]; from < position <=
     * to, so position drops to 1, still c.
     */
    public void moveTrack(int from, int to) {
        queue.add(to, queue.remove(from));
        if (position == from) position = to;
        else if (from < position && position <= to) position--;
        else if (to <= position && position < from) position++;
        reorder();
    }

    public void removeTrack(int index) {
        queue.remove(index);
        if (index < position) {
            position--;
        } else if (index == position) {
            // The track that followed takes the removed one's place, or the new last one
            boolean playing = isPlaying();
            // With the last entry removed, position falls back to the new last index, or to -1
            // once the queue is empty; openCurrent then loads nothing and leaves the player
            // unprepared.
            position = Math.min(position, queue.size() - 1);
            openCurrent();
            // Playback restarts only if it was running before the removed track's player was
            // reset.
            if (playing) play();
        }
        reorder();
    }

    public int removeTrackById(long id) {
        int removed = 0;
        // Walking from the end keeps the indexes still to be checked valid when an entry is
        // removed.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id) {
                removeTrack(i);
                removed++;
            }
        }
        return removed;
    }

    public long[] getQueue() {
        long[] list = new long[queue.size()];
        for (int i = 0; i < list.length; i++) list[i] = queue.get(i);
        return list;
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getQueuePosition() {
        return position;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void play() {
        // A stopped or never-prepared player gets prepared again here; if that fails, start is
        // skipped.
        if (!prepared) prepare();
        if (prepared) player.start();
    }

    public void pause() {
        if (isPlaying()) player.pause();
    }

    public void stop() {
        if (prepared) player.stop();
        // stop leaves the player unprepared, so the next play prepares again from the track's
        // start.
        prepared = false;
    }

    public void skipToNext(boolean force) {
        // A forced skip ignores repeat-current; at the end of the order without repeat-all,
        // nextPosition gives -1 and playback stops.
        int next = nextPosition(force);
        if (next < 0) {
            stop();
            return;
        }
        position = next;
        openCurrent();
        play();
    }

    public void skipToPrevious() {
        if (position < 0) return;
        // Steps back one place in the play order. From the first step, repeat-all wraps to the
        // last step; otherwise position stays, so the current track is reopened and played from
        // its start.
        int step = order.indexOf(position) - 1;
        if (step >= 0) position = order.get(step);
        else if (repeatMode == REPEAT_ALL) position = order.get(order.size() - 1);
        openCurrent();
        play();
    }

    public String getTrackName() {
        return trackName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getAudioId() {
        return audioId;
    }

    public String getPath() {
        return path;
    }

    public long getNextAudioId() {
        int next = nextPosition(false);
        return next < 0 ? -1 : queue.get(next);
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        // Milliseconds into the current track, or -1 while unprepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public long seekTo(long position) {
        if (!prepared) return -1;
        // The player takes an int, so the long is narrowed before the seek.
        player.seekTo((int) position);
        return position;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(int mode) {
        shuffleMode = mode;
        reorder();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    /**
     * The queue index of the track at step index of the play order: for type SHUFFLE_NONE the
     * queue's own order, for a shuffle mode the shuffled one; -1 outside the queue.
     */
    public int getTrackIndexAt(int type, int index) {
        // The range check uses the queue's size, which order matches after each reorder.
        if (index < 0 || index >= queue.size()) return -1;
        return type == SHUFFLE_NONE ? index : order.get(index);
    }

    /** The number of tracks that the media store holds now, -1 when it can't be read */
    public int getCurrentMediaCount() {
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null)) {
            return cursor == null ? -1 : cursor.getCount();
        }
    }

    /** Gives the queue index that plays after the current one, or -1 when the queue ends there */
    private int nextPosition(boolean force) {
        // Repeat-current without force keeps the same index, which also returns -1 when nothing is
        // current. Otherwise, with order [2,0,1] and position 0, the next step is 1; after
        // position 1 the order ends, giving 2 under repeat-all and -1 otherwise.
        if (position < 0 || repeatMode == REPEAT_CURRENT && !force) return position;
        int step = order.indexOf(position) + 1;
        if (step < order.size()) return order.get(step);
        return repeatMode == REPEAT_ALL ? order.get(0) : -1;
    }

    private void reorder() {
        // Without shuffle the order is 0..size-1, the queue's own order.
        order.clear();
        for (int i = 0; i < queue.size(); i++) order.add(i);
        if (shuffleMode != SHUFFLE_NONE) {
            Collections.shuffle(order);
            // The current track leads, so each other track plays once before the order repeats
            if (order.remove((Integer) position)) order.add(0, position);
        }
    }

    private void openCurrent() {
        // With no current index, the query asks for _ID -1, which leaves the fields at their reset
        // values when no row matches.
        load(MediaStore.Audio.Media._ID, String.valueOf(position < 0 ? -1 : queue.get(position)));
        prepare();
    }

    /** Reads the now-playing facts from the media store row whose column holds value, if any */
    private void load(String column, String value) {
        // The fields are reset first, so a missing row or a null cursor leaves -1 ids and empty
        // strings rather than the previous track's facts.
        audioId = albumId = duration = -1;
        trackName = albumName = artistName = path = "";
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, column + "=?", new String[]{value}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                audioId = cursor.getLong(0);
                trackName = cursor.getString(1);
                albumName = cursor.getString(2);
                albumId = cursor.getLong(3);
                artistName = cursor.getString(4);
                path = cursor.getString(5);
                duration = cursor.getLong(6);
            }
        }
    }

    private void prepare() {
        // reset drops any earlier source before a new one is set; an empty path returns with
        // prepared false.
        player.reset();
        prepared = false;
        if (TextUtils.isEmpty(path)) return;
        try {
            player.setDataSource(path);
            // prepare blocks until the source is ready; any failure is logged and leaves prepared
            // false.
            player.prepare();
            prepared = true;
        } catch (IOException | RuntimeException e) {
            AppLog.error("MediaPlaybackService", "Cannot play " + path + ": " + e);
        }
    }
}
