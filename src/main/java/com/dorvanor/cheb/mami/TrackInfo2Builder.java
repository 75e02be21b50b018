package com.dorvanor.cheb.mami;

/**
 * Builds a TrackInfo2; null values (as MediaMetadataRetriever gives them) become "".
 */
public final class TrackInfo2Builder {
    private String artist = "";
    private String album = "";
    private String year = "";
    private String genre = "";

    private static String text(String s) {
        return s != null ? s : "";
    }

    /**
     * MetadataLoader and LocalLoadTask pass the title and the duration too; nothing reads them.
     */
    TrackInfo2Builder title(String title) {
        return this;
    }

    TrackInfo2Builder artist(String artist) {
        this.artist = text(artist);
        return this;
    }

    TrackInfo2Builder album(String album) {
        this.album = text(album);
        return this;
    }

    TrackInfo2Builder year(String year) {
        this.year = text(year);
        return this;
    }

    TrackInfo2Builder duration(String duration) {
        return this;
    }

    TrackInfo2Builder genre(String genre) {
        this.genre = text(genre);
        return this;
    }

    TrackInfo2 build() {
        return new TrackInfo2(artist, album, year, genre);
    }
}
