package com.evretec.percussion.sounds;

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
}
