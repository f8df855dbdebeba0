/*
 * Loads a saved cache map on a worker thread and reports the outcome as a local broadcast.
 * onHandleIntent reads the private file named by FILENAME through readFile, hands the new map to
 * AudioCacheService.registerMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name. AudioCacheUpdater also calls readFile when no map is registered.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap and registers it under that
 * name. Its broadcasts echo MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException for a missing file and IOException for one that can't be read.
	 */
	static AudioCacheMap readFile(Context context, String name) throws IOException
	{
		try (FileInputStream in = new FileInputStream(context.getFileStreamPath(name)))
		{
			// The map starts without a delete listener, and the default capacity limits how many
			// of the stored items it keeps.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			map.read(in);
			return map;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String name = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
		String result;
		try
		{
			AudioCacheService.registerMap(name, readFile(this, name));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException extends IOException, so catching it first is what keeps a
			// missing file apart from other read failures.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		// The flag is copied from the request, false if absent, so a receiver sees the value it
		// was started with.
		broadcast.putExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
