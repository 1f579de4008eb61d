package com.zalsano.nextel.tasks;
import android.content.Intent;
import android.text.TextUtils;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.AlbumImageModel;
import com.zalsano.nextel.models.mainmodels.AlbumModel;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.notifications.FavoritesSendService;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task, which passes the sections of update JSON objects to the appropriate parsers
 * with {@link DiffUpdateTask#fetchUpdate} or {@link DiffUpdateTask#fetchEvent}
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    /**
     * Set after a section pass from the total beacon count in the database.
     */
    private boolean hasBeaconsToTrack = false;
    private SQLiteDataHelper sqLiteHelper;
    /**
     * This is shared by every instance in the process, not reset per task.
     */
    public static boolean isShouldRunMainActivity = true;

    /**
     * Outcome handed back by the task: whether the update succeeded, and whether any beacons are
     * stored. Only isSuccess can be changed after construction.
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
     * Method parses config object from the root JSON object into the stored config model, or a new one
     * if none is stored yet
     *
     * @return config model with parsed fields
     */
    private ConfigModel fetchConfig(JSONObject root) {
        // Only the first stored row is reused, and a fresh model is built when the table is empty.
        // Either way every field below is overwritten, so a key missing from root resets its field
        // to the optXxx default (0, "", false or the given fallback) rather than keeping the
        // stored value.
        List<ConfigModel> configs = sqLiteHelper.getConfigDAO().queryForAll();
        ConfigModel config;
        if (!configs.isEmpty()) {
            config = configs.get(0);
        } else {
            config = new ConfigModel();
        }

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
        // The sync period falls back to 60 when the key is absent.
        config.setSyncPeriod(root.optInt("api.syncPeriod", 60));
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
        // A missing rating limit is stored as -1.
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
        // The value is read as seconds and stored as milliseconds, so the default of 30 becomes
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

        // optDouble without a fallback yields NaN when the key is missing, so the stored route
        // coordinates become Float.NaN rather than 0.
        config.setRouteDestLatitude((float) root.optDouble("routeplanner.latitude"));
        config.setRouteDestLongitude((float) root.optDouble("routeplanner.longitude"));
        //export stored favorites
        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        // The icon is fetched only when the key holds a non-empty string. An IOException is only
        // printed, so a failed download never stops the config parse.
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
        config.setFloorFacilityOrder(root.optInt("module.facility1.order", Integer.MAX_VALUE));
        config.setFloorHorecasOrder(root.optInt("module.facility2.order", Integer.MAX_VALUE));
        config.setFloorScheduleOrder(root.optInt("module.schedules.order", Integer.MAX_VALUE));
        config.setFloorExhibitorsOrder(root.optInt("module.exhibitors.order", Integer.MAX_VALUE));
        config.setFloorSponsorsOrder(root.optInt("module.sponsor.order", Integer.MAX_VALUE));
        config.setFloorNoveltiesOrder(root.optInt("module.novelties.order", Integer.MAX_VALUE));
        config.setFloorNoveltiesOrder(root.optInt("module.users.order", Integer.MAX_VALUE));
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
        config.setDefaultLanguage(root.optString("default-language", "nl"));

        try {
            // The fallback string is used only when the key is absent. A present value that
            // DateUtils.NEWS can't parse, including an empty one, lands in the catch instead.
            config.setEventDateStart(DateUtils.NEWS.parse(root.optString("event.dateStart", "01-01-2000")));
        } catch (ParseException e) {
            // The unparseable-start fallback is 1,000,000 ms (about 16.7 minutes) before now.
            config.setEventDateStart(new Date(System.currentTimeMillis() - 1000000));
        }

        try {
            config.setEventDateEnd(DateUtils.NEWS.parse(root.optString("event.dateEnd", "02-01-2000")));
        } catch (ParseException e) {
            config.setEventDateEnd(new Date(System.currentTimeMillis() - 10000000 + 100 * 1000));
        }

        config.setEventLocationLatitude((float) root.optDouble("event.locationCenter.latitude", 89.9999));
        config.setEventLocationLongitude((float) root.optDouble("event.locationCenter.longitude", 0.0));
        config.setEventAreaRadius(root.optInt("event.locationRadius", 0));
        // The value is read as minutes and stored as milliseconds, e.g. 5 becomes 5 * 60 * 1000 =
        // 300000. A missing key gives 0.
        config.setEventLocationNotificationRepeatInterval(root.optInt("event.locationNotificationRepeatInterval", 0) * 60 * 1000);
        config.setEventLocationNotificationTitle(root.optString("event.locationNotificationTitle", ""));
        config.setEventLocationNotificationText(root.optString("event.locationNotificationText", ""));
        config.setEventsTimeZone(root.optString("event.eventsTimeZone"));
        return config;
    }

    private int fetchUpdate(JSONObject json) throws Exception {
        // A missing "sections" array throws, and the exception propagates out of the method before
        // any section is parsed.
        JSONArray sections = json.getJSONArray("sections");
        // This method only ever clears the flag. Once an update arrives with zero sections, later
        // updates in the same process leave it false here, because the field is static.
        if (isShouldRunMainActivity) {
            isShouldRunMainActivity = sections.length() != 0;
        }
        // Sections are handled in array order. A title that matches none of the branches, or a
        // missing title (read as ""), is skipped silently.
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
                // The false argument is passed the same way in fetchEvent.
                fetchPrograms(section, getContext(), sqLiteHelper, false);
            } else if ("speakers".equals(title)) {
                fetchSpeakers(section);
            } else if ("participants".equals(title)) {
                fetchParticipants(section);
            } else if ("logos".equals(title)) {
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
        // The flag reflects every beacon in the database after all sections are applied, not only
        // beacons in this diff.
        hasBeaconsToTrack = sqLiteHelper.getPreparedQueries().getNumOfAllBeacons() > 0;
        // A missing "last-version" yields 0.
        return json.optInt("last-version");
    }

    /**
     * Only six section types are handled here; every other title is ignored. A missing title reads
     * as "" and matches none of them.
     */
    private int fetchEvent(JSONObject json) throws Exception {
        JSONArray sections = json.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String title = section.optString("title");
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
        // The flag counts all stored beacons, the same as in fetchUpdate.
        hasBeaconsToTrack = sqLiteHelper.getPreparedQueries().getNumOfAllBeacons() > 0;
        return json.optInt("last-version");
    }

    /**
     * Parse JSON in pattern:
     * "updated": [ {"model": "", "fields": {...} }, ..],
     * "deleted": [ integer ids, .. ]
     */
    private void fetchAlbums(JSONObject section) throws JSONException {
        // Both arrays are required. If either is missing, a JSONException is thrown before
        // anything is deleted or written.
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");
        RuntimeExceptionDao<AlbumModel, Integer> dao = sqLiteHelper.getAlbumsDAO();
        int index = 0;
        // Deletions run before updates, so an id that appears in both "deleted" and "updated" ends
        // up stored with the updated fields.
        for (; index < deleted.length(); index++) {
            int deletedItem = deleted.getInt(index);
            dao.deleteById(deletedItem);
        }
        for (index = 0; index < updated.length(); index++) {
            JSONObject json = updated.getJSONObject(index);
            // A row without "fields" throws mid-loop. Deletions and rows already written stay in
            // the database.
            JSONObject model = json.getJSONObject("fields");
            AlbumModel album = new AlbumModel();
            // A missing id becomes 0, and createOrUpdate then writes or overwrites the row with id
            // 0.
            album.setId(model.optInt("id"));
            album.setTitle(model.optString("title"));
            album.setOrder(model.optInt("order"));
            album.setImage(model.optInt("logo-id"));
            dao.createOrUpdate(album);
        }
    }

    private void fetchAlbumsImages(JSONObject section) throws JSONException {
        // Both arrays are required. If either is missing, the method throws before any change.
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");
        RuntimeExceptionDao<AlbumImageModel, Integer> dao = sqLiteHelper.getAlbumImageDAO();
        int index = 0;
        // Deletions run before updates, so an id listed in both arrays ends up stored with the
        // updated fields.
        for (; index < deleted.length(); index++) {
            int deletedItem = deleted.getInt(index);
            dao.deleteById(deletedItem);
        }
        for (index = 0; index < updated.length(); index++) {
            JSONObject json = updated.getJSONObject(index);
            JSONObject model = json.getJSONObject("fields");
            AlbumImageModel image = new AlbumImageModel();
            // A missing id becomes 0, so that row is written under id 0.
            image.setId(model.optInt("id"));
            image.setOrder(model.optInt("order"));
            image.setAlbum(model.optInt("album-id"));
            image.setImage(model.optInt("logo-id"));
            dao.createOrUpdate(image);
        }
    }

}
