package com.zalsano.nextel.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.widgets.CustomProgressDialog;

/**
 * Opens a networking (Connect) screen with fresh data: the networking users section is updated
 * first (DiffUpdateTask with UPDATE_NETWORKING_USERS), optionally the message board after it, and
 * then the screen is started. Only one process runs at a time; cancel() stops it without starting
 * the screen (Back on the screens that start it).
 */
public class UpdateNetworkingController {

    private static UpdateNetworkingController instance;

    private boolean inProgress = false;

    private AsyncTask<Void, Void, ?> mTask;

    private CustomProgressDialog mProgress;

    public static UpdateNetworkingController getInstance() {
        if (instance == null) {
            synchronized (UpdateNetworkingController.class) {
                if (instance == null) {
                    instance = new UpdateNetworkingController();
                }
            }
        }
        return instance;
    }

    private UpdateNetworkingController() {
    }

    /**
     * True from startProcess until the screen is started or the process is cancelled.
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Stops the process: the screen is not started. The running update is left to finish in the
     * background and its result is ignored; cancelling a DiffUpdateTask would leave
     * DiffUpdateTask.isUpdateRun set (only onPostExecute clears it) and so stop every later
     * periodic update.
     */
    public void cancel() {
        if (inProgress) {
            finish();
        }
    }

    /**
     * @param context      context the update runs in and the screen is started from
     * @param withMessages also fetch the message board after the users
     * @param forceUpdate  run the update even without a network; otherwise the screen is started
     *                     at once when there is none
     * @param intent       the screen to start when the update has finished, successfully or not
     * @param showProgress show a progress dialog while updating; cancelling it cancels the process
     */
    public void startProcess(final Context context, final boolean withMessages, boolean forceUpdate,
                             final Intent intent, boolean showProgress) {
        if (inProgress) {
            return;
        }
        if (!forceUpdate && !Network.isNetworkAvailable(context)) {
            context.startActivity(intent);
            return;
        }

        inProgress = true;
        if (showProgress) {
            mProgress = new CustomProgressDialog(context);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is gone already, so it is cleared before cancel dismisses it.
                    mProgress = null;
                    cancel();
                }
            });
        }

        DiffUpdateTask usersTask = new DiffUpdateTask(context, null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS) {
            @Override
            protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                super.onPostExecute(result);
                // A cancelled process, or a newer one, has taken over in the meantime.
                if (!inProgress || mTask != this) {
                    return;
                }
                if (withMessages) {
                    fetchMessages(context, intent);
                } else {
                    complete(context, intent);
                }
            }
        };
        mTask = usersTask;
        usersTask.execute();
    }

    private void fetchMessages(final Context context, final Intent intent) {
        FetchNetworkingMessagesTask messagesTask = new FetchNetworkingMessagesTask(context, false) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!inProgress || mTask != this) {
                    return;
                }
                complete(context, intent);
            }
        };
        mTask = messagesTask;
        messagesTask.execute();
    }

    private void complete(Context context, Intent intent) {
        finish();
        context.startActivity(intent);
    }

    private void finish() {
        inProgress = false;
        mTask = null;
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
