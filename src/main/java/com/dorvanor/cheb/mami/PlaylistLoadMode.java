/*
 * The only load mode; PlaylistStorage writes it by name and reads it back with valueOf, so
 * renaming it breaks saved playlists.
 */
package com.dorvanor.cheb.mami;

public enum PlaylistLoadMode {
    AUTOMATIC
}
