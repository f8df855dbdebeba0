package com.galvotor.dangdut.akustik;

final class Audioplayer_1583424816_b6380edddd$18 implements Runnable {

	final AudioItem val$item;
	final Audioplayer_1583424816_b6380edddd outer$0;

	Audioplayer_1583424816_b6380edddd$18(
			Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
		outer$0 = activity;
		val$item = item;
	}

	/**
	 * Runs when no track info is available. Only the title and location come from the item, and
	 * every other field is left blank.
	 */
	@Override
	public final void run() {
		this.outer$0.removeDialog(3);
		this.outer$0.clearAudioDetails();
		this.outer$0.configCheckBoxes();

		this.outer$0.songTitle = this.val$item.title;
		this.outer$0.songArtist = "";
		this.outer$0.songAlbum = "";
		this.outer$0.songGenre = "";
		this.outer$0.songComment = "";
		this.outer$0.songLocation = this.val$item.location;

		this.outer$0.displaySongInfo();

		this.outer$0.infoDialogShown = true;
		this.outer$0.showDialog(2);
	}
}
