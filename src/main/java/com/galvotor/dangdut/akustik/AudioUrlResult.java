/*
 * Holds the final URL that AudioUrlResolver reports after following redirects.
 */
package com.galvotor.dangdut.akustik;

/**
 * The URL that a track's location resolves to once redirects are followed.
 */
public class AudioUrlResult {

	public final String url;

	public AudioUrlResult(String url) {
		this.url = url;
	}
}
