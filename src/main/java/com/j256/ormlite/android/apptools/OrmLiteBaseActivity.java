package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat variant of ORMLite's base activity: the same helper handling, on top of
 * AppCompatActivity so that subclasses get the support action bar and fragment manager. The helper
 * is taken in onCreate and released in onDestroy; getHelper() is valid between the two.
 */
public abstract class OrmLiteBaseActivity<H extends OrmLiteSqliteOpenHelper> extends AppCompatActivity {

	private volatile H helper;
	private volatile boolean created = false;
	private volatile boolean destroyed = false;

	/**
	 * Returns the helper taken in onCreate. Calling it before onCreate or after onDestroy throws.
	 */
	public H getHelper() {
		if (helper == null) {
			if (!created) {
				throw new IllegalStateException("getHelper() was called before onCreate(), so there is no helper yet");
			} else if (destroyed) {
				throw new IllegalStateException("getHelper() was called after onDestroy(), so the helper is already released");
			} else {
				throw new IllegalStateException("The helper is null");
			}
		}
		return helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (helper == null) {
			helper = getHelperInternal(this);
			created = true;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseHelper(helper);
		destroyed = true;
	}

	/**
	 * Takes a reference on the helper from OpenHelperManager. Subclasses may override it to name
	 * the helper class; every call must be paired with one release.
	 */
	@SuppressWarnings("unchecked")
	protected H getHelperInternal(Context context) {
		return (H) OpenHelperManager.getHelper(context);
	}

	/**
	 * Gives back the reference taken in onCreate.
	 */
	protected void releaseHelper(H helper) {
		OpenHelperManager.releaseHelper();
		this.helper = null;
	}
}
