/*
 * Runs one playlist through a single MediaPlayer, as a service that is both started and bound.
 * Start intents go through onStartCommand to play(), to the pause, stop, prev and next branches,
 * or to openTrack(). openTrack makes a new player whose prepared, completion and error callbacks
 * land in PlayerListener, which starts the track, advances the shared Playlist or stops on
 * failure. Every state change passes through setState and goes out as a local broadcast. A PLAY
 * for a list not yet held parks in WAITING until the static onPlaylistLoaded finds the service in
 * liveServices on the main thread and resumes it.
 */
package com.evretec.percussion.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of one playlist through a MediaPlayer. It is driven by start intents with its
 * PLAY, PAUSE, STOP, PREV and NEXT actions, and reports what happens through local broadcasts
 * (STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, ERROR). A bound client gets the service itself
 * through a {@link ServiceBinder}.
 */
public class AudioService extends Service {

    /**
     * Every extra read from a start intent or put on a broadcast is this prefix plus a key such as
     * TRACK_INDEX, so senders and receivers must build the names the same way.
     */
    private static final String EXTRA = "com.evretec.percussion.sounds.extra.";
    /**
     * Broadcast actions are this prefix plus STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED or
     * ERROR.
     */
    private static final String BROADCAST = "com.evretec.percussion.sounds.broadcast.";

    /**
     * The cache file the screen switches the cache service to. A remote track downloaded into it
     * plays from its file instead of being streamed.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * STOPPED: no track. WAITING: a PLAY waits for its playlist to be loaded. PREPARING: the
     * player opens the track and starts it once prepared. PLAYING and PAUSED: the player holds the
     * prepared track.
     */
    private enum State { STOPPED, WAITING, PREPARING, PLAYING, PAUSED }

    /**
     * Every created and not yet destroyed service, so onPlaylistLoaded() can reach the ones
     * waiting for a list. Only touched on the main thread.
     */
    private static final List<AudioService> liveServices = new ArrayList<>();

    public int playMode;

    private Playlist playlist;
    /**
     * Answers getRepeatMode only when no playlist is held or the playlist has no mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null whenever nothing is open, because releasePlayer always nulls it; code that calls player
     * methods relies on the state being PLAYING or PAUSED, or on running inside a player callback.
     */
    private MediaPlayer player;
    private State state = State.STOPPED;

    /**
     * True once the player has prepared currentItem. While set, a PLAY of the same track resumes
     * it instead of opening it again; setPrepared(false) clears it.
     */
    private boolean prepared;
    /**
     * Set only by openTrack when the source is the URL, and cleared on every release.
     */
    private boolean streaming;
    /**
     * Kept after release, so openTrack can tell whether a new item differs and fail() can name it;
     * the getters hide it unless hasCurrent().
     */
    private AudioItem currentItem;
    /**
     * getIntExtra falls back to the current value, so a PLAY without PLAYER_TYPE keeps the last
     * type; it is echoed on every STATE_CHANGED.
     */
    private int playerType;

    /**
     * The PLAY request that waits for the playlist with this id. It counts only while the state is
     * WAITING.
     */
    private String waitingPlaylistId;
    /**
     * -1 asks for no particular track: playIndex then resumes, or picks the current or the first
     * track.
     */
    private int waitingIndex = -1;
    /**
     * Shown by getCurrentTitle while the state is WAITING, before any item of the list is known.
     */
    private String waitingTitle;

    /**
     * The start of this service's action names. SoundboardService has its own, so a start intent
     * reaches only the service it names.
     */
    protected String getActionPrefix() {
        // Every action getter below appends to this prefix, so an override renames all five
        // actions at once, and onStartCommand compares against the renamed ones.
        return "com.evretec.percussion.sounds.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any command runs, so a PLAY that ends up WAITING can be found by
        // onPlaylistLoaded.
        liveServices.add(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance; clients then call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Runs the intent's action. Any other action, such as the soundboard's START, only starts the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause is honoured only while PLAYING; during PREPARING or WAITING it is dropped, and
            // the track still starts once it is prepared.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            // Releases the player and broadcasts STOPPED, plus position 0 when a player existed;
            // the service itself stays started.
            release();
        } else if (getPrevAction().equals(action)) {
            // previous() moves the shared index first and openTrack then opens that index, so the
            // screen sees the new current track too; at the first track without ALL_TRACKS nothing
            // happens.
            if (playlist != null && playlist.previous()) {
                openTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL ignores ONE_TRACK, so NEXT always leaves a repeating track; at the last track
            // without ALL_TRACKS nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                openTrack(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not recreate a killed service just to redeliver
        // old commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Once removed, a later onPlaylistLoaded no longer resumes this instance.
        liveServices.remove(this);
        release();
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist id this service doesn't hold waits for that list: the current track
     * stops, the intent's PLAYLIST_LOAD_INTENT is sent, and onPlaylistLoaded() resumes the request.
     */
    private void play(Intent intent) {
        // The extra's default is the current field, so an absent PLAYER_TYPE changes nothing.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Only a named id that differs from the held list's id makes the request wait. Example:
        // held id "a", PLAY with "b" goes to WAITING; PLAY with "a" or with no id goes straight to
        // playIndex.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // releasePlayer rather than release, so the state moves straight to WAITING with one
            // STATE_CHANGED instead of passing through STOPPED.
            releasePlayer();
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            waitingTitle = intent.getStringExtra(EXTRA + "TITLE");
            setState(State.WAITING);
            // The load is sent only after the state is WAITING, and onPlaylistLoaded posts to the
            // main thread, so even a list that loads at once meets the waiting state.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The request keeps waiting; a list loaded some other way still ends it.
                }
            }
            return;
        }
        // The held list is used here, and it may be null, in which case playIndex does nothing.
        playIndex(index);
    }

    /**
     * A valid index plays that track. Otherwise a paused prepared track resumes, or the playlist's
     * current track plays, or its first. The track already prepared keeps its place: it resumes
     * when paused and goes on when playing.
     */
    private void playIndex(int index) {
        // With no list yet, for example a PLAY without id before any list was set, nothing plays
        // and the state is unchanged.
        if (playlist == null) return;  //->
        if (!playlist.isValidIndex(index)) {
            // A resume needs both a prepared player and PAUSED; a track still PREPARING is not
            // prepared, so it falls through and is opened again.
            if (prepared && state == State.PAUSED) {
                startPlayer();
                return;  //->
            }
            // Example: 5 items, current 3, index -1 gives 3; a fresh list with current -1 gives 0;
            // an empty list also gives 0, which openTrack ignores because getItem returns null.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The track counts as already open only when the index is the shared current one and
        // AudioItem.isSameTrack matches it with currentItem, so a list rebuilt with another track
        // at that index opens it anew.
        if (prepared && (state == State.PLAYING || state == State.PAUSED)
                && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (state == State.PAUSED) {
                startPlayer();
            }
            return;  //->
        }
        // Set before opening, so the screen and later next() or previous() calls start from this
        // index.
        playlist.setCurrentIndex(index);
        openTrack(index);
    }

    /**
     * Opens the playlist's track at the index in a new player and starts it once prepared. An
     * asset comes from the app's assets under the playlist folder, a remote track from its
     * downloaded cache file when there is one, else it is streamed from its URL. A track that
     * can't be opened is reported as an ERROR and playback stops.
     */
    private void openTrack(int index) {
        // An invalid index gives null and nothing changes, not even the running player.
        AudioItem item = playlist.getItem(index);
        if (item == null) return;  //->
        // The old player is freed before a new one is made, so only one MediaPlayer exists at a
        // time and prepared and streaming restart as false.
        releasePlayer();
        // Compared before currentItem is replaced, so reopening the same item, as ONE_TRACK does,
        // sends no TRACK_CHANGED.
        boolean trackChanged = !item.equals(currentItem);
        currentItem = item;
        player = new MediaPlayer();
        // One listener object receives all three callbacks of every player.
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "drums" and url "kick.ogg" give "drums/kick.ogg"; a null or
                // empty folder uses the url as it is.
                String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                // openFd throws an IOException for a compressed asset, which ends in fail(); the
                // offset and length point the player at the asset inside the package file.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A missing map, an uncached url, or a recorded path whose file is gone all fall
                // back to streaming from the URL.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
                String path = (cacheMap != null && cacheMap.isCached(item.url)) ? cacheMap.getPath(item.url) : null;
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.url);
                    // Set only here, so isStreaming is true only for a URL source.
                    streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // setDataSource() reports a source it can't use with either exception.
            fail();
            return;  //->
        }
        // The PREPARING broadcast goes out before the asynchronous prepare starts; onPrepared
        // arrives later and moves the state to PLAYING.
        setState(State.PREPARING);
        if (trackChanged) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        player.prepareAsync();
    }

    private void startPlayer() {
        // Called only with a prepared player: from onPrepared, or for a prepared track that is
        // PAUSED.
        player.start();
        setState(State.PLAYING);
    }

    /**
     * Broadcasts an ERROR naming the current track, then stops.
     */
    private void fail() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        // The format string takes the title of the item that failed, which openTrack has already
        // made current.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
        broadcast(intent);
        // release rather than releasePlayer, so the state ends STOPPED and a position of 0 is
        // broadcast when a player existed.
        release();
    }

    /**
     * MediaPlayer delivers its callbacks on the looper of the thread that created the player, so
     * these handlers change the service's fields on that same thread.
     */
    private final PlayerListener playerListener = new PlayerListener();

    /**
     * Starts a prepared track, follows the repeat mode at a track's end and stops on a player
     * error.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // prepared is set before startPlayer, so PLAYING always comes with prepared true; the
            // position broadcast right after the start is normally 0.
            prepared = true;
            startPlayer();
            broadcastPosition(mp.getCurrentPosition());
        }

        /**
         * The playlist's automatic advance applies the repeat mode: ONE_TRACK stays on the track,
         * ALL_TRACKS wraps, OFF stops after the last.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Example with 3 tracks on index 2: OFF makes next() false and playback stops;
            // ALL_TRACKS opens index 0; ONE_TRACK opens index 2 again.
            if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                openTrack(playlist.getCurrentIndex());
            } else {
                // With an empty list, or at the end without a wrap, the index stays where it was
                // and release broadcasts STOPPED and position 0.
                release();
            }
        }

        /**
         * Returns true, so the player doesn't also report a completion.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // fail() releases this player from within its own callback, and the service ends
            // STOPPED.
            fail();
            return true;
        }
    }

    /**
     * Releases the player. Afterwards nothing is prepared and the state is stopped.
     */
    public void release() {
        // Read before releasePlayer nulls it, so a STOP with nothing open sends no position, and
        // no broadcast at all when already STOPPED.
        boolean hadPlayer = player != null;
        releasePlayer();
        setState(State.STOPPED);
        if (hadPlayer) {
            broadcastPosition(0);
        }
    }

    /**
     * Releases the player without a state change, for callers that set the next state themselves.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so a state without a player never counts as
        // prepared.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        // Repeated states are dropped: calling release() twice sends one STOPPED.
        if (state != newState) {
            state = newState;
            Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
            // Sent as the enum name, for example "PAUSED", so receivers compare strings and
            // renaming a constant changes what they receive.
            intent.putExtra(EXTRA + "STATE", newState.name());
            intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
            broadcast(intent);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An IntentFilter matches only when it lists every category of the intent, so receivers of
        // these broadcasts must add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Hands a loaded playlist to every live service waiting for its id, which takes it and plays
     * the waiting track. Called from the playlist manager's worker thread, so the hand-over runs
     * on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting also defers the hand-over until the current main-thread work has finished, so a
        // PLAY being handled has already set WAITING.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, and every matching service gets the same Playlist instance, so
                // they share one current index with each other and with the screen.
                for (AudioService service : new ArrayList<>(liveServices)) {
                    // A service that has moved on from WAITING, or waits for another id, is left
                    // alone; a list with a null id matches none.
                    if (service.state == State.WAITING && loaded.id != null
                            && loaded.id.equals(service.waitingPlaylistId)) {
                        service.setPlaylist(loaded);
                        // A waitingIndex of -1 plays the list's current track, or its first.
                        service.playIndex(service.waitingIndex);
                    }
                }
            }
        });
    }

    /**
     * The playlist with this id was rebuilt from the resources: it is handed over as a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public void setPlaylist(Playlist playlist) {
        // Changes neither the state nor the player, and the service's own repeatMode is not copied
        // into the new list; the next PLAY, PREV or NEXT uses it.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * false makes the next PLAY open its track again, even the one already prepared.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * Sets the mode of the service and of its playlist, which follows it at a track's end.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins. Example: with no list, setRepeatMode(ALL_TRACKS) makes this
        // return ALL_TRACKS.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The position in ms in the prepared track, or -1 when none is prepared.
     */
    public int getPosition() {
        // Only in PLAYING or PAUSED is the player known to be prepared and non-null; PREPARING
        // gives -1.
        return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /**
     * The position in the prepared track, else the one the playlist keeps.
     */
    public int getPlaylistPosition() {
        int position = getPosition();
        if (position == -1) {
            // With nothing prepared this is the list's saved position, or 0 when there is no list.
            position = (playlist != null) ? playlist.position : 0;
        }
        return position;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * True while the track is played from its URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a PLAY waits for its playlist or for the player to prepare.
     */
    public boolean isPlayRequested() {
        return state == State.WAITING || state == State.PREPARING;
    }

    /**
     * True while a track is playing, paused or preparing.
     */
    public boolean hasCurrent() {
        return state == State.PLAYING || state == State.PAUSED || state == State.PREPARING;
    }

    /**
     * The track that is playing, paused or preparing, or null.
     */
    public AudioItem getCurrentItem() {
        return hasCurrent() ? currentItem : null;
    }

    /**
     * The current track's title, the requested TITLE while a PLAY waits for its playlist, or the
     * no_track text.
     */
    public String getCurrentTitle() {
        if (state == State.WAITING && waitingTitle != null) {
            return waitingTitle;
        }
        // hasCurrent guards currentItem, which stays set after release.
        return hasCurrent() ? currentItem.title : getString(R.string.no_track);
    }
}
