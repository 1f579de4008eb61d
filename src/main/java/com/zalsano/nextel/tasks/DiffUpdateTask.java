package com.zalsano.nextel.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.MainActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.IndoorsController;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.callavio.ibeacon.core.BeaconObservingService;
import com.callavio.ibeacon.core.BeaconUtils;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Background task that pulls configuration and content updates and stores them locally. Mode
 * selects a full diff update, or a download of one private or public event. A selection string can
 * limit the diff to one section.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    public static String className;

    public static final String SECTION = "?section=%s";
    public static final String EXCLUDE = "?exclude=%s";
    public static final String NETWORKING_USERS = "networkingUsers";
    public static final String PARTICIPANTS = "participants";
    public static final String NOTIFICATIONS = "notifications";

    /**
     * For example, "?exclude=networkingUsers" here, and "?exclude=networkingUsers,participants" on
     * the next line. These do not count as single-module selections, so they run the full
     * DIFF_UPDATE path with the string appended.
     */
    public static final String UPDATE_WITHOUT_NETWORKING_USERS = String.format(DiffUpdateTask.EXCLUDE, NETWORKING_USERS);
    public static final String UPDATE_WITHOUT_NETWORKING_USERS_AND_PARTICIPANTS = String.format(DiffUpdateTask.EXCLUDE, NETWORKING_USERS + "," + PARTICIPANTS);
    /**
     * For example, "?section=participants". Only these three section strings turn on
     * updateSingleModule.
     */
    public static final String UPDATE_PARTICIPANTS = String.format(DiffUpdateTask.SECTION, PARTICIPANTS);
    public static final String UPDATE_NETWORKING_USERS = String.format(DiffUpdateTask.SECTION, NETWORKING_USERS);
    public static final String UPDATE_NOTIFICATIONS = String.format(DiffUpdateTask.SECTION, NOTIFICATIONS);

    /**
     * Static state shared by every instance. isUpdateRun is true from onPreExecute until
     * onPostExecute. lastUpdateTime is stamped in onPostExecute whatever the result.
     */
    public static boolean isUpdateRun = false;
    public static boolean isShouldRunMainActivity = true;
    public static long lastUpdateTime = 0L;

    private SQLiteDataHelper sqLiteHelper;

    private Mode mode;
    private String eventCode;
    private boolean hasContentPageForEvent;
    private boolean hasBeaconsToTrack = false;
    private boolean updateSingleModule = false; //should parse and load all information or update only specific module at the time?
    private String selection;
    private int updateVersion = 0;
    private int eventId;

    public static enum Mode {
        DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT;
    }

    public static class UpdateResult {
        private boolean isSuccess = false;
        private boolean hasBeacons;

        public UpdateResult(boolean isSuccess, boolean hasBeacons) {
            this.isSuccess = isSuccess;
            this.hasBeacons = hasBeacons;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean hasBeaconsToTrack() {
            return hasBeacons;
        }
    }

    public DiffUpdateTask(Context context, Mode mode, String eventCode, String selectedModules) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
        this.selection = selectedModules;
        // Uses exact, case-sensitive equality, so a differently cased section string falls through
        // to the full update path.
        this.updateSingleModule = !TextUtils.isEmpty(selectedModules) && (selectedModules.equals(UPDATE_PARTICIPANTS) || selectedModules.equals(UPDATE_NETWORKING_USERS) || selectedModules.equals(UPDATE_NOTIFICATIONS));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DiffUpdateTask.isUpdateRun = true;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);

        DiffUpdateTask.isUpdateRun = false;
        DiffUpdateTask.lastUpdateTime = System.currentTimeMillis();

        if (mode == Mode.DIFF_UPDATE) {
            // The app restarts into MainActivity only after a successful full diff. Single-module
            // updates and failures stay on the current screen.
            if (DiffUpdateTask.isShouldRunMainActivity && updateResult.isSuccess() && !updateSingleModule) {
                try {
                    // Closed before leaving for MainActivity. A failure is only printed, so the
                    // toast and restart still happen.
                    sqLiteHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(getContext(), R.string.update_complete, Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            //delay starting the beacon service (3700ms) to give the indoors map cache time to update
            if (updateResult.hasBeaconsToTrack() && BeaconUtils.isBleFeatureAvailable(getContext())) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getContext().startService(new Intent(getContext(), BeaconObservingService.class));
                    }
                }, 3700);
            }

            // getHelper is reference-counted by OpenHelperManager. The releaseHelper in finally
            // keeps the count balanced even if the query throws.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                ConfigModel config = helper.getConfigDAO().queryForId(0);
                if (config != null && config.isExternalFavoritesEnabled() && !TextUtils.isEmpty(config.getExternalLoginUrl())) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getPackageName(), Activity.MODE_PRIVATE);
                    if (sharedPreferences.contains("externallyLoggedIn2")) {
                        // In DIFF_UPDATE mode, onComplete(false) is reached only through this
                        // callback. Without external favorites or a stored external login,
                        // onComplete is not called at all.
                        new FetchFavoriteSchedulesTask(getContext(), false) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                DiffUpdateTask.this.onComplete(false);
                            }
                        }.execute();
                    }
                }
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            onComplete(false);
        }

        // A close failure is swallowed so the notifications broadcast below is always sent.
        try {
            sqLiteHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //also send broadcast to refresh notifications
        getContext().sendBroadcast(new Intent("com.zalsano.nextel.notifications_broadcast"));
    }

    @Override
    protected void onCancelled(UpdateResult updateResult) {
        super.onCancelled(updateResult);

        onComplete(true);
    }

    /**
     * Hook for subclasses. cancelled is true only when reached from onCancelled.
     */
    protected void onComplete(boolean cancelled) {

    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        sqLiteHelper = new SQLiteDataHelper(getContext());
        try {
            // Config is kept as the row with id 0. With no row, updateVersion is 0, which marks
            // the first full update.
            ConfigModel config = sqLiteHelper.getConfigDAO().queryForId(0);
            updateVersion = config != null ? config.getCurVersion() : 0;

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", "YOUR_EO_EVENT_CODE");

            String configUrl = "https://api.conference-app.example/mobile.svc/v3/configurations";
            NetworkRequest request = new NetworkRequest(configUrl, null, NetworkRequest.Method.GET, headers);
            NetworkResponse response = Network.doRequest(request);
            String data = response.readResponse();

            // The fetched config replaces the stored one. The local value served only to read
            // updateVersion. If the request or parsing fails before the inner try, nothing is
            // saved.
            config = fetchConfig(new JSONObject(data));

            // The finally below saves config on every path inside, including early returns and
            // exceptions.
            try {
                if (updateSingleModule) {
                    int curVersion = 0;
                    // Exactly one branch matches, because the constructor accepts only these three
                    // strings.
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        curVersion = config.getCurrentVersionNetworkingUsers();
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        curVersion = config.getCurrentVersionParticipants();
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        curVersion = config.getCurrentVersionNotifications();
                    }

                    // For example, with module version 12 and participants selected the URL is
                    // getDiffUpdateUrl() + "12?section=participants".
                    String eventUrl = String.format("%s%d%s", config.getDiffUpdateUrl(), curVersion, (TextUtils.isEmpty(selection) ? "" : selection));
                    request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                    NetworkResponse eventResponse = Network.doRequest(request);
                    data = eventResponse.readResponse();

                    int newVersionNumber = fetchUpdate(new JSONObject(data));

                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        config.setCurrentVersionNetworkingUsers(newVersionNumber);
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        config.setCurrentVersionParticipants(newVersionNumber);
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        config.setCurrentVersionNotifications(newVersionNumber);
                    }
                } else {
                    switch (mode) {
                        case DIFF_UPDATE:
                            // headers is mutated in place, so every later request in this run also
                            // sends these Connect headers.
                            headers.put("Connect-User-Id", NetworkingUtils.ensureSelfUserExist(sqLiteHelper.getUsersDAO()));
                            headers.put("Connect-Last-Message-Id", String.valueOf(config.getConnectLastMessageId()));
                            headers.put("Connect-Last-Private-Message-Id", String.valueOf(config.getConnectLastPrivateMessageId()));

                            String eventUrl = config.getDiffUpdateInfoUrl() + updateVersion;
                            request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                            NetworkResponse eventResponse = Network.doRequest(request);
                            String diffInfoData = eventResponse.readResponse();

                            JSONObject jsonObjectInfo = new JSONObject(diffInfoData);
                            // optInt yields 0 for a missing key. The unread counts then stay
                            // unchanged, but the last message ids are set to 0.
                            int countOfConnectUnreadMessages = jsonObjectInfo.optInt("connect-messages-amount");
                            config.setConnectUnreadMessages(config.getConnectUnreadMessages() + countOfConnectUnreadMessages);
                            config.setConnectLastMessageId(jsonObjectInfo.optInt("connect-last-message-id"));

                            int countOfConnectUnreadPrivateMessages = jsonObjectInfo.optInt("connect-private-messages-amount");
                            config.setConnectUnreadPrivateMessages(config.getConnectUnreadPrivateMessages() + countOfConnectUnreadPrivateMessages);
                            config.setConnectLastPrivateMessageId(jsonObjectInfo.optInt("connect-last-private-message-id"));

                            // Saved at once so the new unread counts persist even if no content
                            // update follows.
                            if (countOfConnectUnreadMessages > 0 || countOfConnectUnreadPrivateMessages > 0) {
                                //save config
                                sqLiteHelper.getConfigDAO().createOrUpdate(config);
                            }

                            // A false result means onPostExecute neither restarts MainActivity nor
                            // shows the toast. The message counters are still saved by the
                            // finally.
                            if (!isUpdateAvailable(config)) {
                                return new UpdateResult(false, false);
                            }

                            // Uses updateVersion, the version stored before this run, not the
                            // version in the freshly fetched config.
                            String diffUrl = String.format("%s%d%s", config.getDiffUpdateUrl(), updateVersion, (TextUtils.isEmpty(selection) ? "" : selection));
                            request = new NetworkRequest(diffUrl, null, NetworkRequest.Method.GET, headers);
                            eventResponse = Network.doRequest(request);
                            data = eventResponse.readResponse();

                            int newVersionNumber = fetchUpdate(new JSONObject(data));

                            //on the first update all module versions start from the full update version
                            if (updateVersion == 0) {
                                config.setCurrentVersionNetworkingUsers(newVersionNumber);
                                config.setCurrentVersionParticipants(newVersionNumber);
                                config.setCurrentVersionNotifications(newVersionNumber);
                            }

                            // May be overwritten just below by the account fetch result when
                            // downloaded events exist.
                            config.setCurVersion(newVersionNumber);
                            // Cached here, after the diff is applied, because the beacon service
                            // is started 3700 ms after onPostExecute for this cache.
                            IndoorsController.cacheIndoorsMap(getContext(), sqLiteHelper.getBuildingsDAO().queryForAll(), false);

                            String allCreatedEvents = ViewUtils.getAllDownloadedEventsCodes(sqLiteHelper, getContext());
                            if (!TextUtils.isEmpty(allCreatedEvents)) {
                                //fetch data for all downloaded events
                                headers.put("Account-Code", allCreatedEvents);

                                try {
                                    // Also based on the pre-run version, for example updateVersion
                                    // 5 gives getDiffUpdateUrl() + "5/account".
                                    eventUrl = String.format("%s%d/account", config.getDiffUpdateUrl(), updateVersion);
                                    request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                                    eventResponse = Network.doRequest(request);
                                    data = eventResponse.readResponse();
                                    config.setCurVersion(fetchEvent(new JSONObject(data)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    // The finally still saves config with the version set above,
                                    // so the content diff is not fetched again.
                                    return new UpdateResult(false, hasBeaconsToTrack);
                                }
                            }

                            break;
                        case PRIVATE_EVENT:
                            //fetch data only for the given event
                            headers.put("Account-Code", eventCode);

                            try {
                                // Version 0 asks for the event's full data rather than a diff.
                                eventUrl = String.format("%s%d/account?onlyPrivate=true", config.getDiffUpdateUrl(), 0);
                                request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                                eventResponse = Network.doRequest(request);
                                data = eventResponse.readResponse();
                                newVersionNumber = fetchEvent(new JSONObject(data));

                                config.setCurVersion(newVersionNumber);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                return new UpdateResult(false, hasBeaconsToTrack);
                            }

                            // Push registration and the local event row happen only when
                            // hasContentPageForEvent is true. That same flag is returned as the
                            // success value.
                            if (hasContentPageForEvent) {
                                try {
                                    //send deviceId for push notifications
                                    String notificationsLink = String.format("%s/account", config.getNotificationsRegisterLink());
                                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getPackageName(), Activity.MODE_PRIVATE);
                                    // Sends an empty deviceId when no registration id is stored.
                                    String deviceId = sharedPreferences.getString("GCM regId2", "");

                                    request = new NetworkRequest(notificationsLink, null, NetworkRequest.Method.POST, headers);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("deviceId", deviceId);
                                    request.setData(jsonObject.toString());
                                    response = Network.doRequest(request);
                                    Log.i("PUSH", String.format("%d, eventCode: %s", response.getResponseCode(), eventCode));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A registration failure still returns hasContentPageForEvent
                                    // as success, but skips saving the event row and
                                    // privateEventId.
                                    return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                                }
                                // Built fresh, so createOrUpdate inserts or replaces the row with
                                // eventId using only these fields.
                                EventModel ev = new EventModel();
                                ev.setId(eventId);
                                ev.setCode(eventCode);
                                ev.setIsDownload(true);
                                ev.setIsPublic(false);
                                sqLiteHelper.getEventsDAO().createOrUpdate(ev);

                                //set id of downloaded event to config
                                config.setPrivateEventId(eventId);
                                // Also saved by the finally; saving here records the id before
                                // returning.
                                sqLiteHelper.getConfigDAO().createOrUpdate(config);
                            }

                            return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                        case PUBLIC_EVENT:
                            //fetch data only for the given event
                            headers.put("Account-Code", eventCode);

                            try {
                                eventUrl = String.format("%s%d/account", config.getDiffUpdateUrl(), 0);
                                request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                                eventResponse = Network.doRequest(request);
                                data = eventResponse.readResponse();
                                newVersionNumber = fetchEvent(new JSONObject(data));

                                config.setCurVersion(newVersionNumber);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                return new UpdateResult(false, hasBeaconsToTrack);
                            }

                            if (hasContentPageForEvent) {
                                try {

                                    //send deviceId for push notifications
                                    String notificationsLink = String.format("%s/account", config.getNotificationsRegisterLink());
                                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getPackageName(), Activity.MODE_PRIVATE);
                                    String deviceId = sharedPreferences.getString("GCM regId2", "");

                                    request = new NetworkRequest(notificationsLink, null, NetworkRequest.Method.POST, headers);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("deviceId", deviceId);
                                    request.setData(jsonObject.toString());
                                    response = Network.doRequest(request);
                                    Log.i("PUSH", String.format("%d, eventCode: %s", response.getResponseCode(), eventCode));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                                }
                                RuntimeExceptionDao<EventModel, Integer> eventModelDao = sqLiteHelper.getEventsDAO();
                                // The event row must already exist. A null here throws, and the
                                // outer catch returns a failed result after the finally saves
                                // config.
                                EventModel ev = eventModelDao.queryForId(eventId);
                                ev.setIsDownload(true);
                                eventModelDao.createOrUpdate(ev);
                            }

                            return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                    }
                }
            } finally {
                sqLiteHelper.getConfigDAO().createOrUpdate(config);
            }

            // Reached only by the single-module path and by DIFF_UPDATE. The event modes return
            // from inside the switch.
            return new UpdateResult(true, hasBeaconsToTrack);
        } catch (Exception e) {
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
        }
        // Reached after any exception. Success is false, but hasBeaconsToTrack keeps whatever
        // value it held.
        return new UpdateResult(false, hasBeaconsToTrack);
    }
}
