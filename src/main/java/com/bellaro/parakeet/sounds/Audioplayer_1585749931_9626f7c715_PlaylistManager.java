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

/**
 * Loads, expands and saves playlists in the background. The current status is kept in
 * shared preferences and the outcome of each action is reported through local broadcasts.
*/
public class Audioplayer_1585749931_9626f7c715_PlaylistManager extends IntentService {

  // Actions
  private static final String ACTION_PREFIX =
    "com.bellaro.parakeet.sounds.Audioplayer_1585749931_9626f7c715.PlaylistManager.";
  /**
   * Every action string starts with ACTION_PREFIX, and broadcasts use ACTION_PREFIX plus
   * "broadcast.", so receivers can build their filters from getActionPrefix().
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /** Name of the shared preferences that hold the status. */
  private static final String PREFS_NAME =
    "com.bellaro.parakeet.sounds.Audioplayer_1585749931_9626f7c715.PlaylistManager";
  /** Key of the status in the shared preferences. */
  private static final String STATUS_KEY = "STATUS";

  // Extras
  private static final long MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;
  /**
   * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
   * exact key strings.
   */
  private static final String EXTRA_PREFIX =
    "com.bellaro.parakeet.sounds.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /** The current version of the playlist in RAM. */
  private static Playlist currentPlaylist;

  /** This flag is set to true when this service has been cancelled. */
  private volatile boolean cancelled;

  /** This flag indicates the current state of this service. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Loads and saves playlists. */
  private volatile Playlist.PlaylistLoader store;

  /** This process is used to build a playlist. */
  private volatile Playlist.PlaylistExpander expander;

  /** Use this object to fire local broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /** 
   * Provides an intent to load a playlist regardless of its age.
   * @param context context within which to create the intent.
   * @param fileName filename to load the playlist from
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
      Audioplayer_1585749931_9626f7c715_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
    // it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /** Creates the service with a worker thread named after this class. */
  public Audioplayer_1585749931_9626f7c715_PlaylistManager() {
    super(Audioplayer_1585749931_9626f7c715_PlaylistManager.class.getSimpleName());
  }

  /**
   * Receivers append "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and the like to this prefix to
   * match what this service sends.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager; it is safe because onHandleIntent only runs after
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** Cancels unfinished work; a loader that is saving is left alone. */
  @Override
  public void onDestroy() {
    // The loader is cancelled by setting its state directly. This is skipped while the status is
    // SAVING, so a write in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING && store != null
      && (store.isPending() || store.isRunning())) {
      store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Processes an intent received by this service.
   * @param intent contains the commands to handle.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // A null intent is ignored and no status is written.
    if (intent != null) {
      final String action = intent.getAction();
      // Process the intent
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit is MAX_PLAYLIST_AGE, which is 1000*60*60*24 = 86,400,000 ms
        // (one day).
        final long maxAgeMilliSecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
        if (filename != null && !"".equals(filename)) {
          // The load runs on this worker thread, while a cancel in onStartCommand runs on the main
          // thread. That is why all three cancel signals are checked after the load returns.
          final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // After loading the playlist, update the status and broadcast a result.
          if (cancelled || (store != null && store.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // The status must be set before broadcastError, because the error intent carries the
            // current status.
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              // Notify the application that the playlist has been loaded.
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers the cause: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if
              // the read gave nothing.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once so that a concurrent setCurrentPlaylist cannot change the
        // source partway through the expansion.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Build up the playlist from the resource arrays.
          Playlist playlist = null;
          final String originalPlaylistId = sourcePlaylist.id;
          // All four resource ids must be supplied. The default of 0 is not a valid resource id,
          // and getStringArray throws Resources.NotFoundException for it.
          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename= intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else {
            final Resources res = getResources();
            if (res != null) {
              // The expander is kept in a field so that onStartCommand and onDestroy can cancel it
              // while expand or build is running.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                sourcePlaylist.title);
              expander.description = sourcePlaylist.description;
              expander.copyright = sourcePlaylist.copyright;
              expander.author = sourcePlaylist.author;
              expander.language = sourcePlaylist.language;
              final String[] fileNames = res.getStringArray(filesResourceId);
              final String[] titles = res.getStringArray(titlesResourceId);
              final String[] descrs = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResourceId);
              playlist = expander.expand(fileNames, titles, descrs, trackTypes).build();
            }
          }
          // Check that this service is not cancelled
          if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, originalPlaylistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Hand the expanded playlist to the audio service.
              AudioService.onPlaylistExpanded(playlist);
              // This also replaces currentPlaylist with the expanded playlist, so a later
              // ACTION_SAVE writes the expanded version.
              broadcastPlaylistExpanded(playlist);
              // Save the new playlist
              if (saveAfterExpanding) {
                // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED before
                // SAVING and SAVED.
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, originalPlaylistId);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Save the playlist.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever currentPlaylist holds right now; if it is null, the result is
        // ERROR_SAVING with an error broadcast.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * The playlist is static, so it is shared by all instances and outlives each run of the service
   * within the process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Loads the playlist from the given filename.
   * @param filename filename to load the playlist from.
   * @param maxAgeMills maximum age of the playlist that the service will accept.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMills) {
    // A new loader replaces the old one on every load, so a cancel only reaches the latest loader.
    store = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    try {
      // Save the current time.
      final long curtime = System.currentTimeMillis();
      // Load the playlist.
      store.load(this, filename);
      // Get the age of the playlist and update the status
      if (store.isCancelled()) {
        // Nothing to return.
      } else if (store.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      } else {
        final long lastSaveTime = store.timestamp;
        // The age is measured from a time taken before the load, so the time spent loading does
        // not count. Example: saved at now minus 3,600,000 gives an age of 3,600,000, which is
        // accepted under the one-day limit.
        final long playlistAge = curtime - lastSaveTime;
        // A negative age, meaning timestamp is later than now, is treated as STALE unless the
        // limit is 0 or less.
        if (maxAgeMills <= 0 || (playlistAge >= 0L && playlistAge <= maxAgeMills)) {
          playlist = store.readPlaylist(this);
          // Set the status to indicate that the playlist was loaded.
          setStatus(PlaylistStatus.FRESH);
          // Set playlist in audio service
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (final FileNotFoundException fnf) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Updates the status and stores it in the shared preferences.
   * @param status the new status to set.
   */
  private void setStatus(final PlaylistStatus status) {
    // The status is persisted as well, so other components can read it through getStatus without
    // holding this instance.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  /**
   * Gets the status from shared preferences.
   * @param parent contains the shared preferences.
   * @return the loaded status.
   */
  static PlaylistStatus getStatus(final ContextWrapper parent) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = parent.getSharedPreferences(
      PREFS_NAME,
      Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // valueOf throws IllegalArgumentException if the stored name no longer matches a constant,
      // for example after an enum constant is renamed.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
        status.name()));
    }
    return status;
  }

  /** Indicates if this service is currently expanding the playlist. */
  static boolean isExpanding(final ContextWrapper owner) {
    return getStatus(owner) == PlaylistStatus.EXPANDING;
  }

  /** Indicates whether or not the data is currently loading. */
  static boolean isLoading(final ContextWrapper owner) {
    final PlaylistStatus currentStatus = getStatus(owner);
    // EXPANDING counts as loading here.
    return currentStatus == PlaylistStatus.LOADING ||
      currentStatus == PlaylistStatus.EXPANDING;
  }

  /** Indicates if the playlist is being saved. */
  static boolean isSaving(final ContextWrapper owner) {
    final PlaylistStatus currentStatus = getStatus(owner);
    // EXPANDING counts as saving too, because an expansion can end in a save.
    return currentStatus == PlaylistStatus.SAVING ||
      currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Saves the playlist.
   * @param playlist playlist to be saved.
   * @param filename filename to save the playlist under.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader is stored in the field so that cancel and onDestroy can reach it during the
      // write.
      store = new Playlist.PlaylistLoader(playlist);
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Saves a single status to the shared preference.
   * @param key identifies the status to save.
   * @param value contains the current status value to save.
   */
  private void saveStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(
      PREFS_NAME,
      Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // it.
        editor.commit();
      }
    }
  }

  /**
   * Announces that the playlist has been saved.
   * @param filename the file the playlist was saved to.
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Receivers will determine which error occurred by inspecting the status. If there is a
   * filename, this means that there was a problem loading or saving the playlist with that
   * file. If there is a playlist id then there was a problem expanding that playlist.
   * @param filename indicates the file this service was working with.
   * @param playlistId indicates the playlist this service was expanding.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when the intent is sent, so callers must call setStatus first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Signals the completion of the expanding process.
   * @param playlist is the newly expanded playlist.
   */
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      final String playlistId = playlist.id;
      final Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist get
      // the new playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Signals the completion of the loading process.
   * @param playlist contains the loaded playlist.
   * @param filename indicates that this service is loading from this file.
   */
  private void broadcastPlaylistLoaded(final Playlist playlist,
    final String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with expansion, currentPlaylist is updated before receivers are notified.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Set a flag and then let the service handle the intent.
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
      // at a time. A cancel waiting in that queue would only be seen after the current work had
      // finished.
      if (ACTION_CANCEL.equals(action)) {
        // cancel loading and saving
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Schedule this service for shutdown at the next safe time.
        stopSelf();
      }
    }

    // The cancel intent is still queued; onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }

}
