/*
 * Start-up screen that prepares local data, optionally asks for a login, then opens MainActivity.
 * When Global.isDBInitialization is set, it deletes the local database and cached images and
 * chains DiffUpdateTask, GetDecorTask and GetPublicEventsTask, each started from the previous
 * one's onPostExecute. Otherwise, after the Play Services check and optional GCM registration, a
 * runnable delayed 1 s copies the database and images to the file system, sends statistics once
 * per version and runs the external or local login dialog before GetDecorTask. Both paths may
 * start beacon observation and end in goToMain, which starts two services and finishes the splash.
 */
package com.zalsano.nextel.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.fragments.LocalLoginDialogFragment;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelImage;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.notifications.FavoritesSendService;
import com.zalsano.nextel.service.UploadSuggestAndSwipeService;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.GetDecorTask;
import com.zalsano.nextel.tasks.GetPublicEventsTask;
import com.zalsano.nextel.tasks.StatisticTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.callavio.ibeacon.core.BeaconObservingService;
import com.callavio.ibeacon.core.BeaconUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    private final int REQUEST_PLAY_SERVICES = 9000;
    private GoogleCloudMessaging mGcm;
    /**
     * One shared handler, so onDestroy can remove the pending splash runnable whichever branch
     * posted it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set status bar colour
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.splash_activity);

        ImageUtils.init(this);
        AsyncImageLoader.init(this);

        DiffUpdateTask.isShouldRunMainActivity = false;
        sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")));

        // With Play Services, GCM registration runs first when no id is stored. Otherwise startup
        // continues after 1 s. When checkPlayServices fails it has already shown a dialog or
        // called finish; the delayed start is still posted, and onDestroy takes it back.
        if (Global.isDBInitialization) {
            // This path skips the Play Services check, GCM registration and the login dialogs
            // entirely.
            initDBAndRun();
        } else if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(this);
            // The empty default means a missing id triggers registration instead of the plain
            // delay.
            String regId = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("GCM regId2", "");
            if (!regId.isEmpty()) {
                handler.postDelayed(splashDelayedRunnable, 1000);
            } else new GcmRegistrationTask().execute();
        } else {
            handler.postDelayed(splashDelayedRunnable, 1000);
        }
    }

    private void initDBAndRun() {
        // The old database and images are removed before the update task starts, so the rebuild
        // starts from an empty state.
        FilesUtils.removeDBFromFS(this);
        // cleaning images in the filesystem
        FilesUtils.recursivelyRemoveFile(new File(ImageUtils.getImageFolder()));
        new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null) {
            @Override
            protected void onPostExecute(DiffUpdateTask.UpdateResult diffUpdateResult) {
                super.onPostExecute(diffUpdateResult);

                new GetDecorTask(SplashActivity.this, true) {
                    @Override
                    protected void onPostExecute(final Map<String, Object> data) {
                        super.onPostExecute(data);

                        new GetPublicEventsTask(SplashActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);

                                // Beacon observation starts only when the decor data reports at
                                // least one beacon; goToMain runs either way.
                                if ((int) data.get("n_beacons") > 0)
                                    hitBeaconServiceIfAllowed();

                                goToMain();
                            }
                        }.execute();

                    }
                }.execute();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // A splash that closes within its delay starts nothing.
        handler.removeCallbacks(splashDelayedRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a dialog tagged LOGIN_DIALOG is attached, so the splash cannot be
        // closed from behind the login dialog.
        if (getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG") == null)
            super.onBackPressed();
    }

    private Runnable splashDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            copyDataAndRun();
        }
    };

    private void copyDataAndRun() {

        // Images are copied only when the database copy reports success; statistics and login
        // follow in both cases.
        if (FilesUtils.copyDBToFS(this)) {
            // try ({db helper}) fetch image
            SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            try {
                RuntimeExceptionDao<LooknFeelImage, Integer> iconsDao = helper.getRuntimeExceptionDao(LooknFeelImage.class);
                List<LooknFeelImage> iconsList = iconsDao.queryForAll();
                // Every LooknFeelImage row is copied at the screen density from
                // LFUtils.getScreenDpi.
                FilesUtils.copyImagesToFS(this, iconsList, LFUtils.getScreenDpi(this));
            } catch (Exception ex) {
                // A failed image copy is logged and skipped, so startup continues to statistics
                // and login.
                ex.printStackTrace();
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }
        }
        sendStatistics();
        showExternalLoginDialog();
    }

    private void showExternalLoginDialog() {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            // Reads the first config row; an empty config table makes get(0) throw
            // IndexOutOfBoundsException.
            ConfigModel currentConfig = helper.getConfigDAO().queryForAll().get(0);
            // An external login URL takes precedence; only without one is the local password
            // checked.
            if (!TextUtils.isEmpty(currentConfig.getExternalLoginUrl())) {
                final SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // The flag is stored only on success, so after a cancel the app still runs but the
                // dialog returns on the next start.
                if (!preferences.contains("externallyLoggedIn2")) {
                    ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance(true);
                    fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess(int userId) {
                            preferences.edit().putBoolean("externallyLoggedIn2", true).commit();
                            runApp();
                        }

                        @Override
                        public void onCancel() {
                            runApp();
                        }
                    });
                    fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else
                    runApp();
            } else showLocalLoginDialog(false);
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    private void showLocalLoginDialog(boolean withError) {
        // try ({db helper}) fetch password
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            ConfigModel currentConfig = helper.getConfigDAO().queryForAll().get(0);
            // With no app password configured, the app runs without a dialog.
            if (!TextUtils.isEmpty(currentConfig.getAppPassword())) {
                final SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                if (!preferences.contains("loggedIn2")) {
                    LocalLoginDialogFragment fragment = LocalLoginDialogFragment.newInstance(withError);
                    fragment.setListener(new LocalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess() {
                            preferences.edit().putBoolean("loggedIn2", true).commit();
                            runApp();
                        }

                        @Override
                        public void onFailure() {
                            // A wrong password shows the dialog again with its error state; this
                            // re-reads the config and repeats until success or cancel.
                            showLocalLoginDialog(true);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the local login closes the splash without entering the
                            // app.
                            finish();
                        }
                    });
                    fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else runApp();
            } else runApp();
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    private void runApp() {
        new GetDecorTask(this, false) {
            @Override
            protected void onPostExecute(Map<String, Object> data) {

                // Same beacon rule as the database-initialization path: the service starts only
                // when n_beacons is above zero.
                if ((int) data.get("n_beacons") > 0) hitBeaconServiceIfAllowed();
                goToMain();
            }
        }.execute();
    }

    private void hitBeaconServiceIfAllowed() {
        if (BeaconUtils.isBleFeatureAvailable(this)) {

            // The 1.5 s delay outlives this activity, which goToMain finishes at once, so the
            // service starts after the splash is gone.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent beaconObservingServiceIntent = new Intent(SplashActivity.this, BeaconObservingService.class);
                    startService(beaconObservingServiceIntent);
                }
            }, 1500);
        }
    }

    private void goToMain() {
        // Both services start before MainActivity opens; the upload service is told that it was
        // triggered by application start.
        startService(new Intent(this, FavoritesSendService.class));
        startService(new Intent(this, UploadSuggestAndSwipeService.class).putExtra("start_source", "application_start"));

        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable error shows the Play Services dialog; any other error finishes the
        // activity. Both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_PLAY_SERVICES).show();
            } else finish();
            return false;
        }
        return true;
    }

    private class GcmRegistrationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The result is returned but onPostExecute ignores it, so startup continues after 1 s
            // whether registration succeeded or not.
            boolean result = true;
            try {
                if (mGcm == null) mGcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                // register
                String regId = mGcm.register("YOUR_GCM_SENDER_ID");
                // if success then store GCM registration ID to the shared prefs
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("GCM regId2", regId).commit();

            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // then run app
            handler.postDelayed(splashDelayedRunnable, 1000);
        }
    }

    private void sendStatistics() {
        // Statistics are sent at most once per versionName. The key is stored only after a
        // successful task, so no network or a failed send retries on the next start. For example,
        // versionName 2.1 gives the key statistic_send22.1.
        if (!Global.isDBInitialization) {
            try {
                // make different keys for every release
                final String versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                final String key = "statistic_send2" + versionInfo;
                final SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                if (Network.isNetworkAvailable(this) && !preferences.contains(key)) {
                    new StatisticTask(this) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            if (aBoolean) {
                                // set value for the current version
                                preferences.edit().putBoolean(key, true).commit();
                            }
                        }
                    }.execute();
                }
            } catch (Exception e) {
                // A failure such as a missing package info is logged, and startup still goes on to
                // the login dialogs.
                e.printStackTrace();
            }
        }
    }

}
