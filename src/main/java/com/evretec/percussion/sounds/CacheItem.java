/*
 * Holds the mutable record of one cached remote track: its download name, size, local path and a
 * single state that mixes download and playback stages. AudioCacheMap keeps these entries and
 * duplicates them through the copy constructor, and empty() answers lookups of unknown keys.
 */
package com.evretec.percussion.sounds;

/**
 * One entry of an {@link AudioCacheMap}: what is known about the local copy of a remote track.
 * The screen and the cache service read and write the public fields directly.
 */
public class CacheItem {

    /**
     * Where an entry stands: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) or
     * its playback (PLAYING, STREAMING, PAUSED, STOPPED). A new entry is NONE.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file name the map gives the entry's download (see AudioCacheMap.getName), "" when none.
     */
    public String name = "";
    /**
     * The size recorded for the entry; the screen's reset sets it back to 0.
     */
    public int size;
    /**
     * True when the entry's file has been downloaded and is kept at localPath.
     */
    public boolean isLocal;
    public CacheState state = CacheState.NONE;
    /**
     * The path of the entry's file, "" when it has none. Never null, so new File(localPath) is safe.
     */
    public String localPath = "";

    /**
     * The defaults "", 0, false and NONE are exactly what empty() returns.
     */
    public CacheItem() {
    }

    /**
     * A copy of another entry, so that two maps never share one entry object.
     */
    CacheItem(CacheItem other) {
        name = other.name;
        size = other.size;
        isLocal = other.isLocal;
        state = other.state;
        localPath = other.localPath;
    }

    /**
     * An item with no path, not local and NONE: what a lookup of an unknown key returns.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so a caller changing it never changes another
        // lookup's result.
        return new CacheItem();
    }
}
