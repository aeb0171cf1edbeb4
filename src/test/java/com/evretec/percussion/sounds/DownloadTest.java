/*
 * Drives the download path from end to end inside Robolectric. Each test opens the screen on a
 * saved playlist of urls served by an in-process HttpServer, or starts FileDownloader directly. It
 * then runs the queued work with system.run() and checks the results through local broadcasts, the
 * cache service and the player. The receiver registered in setUp collects every DELETED,
 * DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcast in order, and last() searches that list from
 * the end. Two latches let a test hold the /slow.mp3 response after its first byte, so a download
 * can be watched while it is still running.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.percussion.sounds.CacheItem.CacheState;
import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from the row menu and FileDownloader's rules, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Package prefix shared by every action and extra name; building names from it keeps the
     * filter and the intents here matching the names the services use.
     */
    private static final String P = "com.evretec.percussion.sounds.";
    /**
     * Step in bytes at which the folder-target check expects PROGRESS broadcasts: a body of 2 *
     * CHUNK + 100 must report CHUNK, then 2 * CHUNK, then the full size.
     */
    private static final int CHUNK = 2097152;

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Every matching local broadcast in arrival order; tests clear it before a phase so counts and
     * last() only see that phase.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the server once /slow.mp3 has sent its first byte, so the test knows the
     * download is under way before it sends cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the server thread until the test counts it down; tearDown also counts it down so a
     * failed test does not leave the handler waiting its full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One-element array so the handler lambda can bump the request count; fileDownloaderRules
     * compares it to prove that a request made no fetch.
     */
    private final int[] hits = {0};
    /**
     * Length of every response body; volatile because the test thread sets it and the server's
     * thread reads it.
     */
    private volatile int bodySize = 3000;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // These are static, so they would carry over between tests in the same JVM; the cache map
        // and the current playlist are cleared before each test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        // DELETED comes from AudioCache and the other four from FileDownloader; the filter also
        // lists the default category so that intents carrying it still match.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        for (String action : new String[] {"DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);

        // A .html is a page, /missing.mp3 is not found, any other is a sound of bodySize bytes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on the server's thread. Every request counts as a hit, and the length declared in
        // sendResponseHeaders must equal the bytes written, which is why the slow path writes
        // bodySize - 1 after its first byte.
        server.createContext("/", exchange -> {
            hits[0]++;
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The same fixed length is declared for the 404, so the not-found answer also carries
            // a body of bodySize bytes.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, bodySize);
            boolean slow = path.equals("/slow.mp3");
            if (slow) {
                // One byte, then the rest once the test lets it go on.
                exchange.getResponseBody().write(0);
                exchange.getResponseBody().flush();
                requested.countDown();
                // The wait is bounded at ten seconds, so the server thread still finishes if a
                // test never releases it.
                Uninterruptibles.awaitUninterruptibly(release, 10, TimeUnit.SECONDS);
            }
            exchange.getResponseBody().write(new byte[slow ? bodySize - 1 : bodySize]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held /slow.mp3 response finish before the services are stopped
        // and the server is shut down.
        release.countDown();
        system.stopAll();
        LocalBroadcastManager.getInstance(system.app).unregisterReceiver(receiver);
        // A delay of zero stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistInTheServiceAndPlaysTheFile() throws IOException {
        // Group 11 downloads and then plays; after the queued work runs, AudioService must play
        // the local copy, not stream it, with the same url on its current item.
        Audio155415 activity = screenWith(url("/beat.mp3"));
        pick(activity, 11);
        system.run();

        AudioService player = system.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(url("/beat.mp3"), player.getCurrentItem().url);
    }

    @Test
    public void cancelStopsTheDownloadButNotForAnotherUriOrAnOlderRequest() throws Exception {
        String url = url("/slow.mp3");
        Audio155415 activity = screenWith(url);
        // Group 12 starts the download. Its start intent stays queued because pick runs nothing,
        // so the test hands it to the service itself.
        pick(activity, 12);
        // The downloader's worker fetches while the screen runs nothing: the entry stays QUEUED.
        FileDownloader downloader = system.service(FileDownloader.class);
        Intent start = shadowOf(system.app).getNextStartedService();
        // Given start id 1, so later commands use ids 2 to 5; the worker then blocks inside the
        // slow response until release.
        downloader.onStartCommand(start, 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        long timestamp = start.getLongExtra(P + "extra.TIMESTAMP", 0);
        // A cancel for another url with the same timestamp, and one for this url with an earlier
        // timestamp, must both leave the running download alone.
        downloader.onStartCommand(cancel(url("/other.mp3"), timestamp), 0, 2);
        downloader.onStartCommand(cancel(url, timestamp - 1), 0, 3);
        // Another download waits behind the running one and still runs after the cancel.
        String other = url("/beat.mp3");
        // A second download, started with id 4, that must wait behind the running one.
        downloader.onStartCommand(new Intent(system.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", other)
                .putExtra(P + "extra.TO_PATH", new File(system.app.getCacheDir(), "beat.mp3").getPath()), 0, 4);

        AudioCacheService cache = system.service(AudioCacheService.class);
        assertEquals(CacheState.QUEUED, cache.getCacheItem(url).state);
        // Group 13 queues a cancel for this url, which the test hands to the service with id 5.
        pick(activity, 13);
        downloader.onStartCommand(shadowOf(system.app).getNextStartedService(), 0, 5);
        // Work is still pending, so the service must not have stopped itself.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Only now may the slow body finish; system.run() then delivers the results and lets the
        // queued second download run.
        release.countDown();
        system.run();

        assertEquals(url, last("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertEquals(other, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertNull(last("ERROR"));
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsNoLongerPending() {
        // A download started under one.dat that fails after the switch to two.dat must still end:
        // it sends ERROR, is no longer queued and takes down the foreground notification.
        AudioCacheService cache = system.service(AudioCacheService.class);
        cache.switchCache("one.dat", false);
        String url = url("/missing.mp3");
        // /missing.mp3 answers 404, so this download always ends in ERROR.
        cache.download(url, false, false, null);
        cache.switchCache("two.dat", false);
        system.run();
        assertNotNull(last("ERROR"));
        assertFalse(cache.isQueued(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void resetReleasesThePlayingTrackAndDeleteRemovesTheDownload() throws IOException {
        String url = url("/beat.mp3");
        Audio155415 activity = screenWith(url);
        pick(activity, 12);
        system.run();
        // The path comes from the DOWNLOADED broadcast, so the later check looks at the very file
        // the downloader wrote.
        File file = new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        AndroidSystem.rows(activity).get(0).performClick();
        system.run();
        SoundboardService player = system.service(SoundboardService.class);
        assertTrue(player.isPlaying());

        // Group 18 resets, which must leave the player with no current track.
        pick(activity, 18);
        system.run();
        assertFalse(player.hasCurrent());

        // Group 19 deletes: the file is removed, the cache no longer holds the url and DELETED
        // carries the url.
        pick(activity, 19);
        system.run();
        assertFalse(file.exists());
        assertFalse(system.service(AudioCacheService.class).isItemCached(url));
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void withoutNetworkNothingIsQueued() throws IOException {
        // With no active network, neither the row menu nor cache.download may start a service,
        // queue the url or post a foreground notification.
        shadowOf((ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio155415 activity = screenWith(url("/beat.mp3"));
        pick(activity, 12);
        assertNull(shadowOf(system.app).peekNextStartedService());
        AudioCacheService cache = system.service(AudioCacheService.class);
        assertFalse(cache.download(url("/beat.mp3"), false, false, null));
        assertFalse(cache.isQueued(url("/beat.mp3")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void fileDownloaderRules() {
        File target = new File(system.app.getCacheDir(), "out.mp3");
        String invalid = system.app.getString(R.string.error_invalid_parameters);
        // A null url and then a null path each give one ERROR with the invalid-parameters text.
        // The list is cleared between them, so the count below covers only the last three calls.
        fetch(null, target.getPath(), true);
        assertEquals(invalid, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        broadcasts.clear();
        fetch(url("/beat.mp3"), null, true);
        assertEquals(invalid, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // fetch marks text/html as unacceptable and the other request gets a 404, so both of these
        // end in ERROR too.
        fetch(url("/page.html"), target.getPath(), true);
        fetch(url("/missing.mp3"), target.getPath(), true);

        // One ERROR each, nothing else, nothing written.
        assertEquals(3, broadcasts.size());
        // None of the four refused requests creates the target.
        assertFalse(target.exists());

        // A folder as target: the file takes its name from the url, progress comes in chunks.
        bodySize = 2 * CHUNK + 100;
        File folder = system.app.getCacheDir();
        broadcasts.clear();
        fetch(url("/beat.mp3"), folder.getPath(), true);

        // With a folder as target, the file is named after the url's last path segment, here
        // beat.mp3.
        File file = new File(folder, "beat.mp3");
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(bodySize, file.length());
        List<Long> progress = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("PROGRESS")) {
                progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            }
        }
        assertEquals(Arrays.asList((long) CHUNK, 2L * CHUNK, (long) bodySize), progress);

        // Not overwriting, the file already there completes the request without a fetch.
        broadcasts.clear();
        // The hit count before the request; comparing it afterwards proves that the server was not
        // contacted.
        int fetched = hits[0];
        fetch(url("/beat.mp3"), folder.getPath(), false);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(fetched, hits[0]);
    }

    private String url(String path) {
        // The port is only known once the server has been created on port 0, so each url is built
        // from the bound address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The screen on a saved playlist of remote tracks with these urls. */
    private Audio155415 screenWith(String... urls) throws IOException {
        AudioCacheTest.savePlaylist(system.app, urls);
        return system.startScreen().get();
    }

    /** Long-presses the first row and picks the entry of that group, running nothing it queues. */
    private static void pick(Audio155415 activity, int group) {
        // Builds the context menu of row 0 and picks the item of the given group; the activity
        // handles it, but nothing it queues is run.
        activity.onContextItemSelected(AndroidSystem.contextItem(AndroidSystem.contextMenu(activity, 0), group));
    }

    private Intent cancel(String url, long timestamp) {
        // The service matches the url and timestamp against the running download; a mismatch on
        // either leaves that download alone, as the cancel test shows.
        return new Intent(P + "FileDownloader.action.CANCEL", null, system.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    /** Starts FileDownloader for the url into the path (null: none), text/html refused. */
    private void fetch(String url, String toPath, boolean overwrite) {
        // system.run() processes the started service and its work, so the broadcasts are already
        // in the list when fetch returns.
        system.app.startService(new Intent(system.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.OVERWRITE", overwrite)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        system.run();
    }

    /** The latest broadcast with that action, or null. */
    private Intent last(String action) {
        // Searches backwards so the latest match wins; matching on the part after the last dot
        // covers both the FileDownloader and the AudioCache prefixes.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
