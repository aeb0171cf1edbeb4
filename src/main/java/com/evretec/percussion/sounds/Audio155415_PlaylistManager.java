/*
 * Runs playlist loading, expanding and saving as background jobs. Each outcome is reported twice:
 * as a status kept in private shared preferences and as a local broadcast. Start intents reach
 * onHandleIntent one at a time on the IntentService worker thread, which calls loadPlaylist, the
 * expansion block or savePlaylist depending on the action, and each step records progress through
 * updateStatus before broadcasting. The static currentPlaylist carries a loaded or expanded
 * playlist into later EXPAND and SAVE jobs, so those jobs act on whatever the last successful load
 * or expansion left there. A CANCEL intent is handled in onStartCommand, which sets flags that the
 * worker checks after its long steps.
 */
package com.evretec.percussion.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio155415_PlaylistManager extends IntentService {
    /**
     * Actions read by onHandleIntent; CANCEL takes effect in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them. ERROR carries the current status name and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_ERROR = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the preferences file holding the persisted status under KEY_STATUS; readStatus and
     * writeStatusPref both use this name and key.
     */
    public static final String PREFS_AUDIO155415_PLAYLIST_MANAGER = "com.evretec.percussion.sounds.Audio155415.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Extra keys used both on incoming start intents and on the outgoing broadcasts; being
     * private, only this class can name them.
     */
    private static final String EXTRA_FILENAME = "com.evretec.percussion.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.percussion.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evretec.percussion.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.percussion.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.percussion.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.percussion.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.percussion.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.percussion.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.percussion.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_PREFIX = "com.evretec.percussion.sounds.Audio155415.PlaylistManager.";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;   // 1 day
    /**
     * Static so it survives the service instance, which the IntentService stops once its queue is
     * empty; a later job reads it from a new instance.
     */
    private static Playlist currentPlaylist = null;     // The currently loaded playlist
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * reads and changes these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;


    public Audio155415_PlaylistManager() {
        super("Audio155415_PlaylistManager");
    }

    /**
     * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the file is accepted whatever
     * its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio155415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);   // Just load anyway
        return intent;
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; otherwise it returns null. The loader is kept in a field so onStartCommand and
     * onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        Playlist newPlaylist = null;
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED) {
                    // File was loaded
                    long ageMillisecs = nowMillisecs - loader.timestampMillis;
                    // Example: maxAge 86,400,000 and a file stamped two days ago gives
                    // ageMillisecs ≈ 172,800,000, which is more than maxAge, so the result is
                    // STALE. A timestamp in the future gives a negative age and is also STALE; a
                    // maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
                        // File was stale
                        updateStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    // File was considered fresh enough
                    newPlaylist = new Playlist(loader, this);
                    updateStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
                // Also reached when the load was cancelled or failed; null is returned and the
                // status stays LOADING, leaving onHandleIntent to detect the cancel.
                return newPlaylist;
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach this point.
            updateStatus(newStatus);
        }
        return newPlaylist;
    }

    /**
     * @param wrapper Context
     * @return Status of the "PlaylistManager" stored in the shared preferences of the provided context, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_AUDIO155415_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getKeyPrefix() { return KEY_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Replacing the playlist here changes what the next SAVE or EXPAND job works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is also the status that onDestroy checks to avoid cancelling the loader during a
        // write.
        updateStatus(PlaylistStatus.SAVING);
        // The writer is kept in the loader field, so CANCEL handling in onStartCommand reaches it
        // as well.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These read the persisted value, so they report the last status written by any instance, and
     * that status stays in place after the service stops.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus state = readStatus(wrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus state = readStatus(wrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, so they can only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is cancelled unless a save is under way, so a write in progress is
     * not cut short; a builder that is pending or running is cancelled as well.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.PlaylistFile.State.PENDING || loader.state == Playlist.PlaylistFile.State.RUNNING))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null) {
            if (expander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.PENDING
                    || expander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RUNNING)
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcastIntent = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check so readers see activity; a bad
                // filename then replaces it with ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; buildLoadIntent always sets
                // it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist came back. The expander test also sees a
                // builder left over from an earlier EXPAND job on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name tells receivers why, for example STALE or NOT_FOUND; after a
                    // silent failure inside the loader it is still LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String initialPlaylistId = null;
                // Copied into a local variable so a setCurrentPlaylist call during the job does
                // not change which playlist is expanded.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    initialPlaylistId = initialPlaylist.id;
                    Playlist newPlaylist = null;
                    // A missing extra gives 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // is still attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a cancel that arrived before the build is caught here; one that arrives
                    // during the build is seen through expander.isCancelled below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if (initialPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new builder keeps the original id and name and copies the
                            // metadata fields, then addTracks appends the tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = initialPlaylist.description;
                                expander.origin = initialPlaylist.origin;
                                expander.category = initialPlaylist.category;
                                expander.comment = initialPlaylist.comment;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion wins over a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, and the optional save below writes
                            // this new playlist too.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else if (!cancelled) {
                        // A cancel that came before the expansion started was reported above.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // unusable.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // builder still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps both the in-memory copy, used in broadcasts, and the persisted copy, read by
     * readStatus; callers set the status before broadcasting so both carry the new value.
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;
        writeStatusPref(KEY_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void writeStatusPref(String key, PlaylistStatus val) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_AUDIO155415_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }
    /**
     * The status sent is whatever updateStatus set last.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
