/*
 * Checks BitmapCache, which is shared per activity under a name and holds bitmaps in memory and on
 * disk. One test stores a bitmap in both tiers, closes the cache, and reopens it from a new
 * activity, expecting the memory tier empty and the disk copy to survive. Another expects the
 * memory tier to hold a bounded number of bytes. The last expects a disk lookup on a cache that
 * has been closed and cleared to return rather than wait.
 */
package com.pelrevex.audioplayer.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void keepsBitmapsInMemoryAndOnDiskBeyondItsActivity() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BitmapCache cache = BitmapCache.getInstance(activity, "art");
        // Pending main-thread work runs before the second getInstance, which must return the same
        // object.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cache, BitmapCache.getInstance(activity, "art"));

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        cache.addBitmap("7", bitmap);
        assertSame(bitmap, cache.getBitmapFromMemory("7"));
        // The disk tier returns a decoded copy, so only its size is compared.
        assertEquals(8, cache.getBitmapFromDisk("7").getWidth());

        cache.flushCache();
        cache.closeCache();
        // Disk lookups on a closed cache yield null.
        assertNull(cache.getBitmapFromDisk("7"));

        FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BitmapCache reopened = BitmapCache.getInstance(next, "art");
        assertNotSame(cache, reopened);
        assertNull(reopened.getBitmapFromMemory("7"));
        Bitmap disk = reopened.getBitmapFromDisk("7");
        // The disk copy may not keep exact pixel values, so the test checks for strong green and
        // little red.
        assertTrue(Color.green(disk.getPixel(4, 4)) > 200 && Color.red(disk.getPixel(4, 4)) < 50);
    }

    @Test
    public void boundsMemoryByBytes() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BitmapCache cache = BitmapCache.getInstance(activity, "art");
        // 4 MB each, so the second one pushes the first out of the 5 MB memory cache
        cache.addBitmap("1", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        cache.addBitmap("2", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        assertNull(cache.getBitmapFromMemory("1"));
        assertNotNull(cache.getBitmapFromMemory("2"));
    }

    @Test
    public void clearingAClosedCacheLeavesDiskLookupsFree() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BitmapCache cache = BitmapCache.getInstance(activity, "art");
        cache.closeCache();
        cache.clearCache();
        // The lookup runs on its own daemon thread, so if it never returned it would not keep the
        // test JVM alive.
        Thread lookup = new Thread(() -> cache.getBitmapFromDisk("7"));
        lookup.setDaemon(true);
        lookup.start();
        // Waiting up to 5 s, the lookup thread must have ended by then.
        lookup.join(5000);
        assertFalse(lookup.isAlive());
    }
}
