package com.dorvanor.cheb.mami;

/**
 * A background task that can be cancelled; AsyncTask's cancel(boolean) satisfies it.
 */
public interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
