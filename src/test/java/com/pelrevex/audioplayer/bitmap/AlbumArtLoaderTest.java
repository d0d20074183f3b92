/*
 * Checks the order of sources that AlbumArtLoader.loadArtwork tries for a track's artwork, using
 * the seeded tracks whose albums are red, blue and artless. The test expects the album's art
 * scaled to the asked size, a stored track image taking precedence over the album, and the track's
 * own album being used when no album id is given. It also expects null for an artless album or a
 * -1 track, and a reused grey fallback only when a fallback is asked for. It then checks that no
 * ParcelFileDescriptor was left unclosed.
 */
package com.pelrevex.audioplayer.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.pelrevex.audioplayer.StartApp;
import com.pelrevex.audioplayer.util.TrackImageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtLoaderTest {

    @Test
    public void triesTrackImageThenAlbumThenTrackAlbumThenDefault() throws Exception {
        long[] ids = StartApp.seed(); // albums 1 red, 2 blue, 3 without art
        Context context = RuntimeEnvironment.getApplication();
        AlbumArtLoader loader = new AlbumArtLoader(context);

        // Size 16 must give a bitmap 16 pixels wide from the 64-pixel art.
        Bitmap album = loader.loadArtwork(ids[0], 1, 16, false);
        assertEquals(16, album.getWidth());
        assertEquals(Color.RED, album.getPixel(0, 0));
        // Pointing track 1 at album 2's art URI makes that image beat its own red album.
        new TrackImageStore(context).setTrackImage(new long[]{ids[0]},
                Uri.parse("content://media/external/audio/albumart/2"));
        assertEquals(Color.BLUE, loader.loadArtwork(ids[0], 1, 0, false).getPixel(0, 0));
        // No album id: the art of the track's own album
        assertEquals(Color.BLUE, loader.loadArtwork(ids[1], -1, 0, false).getPixel(0, 0));

        assertNull(loader.loadArtwork(ids[2], 3, 0, false));
        Bitmap fallback = loader.loadArtwork(ids[2], 3, 0, true);
        assertEquals(Color.rgb(0x60, 0x60, 0x60), fallback.getPixel(0, 0));
        // The same fallback instance comes back, whether or not the album id is given.
        assertSame(fallback, loader.loadArtwork(ids[2], -1, 0, true));
        assertNull(loader.loadArtwork(-1, 1, 0, true));
        // CloseGuard records resources that were released without being closed; none may be a file
        // descriptor opened for artwork.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open).contains("ParcelFileDescriptor"));
        }
    }
}
