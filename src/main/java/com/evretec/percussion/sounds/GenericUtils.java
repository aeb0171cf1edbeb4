/*
 * Two stateless static helpers: a null-tolerant equality test used by Playlist.matches, and a
 * reader drain used when PlaylistFile reads its text.
 */
package com.evretec.percussion.sounds;

import java.io.IOException;
import java.io.Reader;

/**
 * Small helpers shared by the screen and the playlist model.
 */
public final class GenericUtils {

    private GenericUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not, otherwise a.equals(b)
     * decides. java.util.Objects.equals would do the same but needs API 19, above the app's
     * minSdk 16.
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Reads the reader to its end and returns what it read. The caller closes it.
     */
    public static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            // Only the count characters just read are appended, since the last read usually fills
            // only part of the buffer.
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
