/*
 * Declares the cache operations that a bound client calls, each keyed by a track's URL. The player
 * screen gets it from the binder, switches it to its own cache file, and then asks it about cached
 * files, downloads and deletions.
 */
package com.galvotor.dangdut.akustik;

import android.app.PendingIntent;

/**
 * What a bound client reaches of AudioCacheService through its ServiceBinder.
 */
public interface AudioCache
{
	/**
	 * Receives a URL's new status. AudioCacheMap calls it after releasing its lock, on the thread
	 * that changed the status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fromUrl, CacheItem.CacheStatus status);
	}

	void setProgress(String fromUrl, int progress);

	void setProgressWithStatus(String fromUrl, int progress, CacheItem.CacheStatus status);

	void setStatus(String fromUrl, CacheItem.CacheStatus status);

	void setCompleted(String fromUrl, boolean completed);

	boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	String getCachePath();

	void mergeAndDelete(String otherName);

	void switchFile(String name);

	boolean download(String fromUrl);

	void cancelDownload(String fromUrl);

	boolean deleteCachedFile(String fromUrl);

	CacheItem getItem(String fromUrl);

	boolean containsItem(String fromUrl);

	boolean isCached(String fromUrl);

	String getFilePath(String fromUrl);

	String getTempPath(String fromUrl);
}
