/*
 * Drives Audio155415 with the real SoundboardService inside Robolectric. Each step clicks a view,
 * picks a menu item or advances the main looper's clock, then calls system.run(). The test then
 * reads the service's current item, the player's state and the rows' background colours. As the
 * prev and next checks show, the default rows are Bass Drum, Low Tom, Snare Drum and Hi-Hat. The
 * screen controller is kept in a field for the helpers, and tearDown clears the static current
 * playlist and cache map.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback from the screen: rows, buttons, repeat mode, the row and options menus, leaving the
 * screen, and the rules at a track's end and at the ends of the list. Every sound lasts 1000 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AndroidSystem system = new AndroidSystem();
    private ActivityController<Audio155415> screen;

    @After
    public void tearDown() {
        system.stopAll();
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksTheRow() {
        start();
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("low_tom.wav", service().getCurrentItem().url);
        // Reads the service's player field by reflection to check that the shadow MediaPlayer has
        // reached STARTED.
        MediaPlayer player = ReflectionHelpers.getField(service(), "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(Collections.singletonList(1), markedRows());
    }

    @Test
    public void buttonsPlayPauseStopAndMoveThePlayingList() {
        start();
        // Row 2 is Snare Drum, and next and prev move one row each way. Play after stop starts the
        // same track again, not the first row.
        tapRow(2);
        tap(R.id.pause);
        assertTrue(service().isPaused());
        tap(R.id.play);
        assertTrue(service().isPlaying());
        tap(R.id.next);
        assertEquals("Hi-Hat", playing());
        tap(R.id.prev);
        assertEquals("Snare Drum", playing());
        tap(R.id.stop);
        assertNull(playing());
        tap(R.id.play);
        assertEquals("Snare Drum", playing());
        assertTrue(service().isPlaying());
    }

    @Test
    public void prevAndNextMoveOnlyTheListWhileAnotherListPlays() {
        start();
        // With an empty list built here set on the service, the buttons must leave the service
        // with no current track while the screen marks only row 0.
        service().setPlaylist(new Playlist.PlaylistBuilder(system.app).build());
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.prev);
        assertEquals(Collections.singletonList(0), markedRows());
        assertFalse(service().hasCurrent());
    }

    @Test
    public void prevAndNextStayAtTheEndsUnlessAllTracksRepeat() {
        start();
        // Without repeat-all, prev on the first row and next on the last keep the same track; with
        // ALL_TRACKS they wrap around to the other end.
        tapRow(0);
        tap(R.id.prev);
        assertEquals("Bass Drum", playing());
        tapRow(3);
        tap(R.id.next);
        assertEquals("Hi-Hat", playing());
        option(R.id.repeat_mode_all);
        tap(R.id.next);
        assertEquals("Bass Drum", playing());
        tap(R.id.prev);
        assertEquals("Hi-Hat", playing());
    }

    @Test
    public void repeatIndicatorCyclesWithToastsAndIsStoredAndChecked() {
        start();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // From the starting mode the taps give ONE_TRACK, ALL_TRACKS and then OFF. Each tap shows
        // its toast, stores its name under REPEAT_MODE and checks the matching options item.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], storedRepeatMode());
            assertTrue(AndroidSystem.optionsMenu(screen.get()).findItem(checked[i]).isChecked());
        }
        // Picking a mode from the options menu must give the same result: stored, set on the
        // service and checked.
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", storedRepeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(AndroidSystem.optionsMenu(screen.get()).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        start();
        tapRow(2);
        // Every sound lasts 1000 ms, so 1100 ms passes one track end. With repeat off, Snare Drum
        // moves on to Hi-Hat, and the end of the last row leaves nothing playing.
        playFor(1100);
        assertEquals("Hi-Hat", playing());
        playFor(1000);
        assertNull(playing());

        // ONE_TRACK restarts Low Tom at its end; ALL_TRACKS then wraps from Hi-Hat to Bass Drum.
        option(R.id.repeat_mode_single);
        tapRow(1);
        playFor(1100);
        assertEquals("Low Tom", playing());
        assertTrue(service().isPlaying());

        option(R.id.repeat_mode_all);
        tapRow(3);
        playFor(1100);
        assertEquals("Bass Drum", playing());
    }

    @Test
    public void aTrackThePlayerCannotOpenShowsTheServiceError() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
        // A one-track playlist saved under the key and file the screen loads, whose only track the
        // player cannot open.
        builder.key = "Audio155415/playlist_0";
        builder.setTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, null, null);
        new Playlist.PlaylistFile(builder.build()).save(system.app, "Audio155415_playlist.json");
        start();
        tapRow(0);
        // The service's error is shown in the track title, and the failed item is dropped.
        assertEquals("Unable to play Missing",
                ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
        assertFalse(service().hasCurrent());
    }

    @Test
    public void homeOrClosingStopsPlayback() {
        start();
        AudioService service = service();
        tapRow(1);
        // userLeaving acts as the Home key, and pause, stop and destroy act as closing; both must
        // stop playback once system.run() has processed them.
        screen.userLeaving();
        system.run();
        assertFalse(service.isPlaying());
        tapRow(1);
        screen.pause().stop().destroy();
        system.run();
        assertFalse(service.isPlaying());
    }

    /**
     * A rotation changes the display's rotation before the screen is recreated; onPause() tells
     * it from leaving by that.
     */
    @Test
    public void rotationKeepsPlaying() {
        start();
        tapRow(1);
        // Changing the qualifiers before recreate makes the screen see a rotation, so the track
        // keeps playing and row 1 stays marked.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        system.run();
        assertTrue(service().isPlaying());
        assertEquals("Low Tom", playing());
        assertEquals(Collections.singletonList(1), markedRows());
    }

    @Test
    public void rowMenuPlaysAndPausesOrStopsOnlyTheCurrentRow() {
        start();
        // Group 14 plays a row. Groups 16 and 17 pause and stop only when picked on the playing
        // row; on row 1 while row 2 plays, they change nothing.
        rowMenu(2, 14);
        assertEquals("Snare Drum", playing());
        rowMenu(1, 16);
        assertTrue(service().isPlaying());
        rowMenu(2, 16);
        assertTrue(service().isPaused());
        rowMenu(1, 17);
        assertTrue(service().isPaused());
        rowMenu(2, 17);
        assertNull(playing());
    }

    @Test
    public void optionsShareStopAndGoToCurrentTrack() {
        start();
        // The share text names the app until a track plays, then the track's title.
        assertEquals("Listening to Percussion Sounds", share());
        tapRow(1);
        assertEquals("Listening to Low Tom", share());
        // After stop, going to the current track only shows a toast.
        option(R.id.stop);
        assertNull(playing());
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatPositionGivesMinutesAndTwoDigitSeconds() {
        // -1 gives 0:00, and 59999 ms shows as 0:59, not rounded up. 83000 ms is 1:23, and minutes
        // are not padded, so 600000 ms is 10:00.
        assertEquals("0:00", TimeUtils.formatPosition(-1));
        assertEquals("0:59", TimeUtils.formatPosition(59999));
        assertEquals("1:23", TimeUtils.formatPosition(83000));
        assertEquals("10:00", TimeUtils.formatPosition(600000));
    }

    private void start() {
        screen = system.startScreen();
    }

    private SoundboardService service() {
        return system.service(SoundboardService.class);
    }

    /** The title of the service's current track, or null. */
    private String playing() {
        AudioItem item = service().getCurrentItem();
        return item == null ? null : item.title;
    }

    private void tap(int id) {
        // Runs whatever the click queued, so the service has acted before the next assertion.
        screen.get().findViewById(id).performClick();
        system.run();
    }

    private void tapRow(int row) {
        AndroidSystem.rows(screen.get()).get(row).performClick();
        system.run();
    }

    private void rowMenu(int row, int group) {
        Audio155415 activity = screen.get();
        activity.onContextItemSelected(AndroidSystem.contextItem(AndroidSystem.contextMenu(activity, row), group));
        system.run();
    }

    private void option(int id) {
        screen.get().onOptionsItemSelected(AndroidSystem.optionsMenu(screen.get()).findItem(id));
        system.run();
    }

    private void playFor(long ms) {
        // Advances the main looper's clock so the shadow MediaPlayer reaches track ends, then runs
        // the work that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        system.run();
    }

    /**
     * Picks Share (the menu built by onCreateOptionsMenu leaves it out, see the report) and
     * returns the text of the ACTION_SEND it starts.
     */
    private String share() {
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(system.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String storedRepeatMode() {
        // Reads the repeat mode from the preferences file named after SoundBoardActivity; null
        // means nothing has been stored.
        return system.app.getSharedPreferences("com.evretec.percussion.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
    }

    private List<Integer> markedRows() {
        // A row counts as marked only when its background is a ColorDrawable of exactly the
        // current_track colour; any other background is skipped.
        int colour = ContextCompat.getColor(system.app, R.color.current_track);
        List<View> rows = AndroidSystem.rows(screen.get());
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Drawable background = rows.get(i).getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == colour) {
                marked.add(i);
            }
        }
        return marked;
    }
}
