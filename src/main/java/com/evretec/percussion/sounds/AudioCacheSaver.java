/*
 * Saves one in-memory audio cache map to its file as a foreground service and reports the result
 * by local broadcast. Requests queue on the IntentService worker thread and run one at a time, and
 * the foreground notification lasts from the first start until the queue drains.
 */
package com.evretec.percussion.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name (AudioCacheService.getCacheMap) to that file in the
 * app's private files on a worker thread, and broadcasts SAVED or ERROR with FILENAME. The cache
 * service starts it with ContextCompat.startForegroundService, so from Android O on it shows a
 * small notification at once and drops it when its work is done.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The saver's foreground notification id; distinct from the updater's and from
     * R.id.audio_download_notification, so ending one never removes another's notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7E0001;

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    /**
     * Runs on the main thread for every start, before the work is queued, so startForeground comes
     * within the time a foreground start allows.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown again for each queued start; startForeground with the same id updates the one
        // notification rather than adding another.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The service is destroyed once every queued save is done.
     */
    @Override
    public void onDestroy() {
        // true also removes the notification; before O the service never went foreground, so this
        // has no visible effect there.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        // The map is looked up when the save runs, not when it was requested, so the file gets the
        // entries as they are at that moment.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        // Nothing registered under the name is an error: there is nothing to write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                // Other threads may change the map meanwhile; save builds its JSON under the map's
                // lock, so the written file is one consistent snapshot.
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        // The action ends in SAVED or ERROR; there is no separate result for a missing map.
        broadcastIntent.setAction("com.evretec.percussion.sounds.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * From Android O on, makes the service a foreground service with a small notification on the
     * "audio_cache" channel, which AudioCacheService creates. A service started with
     * startForegroundService must do this within a few seconds. Earlier versions start such a
     * service as a plain one, so nothing is shown there. AudioCacheUpdater uses it too.
     */
    static void showForegroundNotification(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            // Called on the service's main thread from onStartCommand, never from onHandleIntent.
            service.startForeground(id, notification);
        }
    }
}
