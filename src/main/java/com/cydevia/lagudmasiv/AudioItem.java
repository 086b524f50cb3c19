/*
 * Holds one playlist track's location, type and descriptive text, and carries it between Android
 * components as a Parcelable. Builder copies its public fields into a fresh item, playback code
 * asks the type predicates how to open the track, and isSameItem with normalizeUrl decides whether
 * two items are the same track by URL alone, while equals compares every field.
 */
package com.cydevia.lagudmasiv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Items are made with {@link Builder}, which turns null strings into ""
 * and a null type into ASSET, so items compare equal after a save and load round trip.
 */
public class AudioItem implements Parcelable {

    /**
     * Written to a Parcel by name() and read back with valueOf, so the parcel form depends on the
     * constant names, not their order.
     */
    public enum Type {
        /** A path under the app's assets, relative to the playlist folder when one is set. */
        ASSET,
        /** A local file path. */
        FILE,
        /** A downloadable remote file. */
        URL,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Created once when the class loads; every empty() call returns this same object, so a caller
     * can test for it with ==.
     */
    private static final AudioItem EMPTY = new Builder().build();

    /**
     * Public and mutable; an item from Builder starts with no null strings, but one read from a
     * Parcel or changed afterwards may hold nulls.
     */
    public String url, title, description, artist, album, year;
    public Type type;

    private AudioItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every field after it.
     */
    private AudioItem(final Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null name gives a null type, whereas Builder would pick ASSET; a name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        type = typeName == null ? null : Type.valueOf(typeName);
    }

    /**
     * The shared item with every string "" and type ASSET; it stands for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote items have a URL worth sharing; asset and file paths mean nothing elsewhere.
     */
    public boolean hasShareUrl() {
        // A null or empty url gives false even for a URL or STREAM item.
        return (type == Type.URL || type == Type.STREAM) && url != null && url.length() > 0;
    }

    /**
     * True when both items are non-null and their normalized URLs match ignoring case.
     */
    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        // Title, type and the other fields are ignored. Example: urls "A/b/" and "a/b" match, and
        // two items whose urls are both null or empty match too.
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Null gives ""; otherwise the URL is trimmed and trailing slashes are removed.
     */
    public static String normalizeUrl(final String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        // Example: " a/b// " is trimmed to "a/b//", then end steps back over both slashes, giving
        // "a/b"; a url made only of slashes gives "".
        int end = result.length();
        while (end > 0 && result.charAt(end - 1) == '/') {
            end--;
        }
        return result.substring(0, end);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares all seven fields, unlike isSameItem, and here the case of the url matters.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{url, title, description, artist, album, year, type});
    }

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + url + " \"" + title + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        public String url, title, description, artist, album, year;
        public Type type;

        /**
         * Every call makes a new item, so one builder can build several items; the builder's own
         * fields stay as they were set.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = orEmpty(url);
            item.title = orEmpty(title);
            item.description = orEmpty(description);
            item.artist = orEmpty(artist);
            item.album = orEmpty(album);
            item.year = orEmpty(year);
            item.type = type == null ? Type.ASSET : type;
            return item;
        }

        private static String orEmpty(final String s) {
            return s == null ? "" : s;
        }
    }
}
