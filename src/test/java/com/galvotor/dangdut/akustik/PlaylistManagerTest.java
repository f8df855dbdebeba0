/*
 * Drives the two playlist manager services under Robolectric by starting them with action intents
 * and recording each local broadcast they send as its action name plus an optional status. Each
 * test registers a receiver with listen, starts the service through send, and checks the latest
 * recorded entry. The broadcasts list is shared across a test and never cleared, so each send
 * waits for a running total rather than a count for that call alone. Tests set and read each
 * manager's static current playlist directly, and check written files in the app's private file
 * storage.
 */
package com.galvotor.dangdut.akustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.galvotor.dangdut.akustik.PlaylistManager.extra.";
	/**
	 * The first manager's class and action prefix are the defaults; the second manager is passed
	 * explicitly where a test covers both.
	 */
	private static final Class<?> MANAGER = Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.class;
	private static final String PREFIX = Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.getActionPrefix();
	private final Host host = new Host();
	/**
	 * Every broadcast received during one test, in arrival order, such as "PLAYLIST_SAVED" or
	 * "ERROR ERROR_SAVING".
	 */
	private final List<String> broadcasts = new ArrayList<>();

	/**
	 * Registers one receiver for the five result actions under the given prefix, so broadcasts
	 * from a manager with a different prefix are not recorded here.
	 */
	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Adding 10 skips "broadcast.", so prefix + "broadcast.PLAYLIST_NOT_LOADED" with
				// status STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
				broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/**
	 * Builds the request as an explicit intent to the manager class, with an action of prefix +
	 * "action." + action and the file name as an extra.
	 */
	private Intent intent(String prefix, Class<?> manager, String action, String filename) {
		return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Runs the started manager until it has broadcast count results in all, and returns the last. */
	private String send(Intent intent, int count) throws Exception {
		host.app.startService(intent);
		host.runUntil(() -> broadcasts.size() >= count);
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * The getter and setter let the same expand, save and load flow run against either manager's
	 * static current playlist.
	 */
	private void expandThenLoad(String prefix, Class<?> manager, Supplier<Playlist> current, Consumer<Playlist> setCurrent) throws Exception {
		listen(prefix);
		Playlist playlist = new Playlist("akustik", "Akustik");
		playlist.author = "Galvotor";
		setCurrent.accept(playlist);
		// With SAVE_AFTER_EXPANDING set, one EXPAND request yields two broadcasts, so send waits
		// for a total of 2.
		send(intent(prefix, manager, "EXPAND", "list").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertTracks(current.get());
		// The player is told of the expanded playlist too.
		assertTracks(ReflectionHelpers.getStaticField(AudioService.class, "currentPlaylist"));
		assertTrue(host.app.getFileStreamPath("list").exists());

		// Clearing the current playlist first means the checks that follow can only pass if LOAD
		// rebuilt it from the saved file.
		setCurrent.accept(null);
		// The third broadcast overall is the load result, and the author check below shows that
		// fields set before expanding survive the file round trip.
		assertEquals("PLAYLIST_LOADED", send(intent(prefix, manager, "LOAD", "list"), 3));
		assertTracks(current.get());
		assertEquals("Galvotor", current.get().author);
	}

	private void assertTracks(Playlist playlist) {
		Resources res = host.app.getResources();
		String[] titles = res.getStringArray(R.array.track_titles);
		assertEquals("akustik", playlist.id);
		assertEquals(titles.length, playlist.tracks.size());
		for (int i = 0; i < titles.length; i++) {
			AudioItem track = playlist.tracks.get(i);
			assertEquals(res.getStringArray(R.array.track_files)[i], track.location);
			assertEquals(titles[i], track.title);
			assertEquals(res.getStringArray(R.array.track_descriptions)[i], track.description);
			assertEquals(res.getStringArray(R.array.track_types)[i], track.type);
		}
	}

	@Test
	public void firstManagerExpandsSavesAndLoadsBack() throws Exception {
		expandThenLoad(PREFIX, MANAGER, Audioplayer_1583424343_cf1ff05e2d_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1583424343_cf1ff05e2d_PlaylistManager::setCurrentPlaylist);
		// After the full expand, save and load cycle, the stored status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void secondManagerExpandsSavesAndLoadsBack() throws Exception {
		expandThenLoad(Audioplayer_1583424816_b6380edddd_PlaylistManager.getActionPrefix(), Audioplayer_1583424816_b6380edddd_PlaylistManager.class,
				Audioplayer_1583424816_b6380edddd_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1583424816_b6380edddd_PlaylistManager::setCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1583424816_b6380edddd_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void saveWritesCurrentPlaylistOrReportsError() throws Exception {
		listen(PREFIX);
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, SAVE reports an error with status ERROR_SAVING and writes no
		// file.
		assertEquals("ERROR ERROR_SAVING", send(intent(PREFIX, MANAGER, "SAVE", "saved"), 1));
		assertFalse(host.app.getFileStreamPath("saved").exists());

		Playlist playlist = new Playlist("saved", "Saved");
		playlist.tracks.add(new AudioItem("http://host/a.mp3", "A", "", "audio/mpeg"));
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals("PLAYLIST_SAVED", send(intent(PREFIX, MANAGER, "SAVE", "saved"), 2));
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.setCurrentPlaylist(null);
		// loadIntent builds a request that the manager handles as a LOAD of the named file.
		assertEquals("PLAYLIST_LOADED", send(Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.loadIntent(host.app, "saved"), 3));
		assertEquals("http://host/a.mp3", Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.getCurrentPlaylist().tracks.get(0).location);
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception {
		listen(PREFIX);
		// The CANCEL request has no filename, and no broadcast is awaited for it; its effect only
		// shows in the next request.
		host.app.startService(intent(PREFIX, MANAGER, "CANCEL", null));
		// The LOAD after a cancel fails with CANCELLED_LOADING, and this is the first broadcast of
		// the test.
		assertEquals("ERROR CANCELLED_LOADING", send(intent(PREFIX, MANAGER, "LOAD", "list"), 1));
	}

	@Test
	public void oldFileIsStaleAndMissingOneNotFound() throws Exception {
		listen(PREFIX);
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
		send(intent(PREFIX, MANAGER, "SAVE", "old"), 1);
		// The file starts with the time when it was written.
		try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath("old"), "rw")) {
			// Overwriting the leading long with a time 25 hours in the past makes the next load
			// report STALE instead of loading.
			file.writeLong(System.currentTimeMillis() - Duration.ofHours(25).toMillis());
		}
		assertEquals("PLAYLIST_NOT_LOADED STALE", send(intent(PREFIX, MANAGER, "LOAD", "old"), 2));
		// A file that was never written gives NOT_FOUND, not ERROR_LOADING.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(intent(PREFIX, MANAGER, "LOAD", "missing"), 3));
	}

	@Test
	public void unreadableFileIsLoadErrorInBothManagers() throws Exception {
		// The file holds a few text bytes instead of a saved playlist, so reading it fails in both
		// managers.
		Files.write(host.app.getFileStreamPath("garbled").toPath(), "garbled".getBytes());
		listen(PREFIX);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(intent(PREFIX, MANAGER, "LOAD", "garbled"), 1));
		// After a failed load the manager no longer reports itself as loading.
		assertFalse(Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.isLoading(host.app));
		String prefix = Audioplayer_1583424816_b6380edddd_PlaylistManager.getActionPrefix();
		// A second receiver is needed because this manager broadcasts under its own prefix; the
		// running total becomes 2.
		listen(prefix);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING",
				send(intent(prefix, Audioplayer_1583424816_b6380edddd_PlaylistManager.class, "LOAD", "garbled"), 2));
		assertFalse(Audioplayer_1583424816_b6380edddd_PlaylistManager.isLoading(host.app));
	}

	@Test
	public void expandWithoutCurrentPlaylistIsError() throws Exception {
		listen(PREFIX);
		Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR ERROR_EXPANDING", send(intent(PREFIX, MANAGER, "EXPAND", "list"), 1));
	}

	@Test
	public void statusReadersTellWhatTheManagerDoes() {
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.readStatus(host.app));
		// Each row holds the stored status, then the expected isLoading, isExpanding and
		// isSavingOrExpanding; EXPANDING counts as loading as well.
		String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false false true", "FRESH false false false"};
		for (String row : expected) {
			String status = row.split(" ")[0];
			// commit writes synchronously, so the status readers below see the value just stored.
			host.app.getSharedPreferences("com.galvotor.dangdut.akustik.Audioplayer_1583424343_cf1ff05e2d.PlaylistManager", 0)
					.edit().putString("STATUS", status).commit();
			assertEquals(row, status + " " + Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.isLoading(host.app)
					+ " " + Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.isExpanding(host.app)
					+ " " + Audioplayer_1583424343_cf1ff05e2d_PlaylistManager.isSavingOrExpanding(host.app));
		}
	}
}
