package com.galvotor.dangdut.akustik;

final class Audioplayer_1583424816_b6380edddd$17 implements TrackInfoListener {

	final AudioItem val$item;
	final Audioplayer_1583424816_b6380edddd outer$0;

	Audioplayer_1583424816_b6380edddd$17(
			Audioplayer_1583424816_b6380edddd activity, AudioItem item) {
		outer$0 = activity;
		val$item = item;
	}

	/**
	 * Dismisses dialog 3 and resets the details before filling them. Missing track info leaves
	 * artist, album and genre empty, and the comment is always cleared.
	 */
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.outer$0.removeDialog(3);
		this.outer$0.clearAudioDetails();

		this.outer$0.songTitle = this.val$item.title;
		if (trackInfo != null) {
			this.outer$0.songArtist = trackInfo.artist;
			this.outer$0.songAlbum = trackInfo.album;
			this.outer$0.songGenre = trackInfo.genre;
		} else {
			this.outer$0.songArtist = "";
			this.outer$0.songAlbum = "";
			this.outer$0.songGenre = "";
		}
		this.outer$0.songComment = "";
		this.outer$0.songLocation = this.val$item.location;

		this.outer$0.displaySongInfo();

		// Set before showDialog(2) so the activity already knows the info dialog is up when it is
		// created.
		this.outer$0.infoDialogShown = true;

		this.outer$0.configCheckBoxes();
		this.outer$0.showDialog(2);
	}
}
