/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving it back to a
 * file. The intent's action picks the branch in onHandleIntent, and each outcome goes out as a
 * local broadcast carrying a status name, filename or playlist id. The current playlist sits in a
 * static field shared by every request, so expand and save act on whatever the last successful
 * load or expand stored there. Every status change is written to private SharedPreferences so the
 * static isLoading, isSaving and isExpanding checks can read it through any context. Cancel
 * requests are handled in onStartCommand, which sets flags that the running work checks.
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

public class Audioplayer_1585750506_9858f14e42_PlaylistManager extends IntentService {
  private static final String PREFS_NAME = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager";

  private static final String ACTION_LOAD = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.bellaro.parakeet.sounds.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bellaro.parakeet.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.bellaro.parakeet.sounds.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.bellaro.parakeet.sounds.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.bellaro.parakeet.sounds.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bellaro.parakeet.sounds.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellaro.parakeet.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellaro.parakeet.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellaro.parakeet.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 24 hours, used only when a load intent lacks the max-age extra; createLoadIntent always
   * supplies 0, which turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so it is shared by every instance of the service and outlives a destroyed instance for
   * as long as the process lives.
   */
  private static Playlist current;
  /**
   * Written by onStartCommand and read by the worker thread, hence volatile; the shown code only
   * ever sets it to true.
   */
  private volatile boolean cancelled;
  /**
   * Holds the load job or, after savePlaylist, the save job; it is a field so that cancellation
   * can reach whichever job is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the stored status; sendError and the not-loaded broadcast report this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1585750506_9858f14e42_PlaylistManager() {
    super("Audioplayer_1585750506_9858f14e42_PlaylistManager");
  }

  public static String getActionPrefix() {
    return "com.bellaro.parakeet.sounds.Audioplayer_1585750506_9858f14e42.PlaylistManager.";
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand request can end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  } 

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  } 

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return s == PlaylistStatus.EXPANDING;
  } 

  static void setCurrent(Playlist playlist) {
    Audioplayer_1585750506_9858f14e42_PlaylistManager.current = playlist;
  }

  static Playlist getCurrent() {
    return Audioplayer_1585750506_9858f14e42_PlaylistManager.current;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; stored strings only come from setStatus via
   * name(), so valueOf gets a valid constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      ret = PlaylistStatus.valueOf(name);
    }
    return ret;
  }

  /**
   * Creates an intent that makes this service load the given playlist.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585750506_9858f14e42_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the age check in loadPlaylist, so a stored copy of any age is read.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels loading and expanding that are still pending or running.
   */
  @Override
  public void onDestroy() {
    // Cancel loading of the playlist
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      // While saving, loader holds the save job, so it is deliberately left alone; the load is
      // cancelled by setting its state directly.
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Cancel expanding of the playlist
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so status readers briefly see LOADING
      // even for an empty filename.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
      } else {
        Playlist data = loadPlaylist(filename, maxAge);
        // Any of the three cancel signals turns the result into CANCELLED_LOADING even if data was
        // read; current is then left unchanged, although loadPlaylist may already have passed the
        // playlist to AudioService.
        if (cancelled || 
                (loader != null && loader.isCancelled()) || 
                (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
        } else if (data == null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } else {
          // Send broadcast to listeners
          Intent i = new Intent();
          i.setAction(ACTION_PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // current is replaced only after a successful, uncancelled load.
          Audioplayer_1585750506_9858f14e42_PlaylistManager.current = data;
          i.putExtra(EXTRA_FILENAME, filename);
          i.putExtra(EXTRA_PLAYLIST_ID, data.id);
          broadcaster.sendBroadcast(i);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // Expanding needs a playlist left in current by an earlier load.
        Playlist data = Audioplayer_1585750506_9858f14e42_PlaylistManager.current;
        if (data == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        } else {
          String playlistID = data.id;
          // Missing ids default to 0, which is not a valid resource id; getStringArray throws
          // Resources.NotFoundException for it, so callers must supply all four.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null filename passes this test and is then
          // rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Only the flag set by a cancel request is checked before work starts; returning here
          // leaves current untouched.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, data.id);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              // The expander is stored in the field before the arrays are read and expanded, so a
              // cancel that arrives meanwhile can reach it.
              expander = new Playlist.PlaylistExpander(data.id, data.source);
              String[] playlistFiles = res.getStringArray(filesResID),
                      trackTitles = res.getStringArray(titlesResID),
                      trackDescriptions = res.getStringArray(descriptionsResID),
                      trackTypes = res.getStringArray(typesResID);
              // Preserve info from pre-expanded playlist and add tracks
              expander.title = data.title;
              expander.description = data.description;
              expander.tag = data.tag;
              expander.site = data.site;
              expanded = expander.expand(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
            }
          }
          // Cancellation takes precedence over a null result; expanded is also null when
          // getResources returned null.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistID);
          } else  if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistID);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before current is replaced and listeners are
            // told.
            AudioService.onPlaylistExpanded(expanded);
            // Send broadcast to listeners
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1585750506_9858f14e42_PlaylistManager.current = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(i);
            // Start saving process
            if (saveAfterExpanding) {
              // Saving runs within this same request, so the status moves from EXPANDED to SAVING
              // and then SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
            }
          }
        }
    } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever current holds; if no playlist has been loaded yet, savePlaylist reports
        // ERROR_SAVING.
        Playlist data = Audioplayer_1585750506_9858f14e42_PlaylistManager.current;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(data, filename);
    } else if (ACTION_CANCEL.equals(action)) {
          // Handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancellation is handled here because onStartCommand runs as soon as the intent arrives,
      // while onHandleIntent would see it only after the queued work ahead of it finished.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel loading of the playlist
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel expanding of the playlist
        if (expander != null) {
          expander.cancel();
        }
        // After stopSelf, onDestroy repeats the cancellation on any loader or expander still
        // pending or running.
        super.stopSelf();
      }
    }
    // The superclass call queues every intent for onHandleIntent, the cancel intent included,
    // where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load the playlist at the given file path if currently available
   *
   * @param filename filename of the playlist
   * @param maxAgeMilliseconds maximum age in milliseconds of playlist in local storage
   * @return playlist, if successfully loaded, or null
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
    Playlist ret = null;
    // A fresh loader is stored before loading starts so a cancel request can mark it.
    loader = new Playlist.PlaylistLoader();
    try {
      // The time is taken before loading, so the time spent loading does not add to the measured
      // age.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long age = now - loader.timestamp;
        // With a 24-hour limit and a stored timestamp 25 hours back, age 90000000 exceeds
        // 86400000, so the status becomes STALE and null is returned; a timestamp in the future,
        // giving a negative age, is also stale.
        if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          ret = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(ret);
        }
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return ret;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save replaces the loader field, and onDestroy skips cancelling it while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
      }
    }
  }

  private void setStatus(PlaylistStatus value) {
    status = value;
    // The status is persisted on every change so static readers in other components see the same
    // value.
    storeStatus("STATUS", status);
  }

  private void storeStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is current by the
        // time the following broadcast goes out.
        editor.commit();
      }
    }
  }

  private void sendPlaylistSaved(final String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(i);
  }

  private void sendError(final String filename, final String playlistID) {
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status field as it stands when the error is sent, e.g. CANCELLED_LOADING or
    // ERROR_SAVING.
    i.putExtra(EXTRA_STATUS, status.name());
    // Null filename or id extras are left out, so receivers must handle their absence.
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcaster.sendBroadcast(i);
  }
}
