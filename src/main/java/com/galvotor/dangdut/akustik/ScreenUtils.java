/*
 * Reads the screen's size class and its width from the context's current configuration and display
 * metrics.
 */
package com.galvotor.dangdut.akustik;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

	/**
	 * True for a screen of size large or more.
	 */
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout. The size constants are ordered, so
		// both large and xlarge pass the check.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
