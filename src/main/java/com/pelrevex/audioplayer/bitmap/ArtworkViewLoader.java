/*
 * Binds track artwork to ImageViews: a memory-cache hit is set at once, otherwise an ArtworkTask
 * tries the disk cache, then the media-store lookups inherited from AlbumArtLoader, caches any
 * bitmap it finds and otherwise falls back to a track icon. The view's tag holds the song key, so
 * a late result is applied only while the view still shows that song. Cache upkeep runs off the
 * calling thread through CacheTask, whose integer command selects clear (0), init (1), flush (2)
 * or close (3).
 */
package com.pelrevex.audioplayer.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelrevex.audioplayer.R;

import java.lang.ref.WeakReference;

public class ArtworkViewLoader extends AlbumArtLoader {
	/**
	 * Becomes null after closeCache; from then on every ArtworkTask returns null and leaves the
	 * view unchanged.
	 */
	private BitmapCache bitmapCache;

	public ArtworkViewLoader(FragmentActivity activity) {
		super(activity);
		bitmapCache = BitmapCache.getInstance(activity, "B6APlayBitmapLoader");
	}

	public void setArtwork(long songId, long albumId, ImageView imageView) {
		// The key is the decimal song id, e.g. 42 gives "42", and the same string is used for
		// memory, disk and the view tag.
		String key = toCacheKey(songId);
		Bitmap memory = null;
		// A recycled view then takes artwork only from this song's lookup.
		imageView.setTag(key);

		if (bitmapCache != null)
			memory = bitmapCache.getBitmapFromMemory(key);

		if (memory != null) {
			imageView.setImageBitmap(memory);
		} else {
			// Earlier tasks for this view are not cancelled; their results are dropped in
			// onPostExecute once the tag no longer matches.
			new ArtworkTask(songId, albumId, imageView).execute();
		}
	}

	/*
	 * ArtworkTask for track art retrieval
	 */
	private class ArtworkTask extends AsyncTask<Void, Void, Drawable> {
		private long songId;
		private long albumId;
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> viewRef;

		ArtworkTask(long songId, long albumId, ImageView imageView) {
			this.songId = songId;
			this.albumId = albumId;
			viewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			// Read once, so a later reset of the field by closeCache does not change the cache
			// this run uses.
			BitmapCache cache = bitmapCache;
			Bitmap disk = null;

			ImageView imageView = viewRef.get();
			if (cache == null || imageView == null || isCancelled()) {
				return null;
			}

			final String key = toCacheKey(songId);
			disk = cache.getBitmapFromDisk(key);

			// If the image is not on disk then look it up in the media store
			if (disk == null && !isCancelled()) {
				// useDefault is false, so the default artwork bitmap is never cached; the generic
				// icon below is used instead.
				disk = loadArtwork(songId, albumId, thumbnailSize, false);
			}

			// If we cannot find the track artwork, show the generic artwork
			if (disk != null) {
				// A disk hit is also re-added here, which refills the memory cache; addBitmap
				// leaves an existing disk entry as it is.
				cache.addBitmap(key, disk);
				return new BitmapDrawable(imageView.getResources(), disk);
			} else {
				Drawable drawable;
				// Above KitKat the resource loads through ResourcesCompat; on KitKat and below
				// VectorDrawableCompat builds it.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					drawable = ResourcesCompat.getDrawable(imageView.getResources(), 
							R.drawable.track_list_icon, imageView.getContext().getTheme());
				} else {
					drawable = VectorDrawableCompat.create(imageView.getResources(), 
							R.drawable.track_list_icon, imageView.getContext().getTheme());
				}
				return drawable;
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (isCancelled()) {
				result = null;
			}
			ImageView imageView = viewRef.get();
			// The tag check skips views that were rebound to another song while the task ran.
			if (result != null && imageView != null && toCacheKey(songId).equals(imageView.getTag())) {
				imageView.setImageDrawable(result);
			}		
		}
	}

	private String toCacheKey(long songId) {
		return String.valueOf(songId);
	}

	private void initDiskCache() {
		if (bitmapCache != null)
			bitmapCache.initDiskCache();
	}

	private void clearCache() {
		if (bitmapCache != null)
			bitmapCache.clearCache();
	}

	private void flushCache() {
		if (bitmapCache != null)
			bitmapCache.flushCache();
	}

	private void closeCache() {
		if (bitmapCache != null) {
			bitmapCache.closeCache();
			bitmapCache = null;
		}
	}

	public void flushArtworkCache() {
		// Command 2 selects flushCache in CacheTask.doInBackground, and 3 selects closeCache.
		new CacheTask(this).execute(2);
	}

	public void closeArtworkCache() {
		new CacheTask(this).execute(3);
	}

	protected static class CacheTask extends AsyncTask<Object, Void, Void> {
		private ArtworkViewLoader owner;

		CacheTask(ArtworkViewLoader owner) {
			this.owner = owner;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be an Integer, or the cast throws ClassCastException; values other
			// than 0 to 3 do nothing.
			switch ((Integer) params[0]) {
			case 0:
				owner.clearCache();
				break;
			case 1:
				owner.initDiskCache();
				break;
			case 2:
				owner.flushCache();
				break;
			case 3:
				owner.closeCache();
				break;
			}
			return null;
		}
	}
}
