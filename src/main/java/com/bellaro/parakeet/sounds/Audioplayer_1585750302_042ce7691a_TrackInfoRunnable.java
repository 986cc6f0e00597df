/*
 * Run as a Runnable, it closes the waiting dialog, drops the pending track-info request and opens
 * the track info dialog. The dialog shows only the item's title and location, with every tag field
 * blank.
 */
package com.bellaro.parakeet.sounds;

final class Audioplayer_1585750302_042ce7691a_TrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a_TrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog without metadata.
     */
    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
        // This sets the same fields as the DialogCallback path with a null trackInfo, except that
        // prepareTrackInfoDialog runs before the fields are filled.
        owner.cancelTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        // Empty strings are used instead of null so the info fields are always set.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        // updateTrackInfo runs only after all six info fields hold this item's values, and
        // showingTrackInfo is set before showDialog is called.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

} /* END Runnable */
