/*
 * Drives the launcher activity through Host. Each test writes a playlist with PlaylistLoader under
 * the activity's file name and launches the screen with the cache service bound. It then taps and
 * long-presses rows against served audio, redirects and error answers. The media player and tag
 * reading are Robolectric shadows fed fake data, so no audio is ever decoded. The last test checks
 * ColumnGridLayoutManager on its own on an extra-large screen.
 */
package com.galvotor.dangdut.akustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	private final Host host = new Host();
	private Audioplayer_1583424816_b6380edddd activity;
	private RecyclerView list;

	@After
	public void close() {
		host.close();
	}

	/** Saves a playlist of these locations, titled Track 0, Track 1 and so on, then starts the screen on it. */
	private void start(String... locations) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		for (String location : locations) {
			playlist.tracks.add(new AudioItem(location, "Track " + playlist.tracks.size(), "", "audio/mpeg"));
		}
		// Written before launch, so the screen loads this playlist instead of expanding its
		// shipped one.
		new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer_1583424816_b6380edddd.PLAYLIST_FILE);
		activity = host.launch();
		list = activity.findViewById(R.id.track_list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row is a TextView that shows the track's title alone.
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private Dialog longPress(int position) throws Exception {
		// Reset before the press, so the wait sees the dialog from this press and not an earlier
		// one.
		activity.infoDialogShown = false;
		list.getChildAt(position).performLongClick();
		host.runUntil(() -> activity.infoDialogShown);
		// The latest dialog is the one this press opened.
		return ShadowDialog.getLatestDialog();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsSavesAndListsShippedPlaylistThenLaterStartLoadsIt() throws Exception {
		// There is no saved file yet, so the screen builds its list from the shipped track titles.
		activity = host.launch();
		list = activity.findViewById(R.id.track_list);
		List<String> shipped = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
		assertEquals(shipped, titles());
		// Saving follows the listing. The stored status reaches SAVED once the file has been
		// written.
		host.runUntil(() -> Audioplayer_1583424816_b6380edddd_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
		assertTrue(host.app.getFileStreamPath(Audioplayer_1583424816_b6380edddd.PLAYLIST_FILE).exists());

		// Clearing the current playlist makes the second launch read the saved file, and the
		// status then reads FRESH.
		Audioplayer_1583424816_b6380edddd_PlaylistManager.setCurrentPlaylist(null);
		activity = host.launch();
		list = activity.findViewById(R.id.track_list);
		assertEquals(shipped, titles());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1583424816_b6380edddd_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void tapFollowsRedirectAndStartsAudioServiceOnFinalUrl() throws Exception {
		String song = host.serve("/song.mp3", 200, "audio/mpeg", AUDIO, null);
		// Tells the player shadow that the final URL holds 1000 ms of media with no preparation
		// delay, so preparing it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The row's location answers 302, with a Location header pointing to song.
		start(host.serve("/redirect", 302, song, new byte[0], null));
		list.getChildAt(0).performClick();
		// The audio service must be started with the redirect's target as its data, not with the
		// redirect URL.
		host.runUntil(() -> host.started.stream().anyMatch(intent -> song.equals(intent.getDataString())));
		Intent play = host.started.get(host.started.size() - 1);
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
	}

	@Test
	public void failingLocationStoresAudioUrlError() throws Exception {
		// nowhere is not a URL at all, and the second location answers 404. Neither should reach
		// playback.
		start("nowhere", host.serve("/gone", 404, "text/plain", "gone".getBytes(), null));
		list.getChildAt(0).performClick();
		host.runUntil(() -> activity.audioUrlError != null);
		assertTrue(activity.audioUrlError, activity.audioUrlError.contains("nowhere"));
		// Cleared so that the next wait sees only the second row's error.
		activity.audioUrlError = null;
		list.getChildAt(1).performClick();
		host.runUntil(() -> activity.audioUrlError != null);
		assertTrue(activity.audioUrlError, activity.audioUrlError.contains("404"));
		// No intent with data was started, so neither tap reached the audio service.
		assertFalse(host.started.stream().anyMatch(intent -> intent.getData() != null));
	}

	@Test
	public void longPressShowsTagsOfCachedTrackAndTitleAloneOfOther() throws Exception {
		String cached = host.serve("/tagged.mp3", 200, "audio/mpeg", AUDIO, null);
		String other = host.serve("/other.mp3", 200, "audio/mpeg", AUDIO, null);
		start(cached, other);
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.download(cached);
		// Only the first track is cached. The second stays remote.
		host.runUntil(() -> cache.isCached(cached));
		String path = cache.getFilePath(cached);
		// Tags are attached to the cached file's path, which is where the screen reads them.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");

		Dialog dialog = longPress(0);
		assertTrue(dialog.isShowing());
		assertEquals("Track 0 Artist Album Dangdut " + cached, text(dialog, R.id.song_title) + " " + text(dialog, R.id.song_artist)
				+ " " + text(dialog, R.id.song_album) + " " + text(dialog, R.id.song_genre) + " " + text(dialog, R.id.song_location));
		assertTrue(((CheckBox) dialog.findViewById(R.id.keep_offline)).isChecked());

		dialog = longPress(1);
		// The uncached row shows its title and an empty artist, and the empty text produces the
		// two spaces.
		assertEquals("Track 1  " + other, text(dialog, R.id.song_title) + " " + text(dialog, R.id.song_artist) + " " + text(dialog, R.id.song_location));
		assertFalse(((CheckBox) dialog.findViewById(R.id.keep_offline)).isChecked());
	}

	@Test
	public void checkBoxDownloadsTrack() throws Exception {
		String url = host.serve("/keep.mp3", 200, "audio/mpeg", AUDIO, null);
		start(url);
		CheckBox keepOffline = longPress(0).findViewById(R.id.keep_offline);
		// Unchecked because the track is not cached. Clicking it starts a download.
		assertFalse(keepOffline.isChecked());
		keepOffline.performClick();
		AudioCacheService cache = host.service(AudioCacheService.class);
		host.runUntil(() -> cache.isCached(url));
		assertTrue(new File(cache.getFilePath(url)).exists());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void spanCountOnLargeScreenMatchesScreenColumns() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(screen);
		// The manager starts with 2 columns. The assertions show the count is worked out again
		// from the width at layout.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(screen, 2);
		view.setLayoutManager(manager);
		// A view one and a half screens wide fits three columns of half a screen.
		screen.setContentView(view, new ViewGroup.LayoutParams(ScreenUtils.getScreenWidth(screen) * 3 / 2, 100));
		// Idling runs the layout pass in which the span count is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
		// Attached again, it keeps that count.
		ViewGroup content = (ViewGroup) view.getParent();
		content.removeView(view);
		content.addView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
	}
}
