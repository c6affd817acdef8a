/*
 * Runs download requests one after another. On the main thread, onStartCommand records each URI,
 * or marks it cancelled, before IntentService queues the intent. On the worker thread,
 * onHandleIntent checks the request, opens an HTTP connection and streams the body to TO_PATH. It
 * broadcasts DOWNLOADING and PROGRESS, then ends every download request with exactly one of
 * DOWNLOADED, CANCELLED or ERROR. The two URI sets are the only state both threads touch, always
 * under the lock on requestedUris.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file at a time on the IntentService worker thread and reports each step by local
 * broadcast. Every broadcast carries all the extras of its request, because AudioCacheService reads
 * the cache file name, the autoplay extras and the paths back from the reply.
 * <p>
 * OVERWRITE is not read: AudioCacheService always sends false together with a temp path it has
 * just made for this download, so whatever is found at TO_PATH is written over.
 */
public class FileDownloader extends IntentService {

    /**
     * Receivers match these full strings, so changing either prefix renames every action and extra
     * they listen for.
     */
    private static final String ACTION_PREFIX = "com.dorvarel.lagu_minang_viral.offline.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.dorvarel.lagu_minang_viral.offline.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * These three extras exist only on outgoing broadcasts; requests never carry them.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "extra.ERROR_MESSAGE";

    /**
     * A progress bar needs no more than about four updates a second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The URIs asked for and not yet done with, and those of them that a CANCEL has marked. A
     * cancel is kept only for a URI still asked for, and both marks go when its download ends, so a
     * cancel arriving just after a download finished does not drop the next download of that URI.
     * Both sets are guarded by requestedUris, as the main thread and the worker thread use them.
     */
    private final Set<String> requestedUris = new HashSet<>();
    private final Set<String> cancelledUris = new HashSet<>();

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent, so it is never null
     * when broadcasting.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, on arrival, because onHandleIntent would see it only after the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // An intent without a URI changes neither set, but it is still queued below, and
            // onHandleIntent then reports it as an error.
            if (fromUri != null && fromUri.length() > 0) {
                synchronized (requestedUris) {
                    if (ACTION_CANCEL.equals(action)) {
                        if (requestedUris.contains(fromUri)) {
                            cancelledUris.add(fromUri);
                        }
                    } else {
                        requestedUris.add(fromUri);
                    }
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL ones included;
        // onHandleIntent then drops those.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // fromUri may be null here; HashSet accepts null in remove, so finish(null) does
            // nothing harmful.
            finish(fromUri);
            broadcastError(intent, "No URI or path to download");
            return;
        }
        // A cancel that arrived while this request waited behind another download ends it here,
        // before any connection is opened.
        if (isCancelled(fromUri)) {
            finish(fromUri);
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);

        final File file = new File(toPath);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        // error and cancelled are kept apart so that, after cleanup, exactly one final broadcast
        // is chosen.
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A failure to connect throws IOException, which is
            // caught below and reported through its toString.
            final int responseCode = connection.getResponseCode();
            final String mimeType = getMimeType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only 2xx succeeds. For example, a 404 gives "HTTP 404 for <uri>", and no output file
            // is ever opened.
            if (responseCode < 200 || responseCode >= 300) {
                error = "HTTP " + responseCode + " for " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType + " for " + fromUri;
            } else {
                // 0 when the server gives no length, as the receiver reads a missing TOTAL_BYTES.
                final long total = Math.max(connection.getContentLength(), 0);
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                final byte[] buffer = new byte[8192];
                long progress = 0;
                // sentTime starting at 0 makes the first chunk always broadcast. sentProgress
                // starting at -1 makes an empty body still send one PROGRESS of 0 bytes.
                long sentProgress = -1;
                long sentTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Checked between reads, since CANCEL arrives on the main thread while this
                    // reads.
                    if (isCancelled(fromUri)) {
                        // Bytes already written stay on disk until the delete after cleanup.
                        cancelled = true;
                        break;
                    }
                    final long now = System.currentTimeMillis();
                    if (now - sentTime >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(intent, progress, total);
                        sentProgress = progress;
                        sentTime = now;
                    }
                }
                // The last count is always sent, so the bar ends full.
                if (!cancelled && progress != sentProgress) {
                    broadcastProgress(intent, progress, total);
                }
                // Closing here lets a failed close become the error. Setting out to null keeps the
                // finally block from closing it a second time.
                out.close();
                out = null;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // These run on every path, including after an IOException, so the stream and
            // connection are never left open.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Deleted before the reply, so no receiver ever finds a partial file.
        if (error != null || cancelled) {
            file.delete();
        }
        // finish runs before the final broadcast, so a receiver that asks for the same URI again
        // starts with clear marks. A late CANCEL for this URI is then ignored.
        finish(fromUri);
        // An error wins over a cancel, since error is checked first.
        if (error != null) {
            broadcastError(intent, error);
        } else if (cancelled) {
            broadcast(intent, BROADCAST_CANCELLED);
        } else {
            broadcast(intent, BROADCAST_DOWNLOADED);
        }
    }

    private boolean isCancelled(String fromUri) {
        synchronized (requestedUris) {
            return cancelledUris.contains(fromUri);
        }
    }

    private void finish(String fromUri) {
        synchronized (requestedUris) {
            requestedUris.remove(fromUri);
            cancelledUris.remove(fromUri);
        }
    }

    /**
     * Servers add parameters such as "; charset=utf-8" and vary the case, so only the lower-case
     * type itself is compared with the unacceptable ones.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            // A missing Content-Type becomes "", which is rejected only if "" itself is listed as
            // unacceptable.
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        final String mimeType = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return mimeType.trim().toLowerCase(Locale.US);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Intent createBroadcast(Intent request, String action) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can read back anything it put in the
        // request.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String action) {
        localBroadcastManager.sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        final Intent broadcast = createBroadcast(request, BROADCAST_PROGRESS);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        final Intent broadcast = createBroadcast(request, BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
