/*
 * Holds the settings of one "Config" row as an ORMLite entity: every instance field carries
 * @DatabaseField, and each field has its own getter and setter. ORMLite fills and writes the
 * fields directly, while the rest of the program reads or replaces them through the accessors; the
 * two paths meet only in the field values of one instance. No accessor calls another, so the
 * accessors need no particular call order. Only getParticipantsContact does more than a plain
 * read, turning its stored text into an int. Because @DatabaseField without a columnName uses the
 * field name, each Java identifier here is also a stored column name.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Maps the class onto the table named by TABLE_NAME; the annotation can refer to the constant only
 * because it is a static final String literal, a compile-time constant. None of the fields below
 * is declared with id or generatedId. ORMLite builds instances through a no-argument constructor,
 * which here is the implicit default one, so adding a constructor with parameters also requires
 * declaring a no-argument one.
 */
@DatabaseTable (tableName = ConfigModel.TABLE_NAME)
public class ConfigModel extends BaseDBModel {

    // Public so code outside the class can name the same table; changing the value makes ORMLite
    // use a different table, and rows already stored under the old name are not carried over.
    public static final String TABLE_NAME = "Config";

    // Renaming any field below renames its column, and an existing table keeps the old column
    // until the schema is migrated. By default ORMLite reads and writes these fields by
    // reflection, not through the getters and setters, so logic placed in an accessor does not
    // change what is stored. The two Date fields are objects and are null until set.
    @DatabaseField
    private Date eventDateStart;
    @DatabaseField
    private Date eventDateEnd;
    // Coordinates are single-precision floats with a 24-bit significand. Near 50 degrees the gap
    // between neighbouring float values is 2^-18, about 0.0000038 degrees or roughly 0.4 m of
    // latitude, so a value like 50.1234567 is kept as the nearest representable float rather than
    // exactly.
    @DatabaseField
    private float eventLocationLatitude;
    @DatabaseField
    private float eventLocationLongitude;
    // A primitive int, so an instance that never had it set holds 0; unlike the String and Date
    // fields it cannot be null.
    @DatabaseField
    private int eventAreaRadius;
    // The only long field in the class; its getter and setter keep the long type, so values beyond
    // the int limit of 2147483647 survive the round trip.
    @DatabaseField
    private long eventLocationNotificationRepeatInterval;
    // Title and text are separate nullable String columns; neither accessor trims, checks or
    // defaults them, so an empty string and null both pass through unchanged.
    @DatabaseField
    private String eventLocationNotificationTitle;
    @DatabaseField
    private String eventLocationNotificationText;

    @DatabaseField
    private String indoorsApiKey;

    // Like every images*Id field below, a primitive int that defaults to 0; an unset value and a
    // stored 0 read back the same.
    @DatabaseField
    private int imagesDefaultNewsId;

    @DatabaseField
    private String callNumber;

    // Three numbered String columns with identical handling; each has its own accessor pair rather
    // than an indexed one, so adding a fourth means a new field, a new column and two new
    // accessors.
    @DatabaseField
    private String webContainer1;

    @DatabaseField
    private String webContainer2;

    @DatabaseField
    private String webContainer3;

    // Seven floor*Order int columns follow, each independent of the others; nothing in this class
    // checks that their values are distinct or within any range.
    @DatabaseField
    private int floorFacilityOrder;

    @DatabaseField
    private int floorHorecasOrder;

    @DatabaseField
    private int floorScheduleOrder;

    @DatabaseField
    private int floorExhibitorsOrder;

    @DatabaseField
    private int floorNoveltiesOrder;

    @DatabaseField
    private int floorSponsorsOrder;

    @DatabaseField
    private int floorUsersOrder;

    @DatabaseField
    private int imagesDefaultContentPageId;

    @DatabaseField
    private int imagesDefaultContentListId;

    // speakersSortOrder and connectSortOrder are plain ints like the other *SortOrder fields
    // further down, each defaulting to 0.
    @DatabaseField
    private int speakersSortOrder;

    @DatabaseField
    private int connectSortOrder;

    @DatabaseField
    private int imagesDefaultAuctionsId;

    @DatabaseField
    private int imagesDefaultSchedulesId;

    @DatabaseField
    private int imagesDefaultFacilitiesId;

    @DatabaseField
    private int imagesDefaultHorecaId;

    @DatabaseField
    private int imagesDefaultNoveltiesId;

    @DatabaseField
    private int imagesDefaultSponsorsId;

    @DatabaseField
    private int imagesDefaultSpeakersId;

    @DatabaseField
    private int imagesDefaultParticipantsId;

    @DatabaseField
    private int imagesDefaultExhibitorsId;

    @DatabaseField
    private int imagesDefaultDevicesId;
    
    @DatabaseField
    private String notificationsRegisterLink;
    
    @DatabaseField
    private int imagesDefaultTouristicInfoId;

    // sendEmail, participantsCode and appPassword are plain nullable String columns stored as
    // given; no accessor transforms them.
    @DatabaseField
    private String sendEmail;

    @DatabaseField
    private String participantsCode;

    @DatabaseField
    private String appPassword;

    // Login texts exist per language suffix, NL, EN and FR, with one String column each for a
    // message and an error; the six fields are not declared in a fixed language order, so look
    // them up by name. Supporting another suffix takes two new fields, two columns and four
    // accessors.
    @DatabaseField
    private String loginMessageNL;

    @DatabaseField
    private String loginErrorNL;

    @DatabaseField
    private String loginErrorEN;

    @DatabaseField
    private String loginMessageFR;

    @DatabaseField
    private String loginErrorFR;

    @DatabaseField
    private String loginMessageEN;

    // Stored as text although its getter returns an int; the column keeps whatever string was set,
    // and conversion happens only when getParticipantsContact is called.
    @DatabaseField
    private String participantsContact;

    // defaultLanguage is a free String; nothing here ties its value to the NL, EN and FR suffixes
    // used by the login fields.
    @DatabaseField
    private String defaultLanguage;

    @DatabaseField
    private int exhibSortOrder;

    @DatabaseField
    private int sponsorSortOrder;

    @DatabaseField
    private int newSortOrder;

    // Three sharing callback String columns, each nullable and independent of the others.
    @DatabaseField
    private String twitterSharingCallback;

    @DatabaseField
    private String facebookSharingCallback;

    @DatabaseField
    private String linkedinSharingCallback;

    // An int with no unit recorded in this class; 0 until set.
    @DatabaseField
    private int twitterUpdateInterval;

    @DatabaseField
    private int programSortOrder;

    // defaultFloorId is an int like the image ids, so 0 stands both for unset and for a stored 0.
    @DatabaseField
    private int defaultFloorId;

    // diffUpdateUrl, sendScheduleRatingUrl and the other *Url fields are nullable Strings; the
    // class never checks that they are well-formed URLs.
    @DatabaseField
    private String diffUpdateUrl;

    @DatabaseField
    private String sendScheduleRatingUrl;

    // The boolean flags are false in a new instance and use is* getters, which ORMLite does not
    // call since it reads the field itself.
    @DatabaseField
    private boolean scheduleRatingEnabled;

    @DatabaseField
    private boolean scoreEnabled;

    @DatabaseField
    private boolean networkingInvitationsEnabled;

    @DatabaseField
    private String networkingInvitationsUrl;

    @DatabaseField
    private String networkingInvitationsReview;

    @DatabaseField
    private String networkingMeetingsUrl;

    // rateScheduleHoursLimit is an int, so negative values are accepted as readily as positive
    // ones.
    @DatabaseField
    private int rateScheduleHoursLimit;

    @DatabaseField
    private String diffUpdateInfoUrl;

    @DatabaseField
    private String lastVerUrl;

    // syncPeriod is an int column with no lower bound enforced; 0 is the unset value.
    @DatabaseField
    private int syncPeriod;

    // The mb* fields are all String columns; some names end in Url or URL and some do not, and the
    // column names follow each spelling exactly, for example mbUserRegisterSocialURL further down
    // versus mbUserRegisterUrl here.
    @DatabaseField
    private String mbUserRegisterUrl;

    @DatabaseField
    private String mbUserEditUrl;

    @DatabaseField
    private String mbUserLinkedinUrl;

    @DatabaseField
    private String mbUserTwitterUrl;

    @DatabaseField
    private String mbUserFacebookUrl;

    @DatabaseField
    private String mbUserGoogleUrl;

    @DatabaseField
    private String mbUserFriendsUrl;

    @DatabaseField
    private String mbUserFavoritesUrl;

    // mbUserPassword, mbUserUpdatePassword, mbUserCreate, mbUserUpdateImage and
    // mbUserRecoverPassword have no Url suffix but are stored exactly like the *Url Strings around
    // them.
    @DatabaseField
    private String mbUserPassword;

    @DatabaseField
    private String mbUserUpdatePassword;

    @DatabaseField
    private String mbUserCreate;

    @DatabaseField
    private String mbUserUpdateImage;

    @DatabaseField
    private String mbUserRecoverPassword;

    @DatabaseField
    private String mbMessagesListUrl;

    @DatabaseField
    private String mbPrivateMessagesListUrl;

    @DatabaseField
    private String mbMessagePostUrl;

    @DatabaseField
    private String twitterUrl;

    @DatabaseField
    private String twitterOfficialUrl;

    // curVersion and the three currentVersion* fields are separate ints; nothing here compares or
    // updates them together, so each must be set on its own.
    @DatabaseField
    private int curVersion;

    @DatabaseField
    private int currentVersionParticipants;

    @DatabaseField
    private int currentVersionNetworkingUsers;

    @DatabaseField
    private int currentVersionNotifications;

    // Four connect counters and ids, all ints starting at 0; the setters overwrite rather than
    // add, so raising a count means reading it, adding, and setting it back.
    @DatabaseField
    private int connectUnreadMessages;

    @DatabaseField
    private int connectLastMessageId;

    @DatabaseField
    private int connectUnreadPrivateMessages;

    @DatabaseField
    private int connectLastPrivateMessageId;

    @DatabaseField
    private int eventCode;

    // Each key and its matching secret are two separate String columns; setting one does not touch
    // the other.
    @DatabaseField
    private String twitterKey;

    @DatabaseField
    private String twitterSecret;

    @DatabaseField
    private String facebookKey;

    @DatabaseField
    private String facebookSecret;

    @DatabaseField
    private String linkedinKey;

    @DatabaseField
    private String linkedinSecret;

    @DatabaseField
    private String hashTag;

    // The field and column are named shareUrl, but the accessors are getDefaultShareUrl and
    // setDefaultShareUrl; queries by column name must use shareUrl.
    @DatabaseField
    private String shareUrl;

    @DatabaseField
    private String staticUrl;

    // lookAndFeelURL and mbUserRegisterSocialURL spell URL in capitals, so their columns and
    // accessors do too.
    @DatabaseField
    private String lookAndFeelURL;

    @DatabaseField
    private String mbUserRegisterSocialURL;

    // The map centre and delta pairs are floats with the same precision limit as the event
    // coordinates; a delta of 0.01 is kept as the nearest float, about 0.0099999998.
    @DatabaseField
    private float mapLatitude;

    @DatabaseField
    private float mapLongitude;

    @DatabaseField
    private float mapLatitudeDelta;

    @DatabaseField
    private float mapLongitudeDelta;

    @DatabaseField
    private String googleClientId;

    // externalLoginUrl and the six externalLogin* message and error fields repeat the per-suffix
    // layout of the login texts, NL, EN and FR, as separate nullable Strings.
    @DatabaseField
    private String externalLoginUrl;

    @DatabaseField
    private String externalLoginMessageEN;

    @DatabaseField
    private String externalLoginMessageNL;

    @DatabaseField
    private String externalLoginMessageFR;

    @DatabaseField
    private String externalLoginErrorEN;

    @DatabaseField
    private String externalLoginErrorNL;

    @DatabaseField
    private String externalLoginErrorFR;

    @DatabaseField
    private boolean externalFavoritesEnabled;

    // privateEventId is an int id; 0 is what a new instance holds.
    @DatabaseField
    private int privateEventId;

    @DatabaseField
    private String publicEventsUrl;

    @DatabaseField
    private String apiImageProviderEx;

    @DatabaseField
    private int userGroupSelectorPageId;

    @DatabaseField
    private String pollVoteUrl;

    @DatabaseField
    private String pollIsVotedUrl;

    // eventsTimeZone is stored only as text; the two Date fields hold instants without any zone,
    // and no code in this class applies this string to them.
    @DatabaseField
    private String eventsTimeZone;

    @DatabaseField
    private String userFavoriteSchedulesUrl;

    @DatabaseField
    private String apiSwipeUserList;

    @DatabaseField
    private String apiSwipeUserRate;

    @DatabaseField
    private String apiSwipeMatchedUsers;

    // A further coordinate pair, again floats, independent of the event and map coordinates;
    // setting one pair never changes another.
    @DatabaseField
    private float routeDestLatitude;

    @DatabaseField
    private float routeDestLongitude;

    // Returns the stored Date instance itself, not a copy, so a caller that mutates it changes
    // this model's value in memory.
    public Date getEventDateStart() {
        return eventDateStart;
    }

    // Keeps a reference to the caller's Date; later changes the caller makes to that object show
    // up here and in anything ORMLite writes afterwards.
    public void setEventDateStart(Date eventDateStart) {
        this.eventDateStart = eventDateStart;
    }

    public Date getEventDateEnd() {
        return eventDateEnd;
    }

    public void setEventDateEnd(Date eventDateEnd) {
        this.eventDateEnd = eventDateEnd;
    }

    // Returns the float as stored; nothing here checks that it lies within -90 to 90, and the
    // matching longitude is read separately.
    public float getEventLocationLatitude() {
        return eventLocationLatitude;
    }

    public void setEventLocationLatitude(float eventLocationLatitude) {
        this.eventLocationLatitude = eventLocationLatitude;
    }

    public float getEventLocationLongitude() {
        return eventLocationLongitude;
    }

    public void setEventLocationLongitude(float eventLocationLongitude) {
        this.eventLocationLongitude = eventLocationLongitude;
    }

    // Returns the int with no unit or sign check; 0 means either unset or stored as 0.
    public int getEventAreaRadius() {
        return eventAreaRadius;
    }

    public void setEventAreaRadius(int eventAreaRadius) {
        this.eventAreaRadius = eventAreaRadius;
    }

    // Returns a long; assigning it to an int in a caller needs a cast and drops the upper bits, so
    // 4294967297 becomes 1.
    public long getEventLocationNotificationRepeatInterval() {
        return eventLocationNotificationRepeatInterval;
    }

    public void setEventLocationNotificationRepeatInterval(long eventLocationNotificationRepeatInterval) {
        this.eventLocationNotificationRepeatInterval = eventLocationNotificationRepeatInterval;
    }

    public String getEventLocationNotificationTitle() {
        return eventLocationNotificationTitle;
    }

    public void setEventLocationNotificationTitle(String eventLocationNotificationTitle) {
        this.eventLocationNotificationTitle = eventLocationNotificationTitle;
    }

    public String getEventLocationNotificationText() {
        return eventLocationNotificationText;
    }

    public void setEventLocationNotificationText(String eventLocationNotificationText) {
        this.eventLocationNotificationText = eventLocationNotificationText;
    }

    public String getIndoorsApiKey() {
        return indoorsApiKey;
    }

    public void setIndoorsApiKey(String indoorsApiKey) {
        this.indoorsApiKey = indoorsApiKey;
    }

    public int getImagesDefaultNewsId() {
        return imagesDefaultNewsId;
    }

    public void setImagesDefaultNewsId(int imagesDefaultNewsId) {
        this.imagesDefaultNewsId = imagesDefaultNewsId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    // Returns null for a container that was never set, not an empty string.
    public String getWebContainer1() {
        return webContainer1;
    }

    public void setWebContainer1(String webContainer1) {
        this.webContainer1 = webContainer1;
    }

    public String getWebContainer2() {
        return webContainer2;
    }

    public void setWebContainer2(String webContainer2) {
        this.webContainer2 = webContainer2;
    }

    public String getWebContainer3() {
        return webContainer3;
    }

    public void setWebContainer3(String webContainer3) {
        this.webContainer3 = webContainer3;
    }

    // Returns the stored order value only; comparing several floor*Order values is left to the
    // caller, since this class offers no combined ordering.
    public int getFloorFacilityOrder() {
        return floorFacilityOrder;
    }

    public void setFloorFacilityOrder(int floorFacilityOrder) {
        this.floorFacilityOrder = floorFacilityOrder;
    }

    public int getFloorHorecasOrder() {
        return floorHorecasOrder;
    }

    public void setFloorHorecasOrder(int floorHorecasOrder) {
        this.floorHorecasOrder = floorHorecasOrder;
    }

    public int getFloorScheduleOrder() {
        return floorScheduleOrder;
    }

    public void setFloorScheduleOrder(int floorScheduleOrder) {
        this.floorScheduleOrder = floorScheduleOrder;
    }

    public int getFloorExhibitorsOrder() {
        return floorExhibitorsOrder;
    }

    public void setFloorExhibitorsOrder(int floorExhibitorsOrder) {
        this.floorExhibitorsOrder = floorExhibitorsOrder;
    }

    public int getFloorNoveltiesOrder() {
        return floorNoveltiesOrder;
    }

    public void setFloorNoveltiesOrder(int floorNoveltiesOrder) {
        this.floorNoveltiesOrder = floorNoveltiesOrder;
    }

    public int getFloorSponsorsOrder() {
        return floorSponsorsOrder;
    }

    public void setFloorSponsorsOrder(int floorSponsorsOrder) {
        this.floorSponsorsOrder = floorSponsorsOrder;
    }

    public int getFloorUsersOrder() {
        return floorUsersOrder;
    }

    public void setFloorUsersOrder(int floorUsersOrder) {
        this.floorUsersOrder = floorUsersOrder;
    }

    public int getImagesDefaultContentPageId() {
        return imagesDefaultContentPageId;
    }

    public void setImagesDefaultContentPageId(int imagesDefaultContentPageId) {
        this.imagesDefaultContentPageId = imagesDefaultContentPageId;
    }

    public int getImagesDefaultContentListId() {
        return imagesDefaultContentListId;
    }

    // Same plain assignment as the other setters; the parameter is named id, so no this. prefix is
    // needed because nothing is shadowed.
    public void setImagesDefaultContentListId(int id) {
        imagesDefaultContentListId = id;
    }

    public int getSpeakersSortOrder() {
        return speakersSortOrder;
    }

    public void setSpeakersSortOrder(int speakersSortOrder) {
        this.speakersSortOrder = speakersSortOrder;
    }

    public int getConnectSortOrder() {
        return connectSortOrder;
    }

    public void setConnectSortOrder(int connectSortOrder) {
        this.connectSortOrder = connectSortOrder;
    }

    public int getImagesDefaultSchedulesId() {
        return imagesDefaultSchedulesId;
    }

    public void setImagesDefaultSchedulesId(int imagesDefaultSchedulesId) {
        this.imagesDefaultSchedulesId = imagesDefaultSchedulesId;
    }

    public int getImagesDefaultFacilitiesId() {
        return imagesDefaultFacilitiesId;
    }

    public void setImagesDefaultFacilitiesId(int imagesDefaultFacilitiesId) {
        this.imagesDefaultFacilitiesId = imagesDefaultFacilitiesId;
    }

    public int getImagesDefaultHorecaId() {
        return imagesDefaultHorecaId;
    }

    public void setImagesDefaultHorecaId(int imagesDefaultHorecaId) {
        this.imagesDefaultHorecaId = imagesDefaultHorecaId;
    }

    public int getImagesDefaultNoveltiesId() {
        return imagesDefaultNoveltiesId;
    }

    public void setImagesDefaultNoveltiesId(int imagesDefaultNoveltiesId) {
        this.imagesDefaultNoveltiesId = imagesDefaultNoveltiesId;
    }

    public int getImagesDefaultSponsorsId() {
        return imagesDefaultSponsorsId;
    }

    public void setImagesDefaultSponsorsId(int imagesDefaultSponsorsId) {
        this.imagesDefaultSponsorsId = imagesDefaultSponsorsId;
    }

    public int getImagesDefaultSpeakersId() {
        return imagesDefaultSpeakersId;
    }

    public void setImagesDefaultSpeakersId(int imagesDefaultSpeakersId) {
        this.imagesDefaultSpeakersId = imagesDefaultSpeakersId;
    }

    public int getImagesDefaultParticipantsId() {
        return imagesDefaultParticipantsId;
    }

    public void setImagesDefaultParticipantsId(int imagesDefaultParticipantsId) {
        this.imagesDefaultParticipantsId = imagesDefaultParticipantsId;
    }

    public int getImagesDefaultExhibitorsId() {
        return imagesDefaultExhibitorsId;
    }

    public void setImagesDefaultExhibitorsId(int imagesDefaultExhibitorsId) {
        this.imagesDefaultExhibitorsId = imagesDefaultExhibitorsId;
    }

    public int getImagesDefaultAuctionsId() {
        return imagesDefaultAuctionsId;
    }

    public void setImagesDefaultAuctionsId(int imagesDefaultAuctionsId) {
        this.imagesDefaultAuctionsId = imagesDefaultAuctionsId;
    }

    public int getImagesDefaultDevicesId() {
        return imagesDefaultDevicesId;
    }

    public void setImagesDefaultDevicesId(int imagesDefaultDevicesId) {
        this.imagesDefaultDevicesId = imagesDefaultDevicesId;
    }

    public String getNotificationsRegisterLink() {
        return notificationsRegisterLink;
    }

    public void setNotificationsRegisterLink(String notificationsRegisterLink) {
        this.notificationsRegisterLink = notificationsRegisterLink;
    }

    public int getImagesDefaultTouristicInfoId() {
        return imagesDefaultTouristicInfoId;
    }

    public void setImagesDefaultTouristicInfoId(int imagesDefaultTouristicInfoId) {
        this.imagesDefaultTouristicInfoId = imagesDefaultTouristicInfoId;
    }

    public String getSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(String sendEmail) {
        this.sendEmail = sendEmail;
    }

    public String getParticipantsCode() {
        return participantsCode;
    }

    public void setParticipantsCode(String participantsCode) {
        this.participantsCode = participantsCode;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    // No accessor here picks a language; callers choose among the NL, EN and FR getters
    // themselves.
    public String getLoginMessageNL() {
        return loginMessageNL;
    }

    public void setLoginMessageNL(String loginMessageNL) {
        this.loginMessageNL = loginMessageNL;
    }

    public String getLoginErrorNL() {
        return loginErrorNL;
    }

    public void setLoginErrorNL(String loginErrorNL) {
        this.loginErrorNL = loginErrorNL;
    }

    public String getLoginErrorEN() {
        return loginErrorEN;
    }

    public void setLoginErrorEN(String loginErrorEN) {
        this.loginErrorEN = loginErrorEN;
    }

    public String getLoginMessageFR() {
        return loginMessageFR;
    }

    public void setLoginMessageFR(String loginMessageFR) {
        this.loginMessageFR = loginMessageFR;
    }

    public String getLoginErrorFR() {
        return loginErrorFR;
    }

    public void setLoginErrorFR(String loginErrorFR) {
        this.loginErrorFR = loginErrorFR;
    }

    public String getLoginMessageEN() {
        return loginMessageEN;
    }

    public void setLoginMessageEN(String loginMessageEN) {
        this.loginMessageEN = loginMessageEN;
    }

    // Converts the stored text on every call. TextUtils.isEmpty is true for both null and "",
    // which gives 0; otherwise Integer.valueOf parses the text and the result is unboxed. For
    // example "42" gives 42 and "-7" gives -7, while " 42", "4.2" or "3000000000" (above
    // 2147483647) throw NumberFormatException, since the text is not trimmed or range-checked
    // first. A stored "0" and an empty value both read as 0.
    public int getParticipantsContact() {
        return TextUtils.isEmpty(participantsContact) ? 0 : Integer.valueOf(participantsContact);
    }

    // Stores the text as given without parsing, so a value getParticipantsContact cannot parse is
    // accepted here and only throws when the getter runs.
    public void setParticipantsContact(String participantsContact) {
        this.participantsContact = participantsContact;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public int getExhibSortOrder() {
        return exhibSortOrder;
    }

    public void setExhibSortOrder(int exhibSortOrder) {
        this.exhibSortOrder = exhibSortOrder;
    }

    public int getSponsorSortOrder() {
        return sponsorSortOrder;
    }

    public void setSponsorSortOrder(int sponsorSortOrder) {
        this.sponsorSortOrder = sponsorSortOrder;
    }

    public int getNewSortOrder() {
        return newSortOrder;
    }

    public void setNewSortOrder(int newSortOrder) {
        this.newSortOrder = newSortOrder;
    }

    public String getTwitterSharingCallback() {
        return twitterSharingCallback;
    }

    public void setTwitterSharingCallback(String twitterSharingCallback) {
        this.twitterSharingCallback = twitterSharingCallback;
    }

    public String getFacebookSharingCallback() {
        return facebookSharingCallback;
    }

    public void setFacebookSharingCallback(String facebookSharingCallback) {
        this.facebookSharingCallback = facebookSharingCallback;
    }

    public String getLinkedinSharingCallback() {
        return linkedinSharingCallback;
    }

    public void setLinkedinSharingCallback(String linkedinSharingCallback) {
        this.linkedinSharingCallback = linkedinSharingCallback;
    }

    public int getTwitterUpdateInterval() {
        return twitterUpdateInterval;
    }

    public void setTwitterUpdateInterval(int twitterUpdateInterval) {
        this.twitterUpdateInterval = twitterUpdateInterval;
    }

    public int getProgramSortOrder() {
        return programSortOrder;
    }

    public void setProgramSortOrder(int programSortOrder) {
        this.programSortOrder = programSortOrder;
    }

    public int getDefaultFloorId() {
        return defaultFloorId;
    }

    public void setDefaultFloorId(int defaultFloorId) {
        this.defaultFloorId = defaultFloorId;
    }

    public String getDiffUpdateUrl() {
        return diffUpdateUrl;
    }

    public void setDiffUpdateUrl(String diffUpdateUrl) {
        this.diffUpdateUrl = diffUpdateUrl;
    }

    public String getSendScheduleRatingUrl() {
        return sendScheduleRatingUrl;
    }

    public void setSendScheduleRatingUrl(String sendScheduleRatingUrl) {
        this.sendScheduleRatingUrl = sendScheduleRatingUrl;
    }

    public boolean isScheduleRatingEnabled() {
        return scheduleRatingEnabled;
    }

    public void setScheduleRatingEnabled(boolean scheduleRatingEnabled) {
        this.scheduleRatingEnabled = scheduleRatingEnabled;
    }

    public boolean isScoreEnabled() {
        return scoreEnabled;
    }

    public void setScoreEnabled(boolean scoreEnabled) {
        this.scoreEnabled = scoreEnabled;
    }

    // Independent of networkingInvitationsUrl; the flag can be true while the URL is null, since
    // neither accessor checks the other.
    public boolean isNetworkingInvitationsEnabled() {
        return networkingInvitationsEnabled;
    }

    public void setNetworkingInvitationsEnabled(boolean networkingInvitationsEnabled) {
        this.networkingInvitationsEnabled = networkingInvitationsEnabled;
    }

    public String getNetworkingInvitationsUrl() {
        return networkingInvitationsUrl;
    }

    public void setNetworkingInvitationsUrl(String networkingInvitationsUrl) {
        this.networkingInvitationsUrl = networkingInvitationsUrl;
    }

    public String getNetworkingInvitationsReview() {
        return networkingInvitationsReview;
    }

    public void setNetworkingInvitationsReview(String networkingInvitationsReview) {
        this.networkingInvitationsReview = networkingInvitationsReview;
    }

    public String getNetworkingMeetingsUrl() {
        return networkingMeetingsUrl;
    }

    public void setNetworkingMeetingsUrl(String networkingMeetingsUrl) {
        this.networkingMeetingsUrl = networkingMeetingsUrl;
    }

    public int getRateScheduleHoursLimit() {
        return rateScheduleHoursLimit;
    }

    public void setRateScheduleHoursLimit(int rateScheduleHoursLimit) {
        this.rateScheduleHoursLimit = rateScheduleHoursLimit;
    }

    public String getDiffUpdateInfoUrl() {
        return diffUpdateInfoUrl;
    }

    public void setDiffUpdateInfoUrl(String diffUpdateInfoUrl) {
        this.diffUpdateInfoUrl = diffUpdateInfoUrl;
    }

    public String getLastVerUrl() {
        return lastVerUrl;
    }

    public void setLastVerUrl(String lastVerUrl) {
        this.lastVerUrl = lastVerUrl;
    }

    // Returns the raw int; callers get 0 when no value was ever set or loaded.
    public int getSyncPeriod() {
        return syncPeriod;
    }

    public void setSyncPeriod(int syncPeriod) {
        this.syncPeriod = syncPeriod;
    }

    // Returns the String as stored; no base URL such as staticUrl is joined to it here.
    public String getMbUserRegisterUrl() {
        return mbUserRegisterUrl;
    }

    public void setMbUserRegisterUrl(String mbUserRegisterUrl) {
        this.mbUserRegisterUrl = mbUserRegisterUrl;
    }

    public String getMbUserEditUrl() {
        return mbUserEditUrl;
    }

    public void setMbUserEditUrl(String mbUserEditUrl) {
        this.mbUserEditUrl = mbUserEditUrl;
    }

    public String getMbUserLinkedinUrl() {
        return mbUserLinkedinUrl;
    }

    public void setMbUserLinkedinUrl(String mbUserLinkedinUrl) {
        this.mbUserLinkedinUrl = mbUserLinkedinUrl;
    }

    public String getMbUserTwitterUrl() {
        return mbUserTwitterUrl;
    }

    public void setMbUserTwitterUrl(String mbUserTwitterUrl) {
        this.mbUserTwitterUrl = mbUserTwitterUrl;
    }

    public String getMbUserFacebookUrl() {
        return mbUserFacebookUrl;
    }

    public void setMbUserFacebookUrl(String mbUserFacebookUrl) {
        this.mbUserFacebookUrl = mbUserFacebookUrl;
    }

    public String getMbUserGoogleUrl() {
        return mbUserGoogleUrl;
    }

    public void setMbUserGoogleUrl(String mbUserGoogleUrl) {
        this.mbUserGoogleUrl = mbUserGoogleUrl;
    }

    public String getMbUserFriendsUrl() {
        return mbUserFriendsUrl;
    }

    public void setMbUserFriendsUrl(String mbUserFriendsUrl) {
        this.mbUserFriendsUrl = mbUserFriendsUrl;
    }

    public String getMbUserFavoritesUrl() {
        return mbUserFavoritesUrl;
    }

    public void setMbUserFavoritesUrl(String mbUserFavoritesUrl) {
        this.mbUserFavoritesUrl = mbUserFavoritesUrl;
    }

    public String getMbUserPassword() {
        return mbUserPassword;
    }

    public void setMbUserPassword(String mbUserPassword) {
        this.mbUserPassword = mbUserPassword;
    }

    public String getMbUserUpdatePassword() {
        return mbUserUpdatePassword;
    }

    public void setMbUserUpdatePassword(String mbUserUpdatePassword) {
        this.mbUserUpdatePassword = mbUserUpdatePassword;
    }

    public String getMbUserCreate() {
        return mbUserCreate;
    }

    public void setMbUserCreate(String mbUserCreate) {
        this.mbUserCreate = mbUserCreate;
    }

    public String getMbUserUpdateImage() {
        return mbUserUpdateImage;
    }

    public void setMbUserUpdateImage(String mbUserUpdateImage) {
        this.mbUserUpdateImage = mbUserUpdateImage;
    }

    public String getMbUserRecoverPassword() {
        return mbUserRecoverPassword;
    }

    public void setMbUserRecoverPassword(String mbUserRecoverPassword) {
        this.mbUserRecoverPassword = mbUserRecoverPassword;
    }

    public String getMbMessagesListUrl() {
        return mbMessagesListUrl;
    }

    public void setMbMessagesListUrl(String mbMessagesListUrl) {
        this.mbMessagesListUrl = mbMessagesListUrl;
    }

    public String getMbPrivateMessagesListUrl() {
        return mbPrivateMessagesListUrl;
    }

    public void setMbPrivateMessagesListUrl(String mbPrivateMessagesListUrl) {
        this.mbPrivateMessagesListUrl = mbPrivateMessagesListUrl;
    }

    public String getMbMessagePostUrl() {
        return mbMessagePostUrl;
    }

    public void setMbMessagePostUrl(String mbMessagePostUrl) {
        this.mbMessagePostUrl = mbMessagePostUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getTwitterOfficialUrl() {
        return twitterOfficialUrl;
    }

    public void setTwitterOfficialUrl(String twitterOfficialUrl) {
        this.twitterOfficialUrl = twitterOfficialUrl;
    }

    public int getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(int curVersion) {
        this.curVersion = curVersion;
    }

    // Each version getter reads only its own field; curVersion is not consulted.
    public int getCurrentVersionParticipants() {
        return currentVersionParticipants;
    }

    public void setCurrentVersionParticipants(int currentVersionParticipants) {
        this.currentVersionParticipants = currentVersionParticipants;
    }

    public int getCurrentVersionNetworkingUsers() {
        return currentVersionNetworkingUsers;
    }

    public void setCurrentVersionNetworkingUsers(int currentVersionNetworkingUsers) {
        this.currentVersionNetworkingUsers = currentVersionNetworkingUsers;
    }

    public int getCurrentVersionNotifications() {
        return currentVersionNotifications;
    }

    public void setCurrentVersionNotifications(int currentVersionNotifications) {
        this.currentVersionNotifications = currentVersionNotifications;
    }

    // Returns the count as last set or loaded; the class never derives it from
    // connectLastMessageId.
    public int getConnectUnreadMessages() {
        return connectUnreadMessages;
    }

    public void setConnectUnreadMessages(int connectUnreadMessages) {
        this.connectUnreadMessages = connectUnreadMessages;
    }

    public int getConnectLastMessageId() {
        return connectLastMessageId;
    }

    public void setConnectLastMessageId(int connectLastMessageId) {
        this.connectLastMessageId = connectLastMessageId;
    }

    public int getConnectUnreadPrivateMessages() {
        return connectUnreadPrivateMessages;
    }

    public void setConnectUnreadPrivateMessages(int connectUnreadPrivateMessages) {
        this.connectUnreadPrivateMessages = connectUnreadPrivateMessages;
    }

    public int getConnectLastPrivateMessageId() {
        return connectLastPrivateMessageId;
    }

    public void setConnectLastPrivateMessageId(int connectLastPrivateMessageId) {
        this.connectLastPrivateMessageId = connectLastPrivateMessageId;
    }

    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    // Returns the key alone; the matching secret comes from getTwitterSecret, so both calls are
    // needed for the pair.
    public String getTwitterKey() {
        return twitterKey;
    }

    public void setTwitterKey(String twitterKey) {
        this.twitterKey = twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public void setTwitterSecret(String twitterSecret) {
        this.twitterSecret = twitterSecret;
    }

    public String getFacebookKey() {
        return facebookKey;
    }

    public void setFacebookKey(String facebookKey) {
        this.facebookKey = facebookKey;
    }

    public String getFacebookSecret() {
        return facebookSecret;
    }

    public void setFacebookSecret(String facebookSecret) {
        this.facebookSecret = facebookSecret;
    }

    public String getLinkedinKey() {
        return linkedinKey;
    }

    public void setLinkedinKey(String linkedinKey) {
        this.linkedinKey = linkedinKey;
    }

    public String getLinkedinSecret() {
        return linkedinSecret;
    }

    public void setLinkedinSecret(String linkedinSecret) {
        this.linkedinSecret = linkedinSecret;
    }

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    // Reads the shareUrl field, whose name differs from this accessor's.
    public String getDefaultShareUrl() {
        return shareUrl;
    }

    public void setDefaultShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getStaticUrl() {
        return staticUrl;
    }

    public void setStaticUrl(String staticUrl) {
        this.staticUrl = staticUrl;
    }

    public String getLookAndFeelURL() {
        return lookAndFeelURL;
    }

    public void setLookAndFeelURL(String lookAndFeelURL) {
        this.lookAndFeelURL = lookAndFeelURL;
    }

    public String getMbUserRegisterSocialURL() {
        return mbUserRegisterSocialURL;
    }

    public void setMbUserRegisterSocialURL(String mbUserRegisterSocialURL) {
        this.mbUserRegisterSocialURL = mbUserRegisterSocialURL;
    }

    // Returns the float as stored; widening it to double in a caller is exact, so digits lost when
    // the float was set stay lost.
    public float getMapLatitude() {
        return mapLatitude;
    }

    public void setMapLatitude(float mapLatitude) {
        this.mapLatitude = mapLatitude;
    }

    public float getMapLongitude() {
        return mapLongitude;
    }

    public void setMapLongitude(float mapLongitude) {
        this.mapLongitude = mapLongitude;
    }

    public float getMapLatitudeDelta() {
        return mapLatitudeDelta;
    }

    public void setMapLatitudeDelta(float mapLatitudeDelta) {
        this.mapLatitudeDelta = mapLatitudeDelta;
    }

    // Deltas are returned as stored; nothing here keeps them positive.
    public float getMapLongitudeDelta() {
        return mapLongitudeDelta;
    }

    public void setMapLongitudeDelta(float mapLongitudeDelta) {
        this.mapLongitudeDelta = mapLongitudeDelta;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public String getExternalLoginUrl() {
        return externalLoginUrl;
    }

    public void setExternalLoginUrl(String externalLoginUrl) {
        this.externalLoginUrl = externalLoginUrl;
    }

    public String getExternalLoginMessageEN() {
        return externalLoginMessageEN;
    }

    public void setExternalLoginMessageEN(String externalLoginMessageEN) {
        this.externalLoginMessageEN = externalLoginMessageEN;
    }

    public String getExternalLoginMessageNL() {
        return externalLoginMessageNL;
    }

    public void setExternalLoginMessageNL(String externalLoginMessageNL) {
        this.externalLoginMessageNL = externalLoginMessageNL;
    }

    public String getExternalLoginErrorEN() {
        return externalLoginErrorEN;
    }

    public void setExternalLoginErrorEN(String externalLoginErrorEN) {
        this.externalLoginErrorEN = externalLoginErrorEN;
    }

    public String getExternalLoginErrorNL() {
        return externalLoginErrorNL;
    }

    public void setExternalLoginErrorNL(String externalLoginErrorNL) {
        this.externalLoginErrorNL = externalLoginErrorNL;
    }

    public String getExternalLoginMessageFR() {
        return externalLoginMessageFR;
    }

    public void setExternalLoginMessageFR(String externalLoginMessageFR) {
        this.externalLoginMessageFR = externalLoginMessageFR;
    }

    public String getExternalLoginErrorFR() {
        return externalLoginErrorFR;
    }

    public void setExternalLoginErrorFR(String externalLoginErrorFR) {
        this.externalLoginErrorFR = externalLoginErrorFR;
    }

    // externalFavoritesEnabled is false until set, like every boolean here.
    public boolean isExternalFavoritesEnabled() {
        return externalFavoritesEnabled;
    }

    public void setExternalFavoritesEnabled(boolean externalFavoritesEnabled) {
        this.externalFavoritesEnabled = externalFavoritesEnabled;
    }

    public int getPrivateEventId() {
        return privateEventId;
    }

    public void setPrivateEventId(int privateEventId) {
        this.privateEventId = privateEventId;
    }

    public String getPublicEventsUrl() {
        return publicEventsUrl;
    }

    public void setPublicEventsUrl(String publicEventsUrl) {
        this.publicEventsUrl = publicEventsUrl;
    }

    public String getApiImageProviderEx() {
        return apiImageProviderEx;
    }

    public void setApiImageProviderEx(String apiImageProviderEx) {
        this.apiImageProviderEx = apiImageProviderEx;
    }

    public int getUserGroupSelectorPageId() {
        return userGroupSelectorPageId;
    }

    public void setUserGroupSelectorPageId(int userGroupSelectorPageId) {
        this.userGroupSelectorPageId = userGroupSelectorPageId;
    }

    // pollVoteUrl and pollIsVotedUrl are separate columns with separate accessors; setting one
    // leaves the other as it was.
    public String getPollVoteUrl() {
        return pollVoteUrl;
    }

    public void setPollVoteUrl(String pollVoteUrl) {
        this.pollVoteUrl = pollVoteUrl;
    }

    public String getPollIsVotedUrl() {
        return pollIsVotedUrl;
    }

    public void setPollIsVotedUrl(String pollIsVotedUrl) {
        this.pollIsVotedUrl = pollIsVotedUrl;
    }

    // Returns the zone text unparsed; a null or unrecognised value is not detected here.
    public String getEventsTimeZone() {
        return eventsTimeZone;
    }

    public void setEventsTimeZone(String eventsTimeZone) {
        this.eventsTimeZone = eventsTimeZone;
    }

    public String getUserFavoriteSchedulesUrl() {
        return userFavoriteSchedulesUrl;
    }

    public void setUserFavoriteSchedulesUrl(String userFavoriteSchedulesUrl) {
        this.userFavoriteSchedulesUrl = userFavoriteSchedulesUrl;
    }

    // The three apiSwipe* values are plain Strings read and written independently, null until set.
    public String getApiSwipeUserList() {
        return apiSwipeUserList;
    }

    public void setApiSwipeUserList(String apiSwipeUserList) {
        this.apiSwipeUserList = apiSwipeUserList;
    }

    public String getApiSwipeUserRate() {
        return apiSwipeUserRate;
    }

    public void setApiSwipeUserRate(String apiSwipeUserRate) {
        this.apiSwipeUserRate = apiSwipeUserRate;
    }

    public String getApiSwipeMatchedUsers() {
        return apiSwipeMatchedUsers;
    }

    public void setApiSwipeMatchedUsers(String apiSwipeMatchedUsers) {
        this.apiSwipeMatchedUsers = apiSwipeMatchedUsers;
    }

    // Returns the float unchanged; a caller needing more than about seven significant digits
    // cannot recover them from this value.
    public float getRouteDestLatitude() {
        return routeDestLatitude;
    }

    public void setRouteDestLatitude(float routeDestLatitude) {
        this.routeDestLatitude = routeDestLatitude;
    }

    // Pairs with getRouteDestLatitude but is stored and returned on its own; if only one of the
    // two is set, the other stays at 0.0.
    public float getRouteDestLongitude() {
        return routeDestLongitude;
    }

    public void setRouteDestLongitude(float routeDestLongitude) {
        this.routeDestLongitude = routeDestLongitude;
    }
}
