package com.zalsano.nextel.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader for a cursor that a worker queries in the background, with the extras the loader was
 * created with. Like CursorLoader it keeps the last cursor, redelivers it on restart, reloads when
 * the cursor's content changes and closes cursors it no longer hands out.
 */
public class CommonCursorLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final Bundle extras;
    private final CursorLoaderWorker worker;
    private Cursor cursor;

    public CommonCursorLoader(Context context, Bundle extras, CursorLoaderWorker worker) {
        super(context);
        this.extras = extras;
        this.worker = worker;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = worker.loadCursor(getContext(), extras);
        if (result != null) {
            // Fills the cursor window here, off the main thread.
            result.getCount();
            result.registerContentObserver(observer);
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor result) {
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = result;

        if (isStarted()) {
            super.deliverResult(result);
        }

        if (oldCursor != null && oldCursor != result && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    public interface CursorLoaderWorker {
        Cursor loadCursor(Context context, Bundle extras);
    }
}
