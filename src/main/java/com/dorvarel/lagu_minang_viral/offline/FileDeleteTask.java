/*
 * An AsyncTask that runs one File.delete in doInBackground and passes its boolean to an optional
 * callback in onPostExecute.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when no path was given, when the first path is null, or when delete fails, for
        // example because no file exists there. Paths after the first are ignored.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed: the file is still deleted and the result is dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
