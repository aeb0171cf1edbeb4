package com.evretec.percussion.sounds;

/**
 * What Audio155415_PlaylistManager last did with the playlist. The manager stores the name of the
 * current value in its shared preferences and sends it with its broadcasts, so other components
 * read it back with valueOf().
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /** A saved playlist file is being read. */
    LOADING,
    /** The saved file was read and is young enough to use. */
    FRESH,
    /** The saved file was read but is older than the allowed age. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    /** The saved file could not be read, or no file name was given. */
    ERROR_LOADING,
    /** A load was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being built from the track resource arrays. */
    EXPANDING,
    /** The playlist was built from the track resource arrays. */
    EXPANDED,
    /** The playlist could not be built, e.g. there was no current playlist to expand. */
    ERROR_EXPANDING,
    /** An expansion was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written to its file. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
