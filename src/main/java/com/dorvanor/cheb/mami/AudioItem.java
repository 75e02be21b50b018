/*
 * Immutable value for one playlist track: uri, title, description and track type, plus optional
 * artist, album and year. TrackType drives the behaviour queries: asset, downloadable and whether
 * the uri is shared. areSame compares items by uri, title and type, and the Parcelable pair writes
 * and reads the seven strings in one fixed order.
 */
package com.dorvanor.cheb.mami;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The uri is a file name relative to the playlist folder for an asset, a URL
 * otherwise, and also the cache key. Parcelable (and only that), so it
 * goes into Intents and Bundles.
 */
public final class AudioItem implements Parcelable {
    /**
     * The shared empty item has blank strings and type URL.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * The short form sets artist, album and year to empty strings rather than null.
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, "", "", "");
    }

    AudioItem(String uri, String title, String description, TrackType type, String artist,
            String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared empty item. Being a different instance from every real item, it matches none.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    TrackType getTrackType() {
        return type;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only URL items count as downloadable; ASSET and every other TrackType do not.
     */
    boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * Every type except ASSET shares its uri, because an asset uri is only a name inside the
     * playlist folder.
     */
    boolean shouldShareUri() {
        return type != TrackType.ASSET;
    }

    /**
     * Value equality (uri, title and type), null-safe: a reloaded playlist holds new instances.
     * The empty item only matches itself.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // EMPTY is excluded by identity, so an item built with the same blank values still does
        // not match it.
        if (a == null || b == null || a == EMPTY || b == EMPTY) {
            return false;
        }
        // Description, artist, album and year are ignored, so two items differing only there count
        // as the same. Example: the same uri and title with ASSET against URL gives false.
        return a.uri.equals(b.uri) && a.title.equals(b.title) && a.type == b.type;
    }

    boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its enum name, so renaming a TrackType constant stops valueOf from
        // reading parcels written before the rename.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // uri, title, description, type, artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
