package com.galvotor.dangdut.akustik;

import android.widget.Toast;

final class Audioplayer_1583424816_b6380edddd$19 implements Runnable {
	final Audioplayer_1583424816_b6380edddd outer$0;

	Audioplayer_1583424816_b6380edddd$19(
			Audioplayer_1583424816_b6380edddd activity) {
		outer$0 = activity;
	}

	/**
	 * The failure path only closes dialog 3 and shows a toast. The song fields are left as they
	 * were.
	 */
	@Override
	public final void run() {
		this.outer$0.removeDialog(3);
		Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
