/*
 * Holds a track's artist, album, year and genre in final fields set once in the constructor.
 * empty() always returns the same all-blank instance, so callers share it instead of allocating.
 */
package com.dorvanor.cheb.mami;

/**
 * Tags read from a track. Text fields are never null.
 */
public final class TrackTags {
    private static final TrackTags EMPTY = new TrackTags("", "", "", "");

    private final String artist;
    private final String album;
    private final String year;
    private final String genre;

    /**
     * The strings are stored as given; TrackTagsBuilder is what turns nulls into blanks.
     */
    TrackTags(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    static TrackTags empty() {
        return EMPTY;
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

    String getGenre() {
        return genre;
    }
}
