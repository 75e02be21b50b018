/*
 * Same shape as Marker: the byte constructor ignores its argument.
 */
package com.dorvanor.cheb.mami;

public final class Sentinel {
    private Sentinel() {}

    Sentinel(byte b) {
        this();
    }
}
