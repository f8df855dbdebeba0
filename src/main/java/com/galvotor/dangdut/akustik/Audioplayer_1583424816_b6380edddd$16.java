package com.galvotor.dangdut.akustik;

final class Audioplayer_1583424816_b6380edddd$16 implements AudioUrlResolver.Callback {

	final AudioItem val$item;
	final Audioplayer_1583424816_b6380edddd outer$0;

	Audioplayer_1583424816_b6380edddd$16(
			Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
		outer$0 = activity;
		val$item = item;
	}

	/**
	 * Hands the resolved URL back to the activity for the item this callback was created with.
	 */
	@Override
	public final void onResolved(AudioUrlResult result) {
		this.outer$0.handleAudioUrlChanged(this.val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in audioUrlError. Any other code is ignored.
		if ((code != -3)
				&& (code != -1)) {
			return;
		}
		outer$0.audioUrlError = message;
	}
}
