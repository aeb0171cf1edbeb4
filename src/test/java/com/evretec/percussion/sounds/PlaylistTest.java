/*
 * Runs the playlist manager service and the main screen together through the AndroidSystem harness
 * under Robolectric. The recorder logs each manager broadcast into heard as "ACTION" or "ACTION
 * STATUS", and each scenario compares that sequence with the one it expects. The manager's static
 * current playlist is cleared before and after every test, so no list carries over from one test
 * to the next. Tests start intents or screen steps and then call system.run() before asserting.
 * Helpers read and rewrite the saved JSON file to change its age. The last tests check Playlist's
 * matching, track-type and wrap rules directly.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist kept by Audio155415_PlaylistManager, run from the screen or from intents
 * to the manager as the app sends them, and the rules of Playlist those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Actions are built as MANAGER + "action." + name and broadcasts as MANAGER + "broadcast." +
     * name. Extras use the separate EXTRA prefix, and both must match the manager's strings
     * exactly or intents are ignored and broadcasts never reach the recorder.
     */
    private static final String MANAGER = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.";
    private static final String EXTRA = "com.evretec.percussion.sounds.PlaylistManager.extra.";
    /**
     * The manager saves and loads this name in the app's files directory, which is why savedJson
     * and setSavedAge reach it through getFileStreamPath.
     */
    private static final String FILE = "Audio155415_playlist.json";
    /**
     * One day is 86,400,000 ms. It serves both as a load's maximum age and as the unit for
     * back-dating the saved timestamp.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * These are the titles StartApp.shown reads from the screen, and they are expected after every
     * expansion or load of the real track arrays.
     */
    private static final List<String> SHOWN =
            Arrays.asList("Percussion Sounds", "Bass Drum", "Low Tom", "Snare Drum", "Hi-Hat");

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Kept in arrival order by the recorder. heard() returns the entries and clears them, so each
     * assertion sees only the broadcasts since the last one.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the broadcast prefix, so "…broadcast.PLAYLIST_NOT_LOADED" carrying status
            // STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
            String action = intent.getAction().substring((MANAGER + "broadcast.").length());
            heard.add(status == null ? action : action + " " + status);
        }
    };
    /**
     * Null in tests that never start the screen, which is why tearDown checks it before closing.
     */
    private ActivityController<Audio155415> screen;

    @Before
    public void setUp() {
        // Clears the static list so that the first start finds no list in memory and has to load
        // or expand one.
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, so any other broadcast the manager sends never
        // shows up in the expected sequences.
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // Every category an intent carries must appear in the filter, so this lets broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // The screen is closed before the services are stopped and the receiver is removed.
            screen.pause().stop().destroy();
        }
        system.stopAll();
        LocalBroadcastManager.getInstance(system.app).unregisterReceiver(recorder);
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void firstStartExpandsTheArraysAndSaves() throws Exception {
        screen = system.startScreen();
        assertEquals(SHOWN, StartApp.shown(screen.get()));
        // With no saved file, the first start reports NOT_FOUND, expands the resource arrays and
        // then saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(PlaylistStatus.SAVED, Audio155415_PlaylistManager.readStatus(system.app));
        JSONObject saved = savedJson();
        // The saved id equals the id of the list handed to the audio service, so the file holds
        // exactly the list on screen.
        assertEquals(shownList().id, saved.getString("id"));
        assertEquals("bass_drum.wav", saved.getJSONArray("items").getJSONObject(0).getString("url"));
        assertEquals("asset", saved.getJSONArray("items").getJSONObject(3).getString("type"));
    }

    @Test
    public void nextStartLoadsTheSavedListOrExpandsAgainWhenOverADayOld() throws Exception {
        // The first run saves a list. close() returns its id so the second start can be checked
        // against it.
        String savedId = close(system.startScreen());
        screen = system.startScreen();
        // A fresh file loads, and the loaded list is saved again; no expansion happens.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertEquals(savedId, shownList().id);
        assertEquals(SHOWN, StartApp.shown(screen.get()));
        assertNotNull(AndroidSystem.optionsMenu(screen.get()).findItem(R.id.refresh));

        close(screen);
        // Back-dates the file by a day and an hour (90,000,000 ms). The screen's load then reports
        // it as STALE and expands a new list.
        setSavedAge(DAY + 60 * 60 * 1000);
        screen = system.startScreen();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        // A new expansion gives a new id, and that id is what gets saved.
        assertNotEquals(savedId, shownList().id);
        assertEquals(shownList().id, savedJson().getString("id"));
        assertEquals(SHOWN, StartApp.shown(screen.get()));
    }

    /** The age check: up to a day is fresh, a timestamp from the future is stale, 0 turns it off. */
    @Test
    public void ageCheck() throws Exception {
        // A save comes first so there is a file whose timestamp the loop can rewrite.
        Audio155415_PlaylistManager.setCurrentPlaylist(list("1", "k"));
        system.app.startService(intent("SAVE", FILE));
        system.run();
        // Drops the PLAYLIST_SAVED entry so that only the three loads are compared.
        heard.clear();
        // There are three cases. An age of 86,340,000 ms against 86,400,000 loads. An age of
        // -60,000 puts the timestamp a minute ahead, which is stale. An age of ten days with a
        // maximum of 0 loads, because 0 turns the check off.
        for (long[] ageAndMaxAge : new long[][]{{DAY - 60000, DAY}, {-60000, DAY}, {10 * DAY, 0}}) {
            setSavedAge(ageAndMaxAge[0]);
            system.app.startService(load(ageAndMaxAge[1]));
            system.run();
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAndSaved() throws Exception {
        screen = system.startScreen();
        String firstId = shownList().id;
        heard.clear();
        // The refresh entry is present only once the screen has a list.
        MenuItem refresh = AndroidSystem.optionsMenu(screen.get()).findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // While the expansion works, the refresh item's action view is an indeterminate
        // ProgressBar. After run() it is removed.
        assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());
        system.run();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        // Refreshing always expands a new list with a new id, even though a fresh saved list
        // exists.
        assertNotEquals(firstId, shownList().id);
        assertEquals(shownList().id, savedJson().getString("id"));
        assertEquals(SHOWN, StartApp.shown(screen.get()));
    }

    @Test
    public void refreshProgressStopsWhenTheExpansionFails() {
        screen = system.startScreen();
        heard.clear();
        MenuItem refresh = AndroidSystem.optionsMenu(screen.get()).findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // The list is cleared after refresh is chosen but before the work runs, so the expansion
        // finds no list and reports ERROR_EXPANDING. The progress view must still be removed.
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        system.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
        assertNull(refresh.getActionView());
    }

    @Test
    public void returningToTheScreenReloadsOrExpandsAsTheStoredStatusSays() {
        screen = system.startScreen();
        // Each status is written while the screen is stopped. On return, SAVED reloads and saves,
        // EXPANDED expands and saves, and NOT_FOUND broadcasts nothing.
        String[] stored = {"SAVED", "EXPANDED", "NOT_FOUND"};
        List<List<String>> expected = Arrays.asList(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"),
                Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Arrays.<String>asList());
        for (int i = 0; i < stored.length; i++) {
            screen.pause().stop();
            // Lets any work started by the previous resume finish before heard is cleared, so it
            // doesn't leak into this round.
            system.run();
            heard.clear();
            // commit writes synchronously, so the status is in place when the screen restarts.
            system.app.getSharedPreferences(Audio155415_PlaylistManager.PREFS_AUDIO155415_PLAYLIST_MANAGER,
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            screen.restart().resume();
            system.run();
            // The stored status is the assertion message, so a failure names the case.
            assertEquals(stored[i], expected.get(i), heard());
        }
    }

    @Test
    public void managerReportsLoadAndExpandErrors() {
        // An empty filename can't be loaded and gives ERROR_LOADING, not NOT_FOUND.
        system.app.startService(intent("LOAD", ""));
        system.run();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), heard());

        // Nothing was saved in this test, so a load of FILE reports NOT_FOUND.
        system.app.startService(load(DAY));
        system.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard());

        // The current list is still null from setUp, so expanding fails.
        system.app.startService(intent("EXPAND", null));
        system.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        Intent cancel = intent("CANCEL", null);
        // Pausing the worker makes LOAD and CANCEL both reach onStartCommand before the load runs,
        // so the cancel ends it and CANCELLED_LOADING is reported.
        pauseWorker();
        system.app.startService(load(DAY));
        system.app.startService(cancel);
        system.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard());

        // An expansion needs a current list to get as far as being cancelled, and the worker is
        // paused again before the second pair.
        Audio155415_PlaylistManager.setCurrentPlaylist(list("1", "k"));
        pauseWorker();
        system.app.startService(intent("EXPAND", null));
        system.app.startService(cancel);
        system.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard());
    }

    /** A play that waits for the list, as the screen's empty one is expanded, plays from the expansion. */
    @Test
    public void aPlayWaitingForTheListPlaysFromTheExpandedOne() {
        // An empty list with id "1" stands for the screen's list before expansion.
        Audio155415_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("1", "Drums").build());
        String extra = "com.evretec.percussion.sounds.extra.";
        AudioService player = system.service(AudioService.class);
        // The play intent asks for index 2 of list "1" before that list has any tracks. Its extras
        // use their own prefix, not EXTRA.
        system.app.startService(new Intent(player.getPlayAction(), null, system.app, AudioService.class)
                .putExtra(extra + "PLAYLIST_ID", "1").putExtra(extra + "TRACK_INDEX", 2));
        // The four resource arrays are passed explicitly, as the screen would pass them.
        system.app.startService(intent("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio155415_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio155415_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio155415_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155415_track_types));
        system.run();
        assertTrue(player.isPlaying());
        // Index 2 of the expanded arrays is the third file, snare_drum.wav, so the play resolved
        // against the expanded list, not the empty one.
        assertEquals("snare_drum.wav", player.getCurrentItem().url);
    }

    @Test
    public void savedListReloadsWithTheFieldsTheScreenComparesAndMatches() {
        // Sets every field syncWithService compares, covering one track of each type and the
        // optional item fields, so that a round trip through the file keeps them all.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Drums");
        builder.key = "Audio155415/playlist_0";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.owner = Audio155415.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.setTracks(new String[]{"a.wav", "http://h/b.mp3", "http://h/live"}, new String[]{"A", "B", "C"},
                new String[]{"a", "b", "c"}, new String[]{"asset", "remote", "live_stream"});
        Playlist original = builder.build();
        original.folder = "drums";
        original.sourceFile = "drums.json";
        original.sourceUri = "content://drums";
        original.items.get(1).artist = "Ann";
        original.items.get(1).album = "Beats";
        original.items.get(1).year = "2001";
        Audio155415_PlaylistManager.setCurrentPlaylist(original);
        system.app.startService(intent("SAVE", FILE));
        system.run();
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        // Loads through the manager's own intent builder rather than intent(), so the builder's
        // extras are exercised too.
        system.app.startService(Audio155415_PlaylistManager.buildLoadIntent(system.app, FILE));
        system.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard());
        Playlist loaded = Audio155415_PlaylistManager.getCurrentPlaylist();
        // Compares the lists of fields, so a failure shows which field was lost in saving or
        // loading.
        assertEquals(syncFields(original), syncFields(loaded));
        assertTrue(loaded.matches(original));
    }

    /** matches() compares id and key only, either of which may be null. */
    @Test
    public void matchesComparesIdAndKey() {
        Playlist list = list("1", "k");
        Playlist other = list("1", "k");
        other.name = "Other";
        // Renaming the list and removing a track leave id and key unchanged, so the lists still
        // match.
        other.items.remove(0);
        assertTrue(list.matches(other));
        assertFalse(list.matches(list("2", "k")));
        assertFalse(list.matches(list("1", "j")));
        // A null key against "k" does not match.
        assertFalse(list.matches(list("1", null)));
        assertFalse(list.matches(null));
        // Two lists with null id and null key match each other.
        assertTrue(list(null, null).matches(list(null, null)));
    }

    /** Each track takes its type from the array; a missing or unknown entry is an asset. */
    @Test
    public void itemTypesComeFromTheArray() {
        // Four files are given with three titles, no descriptions and three types, so the fourth
        // track lacks every optional entry.
        Playlist list = new Playlist.PlaylistBuilder("1", null).addTracks(new String[]{"a", "b", "c", "d"},
                new String[]{"A", "B", "C"}, new String[]{}, new String[]{"Remote", "LIVE_STREAM", "drum"}).build();
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (AudioItem item : list.items) {
            types.add(item.type);
        }
        // "Remote" gives REMOTE, so case is ignored. The unknown "drum" and the missing fourth
        // entry both give ASSET.
        assertEquals(Arrays.asList(AudioItem.TrackType.REMOTE, AudioItem.TrackType.LIVE_STREAM,
                AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET), types);
        // A missing title becomes the empty string.
        assertEquals("", list.getItem(3).title);
    }

    /** At the ends of the list next() and previous() wrap only with ALL_TRACKS. */
    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist list = list("1", "k");
        list.repeatMode = Playlist.RepeatMode.OFF;
        // On a fresh list, a manual next lands on index 0. previous from 0 fails with repeat OFF.
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // At the last index with repeat OFF, next fails and the index stays at 2.
        assertFalse(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with an automatic advance succeeds without moving.
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0 and previous from 0 back to 2.
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    /** Closes the screen and ends the app; returns the id of the list it showed. */
    private String close(ActivityController<Audio155415> started) {
        // The id is read before the services stop, because shownList asks the running audio
        // service.
        String id = shownList().id;
        started.pause().stop().destroy();
        system.stopAll();
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        // Clears the broadcasts of the closed run, so the next start's sequence is compared alone.
        heard.clear();
        return id;
    }

    /** The list the screen handed to the audio service, which is the one it shows. */
    private Playlist shownList() {
        return system.service(SoundboardService.class).getPlaylist();
    }

    /** Holds the running manager's worker thread, so intents reach onStartCommand before it works. */
    private void pauseWorker() {
        // Reads the manager's private mServiceLooper by reflection. Pausing its shadow holds
        // posted messages until system.run().
        shadowOf((Looper) ReflectionHelpers.getField(system.service(Audio155415_PlaylistManager.class),
                "mServiceLooper")).pause();
    }

    private List<String> heard() {
        List<String> ret = new ArrayList<>(heard);
        heard.clear();
        return ret;
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(system.app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private void setSavedAge(long ageMillis) throws Exception {
        // The timestamp becomes now minus the age, so a negative age writes a timestamp in the
        // future.
        JSONObject json = savedJson().put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(system.app.getFileStreamPath(FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(String action, String filename) {
        // The filename extra is always put, even when it is null or empty, as the error tests
        // need.
        return new Intent(MANAGER + "action." + action, null, system.app, Audio155415_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Playlist list(String id, String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Drums");
        builder.key = key;
        // Titles, descriptions and types are null, so the three tracks are plain assets with empty
        // titles.
        return builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, null, null, null).build();
    }

    /** The fields syncWithService compares. */
    private static List<Object> syncFields(Playlist list) {
        // The same order is used for both lists, so assertEquals compares them field by field.
        return Arrays.asList(list.kind, list.id, list.key, list.folder, list.shuffleMode, list.sourceFile,
                list.repeatMode, list.sourceUri, list.items, list.owner);
    }
}
