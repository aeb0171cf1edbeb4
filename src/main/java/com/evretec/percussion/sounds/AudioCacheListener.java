package com.evretec.percussion.sounds;

/**
 * Marks a component that keeps an audio cache ({@link AudioCacheService}). It has no members:
 * the cache reports its changes through {@link StatusListener} and local broadcasts.
 */
public interface AudioCacheListener {
}
