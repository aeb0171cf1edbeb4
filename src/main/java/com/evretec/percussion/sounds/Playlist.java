/*
 * Models a playlist as public fields plus a private current index that only next(), previous() and
 * setCurrentIndex move, and only to valid indexes. PlaylistBuilder collects tracks from parallel
 * arrays and build() makes a list from them; PlaylistFile writes a list as JSON and reads one
 * back, and the Playlist(PlaylistFile, Context) constructor copies the loaded result out. Both
 * nested helpers keep a volatile progress state that a worker advances and another thread may set
 * to CANCELLED, and their progress setters leave CANCELLED in place.
 */
package com.evretec.percussion.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * An ordered list of tracks with the index of the current one. The screen and the audio service
 * share one instance, so both see the same current index. Lists are made by PlaylistBuilder (from
 * the track resource arrays) or read back from a file written by PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the list was made. MANUAL: from the tracks the screen lists in its resource arrays. */
    public enum PlaylistKind { MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Identifies the list across rebuilds together with id, see matches(). */
    public String key;
    public PlaylistKind kind;
    /** Asset folder the item urls are relative to; null or empty means the assets root. */
    public String folder;
    /** Class name of the screen that made the list. */
    public String owner;
    public String sourceFile;
    public String sourceUri;
    public String description;
    public String origin;
    public String category;
    public String comment;
    /**
     * getItem and isValidIndex check against the current size on every call, so a currentIndex
     * outside the list reads as no current item.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * This and shuffleMode may be null, from a builder that never set them or a file without the
     * field; the audio service then falls back to its own repeat mode or to SEQUENTIAL.
     */
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** Playback position (ms) in the current track. */
    public int position;

    /**
     * -1 means no track is chosen; next() turns it into 0.
     */
    private int currentIndex = -1;

    /**
     * Private, so lists come only from the builder, from PlaylistFile's loading, or from the copy
     * constructor.
     */
    private Playlist() {
    }

    /**
     * Makes the list read by file.load(), or a copy of the list the file was made with. Every
     * field is copied, the items into a new list, so the new playlist shares nothing but the
     * items themselves with the file. The file holds the whole list, so the context is not needed.
     */
    public Playlist(PlaylistFile file, Context context) {
        // After a load that failed or was cancelled, file.playlist is still the empty list the
        // loading PlaylistFile started with, so the copy has null fields, no items and index -1.
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        key = source.key;
        kind = source.kind;
        folder = source.folder;
        owner = source.owner;
        sourceFile = source.sourceFile;
        sourceUri = source.sourceUri;
        description = source.description;
        origin = source.origin;
        category = source.category;
        comment = source.comment;
        // Adding or removing items in one list leaves the other alone.
        items = new ArrayList<AudioItem>(source.items);
        repeatMode = source.repeatMode;
        shuffleMode = source.shuffleMode;
        position = source.position;
        // Copied as it is, not checked against the items.
        currentIndex = source.currentIndex;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the item at index, or null when the index is not valid. */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.url;
    }

    /** The current item, or null while no track is chosen (index -1). */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the current track, -1 until one is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // Example: with 4 items, setCurrentIndex(4) or setCurrentIndex(-1) leaves the index
        // unchanged, so -1 cannot be restored once a track was chosen.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the next track. With no track chosen it goes to the first. When the current track
     * ended by itself (AUTOMATIC) and ONE_TRACK repeats, it stays on that track so it plays again.
     * After the last track it wraps to the first only with ALL_TRACKS.
     *
     * @return false when the index did not move: an empty list, or the last track without
     * ALL_TRACKS
     */
    public boolean next(AdvanceType type) {
        // On an empty list the index stays, even at -1.
        if (items.isEmpty()) return false;  //->

        // From -1 the first step always goes to 0, whatever the type and the repeat mode.
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Stays on the current track
        } else if (currentIndex + 1 < items.size()) {
            ++currentIndex;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;  //->
        }
        return true;
    }

    /**
     * Moves to the previous track. On the first track, or with no track chosen, it wraps to the
     * last track only with ALL_TRACKS and otherwise stays.
     *
     * @return false when the index did not move
     */
    public boolean previous() {
        if (items.isEmpty()) return false;  //->

        // From -1 this test fails too, so previous() also jumps to the last track with ALL_TRACKS;
        // ONE_TRACK has no effect here. Example with 3 tracks: 2 moves to 1; 0 with ALL_TRACKS
        // goes to 2; 0 otherwise returns false.
        if (currentIndex > 0) {
            --currentIndex;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;  //->
        }
        return true;
    }

    /**
     * True when other is the same list: same id and same key (either may be null). Tracks and
     * modes are not compared, so a rebuilt or reloaded copy of a list still matches it.
     */
    public boolean matches(Playlist other) {
        // Example: equal ids and both keys null give true; one key null and the other set give
        // false.
        return other != null && GenericUtils.equal(id, other.id) && GenericUtils.equal(key, other.key);
    }

    /**
     * True when the app can keep playlists in its private files, where PlaylistFile saves them.
     * The screen then loads its saved list and builds it from the resource arrays only when there
     * is none (or it is stale).
     */
    public static boolean isSaved(Context context) {
        // Depends only on whether the context reports a files directory.
        return context.getFilesDir() != null;
    }

    /**
     * Does nothing. PlaylistFile reads a playlist whole, items included, so a list is complete as
     * soon as it exists and nothing is left to load when the screen compares it with the service's.
     */
    public static void ensureLoaded() {
    }

    /**
     * Makes a playlist from track arrays given index by index. Audio155415_PlaylistManager runs it
     * on its worker thread and may cancel it from the main thread, so sourceType is volatile and
     * changes of it go through synchronized methods that never undo a cancel.
     */
    public static class PlaylistBuilder {

        /**
         * RESOURCES: where the tracks come from (the screen's resource arrays), kept in source.
         * The others are the progress kept in sourceType: PENDING when made, RUNNING while tracks
         * are added, DONE after, CANCELLED once cancel() was called.
         */
        public enum BuilderSourceType { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Copied into the built list's key, where together with id it decides matches().
         */
        public String key;
        /**
         * Not read by build(), so it never reaches the Playlist.
         */
        public BuilderSourceType source;
        public PlaylistKind kind;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String owner;
        public String description;
        public String origin;
        public String category;
        public String comment;
        /**
         * Volatile, so a cancel from another thread is seen by the worker's next isCancelled check
         * without taking the lock.
         */
        public volatile BuilderSourceType sourceType = BuilderSourceType.PENDING;

        private final String id;
        private final String name;
        /**
         * build() copies this list, so a later setTracks or addTracks does not change a list
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** A builder for a new list, with a new unique id and no name. */
        public PlaylistBuilder(Context context) {
            // The context is not used; only the random UUID makes the id.
            this(UUID.randomUUID().toString(), null);
        }

        /** A builder for a new version of an existing list: it keeps that list's id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks with the ones given, see addTracks. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears even when already cancelled; addTracks then adds nothing and build() returns
            // null.
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track for each entry of files, in order. A title, description or type entry
         * that is missing (array shorter than files) gives "", "" and ASSET. Stops early once
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Progress goes from PENDING to RUNNING to DONE; a cancel at any point sticks, because
            // setProgress keeps CANCELLED, and the loop stops before the next track.
            setProgress(BuilderSourceType.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                // Example: 3 files and 2 titles give the third track the title ""; a null array
                // counts as one with no entries.
                String title = (titles != null && i < titles.length) ? titles[i] : "";
                String description = (descriptions != null && i < descriptions.length) ? descriptions[i] : "";
                String type = (types != null && i < types.length) ? types[i] : null;
                items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.fromString(type)));
            }
            setProgress(BuilderSourceType.DONE);
            return this;
        }

        /**
         * A new playlist with every field of the builder and a copy of its tracks, or null when
         * cancelled. The folder is left null, so asset urls are relative to the assets root.
         */
        public Playlist build() {
            // Checked before anything is copied, so a cancelled builder gives null even when every
            // track was added.
            if (isCancelled()) return null;  //->

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.key = key;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            playlist.description = description;
            playlist.origin = origin;
            playlist.category = category;
            playlist.comment = comment;
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }

        /**
         * Shares its lock with setProgress, so the check-then-set there cannot slip in between and
         * overwrite CANCELLED.
         */
        public synchronized void cancel() {
            sourceType = BuilderSourceType.CANCELLED;
        }

        /**
         * Reads the volatile field without the lock; it only compares it.
         */
        public boolean isCancelled() {
            return sourceType == BuilderSourceType.CANCELLED;
        }

        private synchronized void setProgress(BuilderSourceType progress) {
            // Example: the worker calls setProgress(DONE) just after cancel(); the lock orders the
            // two calls and this check keeps CANCELLED.
            if (sourceType != BuilderSourceType.CANCELLED) {
                sourceType = progress;
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files. The file is
     * one object: "timestamp" (ms when saved), every playlist field under its own name (enums by
     * name, the current index as "currentIndex", a null field left out) and "items", an array of
     * objects with the AudioItem fields (type as "asset", "remote" or "live_stream").
     * <p>
     * Another thread cancels a load by setting state to CANCELLED; the load checks it between items.
     */
    public static class PlaylistFile {

        /**
         * PENDING until a save or load starts, RUNNING while it works, then DONE, FAILED or
         * CANCELLED.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so the loading thread sees a cancel set elsewhere at its next check between
         * items.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved (ms since the epoch), read back by load(). */
        public long timestampMillis;

        /**
         * The list to save or, after a load, the loaded one; load replaces it only on success.
         */
        private Playlist playlist;

        /** A file to load into. */
        public PlaylistFile() {
            // An empty list with every field null and index -1, which is what the copy constructor
            // gets when a load does not succeed.
            playlist = new Playlist();
        }

        /** A file to save the given playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the playlist to filename in the app's private files, replacing it, with the
         * current time as its timestamp.
         *
         * @throws IOException when the file can't be written; state is FAILED then
         */
        public void save(Context context, String filename) throws IOException {
            // RUNNING and DONE go through setState, so a cancel is kept, but the file is written
            // regardless of it.
            setState(State.RUNNING);
            // Set before toJson, which writes it as "timestamp".
            timestampMillis = System.currentTimeMillis();
            Writer writer = null;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                String text = toJson().toString();
                writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                writer.write(text);
                // Closed inside the try, so a failing close is reported as the save's IOException;
                // writer is then nulled so the finally block does not close it again.
                writer.close();
                writer = null;
                setState(State.DONE);
            } catch (IOException ex) {
                // A direct assignment rather than setState, so FAILED replaces even CANCELLED.
                state = State.FAILED;
                throw ex;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Unable to write the playlist as JSON", ex);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                        // The write already failed and is being reported
                    }
                }
            }
        }

        /**
         * Reads filename from the app's private files. On success state is DONE and
         * Playlist(PlaylistFile, Context) makes the list. Content that is not a playlist leaves
         * state FAILED; a cancel leaves it CANCELLED; in both cases no list is taken.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read; state is FAILED then
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that came before the load started is kept.
            if (isCancelled()) return;  //->

            // A cancel arriving between the check above and this call stays, because setState
            // keeps CANCELLED.
            setState(State.RUNNING);
            String text;
            try {
                text = readText(context, filename);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
            try {
                JSONObject json = new JSONObject(text);
                // getLong throws when "timestamp" is missing, so such a file ends FAILED.
                long timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.key = getString(json, "key");
                String kind = getString(json, "kind");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below and ends FAILED.
                loaded.kind = (kind == null) ? null : PlaylistKind.valueOf(kind);
                loaded.folder = getString(json, "folder");
                loaded.owner = getString(json, "owner");
                String repeatMode = getString(json, "repeatMode");
                loaded.repeatMode = (repeatMode == null) ? null : RepeatMode.valueOf(repeatMode);
                String shuffleMode = getString(json, "shuffleMode");
                loaded.shuffleMode = (shuffleMode == null) ? null : ShuffleMode.valueOf(shuffleMode);
                loaded.sourceFile = getString(json, "sourceFile");
                loaded.sourceUri = getString(json, "sourceUri");
                // position and currentIndex are required numbers: unlike the string fields, their
                // absence fails the load.
                loaded.position = json.getInt("position");
                // Read without checking it against the items, so a stored index beyond the list
                // reads as no current item.
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.description = getString(json, "description");
                loaded.origin = getString(json, "origin");
                loaded.category = getString(json, "category");
                loaded.comment = getString(json, "comment");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    // A cancel between items returns without touching playlist or timestampMillis,
                    // leaving state CANCELLED.
                    if (isCancelled()) return;  //->

                    JSONObject itemJson = items.getJSONObject(i);
                    String type = getString(itemJson, "type");
                    AudioItem item = new AudioItem(getString(itemJson, "url"), getString(itemJson, "title"),
                            getString(itemJson, "description"),
                            (type == null) ? null : AudioItem.TrackType.fromString(type));
                    item.artist = getString(itemJson, "artist");
                    item.album = getString(itemJson, "album");
                    item.year = getString(itemJson, "year");
                    loaded.items.add(item);
                }
                // Committed only after every item was read, so a failure or cancel part way keeps
                // the previous list and timestamp.
                timestampMillis = timestamp;
                playlist = loaded;
                // A cancel that came after the last item check stays CANCELLED even though
                // playlist was already replaced.
                setState(State.DONE);
            } catch (JSONException | IllegalArgumentException ex) {
                // Not JSON, a field missing or of the wrong kind, or an unknown enum name
                state = State.FAILED;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // The key names here are the ones load() reads, so renaming one breaks reading files
            // that were saved before.
            json.put("timestamp", timestampMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("key", playlist.key);
            json.put("kind", (playlist.kind == null) ? null : playlist.kind.name());
            json.put("folder", playlist.folder);
            json.put("owner", playlist.owner);
            json.put("repeatMode", (playlist.repeatMode == null) ? null : playlist.repeatMode.name());
            json.put("shuffleMode", (playlist.shuffleMode == null) ? null : playlist.shuffleMode.name());
            json.put("sourceFile", playlist.sourceFile);
            json.put("sourceUri", playlist.sourceUri);
            json.put("position", playlist.position);
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("origin", playlist.origin);
            json.put("category", playlist.category);
            json.put("comment", playlist.comment);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                // The type is written as its lowercase enum name, for example LIVE_STREAM becomes
                // "live_stream", and load() reads it back through AudioItem.TrackType.fromString.
                itemJson.put("type", (item.type == null) ? null : item.type.name().toLowerCase(Locale.US));
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /** A string field, or null when it is absent (put() leaves out null values). */
        private static String getString(JSONObject json, String name) throws JSONException {
            // isNull is also true for an explicit JSON null; values of other kinds come back from
            // getString as text.
            return json.isNull(name) ? null : json.getString(name);
        }

        private static String readText(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException for a missing file; closing the reader
            // below also closes the underlying stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                return GenericUtils.readAll(reader);
            } finally {
                reader.close();
            }
        }

        /**
         * Sets the progress unless the load was cancelled, so the worker thread does not undo a
         * cancel made by another thread a moment before.
         */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
