/*
 * Base for no-argument tasks returning T, with an optional progress dialog. The dialog is created
 * in onPreExecute when requested and released in onPostExecute, so subclasses overriding
 * onPostExecute must call super. Cancelling the dialog cancels the task.
 */
package com.zalsano.nextel.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.zalsano.nextel.widgets.CustomProgressDialog;

public abstract class BaseAsyncTask<T> extends AsyncTask<Void, Void, T> {
	
	public static final String KEY_ID = "{id}";
	public static final String KEY_VERSION = "{version}";
	
	private CustomProgressDialog progress;
	private boolean isNeedProgress = false;
	private Context context;
	
	public BaseAsyncTask(Context context) {
		super();
		this.context = context;
	}

    public BaseAsyncTask() {
        super();
    }

    /**
     * The only constructor that turns the progress dialog on.
     */
    protected BaseAsyncTask(Context context, boolean isNeedProgress) {
		super();
		this.context = context;
		this.isNeedProgress = isNeedProgress;
	}

    protected Context getContext() {

        return context;
    }

    @Override
	protected void onPreExecute() {
		if (isNeedProgress) {
			progress = new CustomProgressDialog(this.context);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancel, onPostExecute is not called, so the reference is cleared here.
					cancel(true);
                    progress = null;
				}
			});
		}
	}
	
	@Override
	protected void onPostExecute(T result) {
		if (progress  != null) {
			progress.dismiss();
            progress = null;
		}
	}

    @SuppressLint("NewApi")
    public AsyncTask execute() {
        // Runs on the parallel thread pool on API 11+, otherwise uses the default execute.
        return Build.VERSION.SDK_INT >= 11 ? executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) :
                super.execute();
    }
}
