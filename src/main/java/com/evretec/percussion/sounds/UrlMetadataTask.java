/*
 * Reads a remote track's tags in the background with one MediaMetadataRetriever and passes the
 * four values, any of them null, to TrackInfoCallback. A failure never reaches the callback as an
 * error, only as missing tags, so the dialog always opens unless the task is cancelled.
 */
package com.evretec.percussion.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL off the main thread, and hands title, artist,
 * album and year to the callback on the main thread unless cancelled.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoCallback callback;

    public UrlMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * The (url, headers) form is the one that fetches over HTTP(S). A URL the retriever can't read
     * yields no tags (all null), so the dialog still shows the item's own title and description.
     * The retriever is always released.
     */
    @Override
    protected String[] doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls, the same shape readTags returns, so onPostExecute can index 0 to 3
            // without a null check.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (!isCancelled()) {
            // tags is never null here, because doInBackground returns an array on both of its
            // paths.
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }

}
