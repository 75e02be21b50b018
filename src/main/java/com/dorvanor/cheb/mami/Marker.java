/*
 * Final class whose package-private byte constructor ignores its argument and delegates to the
 * private one.
 */
package com.dorvanor.cheb.mami;

public final class Marker {
    private Marker() {}

    Marker(byte b) {
        this();
    }
}
