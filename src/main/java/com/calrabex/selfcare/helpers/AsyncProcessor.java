package com.calrabex.selfcare.helpers;

import android.os.AsyncTask;

/**
 * Runs process.backgroundTask() off the UI thread and hands its result to process.postExecute()
 * on the UI thread. Start it with execute() (parameters are not used).
 */
public class AsyncProcessor<T> extends AsyncTask<T, Void, T> {

    private final OnAsyncProcess<T> process;

    public AsyncProcessor(OnAsyncProcess<T> process) {
        this.process = process;
    }

    @Override
    protected T doInBackground(T... params) {
        return process.backgroundTask();
    }

    @Override
    protected void onPostExecute(T result) {
        process.postExecute(result);
    }

    public interface OnAsyncProcess<T> {
        T backgroundTask();

        void postExecute(T result);
    }
}
