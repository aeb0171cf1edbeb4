/*
 * Drives the Track info action. Each test loads the screen, long-presses the first row and runs
 * pending work with system.run(), then reads the latest dialog. A local HTTP server serves the
 * live-stream status page at /7.html. Its handler thread shares the page text, a hit counter and a
 * gate latch with the test thread, which is why those fields are volatile or atomic. Asset and URL
 * tags come from ShadowMediaMetadataRetriever, which is reset after each test. Managed dialogs run
 * the platform's code through the ManagedDialogs shadow.
 */
package com.evretec.percussion.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Long-press a row → Track info: the progress dialog, then the track-info dialog for an asset, a
 * remote track and a live stream (its status page served on 127.0.0.1), and the ways it ends.
 * <p>
 * The activity's managed dialogs run the platform's code (see ManagedDialogs). Robolectric shares
 * one sandbox between test classes and keeps the shadow an activity class first got there; the
 * instrumented package named below holds no classes and only gives this class a sandbox of its
 * own, so the shadow takes in whatever order the classes run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.evretec.percussion.sounds.managed_dialogs")
public class TrackInfoTest {

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Counts requests to /7.html, so tests can prove the status page is fetched only once.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** The status page served at /7.html; null answers 404. */
    private volatile String page;
    /** Holds the status page back until opened. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private String serverUrl;

    @Before
    public void setUp() throws IOException {
        // Clears the manager's playlist, so a screen started by start() loads the file just saved
        // rather than one kept from an earlier test.
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before the gate, so a request still held back is already counted.
            hits.incrementAndGet();
            try {
                // The default latch has count 0 and passes at once; a test that sets a count-1
                // latch holds the response until it counts down.
                gate.await();
            } catch (InterruptedException e) {
                // HttpHandler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            // Read once, so a change by the test thread cannot split one response between two
            // pages.
            String body = page;
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // The real port is known only once the server is bound.
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases any request still held, so the handler thread is not left blocked when the
        // server stops.
        gate.countDown();
        system.stopAll();
        server.stop(0);
        // Metadata added to the shadow is static and would otherwise reach the next test.
        ShadowMediaMetadataRetriever.reset();
        Audio155415_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void assetTrackShowsProgressThenKnownTagsAndDescription() {
        // Every asset descriptor is one data source with an artist and a year but no title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // There is no title tag, so the title shown must come from the track list ("Bass Drum"),
        // and no album tag, so that section is hidden.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio155415 activity = system.startScreen().get();
        askTrackInfo(activity);
        // The progress dialog is already showing before any pending work runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        system.run();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bass Drum", shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        // A missing tag hides its heading as well as its text.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("1999", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("Placeholder tone, 110 Hz.", shown(info, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTagsReadFromItsUrl() throws IOException {
        // The shadow keys metadata by this URL string, so the server needs no handler for
        // /song.mp3.
        String url = serverUrl + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Audio155415 activity = start(url, "remote").get();
        askTrackInfo(activity);
        system.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tagged Song", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("The Album", shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        // The description comes from the saved playlist, not from the tags.
        assertEquals("About it", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongAndStatusPageLines() throws IOException {
        // Fields in order: current listeners 3, online flag 1, peak 10, maximum 100, total 25,
        // bitrate 128; the rest, commas included, is the song. This yields "Listeners: 3 of 25"
        // and the song "Artist, Song".
        page = "<html><body>3,1,10,100,25,128,Artist, Song</body></html>";
        Audio155415 activity = start(serverUrl, "live_stream").get();
        askTrackInfo(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        system.run();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String sep = System.lineSeparator();
        // The track title, an empty line, then the song from the status page.
        assertEquals("Radio" + sep + sep + "Artist, Song", shown(info, R.id.title_text));
        assertEquals(String.join(sep, "Online", "Listeners: 3 of 25", "Peak listeners: 10",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
        assertEquals("About it", shown(info, R.id.description_text));
        // The status page was requested exactly once.
        assertEquals(1, hits.get());
    }

    @Test
    public void unreadableStatusPageShowsTitleAloneAndIsNotFetchedAgain() throws IOException {
        // page is null here, so the status request gets a 404 and the dialog shows the title
        // alone.
        Audio155415 activity = start(serverUrl, "live_stream").get();
        askTrackInfo(activity);
        system.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The screen records the stream URL whose status page could not be read.
        assertEquals(serverUrl, activity.lastBadHtml);
        assertEquals(1, hits.get());

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.run();
        assertFalse(info.isShowing());
        // The page now parses, yet the second request below still shows the title alone and the
        // hit count stays at 1: a URL recorded as bad is not fetched again.
        page = "<html><body>3,1,10,100,25,128,Song</body></html>";
        askTrackInfo(activity);
        system.run();
        // The same dialog object shows again, because the platform's managed dialog is reused
        // after it was dismissed.
        assertTrue(info.isShowing());
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws IOException {
        page = "<html><body>3,1,10,100,25,128,Song</body></html>";
        // Holds the status response, so the task is still waiting when the progress dialog is
        // cancelled.
        gate = new CountDownLatch(1);
        Audio155415 activity = start(serverUrl, "live_stream").get();
        askTrackInfo(activity);
        // Taken before the cancel, because the screen clears this field afterwards.
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Dialog.cancel() posts its cancel message, so the main looper must run before the
        // listener has acted.
        shadowOf(Looper.getMainLooper()).idle();
        // The response is released only after the cancel, so the task finishes its request already
        // cancelled.
        gate.countDown();
        system.run();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        // No info dialog followed the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void assetThatCannotBeOpenedClosesProgress() throws IOException {
        // An asset that cannot be opened must still close the progress dialog, show no other
        // dialog and clear the task.
        Audio155415 activity = start("missing.wav", "asset").get();
        askTrackInfo(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        system.run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void rotationBringsTheDialogBackWithItsText() {
        ActivityController<Audio155415> screen = system.startScreen();
        askTrackInfo(screen.get());
        system.run();
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreation destroys the activity and builds a new one; the platform's managed-dialog
        // state carries the dialog across.
        screen.recreate();
        system.run();
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog object proves it was restored in the new activity rather than kept.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Bass Drum", shown(after, R.id.title_text));
        assertEquals("Placeholder tone, 110 Hz.", shown(after, R.id.description_text));
    }

    @Test
    public void rotationWhileTheAssetIsReadReadsItAgainBeforeTheListIsLoaded() {
        ActivityController<Audio155415> screen = system.startScreen();
        askTrackInfo(screen.get());
        // Recreated before system.run(), so the read started by the first activity has not
        // finished when the new one starts.
        screen.recreate();
        system.run();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing());
        assertEquals("Bass Drum", shown(after, R.id.title_text));
    }

    @Test
    public void statusPageParsing() {
        // Tag case does not matter and spaces around fields are trimmed. Everything after the
        // sixth comma is the name, so " A, B, C " gives "A, B, C". The numbers map as current 3,
        // flag 0, peak 10, maximum 100, total 25, bitrate 128.
        StreamMetadata metadata = StreamMetadataTask.parseStatusPage(
                "<HTML><Body> 3 ,0,10,100,25,128, A, B, C </BODY></HTML>");
        assertEquals(0, metadata.onlineFlag);
        assertEquals(3, metadata.currentListeners);
        assertEquals(25, metadata.totalListeners);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("A, B, C", metadata.getName());
        // Null without a body tag, with a sixth field that is not a number, or with a flag that is
        // not a number.
        assertNull(StreamMetadataTask.parseStatusPage("<html>3,1,10,100,25,128,Song</html>"));
        assertNull(StreamMetadataTask.parseStatusPage("<body>3,1,10,100,25,Song</body>"));
        assertNull(StreamMetadataTask.parseStatusPage("<body>3,on,10,100,25,128,Song</body>"));
    }

    /**
     * Starts the screen on a saved one-track playlist ("Radio" for a live stream, else "Track",
     * described "About it"), which it loads as its own.
     */
    private ActivityController<Audio155415> start(String url, String type) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
        // Key and owner are set as the screen expects them, so it loads the saved file as its own
        // playlist.
        builder.key = "Audio155415/playlist_0";
        builder.owner = Audio155415.class.getName();
        // Only the title depends on the type; every track gets the description "About it".
        builder.setTracks(new String[]{url}, new String[]{"live_stream".equals(type) ? "Radio" : "Track"},
                new String[]{"About it"}, new String[]{type});
        // The file name the screen reads, the same one ScreenStartTest checks for.
        new Playlist.PlaylistFile(builder.build()).save(system.app, "Audio155415_playlist.json");
        return system.startScreen();
    }

    /** Long-press the first row and pick Track info. */
    private static void askTrackInfo(Audio155415 activity) {
        activity.onContextItemSelected(AndroidSystem.contextItem(AndroidSystem.contextMenu(activity, 0), 6));
    }

    /** The text of that view of the dialog, or null when its section is hidden. */
    private static String shown(Dialog dialog, int id) {
        // Throws if the dialog has no such view; a hidden section gives null, so the tests check
        // hiding with assertNull.
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: its removeDialog()
     * doesn't dismiss, a second showDialog() skips onPrepareDialog(), and nothing is saved across
     * a recreation. This lets the platform's own Activity code run instead, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        /**
         * The reflector's direct call runs the real Activity.showDialog body rather than this
         * shadow's, so onCreateDialog, onPrepareDialog and saving across recreation work as on a
         * device.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        /**
         * Calls the platform's removeDialog, which dismisses the dialog as well as forgetting it.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
