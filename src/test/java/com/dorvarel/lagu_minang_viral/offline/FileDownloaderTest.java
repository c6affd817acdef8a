/*
 * Runs real HTTP downloads through AudioCacheService and FileDownloader against a local
 * HttpServer. Its paths answer normally, with 404, with an HTML type, with a cut body, or pause
 * partway. A receiver registered after the service's own logs status changes and AudioCache
 * replies, keeps the latest notification progress, and notes at each FileDownloader DOWNLOADED
 * whether the service had left the foreground. tearDown completes release before stopping the
 * server, so no handler thread stays blocked.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_minang_viral.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService from 127.0.0.1; "/slow" waits for release mid-body.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.dorvarel.lagu_minang_viral.offline.";
    private static final String X = P + "extra.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String AC = P + "AudioCache.broadcast.";
    /**
     * 20000 zero bytes; every full response serves all of them, so a finished file can be compared
     * byte for byte.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * sent opens once the slow response has flushed its first 100 bytes; release is completed by
     * the test or by tearDown.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    private String log = "";
    private String stops = "";
    /**
     * requests is written on the server's handler thread and read by the test thread, hence
     * volatile.
     */
    private volatile int requests;
    private String progress;
    private String path;
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Else it keeps the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system choose a free port; url reads the chosen one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        app = RuntimeEnvironment.getApplication();
        cache = Host.service(AudioCacheService.class);
        // After the service's receivers, so it sees what they made of each reply.
        IntentFilter filter = new IntentFilter(FD + "PROGRESS");
        for (String action : asList(FD + "DOWNLOADED", AC + "STATUS_CHANGE", AC + "DOWNLOADED",
                AC + "ALREADY_IN_CACHE", AC + "ERROR")) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(FD + "PROGRESS")) {
                    // Progress is read from the posted notification itself, as text then
                    // progress/max, e.g. a file name followed by 20000/20000.
                    Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                    progress = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (action.equals(FD + "DOWNLOADED")) {
                    stops += shadowOf(cache).isForegroundStopped() + " ";
                } else {
                    // Replies carry the key in FROM_URI and status changes carry it in FILE. Only
                    // the text after the last slash is logged, so a key ending in /a is logged as
                    // a.
                    String key = intent.hasExtra(X + "FROM_URI")
                            ? intent.getStringExtra(X + "FROM_URI") : intent.getStringExtra(X + "FILE");
                    String name = key.substring(key.lastIndexOf('/') + 1);
                    String status = intent.getStringExtra(X + "STATUS");
                    // With a STATUS extra the entry is the name then the status, e.g. a QUEUED;
                    // without one it is the action suffix then the name, e.g. DOWNLOADED a.
                    log += (status != null ? name + " " + status : action.substring(AC.length()) + " " + name) + ", ";
                    if (intent.hasExtra(X + "TO_PATH")) {
                        path = intent.getStringExtra(X + "TO_PATH");
                    }
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.complete(null);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests++;
        String name = exchange.getRequestURI().getPath();
        // Only /page is answered as HTML; every other path claims audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", name.equals("/page") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
        // "/broken" is chunked, so the client sees the cut.
        exchange.sendResponseHeaders(name.equals("/missing") ? 404 : 200, name.equals("/broken") ? 0 : BODY.length);
        OutputStream out = exchange.getResponseBody();
        // Every path sends and flushes the first 100 bytes, so the client has started reading
        // before /broken fails or /slow waits.
        out.write(BODY, 0, 100);
        out.flush();
        if (name.equals("/broken")) {
            throw new IOException("cut");
        }
        if (name.equals("/slow")) {
            sent.countDown();
            release.join();
        }
        out.write(BODY, 100, BODY.length - 100);
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Hands the next started intent to FileDownloader without waiting for its worker. */
    private void deliver() {
        // getNextStartedService returns the started intents in order, so each call must follow a
        // downloadFile or cancelDownload that started one.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
    }

    /** Starts "slow", then the others, and cancels key while "slow" runs. */
    private void cancelWhileSlowRuns(String key, String... others) throws InterruptedException {
        cache.downloadFile(url("slow"));
        deliver();
        for (String other : others) {
            cache.downloadFile(url(other));
            deliver();
        }
        // Waits until slow is mid-body, so the cancel arrives while it is running rather than
        // while it is queued.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(url(key));
        deliver();
        // Releasing slow and then running lets it finish or stop, and lets any queued download
        // take its turn.
        release.complete(null);
        Host.run();
    }

    @Test
    public void downloadsTrack() throws IOException {
        String key = url("a");
        // OVERWRITE is false and AUTOPLAY carries a PendingIntent: on success the play broadcast
        // is sent and the service leaves the foreground.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", key).putExtra(X + "OVERWRITE", false).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        Host.run();

        assertEquals("a QUEUED, a DOWNLOADING, a DOWNLOADED, DOWNLOADED a, ", log);
        assertEquals(cache.getFilePath(key), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(path).getName() + " 20000/20000", progress);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void alreadyInCacheUnlessOverwrite() {
        String key = url("a");
        cache.downloadFile(key);
        Host.run();
        log = "";

        // A repeat download of a READY key makes no request, answers READY and ALREADY_IN_CACHE,
        // and still ends the foreground. The next call, with its first flag true, fetches the file
        // again.
        assertTrue(cache.download(key, false, false, null));
        Host.run();
        assertEquals("a READY, ALREADY_IN_CACHE a, ", log);
        assertEquals(1, requests);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.download(key, true, false, null));
        Host.run();
        assertEquals(2, requests);
    }

    @Test
    public void cancelsRunningDownload() throws InterruptedException {
        // Cancelling slow mid-body ends it CANCELLED with no DOWNLOADED reply and leaves no
        // partial file.
        cancelWhileSlowRuns("slow");

        assertEquals("slow QUEUED, slow DOWNLOADING, slow CANCELLED, ", log);
        assertFalse(new File(cache.getFilePath(url("slow"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notificationStaysUntilLastDownloadEnds() throws InterruptedException {
        // The queued "a" is dropped when its turn comes.
        cancelWhileSlowRuns("a", "a");

        // slow still completes, and a is only CANCELLED afterwards. At slow's DOWNLOADED the
        // service was still in the foreground, since a was pending, and it left the foreground
        // only once a ended.
        assertEquals("slow QUEUED, a QUEUED, slow DOWNLOADING, slow DOWNLOADED, DOWNLOADED slow, a CANCELLED, ", log);
        assertEquals("false ", stops);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundIsError() {
        cache.downloadFile(url("missing"));
        Host.run();

        // A 404 produces both an ERROR status and an ERROR reply, and the service still leaves the
        // foreground.
        assertEquals("missing QUEUED, missing DOWNLOADING, missing ERROR, ERROR missing, ", log);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndCutBodyLeaveNoFile() {
        // page is refused by its type and broken fails mid-body; both log an ERROR and leave no
        // file at the cache path.
        for (String name : asList("page", "broken")) {
            String key = url(name);
            cache.downloadFile(key);
            Host.run();
            assertTrue(log.contains(name + " ERROR"));
            assertFalse(new File(cache.getFilePath(key)).exists());
        }
    }
}
