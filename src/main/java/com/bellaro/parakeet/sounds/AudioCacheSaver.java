/*
 * Writes a registered cache back to its app file on the worker thread. It looks the map up by
 * FILENAME in AudioCacheService and calls AudioCacheMap.save, which holds the map's lock while
 * writing. The outcome goes out as a local broadcast that carries the same FILENAME.
 */
package com.bellaro.parakeet.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name, and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a helper service that writes a cache file
     */
    static Notification savingNotification(Context context) {
        // Built on the audio_cache channel id; AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so one foreground notification covers every
        // queued request; AudioCacheUpdater uses the same id.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
        // Starts as ERROR so that both a map that is not registered and a failed save report
        // ERROR.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
