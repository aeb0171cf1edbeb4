/*
 * Reads the title, artist, album and year tags of one packaged audio asset on a worker thread and
 * delivers them to a TrackInfoCallback.
 */
package com.evretec.percussion.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track off the main thread. The screen opens the asset and passes its
 * AssetFileDescriptor; this task reads the descriptor's slice of the package file, closes it, and
 * hands title, artist, album and year to the callback on the main thread unless cancelled.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * A sound the retriever can't read yields no tags (all null), so the dialog still shows the
     * item's own title and description. The retriever is always released.
     */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; the task takes ownership of it and closes it below.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to the asset's bytes inside the package file
            // rather than the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four slots keep onPostExecute's indices 0 to 3 valid.
            return new String[4];
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // A cancelled task never calls back, even though its descriptor was already closed in
        // doInBackground.
        if (!isCancelled()) {
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }

}
