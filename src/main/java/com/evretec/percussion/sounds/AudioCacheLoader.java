/*
 * Loads one saved audio cache file into memory in the background and announces the outcome by
 * local broadcast.
 */
package com.evretec.percussion.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files on a worker thread, registers the map with
 * AudioCacheService.putCacheMap under the file's name, and reports the outcome by local broadcast:
 * LOADED, FILE_NOT_FOUND or ERROR. Each broadcast echoes FILENAME and MERGE_AND_DELETE, which the
 * cache service uses to tell a load of its current file from a merge of an old one.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras are echoed back unchanged; MERGE_AND_DELETE is not used here and defaults to
        // false.
        String fileName = intent.getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("com.evretec.percussion.sounds.extra.MERGE_AND_DELETE", false);

        // The map is registered without listeners; the cache service attaches its own when it
        // adopts the map.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try {
            cacheMap.load(this, fileName);
            // The map is registered only after a full, successful load, so a failed read leaves no
            // half-filled map under the name.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent();
        // Receivers tell the outcome by the action's suffix; a missing file gives the action
        // ending in broadcast.FILE_NOT_FOUND.
        broadcastIntent.setAction("com.evretec.percussion.sounds.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
