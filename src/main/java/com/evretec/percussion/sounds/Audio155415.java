/*
 * Shows one soundboard playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded or playing. The
 * playlist is either built directly from resource arrays in onCreate or loaded and expanded by the
 * Audio155415_PlaylistManager service, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves, cancels the cache refresh, unbinds and unregisters, so connection and receiver
 * callbacks only arrive between those two calls. Track info flows from onContextItemSelected
 * through onPrepareDialog, which starts a metadata task, to showTrackInfo, which fills the dialog
 * fields. Setting a ringtone, notification or alarm sound parks the request in
 * pendingPermissionType and pendingTrackIndex until the write-settings and storage permission
 * results come back.
 */
package com.evretec.percussion.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * refreshList passes this activity to the PlaylistAdapter constructor, so item clicks and row
 * context menus from the list arrive in onItemClick and onCreateItemContextMenu, while onClick
 * serves the transport buttons and repeat indicator found by view id.
 */
public class Audio155415 extends AndromoActivity implements View.OnClickListener,
                                                                    PlaylistAdapter.ItemClickListener,
                                                                    PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a track info dialog
     * that was showing, or a fetch that was still running, survives recreation;
     * GETTING_TRACK_INFO_KEY holds the pending AudioItem as a parcel.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Key under which lastBadHtml is saved and restored; isNewHtml compares item urls against that
     * restored value.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Keys for the status line text and the refresh action state, so a recreated activity can put
     * back the title text and the refresh spinner.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Request code given to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume a pending sound change.
     */
    private static final int REQUEST_CHANGE_SETTING = 50;
    
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they must differ because the
     * framework keeps one cached dialog per id and removeDialog drops it by id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 1 means ringtone, 2 notification and 3 alarm, as mapped in setSoundWithPermission; -1 means
     * nothing pending. The same value doubles as the permission request code, so
     * onRequestPermissionsResult can recover which sound type was asked for.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * Both are assigned in their ServiceConnection callbacks and are null until the first
     * connection; every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStartRequested is set as
     * soon as a bind is issued; onStart uses both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives, so a
     * failed bind leaves it false and onStart retries next time.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handlers in
     * onContextItemSelected; with shareMenuEnabled false, the row share entry is neither shown nor
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Toggled by blinkHelper after each visibility change of the current time text.
     */
    private boolean blinkVisible = false;
    
    /**
     * A new task is created each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private Audio155415.CacheRefreshTask cacheRefreshTask;

    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the main
     * thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; onPause compares it with the rotation at
     * pause time to decide whether to stop playback.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; onServiceConnected or
     * refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the title, section and scroll views of the info dialog.
     */
    private View trackInfoView;
    /**
     * Text shown in the info dialog, filled by setTrackInfoFields or restored from the bundle;
     * empty or null sections are hidden by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it stays set while the task runs so onSaveInstanceState
     * can save it, and it is cleared when the info is shown or the fetch is cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The metadata task in flight, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against item urls by isNewHtml to skip a stream metadata fetch; it is saved and
     * restored across recreation.
     */
    volatile String lastBadHtml;

    private String statusText;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection may start track 0; onCreate resets it
     * to false and each path that acts on it clears it.
     */
    private boolean refreshPending;
    /**
     * Android calls onRetainCustomNonConfigurationInstance after onStop during a configuration
     * change and onPause clears this flag, so it is true only during that one teardown.
     */
    private boolean retainingInstance;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
     * the views only while it is set, and onCreate restores it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the refresh action should be shown in the Toolbar.
     */
    private boolean needRefreshAction;

    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Reference to the Refresh action, for use when activating and deactivating
     * 'indeterminate' mode.
     */
    private MenuItem refreshMenuItem;

    /**
     * Replaced wholesale by PlaylistManagerReceiver, by the service's own instance in
     * onServiceConnected, or by the builder in onCreate; null until one of those runs.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingLoader;

    /**
     * Seek bar, used to show playback progress.
     */
    private SeekBar seekBar;

    /**
     * Text view used to display playback track title or error messages.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setCurrentTimeText and reused afterwards.
     */
    private TextView currentTimeView;

    /**
     * The text is stored in statusText before the view is touched, so it is saved in
     * onSaveInstanceState even when the view is missing. The view is looked up lazily because
     * playTrack and onStop reset it to null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then, only when the adapter has an item at that
     * position and the service is connected, hands the playlist to the service and starts it with
     * the play action and TRACK_INDEX extra. Without a connected service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The cast assumes the adapter set by refreshList; before refreshList has run, getAdapter
        // returns null and nothing plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playMode = 1;
                audioService.setPrepared(false);
                // The intent targets whatever class the connected service instance has, using that
                // service's own play action string.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.evretec.percussion.sounds.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Forces setTrackTitle to look the title view up again on its next call.
                trackTitleView = null;
                // audioService stays set after onServiceDisconnected clears serviceBound, so this
                // rebinds in that case; serviceStartRequested lets onStop undo the bind even if it
                // never connects.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Primary toolbar color reported through onToolbarSwatchReady; -1 reports leave it unchanged.
     */
    private int toolbarSwatch;

    /**
     * Index of this class inside the activity_000_classes resource array, found in onCreate, or -1
     * when absent; the share fallback text uses it to look up this screen's title.
     */
    int activityIndex = -1;

    /**
     * Builds the "listening to" share text for the given item, including any artist, album and
     * year details and, for remote items, the item's url.
     */
    private String getListeningToText(AudioItem item) {
        // With a title and details, the result reads like "Drum (Ann, 2001)": for title "Drum",
        // artist "Ann", no album and year "2001", the artist branch adds ", 2001" after the
        // artist. With no title, the url is used alone; with neither, an empty text goes into the
        // listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details join in artist, album, year order with ", " between present ones; album
                // and year alone give "Drum (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and their url appended after the title text; local
                // items share the title text only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result always passes through the listening_to string resource, even when text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a
     * rationale dialog is shown first, whose yes button requests it, or it is requested straight
     * away, both with the sound type as request code so onRequestPermissionsResult finishes the
     * job. If it is granted, the type is mapped to a RingtoneManager constant and setSoundType
     * runs at once.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the platform says the user has denied
                // the permission before; otherwise the request goes out directly.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which is the sound
                                // type number 1 to 3 that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio155415.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                /*$FALL-THROUGH$*/
                            default:
                                // No, or any other button, drops the pending request so a later
                                // permission result can't act on a stale track index.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or tapping outside cancels the dialog without a button, so the
                        // pending request is dropped here as well.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value
            // sets nothing but still clears the pending state below.
            switch (type) {
                case 1:
                    setSoundType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.LOAD", null, this,
                Audio155415_PlaylistManager.class);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.FILENAME", "Audio155415_playlist.json");
        // onCreate passes 0 instead of the default maximum age while a track info dialog is being
        // restored.
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores its enum name
     * under REPEAT_MODE, which loadRepeatMode reads back and getRepeatMode prefers over either
     * object's own value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file is named after SoundBoardActivity rather than this class, so the
        // repeat mode lives in that shared file.
        SharedPreferences preferences = getSharedPreferences("com.evretec.percussion.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored name is in place before the toast
                // shows.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is reused, so quick repeated taps replace its text instead of
                // queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * cancelListener covers the case where neither is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the dialog fields from the item and, when present, the stream metadata. Artist, album
     * and year are always set empty here, so freshly fetched info shows only the title, stream
     * status and description sections.
     */
    private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
        // The second test compares by reference with the object StreamMetadata.empty() returns;
        // any other metadata object takes the stream branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String title = metadata.getName();
            // A non-empty stream name is put under the item title after a blank line, e.g. title
            // "Beat" and name "Radio X" give "Beat", an empty line, then "Radio X".
            if (title.length() > 0) {
                title = item.title + lineSep + lineSep + metadata.getName();
            } else {
                title = item.title;
            }
            trackInfoTitle = title;

            String shoutcast = "";
            // An onlineFlag of 0 shows the offline text and any other value the online one,
            // followed by one line each for current of total listeners, peak, maximum and bitrate.
            shoutcast += getString(metadata.onlineFlag == 0 ? R.string.metadata_status_offline
                    : R.string.metadata_status_online);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.totalListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
            trackInfoShoutcast = shoutcast;

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches and may be null, which
        // onPrepareDialog treats as empty.
        trackInfoDescription = item.description;
    }

    /**
     * True only when html is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null url counts as new, and a null url is never new.
     */
    private boolean isNewHtml(String html) {
        boolean ret = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Static and handed the activity explicitly because CacheRefreshTask calls it from
     * doInBackground through its own activity field. A null or empty path returns false without
     * touching storage; otherwise the cache service resolves the full path and the file must
     * exist.
     */
    private static boolean isCacheFileReady(Audio155415 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFullPath(path)).exists();
    }

    /**
     * May be called from a task callback, so the task and pending item are cleared immediately
     * while all dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, metadata);
                    // A new item starts at the top; onPrepareDialog scrolls the description to
                    // trackInfoScrollY.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info views
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }

            });
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; nothing is shown while the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Helper used to blink the current time text.
     */
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {

        // Each run applies the current blinkVisible value and then flips it, so a run starting
        // from false hides the text and the next shows it again; nothing happens until
        // currentTimeView has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Runnable used to update the seek bar to reflect the current playback position.
     */
    private Runnable progressUpdater = new Runnable() {

        // Copies the service and seek bar into locals so the checks and later uses refer to the
        // same objects during this run.
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = service.getPosition();
                    // A position of -1 shows "0:00"; otherwise the formatted position is shown
                    // next to the bar.
                    if (position != -1) {
                        bar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatPosition(position));
                    } else {
                        bar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself on the seek bar every 1000 ms only while playing, so
                    // pausing, a missing service or the seek bar being cleared in onStop ends the
                    // loop.
                    if (service.isPlaying()) {
                        bar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * True only when both objects exist and this playlist matches the one the service holds; it
     * gates the service receiver and the prev and next buttons.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean ret = false;
        if ((audioService != null) && (playlist != null)) {
            ret = playlist.matches(audioService.getPlaylist());
        }
        return ret;
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Adopts or supplies the playlist: a service with no playlist or an empty one receives
        // this activity's playlist, while a matching one replaces the activity's instance so both
        // share one index and state, and the adapter is repointed to it. A playlist that doesn't
        // match is left alone. Then a pending autoplay track, or a pending refresh, starts
        // playback.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the null check below covers
            // a missing reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // If the playlist hasn't loaded yet, nothing is started here; refreshList handles
            // autoPlayTrack once it arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 1;
                    audioService.setPrepared(false);
                } else {
                    boolean matches = playlist.matches(servicePlaylist);
                    if (matches) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playMode = 1;
                        audioService.setPrepared(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    // Autoplay wins over a pending refresh, and returning here also clears
                    // refreshPending so track 0 isn't started afterwards.
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, which is
            // why playTrack can rebind.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Makes the shared "audio_cache.dat" the active cache index, then merges this
            // activity's own cache file into it and starts a cache refresh.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            String infoFile = "audio_cache.dat";
            if (infoFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!infoFile.equals(cacheService.currentFileName)) {
                        // When no index file is active yet, the switch happens directly; when
                        // another one is active, its map is stored and saved before switching, so
                        // its entries aren't lost.
                        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.switchCache(infoFile, true);
                        } else {
                            // The outer branch covers a missing cacheMap, which switches without
                            // saving anything.
                            AudioCacheService.putCacheMap(cacheService.currentFileName,
                                    cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.switchCache(infoFile, false);
                        }
                    }
                } else {
                    cacheService.switchCache(infoFile, false);
                }
            }
            cacheService = audioCacheService;
            infoFile = "Audio155415_cache.dat";
            // The per-activity file is merged only when the cache service hasn't recorded it as
            // not found and it isn't already the active one; AudioCacheLoader gets
            // MERGE_AND_DELETE so the file is folded into the shared index.
            if ((infoFile.length() > 0)
                    && !AudioCacheService.wasNotFound(cacheService, infoFile)) {
                if (!infoFile.equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", infoFile);
                    intent.putExtra("com.evretec.percussion.sounds.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // A fresh task each connection; the activity field must be set before execute because
            // doInBackground reads everything through it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio155415.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference here; only the bound flag and pendingLoader
            // are reset.
            cacheBound = false;
            pendingLoader = null;
        }

    };

    /**
     * Runs every time a dialog is shown, including after recreation. The info dialog gets its
     * views filled from the trackInfo fields; the progress dialog starts the fetch that later
     * calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Nothing is filled when showingTrackInfo is false or the view wasn't inflated,
            // leaving whatever the dialog showed last.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the track_has_no_title text instead.
                            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }
                        // Each section has a heading, an underline and a text view; an empty value
                        // hides all three with GONE so no bare heading or gap remains, and a value
                        // shows all three.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View underline = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        underline = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        underline = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        underline = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        underline = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows the height of the description it has to scroll
                                // through.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }

                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Picks the fetch by item kind: live streams use StreamMetadataTask, assets
            // AssetMetadataTask and other items UrlMetadataTask. Each task reports back through a
            // callback that receives this activity and the item.
            case DIALOG_GETTING_TRACK_INFO:
                // A null pending item means there is nothing to fetch, which leads to the
                // no_track_info message at the end of this case.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream url equal to lastBadHtml skips the network fetch and shows
                        // the info straight away with empty metadata.
                        if (isNewHtml(item.url)) {
                            // The item stays pending while the task runs so onSaveInstanceState
                            // can save it and a recreated activity restarts the fetch.
                            pendingTrackInfoItem = item;
                            StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            // Empty metadata makes setTrackInfoFields fall back to the item title
                            // with no stream status text.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        return;
                    }
                    // Set again before the task starts, for the same saving reason as for streams.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Asset URLs are relative to the playlist folder when one is set. For
                            // example, folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
                            // A recreated screen can get here before its playlist is loaded again.
                            String baseFolder = (playlist != null) ? playlist.folder : null;
                            if ((baseFolder != null) && (!"".equals(baseFolder))) {
                                url = baseFolder + "/" + url;
                            }
                            // openFd throws an IOException when the asset is missing and also when
                            // the asset is stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // On failure the fetch state is cleared and the progress dialog is
                            // removed through the handler, without any message to the user.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }

                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their metadata read
                        // from their url.
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            AlertDialog dialog = new AlertDialog.Builder(Audio155415.this)
                                    .setMessage(R.string.no_track_info)
                                    .setPositiveButton(android.R.string.ok, null).create();
                            dialog.show();
                        }

                    });
                }
                break;

        }
    }

    /**
     * Before API 23 (M) the write-settings right is granted at install time, so this returns true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no phone; a missing TelephonyManager
     * counts as a phone. The result hides the ringtone entry and blocks ringtones on phone-less
     * devices.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Records the request, explains it and, on yes, opens the system write-settings screen for
     * this package. onActivityResult then re-checks and continues through setSoundWithPermission,
     * which may still ask for the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the data uri must match this app's package so the
                        // settings screen opens for it.
                        intent.setData(Uri.parse("package:com.evretec.percussion.sounds"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTING);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        /*$FALL-THROUGH$*/
                    default:
                        // Declining drops the pending request so onActivityResult has nothing to
                        // resume.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The stored preference takes priority; the playlist, then the service, then OFF are used only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = loadRepeatMode();
        // loadRepeatMode returns null only when no preferences object is returned, because a
        // missing key defaults to OFF's name.
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Returns SEQUENTIAL; expandPlaylist, onCreate and PlaylistManagerReceiver stamp this value on
     * each playlist they build or receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Reads the enum name stored by setRepeatMode from the same preferences file, with OFF's name
     * as the default when none was stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences preferences = getSharedPreferences("com.evretec.percussion.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            ret = Playlist.RepeatMode.valueOf(modeString);
        }
        return ret;
    }

    /**
     * getPreferences uses a file private to this activity class, so the stored row index doesn't
     * collide with other screens; 0 is used when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" for restoreScrollPosition; it runs in
     * onPause and before a playlist refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, such as an empty list or a row
            // taller than the view, and is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receiver to get notifications from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless this activity's playlist is the one the service is
         * playing, so another screen's playback doesn't move this seek bar or redraw this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;

            // A state change redraws all rows so their play state marks follow the service;
            // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered in onStart but match none
            // of these branches.
            if ("com.evretec.percussion.sounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.percussion.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.percussion.sounds.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.percussion.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null until something assigns it and again after onStop, in which
                // case position broadcasts change nothing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.percussion.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatPosition(seekPosition));
                }
            } else if ("com.evretec.percussion.sounds.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text and is kept in statusText, so it
                // survives recreation.
                String message = intent.getStringExtra("com.evretec.percussion.sounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * player state, off the main thread. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask {
        
        /**
         * Set before execute; all playlist, service and cache access goes through this reference.
         */
        Audio155415 activity;

        /**
         * Each loop checks isCancelled per item, so the cancel from onStop stops the scan part way
         * through.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean ret = false;
            Playlist currentPlayList = activity.playlist;
            if ((currentPlayList != null) && (activity.audioCacheService != null)) {
                // Mounted and mounted read-only both count here, because the scan only checks that
                // files exist.
                String storageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are requested below only when NetworkChecker allows
                // downloading.
                boolean wifiDownloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When this playlist is the one playing, the service's current item is
                    // compared with each row; otherwise current is AudioItem.placeholder() and
                    // isCurrentPlaylist is false, so no row is treated as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (isCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.placeholder();
                    }
                    int size = activity.playlist.size();
                    ret = false;
                    // The bound is read once before the loop; the items are read through
                    // activity.playlist on each pass.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = false;
                            // Urls are compared after normalizeUrl and ignoring case, so
                            // differently written forms of the same url still match the playing
                            // item.
                            if ((current != null) && (item.url != null) && (current.url != null)) {
                                String normalizedUri = AudioItem.normalizeUrl(item.url);
                                String normalizedCurrent = AudioItem.normalizeUrl(current.url);
                                isCurrentItem = normalizedUri.equalsIgnoreCase(normalizedCurrent);
                            }
                            // Only entries the cache service reports as ready are checked against
                            // storage.
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A local entry whose file is gone, or whose storage isn't
                                // available, loses its flag. A downloaded remote entry is flagged
                                // when its file exists and reset to NONE otherwise; either way the
                                // list needs redrawing.
                                if (cacheItem.isLocal) {
                                    boolean cacheFileExists = externalStorageAvailable && isCacheFileReady(activity, cacheItem.localPath);
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        ret = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = externalStorageAvailable && isCacheFileReady(activity, cacheItem.localPath);
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        ret = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is handed to requestDownload only for
                                // downloadable items that aren't live streams.
                                if (wifiDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a row that isn't the
                                    // current track of the playing playlist is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }
                            // The current row's entry is marked STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; a stopped service
                            // leaves the mark as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    ret = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                    
                } else {
                    // Without a connected service only the file checks run, so play state marks
                    // are neither set nor cleared.
                    int size = activity.playlist.size();
                    ret = false;
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isLocal) {
                                    boolean cacheFileExists = externalStorageAvailable && isCacheFileReady(activity, cacheItem.localPath);
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        ret = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = externalStorageAvailable && isCacheFileReady(activity, cacheItem.localPath);
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        ret = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return ret;
        }

        @Override
        protected final void onPostExecute(Object ret) {
            // onPostExecute runs on the main thread, so the adapter can be told to redraw
            // directly; a cancelled task never redraws.
            if (!isCancelled() && (Boolean) ret) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Receiver to get notifications from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.percussion.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored repeat
         * and shuffle modes, sync with the service and redraw. LOADED also saves it again, while
         * EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from resources,
         * and an ERROR with ERROR_EXPANDING also stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;

            if ("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isCurrentPlaylist = false;
                // Decided before the playlist is replaced, so the service's playlist is compared
                // with the old one; a service with no playlist counts as current too.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .matches(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the result through a static current playlist rather than
                // in the intent.
                Playlist currentPlaylist = Audio155415_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService hands the new playlist to the service; refreshList then
                    // points the adapter at it and handles autoplay.
                    syncWithService(playlist);
                    refreshList();
                    // The playlist is written back after each load.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 1;
                    }
                }
            } else if ("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // its result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except there is no save here because expandPlaylist
                // asked the manager to save after expanding.
                isCurrentPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .matches(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio155415_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 1;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshProgress();
            } else if ("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the status extra is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.evretec.percussion.sounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            // do nothing - ignore other status codes
                            break;
                    }
                }
            }
        }

    }

    /**
     * Syncs the playlist with the one currently playing in {@link AudioService}. Unless the
     * activity's playlist is the service's one, the current index of the new list is set to the
     * track that is playing, matched first by item and then by url.
     *
     * @param newList the playlist to hand to the service
     */
    private void syncWithService(Playlist newList) {
        // With no service or no list there is nothing to sync.
        if ((audioService == null) || (newList == null)) return;  //->

        // With no playlist in the service, the new list is handed over as it is, keeping its own
        // index and position.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.ensureLoaded();
            // The lists count as the same when they are one object or when every listed field is
            // equal, kind through owner, including the items.
            boolean sameList = false;
            Playlist currentPlaylist = playlist;
            if (currentPlaylist == serviceList) {
                sameList = true;
            } else if (currentPlaylist != null) {
                if (GenericUtils.equal(serviceList.kind, currentPlaylist.kind)
                        && GenericUtils.equal(serviceList.id, currentPlaylist.id)
                        && GenericUtils.equal(serviceList.key, currentPlaylist.key)
                        && GenericUtils.equal(serviceList.folder, currentPlaylist.folder)
                        && GenericUtils.equal(serviceList.shuffleMode, currentPlaylist.shuffleMode)
                        && GenericUtils.equal(serviceList.sourceFile, currentPlaylist.sourceFile)
                        && GenericUtils.equal(serviceList.repeatMode, currentPlaylist.repeatMode)
                        && GenericUtils.equal(serviceList.sourceUri, currentPlaylist.sourceUri)
                        && GenericUtils.equal(serviceList.items, currentPlaylist.items)
                        && GenericUtils.equal(serviceList.owner, currentPlaylist.owner)) {
                    sameList = true;
                }
            }
            if (!sameList) {
                // A different playlist that doesn't match the new one is left alone: the method
                // returns before handing anything to the service.
                if (!serviceList.matches(newList)) return;  //->

                // The service's index is kept when it still points at the track being played;
                // otherwise the new list is searched for that track.
                int i = serviceList.getCurrentIndex();
                if ((i == -1) || !AudioItem.isSameTrack(serviceList.getItem(i), audioService.getCurrentItem())) {
                    i = -1;
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if ((newList.items != null) && (current != null)) {
                            int size = newList.items.size();
                            // First search by equals on the items, then, if that fails, by url
                            // ignoring case; for a playing track whose url is found at row 5, i
                            // becomes 5.
                            for (int i2 = 0; i2 < size; ++i2) {
                                if (current.equals(newList.items.get(i2))) {
                                    i = i2;
                                    break;  //->
                                }
                            }
                        }
                        if (i == -1) {
                            String lookFor = current.url;
                            if ((newList.items != null) && (lookFor != null)) {
                                int sz = newList.items.size();
                                for (int i2 = 0; i2 < sz; ++i2) {
                                    AudioItem item = newList.items.get(i2);
                                    if (lookFor.equalsIgnoreCase(item.url)) {
                                        i = i2;
                                        break;  //->
                                    }
                                }
                            }
                        }
                    }
                }
                // An index of -1, or one out of range, leaves the new list's index unchanged.
                if (newList.isValidIndex(i)) {
                    newList.setCurrentIndex(i);
                }
            }
            // The playback position is copied from the service whenever the service had a
            // playlist.
            newList.position = audioService.getPlaylistPosition();
        }
        // The new list is always handed over at this point, replacing whatever playlist the
        // service held.
        audioService.setPlaylist(newList);
        audioService.playMode = 1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item isn't a live stream and, for ringtones, that the device has a phone; each failure
     * shows a toast. Only then is SetRingtoneService started with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setSoundType(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no file to copy, so every sound type refuses them.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on phone-less devices; only
                    // ringtones are refused there.
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item goes into the intent as a Parcelable; the folder extra lets the
                    // service resolve asset urls relative to the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                    intent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Creates the analytics event name for this activity type.
     *
     * @return the created event name
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION (-1) for a row being removed, is
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position and the group id carries the action, which
        // onContextItemSelected decodes; a long press on row 4 gives ringtone group 1 with id 4.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                // The ringtone entry needs both its flag and a phone; notification, alarm and
                // share depend only on their flags.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio155415_activity_title);
    }

    /**
     * Delegates to a shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean initialized = true;

    /**
     * Unlike the check in CacheRefreshTask, read-only media counts as not mounted here, so
     * setSoundType refuses it.
     */
    private static boolean isExternalStorageMounted() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Replaces the refresh action with the refresh_progress layout; if the menu doesn't exist yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu creation doesn't
     * start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registers an empty MANUAL playlist with the manager, then starts its EXPAND action with the
     * resource array ids for files, titles, descriptions and track types. The manager builds the
     * list, saves it to the JSON file and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio155415_PlaylistManager.class);
        // The builder uses the same key, kind, modes and owner as the resource-built playlist in
        // onCreate, so both paths give lists with the same identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio155415.this);
        builder.key = "Audio155415/playlist_0";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = Audio155415.this.getClass().getName();
        Playlist empty = builder.build();
        // The static current playlist must be set before the service starts, because the manager
        // works from it.
        Audio155415_PlaylistManager.setCurrentPlaylist(empty);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio155415_track_files);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio155415_track_titles);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio155415_track_descriptions);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio155415_track_types);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.FILENAME", "Audio155415_playlist.json");
        // Asks the manager to write the expanded list to Audio155415_playlist.json, which is why
        // the EXPANDED handler doesn't save.
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio155415.this.startService(intent);

        // The spinner is turned off again by the EXPANDED or ERROR_EXPANDING broadcasts.
        startRefreshProgress();

    }

    /**
     * The manager saves its static current playlist, so this activity's playlist is set there just
     * before the SAVE action is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.percussion.sounds.Audio155415.PlaylistManager.action.SAVE", null,
                Audio155415.this, Audio155415_PlaylistManager.class);
        intent.putExtra("com.evretec.percussion.sounds.PlaylistManager.extra.FILENAME", "Audio155415_playlist.json");
        Audio155415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps the playlist afterwards, restores the saved
     * scroll row, then consumes a pending autoplay track or refresh when both the playlist and the
     * service are available.
     */
    private void refreshList() {

        final RecyclerView recycler = recyclerView;
        if (recycler == null) return;  //->

        // The adapter receives this activity as context and as its item-click and context-menu
        // callbacks.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, Audio155415.this, Audio155415.this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The scroll is restored after each refresh, not only the first, so reloads keep the list
        // where it was.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack is reset here whether or not it played, so it is acted on at most
            // once.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service has a play request, or when it is paused
                // on a different playlist; otherwise the list just shows.
                if (audioService.isPlayRequested() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // A pending refresh starts track 0 under the same conditions as autoplay.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPlayRequested() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, this returns early and refreshPending is left unchanged.
                return;
            }
            // Reached only after one of the two branches above.
            refreshPending = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the toolbar and list, finds this class's index in the navigation array, restores
     * track info and status state, reads the autoplay extra and then obtains a playlist. When the
     * manager is idle, a saved playlist is loaded asynchronously, or else one is built from the
     * resource arrays and shown at once. When the manager is busy, its broadcast delivers the
     * playlist after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop, so it must be set before either runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio155415_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Names in the array lack the package prefix, so each is prefixed with the package
            // name and a dot before comparing with the full class name; no match leaves -1.
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoPending = false;
        // Only present on recreation; a fresh launch leaves all track info fields at their
        // defaults.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            // A pending item means a fetch was still running, which counts as pending info so the
            // playlist load below passes 0 as its age.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The saved status text is put back into the title view straight away.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; the refresh paths act on it only if something later sets it.
        refreshPending = false;
        if (!Audio155415_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist file makes the list loadable and shows the refresh action.
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? Audio155415_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // Without a saved file the playlist is built synchronously from the four resource
                // arrays, so the list shows immediately without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio155415/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
                Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio155415_track_files),
                        resources.getStringArray(R.array.Audio155415_track_titles),
                        resources.getStringArray(R.array.Audio155415_track_descriptions),
                        resources.getStringArray(R.array.Audio155415_track_types));
                builder.kind = Playlist.PlaylistKind.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags come from the saved-file
            // check; on recreation the values restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isSaved(this);
            }
            // An expansion still running shows the spinner, deferred until the menu exists if
            // needed.
            if (Audio155415_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adContentLayout);

        // Stored for onPause's comparison between the rotation at start and the rotation at pause.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        // Only the write-settings request is handled here; other codes go straight to the base
        // class.
        switch (requestCode) {
            case REQUEST_CHANGE_SETTING:
                if (canWriteSettings()) {
                    //Settings permission granted
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        // The storage permission is then checked or requested by
                        // setSoundWithPermission, which finishes the sound change.
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Still no write access, so the pending request is dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Pause and stop are forwarded when the service is connected. Prev and
     * next go to the service only when this playlist is playing; otherwise they move the
     * playlist's own index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a playlist, its current index is sent as the track to play.
                    intent.putExtra("com.evretec.percussion.sounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.percussion.sounds.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying being true also means audioService is non-null, so the
                // forward below is guarded.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the index without the service only changes which row is current;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast
                // names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action: 6 track info, 1 to 3
     * sound types, 4 share, 11 download then play, 12 download, 13 cancel a download, 14 and 15
     * play, 16 pause, 17 stop, 18 release and reset the cached size, 19 delete from the cache.
     * Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 doesn't refer to a row, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is fetched by onPrepareDialog once the progress dialog is shown.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // trackEvent is set only by the download-and-play and play actions.
        boolean trackEvent = false;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings right is checked before the storage permission: without
                    // it the system screen is offered first, and the flow continues through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            // When the generated text is empty, the share text falls back to
                            // listening_to with this screen's title from NavigationHelper.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    NavigationHelper.getActivityTitle(this, activityIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes for the load and play PendingIntents keep Android
                        // from treating them as the same PendingIntent and reusing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the playlist id, the manager key prefix and a
                        // PendingIntent that reloads the saved playlist, so playback can start
                        // from the download completion even when this activity is gone.
                        Intent playIntent = new Intent("com.evretec.percussion.sounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.percussion.sounds.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evretec.percussion.sounds.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.percussion.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.percussion.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio155415_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.percussion.sounds.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio155415_PlaylistManager.buildLoadIntent(this,
                                "Audio155415_playlist.json");
                        playIntent.putExtra("com.evretec.percussion.sounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // This PendingIntent fires the play intent when the download finishes; the
                        // download itself is started directly on the bound cache service or
                        // through a DOWNLOAD intent when unbound.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.percussion.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evretec.percussion.sounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.percussion.sounds.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Unbound, the download is requested with a DOWNLOAD intent and AUTOPLAY
                        // false; bound, the service queues it directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evretec.percussion.sounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evretec.percussion.sounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = cacheService.cacheMap.getStatus(url);
                            // Only queued or downloading entries can be cancelled; the cancel goes
                            // to FileDownloader with the url, the current time and the active
                            // cache file name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.evretec.percussion.sounds.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evretec.percussion.sounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.evretec.percussion.sounds.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the row exactly like a tap on it.
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop act only when this playlist is the service's and the row is its
            // current item, so other rows can't pause the track that is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playMode = 1;
                    audioService.setPrepared(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playMode = 1;
                    audioService.setPrepared(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the current track of the playing playlist, the player is released
            // first; in both cases the row's cached size is set to 0 and the list redrawn, but
            // only when the cache service is bound or the player was released.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playMode = 1;
                        audioService.setPrepared(false);
                        audioService.release();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service when available, otherwise through a
            // DELETE intent carrying the item url.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.percussion.sounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * On returning to a stopped screen with a file-backed playlist, ads are refreshed and the
     * playlist is rebuilt or reloaded according to the manager's stored status: EXPANDED rebuilds
     * it from resources, SAVED reloads the file with the default age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio155415_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio155415_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the instance is being retained for a configuration change, so that playback
     * isn't stopped in onDestroy() or onUserLeaveHint().
     *
     * @return the original return value of the method
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when a fetch is running; the scroll offset is read from the
     * live dialog only while it is showing, otherwise the last value is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Refreshes the player type, binds SoundboardService with its START action and the cache
     * service, and registers the three local receivers. Each step is skipped when already done, so
     * onStart running again after onStop redoes exactly what onStop undid.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind that was issued but hasn't connected yet counts as done, so it isn't repeated.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent playerIntent = new Intent("com.evretec.percussion.sounds.soundboard.action.START", null, this,
                    SoundboardService.class);
            playerIntent.putExtra("com.evretec.percussion.sounds.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; playback still needs the
            // startService calls made elsewhere.
            bindService(playerIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind returns false, leaving cacheBound false so the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The filter lists five actions, but AudioServiceReceiver only acts on state, position and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.percussion.sounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.percussion.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.percussion.sounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.percussion.sounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.percussion.sounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
                // through the same manager arrive.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.percussion.sounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.percussion.sounds.Audio155415.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A file-backed playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio155415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // A bind still waiting for onServiceConnected() is undone too.
        if (serviceBound || serviceStartRequested) {
            // Unbinding also undoes a bind that never connected; both flags are reset so onStart
            // binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes the next setTrackTitle look its view up again and ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 counts as no color and leaves the stored swatch unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar user action stops playback, except during a
        // configuration-change teardown.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the fetch
     * and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog supplies its own container
                // through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing beyond closing the dialog when no task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into the same content layout used in onCreate.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * metadata fetch still running and drops the service and pending item references before the
     * base teardown.
     */
    @Override
    public void onDestroy() {

        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The binding was already undone in onStop, so the reference is dropped here.
        audioService = null;
        super.onDestroy();

    }

    /**
     * Playback stops when the screen pauses at its starting rotation. A pause whose rotation
     * differs from the one captured in onCreate, such as one caused by turning the device, keeps
     * playing; the recreated activity then captures the new rotation.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        // The visible row is saved on every pause so restoreScrollPosition can put it back.
        saveScrollPosition();
        // Cleared here so only an onRetainCustomNonConfigurationInstance call after this pause can
        // set it again.
        retainingInstance = false;

    }

    /**
     * The share item is shown as an action only when shareActionVisible is set and removed
     * otherwise; the refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved before rebuilding, so the new list reopens at the same
            // place.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text comes from the service's current track when there is one: its
                // title, unless it equals the no_track text, followed by the url for remote items.
                // Otherwise the playlist's current item is used.
                if (audioService != null && audioService.hasCurrent()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with this screen's title.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here, including both shuffle entries, go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default checked entry; ONE_TRACK and ALL_TRACKS check their own
                // entries.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which a cancelled request produces, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class, so a later result can't reuse a stale track index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

}
