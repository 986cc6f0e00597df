/*
 * Declares the cache operations the player screen uses; AudioplayerActivity reaches an
 * implementation through AudioCacheService's binder and calls isCached before getFilePath to find
 * a track's local copy.
 */
package com.bellaro.parakeet.sounds;

/**
 * What the player asks of the audio cache: the local copy of a url, downloaded when missing.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of an item's status
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the new status differs from the stored one.
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /**
     * Downloads the url unless it is already downloaded
     * @return true if the download is running, was started, or the file is already cached
     */
    boolean downloadDefault(String uri);

    /**
     * @return true if the url is marked as downloaded
     */
    boolean isCached(String path);

    /**
     * @return the full path of the url's local file, or empty if it has none
     */
    String getFilePath(String path);
}
