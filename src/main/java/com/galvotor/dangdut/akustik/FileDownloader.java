/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * every step as a local broadcast. A request has no action and carries FROM_URI, TO_PATH and a
 * TIMESTAMP. onStartCommand records CANCEL intents in cancelledAt on the main thread, and they are
 * checked before, during and after each transfer. Data goes to TO_PATH plus TEMP_SUFFIX and
 * replaces the target only after a complete transfer. The partial file is deleted on failure or
 * cancellation.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, through a temporary
 * file that is renamed when complete. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * AudioCacheMap.createTempPath appends this suffix too, so changing it also changes the temp
	 * path that the cache reports.
	 */
	static final String TEMP_SUFFIX = ".part";

	/**
	 * CANCEL times by URL: a download requested at or before that time stops, queued or running.
	 */
	private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is acted on here, as the playlist managers do, since a queued CANCEL would only run
	 * after the download that it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.galvotor.dangdut.akustik.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
			if (fromUrl != null)
			{
				// A CANCEL without TIMESTAMP uses the current time, so it stops every request for
				// that URL made up to now. A later CANCEL for the same URL replaces the recorded
				// time. This runs on the main thread while the worker reads the map, which is why
				// the map is concurrent.
				cancelledAt.put(fromUrl, intent.getLongExtra("com.galvotor.dangdut.akustik.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent drops it because
		// it has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent, String fromUrl)
	{
		Long cancelTime = cancelledAt.get(fromUrl);
		// A request without TIMESTAMP counts as time 0, so any recorded cancel stops it. For
		// example, a cancel at 2000 stops requests stamped 1500 or 2000 but not one stamped 2500.
		return cancelTime != null && cancelTime >= intent.getLongExtra("com.galvotor.dangdut.akustik.extra.TIMESTAMP", 0L);
	}

	private Intent resultIntent(Intent request, String name)
	{
		Intent intent = new Intent("com.galvotor.dangdut.akustik.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || intent.getAction() != null)
		{
			return;
		}
		String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.TO_PATH");
		if (fromUrl == null || toPath == null)
		{
			return;
		}
		File tempFile = new File(toPath + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try
		{
			// A request cancelled while still queued never opens a connection.
			if (isCancelled(intent, fromUrl))
			{
				broadcastManager.sendBroadcast(resultIntent(intent, "CANCELLED"));
				return;
			}
			broadcastManager.sendBroadcast(resultIntent(intent, "DOWNLOADING"));
			connection = (HttpURLConnection) new URL(fromUrl).openConnection();
			String accept = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galvotor.dangdut.akustik.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Unacceptable content type " + contentType);
			}
			// The value is -1 when the server sends no length, and receivers get it unchanged as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			byte[] buffer = new byte[65536];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
			{
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					if (isCancelled(intent, fromUrl))
					{
						// Breaking leaves the partial data to the check after the streams close,
						// and that check deletes it.
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// One progress broadcast goes out per buffer read, each buffer up to 64 KiB.
					Intent progress = resultIntent(intent, "PROGRESS");
					progress.putExtra("com.galvotor.dangdut.akustik.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.galvotor.dangdut.akustik.extra.TOTAL_BYTES", totalBytes);
					broadcastManager.sendBroadcast(progress);
				}
			}
			if (isCancelled(intent, fromUrl))
			{
				tempFile.delete();
				broadcastManager.sendBroadcast(resultIntent(intent, "CANCELLED"));
				return;
			}
			File toFile = new File(toPath);
			// The old target is removed first because renameTo can fail when the destination
			// exists.
			toFile.delete();
			if (!tempFile.renameTo(toFile))
			{
				throw new IOException("Unable to rename " + tempFile + " to " + toPath);
			}
			broadcastManager.sendBroadcast(resultIntent(intent, "DOWNLOADED"));
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure here deletes the partial file and reports the exception text as
			// ERROR_MESSAGE. That includes the status and content type checks above.
			tempFile.delete();
			Intent error = resultIntent(intent, "ERROR");
			error.putExtra("com.galvotor.dangdut.akustik.extra.ERROR_MESSAGE", e.toString());
			broadcastManager.sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
