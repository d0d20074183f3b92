/*
 * Drives the playback service through its interface under Robolectric, seeding three tracks and
 * binding the service before each test. Playback time passes only when idle advances the main
 * looper's clock. The tests cover the empty state, an opened track's metadata, seeking, pausing,
 * moving on at a track's end, repeat and shuffle, and queue edits.
 */
package com.pelrevex.audioplayer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrevex.audioplayer.IMediaPlaybackService;
import com.pelrevex.audioplayer.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private long[] ids; // tracks of 1, 2 and 3 s
    private IMediaPlaybackService service;

    @Before
    public void bind() throws Exception {
        ids = StartApp.seed();
        service = StartApp.bind();
    }

    /**
     * Advances the simulated clock by ms and runs the main-looper tasks due by then, so idle(0)
     * runs only tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsTheQueueAndGoesOnWhenATrackEnds() throws Exception {
        assertEquals(-1, service.getAudioId());
        assertEquals("", service.getTrackName());
        assertEquals(-1, service.getPosition());
        assertEquals(0, service.getQueue().length);

        service.openQueue(ids, 1);
        assertEquals("Harbour", service.getTrackName());
        assertEquals("Ben Okafor", service.getArtistName());
        assertEquals("Album 2", service.getAlbumName());
        assertEquals(2, service.getAlbumId());
        assertEquals(ids[1], service.getAudioId());
        assertTrue(service.getPath().endsWith("1.mp3"));
        assertEquals(2000, service.getDuration());
        assertEquals(ids[2], service.getNextAudioId());
        assertFalse(service.isPlaying());

        service.play();
        assertTrue(service.isPlaying());
        assertEquals(500, service.seekTo(500));
        idle(0);
        assertEquals(500, service.getPosition());
        service.pause();
        assertFalse(service.isPlaying());
        service.play();
        // Play resumes at 500 ms of the 2000 ms track, so 1600 ms passes its end at 2000 and
        // carries on into the third track, queue position 2.
        idle(1600);
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isPlaying());
        // The third track lasts 3000 ms, so 3100 ms more runs it out; with no repeat set playback
        // stops, yet three entries are still counted.
        idle(3100); // the queue ends
        assertFalse(service.isPlaying());
        assertEquals(3, service.getCurrentMediaCount());
    }

    @Test
    public void repeatAndShuffleModesChooseTheNextTrack() throws Exception {
        service.openQueue(ids, 0);
        service.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        assertEquals(ids[0], service.getNextAudioId());
        service.skipToNext(); // a skip leaves the current track all the same
        assertEquals(1, service.getQueuePosition());
        // Under REPEAT_CURRENT, 2100 ms passes the end of the 2000 ms track at position 1, but
        // that track starts again instead of the queue moving on.
        idle(2100);
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());

        service.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        // Under REPEAT_ALL a skip from 1 reaches 2, the last entry, whose next id wraps to ids[0];
        // next then back returns to 2.
        service.skipToNext();
        assertEquals(ids[0], service.getNextAudioId());
        service.skipToNext();
        service.skipToPrevious();
        assertEquals(2, service.getQueuePosition());
        // With REPEAT_NONE the last entry has no next id, and skipping back moves from 2 to 1.
        service.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
        assertEquals(-1, service.getNextAudioId());
        service.skipToPrevious();
        assertEquals(1, service.getQueuePosition());

        service.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, service.getShuffleMode());
        // The shuffled order starts at the current position 1, index 3 lies past the three tracks,
        // and SHUFFLE_NONE maps an index to the same position.
        assertEquals(1, service.getTrackIndexAt(MediaPlaybackService.SHUFFLE_NORMAL, 0));
        assertEquals(2, service.getTrackIndexAt(MediaPlaybackService.SHUFFLE_NONE, 2));
        assertEquals(-1, service.getTrackIndexAt(MediaPlaybackService.SHUFFLE_NORMAL, 3));
        // Three skips visit three distinct positions, so shuffle plays each track once, and the
        // skip after the last stops playback.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getQueuePosition());
            service.skipToNext();
        }
        assertEquals(3, played.size());
        assertFalse(service.isPlaying());
    }

    @Test
    public void editsTheQueueAroundTheCurrentTrack() throws Exception {
        long a = ids[0], b = ids[1], c = ids[2];
        // Opening [a, b] at 1 makes b current; inserting c at 0 shifts b to 2, and inserting at 3,
        // the size, appends.
        service.openQueue(new long[]{a, b}, 1);
        service.enqueue(new long[]{c}, 0);
        service.enqueue(new long[]{c}, 3);
        assertArrayEquals(new long[]{c, a, b, c}, service.getQueue());
        assertEquals(2, service.getQueuePosition());
        // Moving entry 2, which is b, to the front gives [b, c, a, c], and the current position
        // follows b to 0.
        service.moveTrack(2, 0);
        assertArrayEquals(new long[]{b, c, a, c}, service.getQueue());
        assertEquals(0, service.getQueuePosition());
        assertEquals(2, service.removeTrackById(c));
        assertEquals(b, service.getAudioId());
        service.removeTrack(0);
        assertArrayEquals(new long[]{a}, service.getQueue());
        assertEquals(a, service.getAudioId());

        // The current path ends in 0.mp3; opening the same path with 2.mp3 plays the third seeded
        // track by file and leaves the queue empty.
        service.openFile(service.getPath().replace("0.mp3", "2.mp3"));
        assertEquals("Night Train", service.getTrackName());
        assertEquals(0, service.getQueueSize());
    }
}
