package com.elratec.djlilyalanwalker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onFinished(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFinished(deleted);
    }
}
