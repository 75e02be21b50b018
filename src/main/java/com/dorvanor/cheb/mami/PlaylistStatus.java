/*
 * Covers the load, expand and save phases, each with a running value plus success, error and,
 * except for saving, cancel outcomes.
 */
package com.dorvanor.cheb.mami;

/**
 * Status of a playlist manager. It is stored and broadcast by name, so only the names matter.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
