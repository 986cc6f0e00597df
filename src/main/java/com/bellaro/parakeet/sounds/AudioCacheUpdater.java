/*
 * Marks one url as downloaded in a named cache and saves that cache, on the worker thread. When
 * AudioCacheService has the map registered, that live map is changed too. Otherwise the map is
 * loaded from the file, or started empty when the file does not exist. A request without the
 * SET_DOWNLOADED action is dropped with no broadcast.
 */
package com.bellaro.parakeet.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: marks KEY downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else the one in that file) and saves
 * that file. Broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bellaro.parakeet.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.KEY");
        String path = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map at the current cache size gets
                    // this single item and is then saved.
                    cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // Only the base name of PATH is stored; AudioCacheMap.getFilePath later joins it with
            // its own directory.
            cache.setFileName(key, AudioCacheService.getBaseName(path));
            cache.setDownloaded(key, true);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match the broadcast to the KEY and
        // PATH they asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
