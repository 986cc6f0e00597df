package com.bellaro.parakeet.sounds;

/**
 * Receives a track's info on the main thread
 */
interface DialogCallback {
    /**
     * @param trackInfo the tags of the track's file, or null if it has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
