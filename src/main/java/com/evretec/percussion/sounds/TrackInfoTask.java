/*
 * Base for the track-info background tasks; the subclasses supply doInBackground and
 * onPostExecute. The two static helpers are for subclasses that read tags with a
 * MediaMetadataRetriever. They call readTags once the data source is set and call release when
 * they are done, whether or not reading worked.
 */
package com.evretec.percussion.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background fetches behind the track-info dialog. The screen keeps the running one in
 * trackInfoTask so it can cancel it when the progress dialog is cancelled or the activity goes
 * away; a cancelled task never reports back. AssetMetadataTask and UrlMetadataTask read a file's
 * tags, StreamMetadataTask a live stream's status page.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year, in that order, from a retriever whose data source is
     * set. A tag the file lacks is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Callers index the result 0 to 3, so the order here fixes what tags[0] to tags[3] mean in
        // onTrackInfo.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Frees the retriever's native resources. Newer platforms declare an IOException here; the
     * retriever is finished with either way.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Callers run this in a finally block. The catch keeps a failing release from throwing
            // out of it and replacing the tags that were already read.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
