/*
 * Playlist is a plain holder of text fields and an ordered track list. Both helpers keep a
 * volatile state that the work checks between steps: a CANCELLED set from another thread ends the
 * work early and stays, and otherwise the work ends in DONE or FAILED. PlaylistLoader keeps its
 * result in its own playlist field, which readPlaylist returns. PlaylistExpander is itself the
 * playlist being filled, and build copies it.
 */
package com.bellaro.parakeet.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks. PlaylistLoader saves and loads it as a JSON
 * file in the app's private files; PlaylistExpander builds one from string-array resources.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String summary;
    public String description;
    public String category;
    public String copyright;
    public String author;
    public String language;
    public String tag;
    public String site;
    public String image;
    public String source;

    /**
     * The tracks, in playing order
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the fields and the tracks of another playlist
     */
    Playlist(Playlist other) {
        // The new list holds the same AudioItem objects as other's, so the two playlists share
        // their items but not their lists.
        this(other.id, other.name);
        title = other.title;
        summary = other.summary;
        description = other.description;
        category = other.category;
        copyright = other.copyright;
        author = other.author;
        language = other.language;
        tag = other.tag;
        site = other.site;
        image = other.image;
        source = other.source;
        tracks.addAll(other.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. A load or save
     * runs on a worker thread while the owner may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written by the thread running load or save and by whoever cancels, hence volatile.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded file was saved, in milliseconds since the epoch
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * Makes a loader that loads a playlist
         */
        public PlaylistLoader() {
        }

        /**
         * Makes a loader that saves the given playlist
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the named file. Content that is no playlist leaves the loader failed.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            // RUNNING replaces any earlier state, so a loader can be used again; a cancel that
            // lands from here on is seen at the next check.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing, with a cancel check after
                // each read of up to 8192 bytes. A cancel returns early, with state CANCELLED and
                // playlist unchanged.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // Read errors, including FileNotFoundException from openFileInput, mark the loader
                // FAILED and still reach the caller.
                state = LoadState.FAILED;
                throw e;
            }
            try {
                // Decoded as UTF-8, the charset that save writes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, id and tracks are required. If one is missing, getLong, getString or
                // getJSONArray throws JSONException and the load fails, though timestamp may
                // already have been set.
                timestamp = json.getLong("timestamp");
                // Every other field is optional and comes back null when absent. save puts nulls
                // too, and putting null removes the key, so a null field comes back as null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.summary = json.optString("summary", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.tag = json.optString("tag", null);
                loaded.site = json.optString("site", null);
                loaded.image = json.optString("image", null);
                loaded.source = json.optString("source", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("location", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // A cancel during parsing discards the parsed playlist, leaving playlist as it was
                // and state CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                // Bad content is not thrown; the caller sees it only through hasFailed.
                state = LoadState.FAILED;
            }
        }

        /**
         * Returns the playlist that was loaded, or null
         */
        public Playlist readPlaylist(Context context) {
            // For a loader made to save, this is the playlist passed in. For one made to load, it
            // stays null until a load reaches DONE.
            return playlist;
        }

        /**
         * Writes the playlist to the named file, with the time of saving
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // openFileOutput with MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The time is taken once the file is open, and it is both written and kept in the
                // loader.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("summary", playlist.summary);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("copyright", playlist.copyright);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("tag", playlist.tag);
                json.put("site", playlist.site);
                json.put("image", playlist.image);
                json.put("source", playlist.source);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Each track becomes an object keyed title, location, description and type,
                    // the four values load passes to AudioItem in that order.
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so callers deal only with IOException; in either case
                // state is FAILED first.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from string-arrays, one track per entry. cancel() may be called from
     * another thread while expand runs.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Its own state, using PlaylistLoader's LoadState values; only PENDING, RUNNING, DONE and
         * CANCELLED are ever set.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Adds a track for each entry of files, with the entries of the other arrays at the same
         * index, and stops when cancelled
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // A cancel before expand starts leaves the tracks untouched.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            // Indexes run over files, so titles, descriptions and trackTypes must be at least as
            // long. With 3 files and 2 titles, for example, the third track throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // A cancel mid-loop keeps the tracks added so far and leaves state CANCELLED rather
            // than DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            // Returning this lets a caller chain expand(...).build().
            return this;
        }

        /**
         * Makes the new playlist
         */
        public Playlist build() {
            // The copy has its own list, so tracks added to this expander later don't reach it,
            // though both share the AudioItem objects.
            return new Playlist(this);
        }
    }
}
