/*
 * Two-level bitmap cache keyed by strings: an in-memory LruCache bounded in kilobytes and a
 * DiskLruCache of JPEG files in a per-name directory. getInstance keeps one cache per activity and
 * name in a RetainedInstances holder. Disk work is serialized on lock, and the initializing flag
 * with wait and notifyAll makes getBitmapFromDisk block until initDiskCache has finished. If the
 * disk cache cannot be opened (too little space or an IOException), diskCache stays null, disk
 * reads and writes are skipped, and only the memory cache works.
 */
package com.pelrevex.audioplayer.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;

import com.jakewharton.disklrucache.DiskLruCache;
import com.pelrevex.audioplayer.util.AppLog;
import com.pelrevex.audioplayer.util.RetainedInstances;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class responsible to manage the memory and disk cache of {@link Bitmap}
 * objects. They are accessed using a {@link String}.
 */
public class BitmapCache{
	/**
	 * Used with quality 70 in addBitmap; JPEG stores no transparency, so alpha is lost on the disk
	 * copy.
	 */
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	private String cachePath;
	private File diskCacheDir;

	private final Object lock = new Object();

	private LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;

	/**
	 * Starts true so readers wait for the first initDiskCache; initDiskCache sets it false whether
	 * or not a disk cache opened.
	 */
	private boolean initializing = true;

	private BitmapCache(Context context, String cacheName) {
		// Sized in kilobytes: the bitmaps held take up to 5 * 1024 KB = 5 MB.
		memoryCache = new LruCache<String, Bitmap>(5 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// For example, a 100x100 ARGB_8888 bitmap is 40,000 bytes, which counts as 39 KB
				// after integer division; a bitmap under 1024 bytes counts as 0.
				return value.getByteCount() / 1024;
			}
		};
		AppLog.debug("BitmapCache", "Memory cache created (size = " + 5 * 1024 + ")");		
		cachePath = getDiskCachePath(context, cacheName);
		diskCacheDir = new File(cachePath);
		initDiskCache();
	}

	/**
	 * One cache per activity and cacheName is kept in the retained holder and reused on later
	 * calls.
	 */
	public static BitmapCache getInstance(FragmentActivity activity, String cacheName) {
		RetainedInstances retainFragment = RetainedInstances.findOrCreate(activity, cacheName);
		BitmapCache cache = (BitmapCache) retainFragment.getObject();
		if (cache == null) {
			// The application context is used only to resolve the cache directory.
			cache = new BitmapCache(activity.getApplicationContext(), cacheName);
			retainFragment.setObject(cache);
		}
		return cache;
	}

	public static String getDiskCachePath(Context context, String cacheName) {
		File cacheDirectory = context.getExternalCacheDir();
		// The external cache directory is preferred, and the internal one is used when it is
		// unavailable; the cache name is appended as a subdirectory.
		String cachePath = cacheDirectory != null ? cacheDirectory.getPath() : context.getCacheDir().getPath();
		cachePath = cachePath + File.separator + cacheName;
		return cachePath;
	}

	public void initDiskCache() {
		synchronized (lock) {
			// A disk cache is opened only when diskCacheDir is set and diskCache is null or
			// closed.
			if (diskCache == null || diskCache.isClosed()) {
				if (diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					// Requires more free space than the 10 * 1024 * 1024 = 10,485,760 byte limit
					// passed to DiskLruCache.open.
					if (diskCacheDir.getUsableSpace() > (10 * 1024 * 1024)) {
						try {
							// Opened with app version 1, one value per entry and a 10 MB size
							// limit.
							diskCache = DiskLruCache.open(diskCacheDir, 1, 1, 10 * 1024 * 1024);
							AppLog.debug("BitmapCache", "Disk cache initialized");
						} catch (IOException e) {
							// With diskCacheDir null, later initDiskCache calls skip opening, so
							// the disk cache stays off for this instance.
							diskCacheDir = null;
							AppLog.error("BitmapCache", "IOException in initDiskCache: " + e);
						}
					}
				}
			}
			initializing = false;
			// Wakes getBitmapFromDisk callers waiting on lock.
			lock.notifyAll();
		}
	}

	public void addBitmap(String data, Bitmap value) {
		if (data == null || value == null) {
			return;
		}

		// Add to memory cache
		if (memoryCache != null) {
			memoryCache.put(data, value);
		}

		// Add to disk cache
		synchronized (lock) {
			if (diskCache != null) {
				OutputStream out = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(data);
					// An existing entry is never overwritten, so a new bitmap for a known key
					// updates only the memory cache.
					if (snapshot == null) {
						DiskLruCache.Editor editor = diskCache.edit(data);
						if (editor != null) {
							out = editor.newOutputStream(0);
							value.compress(COMPRESS_FORMAT, 70, out);
							editor.commit();
							out.close();
						}
					} else {
						snapshot.getInputStream(0).close();
					}
				} catch (IOException e) {
					AppLog.error("BitmapCache", "addBitmapToCache - " + e);
				} catch (Exception e) {
					AppLog.error("BitmapCache", "addBitmapToCache - " + e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {}
					}
				}
			}
		}
	}

	public Bitmap getBitmapFromMemory(String data) {
		Bitmap memory = null;

		if (memoryCache != null) {
			memory = memoryCache.get(data);
		}

		return memory;
	}

	public Bitmap getBitmapFromDisk(String data) {
		Bitmap disk = null;

		synchronized (lock) {
			// Interrupts are ignored, and the loop keeps waiting until initializing is false.
			while (initializing) {
				try {
					lock.wait();
				} catch (InterruptedException e) {}
			}

			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(data);
					if (snapshot != null) {
						AppLog.debug("BitmapCache", "Disk cache hit");
						inputStream = snapshot.getInputStream(0);
						if (inputStream != null) {
							FileInputStream fis = (FileInputStream) inputStream;
							// Width and height of 0 make decodeScaled return the bitmap at its
							// stored size.
							disk = BitmapDecoder.decodeScaled(fis.getFD(), 0, 0);
						}
					}
				} catch (IOException e) {
					AppLog.error("BitmapCache", "getBitmapFromDiskCache - " + e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {}
					}
				}
			}
		}

		return disk;
	}

	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
			AppLog.debug("BitmapCache", "Memory cache cleared");
		}

		synchronized (lock) {
			if (diskCache != null && !diskCache.isClosed()) {
				// The lock is held throughout, and initDiskCache re-creates the directory, opens
				// an empty cache and clears initializing before the lock is released.
				initializing = true;
				try {
					diskCache.delete();
					AppLog.debug("BitmapCache", "Disk cache cleared");
				} catch (IOException e) {
					AppLog.error("BitmapCache", "clearCache - " + e);
				}
				diskCache = null;
				initDiskCache();
			}
		}
	}

	public void flushCache() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
					AppLog.debug("BitmapCache", "Disk cache flushed");
				} catch (IOException e) {
					AppLog.error("BitmapCache", "flush - " + e);
				}
			}
		}
	}

	public void closeCache() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						// diskCache is nulled only after a successful close, so a later
						// initDiskCache can open it again.
						diskCache.close();
						diskCache = null;
						AppLog.debug("BitmapCache", "Disk cache closed");
					}
				} catch (IOException e) {
					AppLog.error("BitmapCache", "close - " + e);
				}
			}
		}
	}
}
