package com.dorvanor.cheb.mami;

/**
 * The owner a TrackInfo is created for. It has no members.
 */
final class TrackInfoOwner {
}
