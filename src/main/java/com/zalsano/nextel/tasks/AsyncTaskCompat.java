package com.zalsano.nextel.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask that is started with safeExecute. From API 11 on the task runs on the shared thread
 * pool, as BaseAsyncTask.execute does, so that several tasks can run at the same time instead of
 * waiting for each other on the serial executor.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressLint("NewApi")
    public AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
        return Build.VERSION.SDK_INT >= 11 ? executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params) :
                execute(params);
    }
}
