/*
 * Drives AudioplayerActivity end to end under Robolectric. setUp starts a local HTTP server for
 * the sound files, binds a real AudioCacheService through AndroidHost, logs playlist broadcasts
 * and captures every MediaPlayer shadow as it is created. Each test calls launch, which waits for
 * the three-track list, then taps or long-presses the first row. host.runUntil then pumps the main
 * looper and the started services until the expected state appears. The static current playlist is
 * cleared first so no test inherits one, and tearDown destroys the services and stops the server.
 */
package com.bellaro.parakeet.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AndroidHost;
import stubs.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private HttpServer server;
    /**
     * The same service instance the activity binds to, so its isCached and getFilePath reflect the
     * activity's downloads.
     */
    private AudioCacheService cache;
    private BroadcastLog log;
    /**
     * Filled by the create listener set in setUp, in creation order, so players.get(0) is the
     * first MediaPlayer the activity made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Full URL of the first track, the server URL plus chirp.wav; it is also the key the cache
     * files the download under.
     */
    private String chirp;

    @Before
    public void setUp() throws IOException {
        // Cleared before anything starts, so the activity can't reuse a playlist left in static
        // state by an earlier test and must load or expand one.
        PlaylistManager.setCurrentPlaylist(null);
        host = new AndroidHost();
        chirp = app.getString(R.string.sound_server_url) + "chirp.wav";
        // Serves the folder named by the sounds.dir system property, or stubs/sounds when it is
        // unset; it listens on the port of sound_server_url, so it must be stopped in tearDown
        // before the next test binds that port again.
        server = SoundServer.start(app.getString(R.string.sound_server_url),
                new File(System.getProperty("sounds.dir", "stubs/sounds")));
        // Bound before any activity is built, since AndroidHost registers the binder only at this
        // call and the activity's bindService needs it registered.
        cache = host.bindable(AudioCacheService.class);
        log = new BroadcastLog(app, PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_LOADED",
                PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
        // A static listener, so every MediaPlayer created during the test, by any code, adds its
        // shadow to players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * setup takes the activity through create, start and resume; the wait lasts until the
     * RecyclerView has laid out the three rows the tests expect: Chirp, Trill and Warble.
     */
    private RecyclerView launch() {
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView trackList = controller.get().findViewById(R.id.track_list);
        host.runUntil(() -> trackList.getChildCount() == 3);
        return trackList;
    }

    /**
     * Assumes each row view is itself a TextView, and reads laid-out children, so it lists only
     * the rows on screen, not every adapter item.
     */
    private static List<String> titles(RecyclerView trackList) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList.getChildCount(); i++) {
            titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Taps the first track and waits until it plays
     * @return the path of its local file
     */
    private String play(RecyclerView trackList) {
        trackList.getChildAt(0).performClick();
        // Waiting for STARTED, not just for a player to exist, covers the download and the
        // prepare; the fixed MediaInfo from AndroidHost lets prepare complete on any file.
        host.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The cache's local path for the track, which callers use as the key for metadata and data
        // sources.
        return cache.getFilePath(chirp);
    }

    private Dialog longPress(RecyclerView trackList) {
        trackList.getChildAt(0).performLongClick();
        AudioplayerActivity activity = (AudioplayerActivity) trackList.getContext();
        // Either outcome ends the wait: showingTrackInfo for a dialog, or a toast when reading
        // tags fails; in the toast case the returned dialog is ignored by the caller.
        host.runUntil(() -> activity.showingTrackInfo || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFirstStartShowsTheExpandedPlaylistAndTheNextTheSavedOne() {
        // Builds its own controller instead of calling launch so the first instance can later be
        // paused, stopped and destroyed.
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView trackList = first.get().findViewById(R.id.track_list);
        host.runUntil(() -> trackList.getChildCount() == 3);
        assertEquals(Arrays.asList("Chirp", "Trill", "Warble"), titles(trackList));
        // With no saved file yet, the activity must have expanded the playlist from resources.
        assertTrue(log.has(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED"));
        // Waits until the playlist file is written, so the second start finds it on disk.
        host.runUntil(() -> app.getFileStreamPath(app.getString(R.string.playlist_file)).exists());
        first.pause().stop().destroy();

        // Clearing the static playlist and the log makes the second launch read the saved file,
        // and shows it broadcasts LOADED but not EXPANDED.
        PlaylistManager.setCurrentPlaylist(null);
        log.received.clear();
        assertEquals(Arrays.asList("Chirp", "Trill", "Warble"), titles(launch()));
        assertTrue(log.has(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_LOADED"));
        assertFalse(log.has(PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED"));
    }

    @Test
    public void aTapDownloadsAndPlaysTheTrack() {
        String path = play(launch());
        assertTrue(cache.isCached(chirp));
        // Equal data sources show the player was given the cached local file, not the remote URL.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
    }

    @Test
    public void aFailedLoadRecordsTheUri() {
        RecyclerView trackList = launch();
        // With no active network, the tap cannot download; the wait passes once the activity has
        // recorded chirp in failedUri.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        trackList.getChildAt(0).performClick();
        host.runUntil(() -> chirp.equals(((AudioplayerActivity) trackList.getContext()).failedUri));
    }

    @Test
    public void aLongPressOnADownloadedTrackShowsItsTags() {
        RecyclerView trackList = launch();
        String path = play(trackList);
        // Metadata is keyed by the cached file path, so it can only be added after play has
        // downloaded the file, and must be added before the long press reads it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Budgie");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = longPress(trackList);
        assertEquals("Chirp", shown(dialog, R.id.info_title));
        assertEquals("Budgie", shown(dialog, R.id.info_artist));
        assertEquals("Songs", shown(dialog, R.id.info_album));
        assertEquals("2020", shown(dialog, R.id.info_year));
        // The location field shows the file name as the playlist holds it, not the full server
        // URL.
        assertEquals("chirp.wav", shown(dialog, R.id.info_location));

        dialog.dismiss();
        // Dismissing the dialog must reset the activity's showingTrackInfo flag.
        host.runUntil(() -> !((AudioplayerActivity) trackList.getContext()).showingTrackInfo);
    }

    @Test
    public void aLongPressOnATrackNotDownloadedShowsItsTitleAndLocation() {
        // Nothing is downloaded, so no tags can be read: the artist stays empty while the title
        // and location come from the playlist.
        Dialog dialog = longPress(launch());
        assertEquals("Chirp", shown(dialog, R.id.info_title));
        assertEquals("", shown(dialog, R.id.info_artist));
        assertEquals("chirp.wav", shown(dialog, R.id.info_location));
    }

    @Test
    public void aFailingReadShowsTheToast() {
        RecyclerView trackList = launch();
        String path = play(trackList);
        // Makes the retriever throw for this file, which the activity must turn into the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longPress(trackList);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(((AudioplayerActivity) trackList.getContext()).showingTrackInfo);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aWideGridOnALargeScreenGetsMoreColumns() {
        RecyclerView trackList = launch();
        GridLayoutManager layout = (GridLayoutManager) trackList.getLayoutManager();
        host.runUntil(() -> layout.getSpanCount() > app.getResources().getInteger(R.integer.track_columns));
        int columns = layout.getSpanCount();

        // Detaching and reattaching the list forces a fresh layout; the span count must stay at
        // the value first computed, not reset or grow again.
        ViewGroup parent = (ViewGroup) trackList.getParent();
        parent.removeView(trackList);
        parent.addView(trackList);
        host.runUntil(() -> trackList.getChildCount() == 3);
        assertEquals(columns, layout.getSpanCount());
    }
}
