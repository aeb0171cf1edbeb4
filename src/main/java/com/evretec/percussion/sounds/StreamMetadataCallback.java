/*
 * Links one finished stream-metadata fetch to the screen. It keeps the screen and the item the
 * fetch was made for. On success it passes the metadata on. On failure it records the URL in the
 * screen's lastBadHtml and passes the shared empty instance, so the dialog opens in both cases.
 */
package com.evretec.percussion.sounds;

/**
 * Receives the outcome of a StreamMetadataTask for one live-stream item and shows the track-info
 * dialog through Audio155415.showTrackInfo().
 */
public class StreamMetadataCallback {

    private final Audio155415 activity;
    private final AudioItem item;

    public StreamMetadataCallback(Audio155415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with the metadata read from the status page.
     */
    public void onStreamMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Called on the main thread when the status page can't be read or its body is not the
     * expected list. The URL is kept in lastBadHtml, so the next request for this stream shows
     * the dialog without fetching, and the dialog is shown without metadata now.
     */
    public void onError() {
        activity.lastBadHtml = item.url;
        activity.showTrackInfo(item, StreamMetadata.empty());
    }

}
