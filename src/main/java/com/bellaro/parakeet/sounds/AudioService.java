/*
 * Started-only service that owns one MediaPlayer, created on the first PLAY request and reused
 * until the service is destroyed. Each PLAY resets the player and prepares the new path
 * synchronously, so a new request cuts off the track that was playing. The static currentPlaylist
 * is shared across the process and is read and written through static methods, not through a
 * service instance.
 */
package com.bellaro.parakeet.sounds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the local copy of a track with a MediaPlayer, and keeps the playlist that the
 * PlaylistManager last loaded or expanded.
 */
public class AudioService extends Service {

    /**
     * Action to play the file named by EXTRA_PATH
     */
    public static final String ACTION_PLAY = "com.bellaro.parakeet.sounds.AudioService.action.PLAY";

    public static final String EXTRA_PATH = "com.bellaro.parakeet.sounds.AudioService.extra.PATH";

    private static final String TAG = "AudioService";

    /**
     * The playlist that was last loaded or expanded
     */
    private static volatile Playlist currentPlaylist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Makes the intent that plays a local file
     */
    static Intent createPlayIntent(Context context, String path) {
        // The explicit component targets this service, so only ACTION_PLAY and EXTRA_PATH need to
        // match in onStartCommand.
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (player == null) {
                player = new MediaPlayer();
            }
            // reset returns the player to its idle state, which setDataSource needs once the
            // player has played before.
            player.reset();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare blocks the thread that called onStartCommand until the file is ready.
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to play " + intent.getStringExtra(EXTRA_PATH), e);
                // Resetting after a failure leaves the player idle, so the next PLAY can set a new
                // source.
                player.reset();
            }
        }
        // The service is not restarted after its process is killed, so a lost PLAY request is not
        // delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
