/*
 * Marks a track as downloaded in a named cache file from a worker thread, then rebroadcasts the
 * request. The in-memory map registered under that name is preferred so that readers of the
 * registry see the change; otherwise the file is read, changed and written back without being
 * registered.
 */
package com.evretec.percussion.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one the cache service is using
 * (the download was tagged with that file when it started). It takes the map registered under
 * that name, else reads the file, else starts a new map; flags the entry as downloaded at its
 * path; writes the file; and broadcasts SAVED or ERROR. The broadcast carries the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the downloader's), so the cache service can
 * announce the download and start any autoplay.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The updater's foreground notification id; distinct from the saver's and from
     * R.id.audio_download_notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7E0002;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    /**
     * The cache service starts it with startForegroundService: go foreground on the main thread
     * for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The service is destroyed once every queued update is done.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (!"com.evretec.percussion.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and
        // saver use.
        String fileName = intent.getStringExtra("com.evretec.percussion.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.percussion.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.percussion.sounds.extra.PATH");

        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // Not in memory: read the file. A missing file starts a new map; a file that can't
                // be read is an error, so that its entries are not overwritten.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new cache file.
                }
            }
            // Setting path and flag before the state means a status listener on a registered map,
            // told of DOWNLOADED, already finds them in place.
            cacheMap.setPath(key, path);
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Creating the key's entry may have evicted the eldest entry and deleted its file; the
            // save records the map as it now is.
            cacheMap.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied first; KEY and PATH are then set again to the values read
        // above.
        broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.KEY", key);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
