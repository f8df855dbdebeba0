/*
 * Marks one URL as downloaded in a named cache file and saves that file, while running as a
 * foreground worker. It prefers the map that AudioCacheService has registered, so a live map sees
 * the change and notifies its status listener; otherwise it reads the file with
 * AudioCacheLoader.readFile. It then writes through AudioCacheSaver.writeFile and broadcasts SAVED
 * or ERROR. SAVED carries PATH, AUTOPLAY and AUTOPLAY_INTENT from the request, and both broadcasts
 * carry KEY.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: SET_DOWNLOADED
 * marks KEY in the cache file AUDIO_CACHE_FILENAME (its registered map, else its file) and saves
 * that file. It is started with startForegroundService, so it stays in the foreground while it
 * works.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent or any other action is dropped before the service enters the foreground.
		if (intent == null || !"com.galvotor.dangdut.akustik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
		String name = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.KEY");
		Intent broadcast;
		try
		{
			AudioCacheMap map = AudioCacheService.findMap(name);
			if (map == null)
			{
				// A missing file makes readFile throw, which leads to the ERROR broadcast instead
				// of creating a new file.
				map = AudioCacheLoader.readFile(this, name);
			}
			// completed is set before the status, so a status listener notified by setStatus
			// already sees the item as cached.
			map.setCompleted(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.writeFile(this, name, map);
			broadcast = new Intent("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.galvotor.dangdut.akustik.extra.PATH", intent.getStringExtra("com.galvotor.dangdut.akustik.extra.PATH"));
			broadcast.putExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", false));
			broadcast.putExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT"));
		}
		catch (IOException e)
		{
			broadcast = new Intent("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.ERROR");
		}
		stopForeground(true);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galvotor.dangdut.akustik.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
