package com.nordeto.blackpinkmusicalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its listener on the main thread whether
 * every one of them is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
