/*
 * Starts the launcher screen under Robolectric and prints each row of its track list, numbered
 * from one.
 */
package com.galvotor.dangdut.akustik;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the launcher activity under Robolectric, its host here, with the
 * services that it starts and binds run as Android would; prints the tracks that its screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		RecyclerView list = new Host().launch().findViewById(R.id.track_list);
		// getChildCount counts only the row views the RecyclerView has laid out, so only tracks
		// placed on screen are printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
