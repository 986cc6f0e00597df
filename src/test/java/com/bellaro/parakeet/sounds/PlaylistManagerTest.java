/*
 * Exercises the PlaylistManager service through intents. Each test builds a load, expand, save or
 * cancel intent, start addresses it to a manager class, and AndroidHost, polled by runUntil,
 * delivers the intents to onStartCommand in start order. Outcomes are read from the broadcasts
 * BroadcastLog records, whose EXTRA_STATUS string names the result, and from the static current
 * playlist, which setUp clears. The last test repeats expand and load against three copied manager
 * classes whose actions and broadcasts carry their own prefixes.
 */
package com.bellaro.parakeet.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Built from the prefix by hand, so a renamed suffix in PlaylistManager shows up as a
     * timed-out wait, not a compile error.
     */
    private static final String LOADED = PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String NOT_LOADED = PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String SAVED = PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String ERROR = PlaylistManager.BROADCAST_ERROR;

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private BroadcastLog log;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Registered before any intent is started, so no broadcast can be missed.
        log = new BroadcastLog(app, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static Intent expandIntent(String action, String fileName) {
        // Points the expand at the track arrays in resources and asks for a save under fileName
        // afterwards, so one request yields both EXPANDED and SAVED.
        return new Intent(action)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void start(Intent intent) {
        // Leaves an explicit component in place, so the copied managers in the last test receive
        // their own intents; only intents without one go to PlaylistManager.
        if (intent.getComponent() == null) {
            intent.setClass(app, PlaylistManager.class);
        }
        // Robolectric only records the start; nothing runs until host.runUntil hands the intent
        // over.
        app.startService(intent);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            // Joins title, location, description and type with spaces, for example "Warble
            // warble.wav A long warble audio/wav", so one equals compares all four fields.
            titles.add(item.title + " " + item.location + " " + item.description + " " + item.type);
        }
        return titles;
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedAsNotFound() {
        // A missing file ends in NOT_LOADED with status NOT_FOUND, and the same status is kept
        // where readStatus(app) finds it.
        start(PlaylistManager.createLoadIntent(app, "missing.json"));
        host.runUntil(() -> log.has(NOT_LOADED));
        assertEquals("NOT_FOUND", log.first(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadBringsItBack() {
        // An expand keeps the id and title of the current playlist and fills in its tracks from
        // the resource arrays.
        Playlist original = new Playlist("sounds", "Sounds");
        original.title = "All the sounds";
        PlaylistManager.setCurrentPlaylist(original);
        start(expandIntent(PlaylistManager.ACTION_EXPAND, "list.json"));
        // Waiting for SAVED is enough: the save follows the expand, and EXPANDED is then checked
        // as already logged.
        host.runUntil(() -> log.has(SAVED));
        assertTrue(log.has(EXPANDED));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Warble warble.wav A long warble audio/wav", titles(expanded).get(2));
        assertEquals("All the sounds", expanded.title);
        // assertSame shows AudioService holds the very same playlist instance, not a copy.
        assertSame(expanded, AudioService.getCurrentPlaylist());

        // Clearing the static playlist forces the load to read list.json from disk; equal track
        // fields, id and title show the round trip keeps them all.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "list.json"));
        host.runUntil(() -> log.has(LOADED));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(expanded), titles(loaded));
        assertEquals("sounds", loaded.id);
        assertEquals("All the sounds", loaded.title);
        assertSame(loaded, AudioService.getCurrentPlaylist());
        // A file written moments ago is within the default maximum age, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        // Saves through PlaylistLoader directly, without the service, then sleeps 20 ms so the
        // file is older than the 10 ms maximum age given below: 20 > 10 makes it STALE.
        new Playlist.PlaylistLoader(new Playlist("sounds", "Sounds")).save(app, "old.json");
        Thread.sleep(20);
        start(PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        host.runUntil(() -> log.has(NOT_LOADED));
        assertEquals("STALE", log.first(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));
        // A stale file is not loaded, so the current playlist stays null.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsNotLoaded() throws Exception {
        // The empty file exists but holds no playlist, so the load gives ERROR_LOADING rather than
        // NOT_FOUND, and the loading flag must be cleared after the failure.
        app.openFileOutput("broken.json", 0).close();
        start(PlaylistManager.createLoadIntent(app, "broken.json"));
        host.runUntil(() -> log.has(NOT_LOADED));
        assertEquals("ERROR_LOADING", log.first(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertFalse(PlaylistManager.isLoading(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void badRequestsEndInErrors() {
        // An empty file name is a bad request, answered with BROADCAST_ERROR rather than
        // NOT_LOADED.
        start(PlaylistManager.createLoadIntent(app, ""));
        host.runUntil(() -> log.has(ERROR));
        assertEquals("ERROR_LOADING", log.first(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));

        // Clearing the log between requests lets each first(ERROR) see only the latest request's
        // error.
        log.received.clear();
        // setUp cleared the current playlist, so there is nothing to save and the request fails as
        // ERROR_SAVING.
        start(new Intent(PlaylistManager.ACTION_SAVE).putExtra(PlaylistManager.EXTRA_FILENAME, "list.json"));
        host.runUntil(() -> log.has(ERROR));
        assertEquals("ERROR_SAVING", log.first(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));

        log.received.clear();
        // Expanding with no current playlist fails as ERROR_EXPANDING and writes no file, even
        // though a save after expanding was asked for.
        start(expandIntent(PlaylistManager.ACTION_EXPAND, "list.json"));
        host.runUntil(() -> log.has(ERROR));
        assertEquals("ERROR_EXPANDING", log.first(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelEndsAnExpandInCancelledExpanding() {
        PlaylistManager.setCurrentPlaylist(new Playlist("sounds", "Sounds"));
        // The cancel is started before the expand, and the host runs intents in start order; the
        // expand then ends as CANCELLED_EXPANDING with no EXPANDED broadcast and no file.
        start(new Intent(PlaylistManager.ACTION_CANCEL));
        start(expandIntent(PlaylistManager.ACTION_EXPAND, "list.json"));
        host.runUntil(() -> log.has(ERROR));
        assertEquals("CANCELLED_EXPANDING", log.first(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertFalse(log.has(EXPANDED));
        assertFalse(app.getFileStreamPath("list.json").exists());

        // a load queued behind the expand shows where the expand's broadcasts end
        start(PlaylistManager.createLoadIntent(app, "missing.json"));
        host.runUntil(() -> log.received.size() > 1);
        // Index 1 because the expand's single error sits at index 0; the load reports
        // CANCELLED_LOADING rather than NOT_FOUND even though its file is missing.
        assertEquals("CANCELLED_LOADING", log.received.get(1).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void theCopiesExpandSaveAndLoadUnderTheirOwnActions() throws Exception {
        // One empty file is shared by all three copies, giving each a load that must fail.
        app.openFileOutput("broken.json", 0).close();
        // Each copy's actions are its prefix plus action.EXPAND or action.LOAD, and its broadcasts
        // are the prefix plus broadcast.NAME, so the logs built from PlaylistManager's constants
        // never see them.
        String[] prefixes = {
                Audioplayer_1585749931_9626f7c715_PlaylistManager.getActionPrefix(),
                Audioplayer_1585750506_9858f14e42_PlaylistManager.getActionPrefix(),
                Audioplayer_1585750768_0394715d1c_PlaylistManager.getActionPrefix()};
        Audioplayer_1585749931_9626f7c715_PlaylistManager.setCurrentPlaylist(new Playlist("a", "A"));
        // The second copy names its accessors setCurrent and getCurrent instead of
        // setCurrentPlaylist and getCurrentPlaylist.
        Audioplayer_1585750506_9858f14e42_PlaylistManager.setCurrent(new Playlist("b", "B"));
        Audioplayer_1585750768_0394715d1c_PlaylistManager.setCurrentPlaylist(new Playlist("c", "C"));
        Class<?>[] managers = {
                Audioplayer_1585749931_9626f7c715_PlaylistManager.class,
                Audioplayer_1585750506_9858f14e42_PlaylistManager.class,
                Audioplayer_1585750768_0394715d1c_PlaylistManager.class};
        for (int i = 0; i < prefixes.length; i++) {
            String prefix = prefixes[i];
            // A fresh log per copy, so has sees only that copy's broadcasts; the earlier logs stay
            // registered but are no longer read.
            BroadcastLog copyLog = new BroadcastLog(app, prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED");
            String fileName = "copy" + i + ".json";
            // setClass overrides start's default and sends the intent to its copy; the EXTRA_ keys
            // are PlaylistManager's, and the copies read the same ones.
            start(expandIntent(prefix + "action.EXPAND", fileName).setClass(app, managers[i]));
            host.runUntil(() -> copyLog.has(prefix + "broadcast.PLAYLIST_SAVED"));
            // Every copy also publishes its expanded playlist to AudioService.
            assertEquals(3, AudioService.getCurrentPlaylist().tracks.size());
            // The broken file must first end in NOT_LOADED with ERROR_LOADING; only then is the
            // saved file loaded.
            start(new Intent(prefix + "action.LOAD").setClass(app, managers[i])
                    .putExtra(PlaylistManager.EXTRA_FILENAME, "broken.json"));
            host.runUntil(() -> copyLog.has(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
            assertEquals("ERROR_LOADING", copyLog.first(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                    .getStringExtra(PlaylistManager.EXTRA_STATUS));
            start(new Intent(prefix + "action.LOAD").setClass(app, managers[i])
                    .putExtra(PlaylistManager.EXTRA_FILENAME, fileName));
            host.runUntil(() -> copyLog.has(prefix + "broadcast.PLAYLIST_LOADED"));
        }
        // After the loop, copies one and two hold the three reloaded tracks, while the third
        // copy's current playlist still has id c, the id it was given before expanding.
        assertEquals(3, Audioplayer_1585749931_9626f7c715_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(3, Audioplayer_1585750506_9858f14e42_PlaylistManager.getCurrent().tracks.size());
        assertEquals("c", Audioplayer_1585750768_0394715d1c_PlaylistManager.getCurrentPlaylist().id);
    }
}
