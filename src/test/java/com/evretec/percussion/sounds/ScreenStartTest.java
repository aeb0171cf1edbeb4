/*
 * Checks two starts of the screen in one test. The first start builds the track list and must
 * write the playlist file with a SAVED status. The screen and system are then closed and the
 * manager's playlist cleared. The second start must then send only the loaded broadcast and show
 * the same lines. Both starts share one AndroidSystem, so they read and write the same app files.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the screen shows its title and the tracks, built from the resource arrays and saved
 * on the first start, loaded from the saved playlist on the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * One per test instance, so the second start sees the files the first one wrote to this app's
     * private files dir.
     */
    private final AndroidSystem system = new AndroidSystem();

    @After
    public void tearDown() {
        // Runs after every test, so the system is stopped even when an assertion fails before the
        // test's own stop call.
        system.stopAll();
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() {
        ActivityController<Audio155415> screen = system.startScreen();
        assertEquals(Arrays.asList("Percussion Sounds", "Bass Drum", "Low Tom", "Snare Drum", "Hi-Hat"),
                StartApp.shown(screen.get()));
        assertTrue(system.app.getFileStreamPath("Audio155415_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio155415_PlaylistManager.readStatus(system.app));
        // The first screen is taken through its whole shutdown before the second starts, so
        // nothing of it is left running when the second one loads.
        screen.pause().stop().destroy();
        system.stopAll();

        // Clears the playlist the manager holds between starts, so what the second start shows has
        // to come from the saved file.
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio155415_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        // Listening for the expanded action too is what lets the check below prove the second
        // start did not rebuild the list.
        filter.addAction(Audio155415_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // With the default category added, intents that carry it also match; an intent without
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only after the first start, so only broadcasts from the second start are
        // recorded.
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        screen = system.startScreen();
        // Exactly one loaded broadcast and no expanded one.
        assertEquals(Arrays.asList(Audio155415_PlaylistManager.BROADCAST_PLAYLIST_LOADED), broadcasts);
        assertEquals(Arrays.asList("Percussion Sounds", "Bass Drum", "Low Tom", "Snare Drum", "Hi-Hat"),
                StartApp.shown(screen.get()));
    }
}
