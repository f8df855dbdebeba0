/*
 * Runs an Android service that keeps a map of downloaded audio entries by URL (AudioCacheMap),
 * starts downloads through FileDownloader, and persists or reloads the map by name through the
 * AudioCacheSaver and AudioCacheLoader services. Those services report back as local broadcasts,
 * which four inner receivers turn into map updates, pending-set changes, foreground notification
 * changes and re-broadcasts under the AudioCache action names. The current map is cacheMap, known
 * by currentFileName, and a static name-to-map registry lets maps be found by name for saving,
 * loading and merging. Every status change on the current map stamps lastChangeTime, and
 * hasUnsavedChanges compares it with lastSaveTime. Downloads are counted in activeDownloadCount
 * and tracked by URL in pendingDownloads; when the count falls back to zero the map is saved if it
 * changed and the foreground state is dropped.
 */
package com.galvotor.dangdut.akustik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Registry shared by every instance in the process, keyed by cache file name. It stays null
	 * until the first registerMap call, so each reader checks for null first.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	/**
	 * One id serves both startForeground and the progress updates sent through notify, so each
	 * progress update replaces the foreground notification in place.
	 */
	private static final int foreground_notification_id = R.id.audio_download_notification;
	/**
	 * Assigned in onCreate, and every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * One increment per download that downloadFile starts, one decrement per finished, cancelled
	 * or failed download. It is clamped at zero, and only on reaching zero is the cache saved and
	 * the foreground state dropped.
	 */
	private int activeDownloadCount;

	/**
	 * Name the current map is registered and saved under. FileDownloaderReceiver compares each
	 * event's AUDIO_CACHE_FILENAME with it to decide whether the event belongs to the current map.
	 */
	private String currentFileName = "";
	/**
	 * A name whose load waits on a save. Each saver outcome for the in-flight name loads it and
	 * clears it, and loadCache also clears it when it starts that same name.
	 */
	private String pendingFileName = "";
	/**
	 * Wall-clock milliseconds of the last status change, stamped by itemListener and after a load
	 * or merge.
	 */
	private long lastChangeTime;
	/**
	 * Stamped when the saver reports SAVED rather than when the save starts. Both times start at
	 * 0, so a fresh service reports no unsaved changes.
	 */
	private long lastSaveTime;

	/**
	 * Outside listener, told of each status change after the STATUS_CHANGE broadcast goes out.
	 */
	private AudioCache.StatusListener statusListener;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update changes only the text and the bar of the same
	 * builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URLs whose download was started here or seen as DOWNLOADING and has not yet ended. The set
	 * is reset to null whenever it empties, so every reader goes through a null check or
	 * isPending.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight. startSaver ignores a second request for this name until a saver
	 * outcome resets it to "".
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. loadCache ignores a repeat request for this name until the
	 * loader receiver resets it.
	 */
	private String loadingFileName;

	/**
	 * Initial capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}

	/**
	 * Each call raises the download count by one and restarts the foreground state with the given
	 * notification. The receivers make the matching decrements.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(foreground_notification_id, notification);
	}

	/**
	 * A null or empty name is ignored, and a null map removes any entry under the name. The
	 * registry is created on first use.
	 */
	public static void registerMap(String name, AudioCacheMap map)
	{
		if (name == null || name.length() == 0)
		{
			return;
		}
		if (cachesByName == null)
		{
			cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cachesByName == null)
		{
			return;
		}
		if (map != null)
		{
			cachesByName.put(name, map);
		}
		else
		{
			cachesByName.remove(name);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap findMap(String name)
	{
		if (name != null && name.length() > 0 && cachesByName != null)
		{
			return cachesByName.get(name);
		}
		return null;
	}

	/**
	 * Records a "notfound_" flag for the name in the service's private preferences, which
	 * mergeAndDelete checks before asking again. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0)
		{
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null)
			{
				return;
			}
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	/**
	 * Skips a null or empty name, a null map, or a name that is already being saved. The map is
	 * registered under the same name the intent carries, so a lookup by that name reaches this
	 * map. Android O and later require a service started with startForegroundService to call
	 * startForeground itself.
	 */
	private void startSaver(String name, AudioCacheMap map)
	{
		if (name == null || name.length() <= 0 || map == null || name.equals(savingFileName))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(name, map);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		savingFileName = name;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no map registered under the name, a new map is installed and registered at once, holding
	 * with forceLoad the previous current map's entries, and the file's contents arrive later
	 * through LOADED. Otherwise the registered map becomes current and takes over both listeners;
	 * with forceLoad the previous current map's entries are merged into it first.
	 */
	private void selectFile(String name, boolean forceLoad)
	{
		AudioCacheMap map = findMap(name);
		if (map == null)
		{
			AudioCacheMap previousMap = cacheMap;
			// The new map gets both listeners, so its changes stamp lastChangeTime and produce
			// broadcasts like any current map.
			cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			cacheMap.statusListener = itemListener;
			if (forceLoad && previousMap != null)
			{
				cacheMap.mergeFrom(previousMap);
			}
			// Registered before the load starts. When LOADED comes back for this name, selectFile
			// then finds this map instead of building another one.
			registerMap(name, cacheMap);
			loadCache(name);
		}
		else
		{
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if (forceLoad && cacheMap != null && map != cacheMap)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFileName = name;
	}

	/**
	 * Saves the current map under currentFileName only when a change is newer than the last save.
	 * startSaver drops the request when the name is empty.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Sent by downloadFile when the URL is cached and its file still exists, in place of starting
	 * a download.
	 */
	private void broadcastAlreadyInCache(String fromUrl, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 5000 and a save at 4000 gives true. A SAVED arriving at 6000 makes it
	 * false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Uses channel "audio_cache", which onCreate creates on Android O and later. Ongoing and
	 * alert-once mean repeated progress updates neither dismiss nor re-alert.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the current map, even when the name is not currentFileName, as with an explicit
	 * name in SAVE_CACHE.
	 */
	private void saveCache(String name)
	{
		startSaver(name, cacheMap);
	}

	/**
	 * Creates the set on first use. A URL added twice is stored once.
	 */
	private void addPendingDownload(String fromUrl)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUrl);
	}

	/**
	 * Ignores a null or empty name and a name that is already loading. The loader is started with
	 * plain startService, and a load that was waiting in pendingFileName counts as started here.
	 */
	final void loadCache(String name)
	{
		if (name == null || name.length() <= 0 || name.equals(loadingFileName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		loadingFileName = name;
		startService(intent);

		if (name.equals(pendingFileName))
		{
			pendingFileName = "";
		}
	}

	/**
	 * All of these delegates do nothing once onDestroy has set cacheMap to null.
	 */
	public final void setProgress(String fromUrl, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUrl, progress);
		}
	}

	/**
	 * Forwards to the three-argument setProgress of the map, which takes a status as well.
	 */
	public final void setProgressWithStatus(String fromUrl, int progress, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUrl, progress, status);
		}
	}

	public final void setStatus(String fromUrl, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(fromUrl, status);
		}
	}

	/**
	 * Sent by FileDownloaderReceiver for downloads into the current map, and by
	 * AudioCacheUpdaterReceiver for downloads saved into another cache file.
	 */
	final void broadcastDownloaded(String fromUrl, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setCompleted(String fromUrl, boolean completed)
	{
		if (cacheMap != null)
		{
			cacheMap.setCompleted(fromUrl, completed);
		}
	}

	/**
	 * Returns true when the URL is already pending (no second download starts), when a cached file
	 * still exists, or when a download has been started. Returns false for no map, an empty URL or
	 * no network. The intent carries currentFileName, so the receiver can later tell whether the
	 * result belongs to the current map.
	 */
	public final boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPending(fromUrl))
		{
			return true;
		}

		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
		{
			return false;
		}

		// Example: an entry marked cached whose file has been removed from disk falls through and
		// is downloaded again.
		if (!overwrite && cacheMap.isCached(fromUrl))
		{
			String filePath = cacheMap.getFilePath(fromUrl);
			if (new File(filePath).exists())
			{
				cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUrl, filePath);
				return true;
			}
		}

		// Checked after the cache lookup, so a cached file is still reported while offline.
		if (!NetworkUtil.isNetworkAvailable())
		{
			return false;
		}

		// Foreground starts before the downloader is launched. This increment is matched by one
		// decrement when DOWNLOADED, CANCELLED or ERROR arrives for the URL.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
		// The mkdirs result is ignored. An existing directory leaves it false without harm.
		new File(cacheMap.getDirectory()).mkdirs();
		// The temp path is recorded on the entry before the downloader starts, so getTempPath can
		// answer while the download runs.
		String tempPath = cacheMap.createTempPath(fromUrl);
		cacheMap.setTempPath(fromUrl, tempPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
		intent.putExtra("com.galvotor.dangdut.akustik.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.AUDIO_CACHE_FILENAME", currentFileName);
		// The timestamp records when the request was made.
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null)
		{
			intent.putExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT", pendingIntent);
		}
		intent.putExtra("com.galvotor.dangdut.akustik.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.galvotor.dangdut.akustik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Added only after the downloader has been started. isPending at the top of this method
		// relies on it to reject a duplicate request.
		addPendingDownload(fromUrl);
		return true;
	}

	/**
	 * Returns an empty string when there is no current map.
	 */
	public final String getCachePath()
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String fromUrl, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, for failures that carry no URL or message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED handler
	 * then merges it into the current entries and deletes it. Names flagged not-found and the
	 * current name are skipped, and an empty name does nothing.
	 */
	public final void mergeAndDelete(String otherName)
	{
		if (otherName.length() > 0)
		{
			boolean skip = false;
			if (otherName.length() > 0)
			{
				SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null)
				{
					skip = sharedPreferences.getBoolean("notfound_" + otherName, false);
				}
			}
			if (!skip && !otherName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", otherName);
				intent.putExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE", true);
				this.startService(intent);
			}
		}
	}

	/**
	 * Error broadcast that names the URL and carries a readable message.
	 */
	final void broadcastErrorMessage(String fromUrl, String errorMsg)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILE", fromUrl);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty name or the current name does nothing. With no current name, the new file is
	 * selected with its entries merged with the current ones. Otherwise the current map is
	 * registered and saved under its old name, and the new file is selected without a merge.
	 * Example: current "a", switchFile("b") saves "a", then makes "b" current.
	 */
	public final void switchFile(String name)
	{
		if (name.length() <= 0)
		{
			return;
		}
		if (cacheMap != null)
		{
			if (name.equals(currentFileName))
			{
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				selectFile(name, true);
				return;
			}
			// Registered here as well, because startSaver returns without registering when a save
			// of this name is already in flight.
			registerMap(currentFileName, cacheMap);
			saveCache(currentFileName);
		}
		selectFile(name, false);
	}

	/**
	 * False when the set is null or the URL is null.
	 */
	final boolean isPending(String fromUrl)
	{
		return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
	}

	/**
	 * Downloads without overwrite or autoplay and with no callback intent.
	 */
	public final boolean download(String fromUrl)
	{
		return downloadFile(fromUrl, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries can be cancelled. The count and the pending set are
	 * updated when the downloader's CANCELLED broadcast arrives, not here.
	 */
	public final void cancelDownload(String fromUrl)
	{
		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
		{
			return;
		}
		CacheItem.CacheStatus status = cacheMap.getStatus(fromUrl);
		if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
		{
			return;
		}
		Intent intent = new Intent("com.galvotor.dangdut.akustik.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.galvotor.dangdut.akustik.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

	/**
	 * Returns false with no map, an empty URL, no network, or an uncached URL. Otherwise it
	 * returns true, and the outcome of the background delete arrives later as DELETED or an error
	 * broadcast.
	 */
	public final boolean deleteCachedFile(String fromUrl)
	{
		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
		{
			return false;
		}
		if (!NetworkUtil.isNetworkAvailable())
		{
			return false;
		}
		if (!cacheMap.isCached(fromUrl))
		{
			return false;
		}
		String filePath = cacheMap.getFilePath(fromUrl);
		// With an empty recorded path, nothing changes but true is still returned.
		if (filePath != null && filePath.length() > 0)
		{
			if (new File(filePath).exists())
			{
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

					@Override
					public void onResult(boolean result)
					{
						if (result)
						{
							// Reads the field when the callback runs, so it acts on whichever map
							// is current at that time.
							AudioCacheService.this.cacheMap.setCompleted(fromUrl, false);
							AudioCacheService.this.cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
							AudioCacheService.this.broadcastDeleted(fromUrl, filePath);
						}
						else
						{
							AudioCacheService.this.broadcastErrorMessage(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
						}
					}

				});
				task.execute(filePath);
			}
			else
			{
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				cacheMap.setCompleted(fromUrl, false);
				cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	public final CacheItem getItem(String fromUrl)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(fromUrl);
		}
		// Callers get an empty item rather than null when there is no current map.
		return CacheItem.empty();
	}

	public final boolean containsItem(String fromUrl)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(fromUrl);
		}
		return false;
	}

	public final boolean isCached(String fromUrl)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUrl);
		}
		return false;
	}

	public final String getFilePath(String fromUrl)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(fromUrl);
		}
		return "";
	}

	public final String getTempPath(String fromUrl)
	{
		if (cacheMap != null)
		{
			return cacheMap.getTempPath(fromUrl);
		}
		return "";
	}

	/**
	 * Sent after a normal load of the current file and after a successful merge-and-delete.
	 */
	final void broadcastLoaded(String name)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for cancelled loads and cancelled saves alike, told apart only by the file name.
	 */
	final void broadcastCancelled(String name)
	{
		Intent intent = new Intent();
		intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by every map this service makes current. It turns the map's delete results into
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{

		@Override
		public void onFileDeleted(String fromUrl, String filePath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(fromUrl, filePath);
			}
			else
			{
				broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
			}
		}

	};

	/**
	 * Field initializers run in textual order, so mapListener is already set when this map is
	 * built, before onCreate runs.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

	/**
	 * Each status change stamps lastChangeTime, which is what makes the next saveIfChanged write.
	 * The status travels by enum name.
	 */
	private AudioCache.StatusListener itemListener = new AudioCache.StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUrl, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.galvotor.dangdut.akustik.extra.STATUS", status.name());
			intent.putExtra("com.galvotor.dangdut.akustik.extra.FILE", fromUrl);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fromUrl, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioCache>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first, because every receiver registration and broadcast below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel is low importance, hidden
		// on the lock screen, and has no badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or EMPTY map, then attaches the status listener so changes are
		// tracked from the start.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		cacheMap.statusListener = itemListener;
		// Each receiver is registered only once. The in-flight save and load names are reset along
		// with their receivers, so neither guard starts out blocking.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.galvotor.dangdut.akustik.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.galvotor.dangdut.akustik.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.galvotor.dangdut.akustik.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.galvotor.dangdut.akustik.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.galvotor.dangdut.akustik.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save, so this instance hears neither that save's
		// outcome nor any later downloader event.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Listeners are detached and the map dropped, so later callbacks from the map reach no
		// broadcast and the delegates become no-ops.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. START only keeps the service started, and SET_ITEM is accepted
		// but does nothing.
		String action = intent.getAction();
		if (action.equals("com.galvotor.dangdut.akustik.AudioCache.action.START"))
			;
		else
		{
			if (action.equals("com.galvotor.dangdut.akustik.AudioCache.action.SAVE_CACHE"))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				// Example: SAVE_CACHE with no FILENAME while "a" is current saves under "a".
				if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
				// Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs
				// only when hasUnsavedChanges is true.
				if (!intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				{
					saveCache(fileName);
				}
			}
			else
			{
				if (action.equals("com.galvotor.dangdut.akustik.AudioCache.action.LOAD_CACHE"))
				{
					String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
					// LOAD_CACHE falls back to the current name the same way SAVE_CACHE does.
					if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
					{
						fileName = currentFileName;
					}
					loadCache(fileName);
				}
				else
				{
					if (!action.equals("com.galvotor.dangdut.akustik.AudioCache.action.SET_ITEM"))
					{
						if (action.equals("com.galvotor.dangdut.akustik.AudioCache.action.DOWNLOAD"))
						{
							String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
							boolean overwrite = intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.OVERWRITE", false);
							boolean autoplay = intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", false);
							PendingIntent pendingIntent = intent.getParcelableExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT");
							downloadFile(fromUrl, overwrite, autoplay, pendingIntent);
						}
						else
						{
							if (action.equals("com.galvotor.dangdut.akustik.AudioCache.action.DELETE"))
							{
								String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
								deleteCachedFile(fromUrl);
							}
						}
					}
				}
			}
		}
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to another cache file. The URL arrives as KEY and the path as PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			PendingIntent autoplayIntent;
			if ("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.KEY");
				if (fromUrl == null || fromUrl.length() <= 0)
				{
					return;
				}
				String toPath = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.PATH");
				// The autoplay intent is sent only when AUTOPLAY is set. An intent cancelled by
				// its owner is skipped silently.
				if (intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", false))
				{
					autoplayIntent = intent.getParcelableExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException error)
						{
						}
					}
				}
				// Only a pending URL releases its place and one count. A non-pending URL is still
				// announced as DOWNLOADED.
				if (isPending(fromUrl))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUrl, toPath);
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(fromUrl, toPath);
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled or failed update releases the pending URL and its count without a
				// broadcast.
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles loader outcomes for both kinds of request: normal loads from loadCache and
	 * merge-and-delete loads from mergeAndDelete, told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
				{
					return;
				}
				// A merge needs the loaded map to be registered under fileName. Otherwise nothing
				// changes and no LOADED broadcast is sent.
				if (intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE", false))
				{
					boolean mergeAndDeleteSuccess = false;
					if (fileName.length() > 0 && !fileName.equals(currentFileName))
					{
						AudioCacheMap otherMap = findMap(fileName);
						if (otherMap != null)
						{
							if (otherMap != null)
							{
								// The loaded map takes over both listeners, absorbs the current
								// entries, and becomes the current map under currentFileName.
								otherMap.deleteListener = mapListener;
								otherMap.statusListener = itemListener;
								if (otherMap != cacheMap && cacheMap != null)
								{
									otherMap.mergeFrom(cacheMap);
								}
								cacheMap = otherMap;
								registerMap(currentFileName, cacheMap);
							}
							// The merged cache file is no longer needed on disk.
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

									@Override
									public void onResult(boolean result)
									{
									}

								});
								task.execute(path);
							}
							// The name is flagged and removed from the registry, so mergeAndDelete
							// will not request it again.
							AudioCacheService.markNotFound(AudioCacheService.this, fileName);
							if (fileName.length() > 0)
							{
								if (cachesByName != null)
								{
									cachesByName.remove(fileName);
								}
							}
							mergeAndDeleteSuccess = true;
						}
					}
					if (mergeAndDeleteSuccess)
					{
						// Stamping the change time makes the next saveIfChanged write the merged
						// map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else if (fileName.equals(currentFileName))
				{
					// Finds the map registered for this name. If it is not the current one, the
					// current entries are merged into it first.
					selectFile(fileName, true);
					if (fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				// Only the load in flight is reported and cleared.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				// A missing file in a merge is flagged so it is not requested again. A missing
				// file in a normal load is reported as a generic error.
				if (intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE", false))
				{
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				// Merge failures are dropped without flagging the name, so a later mergeAndDelete
				// may ask again.
				if (intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.MERGE_AND_DELETE", false))
				{
					// do nothing
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each outcome is acted on only for the save in flight. It clears savingFileName and starts
	 * any load waiting in pendingFileName. Only SAVED stamps lastSaveTime, so after a cancel or
	 * error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					Intent updatedIntent = new Intent();
					updatedIntent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.SAVED");
					updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updatedIntent.putExtra("com.galvotor.dangdut.akustik.extra.FILENAME", fileName);
					// Re-announced under the AudioCache SAVED action for outside listeners.
					broadcastManager.sendBroadcast(updatedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * forCurrentFile means the download was started for the current cache file. Events for other
	 * files are still handled when the URL is in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean wasCounted;
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was requested while the same cache file was current.
			boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
			// Marks the entry DOWNLOADING and adds the URL to the pending set, so later
			// DOWNLOADED, CANCELLED and ERROR events treat it as counted.
			if ("com.galvotor.dangdut.akustik.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (forCurrentFile || cacheMap.contains(fromUrl))
					{
						String path = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.TO_PATH");
						cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUrl);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.galvotor.dangdut.akustik.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.galvotor.dangdut.akustik.extra.FROM_URI", fromUrl);
						downloadingIntent.putExtra("com.galvotor.dangdut.akustik.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			// A plain if rather than else-if, but each intent has a single action, so at most one
			// branch runs.
			if ("com.galvotor.dangdut.akustik.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (forCurrentFile || cacheMap.contains(fromUrl))
					{
						String path = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.TO_PATH");
						// The entry is marked complete before its status changes, so listeners
						// told DOWNLOADED already see it completed.
						cacheMap.setCompleted(fromUrl, true);
						cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
						PendingIntent autoplayIntent;
						if (intent.getBooleanExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY", false))
						{
							autoplayIntent = intent.getParcelableExtra("com.galvotor.dangdut.akustik.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException error)
								{
								}
							}
						}
						// Computed before the URL is removed from the set. Example: a URL from
						// another file that is still pending is counted and lowers the count; one
						// that is neither current nor pending leaves the count alone.
						wasCounted = forCurrentFile || (pendingDownloads != null && pendingDownloads.contains(fromUrl));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUrl, path);
						if (wasCounted)
						{
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so that file is updated separately.
					if (forCurrentFile)
						;
					else
					{
						String toPath = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.TO_PATH");
						if ((cacheFileName == null) || cacheFileName.isEmpty())
							;
						else
						{
							if ((fromUrl == null) || fromUrl.isEmpty())
								;
							else
							{
								if ((toPath == null) || toPath.isEmpty())
									;
								else
								{
									// Runs even when the block above already handled the URL in
									// the current map. All downloader extras, including the
									// autoplay ones, are copied, then the same KEY and PATH names
									// that AudioCacheUpdaterReceiver reads are added.
									Intent updaterIntent = new Intent("com.galvotor.dangdut.akustik.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.galvotor.dangdut.akustik.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									updaterIntent.putExtra("com.galvotor.dangdut.akustik.extra.KEY", fromUrl);
									updaterIntent.putExtra("com.galvotor.dangdut.akustik.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (forCurrentFile || cacheMap.contains(fromUrl))
					{
						// Both sizes default to 0 and are cast to int for the bar. With a total of
						// 0 the bar's maximum is 0.
						long progressBytes = intent.getLongExtra("com.galvotor.dangdut.akustik.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.galvotor.dangdut.akustik.extra.TOTAL_BYTES", 0L);
						String filePath = "";
						String path = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.TO_PATH");
						if (path != null)
						{
							// Show only the file name after the last '/' or '\'.
							filePath = path;
							// Example: "/data/x/song.mp3" gives "song.mp3", "a\\b.mp3" gives
							// "b.mp3", and a path with no separator is shown whole.
							int i = path.lastIndexOf('/');
							if (i < 0)
							{
								i = path.lastIndexOf('\\');
							}
							if (i >= 0)
							{
								filePath = path.substring(i + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filePath)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Same id as the foreground notification, so the progress replaces it
						// rather than adding a second notification.
						notificationManager.notify(foreground_notification_id, notification);
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (forCurrentFile || cacheMap.contains(fromUrl))
					{
						cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
						// The status is set for any matching entry, but the pending set and the
						// count change only for a counted download.
						if (forCurrentFile || isPending(fromUrl))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.galvotor.dangdut.akustik.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (forCurrentFile || cacheMap.contains(fromUrl))
					{
						cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
						String errorMsg = intent.getStringExtra("com.galvotor.dangdut.akustik.extra.ERROR_MESSAGE");

						// A message from the downloader is passed on with the URL. Otherwise the
						// generic error with an empty FILE extra is sent.
						if (errorMsg != null && errorMsg.length() > 0)
						{
							broadcastErrorMessage(fromUrl, errorMsg);
						}
						else
						{
							broadcastError();
						}
						if (forCurrentFile || isPending(fromUrl))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

	}

}
