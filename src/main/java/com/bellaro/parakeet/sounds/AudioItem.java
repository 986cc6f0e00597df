/*
 * Immutable value for one track. AudioplayerActivity shows its title in the list, hands it to the
 * item loader when tapped, and shows its title and location in the track info.
 */
package com.bellaro.parakeet.sounds;

/**
 * A track of a playlist, made from one entry of each of the playlist's string-arrays.
 */
public class AudioItem {

    /**
     * The title shown in the track list
     */
    public final String title;

    /**
     * The sound file, relative to the sound server
     */
    public final String location;

    /**
     * What the track is
     */
    public final String description;

    /**
     * The track type, such as a MIME type
     */
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
