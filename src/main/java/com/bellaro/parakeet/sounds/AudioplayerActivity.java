/*
 * Connects the track list to three services. On create it registers for PlaylistManager
 * broadcasts, binds AudioCacheService and starts a playlist load; a PLAYLIST_NOT_LOADED reply
 * starts an expand from string-array resources instead. A tap passes the track to an ItemLoader
 * built once the cache service connects, and the loaded path goes to AudioService. A long press
 * reads the cached file's tags on a pool thread and hands the result back to the main thread,
 * where trackInfoRequest decides whether it is still wanted.
 */
package com.bellaro.parakeet.sounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player's screen and the app's start: shows the playlist's tracks, plays a track when it is
 * tapped and shows its info when it is long pressed. The playlist is loaded from its file, or
 * expanded from the app's resources and saved when there is none.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Shows the track info
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Shows that the track info is being read
     */
    static final int DIALOG_WAITING = 3;

    /**
     * Package-private so the track info callbacks can fill these fields before updateTrackInfo
     * puts them into dialog 2.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";

    /**
     * True while dialog 2 shows
     */
    boolean showingTrackInfo;

    /**
     * The url of the last track that could not be loaded
     */
    String failedUri;

    /**
     * Set when the binding connects and cleared on disconnect, so it is null before the first
     * connection.
     */
    private AudioCacheApi cacheService;

    /**
     * Built from cacheService on each connection; a tap made while it is null does nothing.
     */
    private ItemLoader itemLoader;

    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * The content of dialog 2
     */
    private View trackInfoView;

    /**
     * Counts the track info requests; a result is shown only while its request is the latest
     */
    private int trackInfoRequest;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            itemLoader = new ItemLoader(AudioplayerActivity.this, cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            itemLoader = null;
        }
    };

    /**
     * Shows the playlist once it is loaded or expanded, and expands it when it could not be loaded
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other registered action, LOADED or EXPANDED, just redraws the list from the
            // current playlist.
            if ((PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                        getString(R.string.playlist_name)));
                // The expand request names the four string-array resources and the same playlist
                // file the load request used, with the save flag set.
                Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.track_columns)));
        trackList.setAdapter(adapter);
        // Shows whatever playlist is already current, so the list is not blank while the load
        // request runs.
        showTracks();

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the reply cannot arrive before the receiver
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Moving the request counter first makes any tag read still running drop its result
        // instead of touching the dialogs of a finishing activity.
        cancelTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A normal unbind does not call onServiceDisconnected, so cacheService and itemLoader keep
        // their values.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Shows the tracks of the current playlist
     */
    private void showTracks() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // A null playlist shows an empty list.
        adapter.tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Gets the track's local copy and plays it
     */
    private void loadItem(AudioItem item) {
        if (itemLoader != null) {
            itemLoader.load(item, new ItemLoadCallback(this, item));
        }
    }

    /**
     * Plays a track whose file is loaded
     */
    void performItemCallback(AudioItem item, LoadedItem loadedItem) {
        // Each call starts AudioService with a new path, which replaces the track that is playing.
        startService(AudioService.createPlayIntent(this, loadedItem.path));
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread, then
     * the track info
     */
    private void showTrackInfo(final AudioItem item) {
        // The pre-increment gives this request its own number; a later long press, a cancel of
        // dialog 3, or onDestroy moves the counter on. For example, long press A takes 1 and long
        // press B takes 2, so A's result sees 1 != 2 and is dropped.
        final int request = ++trackInfoRequest;
        // Without the loader or the service, uri and path are empty and the worker falls back to
        // TrackInfoRunnable.
        final String uri = itemLoader != null ? itemLoader.getUri(item) : "";
        // Both cache lookups run on the main thread; only the resulting string is passed to the
        // worker.
        final String path = cacheService != null && cacheService.isCached(uri) ? cacheService.getFilePath(uri) : "";
        showDialog(DIALOG_WAITING);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Runnable result;
            if (path.isEmpty() || !new File(path).exists()) {
                result = new TrackInfoRunnable(this, item);
            } else {
                try {
                    TrackInfo trackInfo = readTrackInfo(path);
                    // A null trackInfo, from a file with none of the three tags, is passed on
                    // unchanged.
                    result = () -> new TrackInfoDialogCallback(this, item).onTrackInfo(trackInfo);
                } catch (IOException | RuntimeException e) {
                    // RuntimeException covers setDataSource failing on a file it cannot open.
                    result = new TrackInfoErrorRunnable(this);
                }
            }
            Runnable shown = result;
            // The check runs on the main thread, the only thread that changes trackInfoRequest, so
            // the comparison needs no lock.
            runOnUiThread(() -> {
                if (request == trackInfoRequest && !isFinishing()) {
                    shown.run();
                }
            });
        });
    }

    /**
     * @return the artist, album and year tags of the file, or null if it has none of them
     */
    private static TrackInfo readTrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // extractMetadata returns null for an absent tag, so null is returned only when all
            // three are absent.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            // Released in finally, so the retriever's native resources are freed on every path,
            // including the exceptions the caller catches.
            retriever.release();
        }
    }

    /**
     * Drops the result of a track info request that is still pending
     */
    void cancelTrackInfoRequest() {
        // Cancels by moving the counter, not by stopping the worker: the tag read still finishes,
        // and only its result is skipped.
        trackInfoRequest++;
    }

    /**
     * Makes the content of dialog 2, and puts the info fields into it
     */
    void prepareTrackInfoDialog() {
        // Inflated once and reused, so a dialog 2 created earlier keeps showing this view, and
        // later updateTrackInfo calls change it in place.
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfo();
    }

    /**
     * Puts the info fields into dialog 2
     */
    void updateTrackInfo() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.info_title)).setText(infoTitle);
            ((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
            ((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.info_year)).setText(infoYear);
            ((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
            ((TextView) trackInfoView.findViewById(R.id.info_location)).setText(infoLocation);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog is called. Dialog 2 is never removed
        // here, so it keeps the trackInfoView from its first creation.
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        if (id == DIALOG_WAITING) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.getting_track_info)
                    .create();
            // Backing out of dialog 3 cancels the pending request, so a late result does not bring
            // up dialog 2.
            dialog.setOnCancelListener(d -> cancelTrackInfoRequest());
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lists the tracks' titles; a tap plays a track, a long press shows its info
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            // Listeners are set again on every bind, so a recycled row acts on the item now bound
            // to it.
            holder.itemView.setOnClickListener(v -> loadItem(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
