/*
 * Shows the track info dialog for one item without fetched details. It closes the waiting dialog,
 * cancels the request, and fills in only the title and location.
 */
package com.bellaro.parakeet.sounds;

final class TrackInfoRunnable implements Runnable {

	private final AudioplayerActivity owner;
	private final AudioItem item;


	TrackInfoRunnable (final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog (AudioplayerActivity.DIALOG_WAITING);
		owner.cancelTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		// On this path artist, album, year and comment are always left blank.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog (AudioplayerActivity.DIALOG_TRACK_INFO);
		
	}

	
}
