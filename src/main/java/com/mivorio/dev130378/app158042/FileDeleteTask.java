package com.mivorio.dev130378.app158042;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;

    }

    @Override
    protected Boolean doInBackground(String... paths) {

        File file = new File(paths[0]);
        return file.delete() || !file.exists();

    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (callback != null) callback.onDeleteFinished(success);

    }

    public interface DeleteCallback {

        void onDeleteFinished(boolean success);

    }

}
