/*
 * Pulls the event configuration and a versioned content diff from the server on a background
 * thread and writes them into the local ORMLite database. Back on the main thread it may restart
 * the home screen, start beacon scanning and refresh external favorites. doInBackground first
 * rebuilds the ConfigModel with fetchConfig, then picks a request path from the selection and the
 * Mode, and hands each JSON response to fetchUpdate or fetchEvent, which route sections by title
 * to the matching fetch method. Those methods share the sqLiteHelper created in doInBackground and
 * set hasContentPageForEvent, eventId and hasBeaconsToTrack, which later steps read, so they must
 * run first. The version number each response reports is written back into the config so the next
 * run asks only for newer changes.
 */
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
import com.callavio.ibeacon.core.BeaconObservingService;
import com.callavio.ibeacon.core.BeaconUtils;
import com.callavio.ibeacon.monitor.models.ProximityArea;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.MainActivity;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.IndoorsController;
import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.localization.AuctionLocalization;
import com.zalsano.nextel.models.localization.BuildingLocalization;
import com.zalsano.nextel.models.localization.CategoryLocalization;
import com.zalsano.nextel.models.localization.ContentListLocalization;
import com.zalsano.nextel.models.localization.ContentPageLocalization;
import com.zalsano.nextel.models.localization.DeviceErrorLocalization;
import com.zalsano.nextel.models.localization.DeviceErrorSolutionLocalization;
import com.zalsano.nextel.models.localization.DeviceLocalization;
import com.zalsano.nextel.models.localization.ExhibitorLocalization;
import com.zalsano.nextel.models.localization.FacilityLocalization;
import com.zalsano.nextel.models.localization.FileEntityLocalization;
import com.zalsano.nextel.models.localization.FloorLocalization;
import com.zalsano.nextel.models.localization.HorecasLocalization;
import com.zalsano.nextel.models.localization.LabelsModelLocalization;
import com.zalsano.nextel.models.localization.LocationLocalization;
import com.zalsano.nextel.models.localization.MMUserLocalization;
import com.zalsano.nextel.models.localization.NewsLocalization;
import com.zalsano.nextel.models.localization.NoveltiesLocalization;
import com.zalsano.nextel.models.localization.ParticipantLocalization;
import com.zalsano.nextel.models.localization.PollAnswerLocalization;
import com.zalsano.nextel.models.localization.PollLocalization;
import com.zalsano.nextel.models.localization.ProgramLocalization;
import com.zalsano.nextel.models.localization.RangeLocalization;
import com.zalsano.nextel.models.localization.SectionLocalization;
import com.zalsano.nextel.models.localization.SpeakerLocalization;
import com.zalsano.nextel.models.localization.SponsorLocalization;
import com.zalsano.nextel.models.localization.TagsLocalization;
import com.zalsano.nextel.models.localization.TouristicInfoLocalization;
import com.zalsano.nextel.models.localization.UserGroupLocalization;
import com.zalsano.nextel.models.localization.VideoAlbumLocalization;
import com.zalsano.nextel.models.localization.VideoItemLocalization;
import com.zalsano.nextel.models.mainmodels.AlbumImageModel;
import com.zalsano.nextel.models.mainmodels.AlbumModel;
import com.zalsano.nextel.models.mainmodels.AuctionModel;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.BeaconRelatedActionModel;
import com.zalsano.nextel.models.mainmodels.BuildingModel;
import com.zalsano.nextel.models.mainmodels.CategoryModel;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.DeviceErrorModel;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.FacilityModel;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.zalsano.nextel.models.mainmodels.FloorModel;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.models.mainmodels.LabelsModel;
import com.zalsano.nextel.models.mainmodels.LocationMapShape;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.MapIconModel;
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.zalsano.nextel.models.mainmodels.PdfModel;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;
import com.zalsano.nextel.models.mainmodels.PollModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.ProgramTheme;
import com.zalsano.nextel.models.mainmodels.PushNotificationModel;
import com.zalsano.nextel.models.mainmodels.RangeModel;
import com.zalsano.nextel.models.mainmodels.SectionModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.mainmodels.SubmoduleModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.mainmodels.TouristInfoModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.zalsano.nextel.models.mainmodels.VideoAlbumModel;
import com.zalsano.nextel.models.mainmodels.VideoItemModel;
import com.zalsano.nextel.models.relations.BeaconFloorReference;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.models.relations.DeviceErrorSolution;
import com.zalsano.nextel.models.relations.ExhibitorLocations;
import com.zalsano.nextel.models.relations.ExhibitorTags;
import com.zalsano.nextel.models.relations.FileEntityDevice;
import com.zalsano.nextel.models.relations.FileEntityTags;
import com.zalsano.nextel.models.relations.FileEntityUserGroup;
import com.zalsano.nextel.models.relations.NewsTags;
import com.zalsano.nextel.models.relations.NoveltiesLocations;
import com.zalsano.nextel.models.relations.ProgramPdfModel;
import com.zalsano.nextel.models.relations.ProgramSession;
import com.zalsano.nextel.models.relations.ProgramsSpeakers;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.models.relations.ProgramsUsers;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.zalsano.nextel.models.relations.SponsorLocations;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.notifications.FavoritesSendService;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.FloorMapParser;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.ViewUtils;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that pulls configuration and content updates and stores them locally. Mode
 * selects a full diff update, or a download of one private or public event. A selection string can
 * limit the diff to one section.
 * <p>
 * Task, which passes the sections of update JSON objects to the appropriate parsers
 * with {@link DiffUpdateTask#fetchUpdate} or {@link DiffUpdateTask#fetchEvent}
 * <p>
 * Applies one server diff to the local database, one section per fetch method. Each section
 * carries "updated" objects wrapped in "fields" and "deleted" ids.
 * <p>
 * Applies a server diff per section. Each section holds a "deleted" array of ids and an "updated"
 * array of objects whose "fields" carry the record. Deletes run before updates, so an id listed in
 * both ends up present.
 * <p>
 * Applies server-sent differences (deleted and updated records) to the local database.
 * <p>
 * Applies server-side diffs to the local SQLite store through ORMLite DAOs. Each entity section is
 * a JSON object with "updated" and "deleted" arrays. Deletions run before updates, so an id listed
 * in both ends up present with its new data.
 * <p>
 * Applies server diff payloads to the local SQLite store. Each payload must carry both an
 * "updated" and a "deleted" array, because getJSONArray throws JSONException if either key is
 * missing. Each updated entry keeps its data under "fields".
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    public static String className;

    /**
     * Query-string templates in which %s takes one section name or a comma-separated list of
     * names, as the exclude constants below build them.
     */
    public static final String SECTION = "?section=%s";
    public static final String EXCLUDE = "?exclude=%s";
    public static final String NETWORKING_USERS = "networkingUsers";
    public static final String PARTICIPANTS = "participants";
    public static final String NOTIFICATIONS = "notifications";

    /**
     * Resolves to "?exclude=networkingUsers"; the next constant joins both names with a comma to
     * give "?exclude=networkingUsers,participants". doInBackground appends these strings unchanged
     * to the diff URL, so their exact text is part of the request.
     */
    public static final String UPDATE_WITHOUT_NETWORKING_USERS = String.format(DiffUpdateTask.EXCLUDE, NETWORKING_USERS);
    public static final String UPDATE_WITHOUT_NETWORKING_USERS_AND_PARTICIPANTS = String.format(DiffUpdateTask.EXCLUDE, NETWORKING_USERS + "," + PARTICIPANTS);
    /**
     * The three single-section selections. The constructor compares the caller's selection with
     * exactly these strings to decide updateSingleModule, so any other value, including an exclude
     * string, runs a full update with that value appended to the URL.
     */
    public static final String UPDATE_PARTICIPANTS = String.format(DiffUpdateTask.SECTION, PARTICIPANTS);
    public static final String UPDATE_NETWORKING_USERS = String.format(DiffUpdateTask.SECTION, NETWORKING_USERS);
    public static final String UPDATE_NOTIFICATIONS = String.format(DiffUpdateTask.SECTION, NOTIFICATIONS);

    /**
     * Static and so shared by every instance: raised in onPreExecute and lowered in onPostExecute,
     * letting other code see that a run is in progress.
     */
    public static boolean isUpdateRun = false;
    /**
     * Static gate for relaunching MainActivity after a full diff update. fetchUpdate can only
     * clear it, when a response carries no sections, and nothing in this class sets it back to
     * true, so once cleared it stays false for the process unless code outside this class resets
     * it.
     */
    public static boolean isShouldRunMainActivity = true;
    /**
     * Wall-clock time in milliseconds at which the last run reached onPostExecute; a cancelled run
     * does not touch it.
     */
    public static long lastUpdateTime = 0L;

    /**
     * Created at the start of doInBackground and used by every non-static fetch method through
     * this field; onPostExecute closes it. It is null before doInBackground runs.
     */
    private SQLiteDataHelper sqLiteHelper;

    /**
     * Chooses the branch taken in doInBackground and in onPostExecute; it is ignored when
     * updateSingleModule is true.
     */
    private Mode mode;
    /**
     * Account code sent as the Account-Code header in the two event modes and logged with the push
     * registration result; DIFF_UPDATE uses the codes of all downloaded events instead.
     */
    private String eventCode;
    /**
     * Set by fetchContentPages to whether its section had any updated entries. In the event modes
     * it decides the success flag of the result and whether the device is registered for push
     * notifications.
     */
    private boolean hasContentPageForEvent;
    /**
     * Recomputed at the end of fetchUpdate and fetchEvent from the count of all stored beacons, so
     * it reflects the whole database rather than this diff alone.
     */
    private boolean hasBeaconsToTrack = false;
    private boolean updateSingleModule = false; //should parse and load all information or update only specific module at the time?
    /**
     * URL suffix appended to the diff URL; when null or empty nothing is appended.
     */
    private String selection;
    /**
     * Version stored in config row 0 before this run, or 0 when no such row exists; the full diff
     * and the downloaded-events refresh are both requested from this value.
     */
    private int updateVersion = 0;
    /**
     * Account id of the last updated content page, written by fetchContentPages; the event modes
     * use it as the id of the EventModel they mark as downloaded.
     */
    private int eventId;

    /**
     * DIFF_UPDATE syncs the main content and then every previously downloaded event; the two event
     * modes fetch one event from version 0 by its code, and PRIVATE_EVENT also adds
     * onlyPrivate=true to the request and stores a new private EventModel.
     */
    public static enum Mode {
        DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT;
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute or onCancelled; hasBeacons is fixed
     * at construction while the success flag can still be changed through setSuccess.
     */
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

    /**
     * The caller's selection is kept verbatim as the URL suffix. updateSingleModule becomes true
     * only for an exact, case-sensitive match with one of the three UPDATE_ section constants, for
     * example "?section=participants"; null, empty or exclude strings leave it false.
     */
    public DiffUpdateTask(Context context, Mode mode, String eventCode, String selectedModules) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
        this.selection = selectedModules;
        this.updateSingleModule = !TextUtils.isEmpty(selectedModules) && (selectedModules.equals(UPDATE_PARTICIPANTS) || selectedModules.equals(UPDATE_NETWORKING_USERS) || selectedModules.equals(UPDATE_NOTIFICATIONS));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Raised on the main thread before the background work begins; onPostExecute lowers it
        // again.
        DiffUpdateTask.isUpdateRun = true;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);

        DiffUpdateTask.isUpdateRun = false;
        DiffUpdateTask.lastUpdateTime = System.currentTimeMillis();

        // Only DIFF_UPDATE runs start the beacon service and the external favorites refresh; the
        // event modes skip straight to onComplete.
        if (mode == Mode.DIFF_UPDATE) {
            // A restart needs all three: the static gate still true, a successful result and a
            // full update. A single-section refresh or a run whose diff had no sections stays on
            // the current screen.
            if (DiffUpdateTask.isShouldRunMainActivity && updateResult.isSuccess() && !updateSingleModule) {
                try {
                    // The helper is closed before MainActivity is relaunched and closed again
                    // after the mode branch below; both calls catch and log any exception.
                    sqLiteHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(getContext(), R.string.update_complete, Toast.LENGTH_LONG).show();
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and
                // finishes the activities stacked above it, so screens built from the old data are
                // dropped.
                getContext().startActivity(new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

            //delay starting the beacon service (3700ms) to give the indoors map cache time to update
            if (updateResult.hasBeaconsToTrack() && BeaconUtils.isBleFeatureAvailable(getContext())) {
                // The runnable goes to the main looper, so the service is started from the UI
                // thread; this branch requires both stored beacons and Bluetooth LE support on the
                // device.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getContext().startService(new Intent(getContext(), BeaconObservingService.class));
                    }
                }, 3700);
            }

            // A separate, reference-counted helper from OpenHelperManager is used here instead of
            // sqLiteHelper; the finally block releases it even when the query throws.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // Config row 0 is the row doInBackground saved. Favorites are refreshed only when
                // the external favorites flag is on, an external login URL is set and the app's
                // shared preferences contain the "externallyLoggedIn2" key.
                ConfigModel config = helper.getConfigDAO().queryForId(0);
                if (config != null && config.isExternalFavoritesEnabled() && !TextUtils.isEmpty(config.getExternalLoginUrl())) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getPackageName(), Activity.MODE_PRIVATE);
                    if (sharedPreferences.contains("externallyLoggedIn2")) {
                        // In DIFF_UPDATE mode this callback is the only place onComplete is
                        // reached, so a subclass hook runs only when the external favorites fetch
                        // runs and finishes; the event modes call onComplete directly below.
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
            // The event modes report completion at once with cancelled set to false, whether the
            // result succeeded or not.
            onComplete(false);
        }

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

        // A cancelled run skips the relaunch, the beacon service, the favorites refresh and the
        // broadcast, and only reports cancelled true to the hook.
        onComplete(true);
    }

    /**
     * Empty hook meant to be overridden; cancelled is true only when it is called from
     * onCancelled.
     */
    protected void onComplete(boolean cancelled) {

    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        // A fresh helper for each run. The instance fetch methods read it from the field, while
        // the static fetchPrograms and fetchLogos receive it as an argument.
        sqLiteHelper = new SQLiteDataHelper(getContext());
        try {
            // Row 0 is read before fetchConfig runs so that updateVersion holds the version from
            // before this run, even though fetchConfig later reuses the same stored row.
            ConfigModel config = sqLiteHelper.getConfigDAO().queryForId(0);
            updateVersion = config != null ? config.getCurVersion() : 0;

            HashMap<String, String> headers = new HashMap<>();
            // This header map is reused for every request below; later branches add user, message
            // and Account-Code entries to it, so those headers are also sent on all requests made
            // after them.
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", "YOUR_EO_EVENT_CODE");

            String configUrl = "https://api.conference-app.example/mobile.svc/v3/configurations";
            NetworkRequest request = new NetworkRequest(configUrl, null, NetworkRequest.Method.GET, headers);
            NetworkResponse response = Network.doRequest(request);
            // Any network or JSON failure from here on reaches the outer catch and produces a
            // failed result.
            String data = response.readResponse();

            // fetchConfig starts from the stored row, so version numbers and message counters
            // survive; only the settings present in the configuration response are overwritten.
            config = fetchConfig(new JSONObject(data));

            // The finally block at the end of this try saves the config on every exit, including
            // the early returns inside the switch and any exception.
            try {
                if (updateSingleModule) {
                    // Each selectable section keeps its own version number, and the diff is
                    // requested from it. Example: a participants version of 42 and a diff URL of X
                    // give X42?section=participants.
                    int curVersion = 0;
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        curVersion = config.getCurrentVersionNetworkingUsers();
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        curVersion = config.getCurrentVersionParticipants();
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        curVersion = config.getCurrentVersionNotifications();
                    }

                    // The empty check keeps a null selection from being formatted as the text
                    // "null"; on this path the selection is one of the three section strings.
                    String eventUrl = String.format("%s%d%s", config.getDiffUpdateUrl(), curVersion, (TextUtils.isEmpty(selection) ? "" : selection));
                    request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                    NetworkResponse eventResponse = Network.doRequest(request);
                    data = eventResponse.readResponse();

                    // The returned last-version is stored only in that section's own version
                    // field; the main curVersion is not changed on this path.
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
                            // The user id and the ids of the last seen public and private messages
                            // go to the info request, which replies with counts of new messages;
                            // ensureSelfUserExist supplies the user id from the users table.
                            headers.put("Connect-User-Id", NetworkingUtils.ensureSelfUserExist(sqLiteHelper.getUsersDAO()));
                            headers.put("Connect-Last-Message-Id", String.valueOf(config.getConnectLastMessageId()));
                            headers.put("Connect-Last-Private-Message-Id", String.valueOf(config.getConnectLastPrivateMessageId()));

                            // The info URL is the stored info base with the old version appended,
                            // e.g. version 10 gives the base followed by 10.
                            String eventUrl = config.getDiffUpdateInfoUrl() + updateVersion;
                            request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                            NetworkResponse eventResponse = Network.doRequest(request);
                            String diffInfoData = eventResponse.readResponse();

                            JSONObject jsonObjectInfo = new JSONObject(diffInfoData);
                            // New-message counts are added to the stored unread totals. optInt
                            // gives 0 for a missing key, so a missing count adds nothing, while a
                            // missing last-message id stores 0.
                            int countOfConnectUnreadMessages = jsonObjectInfo.optInt("connect-messages-amount");
                            config.setConnectUnreadMessages(config.getConnectUnreadMessages() + countOfConnectUnreadMessages);
                            config.setConnectLastMessageId(jsonObjectInfo.optInt("connect-last-message-id"));

                            int countOfConnectUnreadPrivateMessages = jsonObjectInfo.optInt("connect-private-messages-amount");
                            config.setConnectUnreadPrivateMessages(config.getConnectUnreadPrivateMessages() + countOfConnectUnreadPrivateMessages);
                            config.setConnectLastPrivateMessageId(jsonObjectInfo.optInt("connect-last-private-message-id"));

                            // Written here so new message counts are kept before isUpdateAvailable
                            // makes another request; the finally block saves the config again on
                            // every exit.
                            if (countOfConnectUnreadMessages > 0 || countOfConnectUnreadPrivateMessages > 0) {
                                //save config
                                sqLiteHelper.getConfigDAO().createOrUpdate(config);
                            }

                            // When the server version is not newer than curVersion the run ends as
                            // a failure, so onPostExecute neither shows the completion toast nor
                            // relaunches MainActivity.
                            if (!isUpdateAvailable(config)) {
                                return new UpdateResult(false, false);
                            }

                            // Same URL pattern as the single-section path but from the main
                            // version, with any selection suffix such as an exclude string.
                            // Example: base X, version 10 and "?exclude=networkingUsers" give
                            // X10?exclude=networkingUsers.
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

                            // curVersion advances only after fetchUpdate has returned, so a diff
                            // that fails to parse leaves the old version stored and the next run
                            // asks for the same diff again.
                            config.setCurVersion(newVersionNumber);
                            // Indoor maps are cached from every stored building after the
                            // buildings section, if any, has been applied.
                            IndoorsController.cacheIndoorsMap(getContext(), sqLiteHelper.getBuildingsDAO().queryForAll(), false);

                            // Codes of events downloaded earlier. When there are any, their
                            // content is refreshed from the same old version through the account
                            // endpoint, with the codes sent in the Account-Code header.
                            String allCreatedEvents = ViewUtils.getAllDownloadedEventsCodes(sqLiteHelper, getContext());
                            if (!TextUtils.isEmpty(allCreatedEvents)) {
                                //fetch data for all downloaded events
                                headers.put("Account-Code", allCreatedEvents);

                                try {
                                    // Example: base X and an old version of 10 give X10/account.
                                    // The last-version of this response then replaces the one
                                    // stored from the main diff.
                                    eventUrl = String.format("%s%d/account", config.getDiffUpdateUrl(), updateVersion);
                                    request = new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, headers);
                                    eventResponse = Network.doRequest(request);
                                    data = eventResponse.readResponse();
                                    config.setCurVersion(fetchEvent(new JSONObject(data)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    return new UpdateResult(false, hasBeaconsToTrack);
                                }
                            }

                            break;
                        case PRIVATE_EVENT:
                            //fetch data only for the given event
                            headers.put("Account-Code", eventCode);

                            try {
                                // Version 0 asks for all of the event's data, and onlyPrivate=true
                                // is passed as a query parameter. fetchEvent sets
                                // hasContentPageForEvent and eventId as it goes.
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

                            // An event code whose response has no updated content pages is treated
                            // as not found: no push registration, no EventModel row and a result
                            // with success false.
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
                                    // A registration failure returns at once with success true,
                                    // before the EventModel row and the private event id below are
                                    // written.
                                    return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                                }
                                // A new row built from the content-page account id and the event
                                // code, marked downloaded and not public; createOrUpdate replaces
                                // any existing row with that id.
                                EventModel ev = new EventModel();
                                ev.setId(eventId);
                                ev.setCode(eventCode);
                                ev.setIsDownload(true);
                                ev.setIsPublic(false);
                                sqLiteHelper.getEventsDAO().createOrUpdate(ev);

                                //set id of downloaded event to config
                                config.setPrivateEventId(eventId);
                                // Saved here and again by the finally block.
                                sqLiteHelper.getConfigDAO().createOrUpdate(config);
                            }

                            return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                        case PUBLIC_EVENT:
                            //fetch data only for the given event
                            headers.put("Account-Code", eventCode);

                            try {
                                // The same full fetch as the private mode but without the
                                // onlyPrivate parameter.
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
                                // The public event row is looked up by the content-page account id
                                // and must already be stored: a missing row makes setIsDownload
                                // throw, which the outer catch turns into a failed result.
                                RuntimeExceptionDao<EventModel, Integer> eventModelDao = sqLiteHelper.getEventsDAO();
                                EventModel ev = eventModelDao.queryForId(eventId);
                                ev.setIsDownload(true);
                                eventModelDao.createOrUpdate(ev);
                            }

                            return new UpdateResult(hasContentPageForEvent, hasBeaconsToTrack);
                    }
                }
            } finally {
                // Runs on every exit from the inner try, including returns and exceptions, so
                // partial progress such as a new curVersion or message counters is kept.
                sqLiteHelper.getConfigDAO().createOrUpdate(config);
            }

            // Reached only by the single-section path and by DIFF_UPDATE after its break; the
            // event modes return from inside their cases.
            return new UpdateResult(true, hasBeaconsToTrack);
        } catch (Exception e) {
            // Any exception ends the run as a failure; hasBeaconsToTrack keeps whatever value an
            // earlier fetchUpdate or fetchEvent call gave it.
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
        }
        return new UpdateResult(false, hasBeaconsToTrack);
    }

    /**
     * Method parses config object from the root JSON object into the stored config model, or a new one
     * if none is stored yet
     *
     * @return config model with parsed fields
     */
    private ConfigModel fetchConfig(JSONObject root) {
        // Takes the first stored row whatever its id, so counters such as curVersion and the
        // message totals carry over; a new model starts from ConfigModel's own defaults.
        List<ConfigModel> configs = sqLiteHelper.getConfigDAO().queryForAll();
        ConfigModel config;
        if (!configs.isEmpty()) {
            config = configs.get(0);
        } else {
            config = new ConfigModel();
        }

        // Where no default is passed, a missing key gives optInt's 0 or optString's empty string,
        // so a key absent from the response clears the stored value instead of keeping it.
        config.setImagesDefaultTouristicInfoId(root.optInt("images.default-touristicinfos-id"));
        config.setImagesDefaultSchedulesId(root.optInt("images.default-schedules-id"));
        config.setImagesDefaultContentPageId(root.optInt("images.default-contentpageslocalized-id"));
        config.setImagesDefaultContentListId(root.optInt("images.default-contentlists-id"));
        config.setImagesDefaultNewsId(root.optInt("images.default-news-id"));
        config.setImagesDefaultFacilitiesId(root.optInt("images.default-facilities-id"));
        config.setImagesDefaultHorecaId(root.optInt("images.default-horecas-id"));
        config.setImagesDefaultNoveltiesId(root.optInt("images.default-novelties-id"));
        config.setImagesDefaultSponsorsId(root.optInt("images.default-sponsors-id"));
        config.setImagesDefaultSpeakersId(root.optInt("images.default-speakers-id"));
        config.setImagesDefaultParticipantsId(root.optInt("images.default-participants-id"));
        config.setImagesDefaultExhibitorsId(root.optInt("images.default-exhibitors-id"));
        config.setImagesDefaultAuctionsId(root.optInt("images.default-actions-id"));
        config.setImagesDefaultDevicesId(root.optInt("images.default-devices-id"));
        config.setStaticUrl(root.optString("api.statisticURL"));
        config.setLastVerUrl(root.optString("api.last-version-service-link"));
        config.setEventCode(root.optInt("api.eventCode"));
        // A missing sync period becomes 60.
        config.setSyncPeriod(root.optInt("api.syncPeriod", 60));
        // These two URLs are the bases to which doInBackground appends version numbers for the
        // diff and for the diff info request.
        config.setDiffUpdateUrl(root.optString("api.update"));
        config.setDiffUpdateInfoUrl(root.optString("api.lastver"));
        config.setLookAndFeelURL(root.optString("api.lookAndFeelURL"));
        config.setSendEmail(root.optString("api.sendEmail"));
        config.setParticipantsContact(root.optString("api.ParticipantsContact"));
        config.setParticipantsCode(root.optString("api.participantspassword"));
        config.setAppPassword(root.optString("api.password"));
        config.setNetworkingInvitationsUrl(root.optString("api.networkingInvitationsUrl"));
        config.setNetworkingInvitationsReview(root.optString("api.networkingInvitationsReview"));
        config.setNetworkingMeetingsUrl(root.optString("api.networkingMeetingsUrl"));
        config.setExternalLoginUrl(root.optString("api.externalloginurl"));
        config.setExternalLoginMessageEN(root.optString("api.externalloginmessage.en"));
        config.setExternalLoginMessageNL(root.optString("api.externalloginmessage.nl"));
        config.setExternalLoginMessageFR(root.optString("api.externalloginmessage.fr"));
        config.setExternalLoginErrorEN(root.optString("api.wrongexternallogin.en"));
        config.setExternalLoginErrorNL(root.optString("api.wrongexternallogin.nl"));
        config.setExternalLoginErrorFR(root.optString("api.wrongexternallogin.fr"));
        config.setLoginMessageEN(root.optString("api.loginmessage.en"));
        config.setLoginMessageNL(root.optString("api.loginmessage.nl"));
        config.setLoginMessageFR(root.optString("api.loginmessage.fr"));
        config.setLoginErrorEN(root.optString("api.wronglogin.en"));
        config.setLoginErrorNL(root.optString("api.wronglogin.nl"));
        config.setLoginErrorFR(root.optString("api.wronglogin.fr"));
        config.setExternalFavoritesEnabled(root.optBoolean("module.scheduleExternalFavoritesEnable", false));
        config.setPollVoteUrl(root.optString("api.poll.vote"));
        config.setPollIsVotedUrl(root.optString("api.poll.isVoted"));
        config.setSendScheduleRatingUrl(root.optString("api.sendScheduleRatingUrl"));
        // A missing limit becomes -1 rather than 0.
        config.setRateScheduleHoursLimit(root.optInt("api.schedulesRatingDaysLimit", -1));
        config.setPublicEventsUrl(root.optString("api.get-free-accounts-url"));
        config.setApiImageProviderEx(root.optString("api.image-provider-ex"));
        config.setScoreEnabled(root.optBoolean("api.scoreEnabled", false));
        //mb urls
        config.setMbUserRegisterUrl(root.optString("mb.userRegister"));
        config.setMbUserRegisterSocialURL(root.optString("mb.userRegister-social"));
        config.setMbUserEditUrl(root.optString("mb.userEdit"));
        config.setMbUserLinkedinUrl(root.optString("mb.userLinkedin"));
        config.setMbUserTwitterUrl(root.optString("mb.userTwitter"));
        config.setMbUserFacebookUrl(root.optString("mb.userFacebook"));
        config.setMbUserGoogleUrl(root.optString("mb.userGooglePlus"));
        config.setMbUserFriendsUrl(root.optString("mb.userFriends"));
        config.setMbUserFavoritesUrl(root.optString("mb.userFavourite"));
        config.setMbMessagesListUrl(root.optString("mb.messageGetList"));
        config.setMbPrivateMessagesListUrl(root.optString("mb.privateMessageURL"));
        config.setMbMessagePostUrl(root.optString("mb.messagePost"));
        config.setMbUserCreate(root.optString("mb.userCreate"));
        config.setMbUserUpdatePassword(root.optString("mb.userUpdatePassword"));
        config.setMbUserUpdateImage(root.optString("mb.userUpdateImage"));
        config.setMbUserRecoverPassword(root.optString("mb.userPasswordRecover"));
        //social networks api keys and urls
        config.setIndoorsApiKey(root.optString("sn.indoorsApiKey", ""));
        config.setTwitterUrl(root.optString("sn.tweetSourceURL"));
        config.setTwitterOfficialUrl(root.optString("sn.officialTweetSourceURL"));
        config.setFacebookKey(root.optString("sn.facebook-android-key"));
        config.setFacebookSecret(root.optString("sn.facebook-android-secret"));
        config.setTwitterKey(root.optString("sn.twitter-android-key"));
        config.setTwitterSecret(root.optString("sn.twitter-android-secret"));
        config.setHashTag(root.optString("sn.twitterHashTag"));
        config.setLinkedinKey(root.optString("sn.linkedin-android-key"));
        config.setLinkedinSecret(root.optString("sn.linkedin-android-secret"));
        config.setGoogleClientId(root.optString("sn.google-android-client-id"));
        config.setDefaultShareUrl(root.optString("sn.default-URL-for-sharing"));
        config.setTwitterSharingCallback(root.optString("sn.twitter-sharing-callback"));
        config.setFacebookSharingCallback(root.optString("sn.facebook-sharing-callback"));
        config.setLinkedinSharingCallback(root.optString("sn.linkedin-sharing-callback"));
        // The server gives seconds and the model stores milliseconds: the default of 30 becomes
        // 30000.
        config.setTwitterUpdateInterval(root.optInt("sn.twitterUpdateInterval", 30) * 1000);
        //categories order
        config.setSponsorSortOrder(root.optInt("categories.sponsors.order", Integer.MAX_VALUE));
        config.setNewSortOrder(root.optInt("categories.news.order", Integer.MAX_VALUE));
        config.setProgramSortOrder(root.optInt("categories.schedules.order", Integer.MAX_VALUE));
        config.setExhibSortOrder(root.optInt("categories.exhibitors.order", Integer.MAX_VALUE));
        config.setSpeakersSortOrder(root.optInt("categories.speakers.order", Integer.MAX_VALUE));
        config.setConnectSortOrder(root.optInt("categories.connect.order", Integer.MAX_VALUE));
        //map center and deltas
        config.setMapLatitude((float) root.optDouble("latitude", 0.0));
        config.setMapLongitude((float) root.optDouble("longitude", 0.0));
        config.setMapLatitudeDelta((float) root.optDouble("android-latitude-delta", 0.0));
        config.setMapLongitudeDelta((float) root.optDouble("android-longitude-delta", 0.0));
        config.setUserFavoriteSchedulesUrl(root.optString("api.userFavoriteSchedules"));
        config.setNotificationsRegisterLink(root.optString("notifications.register-device-link"));
        config.setApiSwipeUserList(root.optString("api.swipeUsersList"));
        config.setApiSwipeUserRate(root.optString("api.swipeRateUsersUrl"));
        config.setApiSwipeMatchedUsers(root.optString("api.swipeMatchedUsersUrl"));

        // optDouble without a default returns NaN for a missing key, and the float cast keeps it
        // NaN.
        config.setRouteDestLatitude((float) root.optDouble("routeplanner.latitude"));
        config.setRouteDestLongitude((float) root.optDouble("routeplanner.longitude"));
        //export stored favorites
        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        // The venue icon is downloaded on every config fetch when a URL is given; an IOException
        // is only logged and the config is still returned.
        String venueIcon = root.optString("map.venueicon");
        if (!TextUtils.isEmpty(venueIcon)) {
            try {
                Network.downloadImage(ImageUtils.getMapVenueIcon(), new NetworkRequest(venueIcon));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Floor Plan Browser
         */
        config.setDefaultFloorId(root.optInt("fpb.defaultFloorID", -1));
        config.setCallNumber(root.optString("module.callNumber"));
        config.setWebContainer1(root.optString("module.webContainer1"));
        config.setWebContainer2(root.optString("module.webContainer2"));
        config.setWebContainer3(root.optString("module.webContainer3"));
        // Floor-plan module orders; a missing one becomes Integer.MAX_VALUE, like the category
        // orders above.
        config.setFloorFacilityOrder(root.optInt("module.facility1.order", Integer.MAX_VALUE));
        config.setFloorHorecasOrder(root.optInt("module.facility2.order", Integer.MAX_VALUE));
        config.setFloorScheduleOrder(root.optInt("module.schedules.order", Integer.MAX_VALUE));
        config.setFloorExhibitorsOrder(root.optInt("module.exhibitors.order", Integer.MAX_VALUE));
        config.setFloorSponsorsOrder(root.optInt("module.sponsor.order", Integer.MAX_VALUE));
        config.setFloorNoveltiesOrder(root.optInt("module.novelties.order", Integer.MAX_VALUE));
        config.setFloorUsersOrder(root.optInt("module.users.order", Integer.MAX_VALUE));
        /**
         * Rate(vote) schedules
         */
        config.setScheduleRatingEnabled(root.optBoolean("module.scheduleRatingEnabled"));
        /**
         * User Groups
         */
        config.setUserGroupSelectorPageId(root.optInt("module.usergroups.pageid"));
        /**
         * Networking
         */
        config.setNetworkingInvitationsEnabled(root.optBoolean("module.networkingInvitationsEnabled"));
        // The default language falls back to "nl" when the server sends none.
        config.setDefaultLanguage(root.optString("default-language", "nl"));

        try {
            // When parsing fails, the start becomes 1,000,000 ms, about 16.7 minutes, before now.
            // A missing key makes the default string be parsed instead, and whether that succeeds
            // depends on the DateUtils.NEWS pattern.
            config.setEventDateStart(DateUtils.NEWS.parse(root.optString("event.dateStart", "01-01-2000")));
        } catch (ParseException e) {
            config.setEventDateStart(new Date(System.currentTimeMillis() - 1000000));
        }

        try {
            // On a parse failure the end becomes now minus 10,000,000 plus 100,000 ms, i.e.
            // 9,900,000 ms or 2.75 hours before now.
            config.setEventDateEnd(DateUtils.NEWS.parse(root.optString("event.dateEnd", "02-01-2000")));
        } catch (ParseException e) {
            config.setEventDateEnd(new Date(System.currentTimeMillis() - 10000000 + 100 * 1000));
        }

        config.setEventLocationLatitude((float) root.optDouble("event.locationCenter.latitude", 89.9999));
        config.setEventLocationLongitude((float) root.optDouble("event.locationCenter.longitude", 0.0));
        config.setEventAreaRadius(root.optInt("event.locationRadius", 0));
        // Minutes from the server become milliseconds: 5 turns into 5 × 60 × 1000 = 300000, and a
        // missing value stays 0.
        config.setEventLocationNotificationRepeatInterval(root.optInt("event.locationNotificationRepeatInterval", 0) * 60 * 1000);
        config.setEventLocationNotificationTitle(root.optString("event.locationNotificationTitle", ""));
        config.setEventLocationNotificationText(root.optString("event.locationNotificationText", ""));
        config.setEventsTimeZone(root.optString("event.eventsTimeZone"));
        return config;
    }

    /**
     * Sections are applied in the order the server lists them, unknown titles are skipped, and an
     * exception from any fetch method stops the remaining sections and propagates to
     * doInBackground. The result is the response's last-version, or 0 when that key is missing.
     */
    private int fetchUpdate(JSONObject json) throws Exception {
        JSONArray sections = json.getJSONArray("sections");
        if (isShouldRunMainActivity) {
            // An empty sections array means the diff changed nothing, so onPostExecute skips
            // relaunching MainActivity; this check can only move the static flag from true to
            // false.
            isShouldRunMainActivity = sections.length() != 0;
        }
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String title = section.optString("title", "");
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            } else if ("floors".equals(title)) {
                fetchFloors(section);
            } else if ("sponsors".equals(title)) {
                fetchSponsors(section);
            } else if ("buildings".equals(title)) {
                fetchBuildings(section);
            } else if ("locations".equals(title)) {
                fetchLocations(section);
            } else if ("tags".equals(title)) {
                fetchTags(section);
            } else if ("exhibitors".equals(title)) {
                fetchExhibitors(section);
            } else if ("news".equals(title)) {
                fetchNews(section);
            } else if ("schedules".equals(title)) {
                // Schedules go through the static parser with isMeetings false, so the isPrivate
                // field of each entry decides privacy.
                fetchPrograms(section, getContext(), sqLiteHelper, false);
            } else if ("speakers".equals(title)) {
                fetchSpeakers(section);
            } else if ("participants".equals(title)) {
                fetchParticipants(section);
            } else if ("logos".equals(title)) {
                // Logos are passed the helper explicitly because fetchLogos is static.
                fetchLogos(section, sqLiteHelper);
            } else if ("topics".equals(title)) {
                fetchProgramThemes(section);
            } else if ("actions".equals(title)) {
                fetchAuctions(section);
            } else if ("novelties".equals(title)) {
                fetchNovelties(section);
            } else if ("ranges".equals(title)) {
                fetchRanges(section);
            } else if ("categories".equals(title)) {
                fetchCategories(section);
            } else if ("map-icons".equals(title)) {
                fetchMapIcons(section);
            } else if ("touristic-info".equals(title)) {
                fetchTouristInfo(section);
            } else if ("beacons".equals(title)) {
                fetchBeacons(section);
            } else if ("albums".equals(title)) {
                fetchAlbums(section);
            } else if ("albumsImages".equals(title)) {
                fetchAlbumsImages(section);
            } else if ("videoAlbums".equals(title)) {
                fetchVideoAlbums(section);
            } else if ("videoItems".equals(title)) {
                fetchVideoItems(section);
            } else if ("notifications".equals(title)) {
                fetchNotifications(section);
            } else if ("facilities".equals(title)) {
                fetchFacility(section);
            } else if ("horecas".equals(title)) {
                fetchHorecas(section);
            } else if ("contentlist".equals(title)) {
                fetchContentList(section);
            } else if ("devices".equals(title)) {
                fetchDevices(section);
            } else if ("deviceErrors".equals(title)) {
                fetchDeviceErrors(section);
            } else if ("userGroups".equals(title)) {
                fetchUserGroups(section);
            } else if ("fileEntitiesPdf".equals(title)) {
                fetchFileEntities(section);
            } else if ("sections".equals(title)) {
                fetchSections(section);
            } else if ("polls".equals(title)) {
                fetchPolls(section);
            } else if ("pollAnswers".equals(title)) {
                fetchPollAnswers(section);
            } else if ("networkingUsers".equals(title)) {
                fetchNetworkingUsers(section);
            } else if ("localizedLabels".equals(title)) {
                fetchLabels(section);
            }
        }
        // Counts every stored beacon, not only the ones in this diff, so an empty beacons section
        // still leaves the flag true when beacons were stored before.
        hasBeaconsToTrack = sqLiteHelper.getPreparedQueries().getNumOfAllBeacons() > 0;
        return json.optInt("last-version");
    }

    /**
     * Applies only the six section kinds an event download uses and ignores other titles. It
     * returns last-version, 0 when missing, which the callers store as curVersion.
     */
    private int fetchEvent(JSONObject json) throws Exception {
        JSONArray sections = json.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String title = section.optString("title");
            // This call sets hasContentPageForEvent and eventId; if a response held more than one
            // contentpages section, the last one processed would decide both.
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            }
            if ("schedules".equals(title)) {
                fetchPrograms(section, getContext(), sqLiteHelper, false);
            }
            if ("logos".equals(title)) {
                fetchLogos(section, sqLiteHelper);
            }
            if ("speakers".equals(title)) {
                fetchSpeakers(section);
            }
            if ("participants".equals(title)) {
                fetchParticipants(section);
            }
            if ("notifications".equals(title)) {
                fetchNotifications(section);
            }
        }
        hasBeaconsToTrack = sqLiteHelper.getPreparedQueries().getNumOfAllBeacons() > 0;
        return json.optInt("last-version");
    }

    /**
     * Parse JSON in pattern:
     * "updated": [ {"model": "", "fields": {...} }, ..],
     * "deleted": [ integer ids, .. ]
     */
    private void fetchAlbums(JSONObject section) throws JSONException {
        // Both arrays are read before any change is made, so a section missing either key is
        // rejected before anything is deleted.
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");
        RuntimeExceptionDao<AlbumModel, Integer> dao = sqLiteHelper.getAlbumsDAO();
        int index = 0;
        for (; index < deleted.length(); index++) {
            int deletedItem = deleted.getInt(index);
            dao.deleteById(deletedItem);
        }
        for (index = 0; index < updated.length(); index++) {
            JSONObject json = updated.getJSONObject(index);
            JSONObject model = json.getJSONObject("fields");
            // A fresh model is built for each entry and createOrUpdate writes all its columns, so
            // fields absent from the JSON are stored as 0 or empty rather than keeping old values.
            AlbumModel album = new AlbumModel();
            album.setId(model.optInt("id"));
            album.setTitle(model.optString("title"));
            album.setOrder(model.optInt("order"));
            // The image reference is an image id under "logo-id", the same ids the logos section
            // downloads.
            album.setImage(model.optInt("logo-id"));
            dao.createOrUpdate(album);
        }
    }

    private void fetchAlbumsImages(JSONObject section) throws JSONException {
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");
        RuntimeExceptionDao<AlbumImageModel, Integer> dao = sqLiteHelper.getAlbumImageDAO();
        int index = 0;
        for (; index < deleted.length(); index++) {
            int deletedItem = deleted.getInt(index);
            dao.deleteById(deletedItem);
        }
        for (index = 0; index < updated.length(); index++) {
            JSONObject json = updated.getJSONObject(index);
            JSONObject model = json.getJSONObject("fields");
            AlbumImageModel image = new AlbumImageModel();
            image.setId(model.optInt("id"));
            image.setOrder(model.optInt("order"));
            // "album-id" links the image to an AlbumModel id; no check is made that such an album
            // exists.
            image.setAlbum(model.optInt("album-id"));
            image.setImage(model.optInt("logo-id"));
            dao.createOrUpdate(image);
        }
    }

	private void fetchVideoAlbums(final JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<VideoAlbumModel, Integer> albumsDAO = sqLiteHelper.getVideoAlbumDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			albumsDAO.deleteById(id);
			// Localization rows are keyed by owner id, so they are removed together with the
			// album.
			removeLocalization(VideoAlbumLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			VideoAlbumModel model = new VideoAlbumModel();

			model.setId(fields.optInt("id"));
			model.setOrder(fields.optInt("order"));
			model.setImage(fields.optInt("logo-id"));

			// Old localizations are cleared even when the entry carries none, so an update without
			// "localization" leaves the album without a stored title.
			removeLocalization(VideoAlbumLocalization.class, model.getId());
			if(fields.has("localization")) {
				// One localization object is built per locale and collects every field entry for
				// that locale. Example: entries en/title and nl/title give two objects; a second
				// en/title in the same list overwrites the first value.
				HashMap<String, VideoAlbumLocalization> localizations = new HashMap<String, VideoAlbumLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					// Entries whose locale is not in Global.availableLanguages are skipped before
					// any object is created for them.
					if(Global.availableLanguages.contains(locale)) {
						VideoAlbumLocalization current = localizations.get(locale);
						if(current == null) {
							current = new VideoAlbumLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}

				// saveLocaLization deletes the owner's rows once more before inserting, so
				// repeated updates cannot pile up duplicate localizations.
				saveLocaLization(VideoAlbumLocalization.class, localizations.values(), model.getId());
			}
			albumsDAO.createOrUpdate(model);
		}
	}

	private void fetchVideoItems(final JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<VideoItemModel, Integer> videoItemsDAO = sqLiteHelper.getVideoItemDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			videoItemsDAO.deleteById(id);
			removeLocalization(VideoItemLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			VideoItemModel model = new VideoItemModel();

			model.setId(fields.optInt("id"));
			// Both the full YouTube link and the bare video id are stored exactly as sent.
			model.setLink(fields.optString("youtubeUrlLink"));
			model.setIdentifier(fields.optString("youtubeId"));
			model.setOrder(fields.optInt("order"));
			// "videoAlbumId" ties the item to a VideoAlbumModel id.
			model.setAlbum(fields.optInt("videoAlbumId"));
			model.setImage(fields.optInt("logo-id"));

			// Clearing first means an item updated without "localization" loses its stored titles.
			removeLocalization(VideoItemLocalization.class, model.getId());
			if(fields.has("localization")) {
				HashMap<String, VideoItemLocalization> localizations = new HashMap<String, VideoItemLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						VideoItemLocalization current = localizations.get(locale);
						if(current == null) {
							current = new VideoItemLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}

				saveLocaLization(VideoItemLocalization.class, localizations.values(), model.getId());
			}
			videoItemsDAO.createOrUpdate(model);
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchContentList(final JSONObject jSection) throws JSONException, ParseException {

		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");
		RuntimeExceptionDao<ContentListModel,Integer> contListDAO  = sqLiteHelper.getContentListDao();
		RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = sqLiteHelper.getSubmoduleDAO();

		JSONObject jContListItem, jSubmod;

		for (int i = 0; i < jDeleted.length(); i++) {
			int deletedId = jDeleted.getInt(i);
			contListDAO.deleteById(deletedId);
			removeLocalization(ContentListLocalization.class, deletedId);
		}
		for (int i = 0; i < jUpdated.length(); i++) {
			// Each entry's record sits under "fields"; getJSONObject throws when that key is
			// missing and the update fails.
			jContListItem = jUpdated.getJSONObject(i).getJSONObject("fields");
			ContentListModel model = new ContentListModel();
			model.setId(jContListItem.optInt("id"));
			model.setImage(jContListItem.optInt("logo-id"));
			model.setOrder(jContListItem.optInt("order"));
			model.setContent(jContListItem.optString("content"));
			int typeCode = jContListItem.optInt("type", 0);
			// createIfNotExists inserts the submodule only when its id is not stored yet and
			// leaves an existing row unchanged, so a new actionType for a known submodule id is
			// not written.
			if(jContListItem.has("submodule")) {
				jSubmod = jContListItem.getJSONObject("submodule");
				SubmoduleModel subModule = new SubmoduleModel();
				// getInt throws when the submodule has no id, which fails the whole update.
				subModule.setId(jSubmod.getInt("id"));
				subModule.setActionType(jSubmod.optInt("actionType", 0));
				model.setSubmodule(subModule.getId());
				subModuleDAO.createIfNotExists(subModule);

			}
			// Type codes map as 1 to web container, 2 and 4 to content page and 3 to module; 0 or
			// any other code leaves the content type at the model default.
			switch (typeCode) {
			case 1:
				model.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
				break;
			case 2:
				model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
				break;
			case 3:
				model.setContentType(ContentListModel.ContentType.MODULE);
				break;
			case 4:
				model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
			}
			removeLocalization(ContentListLocalization.class, model.getId());
			if(jContListItem.has("localization")) {
				HashMap<String, ContentListLocalization> localizations = new HashMap<String, ContentListLocalization>();
				JSONArray jLoc = jContListItem.getJSONArray("localization");
				for (int j = 0; j < jLoc.length(); j++) {
					JSONObject item = jLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if (Global.availableLanguages.contains(locale)) {
						ContentListLocalization current = localizations.get(locale);
						if (current == null) {
							current = new ContentListLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value"), field = item.optString("field");
						if ("title".equals(field)) {
							current.setTitle(value);
						} else if ("brief-description".equals(field)) {

						} else if ("full-description".equals(field)) {
						}
					}
				}
				saveLocaLization(ContentListLocalization.class, localizations.values(),
						model.getId());
			}
			// The list item row is written last, after its submodule and localizations.
			contListDAO.createOrUpdate(model);
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchNotifications(JSONObject jsonObject) throws JSONException, ParseException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<PushNotificationModel, Integer> notificationsDAO = sqLiteHelper.getPushNotificationDao();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			notificationsDAO.deleteById(id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");
			int id = fields.optInt("id");
			PushNotificationModel model = new PushNotificationModel();

			model.setId(id);
			model.setTitle(fields.optString("title"));
			model.setMessage(fields.optString("message"));
			// "sentAtUtc" is parsed with DateUtils.JSON and stored as epoch milliseconds; a
			// missing or malformed value throws ParseException, which propagates and fails the
			// whole update.
			model.setTimeStamp(DateUtils.JSON.parse(fields.optString("sentAtUtc")).getTime());

			// The read state survives updates: a notification not stored before is marked new, and
			// an existing one keeps its stored flag. If the query throws, the flag keeps the model
			// default.
			try {
				List<PushNotificationModel> models = notificationsDAO.queryBuilder().where().eq("_id", id).query();
				if(models.isEmpty()) {
					model.setIsNew(true);
				} else {
					model.setIsNew(models.get(0).isNew());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// createOrUpdate replaces any stored row with the same id, so a resent notification
			// replaces its earlier copy instead of adding a second one.
			notificationsDAO.createOrUpdate(model);
		}

	}

	private void fetchProgramThemes(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO = sqLiteHelper.getProgramThemeDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			programThemeDAO.deleteById(id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			ProgramTheme model = new ProgramTheme();
			// Only the hex colour and the id are stored; programs refer to a theme through their
			// "topic-id".
			model.setColor(fields.optString("color-hex"));
			model.setId(fields.optInt("id"));

			programThemeDAO.createOrUpdate(model);
		}
	}

	/**
	 * Static so other code can apply a logos section with its own helper. Deleted ids are only
	 * passed to ImageUtils.deleteImage.
	 */
	public static void fetchLogos(JSONObject jsonObject, SQLiteDataHelper sqLiteHelper) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ImageModel, Integer> imageDAO = sqLiteHelper.getImageDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			ImageUtils.deleteImage(deletedId);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			String imageUrl = fields.optString("link");
			// getInt throws when an entry has no id, which stops the remaining logos and fails the
			// whole update.
			int imageId = fields.getInt("id");


			ImageModel model = new ImageModel();
			model.setId(imageId);
			model.setUrl(imageUrl);

			// The row is written only after the download returns, so a failed download is logged,
			// leaves the stored row for that id unchanged, and the loop carries on with the next
			// image.
			try {
				NetworkRequest request = new NetworkRequest(imageUrl);
				Network.downloadImage(ImageUtils.getImageFile(imageId), request);
				imageDAO.createOrUpdate(model);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchContentPages(JSONObject jsonObject) throws JSONException, ParseException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ContentPageModel, Integer> articlesDAO = sqLiteHelper
				.getContentPagesDAO();

		// Set from this section alone and before the loop: any updated entry counts, even one that
		// later fails to parse, while deletions have no effect on it.
		hasContentPageForEvent = updated.length() != 0;

		for (int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			articlesDAO.deleteById(deletedId);
			removeLocalization(ContentPageLocalization.class, deletedId);
		}

		for (int i = 0; i < updated.length(); i++) {

			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");
			// "accountId" ties the page to an event and is 0 when absent.
			int eventId = fields.optInt("accountId", 0);
			ContentPageModel model = new ContentPageModel();
			int id = fields.getInt("id");

			model.setId(id);
			model.setCode(fields.optString("code"));
			model.setLinkedIn(fields.optString("linkedinUrl"));
			model.setTwitter(fields.optString("twitterUrl"));
			model.setFacebook(fields.optString("facebookUrl"));
			model.setPhone(fields.optString("phone"));
			model.setEmail(fields.optString("email"));
			model.setWebSite(fields.optString("websiteUrl"));
			model.setPdfUrl(fields.optString("pdfUrl"));
			model.setYoutube(fields.optString("youtube"));
			// A missing logo id becomes -1 rather than 0.
			model.setImage(fields.optInt("logo-id", -1));
			model.setLocation(fields.optInt("locationId"));

			// The address object is required: getJSONObject throws when it is missing and the
			// whole update fails.
			JSONObject addressData = fields.getJSONObject("address");
			model.setLongitude((float)addressData.optDouble("longitude", 0));
			model.setLatitude((float) addressData.optDouble("latitude", 0));

			// A missing order becomes Integer.MAX_VALUE.
			model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			model.setActionType(fields.optInt("actionType", 0));
			model.setEventId(eventId);

			model.setPrice(fields.optString("price"));
			model.setContactPerson(fields.optString("contactPerson"));
			// Times are parsed only when present, so an empty value leaves the model default,
			// while a malformed one throws ParseException and fails the update.
			if (!fields.optString("startTimeUtc").isEmpty()) {
				model.setStartTime(DateUtils.getContentPagesUTC().parse(
						fields.optString("startTimeUtc")));
			}
			if (!fields.optString("endTimeUtc").isEmpty()) {
				model.setEndTime(DateUtils.getContentPagesUTC().parse(
						fields.optString("endTimeUtc")));
			}
			// Overwritten for every page, so after the loop the field holds the account id of the
			// last updated page, which the event modes use.
			this.eventId = eventId;


			//parsing address fields
			String addressStreet = addressData.optString("street"),
					addressPostalCode = addressData.optString("postalCode"),
					addressCity = addressData.optString("city"),
					addressCountry = addressData.optString("country"),
					address = "";
			// Parts are joined with separators that depend on which earlier parts exist. Example:
			// street "Main 1", postal code "1000", city "Town" and country "BE" give "Main 1 -
			// 1000 - Town, BE"; postal code "1000" and city "Town" alone give "1000 - Town".
			if(!addressStreet.isEmpty())
				address += addressStreet;
			if(!addressPostalCode.isEmpty()) {
				address += String.format(addressStreet.isEmpty() ? "%s " : " - %s ", addressPostalCode);
			}
			if(!addressCity.isEmpty())
				address += String.format(addressStreet.isEmpty() && addressPostalCode.isEmpty() ? "%s" : "- %s", addressCity);
			if(!addressCountry.isEmpty())
				address += String.format(addressStreet.isEmpty() && addressPostalCode.isEmpty() && addressCity.isEmpty() ? "%s" : ", %s", addressCountry);
			// Removes the space the postal-code format leaves before a comma when the city is
			// absent, e.g. "Main 1 - 1000 , BE" becomes "Main 1 - 1000, BE".
			address = address.replaceAll(" ,", ",");
			model.setAddress(address);

			removeLocalization(ContentPageLocalization.class, model.getId());
			if (fields.has("localization")) {
				HashMap<String, ContentPageLocalization> localizations = new HashMap<String, ContentPageLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for (int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if (Global.availableLanguages.contains(locale)) {
						ContentPageLocalization current = localizations.get(locale);
						if (current == null) {
							current = new ContentPageLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						// "title" becomes the page title and "description" its body content; other
						// field names are ignored.
						if (field.equals("title")) {
							current.setTitle(value);
						} else if (field.equals("description")) {
							current.setContent(value);
						}
					}
				}
				saveLocaLization(ContentPageLocalization.class, localizations.values(),
						model.getId());
			}
			// The page row is written after its localizations.
			articlesDAO.createOrUpdate(model);
		}
	}

	private void fetchFloors(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<FloorModel, Integer> floorsDAO = sqLiteHelper.getFloorsDAO();
		RuntimeExceptionDao<LocationMapShape, Integer> locationsMapShapesDAO = sqLiteHelper.getLocationMapShapeDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			floorsDAO.deleteById(deletedId);
			removeLocalization(FloorLocalization.class, deletedId);
			// Map shapes are stored by floor id, so deleting a floor also deletes its shapes.
			List<LocationMapShape> deletedShapes = locationsMapShapesDAO.queryForEq("floor", deletedId);
			locationsMapShapesDAO.delete(deletedShapes);

			// Beacon position rows that point at the deleted floor are removed too.
			removeBeaconFloorReferenceByFloor(deletedId);
		}

		for(int i = 0; i < updated.length(); i++) {
			FloorModel model = new FloorModel();

			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			model.setId(fields.optInt("id"));
			model.setBuilding(fields.optInt("building"));
			model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			model.setCode(fields.optString("code"));
			model.setMap(fields.optString("map"));
			model.setOverview(fields.optBoolean("isOverview", false));
			// A missing map scale becomes 1.0; a missing indoorsFloorLevel becomes
			// Integer.MIN_VALUE.
			model.setMapScale((float) fields.optDouble("mapScale", 1.0));
			model.setIndoorsFloorLevel(fields.optInt("indoorsFloorLevel", Integer.MIN_VALUE));

			// Shapes and beacon references for this floor are cleared before the map is fetched
			// again. Shapes come back from the map below, but beacon references are re-created
			// only by fetchBeacons, so a beacons section listed before the floors section loses
			// those positions.
			List<LocationMapShape> similarMapShapes = locationsMapShapesDAO.queryForEq("floor", model.getId());
			locationsMapShapesDAO.delete(similarMapShapes);

			removeLocalization(FloorLocalization.class, model.getId());

			removeBeaconFloorReferenceByFloor(model.getId());

			if(!TextUtils.isEmpty(model.getMap())) {
				try {
					// The map field is a URL to an HTML page; FloorMapParser takes the floor image
					// link and the location shapes from it. Any failure is logged and the floor is
					// still saved, only without image or shapes.
					String mapHtml = Network.doRequest(new NetworkRequest(model.getMap())).readResponse();
					FloorMapParser parser = new FloorMapParser(mapHtml);

					String imageUrl = parser.getImageLink();

					if (!TextUtils.isEmpty(imageUrl)) {
						// The floor image goes to a per-floor file rather than to an image-id
						// file.
						File imageFile = ImageUtils.getImageFileForFloor(model.getId());
						Network.downloadImage(imageFile, new NetworkRequest(imageUrl));
					}

					// Shapes come from the parser already tied to this floor id.
					for(LocationMapShape s : parser.getShapes(model.getId())) {
						locationsMapShapesDAO.createOrUpdate(s);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Unlike most sections, the old localizations were removed above, before the map
			// request, so a failed map fetch does not keep stale titles either.
			if(fields.has("localization")) {
				HashMap<String, FloorLocalization> localizations = new HashMap<String, FloorLocalization>();
				JSONArray jLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jLoc.length(); j++) {
					JSONObject item = jLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						FloorLocalization current = localizations.get(locale);
						if(current == null) {
							current = new FloorLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}
				saveLocaLization(FloorLocalization.class, localizations.values(), model.getId());
			}
			floorsDAO.createOrUpdate(model);
		}
	}

    private void fetchSponsors(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<SponsorTags, Integer> sponsorTagsDAO = sqLiteHelper.getSponsorTagsDAO();
        RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO = sqLiteHelper.getSponsorsDAO();
        RuntimeExceptionDao<SponsorLocations, Integer> sponsorLocationsDAO = sqLiteHelper.getSponsorLocationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            sponsorsDAO.deleteById(id);
            removeLocalization(SponsorLocalization.class, id);

            // Tag and location relations are removed by sponsor id together with the sponsor row.
            sponsorTagsDAO.delete(sponsorTagsDAO.queryForEq("sponsor", id));
            sponsorLocationsDAO.delete(sponsorLocationsDAO.queryForEq("sponsor", id));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i);
            JSONObject sponsorData = object.getJSONObject("fields");
            SponsorModel model = new SponsorModel();
            model.setId(sponsorData.optInt("id"));
            model.setPostAddress(sponsorData.optString("post-address"));
            model.setShowOnHome(sponsorData.optBoolean("is-on-homescreen"));
            model.setPhone(sponsorData.optString("phone"));
            model.setEmail(sponsorData.optString("email"));
            model.setSqNumber(sponsorData.optInt("homescreen-order"));
            model.setWebsite(sponsorData.optString("web-site"));
            model.setWebsite2(sponsorData.optString("web-site2"));
            model.setWebsite3(sponsorData.optString("web-site3"));
            model.setBillingAddress(sponsorData.optString("billing-address"));
            model.setImage(sponsorData.optInt("logo-id"));
            model.setIsOnList(sponsorData.optBoolean("is-on-list"));
            model.setLinkedToDetails(sponsorData.optBoolean("isLinkToDetails"));
            model.setCellPhone(sponsorData.optString("cellPhone"));
            model.setFacebook(sponsorData.optString("facebookUrl"));
            model.setTwitter(sponsorData.optString("twitterUrl"));
            model.setLinkedInUrl(sponsorData.optString("linkedinUrl"));
            model.setYoutube(sponsorData.optString("youtubeUrlLink"));
            model.setBrochureLink(sponsorData.optString("broshureUrl"));
            model.setContactPerson(sponsorData.optString("contactPerson"));

            // Relations are rebuilt from scratch on each update: old tag and location rows are
            // dropped first and the lists in this entry are then inserted, so an entry without
            // "tags" or "locations" ends up with none.
            sponsorTagsDAO.delete(sponsorTagsDAO.queryForEq("sponsor", model.getId()));
            removeLocalization(SponsorLocalization.class, model.getId());
            sponsorLocationsDAO.delete(sponsorLocationsDAO.queryForEq("sponsor", model.getId()));

            if (sponsorData.has("localization")) {
                SponsorLocalization localization;
                HashMap<String, SponsorLocalization> localizations = new HashMap<>();
                JSONArray locArray = sponsorData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new SponsorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        } else if (field.equals("brief-description")) {
                            localization.setBriefDescription(localizationValue);
                        } else if (field.equals("full-description")) {
                            localization.setFullDescription(localizationValue);
                        }
                    }
                }
                saveLocaLization(SponsorLocalization.class, localizations.values(), model.getId());
            }

            if (sponsorData.has("tags")) {
                JSONArray tags = sponsorData.getJSONArray("tags");
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tagData = tags.getJSONObject(j);
                    SponsorTags st = new SponsorTags();
                    // Tag order is stored as the relation's sequence number and defaults to
                    // Integer.MAX_VALUE.
                    st.setSN(tagData.optInt("order", Integer.MAX_VALUE));
                    st.setSponsor(model.getId());
                    st.setTagId(tagData.optInt("id"));
                    // INSERT THE NEW RELATION.
                    sponsorTagsDAO.createOrUpdate(st);
                }
            }
            //updating locations
            if (sponsorData.has("locations")) {
                JSONArray locData = sponsorData.getJSONArray("locations");
                for (int j = 0; j < locData.length(); j++) {
                    SponsorLocations el = new SponsorLocations();
                    el.setSponsor(model.getId());
                    // "locations" holds plain location ids; getInt throws on an entry that is not
                    // a number.
                    el.setLocation(locData.getInt(j));

                    sponsorLocationsDAO.createOrUpdate(el);
                }

            }
            // The sponsor row is written after its localizations and relations.
            sponsorsDAO.createOrUpdate(model);
        }
    }

    private void fetchBuildings(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = sqLiteHelper.getBuildingsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            buildingsDAO.deleteById(id);
            removeLocalization(BuildingLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            BuildingModel model = new BuildingModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject buildingData = object.getJSONObject("fields");
            model.setId(buildingData.optInt("id"));
            model.setLongitude(buildingData.optInt("longitude"));
            model.setLatitude(buildingData.optInt("latitude"));
            model.setOrder(buildingData.optInt("order"));
            // A missing indoors building id becomes -1 and a missing map link an empty string;
            // doInBackground hands all buildings to IndoorsController.cacheIndoorsMap after the
            // diff.
            model.setIndoorsBuildingId(buildingData.optInt("indoorsBuildingId", -1));
            model.setIndoorsBuildingMapLink(buildingData.optString("indoorsMapUrl", ""));

            removeLocalization(BuildingLocalization.class, model.getId());

            if (buildingData.has("floors")) {}

            if (buildingData.has("localization")) {
                BuildingLocalization localization;
                HashMap<String, BuildingLocalization> localizations = new HashMap<>();
                JSONArray locArray = buildingData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new BuildingLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(BuildingLocalization.class, localizations.values(), model.getId());
            }
            // Each building is written after its localizations.
            buildingsDAO.createOrUpdate(model);
        }

    }

    private void fetchLocations(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<LocationModel, Integer> locationsDAO = sqLiteHelper.getLocationModelDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            locationsDAO.deleteById(id);
            removeLocalization(LocationLocalization.class, id);

        }

        for (int i = 0; i < updated.length(); i++) {
            LocationModel model = new LocationModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject locationData = object.getJSONObject("fields");

            model.setFloor(locationData.optInt("floor"));
            model.setId(locationData.optInt("id"));
            model.setCode(locationData.optString("code"));
            model.setOrder(locationData.optInt("order", Integer.MAX_VALUE));
            // "fictive" and "usedForMeetings" default to false, and the indoors coordinates to -1
            // when absent.
            model.setFictive(locationData.optBoolean("fictive", false));
            model.setUsedForMeetings(locationData.optBoolean("usedForMeetings", false));
            model.setIndoorsX(locationData.optInt("indoorsX", -1));
            model.setIndoorsY(locationData.optInt("indoorsY", -1));

            removeLocalization(LocationLocalization.class, model.getId());

            if (locationData.has("localization")) {
                LocationLocalization localization;
                HashMap<String, LocationLocalization> localizations = new HashMap<>();
                JSONArray locArray = locationData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LocationLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        // getString here, unlike optString in most sections, throws when a
                        // localization entry lacks "field", which fails the update.
                        String field = fieldData.getString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(LocationLocalization.class, localizations.values(), model.getId());
            }
            locationsDAO.createOrUpdate(model);
        }

    }

    private void fetchTags(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<TagModel, Integer> tagsDAO = sqLiteHelper.getTagsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            tagsDAO.deleteById(id);
            removeLocalization(TagsLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            TagModel model = new TagModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject tagData = object.getJSONObject("fields");

            model.setId(tagData.optInt("id"));
            // The tag order is stored as its sequence number, Integer.MAX_VALUE when absent.
            model.setSequenceNumber(tagData.optInt("order", Integer.MAX_VALUE));

            removeLocalization(TagsLocalization.class, model.getId());
            if (tagData.has("localization")) {
                TagsLocalization localization;
                HashMap<String, TagsLocalization> localizations = new HashMap<>();
                JSONArray locArray = tagData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);

                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new TagsLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        // As in locations, a localization entry without "field" throws.
                        String field = fieldData.getString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(TagsLocalization.class, localizations.values(), model.getId());
            }
            tagsDAO.createOrUpdate(model);
        }

    }

    private void fetchExhibitors(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<ExhibitorModel, Integer> exhibitorsDAO = sqLiteHelper.getExhibitorsDAO();
        RuntimeExceptionDao<ExhibitorTags, Integer> exhibitorTagsDAO = sqLiteHelper.getCompaniesTagsDAO();
        RuntimeExceptionDao<ExhibitorLocations, Integer> exhibitorLocationsDAO = sqLiteHelper.getCompanyLocationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            exhibitorsDAO.deleteById(deletedId);
            removeLocalization(ExhibitorLocalization.class, deletedId);
            exhibitorTagsDAO.delete(exhibitorTagsDAO.queryForEq("exhibitor", deletedId));
            exhibitorLocationsDAO.delete(exhibitorLocationsDAO.queryForEq("exhibitor", deletedId));
            // Beacon-to-exhibitor links are removed when an exhibitor is deleted; updates leave
            // them in place because fetchBeacons rebuilds them per beacon.
            removeBeaconExhibitorRelationsForExhibitor(deletedId);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i);
            JSONObject exhibitrData = object.getJSONObject("fields");
            ExhibitorModel model = new ExhibitorModel();

            model.setId(exhibitrData.optInt("id"));
            model.setAddress(exhibitrData.optString("post-address"));
            model.setPhone(exhibitrData.optString("phone"));
            // Several keys here use underscores, such as "cell_phone", "facebook_url" and
            // "contact_person", unlike the hyphenated keys of the sponsor section.
            model.setCellPhone(exhibitrData.optString("cell_phone"));
            model.setEmail(exhibitrData.optString("email"));
            model.setWebsite(exhibitrData.optString("web-site"));
            model.setWebsite2(exhibitrData.optString("web-site2"));
            model.setWebsite3(exhibitrData.optString("web-site3"));
            // A missing logo id becomes -1.
            model.setImage(exhibitrData.optInt("logo-id", -1));
            model.setFacebook(exhibitrData.optString("facebook_url"));
            model.setTwitter(exhibitrData.optString("twitter_url"));
            model.setLinkedInUrl(exhibitrData.optString("linkedinUrl"));
            model.setYoutube(exhibitrData.optString("youtubeUrlLink"));
            model.setBrochureLink(exhibitrData.optString("broshureUrl"));
            model.setFaxNumber(exhibitrData.optString("fax"));
            model.setContactPerson(exhibitrData.optString("contact_person"));

            removeLocalization(ExhibitorLocalization.class, model.getId());
            // Tag and location relations are cleared and then rebuilt from this entry, so missing
            // lists leave the exhibitor with none.
            exhibitorTagsDAO.delete(exhibitorTagsDAO.queryForEq("exhibitor", model.getId()));
            exhibitorLocationsDAO.delete(exhibitorLocationsDAO.queryForEq("exhibitor", model.getId()));

            if (exhibitrData.has("tags")) {
                JSONArray tags = exhibitrData.getJSONArray("tags");

                for (int j = 0; j < tags.length(); j++) {
                    JSONObject object1 = tags.getJSONObject(j);
                    ExhibitorTags et = new ExhibitorTags();
                    et.setTagId(object1.optInt("id"));
                    // setCompany takes the exhibitor id, which the queries above find through the
                    // "exhibitor" column.
                    et.setCompany(model.getId());
                    et.setSN(object1.optInt("order", Integer.MAX_VALUE));
                    exhibitorTagsDAO.createOrUpdate(et);
                }
            }
            if (exhibitrData.has("locations")) {
                JSONArray locData = exhibitrData.getJSONArray("locations");
                for (int j = 0; j < locData.length(); j++) {
                    ExhibitorLocations el = new ExhibitorLocations();
                    el.setCompany(model.getId());
                    el.setLocation(locData.getInt(j));
                    exhibitorLocationsDAO.createOrUpdate(el);
                }

            }
            if (exhibitrData.has("localization")) {
                ExhibitorLocalization localization;
                HashMap<String, ExhibitorLocalization> localizations = new HashMap<>();
                JSONArray locArray = exhibitrData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new ExhibitorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        } else if (field.equals("brief-description")) {
                            localization.setBriefDescr(localizationValue);
                        } else if (field.equals("full-description")) {
                            localization.setFullDescr(localizationValue);
                        }
                    }
                }
                saveLocaLization(ExhibitorLocalization.class, localizations.values(), model.getId());
            }
            // The favorite flag exists only on the device: it is read from the stored row before
            // the overwrite and carried over, and is false for a new exhibitor.
            ExhibitorModel favoriteModel = exhibitorsDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            exhibitorsDAO.createOrUpdate(model);
        }
    }

  private void fetchNews(JSONObject jsonObject) throws JSONException, ParseException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject newsData;

    RuntimeExceptionDao<NewsTags, Integer> newsTagsDAO = sqLiteHelper.getNewsTagsDAO();
    RuntimeExceptionDao<NewsModel, Integer> newsDAO = sqLiteHelper.getNewsDAO();
    RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = sqLiteHelper.getSubmoduleDAO();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      // News tag relations are removed together with the news row and its localizations.
      newsDAO.deleteById(id);
      newsTagsDAO.delete(newsTagsDAO.queryForEq("news", id));
      removeLocalization(NewsLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      newsData = updated.getJSONObject(i).getJSONObject("fields");

      /* News Model */
      NewsModel newsModel = new NewsModel();
      newsModel.setId(newsData.optInt("id"));
      newsModel.setImage(newsData.optInt("logo-id", -1));
      newsModel.setTwitterLink(newsData.optString("link_for_twitter"));
      // The date is parsed with DateUtils.NEWS_FROM and stored as epoch milliseconds; a missing or
      // malformed date throws ParseException and fails the update.
      newsModel.setDate(DateUtils.NEWS_FROM.parse(newsData.optString("date")).getTime());
      // Old tags and localizations are cleared before the new ones are added, so an entry without
      // those lists keeps none.
      newsTagsDAO.delete(newsTagsDAO.queryForEq("news", newsModel.getId()));
      removeLocalization(NewsLocalization.class, newsModel.getId());

      /* Create Submodule Model */
      if (newsData.has("submodule")) {
        JSONObject object = newsData.getJSONObject("submodule");
        SubmoduleModel submodule = new SubmoduleModel();
        submodule.setId(object.getInt("id"));
        submodule.setActionType(object.optInt("actionType", 0));

        newsModel.setSubmodule(submodule.getId());
        // As in content lists, createIfNotExists leaves an already stored submodule unchanged.
        subModuleDAO.createIfNotExists(submodule);
      }

      /* Create News-Tags Model */
      if (newsData.has("tags")) {
        JSONArray tags = newsData.getJSONArray("tags");

        for (int j = 0; j < tags.length(); j++) {
          NewsTags nt = new NewsTags();
          JSONObject tagData = tags.getJSONObject(j);
          nt.setTag(tagData.optInt("id"));
          // Tag order defaults to Integer.MAX_VALUE.
          nt.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          nt.setNews(newsModel.getId());

          newsTagsDAO.createOrUpdate(nt);
        }
      }

      /* Create News Localization Model */
      if (newsData.has("localization")) {
        HashMap<String, NewsLocalization> localizations = new HashMap<String, NewsLocalization>();
        JSONArray locArray = newsData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          NewsLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new NewsLocalization();
            localization.setOwnerId(newsModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          if (field.equals("title")) {
            localization.setTitle(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        saveLocaLization(NewsLocalization.class, localizations.values(), newsModel.getId());
      }

      // The news row is written last, after its submodule, tags and localizations.
      newsDAO.createOrUpdate(newsModel);
    }
  }

  /**
   * Static so other code can apply a schedules section with its own context and helper. With
   * isMeetings true every program is stored as private and, when a row already exists, as
   * favorite.
   */
  public static void fetchPrograms(JSONObject jsonObject, Context context, SQLiteDataHelper helper, boolean isMeetings) throws JSONException, ParseException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject programData;

    RuntimeExceptionDao<ProgramModel, Integer> programsDAO = helper.getProgramsDAO();
    RuntimeExceptionDao<ProgramsTags, Integer> programTagsDAO = helper.getProgramTagsDAO();
    RuntimeExceptionDao<ProgramsSpeakers, Integer> programSpeakersDAO = helper.getProgramsSpeakersDAO();
    RuntimeExceptionDao<ProgramsUsers, Integer> programUsersDAO = helper.getProgramsUsersDAO();
    RuntimeExceptionDao<ProgramSession, Integer> programSessionsDAO = helper.getProgramSessionsDAO();
    RuntimeExceptionDao<ProgramPdfModel, Integer> programPdfDAO = helper.getProgramPdfDao();

    // Collects the program–PDF relations removed during this call; any left in the list when the
    // file check below runs have their local PDF file deleted.
    List<ProgramPdfModel> pdfToDelete = new ArrayList<>();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      programsDAO.deleteById(id);
      programTagsDAO.delete(programTagsDAO.queryForEq("program", id));
      programSpeakersDAO.delete(programSpeakersDAO.queryForEq("program", id));
      programUsersDAO.delete(programUsersDAO.queryForEq("program", id));
      List<ProgramPdfModel> deletePdfModels = programPdfDAO.queryForEq("program", id);
      pdfToDelete.addAll(deletePdfModels);
      programPdfDAO.delete(deletePdfModels);
      staticRemoveLocalization(helper, com.zalsano.nextel.models.localization.ProgramLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      programData = updated.getJSONObject(i).getJSONObject("fields");

      /* Program Model */
      ProgramModel programModel = new ProgramModel();
      programModel.setId(programData.optInt("id"));
      programModel.setOrganization(programData.optString("organization"));
      programModel.setLocation(programData.optInt("location-id"));
      programModel.setImage(programData.optInt("logo-id", -1));
      programModel.setParticipants(programData.optString("participants"));
      programModel.setSessionsEnabled(programData.optBoolean("sessionsEnabled"));
      programModel.setGeneral(programData.optBoolean("general"));
      // isMeetings overrides the server flag; otherwise "isPrivate" decides.
      programModel.setPrivate(isMeetings || programData.optBoolean("isPrivate"));
      programModel.setRatingEnabled(programData.optBoolean("ratingEnabled"));

      programModel.setTheme(programData.optInt("topic-id", -1));
      // A missing or malformed start or end time throws ParseException from DateUtils.PROGRAMS and
      // fails the whole update.
      programModel.setStartTime(DateUtils.PROGRAMS.parse(programData.optString("start-time")));
      programModel.setEndTime(DateUtils.PROGRAMS.parse(programData.optString("end-time")));
      programModel.setIsInEvent(programData.optBoolean("hasAccount"));
      programModel.setEventId(programData.optInt("accountId", 0));
      programModel.setVirtualUser(programData.optInt("virtualUserId", 0));

      // All relation rows of the program are cleared first, so each list in this entry replaces
      // the stored one and a missing list leaves none.
      programTagsDAO.delete(programTagsDAO.queryForEq("program", programModel.getId()));
      programSpeakersDAO.delete(programSpeakersDAO.queryForEq("program", programModel.getId()));
      programUsersDAO.delete(programUsersDAO.queryForEq("program", programModel.getId()));
      programSessionsDAO.delete(programSessionsDAO.queryForEq("program", programModel.getId()));
      staticRemoveLocalization(helper, ProgramLocalization.class, programModel.getId());

      /**
       * Remove old satellites links (PDFs)
       */
      List<ProgramPdfModel> deletePdfModels = programPdfDAO.queryForEq("program", programModel.getId());
      pdfToDelete.addAll(deletePdfModels);
      programPdfDAO.delete(deletePdfModels);

      if (programData.has("pdfs")) {
        JSONArray pdfArray = programData.getJSONArray("pdfs");

        for (int j = 0; j < pdfArray.length(); j++) {
          JSONObject pdfObject = pdfArray.getJSONObject(j);

          PdfModel pdfModel = new PdfModel();
          // getInt and getString make id, title and link mandatory; a PDF entry missing one of
          // them fails the update.
          pdfModel.setId(pdfObject.getInt("id"));
          pdfModel.setTitle(pdfObject.getString("title"));
          pdfModel.setLink(pdfObject.getString("link"));

          ProgramPdfModel program_pdf = new ProgramPdfModel();
          program_pdf.setPdf(pdfModel.getId());
          program_pdf.setProgram(programModel.getId());

          // The PDF row itself is upserted by id, and the relation row links it to this program.
          helper.getPdfModelDao().createOrUpdate(pdfModel);
          programPdfDAO.createOrUpdate(program_pdf);

          //no need to delete this file
          pdfToDelete.remove(program_pdf);
        }
      }

      /**
       * Delete unused PDF's
       */
      for (ProgramPdfModel pdfModel : pdfToDelete) {
        // This loop runs once per program, over every relation collected so far in this call;
        // FilesUtils.getPdfFile maps a PDF id to its local file, and a missing file is skipped.
        File file = FilesUtils.getPdfFile(context, pdfModel.getPdf().getId());
        if (file.exists()) {
          file.delete();
        }
      }

      /* Create Program-Tags Model */
      if (programData.has("tags")) {

        // has() guards the key, and optJSONArray returns the list when the value is an array.
        JSONArray tempArray = programData.optJSONArray("tags");

        for (int j = 0; j < tempArray.length(); j++) {
          JSONObject tagData = tempArray.getJSONObject(j);
          ProgramsTags pt = new ProgramsTags();
          pt.setTag(tagData.optInt("id"));
          pt.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          pt.setProgram(programModel.getId());

          programTagsDAO.createOrUpdate(pt);
        }
      }

      /* Create Program-Speakers Model */
      if (programData.has("speakers")) {
        JSONArray tempArray = programData.optJSONArray("speakers");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramsSpeakers ps = new ProgramsSpeakers();
          JSONObject speakerData = tempArray.getJSONObject(j);
          ps.setProgram(programModel.getId());
          ps.setPerson(speakerData.optInt("id"));
          // Speaker and user order default to 0, unlike tags, which default to Integer.MAX_VALUE.
          ps.setSequenceNumber(speakerData.optInt("order"));

          programSpeakersDAO.createOrUpdate(ps);
        }
      }

      if (programData.has("users")) {
        JSONArray tempArray = programData.optJSONArray("users");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramsUsers pu = new ProgramsUsers();
          JSONObject userData = tempArray.getJSONObject(j);
          pu.setProgram(programModel.getId());
          pu.setUser(userData.optInt("id"));
          pu.setSequenceNumber(userData.optInt("order"));

          programUsersDAO.createOrUpdate(pu);
        }
      }

      /* Create Program-Sessions Model */
      if (programData.has("sessions")) {
        JSONArray tempArray = programData.optJSONArray("sessions");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramSession ps = new ProgramSession();
          ps.setProgram(programModel.getId());
          // "sessions" holds plain session ids.
          ps.setSession(tempArray.getInt(j));

          programSessionsDAO.createOrUpdate(ps);
        }
      }

      /* Create Program Localization Model */
      if (programData.has("localization")) {
        HashMap<String, com.zalsano.nextel.models.localization.ProgramLocalization> localizations = new HashMap<String, com.zalsano.nextel.models.localization.ProgramLocalization>();
        JSONArray locArray = programData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          com.zalsano.nextel.models.localization.ProgramLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new com.zalsano.nextel.models.localization.ProgramLocalization();
            localization.setOwnerId(programModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          if (field.equals("title")) {
            localization.setTitle(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        // The static variant is used because this method has no instance helper.
        staticSaveLocaLization(helper, com.zalsano.nextel.models.localization.ProgramLocalization.class, localizations.values(), programModel.getId());
      }

      // Favorite and rating live only on the device, so they are read from the stored row before
      // it is overwritten. A new program keeps the model defaults for both.
      ProgramModel oldOne = programsDAO.queryForId(programModel.getId());

      if (oldOne != null) {
        // Favorite becomes true for meetings, for general programs or when the stored row was
        // already a favorite.
        programModel.setFavorite(isMeetings || programModel.isGeneral() || oldOne.isFavorite());
        //an existing rating is kept when an update comes
        if (oldOne.getRating() > 0) {
          programModel.setRating(oldOne.getRating());
        }
      }

      programsDAO.createOrUpdate(programModel);
    }
  }

  private void fetchSpeakers(JSONObject jsonObject) throws JSONException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject speakerData;

    RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = sqLiteHelper.getSpeakersDAO();
    RuntimeExceptionDao<SpeakersTags, Integer> speakersTagsDAO = sqLiteHelper.getSpeakersTagsDAO();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      speakersDAO.deleteById(id);
      // Speaker tag relations are removed with the speaker row.
      speakersTagsDAO.delete(speakersTagsDAO.queryForEq("speaker", id));
      removeLocalization(SpeakerLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      speakerData = updated.getJSONObject(i).getJSONObject("fields");

      /* Speaker Model */
      SpeakerModel speakerModel = new SpeakerModel();
      speakerModel.setPosition(speakerData.optString("position"));
      speakerModel.setId(speakerData.optInt("id"));
      // A missing insertion becomes an empty string.
      speakerModel.setInsertion(speakerData.optString("insertion", ""));
      speakerModel.setPhoneNumber(speakerData.optString("phone"));
      speakerModel.setAddress(speakerData.optString("address"));
      speakerModel.setEmail(speakerData.optString("email"));
      speakerModel.setCompanyName(speakerData.optString("company"));
      speakerModel.setWebsite(speakerData.optString("web-site"));
      speakerModel.setTwitterUrl(speakerData.optString("twitterUrl"));
      speakerModel.setLinkedinUrl(speakerData.optString("linkedinUrl"));
      speakerModel.setImage(speakerData.optInt("logo-id", -1));
      speakerModel.setNameTitle(speakerData.optString("title"));
      speakerModel.setIsInEvent(speakerData.optBoolean("hasAccount"));
      speakerModel.setEventId(speakerData.optInt("accountId", 0));

      removeLocalization(SpeakerLocalization.class, speakerModel.getId());
      // Tags are cleared and then rebuilt from this entry.
      speakersTagsDAO.delete(speakersTagsDAO.queryForEq("speaker", speakerModel.getId()));

      /* Create Speaker-Tags Model */
      if (speakerData.has("tags")) {
        JSONArray tags = speakerData.getJSONArray("tags");
        for (int j = 0; j < tags.length(); j++) {
          JSONObject tagData = tags.getJSONObject(j);
          SpeakersTags st = new SpeakersTags();

          st.setTagId(tagData.optInt("id"));
          st.setSpeaker(speakerModel.getId());
          st.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          speakersTagsDAO.createOrUpdate(st);
        }
      }

      /* Create Speaker localization Model */
      if (speakerData.has("localization")) {
        HashMap<String, SpeakerLocalization> localizations = new HashMap<String, SpeakerLocalization>();
        JSONArray locArray = speakerData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          SpeakerLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new SpeakerLocalization();
            localization.setOwnerId(speakerModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          // Names are localized: "firstname" and "lastname" arrive as localization fields, not as
          // plain fields of the record.
          if (field.equals("firstname")) {
            localization.setFirstName(value);
          } else if (field.equals("lastname")) {
            localization.setLastName(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        saveLocaLization(SpeakerLocalization.class, localizations.values(), speakerModel.getId());
      }

      // The favorite flag is carried over from the stored row, false for a new speaker.
      SpeakerModel oldOne = speakersDAO.queryForId(speakerModel.getId());
      speakerModel.setFavorite(oldOne != null && oldOne.isFavorite());

      speakersDAO.createOrUpdate(speakerModel);
    }
  }

  private void fetchParticipants(JSONObject jsonObject) throws JSONException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject participantsData;

    RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = sqLiteHelper.getParticipantsDAO();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      // Participants have no relation tables here, so deletion removes only the row and its
      // localizations.
      participantsDAO.deleteById(id);
      removeLocalization(ParticipantLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      participantsData = updated.getJSONObject(i).getJSONObject("fields");

      /* Participants Model */
      ParticipantModel participantsModel = new ParticipantModel();
      participantsModel.setNameTitle(participantsData.optString("title"));
      participantsModel.setPosition(participantsData.optString("position"));
      participantsModel.setId(participantsData.optInt("id"));
      participantsModel.setInsertion(participantsData.optString("insertion", ""));
      participantsModel.setPhoneNumber(participantsData.optString("phone"));
      participantsModel.setAddress(participantsData.optString("address"));
      participantsModel.setEmail(participantsData.optString("email"));
      participantsModel.setCompanyName(participantsData.optString("company"));
      participantsModel.setWebsite(participantsData.optString("web-site"));
      participantsModel.setImage(participantsData.optInt("logo-id", -1));
      participantsModel.setTwitterUrl(participantsData.optString("twitterUrl"));
      participantsModel.setLinkedinUrl(participantsData.optString("linkedinUrl"));
      participantsModel.setFacebook(participantsData.optString("facebookUrl"));
      participantsModel.setIsInEvent(participantsData.optBoolean("hasAccount"));
      // "accountId" ties the participant to an event and is 0 when absent.
      participantsModel.setEventId(participantsData.optInt("accountId", 0));

      removeLocalization(ParticipantLocalization.class, participantsModel.getId());

      if (participantsData.has("localization")) {
        HashMap<String, com.zalsano.nextel.models.localization.ParticipantLocalization> localizations
            = new HashMap<String, com.zalsano.nextel.models.localization.ParticipantLocalization>();
        JSONArray locArray = participantsData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          com.zalsano.nextel.models.localization.ParticipantLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new com.zalsano.nextel.models.localization.ParticipantLocalization();
            localization.setOwnerId(participantsModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          // As for speakers, names come from the localization list.
          if (field.equals("firstname")) {
            localization.setFirstName(value);
          } else if (field.equals("lastname")) {
            localization.setLastName(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }

        saveLocaLization(ParticipantLocalization.class, localizations.values(), participantsModel.getId());
      }

      // The favorite flag is carried over from the stored row, false for a new participant.
      ParticipantModel oldOne = participantsDAO.queryForId(participantsModel.getId());
      participantsModel.setFavorite(oldOne != null && oldOne.isFavorite());
      participantsDAO.createOrUpdate(participantsModel);
    }
  }

	public void fetchAuctions(JSONObject jsonObject) throws Exception {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<AuctionModel, Integer> auctionsDAO = sqLiteHelper.getAuctionDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			auctionsDAO.deleteById(id);
			removeLocalization(AuctionLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			AuctionModel model = new AuctionModel();
			JSONObject auctionData = updated.getJSONObject(i).getJSONObject("fields");
			// getInt makes the id mandatory; a missing id fails the update.
			model.setId(auctionData.getInt("id"));
			model.setImage(auctionData.optInt("logo-id"));
			// "exhibitorId" links the auction to an exhibitor id.
			model.setExhibitor(auctionData.optInt("exhibitorId"));

			removeLocalization(AuctionLocalization.class, model.getId());
			if(auctionData.has("localization")) {
				HashMap<String, AuctionLocalization> localizations = new HashMap<>();
				JSONArray locArray = auctionData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						AuctionLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new AuctionLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						// "title" and "description" are the only localization fields stored.
						if(field.equals("title")) {
							localization.setTitle(value);
						} else if(field.equals("description")) {
							localization.setDescription(value);
						}
					}
				}
				saveLocaLization(AuctionLocalization.class, localizations.values(), model.getId());
			}

			auctionsDAO.createOrUpdate(model);
		}
	}

	public void fetchNovelties(JSONObject jsonObject) throws Exception {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO = sqLiteHelper.getNoveltiesDAO();
		RuntimeExceptionDao<NoveltiesLocations, Integer> noveltiesLocationsDAO = sqLiteHelper.getNoveltiesLocationsDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			noveltiesDAO.deleteById(id);
			removeLocalization(NoveltiesLocalization.class, id);
			// Location relations are removed by novelty id together with the row.
			noveltiesLocationsDAO.delete(noveltiesLocationsDAO.queryForEq("novelty", id));
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject noveltiesData = updated.getJSONObject(i).getJSONObject("fields");
			NoveltiesModel model = new NoveltiesModel();
			model.setId(noveltiesData.getInt("id"));
			model.setImage(noveltiesData.optInt("logo-id"));
			model.setLink(noveltiesData.optString("linkToJuryReport"));
			// "ratingId" is stored as the range reference, -1 when absent.
			model.setRange(noveltiesData.optInt("ratingId", -1));

			removeLocalization(NoveltiesLocalization.class, model.getId());
			// Location relations are cleared and rebuilt from this entry's list of location ids.
			noveltiesLocationsDAO.delete(noveltiesLocationsDAO.queryForEq("novelty", model.getId()));

			if(noveltiesData.has("locations")) {
				NoveltiesLocations nl;
				JSONArray locData = noveltiesData.getJSONArray("locations");
				for(int j = 0; j < locData.length(); j++) {
					nl = new NoveltiesLocations();
					nl.setNovelty(model.getId());
					nl.setLocation(locData.getInt(j));
					noveltiesLocationsDAO.createOrUpdate(nl);
				}
			}

			if(noveltiesData.has("localization")) {
				HashMap<String, NoveltiesLocalization> localizations = new HashMap<>();
				JSONArray locArray = noveltiesData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						NoveltiesLocalization nol = localizations.get(locale);
						if(nol == null) {
							nol = new NoveltiesLocalization();
							nol.setOwnerId(model.getId());
							nol.setLanguage(locale);
							localizations.put(locale, nol);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							nol.setTitle(value);
						} else if(field.equals("briefDescription")) {
							nol.setBriefDescr(value);
						} else if(field.equals("fullDescription")) {
							nol.setFullDescr(value);
						}
					}
				}
				saveLocaLization(NoveltiesLocalization.class, localizations.values(), model.getId());
			}

			// The favorite flag is kept from the stored row, as for exhibitors and tourist info.
			NoveltiesModel favoriteModel = noveltiesDAO.queryForId(model.getId());
			model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
			noveltiesDAO.createOrUpdate(model);
		}
	}

	public void fetchRanges(JSONObject jsonObject) throws Exception {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<RangeModel, Integer> rangesDAO = sqLiteHelper.getRangesDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			rangesDAO.deleteById(id);
			removeLocalization(RangeLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject rangesData = updated.getJSONObject(i).getJSONObject("fields");
			RangeModel model = new RangeModel();
			model.setId(rangesData.getInt("id"));
			model.setImage(rangesData.optInt("logo-id"));
			// The numeric value is stored as sent, 0 when absent.
			model.setValue(rangesData.optInt("value"));

			removeLocalization(RangeLocalization.class, model.getId());
			if(rangesData.has("localization")) {
				HashMap<String, RangeLocalization> localizations = new HashMap<>();
				JSONArray locArray = rangesData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						RangeLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new RangeLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						// "alias" is the only localized field of a range.
						if(field.equals("alias")) {
							localization.setAlias(value);
						}
					}
				}
				saveLocaLization(RangeLocalization.class, localizations.values(), model.getId());
			}

			rangesDAO.createOrUpdate(model);
		}
	}

	private void fetchTouristInfo(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDAO = sqLiteHelper.getTouristDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			touristInfoDAO.deleteById(id);
			removeLocalization(TouristicInfoLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject tourInfoData = updated.getJSONObject(i).getJSONObject("fields");
			TouristInfoModel model = new TouristInfoModel();
			model.setId(tourInfoData.optInt("id"));
			model.setOrder(tourInfoData.optInt("order"));
			model.setImage(tourInfoData.optInt("logo-id", -1));
			// "mapIconId" links the entry to a MapIconModel id from the map-icons section.
			model.setMapIcon(tourInfoData.optInt("mapIconId"));
			model.setWebSite(tourInfoData.optString("website"));
			model.setEMail(tourInfoData.optString("email"));
			model.setPhone(tourInfoData.optString("phone"));
			model.setAddress(tourInfoData.optString("address"));
			model.setLatitude((float) tourInfoData.optDouble("latitude", 0));
			model.setLongitude((float) tourInfoData.optDouble("longitude", 0));
			model.setYoutube(tourInfoData.optString("youtubeUrlLink"));
			model.setPdfUrl(tourInfoData.optString("pdfUrl"));
			model.setCategory(tourInfoData.optInt("categoryId"));
			model.setAltitude(tourInfoData.optInt("altitude", 0));
			// Shown in the info list by default and left out of the points-of-interest list unless
			// the server says otherwise.
			model.setDisplayInInfoList(tourInfoData.optBoolean("displayInInfoList", true));
			model.setDisplayInPoiList(tourInfoData.optBoolean("displayInPoiList", false));

			removeLocalization(TouristicInfoLocalization.class, model.getId());
			if(tourInfoData.has("localization")) {
				HashMap<String, TouristicInfoLocalization> localizations = new HashMap<>();
				JSONArray locArray = tourInfoData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						TouristicInfoLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new TouristicInfoLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							localization.setTitle(value);
						} else if(field.equals("briefDescription")) {
							localization.setBriefDescr(value);
						} else if(field.equals("fullDescription")) {
							localization.setFullDescr(value);
						}
					}
				}
				saveLocaLization(TouristicInfoLocalization.class, localizations.values(), model.getId());
			}

			// The favorite flag is carried over from the stored row, false for a new entry.
			TouristInfoModel favoriteModel = touristInfoDAO.queryForId(model.getId());
			model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
			touristInfoDAO.createOrUpdate(model);
		}
	}

	private void fetchCategories(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = sqLiteHelper.getCategoriesDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			categoriesDAO.deleteById(id);
			removeLocalization(CategoryLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject categoryData = updated.getJSONObject(i).getJSONObject("fields");
			CategoryModel model = new CategoryModel();
			model.setId(categoryData.optInt("id"));
			model.setOrder(categoryData.optInt("order"));
			// A missing logo id becomes -1.
			model.setImage(categoryData.optInt("logo-id", -1));

			removeLocalization(CategoryLocalization.class, model.getId());
			if(categoryData.has("localization")) {
				HashMap<String, CategoryLocalization> localizations = new HashMap<>();
				JSONArray locArray = categoryData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						CategoryLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new CategoryLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						// "title" is the only localized field of a category.
						if(field.equals("title")) {
							localization.setTitle(value);
						}
					}
				}
				saveLocaLization(CategoryLocalization.class, localizations.values(), model.getId());
			}

			categoriesDAO.createOrUpdate(model);
		}
	}

	private void fetchMapIcons(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = sqLiteHelper.getMapIconsDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			// Map icons have no localizations or relations, so ids are deleted directly.
			mapIconsDAO.deleteById(deleted.getInt(i));
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject mapIconData = updated.getJSONObject(i).getJSONObject("fields");
			MapIconModel model = new MapIconModel();
			model.setId(mapIconData.optInt("id"));
			// The icon image is an image id from the logos section.
			model.setImage(mapIconData.optInt("logo-id"));
			mapIconsDAO.createOrUpdate(model);
		}
	}

	private void fetchBeacons(JSONObject jObject) throws JSONException {
		JSONArray updated = jObject.getJSONArray("updated");
		JSONArray deleted = jObject.getJSONArray("deleted");

		RuntimeExceptionDao<BeaconModel, Integer> beaconDAO = sqLiteHelper.getBeaconDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int deletedBeaconId = deleted.getInt(i);
			beaconDAO.deleteById(deletedBeaconId);
			// Deleting a beacon also removes its floor position, its actions and its exhibitor
			// links.
			removeBeaconFloorReferenceByBeacon(deletedBeaconId);
			removeBeaconActions(deletedBeaconId);
			removeBeaconExhibitorRelationsForBeacon(deletedBeaconId);
		}

		for(i = 0; i < updated.length(); i++) {
			// Each beacon is parsed inside its own try, so a bad entry is logged and skipped while
			// the remaining beacons are still applied.
			try {
				JSONObject jBeacon = updated.getJSONObject(i).getJSONObject("fields");
				BeaconModel model = new BeaconModel();
				// The row id comes from "serverId"; it, "mac" and "UUID" are mandatory because get
				// methods throw when they are missing.
				model.setId(jBeacon.getInt("serverId"));
				model.setMacAddress(jBeacon.getString("mac"));
				model.setUuid(jBeacon.getString("UUID"));
				// Major and minor arrive as decimal strings; Integer.parseInt throws
				// NumberFormatException on anything else, which skips this beacon.
				model.setMajor(Integer.parseInt(jBeacon.getString("majorDecimal")));
				model.setMajorHex(jBeacon.optString("majorHex"));
				model.setMinor(Integer.parseInt(jBeacon.getString("minorDecimal")));
				model.setMinorHex(jBeacon.optString("minorHex"));

				// ensure that floor and coordinates were assigned
				BeaconFloorReference floorRef = null;
				// Each coordinate defaults to -1 when absent, which fails the check below.
				int floorId = jBeacon.optInt("floorId", -1);
				int x = jBeacon.optInt("x", -1);
				int y = jBeacon.optInt("y", -1);
				int z = jBeacon.optInt("z", -1);

				// Floor and location data exist?
				if(floorId > 0 && x >= 0 && y >= 0 && z >= 0) {
					floorRef = new BeaconFloorReference();
					floorRef.setBeacon(model.getId());
					floorRef.setOwnerFloor(floorId);
					floorRef.setRelativeX(x);
					floorRef.setRelativeY(y);
					floorRef.setRelativeZ(z);
				}

				// look for associated exhibitors (list of exhibitor ids)
				List<BeaconsExhibitors> relatedExhibitors = null;
				JSONArray jExhibitors = jBeacon.optJSONArray("exhibitors");
				// A missing or empty exhibitors list leaves relatedExhibitors null and no links
				// are created.
				if(jExhibitors != null && jExhibitors.length() > 0) {
					relatedExhibitors = new ArrayList<>(jExhibitors.length());
					for(int j = 0; j < jExhibitors.length(); j++) {
						BeaconsExhibitors relation = new BeaconsExhibitors();
						relation.setBeacon(model.getId());
						relation.setExhibitor(jExhibitors.getInt(j));
						relatedExhibitors.add(relation);
					}
				}

				List<BeaconRelatedActionModel> beaconActions = null;
				JSONArray jActions = jBeacon.optJSONArray("actions");
				if(jActions != null && jActions.length() > 0) {
					beaconActions = new ArrayList<>(jActions.length());
					for(int j = 0; j < jActions.length(); j++) {
						JSONObject jAction = jActions.getJSONObject(j);
						// Each action has its own try, so one with a missing "conditionType" or
						// "actionType" is logged and dropped while the beacon and its other
						// actions are kept.
						try {
							BeaconRelatedActionModel action = new BeaconRelatedActionModel();
							action.setOwnerId(model.getId());
							action.setActionMessage(jAction.optString("actionMessage", ""));
							action.setActionTitle(jAction.optString("actionTitle", ""));
							// The link defaults to null rather than an empty string when no URL is
							// sent.
							action.setLink(jAction.optString("actionUrl", null));
							action.setRepeatable(jAction.optBoolean("isRepeatable"));
							action.setRepeatInterval(jAction.optInt("repeatInterval"));
							action.setNeedSaveNotificationToDb(jAction.optBoolean("displayInList"));
							// Condition codes map as 2 to leaving the area and 3 to staying in it;
							// any other code means entering the area.
							switch(jAction.getInt("conditionType")) {
								case 2:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.LEAVING_AREA);
									break;
								case 3:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.STAYING_IN_AREA);
									break;
								default:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.ENTERING_AREA);
							}

							// Action codes map as 2 to loading a URL, 3 to audio and 4 to video;
							// any other code shows a notification.
							switch(jAction.getInt("actionType")) {
								case 2:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_LOAD_URL);
									break;
								case 3:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_PLAY_AUDIO);
									break;
								case 4:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_PLAY_VIDEO);
									break;
								default:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_NOTIFICATION);
							}

							// Proximity is read from the beacon object, not the action, so every
							// action of one beacon gets the same area; codes 1 to 3 map to
							// immediate, near and far, anything else to not in range.
							switch(jBeacon.optInt("proximity")) {
								case 1:
									action.setProximityDefinition(ProximityArea.AREA_IMMEDIATE);
									break;
								case 2:
									action.setProximityDefinition(ProximityArea.AREA_NEAR);
									break;
								case 3:
									action.setProximityDefinition(ProximityArea.AREA_FAR);
									break;
								default:
									action.setProximityDefinition(ProximityArea.NOT_IN_RANGE);
							}

							beaconActions.add(action);
						} catch(Exception e) {
							Log.w(DiffUpdateTask.class.getSimpleName(), "Parse beacon exception: " + e.getMessage());
							e.printStackTrace();
						}
					}
				}

				// remove all beacon-related data after successful parsing
				removeBeaconActions(model.getId());
				// Removal happens only after all parsing above succeeded, so a beacon that throws
				// earlier keeps its previous floor position, actions and exhibitor links.
				removeBeaconFloorReferenceByBeacon(model.getId());
				removeBeaconExhibitorRelationsForBeacon(model.getId());

				// create associated objects
				if(floorRef != null) {
					// The beacon position row is created only when the check above produced one.
					sqLiteHelper.getBeaconFloorReferenceDAO().createOrUpdate(floorRef);
				}
				if(beaconActions != null) {
					for(BeaconRelatedActionModel action : beaconActions) {
						sqLiteHelper.getBeaconActionDAO().createOrUpdate(action);
					}
				}
				if(relatedExhibitors != null) {
					for(BeaconsExhibitors relation : relatedExhibitors) {
						sqLiteHelper.getBeaconsExhibitorsRelationDao().createOrUpdate(relation);
					}
				}

				// The beacon row is written after its floor position, actions and exhibitor links.
				sqLiteHelper.getBeaconDAO().createOrUpdate(model);
			} catch(Exception e) {
				Log.w(DiffUpdateTask.class.getSimpleName(), "Parse beacon exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

    private void fetchFacility(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<FacilityModel, Integer> facilitiesDAO = sqLiteHelper.getFacilitiesDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            facilitiesDAO.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            FacilityModel model = new FacilityModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            // "categoryId" and "locationId" link the facility to a category and a location id.
            model.setCategory(object.optInt("categoryId"));
            model.setLocation(object.optInt("locationId"));
            model.setOrder(object.optInt("order"));
            // The URL is stored as sent, empty when absent.
            model.setUrl(object.optString("url"));
            removeLocalization(FacilityLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, FacilityLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FacilityLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new FacilityLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            localization.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(FacilityLocalization.class, localizations.values(), model.getId());
            }
            facilitiesDAO.createOrUpdate(model);
        }
    }

    private void fetchHorecas(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<HorecasModel, Integer> horecasDAO = sqLiteHelper.getHorecasDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            horecasDAO.deleteById(id);
            removeLocalization(HorecasLocalization.class, id);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            HorecasModel model = new HorecasModel();
            // Horecas are stored with the same fields and keys as facilities, in their own table.
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setCategory(object.optInt("categoryId"));
            model.setLocation(object.optInt("locationId"));
            model.setOrder(object.optInt("order"));
            model.setUrl(object.optString("url"));
            removeLocalization(HorecasLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, HorecasLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        HorecasLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new HorecasLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            localization.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            localization.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(HorecasLocalization.class, localizations.values(), model.getId());
            }
            horecasDAO.createOrUpdate(model);
        }
    }

    private void fetchDevices(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<DeviceModel, Integer> deviceDAO = sqLiteHelper.getDeviceDao();
        RuntimeExceptionDao<FileEntityDevice, Integer> fileEntityDevicesDAO = sqLiteHelper.getFileEntityDeviceDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            deviceDAO.deleteById(deletedId);
            removeLocalization(DeviceLocalization.class, deletedId);
            // File-entity links are removed with the device.
            fileEntityDevicesDAO.delete(fileEntityDevicesDAO.queryForEq("device", deletedId));
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            DeviceModel model = new DeviceModel();
            model.setId(data.optInt("id"));
            model.setName(data.optString("name"));
            model.setSerialNumber(data.optString("serialNumber"));
            model.setImage(data.optInt("logo-id", -1));
            removeLocalization(DeviceLocalization.class, model.getId());
            // Links are cleared and rebuilt from "pdfs", which holds plain file entity ids.
            fileEntityDevicesDAO.delete(fileEntityDevicesDAO.queryForEq("device", model.getId()));
            if (data.has("pdfs")) {
                JSONArray tempArray = data.optJSONArray("pdfs");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityDevice fed = new FileEntityDevice();
                    fed.setFileEntity(tempArray.getInt(j));
                    fed.setDevice(model.getId());
                    fileEntityDevicesDAO.createOrUpdate(fed);
                }
            }
            if (data.has("localization")) {
                HashMap<String, DeviceLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        DeviceLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new DeviceLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // Only "description" and "extraInfo" are stored as localized device text.
                        if (field.equals("description"))
                            localization.setDescription(value);
                        else if (field.equals("extraInfo"))
                            localization.setExtraInfo(value);
                    }
                }
                saveLocaLization(DeviceLocalization.class, localizations.values(), model.getId());
            }
            // The favorite flag is carried over from the stored row, false for a new device.
            DeviceModel favoriteModel = deviceDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            deviceDAO.createOrUpdate(model);
        }
    }

    private void fetchDeviceErrors(JSONObject jsonObject) throws JSONException, SQLException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<DeviceErrorModel, Integer> deviceErrorsDAO = sqLiteHelper.getDeviceErrorDao();
        RuntimeExceptionDao<DeviceErrorSolution, Integer> deviceErrorsSolutionsDAO = sqLiteHelper.getDeviceErrorSolutionDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            deviceErrorsDAO.deleteById(deletedId);
            removeLocalization(DeviceErrorLocalization.class, deletedId);
            // Solution rows of the error are removed with it.
            deviceErrorsSolutionsDAO.delete(deviceErrorsSolutionsDAO.queryForEq("deviceError", deletedId));
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            DeviceErrorModel model = new DeviceErrorModel();
            model.setId(data.optInt("id"));
            model.setDevice(data.optInt("deviceId"));
            removeLocalization(DeviceErrorLocalization.class, model.getId());
            // All stored solutions of this error are removed before the new list is inserted, so
            // the lookup below finds only solutions created earlier in this same loop.
            deviceErrorsSolutionsDAO.delete(deviceErrorsSolutionsDAO.queryForEq("deviceError", model.getId()));
            if (data.has("localization")) {
                HashMap<String, DeviceErrorLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        DeviceErrorLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new DeviceErrorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");

                        switch (field) {
                            case "title":
                                localization.setTitle(value);
                                break;
                            case "description":
                                localization.setDescription(value);
                                break;
                        }
                    }
                }
                saveLocaLization(DeviceErrorLocalization.class, localizations.values(), model.getId());
            }
            if (data.has("solutions")) {
                JSONArray tempArray = data.optJSONArray("solutions");
                for (int j = 0; j < tempArray.length(); j++) {
                    JSONObject solutionData = tempArray.getJSONObject(j);
                    DeviceErrorSolution des = new DeviceErrorSolution();
                    // A solution is identified by its error and its user group; "userGroupId"
                    // defaults to 0.
                    des.setUserGroup(solutionData.optInt("userGroupId"));
                    des.setDeviceError(model.getId());
                    // When the same user group appears twice in one entry, the earlier solution
                    // and its localizations are deleted here, so the last one listed wins.
                    DeviceErrorSolution test = deviceErrorsSolutionsDAO.queryBuilder().where()
                            .eq("deviceError", des.getDeviceError()).and().eq("userGroup", des.getUserGroup())
                            .queryForFirst();
                    if (test != null) {
                        deviceErrorsSolutionsDAO.deleteById(test.getGeneratedId());
                        removeLocalization(DeviceErrorSolutionLocalization.class, test.getGeneratedId());
                    }
                    // createIfNotExists returns the stored object with its generated id, which
                    // then owns the solution's localizations.
                    DeviceErrorSolution savedSolution = deviceErrorsSolutionsDAO.createIfNotExists(des);
                    removeLocalization(DeviceErrorSolutionLocalization.class, savedSolution.getGeneratedId());
                    if (solutionData.has("localization")) {
                        HashMap<String, DeviceErrorSolutionLocalization> localizations = new HashMap<>();
                        JSONArray locArray = solutionData.getJSONArray("localization");
                        for (int z = 0; z < locArray.length(); z++) {
                            JSONObject fieldData = locArray.getJSONObject(z);
                            String locale = fieldData.optString("locale");
                            if (Global.availableLanguages.contains(locale)) {
                                DeviceErrorSolutionLocalization localization = localizations.get(locale);
                                if (localization == null) {
                                    localization = new DeviceErrorSolutionLocalization();
                                    // Solution localizations are owned by the generated solution
                                    // id, not by the error id.
                                    localization.setOwnerId(savedSolution.getGeneratedId());
                                    localization.setLanguage(locale);
                                    localizations.put(locale, localization);
                                }
                                String value = fieldData.optString("value");
                                String field = fieldData.optString("field");

                                switch (field) {
                                    case "description":
                                        localization.setDescription(value);
                                        break;
                                }
                            }
                        }
                        saveLocaLization(DeviceErrorSolutionLocalization.class, localizations.values(), savedSolution.getGeneratedId());
                    }
                }
            }

            // The error row is written after its localizations and solutions.
            deviceErrorsDAO.createOrUpdate(model);
        }
    }

    private void fetchUserGroups(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<UserGroupModel, Integer> userGroupsDao = sqLiteHelper.getUserGroupDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            userGroupsDao.deleteById(deletedId);
            removeLocalization(UserGroupLocalization.class, deletedId);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            UserGroupModel model = new UserGroupModel();
            // A user group keeps only id, order and an optional logo, -1 when absent.
            model.setId(data.optInt("id"));
            model.setOrder(data.optInt("order"));
            model.setImage(data.optInt("logo-id", -1));
            removeLocalization(UserGroupLocalization.class, model.getId());

            if (data.has("localization")) {
                HashMap<String, UserGroupLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        UserGroupLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new UserGroupLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // "title" is the only localized field of a user group.
                        if (field.equals("title"))
                            localization.setTitle(value);
                    }
                }
                saveLocaLization(UserGroupLocalization.class, localizations.values(), model.getId());
            }

            userGroupsDao.createOrUpdate(model);
        }
    }

    private void fetchFileEntities(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = sqLiteHelper.getFileEntityDao();
        RuntimeExceptionDao<FileEntityTags, Integer> fileEntityTagsDao = sqLiteHelper.getFileEntityTagsDao();
        RuntimeExceptionDao<FileEntityUserGroup, Integer> fileEntityUserGroupsDao = sqLiteHelper.getFileEntityUserGroupDao();
        RuntimeExceptionDao<FileEntityDevice, Integer> fileEntityDevicesDao = sqLiteHelper.getFileEntityDeviceDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            fileEntityDao.deleteById(deletedId);
            removeLocalization(FileEntityLocalization.class, deletedId);
            fileEntityTagsDao.delete(fileEntityTagsDao.queryForEq("fileEntity", deletedId));
            fileEntityUserGroupsDao.delete(fileEntityUserGroupsDao.queryForEq("fileEntity", deletedId));
            fileEntityDevicesDao.delete(fileEntityDevicesDao.queryForEq("fileEntity", deletedId));
            // Deleting a file entity also removes its stored PDF file along with its tag,
            // user-group and device links.
            FilesUtils.deletePdfFile(getContext(), deletedId);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            FileEntityModel model = new FileEntityModel();
            model.setId(data.optInt("id"));
            model.setLink(data.optString("link"));
            model.setCategory(data.optInt("categoryId"));
            removeLocalization(FileEntityLocalization.class, model.getId());
            // All three link tables are cleared and then rebuilt from this entry.
            fileEntityTagsDao.delete(fileEntityTagsDao.queryForEq("fileEntity", model.getId()));
            fileEntityUserGroupsDao.delete(fileEntityUserGroupsDao.queryForEq("fileEntity", model.getId()));
            fileEntityDevicesDao.delete(fileEntityDevicesDao.queryForEq("fileEntity", model.getId()));
            if (data.has("tags")) {
                JSONArray tempArray = data.optJSONArray("tags");
                for (int j = 0; j < tempArray.length(); j++) {
                    JSONObject tagData = tempArray.getJSONObject(j);
                    FileEntityTags fet = new FileEntityTags();
                    fet.setTag(tagData.optInt("id"));
                    // Tag order defaults to Integer.MAX_VALUE.
                    fet.setOrder(tagData.optInt("order", Integer.MAX_VALUE));
                    fet.setFileEntity(model.getId());
                    fileEntityTagsDao.createOrUpdate(fet);
                }
            }
            if (data.has("userGroups")) {
                JSONArray tempArray = data.optJSONArray("userGroups");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityUserGroup feug = new FileEntityUserGroup();
                    // "userGroups" and "devices" hold plain ids.
                    feug.setUserGroup(tempArray.getInt(j));
                    feug.setFileEntity(model.getId());
                    fileEntityUserGroupsDao.createOrUpdate(feug);
                }
            }
            if (data.has("devices")) {
                JSONArray tempArray = data.optJSONArray("devices");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityDevice fed = new FileEntityDevice();
                    fed.setDevice(tempArray.getInt(j));
                    fed.setFileEntity(model.getId());
                    fileEntityDevicesDao.createOrUpdate(fed);
                }
            }
            if (data.has("localization")) {
                HashMap<String, FileEntityLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FileEntityLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new FileEntityLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title"))
                            localization.setTitle(value);
                    }
                }
                saveLocaLization(FileEntityLocalization.class, localizations.values(), model.getId());
            }

            // The update flag is computed only when the row and its local PDF both exist: it stays
            // set if it was set, and turns on when the link changed, ignoring case. Example:
            // "a.pdf" to "A.PDF" is no change, "a.pdf" to "b.pdf" is.
            FileEntityModel oldModel = fileEntityDao.queryForId(model.getId());
            if (oldModel != null && FilesUtils.isPdfFileExists(getContext(), model.getId()))
                model.setIsNeedUpdate(oldModel.isNeedUpdate() || !oldModel.getLink().equalsIgnoreCase(model.getLink()));

            fileEntityDao.createOrUpdate(model);
        }
    }

    private void fetchSections(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = sqLiteHelper.getSectionsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            sectionsDAO.deleteById(secId);
            removeLocalization(SectionLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final SectionModel section = new SectionModel();
            section.setId(object.optInt("id"));
            // "category" links the section to a category id; a missing order becomes
            // Integer.MAX_VALUE.
            section.setCategory(object.optInt("category"));
            section.setOrder(object.optInt("order", Integer.MAX_VALUE));
            removeLocalization(SectionLocalization.class, section.getId());
            if (object.has("localization")) {
                HashMap<String, SectionLocalization> localizations = new HashMap<String, SectionLocalization>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        SectionLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new SectionLocalization();
                            localization.setOwnerId(section.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // "title" and "description" are the localized fields of a section.
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("description".equals(field)) {
                            localization.setDescription(value);
                        }
                    }
                }
                saveLocaLization(SectionLocalization.class, localizations.values(), section.getId());
            }
            sectionsDAO.createOrUpdate(section);
        }
    }

    private void fetchPolls(final JSONObject jObj) throws JSONException, ParseException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<PollModel, Integer> pollsDAO = sqLiteHelper.getPollDao();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            pollsDAO.deleteById(secId);
            removeLocalization(PollLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final PollModel model = new PollModel();
            model.setId(object.optInt("id"));
            // Start and end are parsed with DateUtils.JSON and stored as epoch milliseconds; a
            // missing or malformed value throws ParseException and fails the update.
            model.setStartDate(DateUtils.JSON.parse(object.optString("startUtc")).getTime());
            model.setEndDate(DateUtils.JSON.parse(object.optString("endUtc")).getTime());
            removeLocalization(PollLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, PollLocalization> localizations = new HashMap<String, PollLocalization>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new PollLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("description".equals(field)) {
                            localization.setDescription(value);
                        } else if ("thankYouTitle".equals(field)) {
                            localization.setThanksTitle(value);
                        } else if ("thankYouDescription".equals(field)) {
                            localization.setThanksDescription(value);
                        }
                    }
                }
                this.saveLocaLization(PollLocalization.class, localizations.values(), model.getId());
            }
            pollsDAO.createOrUpdate(model);
        }
    }

    private void fetchPollAnswers(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswersDAO = sqLiteHelper.getPollAnswerDao();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            pollAnswersDAO.deleteById(secId);
            this.removeLocalization(PollAnswerLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final PollAnswerModel model = new PollAnswerModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            // "pollId" links the answer to its poll.
            model.setPoll(object.optInt("pollId"));
            model.setOrder(object.optInt("order"));
            removeLocalization(PollAnswerLocalization.class, model.getId());
            if (object.has("localization")) {
                final HashMap<String, PollAnswerLocalization> localizations = new HashMap<String, PollAnswerLocalization>();
                final JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    final JSONObject fieldData = locArray.getJSONObject(j);
                    final String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollAnswerLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new PollAnswerLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // "answer" becomes the localization title and "detailedAnswer" its
                        // description.
                        if ("answer".equals(field)) {
                            localization.setTitle(value);
                        } else if ("detailedAnswer".equals(field)) {
                            localization.setDescription(value);
                        }
                    }
                }
                this.saveLocaLization(PollAnswerLocalization.class, localizations.values(), model.getId());
            }
            pollAnswersDAO.createOrUpdate(model);
        }
    }
    
    private void fetchNetworkingUsers(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<MMUserModel, Integer> dao = sqLiteHelper.getMMUserDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            dao.deleteById(secId);
            // Deletion clears MMUserLocalization rows for the id, although updates below write
            // none.
            this.removeLocalization(MMUserLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final MMUserModel model = new MMUserModel();
            // Every field is read with optString or optInt, so absent ones are stored empty or 0;
            // this section has no localization list.
            model.setId(object.optInt("id"));
            model.setFullName(object.optString("name"));
            model.setFirstName(object.optString("first-name"));
            model.setLastName(object.optString("last-name"));
            model.setInsertion(object.optString("insertion"));
            model.setTitle(object.optString("title"));
            model.setAddress(object.optString("address"));
            model.setSector(object.optString("sector"));
            model.setExpertise(object.optString("expertise"));
            model.setExpertiseShort(object.optString("expertiseShort"));
            
            model.setPhone(object.optString("phone"));
            model.setWebSite(object.optString("web-site"));
            model.setPosition(object.optString("position"));
            
            model.setCompany(object.optString("company"));
            model.setImage(object.optInt("logo-id"));
            model.setLocationId(object.optInt("location-id"));
            model.setIndustry(object.optString("industry"));
            
            model.setEmail(object.optString("email"));
            model.setLinkedInUrl(object.optString("linkedin-url"));
            model.setLinkedInFullName(object.optString("linkedinFullname"));
            model.setLinkedInId(object.optString("linkedinId"));
            model.setLocation(object.optString("location"));
            model.setTwitterUrl(object.optString("twitter-url"));
            model.setFacebookUrl(object.optString("facebook-url"));
            model.setGooglePlusUrl(object.optString("googleplusUrl"));
            
            model.setDescription(object.optString("description"));
            model.setTwitterScreenName(object.optString("twitter-screen-name"));
            
            // createOrUpdate replaces a stored user with the same id as a whole.
            dao.createOrUpdate(model);
        }
    }

    private void fetchLabels(final JSONObject jObj) throws JSONException, SQLException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<LabelsModel, Integer> labelsDAO = sqLiteHelper.getLabelsDao();
        final RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDao = sqLiteHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);
        // Deletions run as two batch statements with an IN clause, one for the labels and one for
        // their localizations, instead of a delete per id.
        if (deleted.length() > 0) {
            Integer[] toDel = new Integer[deleted.length()];
            for (int i = 0; i < toDel.length; i++) {
                toDel[i] = deleted.getInt(i);
            }
            DeleteBuilder<LabelsModel, Integer> delModel = labelsDAO.deleteBuilder();
            // "_id" is the id column and "owner" the localization column that points at the label.
            delModel.where().in("_id", toDel);
            delModel.delete();
            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().in("owner", toDel);
            delLocalizations.delete();
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final LabelsModel model = new LabelsModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setKey(object.optString("key", ""));
            
            // The label's localizations are removed directly through a delete builder before the
            // new ones are written, so a label updated without "localization" keeps none.
            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().eq("owner", model.getId());
            delLocalizations.delete();
            
            if (object.has("localization")) {
                final HashMap<String, LabelsModelLocalization> localizations = new HashMap<String, LabelsModelLocalization>();
                final JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    final JSONObject fieldData = locArray.getJSONObject(j);
                    final String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        LabelsModelLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LabelsModelLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // "text" is the only localized field of a label.
                        if ("text".equals(field)) {
                            localization.setText(value);
                        }
                    }
                }
                // Written straight through the localization DAO, so no second delete by owner runs
                // here.
                for (LabelsModelLocalization loc : localizations.values()) {
                    localizationDao.createOrUpdate(loc);
                }
            }
            // The label row is written after its localizations.
            labelsDAO.createOrUpdate(model);
        }
    }

    /**
     * Returns the number of rows deleted, 0 when the beacon had no floor position; "beacon_id" is
     * the column queried.
     */
    private int removeBeaconFloorReferenceByBeacon(int beaconId) {
        RuntimeExceptionDao<BeaconFloorReference, Integer> dao = sqLiteHelper.getBeaconFloorReferenceDAO();
        return dao.delete(dao.queryForEq("beacon_id", beaconId));
    }

    /**
     * The same removal keyed by the "floor_id" column, used when a floor is deleted or refreshed.
     */
    private int removeBeaconFloorReferenceByFloor(int floorId) {
        RuntimeExceptionDao<BeaconFloorReference, Integer> dao = sqLiteHelper.getBeaconFloorReferenceDAO();
        return dao.delete(dao.queryForEq("floor_id", floorId));
    }

    /**
     * Beacon actions are found through their "owner" column, which holds the beacon id.
     */
    private int removeBeaconActions(int beaconId) {
        RuntimeExceptionDao<BeaconRelatedActionModel, Integer> dao = sqLiteHelper.getBeaconActionDAO();
        return dao.delete(dao.queryForEq("owner", beaconId));
    }
    
    /**
     * Removes the beacon's exhibitor links and returns how many were deleted.
     */
    private int removeBeaconExhibitorRelationsForBeacon(int beaconId) {
        RuntimeExceptionDao<BeaconsExhibitors, Integer> dao = sqLiteHelper.getBeaconsExhibitorsRelationDao();
        return dao.delete(dao.queryForEq("beacon_id", beaconId));
    }

    /**
     * The reverse lookup through the "exhibitor_id" column, used when an exhibitor is deleted.
     */
    private int removeBeaconExhibitorRelationsForExhibitor(int exhibitorId) {
        RuntimeExceptionDao<BeaconsExhibitors, Integer> dao = sqLiteHelper.getBeaconsExhibitorsRelationDao();
        return dao.delete(dao.queryForEq("exhibitor_id", exhibitorId));
    }

    /**
     * Replaces all localizations of one owner: the owner's rows are deleted, then each object in
     * the collection is upserted. An empty collection leaves the owner with none.
     */
    private <T extends BaseLocalization> void saveLocaLization(Class<T> cls, Collection<T> localizations, int owner_id) {
        RuntimeExceptionDao<T, Integer> dao = this.sqLiteHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Deletes every localization row of one owner in the table for the given class.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> cls, int ownerId) {
        RuntimeExceptionDao<T, Integer> dao = this.sqLiteHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }

    /**
     * Same replacement as saveLocaLization but with an explicit helper, for static callers such as
     * fetchPrograms.
     */
    public static <T extends BaseLocalization> void staticSaveLocaLization(SQLiteDataHelper helper, Class<T> cls, Collection<T> localizations, int owner_id) {
        RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Static form of removeLocalization for callers without an instance helper.
     */
    public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> cls, int ownerId) {
        RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }
    
    /**
     * Asks the last-version service whether the server has data newer than curVersion. The request
     * sends the config's own event code, not the header used in doInBackground.
     */
    public static boolean isUpdateAvailable(ConfigModel config) throws IOException, JSONException {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("EO-Event-Code", String.valueOf(config.getEventCode()));
        headers.put("Accept", "json");
        // Example: base URL B and curVersion 12 give B/12.
        String categoryUrl = String.format("%s/%d", config.getLastVerUrl(), config.getCurVersion());
        NetworkRequest request = new NetworkRequest(categoryUrl, null, NetworkRequest.Method.GET, headers);
        String resp = Network.doRequest(request).readResponse();
        final JSONObject jObj = new JSONObject(resp);
        // getInt makes "server-data-version" mandatory; a response without it throws JSONException
        // to the caller.
        int newVersion = jObj.getInt("server-data-version");
        // Strictly newer only: server 13 against local 12 gives true, and 12 against 12 gives
        // false.
        if (newVersion > config.getCurVersion()) {
            return true;
        }
        return false;
    }
}
