/*
 * Saves a registered cache map to private storage while running as a foreground worker.
 * onHandleIntent looks up the map by FILENAME in AudioCacheService, writes it with writeFile, and
 * broadcasts SAVED or ERROR with the file name. workNotification and writeFile are shared with
 * AudioCacheUpdater.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It is started
 * with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * It differs from the updater's id 3, so the two services' foreground notifications do not
	 * replace each other.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's file services show while they work, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification workNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	/**
	 * Synchronized, so that a saver and an updater never write the same file at once.
	 */
	static synchronized void writeFile(Context context, String name, AudioCacheMap map) throws IOException
	{
		// openFileOutput in private mode replaces the file's previous contents, and map.write
		// holds the map's own lock while it writes.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		// The service enters the foreground before any work, as startForegroundService requires.
		// It leaves with the notification removed before the broadcast goes out.
		startForeground(NOTIFICATION_ID, workNotification(this));
		String name = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
		// The result stays ERROR when no map is registered under the name or when the write fails.
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.findMap(name);
		if (map != null)
		{
			try
			{
				writeFile(this, name, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
