package com.evretec.percussion.sounds;

/**
 * Told by an {@link AudioCacheMap} each time an entry's state changes.
 */
public interface StatusListener {

    /**
     * Called with the entry's key (its url) and its new state. It may be called on any thread that
     * changes the map, and while the map is locked, so it must not wait for another thread.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
