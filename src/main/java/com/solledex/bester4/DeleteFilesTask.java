package com.solledex.bester4;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. onFinished runs on the main thread, with success
 * when every file is gone.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
