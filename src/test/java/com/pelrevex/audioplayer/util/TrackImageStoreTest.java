/*
 * Checks that the track image store keeps one image per track: a later image for track 5 replaces
 * the earlier one, track 6 has none after that second call, and no cursor is left open for the
 * close guard to report.
 */
package com.pelrevex.audioplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class TrackImageStoreTest {

    @Test
    public void keepsOneImagePerTrack() {
        TrackImageStore store = new TrackImageStore(RuntimeEnvironment.getApplication());
        assertNull(store.getTrackImage(5));
        store.setTrackImage(new long[]{5, 6}, Uri.parse("content://images/1"));
        store.setTrackImage(new long[]{5}, Uri.parse("content://images/2"));
        assertEquals(Uri.parse("content://images/2"), store.getTrackImage(5));
        assertNull(store.getTrackImage(6));
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor"));
    }
}
