package com.bellaro.parakeet.sounds;

final class Audioplayer_1585750302_042ce7691a$18 implements Runnable {
    final Audioplayer_1585750302_042ce7691a owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a$18(Audioplayer_1585750302_042ce7691a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog without metadata.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // This sets the same fields as the DialogCallback path with a null trackInfo, except that
        // access$5500 runs before the fields are filled.
        Audioplayer_1585750302_042ce7691a.access$5300(owner);
        Audioplayer_1585750302_042ce7691a.access$5500(owner);
        owner.infoTitle = item.title;
        // Empty strings are used instead of null so the info fields are always set.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoTrackName = "";
        owner.infoGenre = "";
        owner.infoDuration = item.duration;
        Audioplayer_1585750302_042ce7691a.access$5100(owner);
        owner.trackInfoDirty = true;
        owner.showDialog(2);
    }

} /* END Runnable */
