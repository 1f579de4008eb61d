/*
 * Singleton that reads the networking-invitations flag and the current user id from the database,
 * then runs up to five async tasks in order. Each task is started from the previous task's
 * completion callback: invitations, public events, networking-user diff update, user ratings and
 * user matches. The invitations stage is skipped when invitations are disabled or the user id is
 * "-1". The busy flag prevents overlapping runs and is cleared by finish, which is called on any
 * cancellation and after the last stage. mAppContext holds the application context for the
 * duration of a run.
 */
package com.zalsano.nextel.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.FetchMMUserMatchesTask;
import com.zalsano.nextel.tasks.FetchMMUserRatingsTask;
import com.zalsano.nextel.tasks.GetInvitationsTask;
import com.zalsano.nextel.tasks.GetPublicEventsTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Map;

/**
 * Loads the connect user related data in sequential stages. Each stage starts the next one
 * when it completes; a cancelled stage ends the whole chain. Progress is reported via broadcasts.
 */
public class ConnectUserRelatedDataLoader {

    private static final String TAG = "ConnectUserDataLoader";

    private static ConnectUserRelatedDataLoader instance;

    private String currentUserId;

    private boolean netInvitationsAllowed;

    private boolean busy;

    private Context mAppContext;

    public static ConnectUserRelatedDataLoader getInstance() {
        if (instance == null) {
            synchronized (ConnectUserRelatedDataLoader.class) {
                if (instance == null) {
                    instance = new ConnectUserRelatedDataLoader();
                }
            }
        }
        return instance;
    }

    private ConnectUserRelatedDataLoader() {
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Returns false without touching any state if a run is already in progress.
     */
    public boolean startLoading(Context ctx) {
        if (busy) {
            Log.e(TAG, "Load controlled is busy");
            return false;
        }

        busy = true;
        // The application context is kept instead of the caller's context, because the tasks and
        // broadcasts keep using it after this method returns.
        mAppContext = ctx.getApplicationContext();
        ConfigModel config;
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ctx, SQLiteDataHelper.class);
        try {
            // Reads the configuration row with id 0. The helper is released in the finally block
            // even if the query throws.
            config = dbHelper.getConfigDAO().queryForId(0);
            netInvitationsAllowed = config.isNetworkingInvitationsEnabled();
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        Log.i(TAG, "loading started");

        goStage1();

        return busy;
    }

    private void goStage1() {
        if (!netInvitationsAllowed || "-1".equals(currentUserId)) {
            Log.d(TAG, "Skip stage 1");
            goStage2();
            return;
        }

        Log.d(TAG, "Stage 1 - GetInvitationsTask");

        GetInvitationsTask task = new GetInvitationsTask(mAppContext, currentUserId) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Listeners are told that invitations were refreshed before stage 2 starts; the
                // action name is built from the application context.
                ConnectUserRelatedDataLoader.this.mAppContext.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
                        ConnectUserRelatedDataLoader.this.mAppContext, "INVITATION_NOTIFICATION")));
                goStage2();
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                ConnectUserRelatedDataLoader.this.finish();
            }
        };
        task.execute();
    }

    private void goStage2() {
        Log.d(TAG, "Stage 2 - GetPublicEventsTask");

        GetPublicEventsTask getPublicEventsTask = new GetPublicEventsTask(mAppContext) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                goStage3();
            }

            @Override
            protected void onCancelled(Boolean success) {
                super.onCancelled(success);
                ConnectUserRelatedDataLoader.this.finish();
            }
        };
        getPublicEventsTask.execute();
    }

    private void goStage3() {
        Log.d(TAG, "Stage 3 - Fetch MMUsers with diffupdate");

        // Fetch MM Users for Networking component
        DiffUpdateTask updateTask = new DiffUpdateTask(mAppContext, null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS) {
            // DiffUpdateTask reports both outcomes through one callback, so the cancelled flag
            // chooses between continuing and ending the chain.
            @Override
            protected void onComplete(boolean isCancelled) {
                super.onComplete(isCancelled);
                if (!isCancelled) goStage4();
                else ConnectUserRelatedDataLoader.this.finish();
            }
        };
        updateTask.execute();
    }

    private void goStage4() {
        Log.d(TAG, "Stage 4 - FetchMMUserRatingsTask");

        FetchMMUserRatingsTask userRatingsTask = new FetchMMUserRatingsTask(mAppContext, 0, false) {
            @Override
            protected void onPostExecute(Map<String, Object> aVoid) {
                super.onPostExecute(aVoid);
                goStage5();
            }

            @Override
            protected void onCancelled(Map<String, Object> ret) {
                super.onCancelled(ret);
                ConnectUserRelatedDataLoader.this.finish();
            }
        };
        userRatingsTask.safeExecute();
    }

    private void goStage5() {
        Log.d(TAG, "Stage 5 - FetchMMUserMatchesTask");

        FetchMMUserMatchesTask userMatchesTask = new FetchMMUserMatchesTask(mAppContext, null) {
            @Override
            protected void onPostExecute(List<Integer> value) {
                // The last stage broadcasts the matched-users notification and then ends the run.
                ConnectUserRelatedDataLoader.this.mAppContext.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
                        ConnectUserRelatedDataLoader.this.mAppContext, "MATCHED_USERS_NOTIFICATION")));
                ConnectUserRelatedDataLoader.this.finish();
            }

            @Override
            protected void onCancelled() {
                ConnectUserRelatedDataLoader.this.finish();
            }
        };
        userMatchesTask.safeExecute();
    }

    /**
     * Clean up state variables
     */
    private void finish() {
        // Clearing busy lets the next startLoading call begin a new run.
        mAppContext = null;
        busy = false;
        Log.i(TAG, "loading finished!");
    }
}
