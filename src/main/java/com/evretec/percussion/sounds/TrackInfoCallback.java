/*
 * Fills the screen's track-info fields from tags read in the background and opens the dialog. Each
 * task holds a callback made for the item it reads. onTrackInfo runs on the main thread and sets
 * title, artist, album, year, shoutcast and description together, along with the screen's task and
 * pending-item fields, then opens the dialog.
 */
package com.evretec.percussion.sounds;

/**
 * Receives the tags read by AssetMetadataTask or UrlMetadataTask for one item and shows them in
 * the screen's track-info dialog. It sets the screen's fields itself rather than calling
 * Audio155415.showTrackInfo(), because that clears artist, album and year.
 */
public class TrackInfoCallback {

    /**
     * The screen's private dialog ids (Audio155415.DIALOG_TRACK_INFO and
     * DIALOG_GETTING_TRACK_INFO); the values must stay in step with it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private final Audio155415 activity;
    private final AudioItem item;

    public TrackInfoCallback(Audio155415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with the file's tags, each null when the file lacks it. The title
     * falls back to the item's title; a missing artist, album or year is empty, which hides its
     * section. The shoutcast section is empty and the description comes from the item. Then, as
     * showTrackInfo() does, the progress dialog is swapped for the track-info dialog with the
     * scroll reset to the top.
     */
    public void onTrackInfo(String title, String artist, String album, String year) {
        // The finished task and its pending item are cleared before the dialog opens, so the
        // screen no longer holds either once the result has arrived.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        // A null or "" title becomes item.title, so the dialog always has a title when the item
        // has one.
        activity.trackInfoTitle = isEmpty(title) ? item.title : title;
        activity.trackInfoArtist = isEmpty(artist) ? "" : artist;
        activity.trackInfoAlbum = isEmpty(album) ? "" : album;
        activity.trackInfoYear = isEmpty(year) ? "" : year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * null and "" count as the same, so an empty tag falls back just as a missing one does.
     */
    private static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

}
