/*
 * Describes one playlist track and how to reach it, and carries it across Parcels and saved state.
 * Two comparisons exist: equals and hashCode cover every field, while isSameTrack matches only on
 * urls normalized by normalizeUrl. The TrackType decides asset versus remote, and whether a remote
 * track can be cached.
 */
package com.evretec.percussion.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist folder, or to the
 * assets root when the folder is empty) or a remote address. The item is Parcelable because the
 * screen keeps it in its saved state and hands it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's sound comes from. The track type resource array and the playlist file hold
     * the lower-case names: "asset", "remote", "live_stream".
     */
    public enum TrackType {
        /**
         * Declaration order fixes values() and thus the order fromString tries; names are compared
         * ignoring case.
         */
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a type word in any case. A null, empty or unknown word gives ASSET, so a track
         * whose type entry is missing plays from the assets.
         */
        public static TrackType fromString(String s) {
            if (s != null) {
                // Surrounding spaces are ignored, so " Remote " reads as REMOTE.
                String word = s.trim();
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(word)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType type;

    /**
     * artist, album and year stay null until assigned.
     */
    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. A null type was written as null.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // valueOf throws for a name no constant has; names come from writeToParcel, so they match.
        type = (typeName == null) ? null : TrackType.valueOf(typeName);
    }

    /** A remote file or a live stream, both reached through the url. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be kept in the audio cache; a live stream has no end to download. */
    public boolean isDownloadable() {
        // With a null type isRemote is false, so type.isLiveStream is never reached.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * An item with empty url and title. The screen uses it as the "current" item when its list is
     * not the one playing, so it is the current item of no row.
     */
    public static AudioItem placeholder() {
        // A fresh item each call, so callers may change it without affecting others.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Trims the url, lower-cases its scheme and host (the parts that ignore case) and drops any
     * trailing '/', so "HTTP://Example.com/a/" and "http://example.com/a" give the same text. An
     * url without "://" is only trimmed and stripped of trailing slashes. Null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) return null;  //->

        String ret = url.trim();
        int schemeEnd = ret.indexOf("://");
        // schemeEnd must be above 0, so text starting with "://" has no scheme and keeps its case.
        if (schemeEnd > 0) {
            // The host ends at the first path, query or fragment separator after the scheme.
            int hostEnd = schemeEnd + 3;
            while (hostEnd < ret.length() && "/?#".indexOf(ret.charAt(hostEnd)) < 0) {
                ++hostEnd;
            }
            // Locale.US keeps the lower-casing independent of the device's language.
            ret = ret.substring(0, hostEnd).toLowerCase(Locale.US) + ret.substring(hostEnd);
        }
        while (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * True when both items are given, both have a url, and the normalized urls are equal ignoring
     * case. Unlike equals() it ignores titles and tags, so a track read back from a file still
     * counts as the one the service is playing.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;  //->
        if (!(o instanceof AudioItem)) return false;  //->

        AudioItem other = (AudioItem) o;
        return GenericUtils.equal(title, other.title)
                && GenericUtils.equal(artist, other.artist)
                && GenericUtils.equal(album, other.album)
                && GenericUtils.equal(year, other.year)
                && GenericUtils.equal(url, other.url)
                && GenericUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[]{title, artist, album, year, url, description, type});
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor's reads exactly; a new field has to be
        // added to both in the same place.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // Written by name so a null type survives as null.
        dest.writeString(type == null ? null : type.name());
    }

    /**
     * Parcelable requires this public static CREATOR; it rebuilds items through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
