/*
 * Plays one audio URI at a time. Each start intent with data replaces the current MediaPlayer with
 * a new one that starts itself once asynchronous preparation finishes.
 */
package com.galvotor.dangdut.akustik;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player: plays the URI that its start intent carries as data.
 */
public class AudioService extends Service {

	/**
	 * The player's current playlist, as the playlist managers last loaded or expanded it.
	 */
	private static volatile Playlist currentPlaylist;

	private MediaPlayer player;

	static void notifyPlaylistLoaded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static void notifyPlaylistExpanded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Uri uri = intent != null ? intent.getData() : null;
		if (uri != null) {
			// Releasing first means a new request stops the track already playing instead of
			// playing alongside it.
			releasePlayer();
			player = new MediaPlayer();
			try {
				player.setDataSource(this, uri);
				player.setOnPreparedListener(MediaPlayer::start);
				player.prepareAsync();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				// On a bad source the half-built player is released, and the service keeps running
				// without one.
				releasePlayer();
			}
		}
		// Not sticky, so the system does not restart the service with a null intent after killing
		// its process.
		return START_NOT_STICKY;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
