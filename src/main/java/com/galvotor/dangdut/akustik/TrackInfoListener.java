/*
 * A callback through which a single TrackInfo value is delivered.
 */
package com.galvotor.dangdut.akustik;

public interface TrackInfoListener {

	void onTrackInfoReceived(TrackInfo trackInfo);
}
