/*
 * Exercises AudioCacheService through the intents it handles. Each send() starts a command on the
 * service controller, and the service in turn starts worker services that the test builds and runs
 * one at a time with startNext and runNext. Outcomes are read from local broadcasts collected by a
 * receiver registered in setUp. A loopback HttpServer on a free port serves an audio body, an HTML
 * body and a slow body held back by a latch, so that a download can be cancelled midway. Cache
 * maps kept statically by file name outlive a service instance, so tearDown clears them.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app1043106.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService and its workers, started by intents as the app starts them, against a
 * loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name is built by appending to this prefix.
     */
    private static final String P = "com.mivorio.dev794332.app1043106.";
    /**
     * Only the length of 3000 and byte equality with the downloaded file are checked.
     */
    private static final byte[] SONG = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps /slow.mp3 stalled after its first half until the cancel test, or tearDown, counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Overwritten on every PROGRESS broadcast, so it holds the notification as it stood at the
     * last progress report.
     */
    private Notification progressNotification;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented per command so each startCommand gets a new start id.
     */
    private int startId;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 6000 bytes, twice SONG, but sends only the first 3000 before waiting up to
            // 10 s on the latch.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                // The flush lets the client receive the first half and report progress while the
                // rest is held back.
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        newService();
        String host = server.getAddress().getAddress().getHostAddress();
        // The loopback address may be IPv6, whose literal must be bracketed in a URL.
        base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":"
                + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // A filter matches only if it holds every category of the intent, so this is needed for
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager =
                            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Taken at the moment of the progress broadcast, while the download
                    // notification still exists.
                    progressNotification = shadowOf(manager)
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a handler still stalled on /slow.mp3 before the server stops.
        release.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Without this, the static maps would carry one test's cache entries into the next.
        for (String name : new String[] {"test.dat", "a.dat", "b.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // The main looper is idled afterwards so that broadcasts posted during the command reach
        // the receiver before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next service the code started, as the system would. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> startNext() throws ClassNotFoundException {
        // Takes the oldest intent queued by startService, so workers run in the order the service
        // started them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("a started service", intent);
        // The worker class is resolved from the intent's component, so whichever worker the
        // service started is the one built.
        Class<? extends Service> type = (Class<? extends Service>)
                Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Starts the next started service and waits until it has handled its intent. */
    private Service runNext() throws ClassNotFoundException {
        final Service worker = startNext().get();
        // Workers finish off the main thread; stopping themselves marks that their intent is
        // handled.
        await(() -> shadowOf(worker).isStoppedBySelf());
        return worker;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so that posted
     * broadcasts arrive; fails with "timed out".
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The actions broadcast by one sender, e.g. "AudioCache", without their prefix. */
    private List<String> actions(String sender) {
        List<String> actions = new ArrayList<>();
        String prefix = P + sender + ".broadcast.";
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /**
     * Returns the latest broadcast with exactly this action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** Downloads a URL through the service and returns the downloaded file. */
    private File download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        runNext();
        // If no DOWNLOADED broadcast came, last returns null and this throws.
        return new File(last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadStoresTheFileInTheCacheWithProgress() throws Exception {
        File file = download(base + "/song.mp3");

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions("AudioCache"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The last progress reported is 3000, the whole body.
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        CacheItem item = service.getCacheItem(base + "/song.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sameUrlAgainIsAlreadyInCache() throws Exception {
        File file = download(base + "/song.mp3");
        broadcasts.clear();

        // The second request for the same URL must start no worker and answer from the cache with
        // the earlier path.
        send("DOWNLOAD", "FROM_URI", base + "/song.mp3");

        assertEquals(List.of("ALREADY_IN_CACHE"), actions("AudioCache"));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue("left the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrDeadUrlIsAnError() throws Exception {
        // page.mp3 answers with an HTML content type; gone.mp3 has no context, so the server
        // answers 404. Both must end as ERROR with no file left.
        for (String url : new String[] {base + "/page.mp3", base + "/gone.mp3"}) {
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", url);
            runNext();

            assertEquals(List.of("DOWNLOADING", "ERROR"), actions("AudioCache"));
            assertEquals(List.of("ERROR"), actions("FileDownloader"));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // Neither failed download may leave anything behind in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = download(base + "/song.mp3");

        // The delete completes asynchronously, so the test waits for its broadcast.
        send("DELETE", "FROM_URI", base + "/song.mp3");
        await(() -> last("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.getCacheItem(base + "/song.mp3").cached);
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheEntries() throws Exception {
        File file = download(base + "/song.mp3");
        send("SAVE_CACHE", "FILENAME", "test.dat");
        Service saver = runNext();
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("test.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        controller.destroy();
        // Clearing the static map forces the new service to read test.dat from disk rather than
        // from memory.
        AudioCacheService.putCacheMap("test.dat", null); // as in a new process
        newService();
        send("LOAD_CACHE", "FILENAME", "test.dat");
        runNext();

        assertEquals("test.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = service.getCacheItem(base + "/song.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getPath(), service.getFilePath(base + "/song.mp3"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        String url = base + "/song.mp3";
        send("LOAD_CACHE", "FILENAME", "a.dat");
        send("DOWNLOAD", "FROM_URI", url);
        send("LOAD_CACHE", "FILENAME", "b.dat"); // saves a.dat, then selects b.dat
        runNext(); // loader of a.dat
        runNext(); // downloader
        runNext(); // saver of a.dat
        runNext(); // loader of b.dat
        // The download ends while b.dat is selected, so a further worker, the updater, records it
        // into a.dat; the current map therefore lacks the URL.
        Service updater = runNext();

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(url));
        // Drops the in-memory a.dat so its saved file is read, then runs workers until LOADED
        // arrives.
        AudioCacheService.putCacheMap("a.dat", null); // read a.dat back from its file
        send("LOAD_CACHE", "FILENAME", "a.dat");
        while (last("AudioCache.broadcast.LOADED") == null) {
            runNext();
        }
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() throws Exception {
        File folder = new File(app.getCacheDir(), "folder");
        assertTrue(folder.mkdirs());
        // Runs FileDownloader directly, with a directory as TO_PATH, so the file takes the last
        // segment of the URL: song.mp3.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/song.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath())).create().handleIntent();
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void aLoadDroppedForAnotherSelectionLetsTheNameLoadAgain() throws Exception {
        send("SAVE_CACHE", "FILENAME", "a.dat");
        runNext();
        AudioCacheService.putCacheMap("a.dat", null); // as in a new process
        send("LOAD_CACHE", "FILENAME", "b.dat");
        runNext(); // b.dat is not found; its empty map stays
        send("LOAD_CACHE", "FILENAME", "a.dat"); // saves b.dat, loads a.dat
        send("LOAD_CACHE", "FILENAME", "b.dat"); // saves a.dat, selects the stored b.dat
        runNext();
        runNext(); // a.dat loads after b.dat was selected: the result is dropped
        runNext();
        send("LOAD_CACHE", "FILENAME", "a.dat"); // selects the stored a.dat
        send("LOAD_CACHE", "FILENAME", "a.dat"); // loads it again
        // The last two requests must start a loader for a.dat again, shown by the final LOADED
        // broadcast naming a.dat.
        runNext();
        runNext();
        assertEquals("a.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void cancelStopsARunningDownloadAsCancelled() throws Exception {
        String url = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        ServiceController<? extends Service> downloader = startNext();
        // After the first progress report the download is mid-transfer, with its second half held
        // back by the latch.
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);

        // A cancel for another download leaves this one running and reports nothing.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/song.mp3")).startCommand(0, 2);
        // cancelDownload queues a CANCEL intent for the downloader, which is delivered by hand to
        // the running instance.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 3);
        // Lets the stalled server handler finish so the downloader can stop.
        release.countDown();
        await(() -> shadowOf(downloader.get()).isStoppedBySelf());

        // The cache service reports neither DOWNLOADED nor ERROR for a cancelled download.
        assertEquals(List.of("DOWNLOADING"), actions("AudioCache"));
        assertEquals(List.of("PROGRESS", "CANCELLED"), actions("FileDownloader"));
        assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
