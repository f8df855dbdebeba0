/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Requests are intents whose action is ACTIONS_PREFIX
 * followed by action.LOAD, action.SAVE, action.EXPAND or action.CANCEL; onHandleIntent dispatches
 * them, while CANCEL is also caught earlier in onStartCommand so it can reach work already
 * running. Progress is written by setStatus both to a field and to SharedPreferences, so other
 * components can query it through the static readers. The most recently loaded or expanded
 * playlist sits in a static field that SAVE and EXPAND read, so they depend on an earlier
 * successful load or expansion.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583424343_cf1ff05e2d_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, such as action.LOAD or
	 * broadcast.ERROR.
	 */
	private static final String ACTIONS_PREFIX = "com.galvotor.dangdut.akustik.Audioplayer_1583424343_cf1ff05e2d.PlaylistManager.";
	private static final String PREFS_NAME = "com.galvotor.dangdut.akustik.Audioplayer_1583424343_cf1ff05e2d.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_FILENAME = "com.galvotor.dangdut.akustik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galvotor.dangdut.akustik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galvotor.dangdut.akustik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galvotor.dangdut.akustik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galvotor.dangdut.akustik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galvotor.dangdut.akustik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvotor.dangdut.akustik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvotor.dangdut.akustik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvotor.dangdut.akustik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
	 * before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance within the process; set only by the loaded
	 * and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so callers outside the running service get an
	 * answer.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion counts as loading too.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1583424343_cf1ff05e2d_PlaylistManager() {
		super("Audioplayer_1583424343_cf1ff05e2d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is flagged only when status is not SAVING, because during a save playlistFile
	 * holds the writer's loader and the write is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, which checks age only when
	 * maxAgeMillis is above 0.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTIONS_PREFIX + "action.LOAD", null, context,
				Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();

		if ((ACTIONS_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// With a null filename the error broadcast carries no filename extra, since
			// broadcastError skips null values.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is tested before the null check because a cancelled load also
				// returns null and would otherwise be reported as not loaded.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// The status extra gives the reason set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					broadcastPlaylistLoaded(filename, playlist);
				}
			}
		} else if ((ACTIONS_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded or expanded yet, currentPlaylist is null and
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ((ACTIONS_PREFIX + "action.CANCEL").equals(action)) {
			// Do nothing; see onStartCommand().
		} else if ((ACTIONS_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist orig = currentPlaylist;

			String origPlaylistId = null;
			if (orig != null) {
				origPlaylistId = orig.id;
			} else {
				// Expansion builds on the current playlist, so without one there is nothing to
				// expand and the error carries no ids.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Four string-array resource IDs supply the parallel file, title, description and type
			// entries; 0 is used when an extra is absent.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set the save runs and
			// savePlaylist turns it into ERROR_SAVING; an empty filename disables saving.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig.id);
				return;
			} else if (orig != null) {
				Resources res = getResources();
				if (res == null) {
					// Do nothing
				} else {
					// The expander takes the original id and title, and the lines below copy the
					// remaining metadata so the expanded playlist keeps it.
					expander = new Playlist.PlaylistExpander(orig.id, orig.title);
					if (expander == null) {
						// Do nothing
					} else {
						String[] fileEntries = res.getStringArray(fileResId);
						String[] titleEntries = res.getStringArray(titlesResId);
						String[] descEntries = res.getStringArray(descriptionsResId);
						String[] typeEntries = res.getStringArray(typesResId);

						expander.description = orig.description;
						expander.artworkUrl = orig.artworkUrl;
						expander.author = orig.author;
						expander.genre = orig.genre;
						playlist = expander.addEntries(fileEntries, titleEntries, descEntries, typeEntries).build();
					}
				}
			}

			// Checked before the null test so a cancelled build is reported as CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; broadcastPlaylistExpanded then replaces
				// currentPlaylist with the expanded one.
				AudioService.notifyPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
	
				// The save follows EXPANDED, so status moves on to SAVING and then SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL sets the flags at once even
	 * while the worker is busy; the intent is still queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (ACTIONS_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, which leads to onDestroy cancelling whatever the loader
			// and expander still hold.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file opens and is fresh; every other path returns null
	 * and sets the reason in status. A cancelled open sets no code, leaving status at LOADING for
	 * the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus resultCode = null;
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			// Do nothing.
		} else {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A failed open is a load error; a cancelled one is reported by the caller.
					if (playlistFile.hasFailed()) {
						resultCode = PlaylistStatus.ERROR_LOADING;
					}
				} else if (maxAgeMillis > 0L && (now - playlistFile.timestamp < 0L ||
						now - playlistFile.timestamp > maxAgeMillis)) {
					resultCode = PlaylistStatus.STALE;
				} else {
					playlist = playlistFile.read(this);
					// FRESH is recorded before AudioService is notified of the new playlist.
					setStatus(PlaylistStatus.FRESH);

					AudioService.notifyPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				resultCode = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				resultCode = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
		}

		if (resultCode != null) {
			setStatus(resultCode);
		}
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new loader kept in playlistFile, where onDestroy can see it but
	 * leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus resultCode;
		boolean success = false;

		// A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			resultCode = PlaylistStatus.ERROR_SAVING;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.write(this, filename);
					resultCode = PlaylistStatus.SAVED;
					success = true;
				} catch (IOException e) {
					resultCode = PlaylistStatus.ERROR_SAVING;
					e.printStackTrace();
				}
			}
		}

		// Every path reaching here has set resultCode, and status is updated before either
		// broadcast so the error carries the right name.
		setStatus(resultCode);
		if (success) {
			broadcastPlaylistSaved(filename);
		} else {
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory field serves this instance's broadcasts; the stored copy serves readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus statusCode) {
		status = statusCode;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.
					getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is on disk before setStatus returns and the
		// next step begins.
		editor.commit();
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending so receivers that call getCurrentPlaylist see
		// the newly loaded one.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIONS_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell a cancellation from a loading, saving or
		// expanding error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
