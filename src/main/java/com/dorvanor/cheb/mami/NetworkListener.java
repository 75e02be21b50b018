package com.dorvanor.cheb.mami;

/**
 * Handed to a network that shows in a view group.
 */
public interface NetworkListener {
}
