/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file and
 * check its age, expand intents build a fuller playlist from the static current playlist plus
 * string-array resources, and save intents write the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * readStatus, isLoading, isSaving or isExpanding without binding. Results go out as local
 * broadcasts, and a loaded or expanded playlist becomes the shared current playlist before its
 * broadcast is sent. Cancel intents act in onStartCommand, on the main thread, by flagging the
 * loader and expander held in volatile fields.
 */
package com.bellaro.parakeet.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585750768_0394715d1c_PlaylistManager extends IntentService {

    /**
     * Shared across the process through the static getter and setter; expand and save read it as
     * their source, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    // broadcast-specific strings
    private final static String PREFIX = "com.bellaro.parakeet.sounds.Audioplayer_1585750768_0394715d1c.PlaylistManager.";

    // actions for intents
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private final static String BROADCAST_PREFIX = PREFIX + "broadcast.";
    // sent after any operation (load, save or expand) resulted in an error
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // sent when a playlist load was successful
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, for instance because the file was missing or
     * stale; its STATUS extra tells which.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful expansion, carrying only the playlist id.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private final static String EXTRA_PREFIX = "com.bellaro.parakeet.sounds.PlaylistManager.extra.";
    // for load and save
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // for expand
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // for load only
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // for error broadcasts
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file holding the last status, read by readStatus from any ContextWrapper.
     */
    private final static String PREFERENCES_FOR = "com.bellaro.parakeet.sounds.Audioplayer_1585750768_0394715d1c.PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    // status of most recent operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // kept as fields so that they can be cancelled from other callbacks
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an IntentService named after this class
     */
    public Audioplayer_1585750768_0394715d1c_PlaylistManager() {
        super(Audioplayer_1585750768_0394715d1c_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1585750768_0394715d1c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Broadcast actions share this prefix, so receivers can match them by it.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old; without this extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585750768_0394715d1c_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing was stored; writeStatus stores the constant's name(),
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FOR,
                Context.MODE_PRIVATE);

        if (preferences != null &&
                preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as both loading and saving, because an expansion may go on to save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since most outcome paths of onHandleIntent send a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit (86400000 ms); createLoadIntent passes 0
                // to turn the check off.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING; when it is null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                } // if

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel can arrive from onStartCommand while loadPlaylist runs, so it is
                // checked after loading and overrides whatever playlist or status the load
                // produced.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                } // if

                // A null playlist normally leaves STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist, which the not-loaded broadcast carries in its STATUS extra.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a concurrent setCurrentPlaylist cannot swap
                // the source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // All four resource ids must be supplied; the default 0 names no resource.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the save flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expanded broadcast.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // a cancelled expansion ends here
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it midway.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            sourcePlaylist.id,
                                            sourcePlaylist.name);

                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Carries the source's display metadata over, since the expander is
                            // built from only its id and name.
                            expander.title = sourcePlaylist.title;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.image = sourcePlaylist.image;

                            playlist = expander
                                .expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                        )
                                .build();
                        } // if
                    } // if

                    // expander.cancel() from the main thread may land during expand, in which case
                    // the built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    } // if

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before broadcast receivers, and
                        // broadcastPlaylistExpanded replaces the static playlist before the
                        // optional save writes it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist, filename);

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } // if
                }
                else {
                    // There was no current playlist to expand, so playlistId is still null and the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } // if
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks both arguments, so a null current
                // playlist or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            } // if
        } // if
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing the intent, so a
        // cancel takes effect while an earlier intent is still running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            } // if

            if (expander != null) {
                expander.cancel();
            } // if

            // cancel this IntentService at next opportunity
            stopSelf();
        } // if

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // stop any loading or expanding that is still under way, unless saving
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // Skipped while SAVING because savePlaylist keeps its saver in the loader field.
            loader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
        } // if

        // The expander is cancelled whatever the status.
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        } // if

        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or older than
     * maxAgeMillis; the reason is left in status, except for cancellation, which leaves LOADING
     * for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        try {
            // The clock is read before loading so the time spent reading the file does not add to
            // the age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillis = now - loader.timestamp;

                // A timestamp in the future gives a negative age, which also counts as stale; with
                // maxAge 86400000 and a file stamped 90000000 ms before now, the age is over the
                // limit, so status becomes STALE and null is returned without reading the
                // playlist.
                if (maxAgeMillis > 0 &&
                        (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                } // if

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist only after status is FRESH.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // if
        }
        catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass, so a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        } // try

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad arguments go straight to ERROR_SAVING and an error broadcast, without creating a
        // loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        } // if

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets onStartCommand cancel the saver and makes the SAVING
        // check in onDestroy refer to it.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } // try
    }

    /**
     * Every status change is written through to preferences as well as the field, so readStatus in
     * other components follows it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFERENCE_STATUS, status);
    }

    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_FOR, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current once setStatus returns.
                preferencesEditor.commit();
            } // if
        } // if
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so receivers calling getCurrentPlaylist get the loaded playlist.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra tells receivers which operation failed or was cancelled; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        } // if

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // if

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
