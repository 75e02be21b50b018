/*
 * Enumerates three repeat settings; their ordinals run from 0 to 2 in declared order.
 */
package com.dorvanor.cheb.mami;

public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
