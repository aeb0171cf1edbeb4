/*
 * Robolectric tests of the audio cache, each running through AndroidSystem. setUp gives the app a
 * connected network and mounted storage and records every AudioCache broadcast in broadcasts. A
 * test seeds cache files or a playlist with the helpers, starts the screen or AudioCacheService
 * through intents, calls run() until all work is done, and then checks the service's entries, the
 * files on disk and last(action). Static cache maps and the current playlist are cleared before
 * and after each test, because they outlive a single test.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.evretec.percussion.sounds.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache: the screen's binding and refresh, the cache service's intents, downloads and
 * the map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.evretec.percussion.sounds.";
    private static final String URL1 = "http://127.0.0.1/one.mp3";
    private static final String URL2 = "http://127.0.0.1/two.mp3";
    private static final String URL3 = "http://127.0.0.1/three.mp3";
    private static final String URL4 = "http://127.0.0.1/four.mp3";

    /**
     * JUnit makes a new instance for each test, so each test gets a new AndroidSystem with its own
     * broadcast manager and executor.
     */
    private final AndroidSystem system = new AndroidSystem();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        clearStatics();
        ConnectivityManager connectivity =
                (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app sees a connected Wi-Fi network and mounted external storage, so code that checks
        // either finds them available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
        // so without this line such broadcasts would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Services are stopped before the receiver is removed, so broadcasts sent while they shut
        // down are still recorded.
        system.stopAll();
        LocalBroadcastManager.getInstance(system.app).unregisterReceiver(receiver);
        clearStatics();
    }

    private static void clearStatics() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio155415_cache.dat", null);
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void openingTheScreenSwitchesToAudioCacheAndMergesTheOldFile() throws IOException {
        // URL1 is only in the new file and URL2 only in the old one, so finding both in the
        // service shows the old file was merged.
        seed("audio_cache.dat", URL1, "", false, CacheState.DOWNLOADED);
        seed("Audio155415_cache.dat", URL2, "", false, CacheState.ERROR);
        system.startScreen();
        AudioCacheService service = system.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFileName);
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(URL1).state);
        assertEquals(CacheState.ERROR, service.getCacheItem(URL2).state);
        assertFalse(system.app.getFileStreamPath("Audio155415_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(system.app, "Audio155415_cache.dat"));
    }

    @Test
    public void saveCacheWritesOnlyWhenAskedOrChangedAndLoadCacheReadsItBack() {
        system.startScreen();
        AudioCacheService service = system.service(AudioCacheService.class);
        File file = system.app.getFileStreamPath("audio_cache.dat");
        service.setItemStatus(URL1, CacheState.DOWNLOADED);
        // setItemStatus counts as a change, so this save with only-if-changed set writes the file.
        cache("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(file.exists());
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // The file is deleted so a skipped save shows up as a missing file: nothing has changed
        // since the last save, so the only-if-changed save writes nothing, and the save with the
        // flag false writes anyway.
        file.delete();
        broadcasts.clear();
        cache("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(file.exists());
        assertNull(last("SAVED"));
        cache("SAVE_CACHE", "ONLY_IF_CHANGED", false);
        assertTrue(file.exists());

        // The change is made in memory only. LOAD_CACHE must replace it with the DOWNLOADED state
        // from the file.
        service.setItemStatus(URL1, CacheState.ERROR);
        cache("LOAD_CACHE", null, null);
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(URL1).state);

        // A file name that was never saved makes the load fail with an ERROR broadcast.
        cache("LOAD_CACHE", "FILENAME", "missing.dat");
        assertNotNull(last("ERROR"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        File cached = new File(system.app.getCacheDir(), "one.mp3");
        cached.createNewFile();
        File stuck = new File(system.app.getCacheDir(), "stuck");
        // A directory that has something in it, which File.delete cannot remove, gives the failing
        // delete.
        new File(stuck, "inside").mkdirs();
        File third = new File(system.app.getCacheDir(), "three.mp3");
        third.createNewFile();
        // Groups of four: key, path, flag, state. All three entries have the flag set and point at
        // real paths.
        seed("audio_cache.dat", URL1, cached.getPath(), true, CacheState.DOWNLOADED,
                URL2, stuck.getPath(), true, CacheState.DOWNLOADED, URL3, third.getPath(), true, CacheState.DOWNLOADED);
        system.startScreen();
        AudioCacheService service = system.service(AudioCacheService.class);

        cache("DELETE", "FROM_URI", URL1);
        assertFalse(cached.exists());
        assertFalse(service.isItemCached(URL1));
        assertEquals(URL1, last("DELETED").getStringExtra(P + "extra.FROM_URI"));

        cache("DELETE", "FROM_URI", URL2);
        assertEquals(system.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached(URL2));

        // The service ends while a delete it started still runs.
        service.deleteItem(URL3);
        // onDestroy is called directly rather than through the controller, so the service stays in
        // AndroidSystem's map. run() then lets the delete that was already started finish and
        // broadcast.
        service.onDestroy();
        system.run();
        assertFalse(third.exists());
        assertEquals(URL3, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereThenAnnouncedAndPlayed() throws IOException {
        // Creates AudioCacheService before the download, so it is already running to record it.
        cache("START", null, null);
        File file = new File(system.app.getCacheDir(), "two.mp3");
        file.createNewFile();
        // FileDownloader finds the file there and completes without fetching.
        Intent download = new Intent(system.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", URL2)
                .putExtra(P + "extra.TO_PATH", file.getPath())
                .putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(system.app, 0, new Intent("autoplay"), 0));
        system.app.startService(download);
        system.run();

        // A separate map loads other_cache.dat, which shows the entry was written to the file
        // named in the intent.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(system.app, "other_cache.dat");
        assertTrue(other.isCached(URL2));
        assertEquals(file.getPath(), other.getPath(URL2));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(URL2));
        assertEquals(URL2, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // getBroadcastIntents records global broadcasts, not local ones, so the first entry shows
        // the autoplay PendingIntent was sent.
        assertEquals("autoplay", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadFromTheRowMenuFetchesTheTrackIntoTheCache() throws IOException {
        // The last byte is non-zero, so a file that is short or filled with zeros would not equal
        // the body.
        byte[] body = new byte[3000];
        body[2999] = 7;
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beat.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each progress shows in the foreground notification: file name and bytes of total.
        NotificationManager notifications = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ShadowNotification n = shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification));
                shown.add(n.getContentText() + " " + n.getProgress() + "/" + n.getMax());
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/beat.mp3";
            // The playlist's only track is the server's URL, so row 0 is that track.
            savePlaylist(system.app, url);
            Audio155415 activity = system.startScreen().get();
            // Registered after the cache service's receiver, so it sees the notification updated.
            LocalBroadcastManager.getInstance(system.app).registerReceiver(progress, filter);
            // Group 12 is the row menu's download entry. Choosing it starts the download through
            // the screen, as a user would.
            activity.onContextItemSelected(AndroidSystem.contextItem(AndroidSystem.contextMenu(activity, 0), 12));
            system.run();

            assertEquals(url, last("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
            Intent downloaded = last("DOWNLOADED");
            assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
            assertArrayEquals(body, Files.readAllBytes(new File(downloaded.getStringExtra(P + "extra.TO_PATH")).toPath()));
            AudioCacheService service = system.service(AudioCacheService.class);
            assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
            assertTrue(service.isItemCached(url));
            // Exactly one progress broadcast arrived, and the notification showed the full 3000
            // bytes of 3000.
            assertEquals(Arrays.asList(service.getItemName(url) + " 3000/3000"), shown);
            // No download is left: the foreground notification is gone.
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        } finally {
            LocalBroadcastManager.getInstance(system.app).unregisterReceiver(progress);
            server.stop(0);
        }
    }

    @Test
    public void cacheRefreshBringsEntriesInLineWithFilesAndPlayback() throws IOException {
        File kept = new File(system.app.getCacheDir(), "kept.mp3");
        kept.createNewFile();
        String gone = new File(system.app.getCacheDir(), "gone.mp3").getPath();
        savePlaylist(system.app, URL1, URL2, URL3, URL4);
        // URL1 is flagged but its file is gone. URL2 is DOWNLOADED without the flag. URL3 is
        // recorded as PLAYING while nothing plays. URL4 is flagged with a real file.
        seed("audio_cache.dat", URL1, gone, true, CacheState.NONE, URL2, gone, false, CacheState.DOWNLOADED,
                URL3, "", false, CacheState.PLAYING, URL4, kept.getPath(), true, CacheState.NONE);
        ActivityController<Audio155415> screen = system.startScreen();
        Audio155415 activity = screen.get();
        // Row 3 is URL4, the only track with a file. Clicking the row starts it, and the pause
        // button below pauses it.
        AndroidSystem.rows(activity).get(3).performClick();
        system.run();
        activity.findViewById(R.id.pause).performClick();
        system.run();
        // Leaving the screen and coming back binds the cache service again, which runs the task.
        screen.pause().stop();
        system.run();
        screen.restart().start().resume();
        system.run();

        AudioCacheService service = system.service(AudioCacheService.class);
        assertFalse(service.isItemCached(URL1));
        // A DOWNLOADED entry without the flag goes back to NONE, and a PLAYING entry with nothing
        // playing becomes STOPPED.
        assertEquals(CacheState.NONE, service.getCacheItem(URL2).state);
        assertEquals(CacheState.STOPPED, service.getCacheItem(URL3).state);
        assertTrue(service.isItemCached(URL4));
        assertEquals(CacheState.PAUSED, service.getCacheItem(URL4).state);

        // Leaving the screen stops playback (onPause), so the playing row is checked by running
        // the screen's task as onServiceConnected runs it.
        activity.findViewById(R.id.play).performClick();
        system.run();
        int[] redraws = {0};
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redraws[0]++;
                    }
                });
        // CacheRefreshTask is an inner class of the screen, so it is built on the activity, and
        // its activity field is set by hand before execute.
        Audio155415.CacheRefreshTask task = activity.new CacheRefreshTask();
        task.activity = activity;
        task.execute();
        system.run();
        assertEquals(CacheState.PLAYING, service.getCacheItem(URL4).state);
        // One onChanged means the adapter was refreshed as a whole exactly once, neither skipped
        // nor repeated for each entry.
        assertEquals(1, redraws[0]);
    }

    @Test
    public void eachStateChangeIsBroadcastAndAnEntryDroppedForCapacityHasItsFileDeleted() throws IOException {
        cache("START", null, null);
        AudioCacheService service = system.service(AudioCacheService.class);
        service.setItemStatus(URL1, CacheState.QUEUED);
        // Setting the state an entry already has sends no broadcast, so the three calls give only
        // two: QUEUED and DOWNLOADING.
        service.setItemStatus(URL1, CacheState.QUEUED);
        service.setItemStatus(URL1, CacheState.DOWNLOADING);
        system.run();
        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals(URL1, last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));

        File file = new File(system.app.getCacheDir(), "two.mp3");
        file.createNewFile();
        // The cache map is reached directly to give URL2 a real file path before it is flagged.
        service.cacheMap.setPath(URL2, file.getPath());
        service.setItemFlag(URL2, true);
        // Adding getDefaultCacheSize more entries fills the map past its default size, so earlier
        // entries, URL2 among them, are dropped and the file of a flagged entry is deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("http://127.0.0.1/" + i, 0);
        }
        system.run();
        assertFalse(file.exists());
        assertFalse(service.isItemReady(URL2));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void mergeTakesMissingEntriesAndFlaggedOnesAndKeepsItsOwnOtherwise() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        mine.setState("a", CacheState.READY);
        other.setState("a", CacheState.ERROR);
        mine.setState("b", CacheState.READY);
        other.setFlag("b", true);
        other.setState("c", CacheState.DOWNLOADED);
        // d is flagged in both maps, and mine keeps its own NONE state instead of taking the other
        // map's ERROR.
        mine.setFlag("d", true);
        other.setFlag("d", true);
        other.setState("d", CacheState.ERROR);
        mine.mergeFrom(other);
        // Changed after the merge: mine must still read DOWNLOADED, which shows merged entries are
        // not shared with the other map.
        other.setState("c", CacheState.ERROR);
        assertEquals(CacheState.READY, mine.getStatus("a"));
        assertTrue(mine.isCached("b"));
        assertEquals(CacheState.DOWNLOADED, mine.getStatus("c"));
        assertEquals(CacheState.NONE, mine.getStatus("d"));
    }

    /**
     * Saves the playlist the screen loads on its start, made of remote tracks with these urls, by
     * the app's own builder and playlist file.
     */
    static void savePlaylist(Context context, String... urls) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio155415/playlist_0";
        // The key and the file name are the ones the screen loads when it starts, so this playlist
        // becomes its list.
        builder.kind = Playlist.PlaylistKind.MANUAL;
        String[] types = new String[urls.length];
        Arrays.fill(types, "remote");
        // The urls are passed as both of the first two arrays, and every track is typed "remote".
        builder.addTracks(urls, urls, null, types);
        new Playlist.PlaylistFile(builder.build()).save(context, "Audio155415_playlist.json");
    }

    /**
     * Writes a cache file through AudioCacheMap.save: key, path, flag and state for each entry.
     */
    private void seed(String fileName, Object... entries) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The entries are read four at a time, so a group in the wrong order fails with a
        // ClassCastException.
        for (int i = 0; i < entries.length; i += 4) {
            String key = (String) entries[i];
            map.setPath(key, (String) entries[i + 1]);
            map.setFlag(key, (Boolean) entries[i + 2]);
            map.setState(key, (CacheState) entries[i + 3]);
        }
        map.save(system.app, fileName);
    }

    /**
     * Starts AudioCacheService with that action and one extra (none when the name is null).
     */
    private void cache(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, system.app, AudioCacheService.class);
        // A Boolean goes in as a boolean extra and any other value as a string. A null extra name
        // adds nothing, as in cache("LOAD_CACHE", null, null).
        if (value instanceof Boolean) {
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        } else if (extra != null) {
            intent.putExtra(P + "extra." + extra, (String) value);
        }
        system.app.startService(intent);
        // run() returns only once the service has handled the intent and its broadcasts have
        // reached the receiver, so the test can check them right away.
        system.run();
    }

    /**
     * The latest AudioCache broadcast of that action, or null.
     */
    private Intent last(String action) {
        // The search runs from the end, so the most recent broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
