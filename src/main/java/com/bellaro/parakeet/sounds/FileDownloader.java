/*
 * An IntentService: downloads run one at a time on its worker thread, while cancels are noted at
 * once on the main thread in onStartCommand. The shared cancelledUris set links the two: the read
 * loop checks it before each block, and the cancel intent, queued behind the download, later takes
 * the url out again. Each outcome broadcast carries every extra of its request, so listeners can
 * match it to their request by FROM_URI.
 */
package com.bellaro.parakeet.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The file is
 * written beside TO_PATH and moved there when complete, so no partial file is left.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bellaro.parakeet.sounds.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.bellaro.parakeet.sounds.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.bellaro.parakeet.sounds.extra.FROM_URI";

    /**
     * After the first block, progress is broadcast at most this often, in milliseconds
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * urls whose download is cancelled. A cancel arrives on the main thread while a download runs
     * on the worker thread; the queued cancel request takes its url out again.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a download already running
        // sees the cancel instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                // Any download of this url queued before the cancel has ended by now, so removing
                // the url lets a later request for it download again.
                cancelledUris.remove(uri);
            }
            return;
        }
        File target = new File(intent.getStringExtra("com.bellaro.parakeet.sounds.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.bellaro.parakeet.sounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass. A 404, for example, becomes an IOException whose message begins
            // HTTP 404, and it takes the ERROR path.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so text/html; charset=utf-8 is compared as
            // text/html; a missing Content-Type gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.bellaro.parakeet.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException(getString(R.string.unacceptable_type, mimeType));
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The cancel set is checked before every read call, so a cancel stops the copy
                // after the block already in progress. End of stream (-1) ends the loop normally.
                for (int count; !cancelledUris.contains(uri) && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.uptimeMillis();
                    // Reports go out for the first block, whenever 250 ms have passed since the
                    // last report, and when progress reaches total. A download of known length
                    // therefore always ends with progress equal to total; total is -1 when the
                    // length is unknown and never matches.
                    if (progress == count || now - lastReport >= PROGRESS_INTERVAL || progress == total) {
                        lastReport = now;
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.bellaro.parakeet.sounds.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.bellaro.parakeet.sounds.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // This is checked again once the streams have closed, so a cancel arriving after the
            // last block still ends in CANCELLED with no file kept.
            if (cancelledUris.contains(uri)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // The rename comes after try-with-resources has closed the output, so the file is
                // complete before it is moved. A failed rename becomes an IOException and takes
                // the ERROR path.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", new Intent(intent)
                    .putExtra("com.bellaro.parakeet.sounds.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Broadcasts the result with the extras of the request
     */
    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // add CATEGORY_DEFAULT to their filters, as ItemLoader does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
