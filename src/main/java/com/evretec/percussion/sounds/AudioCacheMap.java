/*
 * Holds the audio cache entries in memory, bounded and least recently used first, and persists
 * them as JSON. Setters create an entry on demand through obtain, and every new entry passes
 * through insert, which evicts the eldest entries and deletes their downloaded files, so any
 * setter, load or merge may delete a file. Reads through entries.get count as use and reorder the
 * map, while isReady does not. Listeners are called with the map's lock held.
 */
package com.evretec.percussion.sounds;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per remote track, keyed by the track's url, kept in
 * least-recently-used order and limited to a capacity. The cache service, the screen's refresh
 * task (on a worker thread) and the loader, saver and updater services (on their worker threads)
 * all use maps, so every access is synchronized on the map.
 *
 * <p>A map is kept in the app's private files as plain JSON:
 * <pre>{"items":[{"key":url,"name":..,"size":..,"isLocal":..,"state":"NONE",..,"localPath":..}, ...]}</pre>
 * with the least recently used entry first, so that a loaded map keeps the order it was saved in.
 */
public class AudioCacheMap {

    /**
     * A shared empty map. AudioCacheService compares its map against it as a "no real map yet"
     * sentinel; nothing is meant to be stored in it.
     */
    public static final AudioCacheMap defaultMap =
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Told of every state change; null for none.
     */
    public StatusListener statusListener;
    /**
     * Told when an entry dropped to stay within the capacity had its file deleted; null for none.
     */
    public DeleteListener deleteListener;

    /**
     * Told the outcome of deleting the file of an entry the map dropped.
     */
    public interface DeleteListener {
        /**
         * result is the value File.delete returned for path.
         */
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * The cache directory, relative to the external storage root. It is the app's own external
     * files folder, so it can be found without a Context.
     */
    private static final String CACHE_DIRECTORY =
            "Android/data/com.evretec.percussion.sounds/files/audio_cache";

    /**
     * Compared with the entry count before a new key goes in; a capacity of zero or less still
     * leaves room for the newest key, since eviction stops once the map is empty.
     */
    private final int capacity;
    /**
     * Access-ordered, so iteration runs from the least to the most recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> entries =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /**
     * @param capacity the most entries the map keeps; a new entry beyond it drops the least
     *                 recently used one.
     * @param listener told when a dropped entry's file is deleted, may be null.
     */
    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /**
     * True when the map has an entry for the key, whatever its state.
     */
    public synchronized boolean isReady(String key) {
        // containsKey does not count as use, so asking this leaves the order alone.
        return entries.containsKey(key);
    }

    /**
     * True when the key's entry is flagged as having its file on disk. The file itself is not
     * checked.
     */
    public synchronized boolean isCached(String key) {
        // get counts as use: the entry becomes the most recently used.
        CacheItem item = entries.get(key);
        return item != null && item.isLocal;
    }

    /**
     * The key's entry itself (not a copy), or CacheItem.empty() when there is none. An unknown key
     * does not get an entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // Changes made to the returned entry bypass the setters, so the status listener is not
        // told of them.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file name for the key's download: the MD5 of the url in hex, so that each url has its
     * own name, followed by the url's extension when it has one (".mp3" stays, so players and the
     * notification still see the type).
     */
    public String getName(String key) {
        String name;
        try {
            // The hash is 16 bytes, giving 32 hex characters; a key ending in .mp3 thus gets a
            // 36-character name.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff keeps negative bytes from sign-extending, so each byte prints
                // as exactly two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Android runtime has MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
        // getFileExtensionFromUrl gives an empty string when the url has no extension, so such a
        // key gets a bare hash.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return name;
    }

    /**
     * The key's file path, "" when the key has no entry or the entry has no path.
     */
    public synchronized String getPath(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.localPath : "";
    }

    /**
     * Sets the key's file path, creating the entry when it is missing.
     */
    public synchronized void setPath(String key, String path) {
        // Creating the entry may evict the eldest one; see insert.
        obtain(key).localPath = path;
    }

    /**
     * Where the key's download is written: getName(key) in getDirectory(). It stays the entry's
     * path once the download is done.
     */
    public String getTempPath(String key) {
        // Pure computation: nothing is created and the map is not touched, so it needs no lock.
        return new File(getDirectory(), getName(key)).getPath();
    }

    /**
     * The folder for downloaded files: Android/data/com.evretec.percussion.sounds/files/audio_cache
     * under the external storage root. It is not created here.
     */
    public String getDirectory() {
        // Uses only the external storage root path; whether that storage is mounted is not
        // checked.
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getPath();
    }

    /**
     * The key's state, NONE when it has no entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the key's state, creating the entry when it is missing. The status listener is told
     * only when the state actually changes.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Same-state calls are dropped, so setting DOWNLOADED twice tells the listener once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                // The listener runs with this map's lock held; calling back into the map from it
                // on the same thread works because the lock is reentrant.
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Sets whether the key's file is on disk, creating the entry when it is missing.
     */
    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).isLocal = flag;
    }

    /**
     * Sets the key's size, creating the entry when it is missing. The state is left as it is.
     */
    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * setSize and setState in one step.
     */
    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        obtain(key).size = size;
        // setState re-takes the lock already held and finds the entry obtain made, so only one
        // entry is created.
        setState(key, state);
    }

    /**
     * Takes in the other map's entries: a key this map lacks is copied, and for a key both have
     * this map's entry stays, unless only the other's is flagged as cached. Copies are added as
     * the most recently used and count against the capacity. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so the two locks are never held
        // together.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        // Iterating the other map's entrySet does not count as access, so its order is kept in
        // copies.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                // copies keeps insertion order, least recently used first, so the other map's most
                // recent entries end up most recent here.
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                // Replacing an existing key never evicts, since insert skips eviction for keys
                // already present. Example: mine local and theirs local keeps mine; mine not local
                // and theirs local takes theirs.
                if (mine == null || (!mine.isLocal && entry.getValue().isLocal)) {
                    insert(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the entries of the JSON file fileName in the app's private files to this map (an entry
     * already here is replaced). Throws FileNotFoundException when the file is missing, and an
     * IOException when it can't be read or isn't a cache file; then the map is left as it was.
     */
    public void load(Context context, String fileName) throws IOException {
        String text;
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports separately.
        InputStream in = context.openFileInput(fileName);
        try {
            text = GenericUtils.readAll(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }

        // Everything is parsed before the first entry goes in, so a bad file changes nothing.
        List<String> keys = new ArrayList<String>();
        List<CacheItem> items = new ArrayList<CacheItem>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = object.optString("name", "");
                item.size = object.optInt("size", 0);
                item.isLocal = object.optBoolean("isLocal", false);
                // A stored state name must match a CacheState constant exactly; valueOf is
                // case-sensitive.
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                item.localPath = object.optString("localPath", "");
                // Only key is required; a missing key fails the whole file, while other missing
                // fields take the defaults above.
                keys.add(object.getString("key"));
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name that CacheState doesn't have.
            throw new IOException("Not an audio cache file: " + fileName, e);
        }

        synchronized (this) {
            for (int i = 0; i < keys.size(); ++i) {
                // Inserting in file order restores the saved recency; if the map would pass its
                // capacity, the earliest entries are evicted as later ones arrive and their files
                // deleted.
                insert(keys.get(i), items.get(i));
            }
        }
    }

    /**
     * Writes this map as JSON to fileName in the app's private files, replacing what was there.
     */
    public void save(Context context, String fileName) throws IOException {
        String text;
        try {
            // The JSON is built under the map lock and the file is written after the lock is
            // released, so other threads are not blocked during disk I/O.
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write the audio cache " + fileName, e);
        }
        // MODE_PRIVATE truncates any existing file before writing.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The map as written by save, least recently used entry first. Iterating does not change the
     * order.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("name", item.name);
            object.put("size", item.size);
            object.put("isLocal", item.isLocal);
            // Stored by name so load can read it back with valueOf.
            object.put("state", item.state.name());
            // org.json drops a key whose value is null, so a null name or path is left out and
            // load reads it as an empty string.
            object.put("localPath", item.localPath);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    /**
     * The key's entry, created (NONE, with its file name) when it is missing. Call with the lock
     * held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            item.name = getName(key);
            // A new entry may evict the eldest and delete its file before this one goes in.
            insert(key, item);
        }
        return item;
    }

    /**
     * Puts an entry in as the most recently used. A new key first drops the least recently used
     * entries until there is room for it. Call with the lock held.
     */
    private void insert(String key, CacheItem item) {
        if (!entries.containsKey(key)) {
            // Example with capacity 3 holding A, B, C: inserting D drops A at size 3, leaves size
            // 2, then puts D, giving B, C, D.
            while (!entries.isEmpty() && entries.size() >= capacity) {
                dropEldest();
            }
        }
        // put on an existing key replaces the item and, in an access-ordered map, moves it to the
        // most recent end.
        entries.put(key, item);
    }

    /**
     * Drops the least recently used entry. When it has a file on disk, the file is deleted and
     * the delete listener told the result, so the cache folder doesn't keep files no entry names.
     */
    private void dropEldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        // The iterator starts at the least recently used entry; insert's isEmpty check guarantees
        // there is one.
        Map.Entry<String, CacheItem> eldest = iterator.next();
        iterator.remove();

        String path = eldest.getValue().localPath;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The file is deleted with the lock held, and the listener is told only when a
                // file existed; an entry without a path or whose file is already gone is dropped
                // silently.
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }
}
