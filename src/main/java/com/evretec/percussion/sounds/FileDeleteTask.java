/*
 * Runs File.delete for each given path on AsyncTask's background thread and passes one combined
 * result to the callback on the main thread, through onPostExecute.
 */
package com.evretec.percussion.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to a callback on the main thread.
 * Run it with execute(path).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether the delete worked.
     */
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True when every given path was deleted. A missing file counts as not deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= evaluates both sides, so every path is tried after a
            // failure. Example: a deleted, b missing gives false with a still deleted; no paths at
            // all give true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
