package com.bellaro.parakeet.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current AudioCacheMap and its file name. Starts the saver, loader, downloader and
 * updater services, follows their results through local broadcasts, and re-broadcasts them under
 * AudioCache actions. The static caches map holds AudioCacheMap objects by file name and outlives
 * any one instance of this service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Names the AudioCacheService global shared preferences file
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * The filename of the current cache
     */
    private String currentFileName = "";

    /**
     * The filename of the cache being saved, empty if none
     */
    private String savingFileName;

    /**
     * The filename of the cache being loaded, empty if none
     */
    private String loadingFileName;

    /**
     * Sends and receives local broadcasts
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives local broadcasts from the AudioCacheSaver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives local broadcasts from the AudioCacheLoader
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives local broadcasts from the FileDownloader
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives local broadcasts from AudioCacheUpdater
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Listener notified of item status changes
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * The filename of the cache to be loaded after the current save is completed
     */
    private String pendingFileName = "";

    /**
     * Stores the AudioCacheMap instances
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * urls of items pending download
     */
    private Set<String> pendingDownloads;

    /**
     * the number of downloads currently active
     */
    private int activeDownloads;

    /**
     * the current notification builder
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * displays notifications
     */
    private NotificationManager notificationManager;

    /**
     * Time when status was last changed
     */
    private long lastChangeTime;

    /**
     * Time when the cache was last saved
     */
    private long lastSaveTime;

    /**
     * Broadcasts the results of file deletions made by the cache
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        // Deletions made by the map itself are broadcast as DELETED on success, and as ERROR
        // naming the path on failure.
        @Override
        public final void onFileDeleted(String url_or_filename, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(url_or_filename, path);
            }
            else {
                broadcastErrorMessage(url_or_filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Holds the CacheItems of the current cache
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), cacheListener);

    /**
     * Records and broadcasts item status changes
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Every status change stamps lastChangeTime, which keeps hasUnsavedChanges true until the
        // next successful save. It then broadcasts STATUS_CHANGE and forwards the change to
        // listener when one is set.
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast change
            Intent intent = new Intent();
            intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellaro.parakeet.sounds.extra.STATUS", status.name());
            intent.putExtra("com.bellaro.parakeet.sounds.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    /**
     * Each call counts one active download. decrementActiveDownloads removes the notification only
     * when the count is back to zero, so every call needs a matching decrement.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName. startSaver ignores an empty name, so nothing is written before
     * a file is named.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Makes the named cache current. With no map registered under the name, a new map is
     * registered, holding the items of the previous map when merging is asked for, and the loader
     * is started; the LOADED handler calls back here with merging on once the load for the
     * still-current name finishes. With a registered map, that map is reused, and the items of the
     * previous map are added into it only when merging is asked for and it is a different object.
     */
    private void setCurrentFile(String cacheFileName, boolean mergePrevious) {
        AudioCacheMap cache = getCache(cacheFileName);
        if(cache == null) {
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(getCacheSize(), cacheListener);
            if(mergePrevious && (previous != null)) {
                this.cache.addCacheItems(previous);
            }
            this.cache.statusListener = statusListener;
            // Registered before the loader starts, so later getCache calls for this name return
            // this same map.
            registerCache(cacheFileName, this.cache);
            startLoader(cacheFileName);
        }
        else {
            // Listeners are re-attached because onDestroy clears them on maps that remain
            // registered.
            cache.cacheListener = cacheListener;
            cache.statusListener = statusListener;
            // if merging and previous cache exists merge the cache items into the current
            // and replace it
            if(mergePrevious && (this.cache != null) && (cache != this.cache)) {
                cache.addCacheItems(this.cache);
            }
            this.cache = cache;
        }
        // The name changes at once, even while the load is still running.
        currentFileName = cacheFileName;
    }

    /**
     * Broadcast notification of a loaded cache
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME",cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast notification of an error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so progress updates change the same builder. The channel id
     * "audio_cache" matches the channel created in onCreate on API 26 and above. setOnlyAlertOnce
     * keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Broadcast notification of an error with a message
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast notification of download already in the cache
     */
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results for savingFileName. A result for any other name comes from a save
     * that has since been replaced, and it is ignored. Each outcome clears savingFileName so the
     * same name can be saved again, then starts the load that was waiting on this save, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(savingFileName)) {
                        // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                        // the changes still count as unsaved.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(fileName);
                        savingFileName = "";
                        if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(savingFileName)) {
                        broadcastCancelled(savingFileName);
                        savingFileName = "";
                        if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast notification of a cancelled save or load
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast notification of a saved cache
     */
    final void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME",cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the number of items to have in the cache
     * @return the number of items to have in the cache
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Saves the current cache to the specified file
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }


    /**
     * Determines if the cache has unsaved changes
     * @return true if the cache has unsaved changes
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts the AudioCacheSaver to save the cache
     */
    private void startSaver(String fileName, final AudioCacheMap cache) {
        if((fileName == null) || (fileName.length() <= 0))
            return;
        if(cache == null)
            return;
        if(!fileName.equals(savingFileName)) { // If not already saving
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is handed only the file name, so the map is registered under that name
            // first.
            registerCache(fileName, cache);
            intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On API 26 and above this uses startForegroundService, which obliges the started
            // service to call startForeground.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a Loader to load the specified named cache
     */
    final void startLoader(final String fileName) {
        if((fileName == null) || (fileName.length() <= 0))
            return;
        if(!fileName.equals(loadingFileName)) { // If not already loading
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // If it was pending, it is not pending anymore
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to the specified cache file, saving the current cache first if one is named
     * @param fileName switches to the named cache
     */
    public final void switchCacheFile(String fileName) {
        if(fileName.length() > 0) {
            if(cache != null) { // was initialized
                if(fileName.equals(currentFileName)) { // already loaded
                    return;
                }
                if((currentFileName == null) || (currentFileName.length() <= 0)) { // no current name
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCache(currentFileName, cache); // ensure registered
                // save the current cache
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Loads the specified cache file and merges it into the current cache
     */
    public final void loadAndMerge(String fileName) {
        if(fileName.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null) {
                notfound = prefs.getBoolean("notfound_"+fileName, false);
            }
            if(!notfound) {
                if(!fileName.equals(currentFileName)) { // does not match current
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.bellaro.parakeet.sounds.extra.FILENAME", fileName);
                    // AudioCacheLoaderReceiver checks the result broadcasts for this same extra
                    // and routes them to mergeCache instead of setCurrentFile.
                    intent.putExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Merges and deletes the <code>AudioCacheMap</code> objects associated with the file
     * @param fileName the filename of the cache to be merged into the current cache
     * @return <code>true</code> if the merger is completed, <code>false</code> otherwise
     */
    private boolean mergeCache(String fileName) {
        if((fileName == null) || (fileName.length() <= 0))
            return false;
        // does not match current cache name
        if(!fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if(cache != null) {
                cache.cacheListener = cacheListener;
                cache.statusListener = statusListener;
                // merge the active cache into it and make it the active cache
                if((cache != this.cache) && (this.cache != null)) {
                    cache.addCacheItems(this.cache);
                }
                this.cache = cache; // save the merged cache as the current cache
                registerCache(currentFileName, cache); // register it
                // delete the file and all its data
                {
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if(file.exists()) {
                        // The outcome of this deletion is not checked.
                        FileDeleteTask.Callback listener = new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                            }
                        };
                        FileDeleteTask deleter = new FileDeleteTask(listener);
                        deleter.execute(new String[]{path});
                    }
                }
                // Marked not found whatever the deletion outcome, so loadAndMerge never loads this
                // name again.
                markNotFound(this, fileName);
                // remove it from the cache of <code>AudioCacheMap</code> objects
                if(caches != null) {
                    // Dropped from the static map, so getCache no longer returns the
                    // merged-away map under its old name.
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Register an AudioCacheMap with the specified name
     * @param fileName a caches filename
     * @param cache contains CacheItem items
     */
    public static void registerCache(String fileName, final AudioCacheMap cache) {
        if((fileName != null) && (fileName.length() > 0)) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(cache != null) {
                caches.put(fileName, cache);
            }
            else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Get an AudioCacheMap with the specified name
     * @param fileName a caches filename
     * @return a named AudioCacheMap object or null if it is not stored
     */
    public static AudioCacheMap getCache(String fileName) {
        if((fileName != null) && (fileName.length() > 0)) {
            if(caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Marks the specified cache filename as not found, so future attempts to merge it will be
     * bypassed
     * @param context The context of the shared preferences
     * @param fileName a caches filename
     */
    private static void markNotFound(Context context, String fileName) {
        if((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Get the cache item of the specified path
     * @return the cache item, or an empty item if there is no cache
     */
    public final CacheItem getItem(String path) {
        if(cache != null)
            return cache.getItem(path);
        return CacheItem.empty();
    }

    /**
     * Download the specified path if it is not already downloaded
     * @param uri uri of file to be downloaded
     * @return true if the download is running, was started, or the file is already cached
     */
    public final boolean downloadDefault(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Download the specified path
     * @param uri uri of file to be downloaded
     * @param overwrite true = overwrite the file on disk if it exists, false = only download if it does not exist
     * @return true if the download is running, was started, or the file is already cached
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if(isPending(uri)) { // if aleady downloading return true
            return true;
        }
        if((cache != null) && (uri != null) && (uri.length() > 0)) {
            // if the file already exists at the destination then broadcast that it already exists
            if(!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                File file = new File(path);
                if(file.exists()) {
                    // Set to READY, not DOWNLOADED, and nothing is fetched.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if(NetworkState.isAvailable()) { // if web available
                // Counts one active download and puts the service in the foreground; later progress
                // broadcasts fill in the file name.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A fresh local name is assigned before TO_PATH is taken from getFilePath below.
                String tempFileName = cache.createFileName(uri);
                cache.setFileName(uri, tempFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
                intent.putExtra("com.bellaro.parakeet.sounds.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.bellaro.parakeet.sounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache name. FileDownloaderReceiver compares
                // this tag with currentFileName to tell whether the result belongs to the current
                // file after a switch.
                intent.putExtra("com.bellaro.parakeet.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                long startTime = System.currentTimeMillis();
                intent.putExtra("com.bellaro.parakeet.sounds.extra.TIMESTAMP", startTime);
                if(autoplay_intent != null) {
                    intent.putExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                intent.putExtra("com.bellaro.parakeet.sounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.bellaro.parakeet.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Recorded as pending, so repeat calls for this uri return early and the result
                // handlers know to lower the active count.
                addPendingDownload(uri);
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * The set ignores duplicates, so a uri re-added by a DOWNLOADING broadcast stays a single
     * entry.
     */
    private void addPendingDownload(String path) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(path);
    }

    /**
     * The set is dropped when it becomes empty; isPending treats null as empty.
     */
    private void removePendingDownload(String path) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(path);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at zero to absorb extra decrements. When the last download ends,
     * unsaved changes are saved before the notification is removed.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            saveIfChanged();
            activeDownloads = 0;
            stopForeground(true); // remove notification
        }
    }

    /**
     * Returns the last path segment of the specified path
     * @param path a file path
     * @return the part after the last separator, or an empty string if the path is null
     */
    static String getBaseName(String path) {
        if(path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if(index < 0) {
            index = path.lastIndexOf('\\');
        }
        if(index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Sets the progress and status of the specified item
     * @param uri Identifies the item
     */
    public final void setItemProgressState(String uri, int milliseconds, CacheItem.Status status) {
        if(cache != null)
            cache.setProgress(uri, milliseconds, status);
    }

    /**
     * Sets the progress of the specified item
     * @param uri Identifies the item
     */
    public final void setItemProgress(String uri, int milliseconds) {
        if(cache != null)
            cache.setProgress(uri, milliseconds);
    }

    /**
     * Sets the status of the specified item
     * @param uri Identifies the item
     * @param state value to set state to
     */
    public final void setItemState(String uri, CacheItem.Status state) {
        if(cache != null)
            cache.setStatus(uri, state);
    }

    /**
     * Sets whether the specified item is downloaded
     * @param uri Identifies the item
     * @param value value to set the flag to
     */
    public final void setItemFlag(String uri, boolean value) {
        if(cache != null)
            cache.setDownloaded(uri, value);
    }

    /**
     * Cancel download of the specified uri
     * @param uri uri of file that is being downloaded
     */
    public final void cancelDownload(String uri) {
        if((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.Status state = cache.getStatus(uri);
            if((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.bellaro.parakeet.sounds.FileDownloader.action.CANCEL",null,getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
                long startTime = System.currentTimeMillis();
                intent.putExtra("com.bellaro.parakeet.sounds.extra.TIMESTAMP", startTime);
                // cache file name
                intent.putExtra("com.bellaro.parakeet.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the downloaded file of the specified uri
     * @param uri uri of the downloaded file
     * @return true if the item was downloaded and its deletion was handled
     */
    public final boolean deleteItem(final String uri) {
        if((cache != null) && (uri != null) && (uri.length() > 0)) {
            if(NetworkState.isAvailable()) { // if web available
                if(cache.isDownloaded(uri)) {
                    final String path = cache.getFilePath(uri);
                    if((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if(file.exists()) {
                            FileDeleteTask.Callback listener = new FileDeleteTask.Callback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    if(deleted) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask deleter = new FileDeleteTask(listener);
                            deleter.execute(new String[]{path});
                        }
                        else {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Broadcast notification of a file deletion
     * @param uri the url of the file that was deleted
     * @param path the path of the file that was deleted
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Determines if URL is being downloaded
     * @param uri uri of file to be downloaded
     * @return true if the uri is pending downloading
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * Determines locally stored file name matching the URI
     * @param uri URI of file
     * @return The file name, or an empty string if there is no cache
     */
    public final String getFileName(String uri) {
        if(cache != null) {
            return cache.getFileName(uri);
        }
        else {
            return "";
        }
    }

    /**
     * Determines if a file is tracked in the cache
     * @param path path of file
     * @return true if the file is tracked
     */
    public final boolean isTracked(String path) {
        if(cache != null) {
            return cache.contains(path);
        }
        else {
            return false;
        }
    }

    /**
     * Determines if a file is marked as downloaded in the cache
     * @param path path of file
     * @return true if the file is marked as downloaded
     */
    public final boolean isCached(String path) {
        if(cache != null) {
            return cache.isDownloaded(path);
        }
        return false;
    }

    /**
     * Determines the full path of the audio cache
     * @return path of the cache
     */
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Get full path of file
     * @param path path of file
     * @return full path of file, or empty if there is no cache
     */
    public final String getFilePath(String path) {
        if(cache != null) {
            return cache.getFilePath(path);
        }
        return "";
    }

    /**
     * Download results carry the AUDIO_CACHE_FILENAME that was current when the request was made.
     * A result tagged with another name is applied to the current map only if that map tracks the
     * uri. This receiver is registered in onCreate after cache is set and removed in onDestroy
     * before cache is cleared, so cache is not null here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.AUDIO_CACHE_FILENAME");
            boolean fromCurrentFile = (cacheFileName != null) && cacheFileName.equals(currentFileName);
            if ("com.bellaro.parakeet.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(!fromCurrentFile) {
                        if(!cache.contains(from_uri)) { // not in current cache
                            return; // ignore notifications that do not match current cache
                        }
                    }
                    String toPath = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.TO_PATH");

                    // The uri is also added to the pending set, which ignores it if already
                    // present, so the final DOWNLOADED, CANCELLED or ERROR result removes it
                    // again.
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from_uri);
                    broadcastDownloading(from_uri, toPath);
                }
            }
            else if ("com.bellaro.parakeet.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(fromCurrentFile || cache.contains(from_uri)) { // for the current cache or tracked by it
                        String toPath = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.TO_PATH");
                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent pintent = intent.getParcelableExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY_INTENT");
                            if(pintent != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as complete.
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePendingDownload clears the entry. A result for the
                        // current file always lowers the active count.
                        boolean wasPending = fromCurrentFile || isPending(from_uri);
                        removePendingDownload(from_uri);
                        broadcastDownloaded(from_uri, toPath);
                        if(wasPending)
                            decrementActiveDownloads();
                    }
                    // The file that requested the download is asked, through AudioCacheUpdater, to
                    // record it as downloaded. This happens even when the current map also tracks
                    // the uri. A missing tag is ignored by requestSetDownloaded.
                    if(!fromCurrentFile) { // downloaded for another cache file
                        notifyAudioCache(cacheFileName, from_uri, intent);
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(fromCurrentFile || cache.contains(from_uri)) { // for the current cache or tracked by it
                        // Both counts default to 0 when the extras are missing. setProgress takes
                        // ints, so the casts truncate sizes above Integer.MAX_VALUE bytes (about 2
                        // GiB).
                        long progress = intent.getLongExtra("com.bellaro.parakeet.sounds.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bellaro.parakeet.sounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.TO_PATH");
                        String baseName = toPath != null ? getBaseName(toPath) : "";

                        Notification notification = getNotificationBuilder().setContentText(baseName)
                                .setProgress((int)total, (int)progress, false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(fromCurrentFile || cache.contains(from_uri)) { // for the current cache or tracked by it
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                        if(fromCurrentFile || isPending(from_uri)) {
                            removePendingDownload(from_uri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(fromCurrentFile || cache.contains(from_uri)) { // for the current cache or tracked by it
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.ERROR_MESSAGE");
                        if((message != null) && (message.length() > 0)) {
                            // Only the message is forwarded, not the uri of the failed download.
                            broadcastErrorMessage(message);
                        }
                        else {
                            broadcastError();
                        }
                        if(fromCurrentFile || isPending(from_uri)) {
                            removePendingDownload(from_uri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the AudioCacheUpdater to mark a download made for another cache file as downloaded
     * @param cacheFileName the cache to notify
     * @param from the download source
     * @param intent the intent with which the original request was made
     */
    private void notifyAudioCache(String cacheFileName, String from, Intent intent) {
        String toPath = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.TO_PATH");
        requestSetDownloaded(cacheFileName, from, toPath, intent);
    }

    /**
     * Results flagged MERGE_AND_DELETE come from loadAndMerge; all others come from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if((fileName != null) && (fileName.length() > 0)) {
                    if(intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE", false)) {
                        // When the merge is refused, the result is dropped and the else branch
                        // below is not tried.
                        if(mergeCache(fileName)) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map back to its file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    }
                    else if(fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);
                        // If it was pending, it is not pending anymore
                        if(fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Counts the loaded map as changed, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(loadingFileName)) {
                        broadcastCancelled(loadingFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                if(intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE", false)) {
                    // Flagged so future loadAndMerge calls for the name skip it.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if(fileName != null) {
                        if(fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
                // A failed merge load is not flagged as not found, so loadAndMerge may try it
                // again.
                if(!intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast notification of a download in progress
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast notification of a downloaded file
     * @param uri the uri of the file that was downloaded
     * @param path the path of the file that was downloaded
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a request to the AudioCacheUpdater to set the specified file as downloaded
     * @param fileName the name of the cached file
     * @param from The download source
     * @param path the path where the item was saved
     */
    final void requestSetDownloaded(String fileName, String from, String path, Intent originalIntent) {
        if((fileName != null) && (!fileName.isEmpty())
            && (from != null) && (!from.isEmpty())
            && (path != null) && (!path.isEmpty())) {
            Intent intent = new Intent("com.bellaro.parakeet.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext() , AudioCacheUpdater.class);
            if(originalIntent != null)
                intent.putExtras(originalIntent.getExtras()); // send the original extras back
            intent.putExtra("com.bellaro.parakeet.sounds.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.bellaro.parakeet.sounds.extra.KEY", from);
            intent.putExtra("com.bellaro.parakeet.sounds.extra.PATH",path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles results from AudioCacheUpdater. A SAVED result is always re-broadcast as DOWNLOADED.
     * The active count is lowered only when the uri is still pending, since FileDownloaderReceiver
     * may already have removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Receive broadcasts from the service
         * @param context the context of the broadcast
         * @param intent the intent that was broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.KEY");
                if((from != null) && (from.length() > 0)) {
                    String path = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.PATH");
                    if(intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY_INTENT");
                        if(pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if(isPending(from)) {
                        removePendingDownload(from);
                        broadcastDownloaded(from, path);
                        decrementActiveDownloads();
                    }
                    else {
                        broadcastDownloaded(from, path);
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.KEY");
                if((uri != null) && (uri.length() > 0)) {
                    if(isPending(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.KEY");
                if((uri != null) && (uri.length() > 0)) {
                    if(isPending(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Broadcast notification of an error carrying only a message
     */
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.parakeet.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.parakeet.sounds.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a binder to this service
     */
    @Override
    public IBinder onBind(Intent intent){
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Allows rebinding
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    /**
     * Creates the notification channel, the cache and the broadcast receivers
     */
    @Override
    public void onCreate(){
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id must match the "audio_cache" used
        // by getNotificationBuilder, and low importance makes the channel silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map left from construction is kept; a null or EMPTY map is replaced.
        if((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getCacheSize(), cacheListener);
        }
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.parakeet.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bellaro.parakeet.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bellaro.parakeet.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bellaro.parakeet.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bellaro.parakeet.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared so no earlier save name blocks startSaver.
            savingFileName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared so no earlier load name blocks startLoader.
            loadingFileName = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bellaro.parakeet.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers and saves unsaved changes
     */
    @Override
    public void onDestroy(){
        // Receivers are removed before the final save. savingFileName is cleared on the way, so
        // the saveIfChanged below is never skipped as a duplicate of a save still running.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so this instance never sees the result of this save
        // and lastSaveTime is not updated by it.
        saveIfChanged();
        // The map can stay registered in the static caches after this service is gone. Its
        // listeners are detached so it cannot call back into a destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Does nothing beyond the default
     */
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Does nothing beyond the default
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Processes a service request
     * @param startId Each stop request received by the service has a unique integer start ID that
     *                corresponds to this startId, so you can stop a request with
     *                stopSelf(startId), which ensures the service does not stop while processing
     *                other start requests
     */
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // The intent and its action must not be null. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed. START and SET_ITEM do
        // nothing beyond starting the service.
        String action = intent.getAction();
        if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.START")) {
        }
        else if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
            // if no filename was specified, used the current filename
            fileName = (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) ? currentFileName : fileName;
            // if no request to check if saving is required or saving is required then save the cache
            if(!intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                // If both the given and the current name are empty, startSaver ignores the
                // request.
                saveCache(fileName);
            }
        }
        else if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FILENAME");
            // if no filename was specified, used the current filename
            fileName = (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) ? currentFileName : fileName;
            startLoader(fileName);
        }
        else if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.bellaro.parakeet.sounds.extra.AUTOPLAY_INTENT");
            // The result is not reported back; progress and completion arrive through the
            // FileDownloader broadcasts.
            download(uri, overwrite, autoplay, autoplay_intent);
        }
        else if(action.equals("com.bellaro.parakeet.sounds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }
}
