package com.bellaro.parakeet.sounds;

final class Audioplayer_1585750302_042ce7691a$17 implements DialogCallback {
    final Audioplayer_1585750302_042ce7691a owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a$17(Audioplayer_1585750302_042ce7691a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Handles the track info response and shows the track info dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, as in the other track info paths.
        owner.removeDialog(3);
        Audioplayer_1585750302_042ce7691a.access$5300(owner);
        owner.infoTitle = item.title;
        // Handle a null trackinfo here.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoTrackName = trackInfo.trackName;
        } else {
            // Empty strings stand in for missing metadata, so the info fields are never null. The
            // genre is always empty on this path.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoTrackName = "";
        }
        owner.infoGenre = "";
        owner.infoDuration = item.duration;
        Audioplayer_1585750302_042ce7691a.access$5100(owner);
        // Here access$5500 runs after trackInfoDirty is set; the no-metadata path calls it before
        // filling the fields.
        owner.trackInfoDirty = true;
        Audioplayer_1585750302_042ce7691a.access$5500(owner);
        // Display the dialog
        owner.showDialog(2);
    }

} /* END DialogCallback */
