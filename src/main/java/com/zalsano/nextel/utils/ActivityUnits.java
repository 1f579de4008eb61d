/*
 * Turns module action types and contact data into Activity launches for calls, maps, web pages,
 * mail, PDFs and the app's own module screens. goToModuleByActionType stores the context, config
 * and title in static fields and runs an asynchronous external-login check, which is skipped for
 * types 52 and 53. Its callback then hands off to goToModule, whose switch picks a helper, and
 * those helpers read the static fields instead of taking them as arguments. A static isInProgress
 * flag rejects a new module request until the login check reports back. Most launches first send a
 * screen view to the app tracker.
 */
package com.zalsano.nextel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ContentListActivity;
import com.zalsano.nextel.activities.ContentPageActivity;
import com.zalsano.nextel.activities.FloorMapActivity;
import com.zalsano.nextel.activities.InfoActivity;
import com.zalsano.nextel.activities.MainActivity;
import com.zalsano.nextel.activities.MapActivity;
import com.zalsano.nextel.activities.SelectDevicePreviewActivity;
import com.zalsano.nextel.activities.SettingsActivity;
import com.zalsano.nextel.activities.SuggestAndSwipeActivity;
import com.zalsano.nextel.activities.WebViewActivity;
import com.zalsano.nextel.core.CoreApplication;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.core.UpdateNetworkingController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.CheckExtLoginForModulesTask;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.FetchFavoriteSchedulesTask;
import com.zalsano.nextel.widgets.CustomProgressDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ActivityUnits {

	/**
	 * Extra keys that goToMap writes the coordinates and title under; a screen reading them has to
	 * use the same strings.
	 */
	public static String LATITUDE="latitude";
	public static String LONGITUDE="longitude";
	public static String TITLE="title";

	/**
	 * Set by goToModuleByActionType and read by the module helpers below goToModule and by
	 * showParticipantsLogInDialog. Those must only run after a goToModuleByActionType call has
	 * stored them, and each later accepted call overwrites all three.
	 */
	private static Context context;
	private static String title;
	private static ConfigModel configModel;
	/**
	 * 	true -> user click on some button, waiting for login (login dialog can be shown)
	 */
	private static boolean isInProgress = false;

	/**
	 * Goes through the private startActivity, so a missing handler shows a toast instead of
	 * crashing.
	 */
	public static void goToMap(Context con,Double lat,Double lon,String tit) {
		startActivity(
				con,
				new Intent(con,MapActivity.class)
				.putExtra(LATITUDE, lat)
				.putExtra(LONGITUDE, lon)
				.putExtra(TITLE, tit)
				);
	}

	public static void makeCall(Context con,String number) {
		// A null or blank number only shows a toast. Otherwise the trimmed number becomes a tel:
		// URI for the CALL action; only ActivityNotFoundException is caught here, and other
		// exceptions from startActivity reach the caller.
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(con, con.getString(R.string.error_empty_phone), Toast.LENGTH_SHORT).show();
		} else {
			try {
				con.startActivity(new Intent("android.intent.action.CALL").setData(Uri.parse(String.format("tel:%s", number.trim()))));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(con, con.getString(R.string.error_telephone_service_not_found), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	public static void goToMapRoute(Context con,float lat,float lon) {
		Intent intent =new Intent(Intent.ACTION_VIEW);
		// Locale.US keeps the decimal point, so 52.5 is written 52.500000 rather than 52,500000
		// under a comma-decimal locale; %f always gives six decimals.
		intent.setData(Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?f=d&daddr=%f,%f", lat, lon)));
		// Prefers the Google Maps app. If nothing resolves with that package, the package is
		// cleared so any handler of the URL can open it. No catch here, so an
		// ActivityNotFoundException from the final start reaches the caller.
		intent.setPackage("com.google.android.apps.maps");
		if (intent.resolveActivity(con.getPackageManager()) == null) {
			intent.setPackage(null);
		}
		con.startActivity(intent);
	}

	/**
	 * 
	 * @param name - put null if you dont want to display file name 
	 */
	public static void openPdfFile(Context con,File pdfFile,String name ){
		// The absolute path is passed as the data Uri and the viewer options go in as extras; a
		// null name is stored as a null title extra.
		Intent intent = new Intent(con,PdfViewerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(pdfFile.getAbsolutePath());
		intent.setData(uri);
		// Indicate if it is required to highlight visited links
		intent.putExtra("linkHighLight", true);
		intent.putExtra("idleEnabled", false);
		intent.putExtra("horizontalScrolling", true);
		intent.putExtra("title", name);
		con.startActivity(intent);
	}

	public static void goToWebSite(Context con,String webSite) {
		if (!webSite.startsWith("http://") && !webSite.startsWith("https://")) {
			webSite = "http://" + webSite;
		}

		startActivity(con, new Intent(Intent.ACTION_VIEW, Uri.parse(webSite)));
	}

	public static void writeEmail(Context con,String email) {
		// The address is URI-encoded and the subject and body are sent empty. SENDTO with a
		// mailto: URI limits the handlers to mail apps.
		startActivity(con,
				new Intent(Intent.ACTION_SENDTO)
						.setData(Uri.parse(String.format("mailto:%s?subject=%s &body=%s",
								Uri.encode(email),
								Uri.encode(""),
								Uri.encode("")))));
	}

	/**
	 * Shared launcher for goToMap, goToWebSite and writeEmail: a missing handler shows a long
	 * error toast and is logged rather than crashing.
	 */
	private static void startActivity(Context con , Intent intent) {
		try {
			con.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(con, con.getString(R.string.error_activity_not_found), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	public static String buildCustomIntentAction(Context con,String action) {
		// Prefixes the app's package name, e.g. package com.zalsano.nextel and action REFRESH give
		// com.zalsano.nextel.REFRESH.
		return String.format("%s.%s", con.getPackageName(), action);
	}

	/**
	 * 
	 * @param actionType  ConfigModel.CONTENT_ACTION_TYPE_ ...
	 * @return false if another module navigation is still in progress
	 */
	public static boolean goToModuleByActionType(int actionType, final Context context, ConfigModel configModel, String title) {
		// Delegates with no extra bundle; the same in-progress rule applies.
		return goToModuleByActionType(actionType, context, configModel, title, null);
	}

	/**
	 *
	 * @param actionType  ConfigModel.CONTENT_ACTION_TYPE_ ...
	 * @param goToModuleExtras this args will be added to goToModule for users who should have access
	 * @return false if another module navigation is still in progress
	 */
	public static boolean goToModuleByActionType(int actionType, final Context context, ConfigModel configModel, String title, final Bundle goToModuleExtras) {
		// While a login check is pending, this returns false without storing anything, so a second
		// tap cannot start a second check.
		if (isInProgress) {
			return false;
		}
		// These statics outlive the call and are read later by the async callback and the helpers,
		// so they hold whichever request was last accepted.
		ActivityUnits.context = context;
		ActivityUnits.configModel = configModel;
		// Only the stored title is defaulted to empty. The raw title, possibly null, is still
		// passed on as the analytics name for types 52 and 53.
		ActivityUnits.title = title != null ? title : "";

		// home and notifications need no login check
		if (actionType == 52 || actionType == 53) {
			// -1 means no known logged-in user.
			goToModule(-1, actionType, title, goToModuleExtras);
			return true;
		}

		// Set only on the async path. Each outcome callback of the task below has to clear it
		// again, otherwise every later call returns false.
		isInProgress = true;

		new CheckExtLoginForModulesTask(context, configModel) {
			@Override
			protected void onGoToModule(int usersIndexToGoLater, int actionType, String title) {
				ActivityUnits.isInProgress = false;
				ActivityUnits.goToModule(usersIndexToGoLater, actionType, title, goToModuleExtras);
			}

			@Override
			protected void onLoginDialogShown() {
				ActivityUnits.isInProgress = false;
			}

			@Override
			protected void onUserCancelLogin() {
				ActivityUnits.isInProgress = false;
			}

			@Override
			protected void onCheckError() {
				ActivityUnits.isInProgress = false;
			}
		}.safeExecute(actionType);

		// True means the request was accepted, not that a screen opened; the outcome arrives
		// through the callbacks above.
		return true;
	}

	/**
	 * @param loggedInUser - if you are not sure, send -1
	 * @param actionType
	 * @param analyticsScreenName
	 */
	private static void goToModule(int loggedInUser,int actionType,String analyticsScreenName, Bundle addExtras) {
		// Dispatches on the action type; unlisted types fall to default and open the activity
		// named in LooknFeelModel.TABLE. Only type 12 uses addExtras, and only type 55 uses
		// loggedInUser.
		switch (actionType) {
			case 1:
				// For type 1, if an external login URL is configured and the externallyLoggedIn2
				// preference exists, favorite schedules are fetched first and the module opens
				// when the fetch ends. Otherwise it opens at once. The config row with id 0 is
				// read fresh from the database rather than taken from the stored field.
				final SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try {
					ConfigModel configModel = helper.getConfigDAO().queryForId(0);
					SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
					if (!TextUtils.isEmpty(configModel.getExternalLoginUrl()) && settings.contains("externallyLoggedIn2")) {
						final CustomProgressDialog progress = new CustomProgressDialog(context);
						new FetchFavoriteSchedulesTask(context, false) {
							@Override
							protected void onPostExecute(Boolean res) {
								// The module starts whatever the fetch result was.
								super.onPostExecute(res);
								progress.dismiss();
								startActivityByActionType(actionType, null, analyticsScreenName);
							}

						}.execute();
					} else {
						startActivityByActionType(actionType, null, analyticsScreenName);
					}
				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}

				break;
			case 7:
				showInfoModule(analyticsScreenName);
				break;
			case 19:
				showContentPageByActionType(actionType, analyticsScreenName);
				break;
			case 20:
				showContentPageByActionType(actionType, analyticsScreenName);
				break;
			case 21:
				showContentPageByActionType(actionType, analyticsScreenName);
				break;
			case 22:
				// Types 22, 23 and 24 open the first, second and third web container URLs of the
				// stored config.
				goToWebSiteByUrl(configModel.getWebContainer1(), analyticsScreenName);
				break;
			case 23:
				goToWebSiteByUrl(configModel.getWebContainer2(), analyticsScreenName);
				break;
			case 24:
				goToWebSiteByUrl(configModel.getWebContainer3(), analyticsScreenName);
				break;
			case 25:
				sendGoogleAnalytics(context, analyticsScreenName);
				makeCall(context, configModel.getCallNumber());
				break;
			case 51:
				// No break: type 51 shows the toast and then goes home like 52.
				Toast.makeText(context, "Nowhere to go(", Toast.LENGTH_SHORT).show();
				// falls through to home
			case 52:
				returnHome(analyticsScreenName);
				break;
			case 28:
				goToContentListByActionType(actionType, analyticsScreenName);
				break;
			case 33:
				goToContentListByActionType(actionType, analyticsScreenName);
				break;
			case 34:
				goToContentListByActionType(actionType, analyticsScreenName);
				break;
			case 37:
				goToContentListByActionType(actionType, analyticsScreenName);
				break;
			case 38:
				goToContentListByActionType(actionType, analyticsScreenName);
				break;
			case 14:
				// invalid=false so the first dialog shows without an error message.
				showParticipantsLogInDialog(actionType, false, configModel.getParticipantsCode(), analyticsScreenName);
				break;
			case 12:
				// While a networking update runs, the request is dropped rather than queued.
				// Otherwise the module intent for TABLE entry 12 is built here and passed to
				// startProcess.
				if (!UpdateNetworkingController.getInstance().isInProgress()) {
					Intent intent = new Intent();
					String packageName = context.getPackageName();
					String fullActivityName = String.format("%s.activities.%s",
							packageName, LooknFeelModel.TABLE.get(12)[1]);
					intent.setComponent(new ComponentName(packageName, fullActivityName));
					intent.putExtra("title", title);
					intent.putExtra("analytics_title", analyticsScreenName);
					if (addExtras != null) {
						intent.putExtras(addExtras);
					}

					UpdateNetworkingController.getInstance().startProcess(context, false, false, intent, true);

				} // else wait.
				break;
			case 55:
				goToSuggestAndSwipe(loggedInUser, analyticsScreenName);
				break;
			case 54:
				goToMapRoute(context, configModel.getRouteDestLatitude(), configModel.getRouteDestLongitude());
				break;
			case 47:
				checkUserGroup(actionType, analyticsScreenName);
				break;
			case 48:
				checkUserGroup(actionType, analyticsScreenName);
				break;
			case 53:
				// Type 53 opens its TABLE entry like a plain start, but with open_notifications
				// set to true.
				Bundle addArgs = new Bundle();
				addArgs.putBoolean("open_notifications", true);
				startActivityByActionType(53, addArgs, analyticsScreenName);
				break;
            default:
				startActivityByActionType(actionType, null, analyticsScreenName);
				break;
		}
	}

	/**
	 * With a user group chosen, the module opens if the favorites-devices count is non-zero.
	 * Otherwise the device picker opens with targetActionType and
	 * goToModuleAfterAddingToFavorites. Without a group, SettingsActivity opens in group-selection
	 * mode and gets the next activity's name and extras, picked by the same favorites check.
	 * Exceptions are printed and swallowed.
	 */
	private static void checkUserGroup(int actionType, String screenName) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			if (SettingsController.getInstance().isUserGroupSelected()) {
				if (helper.getPreparedQueries().getFavoritesDevices() != 0) {
					startActivityByActionType(actionType, null, screenName);
				} else {
					context.startActivity(new Intent(context, SelectDevicePreviewActivity.class)
						.putExtra("targetActionType", actionType)
						.putExtra("goToModuleAfterAddingToFavorites", true)
						.putExtra("title", title));
				}
			} else {
				Bundle extras = new Bundle();
				extras.putString("title", title);
				Intent intent = new Intent(context, SettingsActivity.class);
				intent.putExtra("start_user_group_selection", true);
				if (helper.getPreparedQueries().getFavoritesDevices() != 0) {
					intent.putExtra("activity_to_launch", LooknFeelModel.TABLE.get(actionType)[1]);
				} else {
					intent.putExtra("activity_to_launch", "SelectDevicePreviewActivity");
					extras.putInt("targetActionType", actionType);
					extras.putBoolean("goToModuleAfterAddingToFavorites", true);
				}
				intent.putExtra("extras_for_activity_to_launch", extras);
				intent.putExtra("analytics_screen_name", screenName);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * The login check's user index is passed on as current_user_id; the title extra is added only
	 * when it is non-empty.
	 */
	private static void goToSuggestAndSwipe(int currentUserId, String screenName) {
		try {
			sendGoogleAnalytics(context, screenName);
			Intent intent = new Intent(context,SuggestAndSwipeActivity.class);
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			intent.putExtra("current_user_id", currentUserId);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Analytics is sent before the start, so a failed start is still counted. The class is
	 * "<package>.activities." plus index 1 of the TABLE entry, e.g. "MainActivity" gives
	 * "com.zalsano.nextel.activities.MainActivity".
	 */
	private static void startActivityByActionType(int actionType, @Nullable Bundle data, String screenName) {
		// Any exception while building or starting the intent, including a failed TABLE lookup, is
		// printed and swallowed, so the caller gets no signal.
		try {
			sendGoogleAnalytics(context, screenName);
			String packageName = context.getPackageName();
			Intent intent = new Intent();
			String fullActivityName = String.format("%s.activities.%s",
					packageName, LooknFeelModel.TABLE.get(actionType)[1]);
			intent.setComponent(new ComponentName(packageName, fullActivityName));
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			// The caller's extras are added after the title, so a title key in data replaces the
			// stored one.
			if (data != null) {
				intent.putExtras(data);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void returnHome(String screenName) {
		sendGoogleAnalytics(context, screenName);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and finishes the
		// activities above it, rather than stacking a new one.
		context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	private static void showInfoModule(String screenName) {
		sendGoogleAnalytics(context, screenName);
		context.startActivity(new Intent(context, InfoActivity.class));
	}
	
	/**
	 * Queries content pages whose actionType column equals the type on a background thread, then
	 * opens the first match on the UI thread. A query error yields an empty list, so the user sees
	 * the nothing-to-show toast instead of a crash. The analytics name travels as the second task
	 * parameter: safeExecute(19, name) sets mTitle to name, while the title extra is still the
	 * stored static title.
	 */
	private static void showContentPageByActionType(final int actionType,final String analyticsScreenName) {
		new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {

			private String mTitle;

			@Override
			protected List<ContentPageModel> doInBackground(Object... params) {
				SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try {
					if (params.length>=2 &&params[1] !=null && params[1] instanceof String ) {
						mTitle = (String)params[1];
					}
					return helper.getContentPagesDAO().queryBuilder()
							.where().eq("actionType", params[0])
							.query();
				} catch (Exception e) {
					return new ArrayList<ContentPageModel>();
				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}

			@Override
			protected void onPostExecute(@NonNull List<ContentPageModel> contentPages) {
				if (contentPages.size() > 0) {
						sendGoogleAnalytics(context, mTitle);
						Intent i = new Intent(context, ContentPageActivity.class);
						// Only the first matching page is shown, even if several share the type.
						i.putExtra("id", contentPages.get(0).getId());
						i.putExtra("title", title);
						context.startActivity(i);
				} else {
					Toast.makeText(context, R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
				}
			}
		}.safeExecute(actionType, analyticsScreenName);
	}
	/**
	 * Analytics is sent even for an empty URL. A {0} placeholder is replaced by the self user id
	 * unless that id is -1, e.g. page?u={0} with id 42 becomes page?u=42; with -1 the placeholder
	 * stays.
	 */
	private static void goToWebSiteByUrl(String url,String screenName) {
		sendGoogleAnalytics(context, screenName);
		if (!TextUtils.isEmpty(url)) {
			try {
				// Any failure, from the database or from the start, is printed and nothing opens.
				SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try {
					String userId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());
					if (!"-1".equals(userId)) {
						url = url.replace("{0}", userId);
					}

				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
				context.startActivity(
						new Intent(context, WebViewActivity.class)
								.putExtra("url", url)
								.putExtra("title", title)
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void goToContentListByActionType(int actionType, final String analyticsScreenName) {
		sendGoogleAnalytics(context, analyticsScreenName);
		context.startActivity(
					new Intent(context, ContentListActivity.class)
					.putExtra("action_type", actionType)
					.putExtra("title", title)
				);
	}
	
	/**
	 * Shows a password dialog only when the participantsLoggedIn2 preference is absent and a
	 * participants code is set; otherwise it goes straight on. Texts follow Global.currentLanguage
	 * for en, nl and fr and stay empty for other languages. A wrong entry reopens the dialog with
	 * invalid=true to show the error, and a match stores the preference. Cancel only closes. Needs
	 * the static context and configModel from a prior goToModuleByActionType.
	 */
	public static void showParticipantsLogInDialog(final int actionType, boolean invalid, final String participantsCode, final String analyticsScreenName) {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if (!settings.contains("participantsLoggedIn2") &&
				!TextUtils.isEmpty(participantsCode)) {
			String loginMessage = "";
			if (Global.currentLanguage.equals("en")) {
				loginMessage = configModel.getLoginMessageEN();
			} else if (Global.currentLanguage.equals("nl")) {
				loginMessage = configModel.getLoginMessageNL();
			} else if (Global.currentLanguage.equals("fr")) {
				loginMessage = configModel.getLoginMessageFR();
			}

			final EditText input = new EditText(context);
			if (invalid) {
				String errorText = "";
				if (Global.currentLanguage.equals("en")) {
					errorText = configModel.getLoginErrorEN();
				} else if (Global.currentLanguage.equals("nl")) {
					errorText = configModel.getLoginErrorNL();
				} else if (Global.currentLanguage.equals("fr")) {
					errorText = configModel.getLoginErrorFR();
				}
				input.setError(errorText);
			}
			// Masks the typed code as a password.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(context)
				.setTitle(R.string.login_dialog_title)
				.setMessage(loginMessage)
				.setNegativeButton(R.string.login_dialog_cancel, null)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String text = input.getText().toString();
						if (!text.equals(participantsCode)) {
							showParticipantsLogInDialog(actionType, true, participantsCode, analyticsScreenName);
						} else {
							// commit writes synchronously, so the flag is stored before the module
							// starts and later calls skip the dialog.
							context
									.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
									.edit()
									.putBoolean("participantsLoggedIn2", true)
									.commit();
							startParticipantsActivity(actionType, analyticsScreenName);
						}
					}
				}).show();
		} else {
			startParticipantsActivity(actionType, analyticsScreenName);
		}
	}

	/**
	 * With an external login URL, participants data is updated first under a non-cancelable
	 * progress dialog, and the module opens after the update whatever its result. Without one, the
	 * module opens at once.
	 */
	private static void startParticipantsActivity(final int actionType, final String analyticsScreenName) {
		if (!TextUtils.isEmpty(configModel.getExternalLoginUrl())) {
			final CustomProgressDialog progress = new CustomProgressDialog(context);
			progress.setCancelable(false);
			new DiffUpdateTask(context, null, null, DiffUpdateTask.UPDATE_PARTICIPANTS) {
				protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
					super.onPostExecute(result);
					progress.dismiss();
					startActivityByActionType(actionType, null, analyticsScreenName);
				}

			}.execute();
		} else {
			startActivityByActionType(actionType, null, analyticsScreenName);
		}
	}

	/**
	 * A null or empty title sends nothing. An Activity is mapped to its Application because the
	 * tracker comes from CoreApplication; any other context type, or a null tracker, also sends
	 * nothing.
	 */
	public static void sendGoogleAnalytics(Context context, String title) {
		if (!TextUtils.isEmpty(title)) {
			Context ctx = context instanceof Activity ? ((Activity) context).getApplication() : context;
			Tracker t = null;
			if (ctx instanceof CoreApplication) t = ((CoreApplication) ctx).getTracker(CoreApplication.TrackerName.APP_TRACKER);
			if (t != null) {
				t.setScreenName(title);
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		}
	}

	/**
	 * Opens the floor map only when the floor is localized for this location in the current
	 * language, and otherwise does nothing. The location id is sent as a one-element booths list,
	 * and the helper is released even if the query throws.
	 */
	public static void openFloorMapActivity(Context con, int locId) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(con, SQLiteDataHelper.class);
		try {
			if(helper.getPreparedQueries().isFloorLocalizedByLocationId(locId, Global.currentLanguage)) {
				ArrayList<Integer> boothes = new ArrayList<>();
				boothes.add(locId);
				con.startActivity(new Intent(con, FloorMapActivity.class)
						.putExtra("booths", boothes)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

	}
}
