/*
 * Decodes a bitmap from a file descriptor at full size, then, if a width is given, scales it with
 * filtering to the requested size.
 */
package com.pelrevex.audioplayer.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

public class BitmapDecoder {

    public static Bitmap decodeSquare(FileDescriptor fd, int size) {
        return decodeScaled(fd, size, size);
    }

    public static Bitmap decodeScaled(FileDescriptor fd, int w, int h) {
        Bitmap unscaled = BitmapFactory.decodeFileDescriptor(fd, null, 
                new BitmapFactory.Options());

        if (unscaled == null)
        	return null;
        
        // Only w is checked, so w <= 0 returns the unscaled bitmap whatever h is; w=96, h=96 gives
        // 96x96.
        if (w > 0) {
            return Bitmap.createScaledBitmap(unscaled, w, h, true);
        }

        return unscaled;
    }
}
