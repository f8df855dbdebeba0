/*
 * Keeps one cache file's per-URL download state in memory, limited to capacity entries in
 * least-recently-used order. Setters create an item on first use through obtain and change it
 * under the map's lock. Status changes go to statusListener after the lock is released. Evicting
 * an entry deletes its downloaded file on a background task and reports the result to
 * deleteListener. write and read turn the map into a binary stream and back, and file paths are
 * derived from the URL alone.
 */
package com.galvotor.dangdut.akustik;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The URL-to-CacheItem map of one cache file. It keeps at most capacity items: adding one past it
 * drops the least recently used item and deletes its file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String fromUrl, String filePath, boolean deleted);
	}

	/**
	 * With capacity 0 this map keeps nothing: any item added is evicted again at once, and its
	 * file is deleted if one exists.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each notification copies its listener into a local once, so either listener can be replaced
	 * or cleared from another thread at any time.
	 */
	public volatile DeleteListener deleteListener;
	public volatile AudioCache.StatusListener statusListener;

	private final int capacity;
	/**
	 * Access order is on, so get and put move an entry to the end and the first entry is the least
	 * recently used. For example, with capacity 2 holding a then b, reading a and then adding c
	 * evicts b.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			if (size() <= capacity)
			{
				return false;
			}
			// This runs inside put, so eviction happens under the same lock as the change that
			// caused it. The file deletion itself runs later on the background task.
			deleteFile(eldest.getKey());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(final String fromUrl)
	{
		final String filePath = getFilePath(fromUrl);
		if (!new File(filePath).exists())
		{
			return;
		}
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean result)
			{
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onFileDeleted(fromUrl, filePath, result);
				}
			}
		}).execute(filePath);
	}

	private CacheItem obtain(String fromUrl)
	{
		CacheItem item = items.get(fromUrl);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(fromUrl, item);
		}
		return item;
	}

	private void notifyStatus(String fromUrl, CacheItem.CacheStatus status)
	{
		AudioCache.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(fromUrl, status);
		}
	}

	public void mergeFrom(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;
		// The other map is copied under its own lock and this one is filled under this lock, and
		// both locks are never held together, so two maps merging into each other cannot deadlock.
		// Both maps end up sharing the same CacheItem objects, and entries beyond capacity evict
		// older ones as usual.
		synchronized (other)
		{
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void setProgress(String fromUrl, int progress)
	{
		obtain(fromUrl).progress = progress;
	}

	public void setProgress(String fromUrl, int progress, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			CacheItem item = obtain(fromUrl);
			item.progress = progress;
			item.status = status;
		}
		// The listener runs after the lock is released, so a listener that calls back into the map
		// does not run while this thread holds the lock.
		notifyStatus(fromUrl, status);
	}

	public void setStatus(String fromUrl, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			obtain(fromUrl).status = status;
		}
		notifyStatus(fromUrl, status);
	}

	public synchronized void setCompleted(String fromUrl, boolean completed)
	{
		obtain(fromUrl).completed = completed;
	}

	public synchronized void setTempPath(String fromUrl, String tempPath)
	{
		obtain(fromUrl).tempPath = tempPath;
	}

	/**
	 * The item as stored, or an empty item for a URL that the map does not hold.
	 */
	public synchronized CacheItem getItem(String fromUrl)
	{
		// An unknown URL gets a fresh item that is not added, so queries never grow the map.
		CacheItem item = items.get(fromUrl);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String fromUrl)
	{
		return items.containsKey(fromUrl);
	}

	public boolean isCached(String fromUrl)
	{
		return getItem(fromUrl).completed;
	}

	public CacheItem.CacheStatus getStatus(String fromUrl)
	{
		return getItem(fromUrl).status;
	}

	public String getTempPath(String fromUrl)
	{
		return getItem(fromUrl).tempPath;
	}

	/**
	 * The device's public Music folder.
	 */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * The same file for the same URL: its last path segment, after a hash of the whole URL.
	 */
	public String getFilePath(String fromUrl)
	{
		// For a URL ending in /my song.mp3 the name is my_song.mp3, because anything other than a
		// letter, digit, dot, underscore or dash becomes an underscore. The hex hash prefix keeps
		// two URLs with the same last segment apart, and a URL ending in a slash gives just the
		// hash and an underscore.
		String name = fromUrl.substring(fromUrl.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(fromUrl.hashCode()) + "_" + name).getAbsolutePath();
	}

	public String createTempPath(String fromUrl)
	{
		return getFilePath(fromUrl) + FileDownloader.TEMP_SUFFIX;
	}

	public synchronized void write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// The layout is the item count, then for each item its URL, status name, progress,
		// completed flag and temp path, with a null temp path written as an empty string. writeUTF
		// throws for a string longer than 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.completed);
			out.writeUTF(item.tempPath != null ? item.tempPath : "");
		}
		out.flush();
	}

	/**
	 * Adds the items that write stored; a stream that write did not make throws IOException.
	 */
	public synchronized void read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String fromUrl = in.readUTF();
			CacheItem item = CacheItem.empty();
			try
			{
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.progress = in.readInt();
			item.completed = in.readBoolean();
			item.tempPath = in.readUTF();
			items.put(fromUrl, item);
		}
	}
}
