/*
 * Keeps an in-memory map of audio items fetched from remote URIs and reports each item's state to
 * the rest of the process through local broadcasts. Requests arrive as onStartCommand actions or
 * as calls to the public methods. The work is handed to separate services: FileDownloader fetches
 * files, AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater
 * records a download in a cache file that is no longer current. Four receivers, registered in
 * onCreate and unregistered in onDestroy, match those services' replies against currentFileName,
 * loadingFileName, savingFileName and pendingDownloads. Each started download raises downloadCount
 * and keeps the service in the foreground, and each finished counted download lowers it, saving
 * the cache and leaving the foreground at zero. Loaded maps are kept by file name in a static map
 * that outlives any single instance.
 */
package com.evretec.percussion.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService: Keeps a cache of audio files downloaded from remote urls.
// Broadcasts the download state of the cached items.
public class AudioCacheService
  extends Service
  implements AudioCacheListener {
  
  /**
   * The size argument given to every AudioCacheMap this service creates: the field initializer,
   * onCreate and switchCache all call it.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }
  
  /**
   * Created on the first putCacheMap, so getCacheMap returns null before any map has been
   * registered. Because it is static, entries survive onDestroy. Entries are removed only by
   * putCacheMap with a null map or by the merge branch of the loader receiver.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  
  /**
   * Starts empty and is set only by switchCache. SAVE_CACHE and LOAD_CACHE fall back to it when no
   * name is given, and download stamps it on each request so that replies can be matched back to
   * the cache in memory.
   */
  String currentFileName = "";
  /**
   * When non-empty, each saver reply for the save in flight (saved, cancelled or error) starts a
   * load of this name and then clears it. startLoader and the loader's LOADED branch also clear it
   * once that name is requested or loaded.
   */
  private String queuedFileName = "";

  /**
   * Given to every AudioCacheMap this service creates or adopts. A deletion made by the map then
   * ends in either a DELETED broadcast or an ERROR broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
    new AudioCacheMap.DeleteListener() {
      @Override
      public void onDeleteResult(String key, String path, boolean result) {
        if (result) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorMessage(key,
            getString(R.string.unable_to_delete_file, path));
        }
      }
    };

  /**
   * Field initializers run in declaration order, so deleteListener above is already set here.
   * Moving this field above it would hand the map a null listener. onCreate replaces this map only
   * when it is null or is AudioCacheMap.defaultMap.
   */
  AudioCacheMap cacheMap =
    new AudioCacheMap(getDefaultCacheSize(), deleteListener);
  /**
   * Holds the keys of downloads this service counts and has not yet seen finish. It is set back to
   * null rather than left empty once the last key goes, which is why every reader checks for null
   * first.
   */
  private Set<String> pendingDownloads;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the load in flight, or "" when none. startLoader refuses a second request for the same
   * name, and cancel and error replies for any other name are ignored.
   */
  private String loadingFileName;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private AudioCacheUpdaterReceiver updaterReceiver;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Both times come from System.currentTimeMillis. hasUnsavedChanges is true only while
   * lastChangeTime is strictly greater than lastSaveTime, so a change stamped in the same
   * millisecond as a save counts as saved.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private String savingFileName;
  /**
   * Raised once per started download in showForegroundNotification and lowered once when that
   * download finishes. It is clamped at zero; on reaching zero the cache is saved and the
   * foreground notification is removed.
   */
  private int downloadCount;
  
  public AudioCacheService() {
    super();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a fresh ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Get the local broadcast manager, for broadcasting status updates.    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Must run before download or deleteItem call NetworkChecker.isNetworkAvailable.
    NetworkChecker.init(getApplicationContext());
    
    notificationManager =
      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
    // Notification channels exist only from Android O. The id "audio_cache" must match the one
    // getNotificationBuilder passes, or the download notification has no channel on those
    // versions. The channel is low importance, shows no badge, lights or vibration, and is hidden
    // on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel =
        new NotificationChannel("audio_cache", name,
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    
    // The map from the field initializer is kept unless it is null or the shared defaultMap; in
    // either of those cases a fresh map is made before the status listener is attached.
    if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    // From here on, each state change in cacheMap runs itemStatusListener, which stamps the change
    // time and rebroadcasts it.
    cacheMap.statusListener = itemStatusListener;
    
    // File downloader responses
    if (downloaderReceiver == null) {
      // All four receivers listen through LocalBroadcastManager, so only broadcasts sent inside
      // this process reach them. Each is registered at most once per instance, guarded by its null
      // check.
      IntentFilter filter =
        new IntentFilter(
          "com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction(
        "com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction(
        "com.evretec.percussion.sounds.FileDownloader.broadcast.PROGRESS");
      filter.addAction(
        "com.evretec.percussion.sounds.FileDownloader.broadcast.CANCELLED");
      filter.addAction(
        "com.evretec.percussion.sounds.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      downloaderReceiver =
        new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(
          downloaderReceiver, filter);
      }
    }
    
    // File saver responses
    if (saverReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      saverReceiver =
        new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(
          saverReceiver, filter);
        // Reset on registration so the first startSaver is not refused by a stale name.
        savingFileName = "";
      }
    }

    // File loader responses
    if (loaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          "com.evretec.percussion.sounds.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      loaderReceiver =
        new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(
          loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    // Cache updater responses
    if (updaterReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      updaterReceiver =
        new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(
          updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Stop listening to broadcasts
    if (downloaderReceiver != null) {
      // Unregistering comes before the saveCurrent below, so replies to that save, or to any other
      // work still running, never reach this instance.
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the name here lets the save started by saveCurrent below go out even if a save of
      // the same file was still in flight. The result of that save is not received, because the
      // receiver is already gone.
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    
    // Check if there are unsaved changes to cacheMap and save them.
    saveCurrent();
    
    // Detaching both listeners stops a map that stays in the static cacheMaps from calling back
    // into a destroyed service. The map object itself is dropped only from this instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The start intent and its action must both be non-null, since action.equals is called
    // directly. An unknown action falls through every branch and does nothing.
    String action = intent.getAction();
    if (action.equals("com.evretec.percussion.sounds.AudioCache.action.START")) {
      // Just start the service, don't do anything.
    } else if (action.equals("com.evretec.percussion.sounds.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty FILENAME extra falls back to currentFileName. If both are empty,
      // startSaver receives the empty name and drops the request.
      String fileName =
        intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      
      // ONLY_IF_CHANGED true skips the save when nothing has changed since the last confirmed
      // save. False saves in any case, subject only to startSaver's check for a save of the same
      // name already in flight.
      boolean onlyIfChanged =
        intent.getBooleanExtra(
          "com.evretec.percussion.sounds.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.evretec.percussion.sounds.AudioCache.action.LOAD_CACHE")) {
      String fileName =
        intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // The same name fallback applies here. startLoader ignores an empty name and a name that is
      // already loading.
      startLoader(fileName);
    } else if (action.equals("com.evretec.percussion.sounds.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.evretec.percussion.sounds.AudioCache.action.DOWNLOAD")) {
      // The boolean from download is not used, so a request made without a network or without a
      // map leaves no trace and sends no broadcast.
      String fromUri = intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.evretec.percussion.sounds.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.evretec.percussion.sounds.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(
        "com.evretec.percussion.sounds.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);

    } else if (action.equals("com.evretec.percussion.sounds.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
      // deleteItem's result is dropped here too; its outcome reaches listeners only through the
      // DELETED or ERROR broadcasts.
      deleteItem(fromUri);
    }
    
    // Don't restart the service if it gets killed after returning from here
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
  
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Handles AudioCacheLoader replies. A LOADED reply either merges another cache file into the
   * current one (MERGE_AND_DELETE) or adopts the map loaded for currentFileName.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
    
    public AudioCacheLoaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // The requested file has been loaded.
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        // A LOADED reply without a file name is ignored, and loadingFileName is then left as it
        // is.
        if (fileName != null && fileName.length() > 0) {

          if (intent.getBooleanExtra(
            "com.evretec.percussion.sounds.extra.MERGE_AND_DELETE",
            false)) {

            boolean merged = false;
            
            // A cache file other than the current one was loaded.
            // Merge it with the current cache and delete the file from disk.
            if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
        
              // The map for the loaded name is looked up in the static cacheMaps. If none is
              // registered there, merged stays false, nothing is deleted and no LOADED is
              // broadcast.
              AudioCacheMap tempMap = getCacheMap(fileName);
              
              if (tempMap != null) {
                // The loaded map takes in the current entries and becomes
                // the current cache.
                if (tempMap != null) {
                  tempMap.deleteListener = deleteListener;
                  tempMap.statusListener = itemStatusListener;
                  
                  // Entries flow from the current map into the loaded one, not the reverse. The
                  // loaded map then replaces cacheMap and is registered under currentFileName.
                  // Example: current "kit1" holding A, and loaded "kit2" holding B; afterwards
                  // cacheMap holds B merged with A and is stored under "kit1".
                  if (tempMap != cacheMap && cacheMap != null) {
                    tempMap.mergeFrom(cacheMap);
                  }
                  cacheMap = tempMap;
                  putCacheMap(currentFileName, cacheMap);
                }
                
                // Delete the file from disk.
                File file = getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // FileDeleteTask removes the file asynchronously and its result is not used.
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask.DeleteCallback deleteCallback =
                      new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                          // The result is not used.
                        }
                      };
                  new FileDeleteTask(deleteCallback).execute(filePath);
                }
                
                // Sets the notfound_ flag for the merged file, so wasNotFound reports it as
                // missing from now on.
                markNotFound(AudioCacheService.this, fileName);
                // Unload the cache data to save memory
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  // Drops the registry entry under the merged file's name. The map itself remains
                  // reachable as cacheMap and under currentFileName.
                  cacheMaps.remove(fileName);
                }
                
                merged = true;
              }
              
            }

            if (merged) {
              // Stamping a change makes the merged map count as unsaved, so the next saveCurrent
              // writes it out.
              lastChangeTime = System.currentTimeMillis();
              // The LOADED broadcast names the merged file, not the current one.
              broadcastLoaded(fileName);
            }
          }
          else if (fileName.equals(currentFileName)) {
            // If we're loading the currentFileName from disk
            // for use as cacheMap.
            switchCache(fileName, true);
            // Example: a save of "kit1" queued a load of "kit1" and this reply is for "kit1", so
            // the queue is cleared and no second load starts when the save ends.
            if (fileName.equals(queuedFileName))
              queuedFileName = "";
            
            // Marks the adopted map as unsaved, so it is written back on the next saveCurrent.
            lastChangeTime = System.currentTimeMillis();
            // switchCache(name, true) adopts the map registered for this name and merges the
            // entries currently in memory into it. If no map is registered under that name, it
            // installs a new empty map and starts another load.
            broadcastLoaded(fileName);

            loadingFileName = "";
          }
          // A plain load of another file ends here too, so it can be asked for again.
          if (fileName.equals(loadingFileName))
            loadingFileName = "";
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");

        // Cancellation is reported only for the load in flight; late replies for an earlier
        // request are dropped.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        
        if (intent.getBooleanExtra(
          "com.evretec.percussion.sounds.extra.MERGE_AND_DELETE",
          false)) {
          // For a merge request, a missing file is only recorded in preferences. Nothing is
          // broadcast and loadingFileName is left untouched.
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            // broadcastError sends an ERROR whose FILE extra is empty, so listeners cannot tell
            // which file failed.
            broadcastError();
            loadingFileName = "";
          }
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        
        // Errors of merge requests are dropped entirely. Only a failing plain load of the name in
        // flight is reported.
        if (!intent.getBooleanExtra(
          "com.evretec.percussion.sounds.extra.MERGE_AND_DELETE",
          false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else {
        // We received an unexpected broadcast
      }
    }
    
  }

  /**
   * Handles AudioCacheSaver replies, acting only on the one whose name matches savingFileName.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // The current audio cache has changed and has been saved.
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // lastSaveTime is stamped when the reply arrives, not when the save started. Any change
          // stamped before this moment, including one made while the saver was running, now counts
          // as saved.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          savingFileName = "";
          
          // If this is not "", then we are waiting for a chance to load a cache.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            // A load that waited for this save starts only after the save has ended, whatever the
            // outcome. Each of the three branches does the same.
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay unsaved
        // and the next saveCurrent tries again.
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          
          // If this is not "", then we are waiting for a chance to load a cache.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent
          .getStringExtra("com.evretec.percussion.sounds.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          
          // If this is not "", then we are waiting for a chance to load a cache.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }

      } else {
        // We received an unexpected broadcast 
      }
    }
    
  }

  /**
   * Handles AudioCacheUpdater replies about downloads recorded in a cache file other than the
   * current one. These replies carry KEY and PATH rather than FROM_URI and TO_PATH.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // The downloaded item has been recorded in its cache file.
        String fileKey = intent.getStringExtra(
          "com.evretec.percussion.sounds.extra.KEY");
        // KEY and PATH are the extras that FileDownloaderReceiver put on the updater intent. A
        // reply without a key is ignored.
        if (fileKey != null && fileKey.length() > 0) {
          String filePath = intent.getStringExtra(
            "com.evretec.percussion.sounds.extra.PATH");

          // Start any autoplay.
          boolean autoplay =  intent.getBooleanExtra(
            "com.evretec.percussion.sounds.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
              "com.evretec.percussion.sounds.extra.AUTOPLAY_INTENT");
            // A PendingIntent that was already cancelled is skipped silently.
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
                // do nothing
              }
            }
          }

          {
            // If we have a queued request, remove it.
            if (isQueued(fileKey)) {
              // Only a download this service counted is removed from pendingDownloads and counted
              // down; any other key just gets the DOWNLOADED broadcast below.
              if (pendingDownloads != null) {
                pendingDownloads.remove(fileKey);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              broadcastDownloaded(fileKey, filePath);

              // Clamping to zero keeps the count from going negative. The save and
              // stopForeground(true) run when the last counted download ends; the true also
              // removes the progress notification.
              --downloadCount;
              if (downloadCount <= 0) {
                downloadCount = 0;
                saveCurrent();
                stopForeground(true);
              }
            } else {
              broadcastDownloaded(fileKey, filePath);
            }
          }

        }
      } else if ("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Recording the downloaded item was cancelled
        String fileKey = intent.getStringExtra(
          "com.evretec.percussion.sounds.extra.KEY");
        if (fileKey != null && fileKey.length() > 0) {
          // A cancelled or failed recording sends no broadcast and only does the bookkeeping for a
          // counted download.
          if (isQueued(fileKey)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileKey);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            --downloadCount;
            if (downloadCount <= 0) {
              downloadCount = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }

      } else if ("com.evretec.percussion.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Recording the downloaded item failed
        String fileKey = intent.getStringExtra(
          "com.evretec.percussion.sounds.extra.KEY");
        if (fileKey != null && fileKey.length() > 0) {
          if (isQueued(fileKey)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileKey);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            --downloadCount;
            if (downloadCount <= 0) {
              downloadCount = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
        
      } else {
        // We received an unexpected broadcast 
      }
    }
  }
  
  /**
   * Handles FileDownloader replies. A reply may be for the cache in memory or for one that was
   * current when the download started.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver {
    public FileDownloaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // This extra is the currentFileName that download stamped on the request. Example: a
      // download started under "kit1" and the cache then switched to "kit2"; the reply carries
      // "kit1" and isCurrentFileName is false.
      String intentFileName =
        intent.getStringExtra(
          "com.evretec.percussion.sounds.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFileName =
        intentFileName != null && intentFileName.equals(currentFileName);
      
      // This if stands apart from the chain below. A DOWNLOADING reply therefore also runs through
      // that chain, matches none of its actions and ends in its final else.
      if ("com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        // The item identified by fromUri is being downloaded.
        if (fromUri != null && fromUri.length() > 0) {
          // cacheMap is used without a null check. It stays non-null while the receivers are
          // registered, because onDestroy unregisters them before clearing it. A reply for another
          // cache file still updates this map when cacheMap.isReady(fromUri) holds.
          if (isCurrentFileName || cacheMap.isReady(fromUri)) {

            String filePath =
              intent
                .getStringExtra("com.evretec.percussion.sounds.extra.TO_PATH");

            cacheMap.setState(
              fromUri, CacheItem.CacheState.DOWNLOADING);
            // The key may already be in the set from download; ArraySet ignores the duplicate.
            addPendingDownload(fromUri);

            // Report that the download has started.
            broadcastDownloading(fromUri, filePath);
          }
        }

      }
      if ("com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        
        // The audio file was downloaded. We can update the local cache.
        String fromUri =
          intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFileName || cacheMap.isReady(fromUri)) {

            // Got the path
            String filePath =
              intent
                .getStringExtra("com.evretec.percussion.sounds.extra.TO_PATH");

            // Each setState call runs itemStatusListener, so listeners get a STATUS_CHANGE
            // broadcast and the cache is marked changed.
            cacheMap.setFlag(fromUri, true);
            cacheMap.setState(
              fromUri, CacheItem.CacheState.DOWNLOADED);
            
            // Start any autoplay.
            boolean autoplay =  intent.getBooleanExtra(
              "com.evretec.percussion.sounds.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.evretec.percussion.sounds.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                  // do nothing
                }
              }
            }
            
            // Must be read before the key is removed from pendingDownloads, or isQueued would be
            // false. A reply for the current file counts down even when its key is not pending.
            boolean wasQueued = isCurrentFileName || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            // DOWNLOADED is broadcast whenever this block runs, even when the download was not
            // counted.
            broadcastDownloaded(fromUri, filePath);
            
            if (wasQueued) {
              --downloadCount;

              // All done downloading files
              if (downloadCount <= 0) {
                downloadCount = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }

          // Runs whether or not the block above updated cacheMap. Recording goes to
          // AudioCacheUpdater, whose reply reaches AudioCacheUpdaterReceiver; there the broadcast
          // and the count-down for this key happen.
          if (!isCurrentFileName) {
            // The download belongs to another cache file,
            // let the AudioCacheUpdater service record it there.
            
            String filePath =
                intent
                  .getStringExtra("com.evretec.percussion.sounds.extra.TO_PATH");

            // The updater is started only when the cache name, the key and the path are all
            // non-empty; otherwise the download is not recorded anywhere.
            if (intentFileName != null && !intentFileName.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                filePath != null && !filePath.isEmpty()) {
              Intent updaterIntent = new Intent(
                  "com.evretec.percussion.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
  
              if (intent != null) {
                // Copying the downloader's extras first lets the three explicit puts below
                // override any keys that clash. The AUTOPLAY extras travel along this way.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra(
                  "com.evretec.percussion.sounds.extra.AUDIO_CACHE_FILENAME",
                  intentFileName);
              updaterIntent.putExtra(
                  "com.evretec.percussion.sounds.extra.KEY", fromUri);
              updaterIntent.putExtra(
                  "com.evretec.percussion.sounds.extra.PATH", filePath);
              
              // On Android O and later, a service started this way has to call startForeground
              // shortly after it starts.
              ContextCompat.startForegroundService(
                  AudioCacheService.this, updaterIntent);
            }
          }
        }
        
      } else if ("com.evretec.percussion.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFileName || cacheMap.isReady(fromUri)) {
            // Got the progress
            long progress =
              intent.getLongExtra(
                "com.evretec.percussion.sounds.extra.PROGRESS_BYTES", 0L);
            // Both values default to 0 when missing.
            long max =
              intent.getLongExtra(
                "com.evretec.percussion.sounds.extra.TOTAL_BYTES", 0L);
  
            // Got the path, just use the filename
            String filePath =
                intent
                  .getStringExtra("com.evretec.percussion.sounds.extra.TO_PATH");
            if (filePath != null) {
              // Keeps only the last path segment, trying '/' first and then '\\'. Example:
              // "/data/audio/kick.wav" becomes "kick.wav"; a path with no separator is kept whole.
              int lastIndex = filePath.lastIndexOf('/');
              if (lastIndex < 0)
                lastIndex = filePath.lastIndexOf('\\');
              if (lastIndex >= 0) {
                filePath = filePath.substring(lastIndex + 1);
              }
            }
  
            // The byte counts are cast to int, so counts above Integer.MAX_VALUE do not fit the
            // progress bar. The builder is shared, so the content text set here stays until the
            // next setContentText.
            Notification notification =
              getNotificationBuilder()
                .setContentText(filePath != null ? filePath : "")
                .setProgress((int) max, (int) progress, false)
                .build();
            
            // Uses the same id as startForeground, so each update replaces the foreground
            // notification instead of adding another.
            notificationManager.notify(
              R.id.audio_download_notification, notification);
          }
        }
        
      } else if ("com.evretec.percussion.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFileName || cacheMap.isReady(fromUri)) {

            // Only the map state changes here; no broadcast of its own is sent beyond the
            // STATUS_CHANGE from setState.
            cacheMap.setState(
              fromUri, CacheItem.CacheState.CANCELLED);
          }

          // A download started for a cache file that is no longer current ends here too.
          if (isCurrentFileName || isQueued(fromUri)) {
            // The count-down is the same as the one for DOWNLOADED, applied to downloads that
            // ended without a file.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            --downloadCount;
            if (downloadCount <= 0) {
              downloadCount = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
        
      } else if ("com.evretec.percussion.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFileName || cacheMap.isReady(fromUri)) {

            cacheMap.setState(
              fromUri, CacheItem.CacheState.ERROR);

            String message =
              intent.getStringExtra(
                "com.evretec.percussion.sounds.extra.ERROR_MESSAGE");
            // A message from the downloader goes out in the FILE extra. broadcastErrorMessage, by
            // contrast, puts the key in FILE and the text in ERROR_MESSAGE, so listeners read the
            // two forms differently.
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.evretec.percussion.sounds.extra.FILE", message);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
          }

          // A download started for a cache file that is no longer current ends here too.
          if (isCurrentFileName || isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            
            --downloadCount;
            if (downloadCount <= 0) {
              downloadCount = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      } else {
        // We received an unexpected broadcast
      }
    }
  }

  /**
   * Called once per started download. The counter rises here, and startForeground is called again
   * with the same id each time, which replaces the shown notification.
   */
  private void showForegroundNotification(Notification notification) {
    ++downloadCount;
    AudioCacheService.this.startForeground(
      R.id.audio_download_notification, notification);
  }

  /**
   * Attached to every map this service makes current. The change time is stamped before
   * broadcasting, so a listener that reacts by calling hasUnsavedChanges already sees true.
   */
  private StatusListener itemStatusListener =
    new StatusListener() {
      @Override
      public void onStatusChanged(String key, CacheItem.CacheState status) {
        lastChangeTime = System.currentTimeMillis();

        // The state of the item has changed.
        Intent intent = new Intent();
        intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the enum constant's name and FILE carries the item key, not a file name.
        intent.putExtra("com.evretec.percussion.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.percussion.sounds.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

        // An optional second listener; when it is null, only the broadcast happens.
        if (statusListener != null)
          statusListener.onStatusChanged(key, status);
      }
    };
  private StatusListener statusListener;

  /**
   * Null or empty names are ignored, and a null map removes the entry. These checks also keep
   * nulls away from ConcurrentHashMap, which rejects null keys and values.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(fileName, cacheMap);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or for a name never
   * stored.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap cacheMap = null;
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps != null) {
        cacheMap = cacheMaps.get(fileName);
      }
    }
    return cacheMap;
  }

  /**
   * With a registered map, it takes that map and, when merge is true, copies the current entries
   * into it; with merge false, the current entries are left behind. Without one, it installs an
   * empty map, registers it and starts a load. currentFileName is set last, so a LOADED reply
   * matches the new name.
   */
  final void switchCache(String fileName, boolean merge) {
    AudioCacheMap tempMap = getCacheMap(fileName);
    if (tempMap == null) {
      cacheMap =
        new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cacheMap.statusListener = itemStatusListener;
      putCacheMap(fileName, cacheMap);
      startLoader(fileName);
    } else {
      tempMap.deleteListener = deleteListener;
      tempMap.statusListener = itemStatusListener;
      
      if (merge && cacheMap != null && tempMap != cacheMap) {
        tempMap.mergeFrom(cacheMap);
      }
      cacheMap = tempMap;
    }
    currentFileName = fileName;
  }

  /**
   * fileName must not be null. An empty name always reads as found.
   */
  static boolean wasNotFound(Context context, String fileName) {
    boolean wasNotFound = false;
    if (fileName.length() > 0) {
      // Reads the flag written by markNotFound from the private "AudioCacheService" preferences;
      // the key for "kit1" is "notfound_kit1", and it defaults to false.
      SharedPreferences prefs = context.getSharedPreferences(
        "AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        wasNotFound =
          prefs.getBoolean("notfound_" + fileName,
          false);
      }
    }
    return wasNotFound;
  }

  /**
   * Sets the flag that wasNotFound reads. A null or empty name is ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
        "AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName,
            true);
          // apply writes to disk later, but the in-memory preferences change at once, so a
          // wasNotFound that follows already reads true.
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Saves under currentFileName only when there are unsaved changes. An empty currentFileName
   * makes startSaver drop the request.
   */
  private void saveCurrent() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  }
  
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves cacheMap unconditionally under any given name. startSaver also registers cacheMap in
   * cacheMaps under that name, so one map can end up stored under two names.
   */
  final void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  private void startSaver(String fileName,
    AudioCacheMap dataToSave) {
    if (fileName != null && fileName.length() > 0 && dataToSave != null) {

      // Only one save per name runs at a time. A save for a different name starts anyway and
      // replaces savingFileName, and the first save's reply is then ignored.
      if (!fileName.equals(savingFileName)) {
        Intent intent =
          new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered under that name
        // before the saver starts.
        putCacheMap(fileName, dataToSave);
        
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.FILENAME", fileName);
        savingFileName = fileName;
        // On Android O and later, AudioCacheSaver has to call startForeground shortly after it
        // starts.
        ContextCompat.startForegroundService(
          AudioCacheService.this, intent);
      }
    }
  }
  
  final void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0) {

      // A new name replaces loadingFileName. Cancel and error replies for the earlier load are
      // then ignored, while its LOADED reply is still matched against currentFileName.
      if (!fileName.equals(loadingFileName)) {

        Intent intent =
          new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // The loader is started as an ordinary service, unlike the saver and the updater.
        AudioCacheService.this.startService(intent);

        if (fileName.equals(queuedFileName))
          queuedFileName = "";
      }
    }
  }

  /**
   * Built once and reused for every download notification, so a field set on one build carries
   * over to the next unless it is set again. setOnlyAlertOnce keeps progress updates from alerting
   * again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
      
    }
    return notificationBuilder;
  }
    
  /**
   * The set is created on first use, after the previous one was dropped as empty.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }
  
  final boolean isQueued(String fromUri) {
    return pendingDownloads != null && fromUri != null &&
      pendingDownloads.contains(fromUri);
  }
  
  // Exposed as API

  public final boolean requestDownload(String fromUri) {
    // Same as download with no overwrite, no autoplay and no autoplay intent.
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true when the key is already pending, already cached with its file present, or a new
   * download has started. Returns false when there is no map, the key is null or empty, or there
   * is no network. The notification is built before these checks, whether or not it is then shown.
   */
  final public boolean download(String fromUri, boolean overwrite, boolean autoplay,
    PendingIntent autoplayIntent) {
    // A second request for a pending key starts nothing, so its overwrite and autoplay arguments
    // have no effect.
    if (isQueued(fromUri)) {
      // If the file is currently queued, just return true
      return true;
    }

    // Show the downloading notification.
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // Unless overwriting, reuse a file that is already cached.
      if (!overwrite && cacheMap.isCached(fromUri)) {
        // A cached entry whose file is gone from disk falls through and is downloaded again.
        String path = cacheMap.getPath(fromUri);
        if (new File(path).exists()) {
          // The flag indicates we have a local file. Update the state.
          cacheMap.setState(
            fromUri, CacheItem.CacheState.READY);

          // Sent in place of DOWNLOADED when an existing file is reused. No foreground
          // notification is shown and nothing is counted.
          broadcastAlreadyInCache(fromUri, path);
          return true;
        }
      }

      // Without a network the item's state is left unchanged and false is returned.
      if (NetworkChecker.isNetworkAvailable()) {

        // Start the downloader service for fromUri.
        Intent intent =
          new Intent(AudioCacheService.this, FileDownloader.class);
        intent
          .putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
        // Mark the item as queued.
        cacheMap.setState(
          fromUri, CacheItem.CacheState.QUEUED);
        
        // Setup the download.

        // Make sure that the directory exists first.
        File baseDirectory = new File(cacheMap.getDirectory());
        // The result of mkdirs is ignored; it is false when the directory already exists.
        baseDirectory.mkdirs();

        // The map's path for the key is set to the temp path before the download starts, and that
        // same path is sent as TO_PATH.
        String tempPath = cacheMap.getTempPath(fromUri);
        cacheMap.setPath(fromUri, tempPath);
        intent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH",
          cacheMap.getPath(fromUri));
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.AUTOPLAY", autoplay);
        
        // Tag the download with the cache name and a timestamp.
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.AUDIO_CACHE_FILENAME",
          currentFileName);
        intent.putExtra(
          "com.evretec.percussion.sounds.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra(
            "com.evretec.percussion.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        
        // Do not overwrite.
        // We're only downloading what we don't have.
        intent.putExtra("com.evretec.percussion.sounds.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
          "com.evretec.percussion.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        
        // Raises downloadCount only for a download that starts, so each is counted down once.
        showForegroundNotification(notification);
        AudioCacheService.this.startService(intent);
        // The DOWNLOADING reply adds the same key again; the set keeps one copy.
        addPendingDownload(fromUri);
        

        return true;

      }
    }

    return false;
  }

  /**
   * Used for both load and save cancellations; FILENAME tells listeners which file was involved.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
    intent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a current cache is adopted and after a merge; for a merge, FILENAME names the file
   * that was merged in.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String filePath) {
    
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
    intent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", key);
    intent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * FILE is empty here, unlike broadcastErrorMessage, which fills FILE with the key and adds
   * ERROR_MESSAGE.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.evretec.percussion.sounds.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloading(String fromUri, String filePath) {
    
    Intent intent = new Intent();
    intent.setAction("com.evretec.percussion.sounds.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
    intent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * This setter and the three below do nothing once onDestroy has cleared cacheMap; the state
   * setters also run itemStatusListener.
   */
  public final void setItemFlag(String key, boolean flag) {
    if (cacheMap != null)
      cacheMap.setFlag(key, flag);
  }

  public final void setItemSize(String key, int size) {
    if (cacheMap != null)
      cacheMap.setSize(key, size);
  }

  public final void setItemSizeAndStatus(String key, int size,
    CacheItem.CacheState status) {
    if (cacheMap != null)
      cacheMap.setSizeAndState(key, size, status);
  }

  public final void setItemStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null)
      cacheMap.setState(key, status);
  }

  /**
   * Requires a map, a non-empty key, a network and a cached item, and returns false otherwise. It
   * returns true before the asynchronous delete has finished; the outcome arrives as a DELETED or
   * ERROR broadcast.
   */
  public final boolean deleteItem(final String key) {
    if (cacheMap != null
      && (key != null && key.length() > 0)
      && NetworkChecker.isNetworkAvailable()
      && cacheMap.isCached(key)) {

      // An empty or missing path still returns true but changes nothing.
      String path = cacheMap.getPath(key);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleteTask.DeleteCallback deleteCallback =
            new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean result) {
                if (result) {
                  // Runs when the asynchronous delete finishes and acts on whichever map is
                  // current at that moment, none once the service is destroyed.
                  if (cacheMap != null) {
                    // The map is updated before DELETED is broadcast, so listeners see the item as
                    // not cached.
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                  }
                  broadcastDeleted(key, path);
                } else {
                  broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
                }
              }
            };
          new FileDeleteTask(deleteCallback).execute(path);
        } else {
          // A file already missing from disk clears the entry at once, and no DELETED broadcast is
          // sent.
          cacheMap.setFlag(key, false);
          cacheMap.setState(key, CacheItem.CacheState.READY);
        }
      }

      return true;
    }
    return false;
  }

  /**
   * This getter and those below fall back to an empty item, an empty string or false once cacheMap
   * is null.
   */
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null)
      return cacheMap.getItem(key);
      else
      return CacheItem.empty();
    }

    public final String getItemName(String key) {
      if (cacheMap != null)
        return cacheMap.getName(key);
        else
        return "";
      }

      public final String getItemPath(String key) {
        if (cacheMap != null)
          return cacheMap.getPath(key);
          else
          return "";
        }

        public final boolean isItemCached(String key) {
          if (cacheMap != null)
            return cacheMap.isCached(key);
            else
            return false;
          }

          public final boolean isItemReady(String key) {
            if (cacheMap != null)
              return cacheMap.isReady(key);
              else
              return false;
            }

            /**
             * An absolute path is returned as is, any other is taken under the cache directory.
             */
            public final String getFullPath(String path) {
              // Example: an absolute "/sdcard/kick.wav" is returned as it is, while "kick.wav" is
              // joined onto the directory that getCacheDirectory returns.
              return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
            }

            /**
             * Returns the directory of whichever map is current, so the result can change after
             * switchCache or a merge.
             */
            public final String getCacheDirectory() {
              if (cacheMap != null)
                return cacheMap.getDirectory();
                else
                return "";
              }
            }
