package com.pelrevex.audioplayer.bitmap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelrevex.audioplayer.R;
import com.pelrevex.audioplayer.util.DensityUtils;
import com.pelrevex.audioplayer.util.TrackImageStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Looks up track artwork from several sources in a fixed order and keeps one decoded copy of the
 * default artwork.
 */
public class AlbumArtLoader{
	/**
	 * Album ids are appended to this base, e.g. album 12 gives ".../audio/albumart/12".
	 */
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	private final Resources resources;
	private final TrackImageStore uriResolver;
	private final ContentResolver contentResolver;

	// Lazily decoded default artwork
	private Bitmap defaultArtwork;

	/**
	 * Edge length in pixels for list thumbnails, computed from 48 dp by DensityUtils.dpToPx and
	 * truncated to int.
	 */
	final int thumbnailSize;

	public AlbumArtLoader(Context context) {
		resources = context.getResources();
		uriResolver = new TrackImageStore(context);
		contentResolver = context.getContentResolver();
		thumbnailSize = (int) DensityUtils.dpToPx(context, 48.0F);
	}

    /**
     * Retrieves the track's artwork for the specified {@code songId} and/or
     * {@code albumId}.
     *
     * <p>If the input {@code songId} is negative then {@code null} is returned.
     * If a bitmap cannot be retrieved from any source using the {@code songId}
     * or {@code albumId} (the main method) and if {@code useDefault} is
     * {@code true} then the default bitmap is returned, else a
     * {@code null} value is given.</p>
     *
     * @param songId the id of the track to retrieve the bitmap
     * @param albumId the album id of the track to retrieve the bitmap;
     *                specify a value < 0 to perform the search exclusively with {@code songId}
     * @param size the width of the returned bitmap if square aspect ratio is to be used;
     *             specify a value <= 0 to request an unscaled bitmap
     * @param useDefault if {@code true} the default artwork bitmap is returned, if the
     *             main method did not result in success
     * @return a {@code Bitmap} representation of the artwork, the default artwork if
     *         {@code useDefault} is {@code true} or {@code null}
     * @see #loadDefaultArtwork()
     */
    public Bitmap loadArtwork(long songId, long albumId, int size, boolean useDefault) {
        // Negative song ids return null before any source is tried, even when useDefault is true.
        if (songId < 0) {
            return null;
        }

        Bitmap bitmap = null;

        // Method 1
        Uri uri = null;
        // First source is the track image from TrackImageStore; a null uri skips decoding.
        if ((uri = uriResolver.getTrackImage(songId)) != null) {
            bitmap = decodeUri(uri, size);
        }

        // Method 2
        if (bitmap == null) {
        		// With a negative albumId the uri from the first source is kept, so decodeUri
        		// receives it again or receives null.
        		uri = 0 <= albumId ? ContentUris.withAppendedId(ALBUM_ART_URI, albumId) : uri;
            bitmap = decodeUri(uri, size);
        }

        // Method 3
        if (bitmap == null) {
            // Last source is the per-track album art path built from songId.
            uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
            bitmap = decodeUri(uri, size);
        }

        if (bitmap == null && useDefault) {
            bitmap = loadDefaultArtwork();
        }

        // If the track artwork does not have an initialized Config then force it
        if (bitmap != null && bitmap.getConfig() == null) {
            // Only bitmaps without a Config are copied; RGB_565 keeps no alpha channel, and the
            // copy is immutable.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
        }

        return bitmap;
    }

	/*
	 * Decodes a bitmap from the input Uri, scaled to size x size when size > 0.
	 * Returns null if the Uri is null, cannot be opened or cannot be decoded.
	 * 
	 * IllegalStateException, FileNotFoundException, SecurityException and an
	 * IOException from closing the file are logged and not rethrown.
	 */
	private Bitmap decodeUri(Uri uri, int size) {
		Bitmap bitmap = null;

		if (uri == null) {
			return bitmap;
		}

		try (ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r")) {
			if (pfd != null) {
				bitmap = BitmapDecoder.decodeSquare(pfd.getFileDescriptor(), size);
			}
		} catch (IllegalStateException ise) {
			Log.e("getArtworkFromUri", "IllegalStateException " + ise +
					" per uri: " + uri);
		} catch (FileNotFoundException fnfe) {
			Log.e("getArtworkFromUri", "FileNotFoundException " + fnfe +
					" per uri: " + uri);
		} catch (SecurityException se) {
			Log.e("getArtworkFromUri", "SecurityException " + se +
					" per uri: " + uri);
		} catch (IOException ioe) {
			Log.e("getArtworkFromUri", "IOException " + ioe +
					" per uri: " + uri);
		}
		return bitmap;
	}

	/**
	 * Decoded on first use and then shared, so every default result is the same Bitmap instance.
	 */
	private Bitmap loadDefaultArtwork() {
		if (defaultArtwork == null)
			defaultArtwork = BitmapFactory.decodeResource(resources, R.drawable.albumart_mp_unknown_list);
		return defaultArtwork;
	}
}
