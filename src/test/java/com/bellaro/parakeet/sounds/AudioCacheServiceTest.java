/*
 * Robolectric tests that run the audio cache service against a local HTTP server serving the stub
 * sounds folder at the configured sound server url. Requests go out as started-service intents
 * built by request. Each test then waits with host.runUntil until a broadcast appears in the
 * BroadcastLog or an item reaches a status. The last test drives AudioCacheMap directly, without
 * the service.
 */
package com.bellaro.parakeet.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AndroidHost;
import stubs.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.bellaro.parakeet.sounds.AudioCache.broadcast.";
    private static final String ACTION = "com.bellaro.parakeet.sounds.AudioCache.action.";
    private static final String EXTRA = "com.bellaro.parakeet.sounds.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The sounds folder comes from the sounds.dir system property and defaults to stubs/sounds,
     * relative to the working directory.
     */
    private final File sounds = new File(System.getProperty("sounds.dir", "stubs/sounds"));
    private AndroidHost host;
    private HttpServer server;
    private AudioCacheService service;
    private BroadcastLog log;
    private String chirp;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        String base = app.getString(R.string.sound_server_url);
        server = SoundServer.start(base, sounds);
        chirp = base + "chirp.wav";
        service = host.bindable(AudioCacheService.class);
        // Only these cache broadcasts are logged. PROGRESS is sent by FileDownloader under its own
        // prefix and is caught separately in the first test.
        log = new BroadcastLog(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * Each request is a started-service intent whose action is ACTION plus the name, carrying one
     * string extra under EXTRA plus its key.
     */
    private void request(String action, String extra, String value) {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    private void download(String url) {
        request("DOWNLOAD", "FROM_URI", url);
        host.runUntil(() -> log.has(BROADCAST + "DOWNLOADED"));
    }

    private void saveCache(String fileName) {
        request("SAVE_CACHE", "FILENAME", fileName);
        host.runUntil(() -> log.has(BROADCAST + "SAVED"));
    }

    /**
     * Serves one block; with a latch, waits for it after the first block and then goes on sending
     * a block every 100 ms, for half a minute at the most
     */
    private String serve(String path, String type, CountDownLatch latch) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                if (latch != null) {
                    latch.await(10, TimeUnit.SECONDS);
                    for (int i = 0; i < 300; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // path plus sound.wav begins with a slash, so it replaces chirp's whole path on the same
        // server. /page/ gives /page/sound.wav, which this context answers.
        return URI.create(chirp).resolve(path + "sound.wav").toString();
    }

    private List<String> cacheFiles() {
        // File.list gives null when the cache folder doesn't exist, and that counts as empty here.
        String[] names = new File(service.getCacheDirectory()).list();
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    @Test
    public void downloadFetchesTheFileWithProgressAndAgainFindsItInTheCache() throws IOException {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bellaro.parakeet.sounds.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is sampled on every PROGRESS broadcast, so the list ends with
                // the one for the last reported block.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        download(chirp);
        assertTrue(log.has(BROADCAST + "DOWNLOADING"));
        byte[] expected = Files.readAllBytes(new File(sounds, "chirp.wav").toPath());
        Notification last = progress.get(progress.size() - 1);
        // FileDownloader always reports once progress reaches a known total, so the last
        // notification shows the whole file size as both progress and maximum.
        assertEquals(expected.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(expected.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(service.isCached(chirp));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(chirp).status);
        assertTrue(service.getFilePath(chirp).startsWith(service.getCacheDirectory()));
        assertArrayEquals(expected, Files.readAllBytes(new File(service.getFilePath(chirp)).toPath()));

        // A second request for a cached url downloads nothing. It answers ALREADY_IN_CACHE with
        // the existing path as TO_PATH, and afterwards no download notification is left.
        request("DOWNLOAD", "FROM_URI", chirp);
        host.runUntil(() -> log.has(BROADCAST + "ALREADY_IN_CACHE"));
        assertEquals(service.getFilePath(chirp),
                log.first(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aPageInsteadOfASoundEndsInError() {
        // The served Content-Type carries a charset parameter; FileDownloader strips it, so the
        // type compared is text/html.
        String url = serve("/page/", "text/html; charset=utf-8", null);
        assertTrue(service.downloadDefault(url));
        host.runUntil(() -> log.has(BROADCAST + "ERROR"));
        assertTrue(log.first(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // The partial file was deleted along with the error, leaving the cache folder empty.
        assertEquals(new ArrayList<>(), cacheFiles());
    }

    @Test
    public void cancelDuringADownloadEndsInCancelledAndLeavesNoFile() {
        CountDownLatch cancelled = new CountDownLatch(1);
        String url = serve("/slow/", "audio/wav", cancelled);
        assertTrue(service.downloadDefault(url));
        // Waiting for DOWNLOADING ensures the cancel reaches a download that has already started.
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(url);
        host.runStartedServices();
        // With the cancel delivered, counting down the latch lets the server send more. The
        // blocked read then returns, and the loop sees the cancelled url before its next read.
        cancelled.countDown();
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(url));
        // No .part file is left behind after a cancel.
        assertEquals(new ArrayList<>(), cacheFiles());
    }

    @Test
    public void deleteItemRemovesTheFile() {
        download(chirp);
        String path = service.getFilePath(chirp);
        // The file is checked only after the DELETED broadcast, which carries the deleted path as
        // TO_PATH.
        assertTrue(service.deleteItem(chirp));
        host.runUntil(() -> log.has(BROADCAST + "DELETED"));
        assertEquals(path, log.first(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(chirp));
    }

    @Test
    public void aSavedCacheComesBackWhenSwitchedTo() {
        download(chirp);
        String path = service.getFilePath(chirp);
        saveCache("saved.cache");
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        // started anew, the service begins with an empty, unnamed cache
        host.close();
        service = host.bindable(AudioCacheService.class);
        // registerCache makes saved.cache known to the service class before switchCacheFile loads
        // it.
        AudioCacheService.registerCache("saved.cache", null);
        service.switchCacheFile("saved.cache");
        // Loading happens later: right after the switch the url is not yet cached. Once LOADED
        // arrives it is cached, with the same file path as before.
        assertFalse(service.isCached(chirp));
        host.runUntil(() -> log.has(BROADCAST + "LOADED"));
        assertTrue(service.isCached(chirp));
        assertEquals(path, service.getFilePath(chirp));
    }

    @Test
    public void loadAndMergeTakesInTheItemsAndDeletesTheFileForGood() throws IOException {
        download(chirp);
        service.switchCacheFile("new.cache");
        host.runUntil(() -> log.has(BROADCAST + "ERROR"));
        // the first name keeps what the unnamed cache held
        assertTrue(service.isCached(chirp));

        String trill = chirp.replace("chirp", "trill");
        // A map built outside the service, holding trill as downloaded, is saved as old.cache to
        // be merged.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        old.setDownloaded(trill, true);
        old.save(app, "old.cache");
        assertFalse(service.isCached(trill));
        AudioCacheService.registerCache("old.cache", null);
        service.loadAndMerge("old.cache");
        // The wait covers both the LOADED broadcast and the removal of old.cache, because merging
        // deletes that file.
        host.runUntil(() -> log.has(BROADCAST + "LOADED") && !app.getFileStreamPath("old.cache").exists());
        assertTrue(service.isCached(trill));
        assertTrue(service.isCached(chirp));
        assertNull(AudioCacheService.getCache("old.cache"));

        // The merge unregistered old.cache, so a second loadAndMerge starts no service at all.
        service.loadAndMerge("old.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        service.switchCacheFile("first.cache");
        assertTrue(service.downloadDefault(chirp));
        // The switch happens while the download runs, so DOWNLOADED must be recorded in
        // first.cache, where the download started, not in the current second.cache.
        service.switchCacheFile("second.cache");
        host.runUntil(() -> log.has(BROADCAST + "DOWNLOADED"));
        assertFalse(service.isCached(chirp));
        // first.cache is read back from disk to show that the item and its file were recorded
        // there.
        AudioCacheMap first = AudioCacheMap.load(app, "first.cache");
        assertTrue(first.isDownloaded(chirp));
        assertTrue(new File(first.getFilePath(chirp)).exists());
    }

    @Test
    public void withNoNetworkDownloadReturnsFalse() {
        // Robolectric's shadow is told there is no active network, so downloadDefault refuses at
        // once and posts no download notification.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadDefault(chirp));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void theMapDropsTheItemUsedLeastRecentlyAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A map sized 2 whose listener records each evicted url together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url + " " + ok));
        File folder = new File(map.getDirectory());
        folder.mkdirs();
        for (String url : new String[] {"a", "b"}) {
            map.setFileName(url, url + ".wav");
            map.setDownloaded(url, true);
            Files.write(new File(folder, url + ".wav").toPath(), url.getBytes(StandardCharsets.UTF_8));
        }
        // Reading a marks it as used, so b becomes the least recently used entry.
        map.isDownloaded("a");
        // Adding c as a third entry evicts b, deleting b.wav and reporting b true, while a stays.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(new File(folder, "b.wav").exists());
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
    }
}
