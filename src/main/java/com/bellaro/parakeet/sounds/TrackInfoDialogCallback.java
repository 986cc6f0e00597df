/*
 * Takes the track info result for one audio item. It closes the waiting dialog, cancels the
 * request, copies the item and result fields into the owner, then shows the track info dialog.
 */
package com.bellaro.parakeet.sounds;

final class TrackInfoDialogCallback implements DialogCallback {

	private final AudioplayerActivity owner;

	private final AudioItem item;

	TrackInfoDialogCallback (final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog (AudioplayerActivity.DIALOG_WAITING);
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null result blanks artist, album and year instead of failing.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog (AudioplayerActivity.DIALOG_TRACK_INFO);
	}
	
}
