/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras, and addSound opens the track's sound and picks a MediaStore route by API level. The uri
 * it returns decides between setting the default and broadcasting an error. From Android 10
 * writeToMediaStore streams the sound into a new MediaStore row; before that copySound writes the
 * file and addToMediaStore registers it. broadcastManager is the only shared state and is set in
 * onCreate(), before any intent is handled. The copy and register steps catch their own failures,
 * log them and return null.
 */
package com.evretec.percussion.sounds;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * SetRingtoneService is an IntentService that makes a track the device's ringtone, notification
 * sound or alarm sound. It copies the track's sound to public storage, adds the copy to MediaStore
 * as that kind of sound and sets it as the default for the type. The outcome is told by a local
 * broadcast: RINGTONE_SET with the type and the new MediaStore uri, or ERROR when the sound can't
 * be copied or added, in which case no default is changed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The cache file whose map holds a remote item's downloaded file (the one the screen uses).
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Bytes moved per read and write in copy().
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Set in onCreate(), which the system calls before onHandleIntent(), so both broadcast methods
     * can use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Construct the SetRingtoneService intent service.
     */
    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        // IntentService's own onCreate() starts the worker thread, so it runs first.
        super.onCreate();

        // Get the local broadcast manager to send broadcasts back to the activity
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the item, its playlist folder and the RingtoneManager type from the extras, then
     * copies, registers and sets the sound in that order. Each step runs only when the one before
     * it succeeded, so a failure leaves the current default in place.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evretec.percussion.sounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evretec.percussion.sounds.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE; this one value then picks the folder, the
        // MediaStore flags and the default to change.
        int type = intent.getIntExtra("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        Uri uri = addSound(item, folder, type);

        // addSound returns null for each failure it handles, so the default changes only after a
        // MediaStore row for the sound exists.
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastRingtoneSet(type, uri);
        } else {
            broadcastError(type);
        }
    }

    /**
     * Opens the item's sound and puts a copy of it, under the source file's name, in the public
     * folder for the type, registered in MediaStore. An asset is read from folder + "/" + url (url
     * alone when there is no folder); a remote item from its downloaded file in the audio cache.
     * From Android 10 (API 29) MediaStore makes the file itself: the row is created first and the
     * sound written through it, which works with or without the app's legacy storage access.
     * Before that the file is copied and then registered by its path. Returns the new content uri,
     * or null when there is no sound to copy or a step fails.
     */
    private Uri addSound(AudioItem item, String folder, int type) {
        InputStream in = null;
        String name;
        try {
            if (item.isAsset()) {
                String path = item.url;
                // Example: folder "sounds" and url "drums/kick.wav" give path
                // "sounds/drums/kick.wav" and name "kick.wav"; a null or empty folder leaves the
                // path as the url.
                if ((folder != null) && (folder.length() > 0)) {
                    path = folder + "/" + path;
                }
                name = new File(path).getName();
                // open() rather than openFd(), so compressed assets can be copied too.
                in = getAssets().open(path);
            } else {
                // A remote item has a sound only once downloaded; no map, or a url not in it,
                // gives null and so an ERROR broadcast.
                AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
                if ((map == null) || !map.isCached(item.url)) {
                    return null;
                }
                File cacheFile = new File(map.getPath(item.url));
                // The map can still list a file that is no longer on disk.
                if (!cacheFile.exists()) {
                    return null;
                }
                name = cacheFile.getName();
                in = new FileInputStream(cacheFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // in is non-null here, since each branch above either opened it or returned.
        try {
            // Q is API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return writeToMediaStore(in, name, item, type);
            }
            File file = copySound(in, name, type);
            return (file != null) ? addToMediaStore(file, item, type) : null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Before Android 10: copies the sound into the public folder for the type. Returns the copy,
     * or null when the copy fails; a partly written copy is deleted.
     */
    private File copySound(InputStream in, String name, int type) {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The result is not checked; a directory that already exists is fine, and a missing one
        // makes the copy below fail.
        directory.mkdirs();
        // FileOutputStream truncates an existing file of the same name, so setting the same track
        // again overwrites the earlier copy.
        File outFile = new File(directory, name);
        OutputStream out = null;
        boolean copied = false;
        try {
            out = new FileOutputStream(outFile);
            copy(in, out);
            // Closing inside the try makes a failed final write count as a failed copy; out is
            // then cleared so finally doesn't close it twice.
            out.close();
            out = null;
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
            if (!copied) {
                // Runs on every exit without success, including when the output file could not
                // even be opened.
                outFile.delete();
            }
        }
        return copied ? outFile : null;
    }

    /**
     * From Android 10: adds a pending row for the sound in the type's public folder
     * (RELATIVE_PATH), writes the sound through the row's uri and then clears IS_PENDING, so other
     * apps see the sound only once it is whole. Returns the row's uri, or null when MediaStore
     * refuses the row or the write fails; a row that could not be written is deleted.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri writeToMediaStore(InputStream in, String name, AudioItem item, int type) {
        // RELATIVE_PATH and IS_PENDING are Android 10 columns, which is why they are added only on
        // this route.
        ContentValues values = getSoundValues(name, item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Example: TYPE_ALARM gives Environment.DIRECTORY_ALARMS, so the row's path is "Alarms/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type) + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        OutputStream out = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null result means the provider refused the row without throwing.
            if (uri == null) {
                return null;
            }
            out = getContentResolver().openOutputStream(uri);
            copy(in, out);
            out.close();
            out = null;
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING is the last step, and the uri is returned only after it.
            getContentResolver().update(uri, done, null, null);
            return uri;
        } catch (IOException | RuntimeException e) {
            // The provider throws (rather than returning null) for a row it won't take.
            e.printStackTrace();
            closeQuietly(out);
            // uri is still null if insert itself threw, so only a row that was created gets
            // deleted.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            return null;
        }
    }

    /**
     * Registers the copied file in MediaStore as a sound of the given type. A row already held for
     * the same path is removed first, so setting the same track again replaces it rather than
     * failing. Returns the new content uri, or null when MediaStore refuses the row.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = getSoundValues(file.getName(), item, type);
        // On these versions the DATA column is what points the row at the copied file.
        values.put(MediaStore.MediaColumns.DATA, path);

        // getContentUriForPath picks the internal or external audio collection by whether the path
        // lies on external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        try {
            // Deleting by DATA also clears a row left by an earlier run for this path; deleting
            // zero rows is fine.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            return getContentResolver().insert(contentUri, values);
        } catch (RuntimeException e) {
            // The provider throws (rather than returning null) for a row it won't take, e.g.
            // without storage access; that is the same failure.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The MediaStore columns that describe the sound: its title, MIME type and which kind of sound
     * it is.
     */
    private static ContentValues getSoundValues(String fileName, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Exactly one flag is true for the three known types; any other type sets all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * The public storage folder for each RingtoneManager type.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            // Covers TYPE_RINGTONE and any other value.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The MIME type for the file name's extension, e.g. "audio/x-wav" for "a.wav". "audio/*" when
     * the extension is unknown, so the row is still taken as audio.
     */
    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            // Example: "Kick.WAV" has its dot at index 4, giving "WAV", lower-cased to "wav" for
            // the lookup; lastIndexOf makes "a.b.mp3" yield "mp3". Locale.US keeps the
            // lower-casing the same in every device locale.
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // No dot, or an extension MimeTypeMap doesn't know, falls back to the generic audio type.
        return (mimeType != null) ? mimeType : "audio/*";
    }

    /**
     * Copies until read() returns -1 and writes only the count bytes actually read. Neither stream
     * is closed here; the callers close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Null is allowed, and a close failure is only logged, so cleanup never throws over the
     * caller's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Report that the sound is now the default for the type.
     *
     * @param type is the RingtoneManager type that was set.
     * @param uri is the MediaStore uri of the new sound.
     */
    private void broadcastRingtoneSet(int type, Uri uri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_SET");
        // Every category on the intent must be in a receiver's filter for it to match, so
        // receivers have to list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        // Uri is Parcelable, so it travels as an extra directly.
        broadcastIntent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Report that the sound could not be copied or added, so nothing was set.
     *
     * @param type is the RingtoneManager type that was asked for.
     */
    private void broadcastError(int type) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.SetRingtoneService.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An error carries no uri extra; only the type tells receivers which request failed.
        broadcastIntent.putExtra("com.evretec.percussion.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
