/*
 * Holds one reading of a live stream's status page as fixed counts and a song title.
 * StreamMetadataTask builds instances from the page text, and empty() supplies the shared instance
 * when there is nothing to show.
 */
package com.evretec.percussion.sounds;

/**
 * What a live stream's status page says: whether the stream is on air, its listener counts, its
 * bitrate and the song playing. The screen turns it into the track-info dialog's title and
 * shoutcast lines.
 */
public class StreamMetadata {

    /**
     * The one instance meaning "no metadata". The screen compares against it by identity, so
     * empty() must always return this object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the stream is off air, otherwise on air.
     */
    public final int onlineFlag;
    /**
     * The page's first field: the listeners connected now.
     */
    public final int currentListeners;
    /**
     * Unique listeners.
     */
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    /**
     * Private and read only through getName(), which returns it unchanged.
     */
    private final String name;

    /**
     * Package-private, so only code in this package builds instances. The arguments start with
     * onlineFlag, while the page lists current listeners first, so parseStatusPage passes its
     * fields in a different order.
     */
    StreamMetadata(int onlineFlag, int currentListeners, int totalListeners, int peakListeners,
                   int maxListeners, int bitrate, String name) {
        this.onlineFlag = onlineFlag;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The shared instance that stands for missing metadata: all counts 0 and an empty name.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing; empty, never null, when the page names none.
     */
    public String getName() {
        return name;
    }

}
