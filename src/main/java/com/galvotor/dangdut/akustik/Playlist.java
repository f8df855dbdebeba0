/*
 * Holds a playlist's details and its ordered tracks, plus two jobs that produce one.
 * PlaylistLoader stores a playlist as a timestamp, six strings and a counted list of four-string
 * tracks, and reads it back in exactly that order. PlaylistExpander collects tracks from parallel
 * arrays and builds a fresh Playlist when asked. Both jobs share a volatile state that moves from
 * pending through running to an end state. A cancel request is checked only at fixed points. Null
 * strings are written as empty strings, so a reloaded playlist has empty details where the saved
 * one had nulls.
 */
package com.galvotor.dangdut.akustik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app-private file, and
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {

	public final String id;
	public String title;
	public String description;
	public String artworkUrl;
	public String author;
	public String genre;
	/**
	 * Kept in order. The loader writes the list's size before the tracks and reads exactly that
	 * many back.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

	/**
	 * Pending until its work starts, running while it works, then finished, failed or cancelled.
	 */
	private abstract static class Job {
		/**
		 * Volatile so that a state set on one thread is seen by whoever polls it. The expander
		 * also takes its own lock around its state changes.
		 */
		volatile State state = State.PENDING;

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Writes null as an empty string, because writeUTF throws on null. Reading it back gives the
	 * empty string, not null.
	 */
	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeUTF(value != null ? value : "");
	}

	/**
	 * PlaylistLoader() reads a playlist file, PlaylistLoader(Playlist) writes one. The file starts
	 * with the time when it was written.
	 */
	public static class PlaylistLoader extends Job {

		public enum CancelMode { NONE, CANCEL }

		/**
		 * CANCEL stops a running open, which then counts as cancelled.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * Set by write to the current time and by open to the stored value, in milliseconds since
		 * the epoch.
		 */
		public long timestamp;
		/**
		 * The playlist to write, or the one read after an open that finished. It stays null on a
		 * fresh loader whose open fails or is cancelled.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing; a file that can't be read leaves
		 * the loader failed.
		 */
		public void open(Context context, String filename) throws IOException {
			// A cancel requested before open opens no file and ends the job as cancelled.
			if (cancelMode == CancelMode.CANCEL) {
				state = State.CANCELLED;
				return;
			}
			// The file is opened before the state turns running, so a missing file throws while
			// the loader is still pending rather than failed.
			InputStream file = context.openFileInput(filename);
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(file))) {
				// Fields are read in the same order write stores them: timestamp, id, title,
				// description, artwork URL, author, genre, track count, then four strings per
				// track. Any change must be made on both sides.
				timestamp = in.readLong();
				Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.description = in.readUTF();
				read.artworkUrl = in.readUTF();
				read.author = in.readUTF();
				read.genre = in.readUTF();
				// A count of zero or less reads no tracks. Cancel is checked before each track, so
				// a cancel partway through drops the partial result and leaves playlist as it was.
				for (int count = in.readInt(); count > 0; count--) {
					if (cancelMode == CancelMode.CANCEL) {
						state = State.CANCELLED;
						return;
					}
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Published only after the whole file has been read, so read never returns a
				// half-filled playlist.
				playlist = read;
				state = State.FINISHED;
			} catch (IOException e) {
				// A truncated or malformed file, including an early end of file, ends here, and
				// the earlier playlist stays in place.
				state = State.FAILED;
			}
		}

		/**
		 * Returns whatever open published or the constructor received. The context is not used.
		 */
		public Playlist read(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// Taken when writing starts, and stored both in the file and in this field.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.artworkUrl);
				writeString(out, playlist.author);
				writeString(out, playlist.genre);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					writeString(out, track.location);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.type);
				}
			} finally {
				// The state ends finished whether or not writing threw, and any exception still
				// reaches the caller.
				state = State.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist with the given details from string arrays of track entries.
	 */
	public static class PlaylistExpander extends Job {

		public final String id;
		public String title;
		public String description;
		public String artworkUrl;
		public String author;
		public String genre;
		private final List<AudioItem> entries = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each entry of the four arrays, in order, as far as all four reach.
		 */
		public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only a pending expander becomes running. A cancelled or finished one keeps its
			// state, and the loop below then adds nothing.
			synchronized (this) {
				if (state == State.PENDING) {
					state = State.RUNNING;
				}
			}
			// Stops at the shortest array: arrays of lengths 3, 3, 2 and 3 give two tracks.
			int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
			// The state is checked again before each entry, so a cancel from another thread stops
			// the adding between tracks.
			for (int i = 0; i < count && state == State.RUNNING; i++) {
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			// Checking and setting under the lock means a concurrent cancel either comes first and
			// this returns null, or comes after, finds the job finished and does nothing.
			synchronized (this) {
				if (state == State.CANCELLED) {
					return null;
				}
				state = State.FINISHED;
			}
			// Each call builds a new playlist from the details as they are at that moment and the
			// tracks collected so far.
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.genre = genre;
			playlist.tracks.addAll(entries);
			return playlist;
		}

		/**
		 * Only a pending or running job can be cancelled. A finished job stays finished.
		 */
		public synchronized void cancel() {
			if (state == State.PENDING || state == State.RUNNING) {
				state = State.CANCELLED;
			}
		}
	}
}
