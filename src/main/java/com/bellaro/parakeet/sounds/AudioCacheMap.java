/*
 * Keeps per-url download state in an access-ordered LinkedHashMap, so each get moves an entry to
 * the end and eviction takes the front. Reading and writing methods synchronize on the map. Adding
 * past maxItems evicts through removeEldestEntry, which deletes the evicted item's file and tells
 * cacheListener. Status changes reach statusListener outside the lock. save writes entries least
 * recently used first and load re-adds them in that order, so the use order survives a round trip.
 */
package com.bellaro.parakeet.sounds;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheItems of one audio cache by url, at most maxItems of them: adding one more drops the
 * item used least recently, and deletes its downloaded file. The downloaded files lie in the app's
 * folder on the external storage. Saved to and loaded from a named app file as JSON.
 */
public class AudioCacheMap {

    /**
     * Told of each file that the map deletes
     */
    public interface CacheListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    /**
     * A map that holds nothing
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by puts on another; it runs while the
     * map's lock is held.
     */
    public volatile CacheListener cacheListener;

    /**
     * setStatus reads this once into a local and calls it without holding the map's lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;

    private final int maxItems;

    /**
     * The third constructor argument, true, orders entries by access, so get and put move a url to
     * the end while containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Runs after each put. With maxItems 3, a fourth distinct url makes size 4 and
                    // evicts the front entry.
                    if (size() <= maxItems) {
                        return false;
                    }
                    CacheItem item = eldest.getValue();
                    // Only a downloaded item with a file name has a file to delete; other evicted
                    // items simply vanish. The listener receives File.delete's result, which is
                    // false when nothing was removed.
                    if (item.downloaded && !item.fileName.isEmpty()) {
                        File file = new File(getDirectory(), item.fileName);
                        boolean deleted = file.delete();
                        CacheListener listener = cacheListener;
                        if (listener != null) {
                            listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                        }
                    }
                    return true;
                }
            };

    public AudioCacheMap(int maxItems, CacheListener cacheListener) {
        this.maxItems = maxItems;
        this.cacheListener = cacheListener;
    }

    /**
     * @return the item of the url, added if it is not tracked yet
     */
    private CacheItem track(String url) {
        // Uses get rather than containsKey, so tracking an existing url also marks it as recently
        // used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // This put may evict the least recently used item when the map is full.
            items.put(url, item);
        }
        return item;
    }

    /**
     * @return the item of the url, or an empty item if it is not tracked
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An untracked url is not added, so reads never evict anything; they still move a tracked
        // url to the end.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    public synchronized void setFileName(String url, String fileName) {
        track(url).fileName = fileName;
    }

    /**
     * @return a local file name that no other download has, ending like the url
     */
    public String createFileName(String url) {
        // Reads no map state, so it needs no lock; the random UUID prefix keeps two downloads with
        // the same base name apart.
        return UUID.randomUUID() + "-" + AudioCacheService.getBaseName(url);
    }

    /**
     * @return the full path of the url's local file, or empty if it has none
     */
    public synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        // An empty file name gives an empty path rather than the bare directory.
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * @return the folder of the downloaded files: the app's music folder on the external storage
     */
    public String getDirectory() {
        // Rebuilt from Environment.getExternalStorageDirectory on each call; DIRECTORY_MUSIC makes
        // the path end in files/Music.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bellaro.parakeet.sounds/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Sets the status, and tells the statusListener when it changed
     */
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        // The old and new status are compared under the lock, so two threads setting the same
        // status send only one notification.
        synchronized (this) {
            CacheItem item = track(url);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        // The listener runs after the lock is released, so other threads can use the map while it
        // runs.
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int milliseconds) {
        track(url).progress = milliseconds;
    }

    public void setProgress(String url, int milliseconds, CacheItem.Status status) {
        // Progress and status are set under two separate holds of the lock, so another thread may
        // see the new progress with the old status in between.
        setProgress(url, milliseconds);
        setStatus(url, status);
    }

    /**
     * Adds the items of another map, replacing those of the same url
     */
    public void addCacheItems(AudioCacheMap other) {
        Map<String, CacheItem> added;
        // The other map is copied under its own lock, and only then is this map locked, so the two
        // locks are never held together.
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so entries beyond maxItems evict this map's least recently
            // used items and delete their files. The CacheItem objects are shared with the other
            // map, not copied.
            items.putAll(added);
        }
    }

    /**
     * Writes the items to the named app file
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            // Iteration follows access order, least recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The status is stored by its enum name, which load turns back into the enum with
                // valueOf.
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A JSON error is reported as IOException, the only checked failure that callers
            // handle.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the named app file
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read or holds no cache
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream, when read returns -1.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Sized by the current cache size, not by the number of entries in the file. With size 2
        // and three saved entries, the first entry is evicted during loading and, if it was
        // downloaded, its file is deleted with no listener to tell.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Entries are re-added in file order, which rebuilds the saved use order.
                CacheItem item = map.track(json.getString("url"));
                item.fileName = json.getString("fileName");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
