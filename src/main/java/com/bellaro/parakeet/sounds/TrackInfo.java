/*
 * Immutable holder of three tag strings; TrackInfoDialogCallback copies them into the player's
 * info fields.
 */
package com.bellaro.parakeet.sounds;

/**
 * The tags read from a track's sound file; a tag that the file lacks is null
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
