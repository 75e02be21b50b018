/*
 * Chooses whether Playlist steps through track indices directly or through its shuffle order.
 */
package com.dorvanor.cheb.mami;

public enum PlayOrder {
    SEQUENTIAL,
    SHUFFLE
}
