/*
 * Collects tag values through chained setters, each of which returns the same builder. build()
 * copies the current four values into a new TrackTags, so later setter calls do not change tags
 * already built.
 */
package com.dorvanor.cheb.mami;

/**
 * Builds a TrackTags; null values (as MediaMetadataRetriever gives them) become "".
 */
public final class TrackTagsBuilder {
    /**
     * Fields start blank, so build() never passes null, even for a setter that is never called.
     */
    private String artist = "";
    private String album = "";
    private String year = "";
    private String genre = "";

    /**
     * This is the single place where a null value becomes a blank string for artist, album, year
     * and genre.
     */
    private static String text(String s) {
        return s != null ? s : "";
    }

    /**
     * MetadataLoader and LocalLoadTask pass the title and the duration too; nothing reads them.
     */
    TrackTagsBuilder title(String title) {
        return this;
    }

    TrackTagsBuilder artist(String artist) {
        this.artist = text(artist);
        return this;
    }

    TrackTagsBuilder album(String album) {
        this.album = text(album);
        return this;
    }

    TrackTagsBuilder year(String year) {
        this.year = text(year);
        return this;
    }

    TrackTagsBuilder duration(String duration) {
        // Like title, the value is accepted and discarded so that the call chain continues.
        return this;
    }

    TrackTagsBuilder genre(String genre) {
        this.genre = text(genre);
        return this;
    }

    TrackTags build() {
        return new TrackTags(artist, album, year, genre);
    }
}
