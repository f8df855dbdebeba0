/*
 * Holds one URL's mutable cache state. A new item is READY with zero progress, not completed and
 * with an empty temp path.
 */
package com.galvotor.dangdut.akustik;

/**
 * The state of one URL in an AudioCacheMap.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean completed;
	public String tempPath = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
