/*
 * Checks whether a track location can be reached, on a new thread for each call. The URL it ended
 * at, or an error code, goes to the callback on the main thread.
 */
package com.galvotor.dangdut.akustik;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a track's location off the main thread, following redirects, and reports the final URL on
 * the main thread. An empty or malformed location is error -1, a network failure or an HTTP error
 * status -3.
 */
public class AudioUrlResolver {

	public interface Callback {
		void onResolved(AudioUrlResult result);

		void onError(String message, int code);
	}

	private final Callback callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AudioUrlResolver(Callback callback) {
		this.callback = callback;
	}

	public void resolve(final String location) {
		new Thread(() -> {
			URLConnection connection = null;
			try {
				connection = new URL(location).openConnection();
				connection.connect();
				// Only HTTP connections get a status check; a non-HTTP URL resolves to itself once
				// it connects.
				if (connection instanceof HttpURLConnection) {
					HttpURLConnection http = (HttpURLConnection) connection;
					int code = http.getResponseCode();
					if (code >= 400) {
						throw new IOException("HTTP " + code + " " + http.getResponseMessage());
					}
				}
				// After connecting, getURL returns the address reached after redirects, which is
				// why the result can differ from the location.
				AudioUrlResult result = new AudioUrlResult(connection.getURL().toString());
				mainHandler.post(() -> callback.onResolved(result));
			} catch (MalformedURLException e) {
				mainHandler.post(() -> callback.onError(e.toString(), -1));
			} catch (IOException e) {
				mainHandler.post(() -> callback.onError(e.toString(), -3));
			} finally {
				// The connection is disconnected in every outcome, after the callback has been
				// posted.
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		}, "AudioUrlResolver").start();
	}
}
