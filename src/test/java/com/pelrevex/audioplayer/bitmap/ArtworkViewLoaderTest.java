/*
 * Checks that when two artwork lookups for one ImageView finish out of order, the view ends up
 * with the artwork of the track set last.
 */
package com.pelrevex.audioplayer.bitmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.pelrevex.audioplayer.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArtworkViewLoaderTest {

    @Test
    public void aReusedViewKeepsTheArtworkOfItsLastTrack() throws Exception {
        long[] ids = StartApp.seed(); // albums 1 red, 2 blue
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Runnable> tasks = new ArrayList<>();
        // Collecting the tasks rather than running them lets the test pick the order in which the
        // two lookups finish.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ArtworkViewLoader loader = new ArtworkViewLoader(activity);
        ImageView view = new ImageView(activity);
        loader.setArtwork(ids[0], 1, view);
        // Reusing the view, as a list row does, for track 2 on the blue album.
        loader.setArtwork(ids[1], 2, view);
        // The earlier track's lookup finishes last
        tasks.get(1).run();
        tasks.get(0).run();
        // Idling delivers the results posted to the main thread; blue must win over red.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
    }
}
