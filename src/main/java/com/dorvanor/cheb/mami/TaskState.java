/*
 * Five plain constants with no fields or behaviour of their own.
 */
package com.dorvanor.cheb.mami;

/**
 * State of a PlaylistStorage or PlaylistExpander run.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
