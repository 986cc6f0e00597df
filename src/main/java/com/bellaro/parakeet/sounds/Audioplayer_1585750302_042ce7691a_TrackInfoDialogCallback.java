/*
 * Takes a possibly null TrackInfo and turns it into dialog 2. It removes dialog 3, moves the
 * activity's request counter on, fills the owner's info fields from the item and the tags, then
 * prepares and shows dialog 2.
 */
package com.bellaro.parakeet.sounds;

final class Audioplayer_1585750302_042ce7691a_TrackInfoDialogCallback implements DialogCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a_TrackInfoDialogCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Handles the track info response and shows the track info dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, as in the other track info paths.
        owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
        // Moving the counter on drops any other track info result that is still pending.
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // Handle a null trackinfo here.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            // Empty strings stand in for missing metadata, so the info fields are never null. The
            // comment is always empty on this path.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        // Shows the item's location as given in the playlist, not the cached file path.
        owner.infoLocation = item.location;
        // Refreshes an already inflated view, which a dialog 2 created earlier still shows.
        owner.updateTrackInfo();
        // Here prepareTrackInfoDialog runs after showingTrackInfo is set; the no-metadata path calls it before
        // filling the fields.
        owner.showingTrackInfo = true;
        // Inflates the view on first use and fills it, so onCreateDialog finds trackInfoView ready
        // when showDialog runs.
        owner.prepareTrackInfoDialog();
        // Display the dialog
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

} /* END DialogCallback */
