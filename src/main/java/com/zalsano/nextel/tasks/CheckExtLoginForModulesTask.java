/*
 * Decides, for a module type, whether the user may open it or must log in first, and then acts on
 * the answer. doInBackground reads the module title and login state from the database and shared
 * preferences, and stores the type, title and user id in fields. onPostExecute then shows the
 * external or local login dialog, or calls the subclass hooks. The lifecycle methods are final, so
 * subclasses only implement the four abstract hooks. A successful dialog login saves a flag in
 * preferences, so later checks skip the dialog.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.fragments.LocalLoginDialogFragment;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class CheckExtLoginForModulesTask extends AsyncTaskCompat<Integer, Void, GoToModuleCheckResult> {

	private Context mContext;
    private ConfigModel configModel;
	/**
	 * mLoggedInUser is -1 for public modules, local logins and unparsable ids.
	 */
	private int mActType, mLoggedInUser;
	private String mTitle;

	public CheckExtLoginForModulesTask(Context context, ConfigModel configModel) {
		mContext = context;
        this.configModel = configModel;
	}
	
	@Override
	protected final void onPreExecute() {
		//Do nothing
	}
	
	@Override
	protected final void onProgressUpdate(Void... values) {
		//Do nothing
	}

	@Override
	protected final GoToModuleCheckResult doInBackground(Integer... params) {
		GoToModuleCheckResult result;
		// execute must be given at least one Integer; params[0] is read outside the try, so a
		// missing argument is not turned into ERROR.
		mActType = params[0];

		// Released in finally, whatever the outcome.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
		try {
			mTitle = LFUtils.getTitle(mActType, dbHelper);
			// Type 1 is always treated as public.
			if (LFUtils.isModulePublic(mActType, dbHelper) || mActType == 1) {
				mLoggedInUser = -1;
				result = GoToModuleCheckResult.PUBLIC;
			} else {
                SharedPreferences sPref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                // A configured external login URL takes precedence; the app password is then never
                // checked.
                if (!TextUtils.isEmpty(configModel.getExternalLoginUrl())) {
                    // Only the key's presence is checked, not its value; showExternalLoginDialog
                    // writes it.
                    if (!sPref.contains("externallyLoggedIn2")) {
                        result = GoToModuleCheckResult.NEED_EXTERNAL_LOGIN;
                    } else {
                        try {
                            // A non-numeric id gives -1 but still counts as LOGGED_IN.
                            mLoggedInUser = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
                        } catch (NumberFormatException e) {
                            mLoggedInUser = -1;
                        }
                        result = GoToModuleCheckResult.LOGGED_IN;
                    }
                } else if (!TextUtils.isEmpty(configModel.getAppPassword()) &&
                        !sPref.contains("loggedIn2")) {
                    result = GoToModuleCheckResult.NEED_LOCAL_LOGIN;
                } else {
                    try {
                        mLoggedInUser = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
                    } catch (NumberFormatException e) {
                        mLoggedInUser = -1;
                    }
                    result = GoToModuleCheckResult.LOGGED_IN;
                }
			}
		} catch (Exception e) {
			// Any exception gives ERROR, which leads to onCheckError.
			result = GoToModuleCheckResult.ERROR;
		}finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return result;
	}
	
	@Override
	protected final void onPostExecute(GoToModuleCheckResult mode) {
        // PUBLIC and LOGGED_IN both go straight to onGoToModule, using the values stored in the
        // background step.
        switch (mode) {
            case NEED_EXTERNAL_LOGIN:
                showExternalLoginDialog();
                break;
            case NEED_LOCAL_LOGIN:
                showLocalLoginDialog(false);
                break;
            case PUBLIC:
            case LOGGED_IN:
                onGoToModule(mLoggedInUser, mActType, mTitle);
                break;
            case ERROR:
                onCheckError();
                break;
            default:
                break;
        }
	}

    @Override
    protected final void onCancelled(GoToModuleCheckResult goToModuleCheckResult) {
        onUserCancelLogin();
    }

    @Override
    protected final void onCancelled() {
        onUserCancelLogin();
    }

    private void showExternalLoginDialog() {
        ExternalLoginDialogFragment dialogFrag = ExternalLoginDialogFragment
                .newInstance(false);
        dialogFrag.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess(int userId) {
                // Persisting the flag makes later checks return LOGGED_IN; this path passes the
                // dialog's userId, not mLoggedInUser.
                mContext.getSharedPreferences(mContext.getPackageName(), Context
                        .MODE_PRIVATE).edit().putBoolean("externallyLoggedIn2", true)
                        .commit();
                onGoToModule(userId, mActType, mTitle);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        // mContext must be a BaseActivity, or this cast throws.
        dialogFrag.show(((BaseActivity) mContext).getSupportFragmentManager(),
                "LOGIN_DIALOG");

        // Called right after show(), before the user has answered the dialog.
        onLoginDialogShown();
    }

    private void showLocalLoginDialog(boolean showError) {
        LocalLoginDialogFragment dialogFrag = LocalLoginDialogFragment
                .newInstance(showError);
        dialogFrag.setListener(new LocalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess() {
                mContext.getSharedPreferences(mContext.getPackageName(), Context
                        .MODE_PRIVATE).edit().putBoolean("loggedIn2", true)
                        .commit();
                // A local login has no user id, so -1 is passed.
                onGoToModule(-1, mActType, mTitle);
            }

            @Override
            public void onFailure() {
                // Each failed attempt opens a fresh dialog with the error shown, which calls
                // onLoginDialogShown again.
                showLocalLoginDialog(true);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        dialogFrag.show(((BaseActivity) mContext).getSupportFragmentManager(),
                "LOGIN_DIALOG");

        onLoginDialogShown();
    }

	protected abstract void onGoToModule(int loggedInUser, int type, String title);
    protected abstract void onUserCancelLogin();
    protected abstract void onLoginDialogShown();
    protected abstract void onCheckError();

}
