/*
 * Mutable record of one cached url. Its defaults are an empty file name, not downloaded, status
 * READY and progress 0, and empty() returns exactly these.
 */
package com.bellaro.parakeet.sounds;

/**
 * What the audio cache knows of one url: its local file, whether that is downloaded, its status
 * and the playing progress in milliseconds.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The local file name inside the cache folder, empty if none
     */
    public String fileName = "";

    public boolean downloaded;

    public Status status = Status.READY;

    public int progress;

    /**
     * @return an item of a url that the cache does not track
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
