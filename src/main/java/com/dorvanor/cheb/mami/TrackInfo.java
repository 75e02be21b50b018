/*
 * Mutable track details bound to a fixed owner. The private constructor starts title, artist,
 * album and url as empty strings and items as an empty list, and the byte constructor ignores its
 * byte.
 */
package com.dorvanor.cheb.mami;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
    String album;
    String artist;
    final TrackInfoOwner owner;

    String title;

    String url;


    private TrackInfo(TrackInfoOwner owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.url = "";
        this.items = new ArrayList();
    }

    TrackInfo(TrackInfoOwner owner, byte b) {
        this(owner);
    }

    List items;
}
