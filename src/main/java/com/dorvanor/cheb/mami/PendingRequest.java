package com.dorvanor.cheb.mami;

/**
 * The type of Audio106387's pendingRequest field, which nothing reads or writes.
 */
final class PendingRequest {
}
