package com.dorvanor.cheb.mami;

// Holds the shared Sentinel instance.
final class SentinelHolder {
    public static final Sentinel SENTINEL = new Sentinel((byte) 0);
}
