/*
 * Runs one file delete on an AsyncTask and passes whether it succeeded to a FileCheckCallback.
 */
package com.dorvanor.cheb.mami;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the UI thread and hands the result to its callback on the UI thread.
 */
final class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false rather than throwing when the
        // file is missing or cannot be removed.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onChecked(deleted.booleanValue());
    }
}
