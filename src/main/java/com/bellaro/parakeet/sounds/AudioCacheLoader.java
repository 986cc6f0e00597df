/*
 * Loads one saved cache on the IntentService worker thread and reports the outcome by local
 * broadcast. The map read from the named app file is registered with AudioCacheService before the
 * broadcast is sent, so a receiver of LOADED can already fetch it by name. The MERGE_AND_DELETE
 * flag is only carried from request to broadcast and is never acted on here.
 */
package com.bellaro.parakeet.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
        String result;
        try {
            // FileNotFoundException must be caught before IOException, its superclass, so that a
            // missing file is reported apart from a read or parse error.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", fileName);
        broadcast.putExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
