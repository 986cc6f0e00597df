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
 * IntentService that loads, expands and saves playlists. Progress is reported
 * through local broadcasts and the current status is kept in the shared
 * preferences.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Used both as the shared-preferences file name for the status and as the root of every action
	 * and broadcast name. Changing it loses the stored status and breaks matching on existing
	 * intents.
	 */
	private static final String PACKAGE_PREFIX = "com.bellaro.parakeet.sounds.Audioplayer_1585750302_042ce7691a.PlaylistManager";

	/**
	 * The trailing dot lets callers append a suffix directly.
	 */
	public static String getPackagePrefix () {
		return PACKAGE_PREFIX + ".";
	}
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onDestroy and onStartCommand run on the main thread, while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ACTION_CANCEL sets this, and nothing in this instance clears it. Load and expand both
	 * check it.
	 */
	private volatile boolean cancelled; 

	// Playlist that was last loaded or expanded
	private static Playlist currentPlaylist;

	/** 
	 * Name for extra intent data holding the file name of the playlist.
	 */
	public final static String EXTRA_FILENAME = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.FILENAME";

	/**
	 * Name for extra intent data holding the playlist id.
	 */
	public final static String EXTRA_PLAYLIST_ID = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name for extra intent data containing a boolean value specifying that 
	 * the playlist should be saved to the given file after expanding.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key for the shared preferences cache of the current status for the 
	 * PlaylistManager.
	 */
	public final static String PREF_KEY_STATUS = "STATUS";

	/**
	 * Name for extra intent data containing the playlist status as a string
	 * created from PlaylistStatus.name()
	 */
	public final static String EXTRA_STATUS = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.STATUS";

	/**
	 * Name for extra intent data containing the maximum playlist age in
	 * milliseconds. A value of zero or less disables the age check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** 
	 * Name for extra intent data holding the string-array resource id of the
	 * playlist files.
	 */
	public final static String EXTRA_FILES_RES_ID = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.FILES_RES_ID";

	/** 
	 * Name for extra intent data holding the string-array resource id of the
	 * playlist titles.
	 */
	public final static String EXTRA_TITLES_RES_ID = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.TITLES_RES_ID";
	
	/** 
	 * Name for extra intent data holding the string-array resource id of the
	 * playlist descriptions.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** 
	 * Name for extra intent data holding the string-array resource id of the
	 * playlist track types.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.bellaro.parakeet.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast";

	/**
	 * Action for broadcasting an error message
	 */
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	
	////////////////////////////////////////////////////////////////////////////
	//////// Actions handled by the PlaylistManager.
	//////// The status is stored in Shared Preferences as a string of the
	//////// enum name. 
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Action to load a playlist from a file.
	 */
	public final static String ACTION_LOAD = 
			PACKAGE_PREFIX + ".action.LOAD";

	/**
	 * Action to expand the current playlist from string-array resources.
	 */
	public final static String ACTION_EXPAND = 
			PACKAGE_PREFIX + ".action.EXPAND";

	/**
	 * Action to save the current playlist to a file.
	 */
	public final static String ACTION_SAVE = 
			PACKAGE_PREFIX + ".action.SAVE";

	/**
	 * Action to cancel running loading or expanding work.
	 */
	public final static String ACTION_CANCEL = 
			PACKAGE_PREFIX + ".action.CANCEL";

	public PlaylistManager () {
		super("Audioplayer_1585750302_042ce7691a_PlaylistManager");
	}

	/**
	 * Makes an intent for loading the specified file name.
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent (final Context context, 
			final String filename) {
		// An explicit intent addressed to this service class.
		final Intent intent = new Intent (PlaylistManager.ACTION_LOAD, 
				null, context, PlaylistManager.class );
		intent.putExtra (EXTRA_FILENAME , filename);
		// A max age of zero disables the staleness check
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS , 0L);
		return intent;
	}

	/**
	 * Checks the status cached in the shared preferences.
	 * @param contextWrapper
	 * @return true if the cached status is LOADING or EXPANDING
	 */
	static boolean isLoading (final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus (contextWrapper);
		return status ==  PlaylistStatus.LOADING  ||
				status ==  PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks the status cached in the shared preferences.
	 * @param contextWrapper
	 * @return true if the cached status is EXPANDING
	 */
	static boolean isExpanding (final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus (contextWrapper);
		return status ==  PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks the status cached in the shared preferences.
	 * @param contextWrapper
	 * @return true if the cached status is SAVING or EXPANDING
	 */
	static boolean isSaving (final ContextWrapper contextWrapper) {
		// EXPANDING also counts as saving because an expand can finish with a save.
		final PlaylistStatus status = readStatus (contextWrapper);
		return status ==  PlaylistStatus.SAVING || 
				status ==  PlaylistStatus.EXPANDING ;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored value must be a
	 * PlaylistStatus name as written by saveStatus, since valueOf throws IllegalArgumentException
	 * on any other string.
	 */
	static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextWrapper.getSharedPreferences (
				PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if ( pref != null && pref.contains (PREF_KEY_STATUS)) { 
			status = PlaylistStatus.valueOf (pref.getString 
					(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any intent is handled, so the broadcast helpers can rely on it
		// being non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, and only a pending or running load is marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING ) { 
			// Cancel a loader that may still be pending or running, unless
			// it is saving.
			if (playlistLoader != null && 
					(playlistLoader.isPending() || 
							playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || 
						playlistExpander.isRunning() )) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent (final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// When the extra is absent the max age defaults to one day: 24*60*60*1000 =
				// 86,400,000 ms. createLoadIntent passes 0 instead, which turns the check off.
				final long max_age = intent.getLongExtra 
						( EXTRA_MAX_AGE_MILLISECS , 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				// A missing or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename == null || "".equals (filename) ) { 
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else { 
					playlist = loadPlaylist (filename, max_age);
					// Any cancellation flag wins over a returned playlist. A playlist loaded just
					// before a cancel is dropped and never becomes current.
					if (cancelled || 
							(playlistLoader != null && 
								playlistLoader.isCancelled ()) ||
							(playlistExpander != null && 
								playlistExpander.isCancelled ())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist != null) {
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction 
								(BROADCAST_PREFIX + 
										".PLAYLIST_LOADED");
						broadCastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Stored before the PLAYLIST_LOADED intent is handed to the broadcast
						// manager, so getCurrentPlaylist already returns the new playlist by
						// then.
						currentPlaylist = playlist; 

						broadCastIntent.putExtra 
								(EXTRA_FILENAME, filename );
						broadCastIntent.putExtra 
								( EXTRA_PLAYLIST_ID , playlist.id);
						broadcastManager.sendBroadcast (broadCastIntent);
					} else {
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction 
								(BROADCAST_PREFIX + 
								".PLAYLIST_NOT_LOADED");
						broadCastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the cases apart.
						broadCastIntent.putExtra (EXTRA_STATUS, status.name() );
						broadCastIntent.putExtra (EXTRA_FILENAME , filename);
						broadcastManager.sendBroadcast ( broadCastIntent );
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the playlist last loaded or expanded. Without one the action
				// ends with ERROR_EXPANDING.
				final Playlist inplaylist = 
						PlaylistManager.getCurrentPlaylist();
				if (inplaylist == null) {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}
				final String playlistId = inplaylist.id;
				// All four ids must be supplied. A missing extra reads as 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int playlistFilesResourceId = intent.getIntExtra 
						( EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResourceId = intent.getIntExtra 
						( EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResourceId = intent.getIntExtra 
						( EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesResourceId = intent.getIntExtra 
						( EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = 
						intent.getStringExtra (EXTRA_FILENAME);
				// Saving after expanding needs the flag and a non-empty name. A null name
				// still passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						( ! "".equals (filename) ) && intent.getBooleanExtra 
						( EXTRA_SAVE_AFTER_EXPANDING , false);
				
				if (cancelled) { 
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes the current playlist's id and name, and its title,
						// summary, description and category are copied over below.
						playlistExpander = 
								new Playlist.PlaylistExpander (
										inplaylist.id,
										inplaylist.name);
						final String[] files = 
								res.getStringArray 
								(playlistFilesResourceId);
						final String[] titles = 
								res.getStringArray 
								(playlistTitlesResourceId);
						final String[] descriptions = 
								res.getStringArray 
								(playlistDescriptionsResourceId);
						final String[] trackTypeStrings = 
								res.getStringArray 
								(playlistTrackTypesResourceId);
						playlistExpander.title = 
								inplaylist.title;
						playlistExpander.summary = 
								inplaylist.summary;
						playlistExpander.description = 
								inplaylist.description;
						playlistExpander.category = 
								inplaylist.category;
						playlist = playlistExpander.expand (files, 
								titles, descriptions,
								trackTypeStrings).build();
					}
				}
				
				// Cancellation is checked before the result. An expansion cancelled midway reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && 
						playlistExpander.isCancelled()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError ( null, playlistId); 
				} else if (playlist != null) {
					setStatus ( PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded (playlist);
					final Intent broadCastIntent = new Intent();
					broadCastIntent.setAction 
							(BROADCAST_PREFIX + 
									".PLAYLIST_EXPANDED");
					broadCastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist; 
					broadCastIntent.putExtra (EXTRA_PLAYLIST_ID , 
							playlist.id);
					broadcastManager.sendBroadcast (broadCastIntent);
					if (saveAfterExpanding) { 
						// Runs within the same intent, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist (playlist, filename);
					} 
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING );
					broadcastError (null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				final String filename = 
						intent.getStringExtra (EXTRA_FILENAME);
				// Saves whatever playlist is current. With no current playlist or no file name
				// this ends in ERROR_SAVING.
				savePlaylist (PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			} 
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
	 * reach work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand
	(final Intent intent, final int flags, final int startId) {
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super and queued, and onHandleIntent then
			// ignores ACTION_CANCEL.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Loads a playlist from the given file. Returns null when the playlist
	 * is stale, cancelled or could not be read.
	 * @param filename
	 * @param max_age
	 */
	private final Playlist loadPlaylist (final String filename, 
			final long max_age) { 
		Playlist playlist = null; 
		playlistLoader = new Playlist.PlaylistLoader ();
		try {
			// Taken before loading starts, so the age is measured from the start of the load.
			final long instanceCreationTime = 
					System.currentTimeMillis(); 
			playlistLoader.load (this , filename);
			if (playlistLoader.isCancelled()) { 
				playlist = null;
			} else if (playlistLoader.hasFailed()) {
				setStatus (PlaylistStatus.ERROR_LOADING);
				playlist = null;
			} else {
				// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
				// earlier, the age exceeds the limit and the result is STALE. A negative age,
				// meaning a timestamp in the future, is also treated as stale.
				final long playlistSummaryAge = 
						instanceCreationTime - playlistLoader.timestamp;
				// If the playlist time is specified as a positive integer, 
				// don't let the playlist age past that age. If it has expired,
				// return it as a null playlist.
				if (max_age > 0 && 
						(playlistSummaryAge < 0 || 
						playlistSummaryAge > max_age)) { 
					setStatus (PlaylistStatus.STALE);
					playlist = null;
				} else { 
					playlist = playlistLoader.readPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					// AudioService is notified only for a fresh playlist.
					AudioService.onPlaylistLoaded (playlist);
				}
			}
		} catch (final FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay
			// ahead of the broader one to report NOT_FOUND.
			setStatus (PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}


	private final void savePlaylist 
	(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || 
				"".equals(filename)) { 
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null); 
		} else {
			setStatus (PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this saving loader
			// rather than an earlier load.
			playlistLoader = new Playlist.PlaylistLoader (playlist);
			try { 
				playlistLoader.save (this, filename );
				setStatus (PlaylistStatus.SAVED);
				broadcastPlaylistSaved (filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError (filename, null); 
			}			
		}
	}

	private final void broadcastPlaylistSaved (String filename) { 
		final Intent intent = new Intent();
		intent.setAction 
		(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		
		intent.putExtra (EXTRA_FILENAME , filename);
		broadcastManager.sendBroadcast (intent);
	}
	
	
	
	/**
	 * The field and the stored preference change together, so readStatus elsewhere sees the same
	 * state as this service.
	 */
	private final void setStatus (final PlaylistStatus status) {
		this.status = status;
		saveStatus (PREF_KEY_STATUS, status);
	}
	
	private final void saveStatus (final String key, final PlaylistStatus status) { 
		final SharedPreferences pref = getSharedPreferences 
				(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString (key, status.name() ); 
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * playlist id are added only when non-null.
	 */
	private final void broadcastError (String filename, String playlistId) {
		// Alert the player that another load failed
		final Intent broadCastIntent = new Intent();
		broadCastIntent.setAction 
		(BROADCAST_PREFIX + ".ERROR");
		broadCastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra (EXTRA_STATUS, status.name() );
		if (filename != null) { 
			broadCastIntent.putExtra (EXTRA_FILENAME , filename);
		}
		if (playlistId != null) { 
			broadCastIntent.putExtra (EXTRA_PLAYLIST_ID , playlistId);
		}
		broadcastManager.sendBroadcast ( broadCastIntent );
	}
	
	/** 
	 * Getter for the current playlist
	 * @return the playlist 
	 */
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** 
	 * Setter for the current playlist
	 */
	static final void setCurrentPlaylist (final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
}
