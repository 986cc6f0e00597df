/*
 * Immutable pair handed to ItemCallback.onLoaded: the resolved url and the path of its file in the
 * cache.
 */
package com.bellaro.parakeet.sounds;

/**
 * A track whose sound file is on the device
 */
public class LoadedItem {

    /**
     * The url the file was downloaded from
     */
    public final String uri;

    /**
     * The full path of the local file
     */
    public final String path;

    public LoadedItem(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
