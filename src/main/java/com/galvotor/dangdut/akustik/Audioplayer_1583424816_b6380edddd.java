/*
 * Shows the app's playlist as a one-column list and plays or describes its tracks. onCreate
 * listens for playlist manager broadcasts, asks the manager to load the saved playlist, and binds
 * the audio cache. If loading fails, the playlist is rebuilt from resource arrays and saved; any
 * loaded or expanded playlist is shown. A tap resolves the track's location on a background
 * thread, then starts AudioService with the cached file or the resolved URL. A long press shows a
 * progress dialog and reads tags from the cached file off the main thread. It then fills the
 * shared song info view and shows it as dialog 2.
 */
package com.galvotor.dangdut.akustik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays one on a tap and shows its info on
 * a long press.
 */
public class Audioplayer_1583424816_b6380edddd extends Activity {

	/**
	 * These are private file names, passed to the playlist manager and to the cache's switchFile.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final String AUDIO_CACHE_FILE = "audio_cache";
	private static final String PLAYLIST_ID = "dangdut_akustik";
	private static final String EXTRA_PREFIX = "com.galvotor.dangdut.akustik.PlaylistManager.extra.";

	/**
	 * Holds the message of the last failed resolve that had code -1 or -3.
	 */
	String audioUrlError;
	/**
	 * The song fields hold what displaySongInfo puts into the info view. The callbacks set them on
	 * the main thread before showing dialog 2.
	 */
	String songTitle;
	String songArtist;
	String songAlbum;
	String songGenre;
	String songComment;
	String songLocation;
	/**
	 * True from just before dialog 2 is shown until it is dismissed.
	 */
	boolean infoDialogShown;

	/**
	 * Null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	private AudioCache audioCache;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
	private final CacheConnection cacheConnection = new CacheConnection();
	/**
	 * Inflated once and reused, so text and checkbox state set before dialog 2 exists land in the
	 * view that the dialog shows.
	 */
	private View infoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		trackList.setAdapter(adapter);

		String prefix = Audioplayer_1583424816_b6380edddd_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the result broadcast cannot arrive before the
		// receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audioplayer_1583424816_b6380edddd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		// BIND_AUTO_CREATE creates the cache service if needed. onDestroy matches this by
		// unbinding and unregistering.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Makes the app's playlist current and has the playlist manager fill it from the shipped
	 * arrays, then save it.
	 */
	private void expandPlaylist() {
		Audioplayer_1583424816_b6380edddd_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1583424816_b6380edddd_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audioplayer_1583424816_b6380edddd_PlaylistManager.class);
		// The four arrays are passed by resource id for the manager to read. SAVE_AFTER_EXPANDING
		// writes the result to PLAYLIST_FILE, so the next onCreate load finds it and skips
		// expanding.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks() {
		Playlist playlist = Audioplayer_1583424816_b6380edddd_PlaylistManager.getCurrentPlaylist();
		// The list is rebuilt from the current playlist every time, and it shows empty when there
		// is no playlist.
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isCached(String location) {
		// Before the cache connects, every track counts as not cached.
		return audioCache != null && audioCache.isCached(location);
	}

	/**
	 * Plays the cached file when the cache holds the track, else the resolved URL.
	 */
	void handleAudioUrlChanged(AudioItem item, AudioUrlResult result) {
		// The check happens only after a resolve, so a tap always resolves the location first,
		// even when a cached file ends up being played.
		Uri uri = isCached(item.location)
				? Uri.fromFile(new File(audioCache.getFilePath(item.location)))
				: Uri.parse(result.url);
		startService(new Intent(this, AudioService.class).setData(uri));
	}

	/**
	 * Reads a cached track's tags off the main thread; the song info dialog follows on the main
	 * thread.
	 */
	private boolean showTrackInfo(AudioItem item) {
		// Dialog 3 is the progress dialog, and every outcome below removes it on the main thread.
		showDialog(3);
		// The path is taken on the main thread, where audioCache can change, and the worker uses
		// only the captured string.
		final String path = isCached(item.location) ? audioCache.getFilePath(item.location) : null;
		new Thread(() -> {
			if (path == null) {
				// An uncached track has no file to read, so only the item's own fields are shown.
				runOnUiThread(new NoTrackInfoRunnable(this, item));
				return;
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				TrackInfo trackInfo = new TrackInfo(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfoReceived(trackInfo));
			} catch (RuntimeException e) {
				// setDataSource and extractMetadata report failures as runtime exceptions, which
				// end in the error toast.
				runOnUiThread(new TrackInfoErrorRunnable(this));
			} finally {
				try {
					// Any IOException from release is ignored, because the outcome has already
					// been posted.
					retriever.release();
				} catch (IOException e) {
				}
			}
		}, "TrackInfo").start();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	private View getInfoView() {
		if (infoView == null) {
			infoView = LayoutInflater.from(this).inflate(R.layout.song_info, null);
			// Toggling keeps the track offline or deletes its file.
			infoView.findViewById(R.id.keep_offline).setOnClickListener(view -> {
				// A toggle before the cache connects does nothing, and the file stays as it was.
				if (audioCache == null) {
					return;
				}
				if (((CheckBox) view).isChecked()) {
					audioCache.download(songLocation);
				} else {
					audioCache.deleteCachedFile(songLocation);
				}
			});
		}
		return infoView;
	}

	private void setInfoText(int viewId, String text) {
		((TextView) getInfoView().findViewById(viewId)).setText(text);
	}

	void displaySongInfo() {
		setInfoText(R.id.song_title, songTitle);
		setInfoText(R.id.song_artist, songArtist);
		setInfoText(R.id.song_album, songAlbum);
		setInfoText(R.id.song_genre, songGenre);
		setInfoText(R.id.song_comment, songComment);
		setInfoText(R.id.song_location, songLocation);
	}

	void clearAudioDetails() {
		// Every field and the view are blanked, so a dialog for one track never shows another
		// track's details.
		songTitle = "";
		songArtist = "";
		songAlbum = "";
		songGenre = "";
		songComment = "";
		songLocation = "";
		displaySongInfo();
	}

	/**
	 * Reflects whether songLocation is cached at this moment, and reads false while the cache is
	 * not bound.
	 */
	void configCheckBoxes() {
		((CheckBox) getInfoView().findViewById(R.id.keep_offline)).setChecked(isCached(songLocation));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the indeterminate progress dialog and id 2 the song info dialog. The Activity
		// keeps a created dialog and reuses it on the next showDialog until removeDialog discards
		// it.
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.reading_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this)
					.setView(getInfoView())
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Dismissing dialog 2 in any way clears infoDialogShown.
			dialog.setOnDismissListener(d -> infoDialogShown = false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	final class PlaylistReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String notLoaded = Audioplayer_1583424816_b6380edddd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
			// A PLAYLIST_NOT_LOADED broadcast makes the screen build the playlist from resources.
			// LOADED and EXPANDED both only refresh the list.
			if (notLoaded.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks();
			}
		}
	}

	final class CacheConnection implements ServiceConnection {

		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = ((ServiceBinder<AudioCache>) binder).getService();
			// Switching on every connect points the cache at this screen's file before any query.
			audioCache.switchFile(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes isCached and the offline toggle fall back to their
			// not-connected behaviour.
			audioCache = null;
		}
	}

	static final class TrackHolder extends RecyclerView.ViewHolder {

		TrackHolder(View itemView) {
			super(itemView);
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Listeners are set on every bind, so a recycled row acts on the item now at its
			// position. Each tap starts a new resolver thread.
			holder.itemView.setOnClickListener(view ->
					new AudioUrlResolver(new AudioUrlCallback(
							Audioplayer_1583424816_b6380edddd.this, item)).resolve(item.location));
			holder.itemView.setOnLongClickListener(view -> showTrackInfo(item));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	static final class AudioUrlCallback implements AudioUrlResolver.Callback {

		final AudioItem item;
		final Audioplayer_1583424816_b6380edddd activity;

		AudioUrlCallback(
				Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Hands the resolved URL back to the activity for the item this callback was created with.
		 */
		@Override
		public final void onResolved(AudioUrlResult result) {
			this.activity.handleAudioUrlChanged(this.item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message in audioUrlError. Any other code is ignored.
			if ((code != -3)
					&& (code != -1)) {
				return;
			}
			activity.audioUrlError = message;
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {

		final AudioItem item;
		final Audioplayer_1583424816_b6380edddd activity;

		TrackInfoCallback(
				Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Dismisses dialog 3 and resets the details before filling them. Missing track info leaves
		 * artist, album and genre empty, and the comment is always cleared.
		 */
		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			// Clearing first means any field not set below stays empty instead of showing the
			// previous track's value.
			this.activity.clearAudioDetails();

			this.activity.songTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.songArtist = trackInfo.artist;
				this.activity.songAlbum = trackInfo.album;
				this.activity.songGenre = trackInfo.genre;
			} else {
				this.activity.songArtist = "";
				this.activity.songAlbum = "";
				this.activity.songGenre = "";
			}
			this.activity.songComment = "";
			this.activity.songLocation = this.item.location;

			this.activity.displaySongInfo();

			// Set before showDialog(2) so the activity already knows the info dialog is up when it is
			// created.
			this.activity.infoDialogShown = true;

			// Runs after songLocation is set, so the checkbox reflects this track.
			this.activity.configCheckBoxes();
			this.activity.showDialog(2);
		}
	}

	static final class NoTrackInfoRunnable implements Runnable {

		final AudioItem item;
		final Audioplayer_1583424816_b6380edddd activity;

		NoTrackInfoRunnable(
				Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Runs when no track info is available. Only the title and location come from the item, and
		 * every other field is left blank.
		 */
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.clearAudioDetails();
			this.activity.configCheckBoxes();

			this.activity.songTitle = this.item.title;
			this.activity.songArtist = "";
			this.activity.songAlbum = "";
			this.activity.songGenre = "";
			this.activity.songComment = "";
			this.activity.songLocation = this.item.location;

			this.activity.displaySongInfo();

			this.activity.infoDialogShown = true;
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audioplayer_1583424816_b6380edddd activity;

		TrackInfoErrorRunnable(
				Audioplayer_1583424816_b6380edddd activity) {
			this.activity = activity;
		}

		/**
		 * The failure path only closes dialog 3 and shows a toast. The song fields are left as they
		 * were.
		 */
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
