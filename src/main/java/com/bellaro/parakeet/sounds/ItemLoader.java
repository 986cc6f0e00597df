/*
 * load answers at once, on the calling thread, when the cache records the url and its file exists.
 * Otherwise it registers a receiver for the cache's STATUS_CHANGE broadcasts, asks the cache to
 * download, and waits for DOWNLOADED, ERROR or CANCELLED for that url. The receiver is removed on
 * each final outcome.
 */
package com.bellaro.parakeet.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.URI;

/**
 * Gets the local copy of a track from the audio cache, downloading it when missing, and reports
 * the outcome to an ItemCallback on the main thread.
 */
public class ItemLoader {

    public interface ItemCallback {
        void onLoaded(LoadedItem loadedItem);

        /**
         * @param error ERROR_DOWNLOAD, ERROR_CANCELLED or ERROR_NO_NETWORK
         */
        void onError(String uri, int error);
    }

    public static final int ERROR_DOWNLOAD = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_NO_NETWORK = -3;

    private static final String STATUS_CHANGE = "com.bellaro.parakeet.sounds.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final AudioCacheApi cache;

    public ItemLoader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * @return the url of the track's sound, its location taken from the sound server setting
     */
    String getUri(AudioItem item) {
        // This follows URI resolution: a relative location replaces whatever follows the last
        // slash of the server url, and an absolute url is returned unchanged.
        return URI.create(context.getString(R.string.sound_server_url)).resolve(item.location).toString();
    }

    public void load(AudioItem item, final ItemCallback callback) {
        final String uri = getUri(item);
        // Both checks are needed, so a url the cache still records but whose file has gone is
        // downloaded again.
        if (cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()) {
            callback.onLoaded(new LoadedItem(uri, cache.getFilePath(uri)));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every status change of the cache reaches this receiver, so those for other urls
                // are ignored; any other status, such as DOWNLOADING, keeps it waiting.
                if (!uri.equals(intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILE"))) {
                    return;
                }
                String status = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.STATUS");
                if (CacheItem.Status.DOWNLOADED.name().equals(status)) {
                    // Unregistering before the callback stops later broadcasts for the same url
                    // from reaching it again.
                    broadcastManager.unregisterReceiver(this);
                    callback.onLoaded(new LoadedItem(uri, cache.getFilePath(uri)));
                } else if (CacheItem.Status.ERROR.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onError(uri, ERROR_DOWNLOAD);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onError(uri, ERROR_CANCELLED);
                }
            }
        };
        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download is asked for, so no status change sent
        // for it can be missed.
        broadcastManager.registerReceiver(receiver, filter);
        // A false return means nothing was started, for example with no active network. No
        // broadcast will follow, so the receiver is removed here.
        if (!cache.downloadDefault(uri)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onError(uri, ERROR_NO_NETWORK);
        }
    }
}
