/*
 * Deletes the file whose path is passed to execute() on a background thread, then reports the
 * result to the listener on the main thread.
 */
package com.mivorio.dev794332.app1043106;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false also covers a file that does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
