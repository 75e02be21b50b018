package com.dorvanor.cheb.mami;

// Holds the shared Marker instance.
final class MarkerHolder {
    /**
     * The byte argument is ignored by the Marker constructor.
     */
    public static final Marker MARKER = new Marker((byte) 0);
}
