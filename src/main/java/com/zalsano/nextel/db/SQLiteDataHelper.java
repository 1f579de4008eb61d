/*
 * Opens the app's local SQLite database through ORMLite, creates every table from the model
 * classes on first open, and hands out one cached DAO per model to the rest of the app. Each DAO
 * getter builds its DAO on the first call and keeps it in a field, so later calls return the same
 * instance. Raw SQL that ORMLite's builders do not cover lives in the inner PreparedQueries class.
 * Its fixed JOIN strings pair base tables with their per-language localization tables, and its
 * methods add WHERE, ORDER BY and bound arguments, then return Android cursors, counts or id sets.
 * Several methods also write flag columns directly, and a group of methods keeps the user-rating
 * table in step as like statuses are chosen, committed and flagged uploaded. A caller owns every
 * Cursor a method returns and must close it.
 */
package com.zalsano.nextel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.fragments.NetworkingListFragment;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.models.localization.AuctionLocalization;
import com.zalsano.nextel.models.localization.BuildingLocalization;
import com.zalsano.nextel.models.localization.CategoryLocalization;
import com.zalsano.nextel.models.localization.ContentListLocalization;
import com.zalsano.nextel.models.localization.ContentPageLocalization;
import com.zalsano.nextel.models.localization.DeviceErrorLocalization;
import com.zalsano.nextel.models.localization.DeviceErrorSolutionLocalization;
import com.zalsano.nextel.models.localization.DeviceLocalization;
import com.zalsano.nextel.models.localization.EventLocalization;
import com.zalsano.nextel.models.localization.ExhibitorLocalization;
import com.zalsano.nextel.models.localization.FacilityLocalization;
import com.zalsano.nextel.models.localization.FileEntityLocalization;
import com.zalsano.nextel.models.localization.FloorLocalization;
import com.zalsano.nextel.models.localization.HorecasLocalization;
import com.zalsano.nextel.models.localization.LabelsModelLocalization;
import com.zalsano.nextel.models.localization.LocationLocalization;
import com.zalsano.nextel.models.localization.LooknFeelLocalization;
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
import com.zalsano.nextel.models.mainmodels.BeaconActionOccurrence;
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
import com.zalsano.nextel.models.mainmodels.InvitationModel;
import com.zalsano.nextel.models.mainmodels.LabelsModel;
import com.zalsano.nextel.models.mainmodels.LocationMapShape;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelColor;
import com.zalsano.nextel.models.mainmodels.LooknFeelImage;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelParameter;
import com.zalsano.nextel.models.mainmodels.MMChatModel;
import com.zalsano.nextel.models.mainmodels.MMOtherModel;
import com.zalsano.nextel.models.mainmodels.MMUserMatchesModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.MMUserRatingsModel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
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
import com.zalsano.nextel.models.mainmodels.TempPushNotificationModel;
import com.zalsano.nextel.models.mainmodels.TouristInfoModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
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
import com.zalsano.nextel.models.relations.MMmodelTags;
import com.zalsano.nextel.models.relations.MeetingModel;
import com.zalsano.nextel.models.relations.NewsTags;
import com.zalsano.nextel.models.relations.NoveltiesLocations;
import com.zalsano.nextel.models.relations.ProgramLocation;
import com.zalsano.nextel.models.relations.ProgramPdfModel;
import com.zalsano.nextel.models.relations.ProgramSession;
import com.zalsano.nextel.models.relations.ProgramsSpeakers;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.models.relations.ProgramsUsers;
import com.zalsano.nextel.models.relations.SavedTags;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.zalsano.nextel.models.relations.SponsorLocations;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses ORMLite's Android open helper, so the framework calls onCreate when the database file
 * has no schema yet and onUpgrade when the version stored in the file is lower than the one passed
 * to the constructor. getRuntimeExceptionDao, getDao, getReadableDatabase and getWritableDatabase
 * used throughout come from the superclass chain, and the inner classes below reach them through
 * the enclosing instance.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name the one-argument constructor opens; changing it makes the app open a different,
     * empty file, so onCreate runs again there and rows in the old file are no longer read.
     */
    public static final String DB_NAME = "nextel2016.db";

    /**
     * Schema version handed to the framework with the file name; raising it makes the framework
     * call onUpgrade on databases created at a lower version instead of running onCreate again.
     */
    public static final int DB_VERSION = 1;

    /**
     * Every DAO field in this block starts null and is filled by its getter on the first call,
     * then reused. The second type argument is the id type of the model, Integer for most of them.
     */
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;

    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;

    private RuntimeExceptionDao<TagModel, Integer> tagsDao = null;

    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;

    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;

    private RuntimeExceptionDao<NewsTags, Integer> newsTagsDao = null;

    private RuntimeExceptionDao<ExhibitorModel, Integer> companies = null;

    private RuntimeExceptionDao<ExhibitorLocations, Integer> companyBooths = null;

    private RuntimeExceptionDao<ExhibitorTags, Integer> companyTags = null;

    private RuntimeExceptionDao<SpeakersTags, Integer> speakersTags = null;

    private RuntimeExceptionDao<MMmodelTags, Integer> mmModelTags = null;

    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;

    private RuntimeExceptionDao<ProgramsSpeakers, Integer> programsSpeakers = null;

    private RuntimeExceptionDao<ProgramsUsers, Integer> programsUsers = null;

    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;

    private RuntimeExceptionDao<ProgramsTags, Integer> programsTags = null;

    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;

    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;

    private RuntimeExceptionDao<UserModel, Integer> userDao = null;

    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;

    private RuntimeExceptionDao<SponsorLocations, Integer> sponsorLocations = null;

    private RuntimeExceptionDao<NoveltiesLocations, Integer> noveltiesLocationsDAO = null;

    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;

    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;

    private RuntimeExceptionDao<DeviceModel, Integer> deviceDao = null;

    private RuntimeExceptionDao<DeviceErrorModel, Integer> deviceErrorDao = null;

    private RuntimeExceptionDao<DeviceErrorSolution, Integer> deviceErrorSolutionDao = null;

    private RuntimeExceptionDao<UserGroupModel, Integer> userGroupDao = null;

    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;

    private RuntimeExceptionDao<FileEntityTags, Integer> fileEntityTagsDao = null;

    private RuntimeExceptionDao<FileEntityUserGroup, Integer> fileEntityUserGroupDao = null;

    private RuntimeExceptionDao<FileEntityDevice, Integer> fileEntityDeviceDao = null;

    /**
     * Typed as the BeaconDAO subclass rather than a plain RuntimeExceptionDao so callers reach
     * queryBeaconsNotInTheList; getBeaconDAO fills it from getDao, not from getRuntimeExceptionDao
     * like the other fields.
     */
    private BeaconDAO beaconDao = null;

    private RuntimeExceptionDao<BeaconFloorReference, Integer> beaconFloorRefDao = null;

    private RuntimeExceptionDao<BeaconRelatedActionModel, Integer> beaconActionDao = null;

    private RuntimeExceptionDao<BeaconsExhibitors, Integer> beaconsExhibitorsRelationDao = null;

    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;

    /**
     * Uses String as its id type, unlike most fields here, so lookups by id through this DAO take
     * text keys.
     */
    private RuntimeExceptionDao<BeaconActionOccurrence, String> beaconActionOccurrenceDao = null;

    private RuntimeExceptionDao<ContentListModel, Integer> contentListDAO = null;

    private RuntimeExceptionDao<SubmoduleModel, Integer> submoduleDAO = null;

    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;

    private RuntimeExceptionDao<HorecasModel, Integer> horecasDao = null;

    private RuntimeExceptionDao<PdfModel, Integer> pdfModelDao = null;

    private RuntimeExceptionDao<ProgramPdfModel, Integer> programPdfModelDao = null;

    private RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = null;

    private RuntimeExceptionDao<EventModel, Integer> eventsDAO = null;

    private RuntimeExceptionDao<SavedTags, Integer> savedTagsDAO = null;

    private RuntimeExceptionDao<PollModel, Integer> pollDAO = null;

    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO = null;

    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao = null;

    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao = null;

    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao = null;

    /**
     * Opens the default file at DB_VERSION; the null argument selects the framework's default
     * cursor factory.
     */
    public SQLiteDataHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Lets a caller pick the file name, cursor factory and version explicitly; the DAO getters and
     * prepared queries behave the same on whichever file this instance opens.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * Creates one table per model class, each only if it is absent, so running it against a partly
     * built file adds just the tables that are not there yet. All calls share a single try block:
     * a SQLException stops at the failing class, its trace is printed, every class listed after it
     * is skipped, and the open still completes because nothing is rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            // Entity tables come first, then the relation tables that link entities to tags,
            // locations, speakers and users. Because one failure skips everything after it, this
            // list order decides which tables end up absent when a call throws.
            TableUtils.createTableIfNotExists(cs, ConfigModel.class);
            TableUtils.createTableIfNotExists(cs, FloorModel.class);
            TableUtils.createTableIfNotExists(cs, TagModel.class);
            TableUtils.createTableIfNotExists(cs, LocationModel.class);
            TableUtils.createTableIfNotExists(cs, NewsModel.class);
            TableUtils.createTableIfNotExists(cs, NewsTags.class);
            TableUtils.createTableIfNotExists(cs, ExhibitorModel.class);
            TableUtils.createTableIfNotExists(cs, ExhibitorLocations.class);
            TableUtils.createTableIfNotExists(cs, ExhibitorTags.class);
            TableUtils.createTableIfNotExists(cs, SpeakersTags.class);
            TableUtils.createTableIfNotExists(cs, MMmodelTags.class);
            TableUtils.createTableIfNotExists(cs, SponsorModel.class);
            TableUtils.createTableIfNotExists(cs, SponsorLocations.class);
            TableUtils.createTableIfNotExists(cs, SponsorTags.class);
            TableUtils.createTableIfNotExists(cs, ProgramModel.class);
            TableUtils.createTableIfNotExists(cs, ProgramLocation.class);
            TableUtils.createTableIfNotExists(cs, ProgramsTags.class);
            TableUtils.createTableIfNotExists(cs, ProgramsSpeakers.class);
            TableUtils.createTableIfNotExists(cs, ProgramsUsers.class);
            TableUtils.createTableIfNotExists(cs, ProgramSession.class);
            TableUtils.createTableIfNotExists(cs, LocationMapShape.class);
            TableUtils.createTableIfNotExists(cs, BuildingModel.class);
            TableUtils.createTableIfNotExists(cs, UserModel.class);
            TableUtils.createTableIfNotExists(cs, SpeakerModel.class);
            TableUtils.createTableIfNotExists(cs, ContentPageModel.class);
            TableUtils.createTableIfNotExists(cs, ProgramTheme.class);
            TableUtils.createTableIfNotExists(cs, AuctionModel.class);
            TableUtils.createTableIfNotExists(cs, ImageModel.class);
            TableUtils.createTableIfNotExists(cs, MMmodel.class);
            TableUtils.createTableIfNotExists(cs, MMOtherModel.class);
            TableUtils.createTableIfNotExists(cs, MMChatModel.class);
            TableUtils.createTableIfNotExists(cs, MMUserModel.class);
            TableUtils.createTableIfNotExists(cs, MMUserRatingsModel.class);
            TableUtils.createTableIfNotExists(cs, MMUserMatchesModel.class);
            TableUtils.createTableIfNotExists(cs, ParticipantModel.class);
            TableUtils.createTableIfNotExists(cs, LooknFeelModel.class);
            TableUtils.createTableIfNotExists(cs, LooknFeelImage.class);
            TableUtils.createTableIfNotExists(cs, LooknFeelColor.class);
            TableUtils.createTableIfNotExists(cs, LooknFeelParameter.class);
            TableUtils.createTableIfNotExists(cs, NoveltiesModel.class);
            TableUtils.createTableIfNotExists(cs, NoveltiesLocations.class);
            TableUtils.createTableIfNotExists(cs, RangeModel.class);
            TableUtils.createTableIfNotExists(cs, MapIconModel.class);
            TableUtils.createTableIfNotExists(cs, CategoryModel.class);
            TableUtils.createTableIfNotExists(cs, TouristInfoModel.class);
            TableUtils.createTableIfNotExists(cs, PushNotificationModel.class);
            TableUtils.createTableIfNotExists(cs, TempPushNotificationModel.class);
            TableUtils.createTableIfNotExists(cs, AlbumImageModel.class);
            TableUtils.createTableIfNotExists(cs, AlbumModel.class);
            TableUtils.createTableIfNotExists(cs, VideoItemModel.class);
            TableUtils.createTableIfNotExists(cs, VideoAlbumModel.class);
            TableUtils.createTableIfNotExists(cs, ContentListModel.class);
            TableUtils.createTableIfNotExists(cs, SubmoduleModel.class);
            TableUtils.createTableIfNotExists(cs, FacilityModel.class);
            TableUtils.createTableIfNotExists(cs, HorecasModel.class);
            TableUtils.createTableIfNotExists(cs, PdfModel.class);
            TableUtils.createTableIfNotExists(cs, ProgramPdfModel.class);
            TableUtils.createTableIfNotExists(cs, DeviceModel.class);
            TableUtils.createTableIfNotExists(cs, DeviceErrorModel.class);
            TableUtils.createTableIfNotExists(cs, DeviceErrorSolution.class);
            TableUtils.createTableIfNotExists(cs, UserGroupModel.class);
            TableUtils.createTableIfNotExists(cs, FileEntityModel.class);
            TableUtils.createTableIfNotExists(cs, FileEntityTags.class);
            TableUtils.createTableIfNotExists(cs, FileEntityUserGroup.class);
            TableUtils.createTableIfNotExists(cs, FileEntityDevice.class);
            TableUtils.createTableIfNotExists(cs, EventModel.class);
            TableUtils.createTableIfNotExists(cs, SavedTags.class);
            TableUtils.createTableIfNotExists(cs, SectionModel.class);
            TableUtils.createTableIfNotExists(cs, PollModel.class);
            TableUtils.createTableIfNotExists(cs, PollAnswerModel.class);
            TableUtils.createTableIfNotExists(cs, InvitationModel.class);
            TableUtils.createTableIfNotExists(cs, MeetingModel.class);
            TableUtils.createTableIfNotExists(cs, LabelsModel.class);

            // Beacon tables, read through getBeaconDAO and the beacon DAO getters further down,
            // and counted by PreparedQueries.getNumOfAllBeacons.
            TableUtils.createTableIfNotExists(cs, BeaconModel.class);
            TableUtils.createTableIfNotExists(cs, BeaconFloorReference.class);
            TableUtils.createTableIfNotExists(cs, BeaconRelatedActionModel.class);
            TableUtils.createTableIfNotExists(cs, BeaconActionOccurrence.class);
            TableUtils.createTableIfNotExists(cs, BeaconsExhibitors.class);

            // Localization tables hold per-language text keyed by an owner column. The JOIN
            // strings in PreparedQueries link each one with owner equal to the base row's _id and
            // then filter on its language column, so a base row without a row here for the wanted
            // language drops out of most listings.
            TableUtils.createTableIfNotExists(cs, AuctionLocalization.class);
            TableUtils.createTableIfNotExists(cs, SponsorLocalization.class);
            TableUtils.createTableIfNotExists(cs, TagsLocalization.class);
            TableUtils.createTableIfNotExists(cs, ExhibitorLocalization.class);
            TableUtils.createTableIfNotExists(cs, ProgramLocalization.class);
            TableUtils.createTableIfNotExists(cs, LocationLocalization.class);
            TableUtils.createTableIfNotExists(cs, SpeakerLocalization.class);
            TableUtils.createTableIfNotExists(cs, BuildingLocalization.class);
            TableUtils.createTableIfNotExists(cs, FloorLocalization.class);
            TableUtils.createTableIfNotExists(cs, NewsLocalization.class);
            TableUtils.createTableIfNotExists(cs, ParticipantLocalization.class);
            TableUtils.createTableIfNotExists(cs, LooknFeelLocalization.class);
            TableUtils.createTableIfNotExists(cs, NoveltiesLocalization.class);
            TableUtils.createTableIfNotExists(cs, RangeLocalization.class);
            TableUtils.createTableIfNotExists(cs, CategoryLocalization.class);
            TableUtils.createTableIfNotExists(cs, TouristicInfoLocalization.class);
            TableUtils.createTableIfNotExists(cs, ContentListLocalization.class);
            TableUtils.createTableIfNotExists(cs, ContentPageLocalization.class);
            TableUtils.createTableIfNotExists(cs, FacilityLocalization.class);
            TableUtils.createTableIfNotExists(cs, HorecasLocalization.class);
            TableUtils.createTableIfNotExists(cs, DeviceLocalization.class);
            TableUtils.createTableIfNotExists(cs, DeviceErrorLocalization.class);
            TableUtils.createTableIfNotExists(cs, DeviceErrorSolutionLocalization.class);
            TableUtils.createTableIfNotExists(cs, UserGroupLocalization.class);
            TableUtils.createTableIfNotExists(cs, FileEntityLocalization.class);
            TableUtils.createTableIfNotExists(cs, EventLocalization.class);
            TableUtils.createTableIfNotExists(cs, SectionLocalization.class);
            TableUtils.createTableIfNotExists(cs, PollLocalization.class);
            TableUtils.createTableIfNotExists(cs, PollAnswerLocalization.class);
            TableUtils.createTableIfNotExists(cs, MMUserLocalization.class);
            TableUtils.createTableIfNotExists(cs, VideoAlbumLocalization.class);
            TableUtils.createTableIfNotExists(cs, VideoItemLocalization.class);
            TableUtils.createTableIfNotExists(cs, LabelsModelLocalization.class);
        } catch (SQLException e) {
            // The exception is only printed, so a table that failed to be created surfaces later
            // as an error on the first query that touches it rather than when the database opens.
            e.printStackTrace();
        }
    }

    /**
     * The framework calls this instead of onCreate when the file's stored version is lower than
     * the requested one. The body makes no schema changes, so tables already in such a file keep
     * the columns they were created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
    }

    /**
     * Lazy getter pattern shared by every DAO getter in this class: the first call asks ORMLite
     * for a DAO of the model class and caches it, later calls return the cached instance.
     * RuntimeExceptionDao rethrows each SQLException as an unchecked RuntimeException, so callers
     * need no checked exception handling.
     */
    public RuntimeExceptionDao<ConfigModel, Integer> getConfigDAO() {
        if (configDAO == null) {
            configDAO = getRuntimeExceptionDao(ConfigModel.class);
        }
        return configDAO;
    }

    public RuntimeExceptionDao<SubmoduleModel, Integer> getSubmoduleDAO() {
        if (submoduleDAO == null) {
            submoduleDAO = getRuntimeExceptionDao(SubmoduleModel.class);
        }
        return submoduleDAO;
    }

    public RuntimeExceptionDao<FloorModel, Integer> getFloorsDAO() {
        if (floorsDao == null) {
            floorsDao = getRuntimeExceptionDao(FloorModel.class);
        }
        return floorsDao;
    }

    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDao == null) {
            tagsDao = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDao;
    }

    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }

    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }

    public RuntimeExceptionDao<NewsTags, Integer> getNewsTagsDAO() {
        if (newsTagsDao == null) {
            newsTagsDao = getRuntimeExceptionDao(NewsTags.class);
        }
        return newsTagsDao;
    }

    /**
     * Caches into the field named companies; the field name differs from the getter's, but it
     * holds the ExhibitorModel DAO.
     */
    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (companies == null) {
            companies = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return companies;
    }

    /**
     * Caches into companyBooths, which holds the DAO for the ExhibitorLocations link rows.
     */
    public RuntimeExceptionDao<ExhibitorLocations, Integer> getCompanyLocationsDAO() {
        if (companyBooths == null) {
            companyBooths = getRuntimeExceptionDao(ExhibitorLocations.class);
        }
        return companyBooths;
    }

    public RuntimeExceptionDao<PdfModel, Integer> getPdfModelDao() {
        if (pdfModelDao == null) {
            pdfModelDao = getRuntimeExceptionDao(PdfModel.class);
        }
        return pdfModelDao;
    }

    public RuntimeExceptionDao<ProgramPdfModel, Integer> getProgramPdfDao() {
        if (programPdfModelDao == null) {
            programPdfModelDao = getRuntimeExceptionDao(ProgramPdfModel.class);
        }
        return programPdfModelDao;
    }

    public RuntimeExceptionDao<SponsorLocations, Integer> getSponsorLocationsDAO() {
        if (sponsorLocations == null) {
            sponsorLocations = getRuntimeExceptionDao(SponsorLocations.class);
        }
        return sponsorLocations;
    }

    /**
     * Caches into companyTags, the DAO for the ExhibitorTags link rows that tagsByActionType reads
     * through EXHIBITORS_TAGS_TABLE.
     */
    public RuntimeExceptionDao<ExhibitorTags, Integer> getCompaniesTagsDAO() {
        if (companyTags == null) {
            companyTags = getRuntimeExceptionDao(ExhibitorTags.class);
        }
        return companyTags;
    }

    public RuntimeExceptionDao<SpeakersTags, Integer> getSpeakersTagsDAO() {
        if (speakersTags == null) {
            speakersTags = getRuntimeExceptionDao(SpeakersTags.class);
        }
        return speakersTags;
    }

    public RuntimeExceptionDao<MMmodelTags, Integer> getMMmodelTagsDAO() {
        if (mmModelTags == null) {
            mmModelTags = getRuntimeExceptionDao(MMmodelTags.class);
        }
        return mmModelTags;
    }

    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    public RuntimeExceptionDao<ProgramsSpeakers, Integer> getProgramsSpeakersDAO() {
        if (programsSpeakers == null) {
            programsSpeakers = getRuntimeExceptionDao(ProgramsSpeakers.class);
        }
        return programsSpeakers;
    }

    public RuntimeExceptionDao<ProgramsUsers, Integer> getProgramsUsersDAO() {
        if (programsUsers == null) {
            programsUsers = getRuntimeExceptionDao(ProgramsUsers.class);
        }
        return programsUsers;
    }

    public RuntimeExceptionDao<ProgramSession, Integer> getProgramSessionsDAO() {
        if (programSessions == null) {
            programSessions = getRuntimeExceptionDao(ProgramSession.class);
        }
        return programSessions;
    }

    public RuntimeExceptionDao<ProgramsTags, Integer> getProgramTagsDAO() {
        if (programsTags == null) {
            programsTags = getRuntimeExceptionDao(ProgramsTags.class);
        }
        return programsTags;
    }

    public RuntimeExceptionDao<HorecasModel, Integer> getHorecasDao() {
        if (horecasDao == null) {
            horecasDao = getRuntimeExceptionDao(HorecasModel.class);
        }
        return horecasDao;
    }

    public RuntimeExceptionDao<LocationMapShape, Integer> getLocationMapShapeDAO() {
        if (locationMapShapeDao == null) {
            locationMapShapeDao = getRuntimeExceptionDao(LocationMapShape.class);
        }
        return locationMapShapeDao;
    }

    public RuntimeExceptionDao<LocationModel, Integer> getLocationModelDAO() {
        if (locationModelDao == null) {
            locationModelDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationModelDao;
    }

    public RuntimeExceptionDao<UserModel, Integer> getUsersDAO() {
        if (userDao == null) {
            userDao = getRuntimeExceptionDao(UserModel.class);
        }
        return userDao;
    }

    public RuntimeExceptionDao<ContentPageModel, Integer> getContentPagesDAO() {
        if (contentPagesDAO == null) {
            contentPagesDAO = getRuntimeExceptionDao(ContentPageModel.class);
        }
        return contentPagesDAO;
    }

    /**
     * These four fields are declared here rather than with the block above; like the others they
     * start null and are set by the getters that follow.
     */
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<AlbumModel, Integer> albumsDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;

    public RuntimeExceptionDao<AlbumImageModel, Integer> getAlbumImageDAO() {
        if (albumImageDAO == null) {
            albumImageDAO = getRuntimeExceptionDao(AlbumImageModel.class);
        }
        return albumImageDAO;
    }

    public RuntimeExceptionDao<AlbumModel, Integer> getAlbumsDAO() {
        if (albumsDAO == null) {
            albumsDAO = getRuntimeExceptionDao(AlbumModel.class);
        }
        return albumsDAO;
    }

    public RuntimeExceptionDao<VideoAlbumModel, Integer> getVideoAlbumDAO() {
        if (videoAlbumDAO == null) {
            videoAlbumDAO = getRuntimeExceptionDao(VideoAlbumModel.class);
        }
        return videoAlbumDAO;
    }

    public RuntimeExceptionDao<VideoItemModel, Integer> getVideoItemDAO() {
        if (videoItemDAO == null) {
            videoItemDAO = getRuntimeExceptionDao(VideoItemModel.class);
        }
        return videoItemDAO;
    }

    public RuntimeExceptionDao<ProgramTheme, Integer> getProgramThemeDAO() {
        if (programThemeDAO == null) {
            programThemeDAO = getRuntimeExceptionDao(ProgramTheme.class);
        }
        return programThemeDAO;
    }

    /**
     * Declared after the getter that uses it; field order has no effect on access, and like the
     * rest it starts null until getProgramThemeDAO fills it.
     */
    private RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO;

    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO = null;

    public RuntimeExceptionDao<SponsorModel, Integer> getSponsorsDAO() {
        if (sponsorsDAO == null) {
            sponsorsDAO = getRuntimeExceptionDao(SponsorModel.class);
        }

        return sponsorsDAO;
    }

    private RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = null;

    public RuntimeExceptionDao<BuildingModel, Integer> getBuildingsDAO() {
        if (buildingsDAO == null) {
            buildingsDAO = getRuntimeExceptionDao(BuildingModel.class);
        }

        return buildingsDAO;
    }

    private RuntimeExceptionDao<SponsorTags, Integer> sponsorsTags = null;

    public RuntimeExceptionDao<SponsorTags, Integer> getSponsorTagsDAO() {
        if (sponsorsTags == null) {
            sponsorsTags = getRuntimeExceptionDao(SponsorTags.class);
        }

        return sponsorsTags;
    }

    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO = null;

    public RuntimeExceptionDao<AuctionModel, Integer> getAuctionDAO() {
        if (auctionDAO == null) {
            auctionDAO = getRuntimeExceptionDao(AuctionModel.class);
        }

        return auctionDAO;
    }

    private RuntimeExceptionDao<ImageModel, Integer> imageDAO = null;

    public RuntimeExceptionDao<ImageModel, Integer> getImageDAO() {
        if (imageDAO == null) {
            imageDAO = getRuntimeExceptionDao(ImageModel.class);
        }

        return imageDAO;
    }

    private RuntimeExceptionDao<MMmodel, Integer> messageMbDAO = null;

    public RuntimeExceptionDao<MMmodel, Integer> getMessageMbDAO() {
        if (messageMbDAO == null) {
            messageMbDAO = getRuntimeExceptionDao(MMmodel.class);
        }

        return messageMbDAO;
    }

    private RuntimeExceptionDao<MMOtherModel, Integer> messageOtherDAO = null;

    public RuntimeExceptionDao<MMOtherModel, Integer> getMessageOtherDAO() {
        if (messageOtherDAO == null) {
            messageOtherDAO = getRuntimeExceptionDao(MMOtherModel.class);
        }

        return messageOtherDAO;
    }

    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO = null;

    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }

        return messageChatDAO;
    }

    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO = null;

    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }

        return mmUserDAO;
    }

    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO = null;

    /**
     * Uses String as its id type. PreparedQueries also writes this same rating table with raw SQL
     * in createOrUpdateRatingInstances and the suggestion methods, so changes made there are what
     * this DAO reads back.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }

        return mmUserRatingsDAO;
    }

    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO = null;

    /**
     * Uses String as its id type. getAllNotReadMatches counts through this DAO, while
     * readAllMatches clears the same is_new flag with raw SQL.
     */
    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        if (mmUserMatchesDAO == null) {
            mmUserMatchesDAO = getRuntimeExceptionDao(MMUserMatchesModel.class);
        }

        return mmUserMatchesDAO;
    }

    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = null;

    public RuntimeExceptionDao<ParticipantModel, Integer> getParticipantsDAO() {
        if (participantsDAO == null) {
            participantsDAO = getRuntimeExceptionDao(ParticipantModel.class);
        }

        return participantsDAO;
    }

    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO = null;

    public RuntimeExceptionDao<NoveltiesModel, Integer> getNoveltiesDAO() {
        if (noveltiesDAO == null) {
            noveltiesDAO = getRuntimeExceptionDao(NoveltiesModel.class);
        }

        return noveltiesDAO;
    }

    private RuntimeExceptionDao<RangeModel, Integer> rangesDAO = null;

    public RuntimeExceptionDao<RangeModel, Integer> getRangesDAO() {
        if (rangesDAO == null) {
            rangesDAO = getRuntimeExceptionDao(RangeModel.class);
        }

        return rangesDAO;
    }

    private RuntimeExceptionDao<MapIconModel, Integer> mapIconsDao = null;

    public RuntimeExceptionDao<MapIconModel, Integer> getMapIconsDAO() {
        if (mapIconsDao == null) {
            mapIconsDao = getRuntimeExceptionDao(MapIconModel.class);
        }

        return mapIconsDao;
    }

    public RuntimeExceptionDao<CategoryModel, Integer> getCategoriesDAO() {
        if (categoriesDao == null) {
            categoriesDao = getRuntimeExceptionDao(CategoryModel.class);
        }

        return categoriesDao;
    }

    public RuntimeExceptionDao<TouristInfoModel, Integer> getTouristDAO() {
        if (touristDao == null) {
            touristDao = getRuntimeExceptionDao(TouristInfoModel.class);
        }

        return touristDao;
    }

    public RuntimeExceptionDao<PollModel, Integer> getPollDao() {
        if (pollDAO == null) {
            pollDAO = getRuntimeExceptionDao(PollModel.class);
        }
        return pollDAO;
    }

    public RuntimeExceptionDao<PollAnswerModel, Integer> getPollAnswerDao() {
        if (pollAnswerDAO == null) {
            pollAnswerDAO = getRuntimeExceptionDao(PollAnswerModel.class);
        }
        return pollAnswerDAO;
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        if (invitationsDao == null) {
            invitationsDao = getRuntimeExceptionDao(InvitationModel.class);
        }
        return invitationsDao;
    }

    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    public RuntimeExceptionDao<LabelsModel, Integer> getLabelsDao() {
        if (labelsDao == null) {
            labelsDao = getRuntimeExceptionDao(LabelsModel.class);
        }
        return labelsDao;
    }

    public RuntimeExceptionDao<BeaconFloorReference, Integer> getBeaconFloorReferenceDAO() {
        if (beaconFloorRefDao == null) {
            beaconFloorRefDao = getRuntimeExceptionDao(BeaconFloorReference.class);
        }
        return beaconFloorRefDao;
    }

    public RuntimeExceptionDao<BeaconRelatedActionModel, Integer> getBeaconActionDAO() {
        if (beaconActionDao == null) {
            beaconActionDao = getRuntimeExceptionDao(BeaconRelatedActionModel.class);
        }
        return beaconActionDao;
    }

    public RuntimeExceptionDao<NoveltiesLocations, Integer> getNoveltiesLocationsDAO() {
        if (noveltiesLocationsDAO == null) {
            noveltiesLocationsDAO = getRuntimeExceptionDao(NoveltiesLocations.class);
        }

        return noveltiesLocationsDAO;
    }

    public RuntimeExceptionDao<BeaconsExhibitors, Integer> getBeaconsExhibitorsRelationDao() {
        if (beaconsExhibitorsRelationDao == null) {
            beaconsExhibitorsRelationDao = getRuntimeExceptionDao(BeaconsExhibitors.class);
        }
        return beaconsExhibitorsRelationDao;
    }

    public RuntimeExceptionDao<LooknFeelModel, Integer> getLooknFeelDAO() {
        if (looknFeelDAO == null) {
            looknFeelDAO = getRuntimeExceptionDao(LooknFeelModel.class);
        }

        return looknFeelDAO;
    }

    public RuntimeExceptionDao<PushNotificationModel, Integer> getPushNotificationDao() {
        if (pushNotificationDao == null) {
            pushNotificationDao = getRuntimeExceptionDao(PushNotificationModel.class);
        }
        return pushNotificationDao;
    }

    /**
     * Declared after getLooknFeelDAO, which fills it on first use.
     */
    private RuntimeExceptionDao<LooknFeelModel, Integer> looknFeelDAO;

    /**
     * Returns a DAO keyed by String, matching the field's type arguments.
     */
    public RuntimeExceptionDao<BeaconActionOccurrence, String> getBeaconActionOccurrenceDao() {
        if (beaconActionOccurrenceDao == null) {
            beaconActionOccurrenceDao = getRuntimeExceptionDao(BeaconActionOccurrence.class);
        }
        return beaconActionOccurrenceDao;
    }

    public RuntimeExceptionDao<ContentListModel, Integer> getContentListDao() {
        if (contentListDAO == null) {
            contentListDAO = getRuntimeExceptionDao(ContentListModel.class);
        }
        return contentListDAO;
    }

    public RuntimeExceptionDao<DeviceModel, Integer> getDeviceDao() {
        if (deviceDao == null) {
            deviceDao = getRuntimeExceptionDao(DeviceModel.class);
        }
        return deviceDao;
    }

    public RuntimeExceptionDao<DeviceErrorModel, Integer> getDeviceErrorDao() {
        if (deviceErrorDao == null) {
            deviceErrorDao = getRuntimeExceptionDao(DeviceErrorModel.class);
        }
        return deviceErrorDao;
    }

    public RuntimeExceptionDao<DeviceErrorSolution, Integer> getDeviceErrorSolutionDao() {
        if (deviceErrorSolutionDao == null) {
            deviceErrorSolutionDao = getRuntimeExceptionDao(DeviceErrorSolution.class);
        }
        return deviceErrorSolutionDao;
    }

    public RuntimeExceptionDao<UserGroupModel, Integer> getUserGroupDao() {
        if (userGroupDao == null) {
            userGroupDao = getRuntimeExceptionDao(UserGroupModel.class);
        }
        return userGroupDao;
    }

    public RuntimeExceptionDao<FileEntityModel, Integer> getFileEntityDao() {
        if (fileEntityDao == null) {
            fileEntityDao = getRuntimeExceptionDao(FileEntityModel.class);
        }
        return fileEntityDao;
    }

    public RuntimeExceptionDao<FileEntityTags, Integer> getFileEntityTagsDao() {
        if (fileEntityTagsDao == null) {
            fileEntityTagsDao = getRuntimeExceptionDao(FileEntityTags.class);
        }
        return fileEntityTagsDao;
    }

    public RuntimeExceptionDao<FileEntityUserGroup, Integer> getFileEntityUserGroupDao() {
        if (fileEntityUserGroupDao == null) {
            fileEntityUserGroupDao = getRuntimeExceptionDao(FileEntityUserGroup.class);
        }
        return fileEntityUserGroupDao;
    }

    public RuntimeExceptionDao<FileEntityDevice, Integer> getFileEntityDeviceDao() {
        if (fileEntityDeviceDao == null) {
            fileEntityDeviceDao = getRuntimeExceptionDao(FileEntityDevice.class);
        }
        return fileEntityDeviceDao;
    }


    /**
     * Inner subclass of RuntimeExceptionDao that adds one beacon query the base DAO lacks; like
     * its parent it turns each SQLException into a RuntimeException.
     */
    public class BeaconDAO extends RuntimeExceptionDao<BeaconModel, Integer> {
        public BeaconDAO(Dao<BeaconModel, Integer> dao) {
            super(dao);
        }

        /**
         * Returns the beacons whose _id is outside beaconIds. A null or empty set returns every
         * beacon, the same answer NOT IN an empty set gives, without building an empty IN list.
         * Example: stored beacons 1, 2 and 3 with beaconIds {2} return beacons 1 and 3.
         */
        public List<BeaconModel> queryBeaconsNotInTheList(Set<Integer> beaconIds) {
            try {
                if (beaconIds == null || beaconIds.size() == 0) {
                    return this.queryForAll();
                } else {
                    return this.queryBuilder().where().notIn("_id", beaconIds).query();
                }
            } catch (SQLException e) {
                // queryBuilder and query throw the checked SQLException, rethrown unchecked here
                // so the method matches the rest of the DAO.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same lazy caching as the other getters, but it wraps the raw Dao from getDao in BeaconDAO
     * itself, so the checked SQLException from getDao has to be converted by hand here.
     */
    public BeaconDAO getBeaconDAO() {
        if (beaconDao == null) {
            try {
                Dao<BeaconModel, Integer> dao = getDao(BeaconModel.class);
                beaconDao = new BeaconDAO(dao);
            } catch (SQLException e) {
                //can't recover
                throw new RuntimeException(e);
            }
        }
        return beaconDao;
    }

    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        if (eventsDAO == null) {
            eventsDAO = getRuntimeExceptionDao(EventModel.class);
        }
        return eventsDAO;
    }

    public RuntimeExceptionDao<SavedTags, Integer> getSavedTagsDAO() {
        if (savedTagsDAO == null) {
            savedTagsDAO = getRuntimeExceptionDao(SavedTags.class);
        }
        return savedTagsDAO;
    }

    public RuntimeExceptionDao<SectionModel, Integer> getSectionsDAO() {
        if (sectionsDAO == null) {
            sectionsDAO = getRuntimeExceptionDao(SectionModel.class);
        }
        return sectionsDAO;
    }

    //-----------Util methods---------------------------

    public static String[] addItemToArray(String[] proj, String item) {
        // Returns a new array one element longer than proj with item appended; proj itself is left
        // unchanged and must not be null. Example: {"a", "b"} plus "c" gives {"a", "b", "c"}.
        // locationsOfExhibitor uses it to add an aliased _id column to the caller's projection.
        String[] newProjections = new String[proj.length + 1];
        System.arraycopy(proj, 0, newProjections, 0, proj.length);
        newProjections[proj.length] = item;
        return newProjections;
    }

    /**
     * One PreparedQueries per helper; every method on it opens the database through this helper,
     * so it always targets the same file.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    /**
     * Sets is_open to 0 on every row of the sections table in a single statement; there is no
     * WHERE clause, so no row is skipped.
     */
    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "sections", "is_open", 0));
    }

    /**
     * Marks every push notification read by clearing is_new; getAllNotReadNotifications counts the
     * rows that still hold 1.
     */
    public void readAllNotifications() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PushNotification", "is_new", 0));
    }

    /**
     * Counts rows with is_new equal to 1. The rows are fetched only to read getCount, and the
     * finally block closes the cursor even if counting throws.
     */
    public int getAllNotReadNotifications() {
        String whereClause = String.format("%s = %d", "is_new", 1);
        Cursor cursor = getWritableDatabase().query("PushNotification", null, whereClause, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Clears is_new on every invitation regardless of state; getAllNotReadInvitations counts only
     * rows that are still new and in the UNKNOWN state.
     */
    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations", "is_new", 0));
    }

    /**
     * Counts invitations that are still new and in State.UNKNOWN. String.valueOf gives the enum's
     * toString text, which is compared against the state column as a quoted literal.
     */
    public int getAllNotReadInvitations() {
        String state = String.valueOf(InvitationModel.State.UNKNOWN);
        Cursor cursor = getWritableDatabase()
                .query("Invitations", null, "is_new = 1 AND state = '" + state + "'", null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts new matches for currentUserId through the ORMLite query builder, fetching the rows
     * and taking the list size. Any exception, checked or unchecked, is caught and leaves the
     * count at 0.
     */
    public int getAllNotReadMatches(int currentUserId) {
        int count = 0;
        try {
            count = getMMUserMatchesDAO().queryBuilder().where().eq("this_user", currentUserId).and().eq("is_new", true)
                    .query().size();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Clears is_new only on rows whose this_user is currentUser, so unread matches stored for
     * other users on the same device keep counting.
     */
    public void readAllMatches(int currentUser) {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", "MMUserMatches", "is_new",
                0, "this_user", currentUser));
    }

    /**
     * Inner class, so each method reaches the enclosing helper's database and DAO getters. Its
     * fields are FROM clauses formatted once when the instance is built. The short aliases inside
     * them (L, R, E, ELOC, FLOC, LLOC, SLOC and so on) are what the methods' WHERE, ORDER BY and
     * projection strings refer to, so renaming an alias means updating every method that uses that
     * join.
     */
    public class PreparedQueries {

        //queries with multiple JOIN`s are stores here
        private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s " +
                        "LEFT JOIN %s as E on A.%s = E.%s " +
                        "LEFT JOIN %s as ELOC on E.%s = ELOC.%s",
                "Auctions", "AuctionLocalization", "_id", "owner",
                "Exhibitors", "exhibitor", "_id",
                "ExhibitorLocalization", "_id", "owner");

        /**
         * Expands to Exhibitors as L LEFT JOIN ExhibitorLocalization as R on L._id = R.owner: one
         * row per exhibitor and localization row, or one row with NULL localization columns when
         * an exhibitor has none. Most single-entity join strings below follow this same L and R
         * shape.
         */
        private String EXHIBITORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Exhibitors",
                "ExhibitorLocalization", "_id", "owner");

        /**
         * Joins an exhibitor to its ExhibitorLocations link rows, each linked Location and that
         * location's Floor, plus the three matching localization tables. An exhibitor with two
         * locations yields two rows for each language combination, which is why
         * getLocationsForExhibitor pins ELOC, FLOC and LLOC to one language each.
         */
        private String EXHIBITOR_WITH_LOCATIONS = String.format("%s as E " +
                        "LEFT JOIN %s as EL on E.%s = EL.%s LEFT JOIN %s as L on L.%s = EL.%s LEFT JOIN %s as F on F.%s = L.%s " +
                        "LEFT JOIN %s as ELOC on E.%s = ELOC.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s " +
                        "LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Exhibitors",
                "ExhibitorLocations", "_id", "exhibitor", "Locations",
                "_id", "location", "Floors", "_id",
                "floor", "ExhibitorLocalization", "_id", "owner",
                "LocationLocalization", "_id", "owner", "FloorLocalization",
                "_id", "owner");

        /**
         * Joins users to their localization and to every MMUserRatings row whose other_user is
         * that user, whoever the rater is; getNetworkingUsers then keeps only rows whose
         * UR.this_user is the viewer or NULL.
         */
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");

        /**
         * Expands to Buildings as B LEFT JOIN Floors as F on B._id = F.building LEFT JOIN
         * Locations as L on L.floor = F._id, putting each location next to its floor and building
         * row; getIndoorDataForLocations reads the indoors columns from this join.
         */
        private String INDOORS_DATA_TABLE = String.format("%1$s as B LEFT JOIN %2$s as F on B.%3$s = F.%4$s " +
                        "LEFT JOIN %5$s as L on L.%6$s = F.%7$s",
                "Buildings", "Floors", "_id", "building",
                "Locations", "floor", "_id");

        /**
         * Uses no aliases: Buildings joins Floors on Buildings._id = Floors.building, then
         * FloorLocalization on Floors._id = FloorLocalization.owner. getNamesForIndoorsFloors
         * therefore qualifies its columns with full table names.
         */
        private String INDOORS_FLOORS_FOR_BUILDING_TABLE = String.format("%1$s LEFT JOIN %2$s on %1$s.%3$s = %2$s.%4$s " +
                        "LEFT JOIN %5$s on %2$s.%6$s = %5$s.%7$s",
                "Buildings", "Floors", "_id", "building",
                "FloorLocalization", "_id", "owner");

        private String SPONSORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Sponsors",
                "SponsorLocalization", "_id", "owner");

        /**
         * Sponsor counterpart of EXHIBITOR_WITH_LOCATIONS with aliases S, SL, L, F, SLOC, LLOC and
         * FLOC. A sponsor with several locations yields several rows, which getSponsors folds into
         * one with GROUP BY S._id.
         */
        private String SPONSOR_WITH_LOCATIONS = String.format("%s as S " +
                        "LEFT JOIN %s as SL on S.%s = SL.%s LEFT JOIN %s as L on L.%s = SL.%s LEFT JOIN %s as F on F.%s = L.%s " +
                        "LEFT JOIN %s as SLOC on S.%s = SLOC.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s " +
                        "LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Sponsors",
                "SponsorLocations", "_id", "sponsor", "Locations",
                "_id", "location", "Floors", "_id",
                "floor", "SponsorLocalization", "_id", "owner",
                "LocationLocalization", "_id", "owner", "FloorLocalization",
                "_id", "owner");

        /**
         * Starts from Locations and INNER JOINs ExhibitorLocations, so only locations linked to
         * some exhibitor appear and an exhibitor linked to no location is absent altogether.
         * getExhibitors uses it when sorting by location, so its rows are exhibitor-location pairs
         * rather than exhibitors.
         */
        private String EXHIBITORS_WITH_LOCATIONS = String.format("%s AS L " +
                        "LEFT JOIN %s as F on F.%s = L.%s " +
                        "LEFT JOIN %s as LLOC on L.%s = LLOC.%s " +
                        "LEFT JOIN %s as FLOC on F.%s = FLOC.%s " +
                        "INNER JOIN %s as EL on L.%s = EL.%s " +
                        "LEFT JOIN %s as E on E.%s = EL.%s " +
                        "LEFT JOIN %s as ELOC on E.%s = ELOC.%s",
                "Locations", "Floors", "_id", "floor",
                "LocationLocalization", "_id", "owner",
                "FloorLocalization", "_id", "owner",
                "ExhibitorLocations", "_id", "location",
                "Exhibitors", "_id", "exhibitor",
                "ExhibitorLocalization", "_id", "owner");

        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Locations",
                "LocationLocalization", "_id", "owner");

        /**
         * Expands to BeaconsExhibitors as BEx LEFT JOIN Exhibitors as E ON BEx.exhibitor_id =
         * E._id LEFT JOIN ExhibitorLocalization as EL ON E._id = EL.owner; positional %4$s
         * supplies _id to both joins.
         */
        private String BEACONS_EXHIBITORS_TABLE = String.format("%1$s as BEx " +
                        "LEFT JOIN %2$s as E ON BEx.%3$s = E.%4$s " +
                        "LEFT JOIN %5$s as EL ON E.%4$s = EL.%6$s",
                "BeaconsExhibitors", "Exhibitors", "exhibitor_id", "_id",
                "ExhibitorLocalization", "owner");

        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner");
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Novelties",
                "NoveltiesLocalization", "_id", "owner");
        /**
         * Novelty counterpart of EXHIBITOR_WITH_LOCATIONS: novelty N, link rows NL, location L,
         * floor F and localizations NLOC, LLOC and FLOC, giving one row per novelty-location pair
         * per language combination.
         */
        private String NOVELTY_WITH_LOCATIONS = String.format("%s as N LEFT JOIN %s as NL on N.%s = NL.%s " +
                        "LEFT JOIN %s as L on L.%s = NL.%s " +
                        "LEFT JOIN %s as F on F.%s = L.%s " +
                        "LEFT JOIN %s as NLOC on N.%s = NLOC.%s " +
                        "LEFT JOIN %s as LLOC on L.%s = LLOC.%s " +
                        "LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Novelties",
                "NoveltiesLocations", "_id", "novelty",
                "Locations", "_id", "location",
                "Floors", "_id", "floor",
                "NoveltiesLocalization", "_id", "owner",
                "LocationLocalization", "_id", "owner",
                "FloorLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Participants",
                "ParticipantLocalization", "_id", "owner");
        private String DEVICES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Devices",
                "DeviceLocalization", "_id", "owner");
        /**
         * File entities FE with their localization FEL, device links FED, user-group links FEUG
         * (joined on the fileEntity column of the device link row), and category C with its
         * localization CL; getDevicePdf filters on FED, FEUG, FEL and CL.
         */
        private String DEVICES_PDFS_TABLE = String.format("%s as FE " +
                        "LEFT JOIN %s as FEL on FE.%s = FEL.%s " +
                        "LEFT JOIN %s as FED on FE.%s = FED.%s " +
                        "LEFT JOIN %s as FEUG on FED.%s = FEUG.%s " +
                        "LEFT JOIN %s AS C on FE.%s = C.%s " +
                        "LEFT JOIN %s AS CL on C.%s = CL.%s",
                "FileEntities",
                "FileEntityLocalization", "_id", "owner",
                "FileEntityDevice", "_id", "fileEntity",
                "FileEntityUserGroup", "fileEntity", "fileEntity",
                "categories", "categoryId", "_id",
                "CategoryLocalization", "_id", "owner");
        /**
         * Devices D, their errors DE, each error's solutions DES, and a localization table for
         * each level. Left joins keep a device without errors and an error without solutions, and
         * getDeviceErrors accepts a NULL language at each level for that reason.
         */
        private String DEVICES_ERRORS_TABLE = String.format("%s as D " +
                        "LEFT JOIN %s as DL on D.%s = DL.%s " +
                        "LEFT JOIN %s as DE on D.%s = DE.%s " +
                        "LEFT JOIN %s as DEL on DE.%s = DEL.%s " +
                        "LEFT JOIN %s as DES on DE.%s = DES.%s " +
                        "LEFT JOIN %s as DESL on DES.%s = DESL.%s",
                "Devices",
                "DeviceLocalization", "_id", "owner",
                "DeviceErrors", "_id", "deviceId",
                "DeviceErrorLocalization", "_id", "owner",
                "DeviceErrorSolution", "_id", "deviceError",
                "DeviceErrorSolutionLocalization", "generatedId", "owner");
        private String PROGRAMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner");
        /**
         * Locations with localization LL, their ExhibitorLocations link rows aliased E (so
         * E.exhibitor is a linking exhibitor id, not an Exhibitors row), and the floor F with its
         * localization FL; locationsOfExhibitor filters on E.exhibitor.
         */
        private String EXHIBITORS_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s " +
                        "LEFT JOIN %s as E on L.%s = E.%s " +
                        "left join %s as F on F.%s = L.%s " +
                        "left join %s as FL on FL.%s = F.%s",
                "Locations", "LocationLocalization", "_id", "owner",
                "ExhibitorLocations", "_id", "location",
                "Floors", "_id", "floor",
                "FloorLocalization", "owner", "_id");

        /**
         * The INNER JOIN keeps only categories that have at least one tourist item, and repeats a
         * category once per item. The item localization TL is joined so the WHERE can require both
         * category text and item text in the language.
         */
        private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C INNER JOIN %s as T on C.%s = T.%s " +
                        "LEFT JOIN %s as CL on C.%s = CL.%s " +
                        "LEFT JOIN %s as TL on T.%s = TL.%s",
                "categories", "TouristInfo", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "TouristicInfoLocalization", "_id", "owner");

        /**
         * Same shape for facilities: only categories with at least one facility appear, once per
         * facility, and categoriesInFacilities folds the repeats with GROUP BY C._id.
         */
        private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s " +
                        "LEFT JOIN %s as CL on C.%s = CL.%s " +
                        "LEFT JOIN %s as FL on F.%s = FL.%s",
                "categories", "facilities", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_HORECAS = String.format("%s as C INNER JOIN %s as H on C.%s = H.%s " +
                        "LEFT JOIN %s as CL on C.%s = CL.%s " +
                        "LEFT JOIN %s as HL on H.%s = HL.%s",
                "categories", "facilities", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "HorecasLocalization", "_id", "owner");

        /**
         * Same shape for sections: only categories that have at least one section appear, repeated
         * per section until categoriesInFaq groups them by C._id.
         */
        private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s " +
                        "LEFT JOIN %s as CL on C.%s = CL.%s " +
                        "LEFT JOIN %s as FL on F.%s = FL.%s",
                "categories", "sections", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "SectionLocalization", "_id", "owner");

        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner");

        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "facilities",
                "FacilityLocalization", "_id", "owner");

        private String HORECAS_TABLE = String.format("%s as H LEFT JOIN %s as HL on H.%s = HL.%s",
                "facilities",
                "HorecasLocalization", "_id", "owner");

        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "sections",
                "SectionLocalization", "_id", "owner");

        /**
         * The INNER JOIN on ProgramSpeakers keeps only speakers linked to some program; the link
         * row's sponsor column is the one matched to the speaker's _id here, and
         * speakersInProgramByIds selects and orders by P columns.
         */
        private String SPEAKERS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s " +
                        "INNER JOIN %s as P on L.%s = P.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner",
                "ProgramSpeakers", "_id", "sponsor");

        /**
         * Programs joined to ProgramSpeakers on P.program; programsInSpeakerById filters the link
         * row's sponsor column by the speaker id.
         */
        private String PROGRAM_IN_SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s " +
                        "INNER JOIN %s as P on L.%s = P.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner",
                "ProgramSpeakers", "_id", "program");

        /**
         * MMUsers joined to ProgramUsers on P.user; the inner join drops users linked to no
         * program.
         */
        private String USERS_IN_PROGRAM_TABLE = String.format("%s as L INNER JOIN %s as P on L.%s = P.%s",
                "MMUsers",
                "ProgramUsers", "_id", "user");

        /**
         * Expands to News LEFT JOIN NewsLocalization as NL ON News._id = NL.owner LEFT JOIN
         * Submodule as SM ON SM._id = News.submoduleId. News keeps its table name as alias, so
         * getNews qualifies a bare _id projection as News._id.
         */
        private String SUBMODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s " +
                        "LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Locations L with localization LL, floor F joined on L.floor = F._id, and floor
         * localization FL; the floor-location and meeting queries below read this join.
         */
        private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s " +
                        "LEFT JOIN %s as F on L.%s = F.%s " +
                        "LEFT JOIN %s as FL on F.%s = FL.%s",
                "Locations", "LocationLocalization", "_id", "owner",
                "Floors", "floor", "_id",
                "FloorLocalization", "_id", "owner");

        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Buildings",
                "BuildingLocalization", "_id", "owner");
        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Floors",
                "FloorLocalization", "_id", "owner");
        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoItems",
                "VideoItemsLocalization", "_id", "owner");
        /**
         * Same shape as SUBMODULES_NEWS_TABLE for Contentlist, which keeps its table name as
         * alias, so getContentList rewrites a bare _id projection to Contentlist._id.
         */
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s " +
                        "LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist", "ContentListLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Link rows L from SpeakersTags with tag localization R (R.owner = L.tag), the tag T, the
         * speaker S and speaker localization LC (LC.owner = L.speaker). tagsByActionType filters
         * R.language and LC.language and reads S.eventId and S.isInEvent for code 4.
         */
        private String SPEAKERS_TAGS_TABLE = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as T on T.%s = L.%s " +
                        "LEFT JOIN %s as S on S.%s = L.%s " +
                        "LEFT JOIN %s as LC on LC.%s = L.%s",
                "SpeakersTags", "TagsLocalization", "tag", "owner",
                "Tags", "_id", "tag",
                "Speakers", "_id", "speaker",
                "SpeakerLocalization", "owner", "speaker");

        /**
         * Has no join to the exhibitor table itself, only its localization LC, so tagsByActionType
         * sets no event columns for exhibitors; the news and sponsor tag joins below have the same
         * shape.
         */
        private String EXHIBITORS_TAGS_TABLE = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as T on T.%s = L.%s " +
                        "LEFT JOIN %s as LC on LC.%s = L.%s",
                "ExhibitorTags", "TagsLocalization", "tag", "owner",
                "Tags", "_id", "tag",
                "ExhibitorLocalization", "owner", "exhibitor");

        /**
         * Includes Programs as P so the tag query for code 1 can test P.eventId, P.isInEvent,
         * private and sessionsEnabled.
         */
        private String PROGRAMS_TAGS_TABLE = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as T on T.%s = L.%s " +
                        "LEFT JOIN %s as P on P.%s = L.%s " +
                        "LEFT JOIN %s as LC on LC.%s = L.%s",
                "ProgramsTags", "TagsLocalization", "tag", "owner",
                "Tags", "_id", "tag",
                "Programs", "_id", "program",
                "ProgramLocalization", "owner", "program");

        private String NEWS_TAGS_TABLE = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as T on T.%s = L.%s " +
                        "LEFT JOIN %s as LC on LC.%s = L.%s",
                "NewsTags", "TagsLocalization", "tag", "owner",
                "Tags", "_id", "tag",
                "NewsLocalization", "owner", "news");

        private String SPONSORS_TAGS_TABLE = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as T on T.%s = L.%s " +
                        "LEFT JOIN %s as LC on LC.%s = L.%s",
                "SponsorTags", "TagsLocalization", "tag", "owner",
                "Tags", "_id", "tag",
                "SponsorLocalization", "owner", "sponsor");

        private String ALL_TAGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Tags",
                "TagsLocalization", "_id", "owner");

        /**
         * LooknFeel rows with their localization; getHomeButtonsIds, getLooknFeelButtons and
         * isModuleActive all filter this join on its language column.
         */
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "LooknFeel",
                "LooknFeelLocalization", "_id", "owner");
        private String PUBLIC_EVENTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PublicEvents",
                "EventLocalization", "_id", "owner");

        /**
         * Expands to MMUserMatches as M LEFT JOIN MMUsers as U on M.other_user = U._id LEFT JOIN
         * MMUserRatings as R on (M.this_user = R.this_user AND M.other_user = R.other_user): each
         * match, the matched user, and this user's own rating of them when one exists.
         */
        private String MATCHED_USERS_TABLE =
                String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s " +
                                "LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
                        "MMUserMatches",
                        "MMUsers",
                        "other_user",
                        "_id",
                        "MMUserRatings",
                        "this_user",
                        "this_user",
                        "other_user");

        //variables for string builders capacity
        private final int BUILDER_LOW_CAPACITY = 32;
        /**
         * These capacities only size a builder at creation; a StringBuilder grows past them on its
         * own, so an undersized guess costs an extra copy, never a cut-off clause.
         */
        private final int BUILDER_MEDIUM_CAPACITY = 64;
        private final int BUILDER_LARGE_CAPACITY = 128;
        private final int BUILDER_EXTRA_CAPACITY = 256;
        private final int BUILDER_SUPER_CAPACITY = 512;

        /**
         * Uses no aliases: Submodule joins Contentlist on Submodule._id = Contentlist.submoduleId,
         * then ContentListLocalization on Contentlist._id = its owner, so
         * hamburgerMenuContentListItems uses full table names in its ORDER BY.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s" +
                        " LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist", "_id", "submoduleId",
                "ContentListLocalization", "_id", "owner");

        /**
         * Reads the floor column of one location by bound _id and returns -1 when no row exists;
         * isFloorLocalizedByLocationId then uses that -1 as the owner it looks up.
         */
        public int getFloorIdByLocation(final int locationId) {
            String whereClause = String.format("%s = ?", "_id");
            String[] projections = {"floor"};
            String[] whereArgs = {String.valueOf(locationId)};

            Cursor cursor =
                    getWritableDatabase().query("Locations", projections, whereClause, whereArgs, null, null, null);
            try {
                return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("floor")) : -1;
            } finally {
                cursor.close();
            }
        }

        /**
         * Looks up the location's floor first, then reports whether FloorLocalization has a row
         * for that floor in the language. Only the existence of a first row is tested; the
         * selected title is never read. A location with no row gives floor -1 to the second query.
         */
        public boolean isFloorLocalizedByLocationId(final int locationId, final String language) {
            String whereClause = String.format("%s = ? AND %s = ?", "owner", "language");
            String[] projections = {"localizedFloorTitle"};
            String[] whereArgs = {String.valueOf(getFloorIdByLocation(locationId)), language};

            Cursor cursor
                    = getWritableDatabase().query("FloorLocalization", projections, whereClause, whereArgs, null, null, null);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Counts all rows of the Beacons table, projecting only _id so each row carries one
         * column.
         */
        public int getNumOfAllBeacons() {
            Cursor cursor = getReadableDatabase().query("Beacons", new String[]{"_id"}, null, null, null, null, null);
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Beacon ids are joined straight into the IN list, so [3, 7] becomes beacon_id IN (3,7);
         * only the language is a bound argument. Passing distinct as true removes repeated rows
         * when several link rows produce the same projected values.
         */
        public Cursor exhibitorsForBeacons(String language, List<Integer> beaconIds, String... projections) {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sb = new StringBuilder(BUILDER_MEDIUM_CAPACITY);
            sb.append("beacon_id")
                    .append(" IN (").append(TextUtils.join(",", beaconIds)).append(") AND ")
                    .append("title").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            // This string is passed as the ORDER BY argument, sorting exhibitor titles without
            // regard to case.
            String param = String.format("%s COLLATE NOCASE", "title");

            return db.query(true, BEACONS_EXHIBITORS_TABLE, projections, sb.toString(),
                    new String[]{language}, null, null, param, null);
        }

        //programs and programsDays methods
        public Cursor programsForDay(String language, int eventId,
                                     boolean isInEvent, String date, boolean favoritesOnly,
                                     Boolean sessions, Set<Integer> ids, String... columns) {
            // Returns programs that run on date: the first ten characters of startTime must be on
            // or before date and those of endTime on or after it, so a program spanning three days
            // appears on each. Example: a program from day D-1 at 20:00 to day D at 00:00:00
            // passes the range test for D but the midnight test below drops it there, so it shows
            // only on D-1. Bound arguments are language, date, date in that order.
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder whereClause = new StringBuilder(BUILDER_EXTRA_CAPACITY)
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ? and SUBSTR(")
                    .append("startTime").append(", 1, 10) <= ? and SUBSTR(")
                    .append("endTime").append(", 1, 10) >= ? and SUBSTR(")
                    .append("endTime").append(", 1, 19) != '")
                    .append(date)
                    .append(" 00:00:00'");

            // Favorites mode shows rows marked favorite or general; otherwise private rows are
            // hidden. The branches are exclusive, so a private program marked favorite still
            // appears in favorites mode.
            if (favoritesOnly) {
                whereClause.append(" AND (").append("favorite").append(" = 1 OR ").append("general").append(" = 1)");
            } else {
                whereClause.append(" AND ").append("private").append(" = 0 ");
            }

            // eventId is applied only when isInEvent is true; otherwise programs are not filtered
            // by event at all.
            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            // sessions is a Boolean so that null adds no filter, while true and false require
            // sessionsEnabled to be 1 or 0.
            if (sessions != null) {
                whereClause.append(" AND ").append("sessionsEnabled").append(" = ").append(sessions ? 1 : 0);
            }

            // ids are written into the SQL as literals; null or empty means no id restriction
            // rather than no results.
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            // Orders by startTime as text, then by title ignoring case; text order follows time
            // order as long as every startTime shares one fixed date-then-time layout.
            String orderBy = String.format("%s, %s COLLATE NOCASE", "startTime", "localizedProgramsTitle");
            return db.query(PROGRAMS_TABLE, columns, whereClause.toString(), new String[]{language, date, date}, null, null, orderBy);
        }

        public Cursor programDays(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
                                  Boolean sessions, Set<Integer> ids, boolean endTime, String... columns) {
            // Applies the same language, favorites, event, sessions and id filters as
            // programsForDay but with no date range, returning every matching program in start
            // order. Only language is a bound argument.
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            if (favoritesOnly) {
                whereClause.append(" AND (").append("favorite").append(" = 1 OR ").append("general").append(" = 1)");
            } else {
                whereClause.append(" AND ").append("private").append(" = 0");
            }

            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            if (sessions != null) {
                whereClause.append(" and ").append("sessionsEnabled")
                        .append(" = ").append(sessions ? 1 : 0);
            }

            // endTime set to true drops programs whose endTime characters 12 to 19, the time after
            // a ten-character date and one separator, read 00:00:00, matching the midnight test in
            // programsForDay.
            if (endTime) {
                whereClause.append(" AND SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
            }

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE NOCASE", "startTime", "localizedProgramsTitle");

            return db.query(PROGRAMS_TABLE, columns, whereClause.toString(), new String[]{language}, null, null, orderBy);
        }

        //programs filter method
        public Cursor searchPrograms(String language, int eventId, boolean isInEvent, String search, String... columns) {
            // search is bound as the LIKE pattern for both the full description and the title
            // without any wildcards added, so the caller supplies them. Private programs are
            // always excluded here, and no favorites or sessions filter applies. Arguments are
            // language, search, search.
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("language").append(" = ? AND (")
                    .append("localizedProgramsFullDescription").append(" LIKE ? OR  ")
                    .append("localizedProgramsTitle").append(" LIKE ?")
                    .append(") AND ").append("private").append(" = 0");

            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            String orderBy = String.format("%s, %s COLLATE NOCASE", "startTime", "localizedProgramsTitle");
            return db.query(PROGRAMS_TABLE, columns, whereClause.toString(), new String[]{language, search, search}, null, null, orderBy);
        }


        /**
         * Returns every push notification, newest push_timestamp first, with no language or
         * read-state filter.
         */
        public Cursor allPushNotifications(String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            return db.query("PushNotification", columns, null, null, null, null,
                    "push_timestamp DESC");
        }

        /**
         * Two modes share one builder. Without sortByLocations it reads EXHIBITORS_TABLE, one row
         * per exhibitor in the language, ordered by title. With it, it reads
         * EXHIBITORS_WITH_LOCATIONS, one row per exhibitor-location pair, prefixes columns with
         * ELOC or E, and orders by location sequence and names. params is assembled afterwards to
         * match the placeholders in the order they were appended.
         */
        public Cursor getExhibitors(String language,
                                    boolean favoritesOnly, Set<Integer> ids, String search,
                                    boolean sortByLocations, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append(sortByLocations ? "ELOC." : "").append("title").append(" IS NOT NULL AND ")
                    .append(sortByLocations ? "ELOC." : "").append("language").append(" = ?");

            // A location or floor without localization reaches this WHERE with a NULL language
            // through the LEFT JOIN; accepting NULL keeps such rows, while a localization in
            // another language still removes the row.
            if (sortByLocations) {
                whereClause.append(" AND (").append("FLOC.").append("language").append(" = ?")
                        .append(" OR ").append("FLOC.").append("language").append(" IS NULL)")
                        .append(" AND (").append("LLOC.").append("language").append(" = ?")
                        .append(" OR ").append("LLOC.").append("language").append(" IS NULL)");
            }

            if (favoritesOnly) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            // With sortByLocations the id must be written as E._id, because the location, floor
            // and link tables in that join also have _id columns.
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append(sortByLocations ? "E." : "").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }

            // The three LIKE placeholders are appended after the language placeholders, so the
            // search strings must come last in params.
            if (!TextUtils.isEmpty(search)) {
                whereClause.append(" AND (").append("title").append(" like ?")
                        .append(" OR ").append("localizedExhibitorBriefDescription").append(" like ?")
                        .append(" OR ").append("localizedExhibitorFullDescription").append(" like ?)");
            }

            // Placeholder count is 1 for the language, 2 more for the floor and location languages
            // when sorting by location, and 3 more for a search. Example: sortByLocations true
            // with search %ab% gives {lang, lang, lang, %ab%, %ab%, %ab%}.
            String[] params;
            if (sortByLocations) {
                if (TextUtils.isEmpty(search)) {
                    params = new String[]{language, language, language};
                } else {
                    params = new String[]{language, language, language, search, search, search};
                }
            } else {
                if (TextUtils.isEmpty(search)) {
                    params = new String[]{language};
                } else {
                    params = new String[]{language, search, search, search};
                }
            }

            StringBuilder orderByStrBuilder = new StringBuilder(sortByLocations ? BUILDER_EXTRA_CAPACITY : BUILDER_LOW_CAPACITY);

            if (sortByLocations) {
                // X IS NULL evaluates to 0 or 1, so rows with a sequence come first in sequence
                // order, then rows with floor and location titles ahead of rows missing them.
                // Location titles containing a letter sort as text; others are cast to int, so 2
                // sorts before 10. SQLite orders numbers before text, so purely numeric titles
                // come ahead of titles like A1. Ties fall back to exhibitor title ignoring case.
                orderByStrBuilder.append("sequence").append(" IS NULL, ").append("sequence").append(", ")
                        .append("localizedFloorTitle").append(" IS NULL, ")
                        .append("localizedLocationTitle").append(" IS NULL, ")

                        .append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ")
                        .append("localizedLocationTitle")
                        .append(" ELSE ")
                        .append("CAST(").append("localizedLocationTitle").append(" AS int)")
                        .append(" END, ")

                        .append("title").append(" COLLATE NOCASE");
            } else {
                orderByStrBuilder.append("title").append(" COLLATE NOCASE");
            }

            return getWritableDatabase().query(sortByLocations ? EXHIBITORS_WITH_LOCATIONS : EXHIBITORS_TABLE,
                    columns, whereClause.toString(), params, null, null, orderByStrBuilder.toString());

        }

        /**
         * Lists the locations of one exhibitor with exhibitor, floor and location text all in the
         * language. Unlike getExhibitors, a location or floor with no localization drops out,
         * because FLOC and LLOC must equal the language. exhibitorId is written as a literal, the
         * three languages are bound, and limit -1 means no LIMIT while any other value becomes the
         * LIMIT string.
         */
        public Cursor getLocationsForExhibitor(String language, int exhibitorId, int limit, boolean addSortByFloor, String... columns) {
            String whereClause = String.format("ELOC.%s IS NOT NULL AND ELOC.%s = ? AND FLOC.%s = ? AND LLOC.%s = ? AND E.%s in (%d)",
                    "title", "language", "language",
                    "language", "_id", exhibitorId);

            StringBuilder orderBy = new StringBuilder(addSortByFloor ? BUILDER_LOW_CAPACITY : BUILDER_LARGE_CAPACITY);
            // addSortByFloor places floor order_column and floor title ahead of sequence, so
            // locations come grouped by floor in floor order.
            if (addSortByFloor) {
                orderBy.append("order_column")
                        .append(", ").append("localizedFloorTitle");
            }

            orderBy.append(addSortByFloor ? ", " : "").append("sequence")
                    .append(", CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                    .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ")
                    .append("title").append(" COLLATE NOCASE");

            return getWritableDatabase().query(EXHIBITOR_WITH_LOCATIONS, columns, whereClause, new String[]{language, language, language},
                    null, null, orderBy.toString(), (limit == -1) ? null : String.valueOf(limit));
        }

        /**
         * Left-joins the link rows and keeps those where nothing matched: an exhibitor with no
         * ExhibitorLocations row gets a NULL EL.location and its id is returned. The HashSet drops
         * repeated ids.
         */
        public Set<Integer> getExhibitorsWithoutLocations() {
            String table = String.format("%s as E LEFT JOIN %s as EL on E.%s=EL.%s",
                    "Exhibitors", "ExhibitorLocations",
                    "_id", "exhibitor");
            String where = String.format("EL.%s IS NULL", "location");

            Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"},
                    where, null, null, null, null);
            try {
                Set<Integer> ret = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }

                return ret;
            } finally {
                cursor.close();
            }
        }

        /**
         * Unboxes the id set into an int array and delegates. Array order follows the set's
         * iteration order, which does not affect the result because the query sorts by L._id; a
         * null element would throw on unboxing.
         */
        public List<IndoorsLocationData> getIndoorDataForLocations(Set<Integer> locationIds) {
            Integer[] arr = new Integer[locationIds.size()];
            locationIds.toArray(arr);
            int[] intArr = new int[arr.length];
            for (int i = 0; i < intArr.length; i++) {
                intArr[i] = arr[i];
            }
            return getIndoorDataForLocations(intArr);
        }

        /**
         * Returns indoors positions for the given locations, or an empty list when the config row
         * with id 0 has an empty indoors API key, in which case the location tables are not
         * queried. Each entry returned carries that key.
         */
        public List<IndoorsLocationData> getIndoorDataForLocations(int[] locationIds) {
            ConfigModel config = getConfigDAO().queryForId(0);
            String apiKey = config.getIndoorsApiKey();

            List<IndoorsLocationData> ret;

            if (TextUtils.isEmpty(apiKey)) {
                ret = new ArrayList<>();
            } else {
                String[] columns = {"indoors_building_id", "indoors_floor_level",
                        "indoors_x", "indoors_y", "L._id"};
                StringBuilder where = new StringBuilder(BUILDER_LOW_CAPACITY)
                        .append("L.").append("_id").append(" IN (");
                // Ids are written comma separated into the clause; {4, 9} becomes L._id IN (4, 9).
                for (int i = 0; i < locationIds.length; i++) {
                    if (i > 0) {
                        where.append(", ");
                    }
                    where.append(locationIds[i]);
                }
                where.append(')');

                // distinct set to true removes repeated rows, and results come back ordered by
                // location id.
                Cursor c = getReadableDatabase().query(true, INDOORS_DATA_TABLE, columns, where.toString(),
                        null, null, null, "L._id", null);
                try {
                    ret = new ArrayList<>(5);
                    // On a freshly opened cursor moveToNext moves to the first row, so this
                    // behaves the same as moveToFirst.
                    if (c.moveToNext()) {
                        do {
                            long buildId = c.getLong(c.getColumnIndex("indoors_building_id"));
                            int floorLev = c.getInt(c.getColumnIndex("indoors_floor_level"));
                            int x = c.getInt(c.getColumnIndex("indoors_x"));
                            int y = c.getInt(c.getColumnIndex("indoors_y"));

                            // A row is kept only when the building id is positive, x and y are
                            // zero or more, and the floor level is above Integer.MIN_VALUE, which
                            // excludes just that one value. Example: building 12, level 0, x 0, y
                            // 5 is kept; building 0 is dropped.
                            if ((buildId > 0) && (floorLev > Integer.MIN_VALUE) && (x >= 0) && (y >= 0)) {
                                IndoorsLocationData data =
                                        new IndoorsLocationData(c.getInt(c.getColumnIndex("_id")),
                                                buildId, floorLev, x, y);
                                data.setApiKey(apiKey);
                                ret.add(data);
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }

            return ret;
        }


        /**
         * Returns the floor names for the building whose indoors_building_id matches, in the
         * language. The id and the quoted language are formatted into the SQL text, so the query
         * takes no selection arguments.
         */
        public Cursor getNamesForIndoorsFloors(String language, long indoorsBuildingId, String... columns) {
            String where = String.format("(%s.%s = %d) AND (%s.%s IS NOT NULL) AND (%s.%s = '%s')",
                    "Buildings", "indoors_building_id", indoorsBuildingId,
                    "FloorLocalization", "localizedFloorTitle",
                    "FloorLocalization", "language", language);
            return getReadableDatabase().query(INDOORS_FLOORS_FOR_BUILDING_TABLE,
                    columns, where, null, null, null, null);
        }

        //Novelty related queries
        public Cursor getLocationsForNovelty(String language, int noveltyId, int limit, boolean addSortByFloor, String... columns) {

            // Novelty version of getLocationsForExhibitor: novelty, floor and location text must
            // all exist in the language, noveltyId is a literal, limit -1 means no LIMIT, and
            // addSortByFloor orders by floor first.
            String whereClause = String.format("NLOC.%s IS NOT NULL AND NLOC.%s = ? AND FLOC.%s = ? AND LLOC.%s = ? AND N.%s in (%d)",
                    "title", "language", "language",
                    "language", "_id", noveltyId);

            StringBuilder orderByStr = new StringBuilder(BUILDER_EXTRA_CAPACITY);

            if (addSortByFloor) {
                orderByStr.append("order_column")
                        .append(", ").append("localizedFloorTitle");
            }
            orderByStr.append(addSortByFloor ? ", " : "").append("sequence")
                    .append(", CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                    .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ")
                    .append("title").append(" COLLATE NOCASE");

            return getWritableDatabase().query(NOVELTY_WITH_LOCATIONS, columns, whereClause, new String[]{language, language, language},
                    null, null, orderByStr.toString(), (limit == -1) ? null : String.valueOf(limit));
        }

        /**
         * Only sponsors with inList = 1 and a localized title are returned. With sortByLocations
         * the query reads SPONSOR_WITH_LOCATIONS grouped by S._id, so a sponsor with several
         * locations appears once; otherwise it reads SPONSORS_TABLE ordered by title.
         * onlyWithLocations has an effect only when sortByLocations is true.
         */
        public Cursor getSponsors(String language, Set<Integer> ids, String search, boolean sortByLocations,
                                  boolean onlyWithLocations, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append(sortByLocations ? "SLOC." : "").append("localizedSponsorTitle").append(" IS NOT NULL AND ")
                    .append(sortByLocations ? "SLOC." : "").append("language").append(" = ? AND ")
                    .append("inList").append(" = 1");

            if (sortByLocations) {
                whereClause.append(" AND (").append("FLOC.").append("language").append(" = ?")
                        .append(" OR ").append("FLOC.").append("language").append(" IS NULL)")
                        .append(" AND (").append("LLOC.").append("language").append(" = ?")
                        .append(" OR ").append("LLOC.").append("language").append(" IS NULL)");

                // SL.location IS NOT NULL keeps sponsors that have at least one link row naming a
                // location.
                if (onlyWithLocations) {
                    whereClause.append(" AND (SL.").append("location").append(" IS NOT NULL)");
                }
            }

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append(sortByLocations ? "S." : "").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }

            if (!TextUtils.isEmpty(search)) {
                whereClause.append(" AND (").append("localizedSponsorTitle").append(" like ?")
                        .append(" OR ").append("localizedSponsorBriefDescription").append(" like ?")
                        .append(" OR ").append("localizedSponsorFullDescription").append(" like ?)");
            }

            // Built in the same order as the placeholders: language, then the two join languages
            // when sorting by location, then the search three times.
            String[] params;
            if (sortByLocations) {
                if (TextUtils.isEmpty(search)) {
                    params = new String[]{language, language, language};
                } else {
                    params = new String[]{language, language, language, search, search, search};
                }
            } else
                if (TextUtils.isEmpty(search)) {
                    params = new String[]{language};
                } else {
                    params = new String[]{language, search, search, search};
                }

            String orderBy;

            if (sortByLocations) {
                // Expands to sequence IS NULL, sequence, localizedFloorTitle IS NULL,
                // localizedLocationTitle IS NULL, then the numeric-or-text location title, then
                // sponsor title ignoring case. Example: sequences 2, NULL and 1 sort as 1, 2,
                // NULL.
                orderBy = String.format("%3$s IS NULL, %3$s, %4$s IS NULL, %1$s IS NULL,"
                                + "CASE WHEN (%1$s GLOB '*[A-Za-z]*') THEN %1$s "
                                + "ELSE CAST(%1$s AS int) END, %2$s COLLATE NOCASE",
                        "localizedLocationTitle", "localizedSponsorTitle",
                        "sequence", "localizedFloorTitle");
            } else {
                orderBy = String.format("%s COLLATE NOCASE", "localizedSponsorTitle");
            }

            SQLiteDatabase database = getWritableDatabase();

            if (!sortByLocations) {
                return database.query(SPONSORS_TABLE, columns, whereClause.toString(), params, null, null,
                        orderBy);
            } else {
                // GROUP BY S._id returns one row per sponsor; SQLite fills the ungrouped columns,
                // including those used for ordering, from one of the group's rows.
                return database.query(SPONSOR_WITH_LOCATIONS, columns, whereClause.toString(), params, "S._id",
                        null, orderBy);
            }
        }

        /**
         * Calls getSponsors with location sorting and onlyWithLocations both true, projecting only
         * S._id, and reports whether a first row exists; null ids and search add no further
         * filters.
         */
        public boolean haveSponsorsWithLocation(String language) {
            Cursor cursor = getSponsors(language, null, null, true, true, "S._id");
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Sponsor version of getLocationsForExhibitor: sponsor, floor and location text must all
         * be in the language, sponsorId is a literal, limit -1 means no LIMIT, and ties sort by
         * sponsor title.
         */
        public Cursor getLocationsForSponsor(String language, int sponsorId, int limit, boolean addSortByFloor, String... columns) {
            String whereClause = String.format("SLOC.%s IS NOT NULL AND SLOC.%s = ? AND FLOC.%s = ? AND LLOC.%s = ? AND S.%s in (%d)",
                    "localizedSponsorTitle", "language", "language",
                    "language", "_id", sponsorId);

            StringBuilder orderBy = new StringBuilder(BUILDER_EXTRA_CAPACITY);

            if (addSortByFloor) {
                orderBy.append("order_column").append(", ").append("localizedFloorTitle");
            }
            orderBy.append(addSortByFloor ? ", " : "").append("sequence")
                    .append(", CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                    .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ")
                    .append("localizedSponsorTitle").append(" COLLATE NOCASE");

            return getWritableDatabase().query(SPONSOR_WITH_LOCATIONS, columns, whereClause, new String[]{language, language, language},
                    null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
        }

        /**
         * isInEvent is used twice: the isInEvent column must equal 1 or 0, and when true eventId
         * must match as well, so false returns speakers outside events rather than all speakers.
         * orderBy is passed straight through and may be null, leaving the order to SQLite.
         */
        public Cursor getSpeakers(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
                                  Set<Integer> ids, String query, String orderBy, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_EXTRA_CAPACITY)
                    .append("localizedSpeakerFirstName").append(" IS NOT NULL AND ")
                    .append("localizedSpeakerFullName").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?")
                    .append(" AND ").append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);

            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            if (favoritesOnly) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            // Seven LIKE placeholders each take the same query string, bound after the language;
            // the string is used as the pattern exactly as given.
            if (!TextUtils.isEmpty(query)) {
                whereClause.append(" AND (").append("localizedSpeakerFirstName").append(" LIKE ?")
                        .append(" OR ").append("localizedSpeakerBriefDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedSpeakerFullDescription").append(" LIKE ?")
                        .append(" OR ").append("insertion").append(" LIKE ?")
                        .append(" OR ").append("company").append(" LIKE ?")
                        .append(" OR ").append("nameTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedSpeakerFullName").append(" LIKE ?")
                        .append(")");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(SPEAKERS_TABLE, columns, whereClause.toString(),
                    (TextUtils.isEmpty(query)) ? new String[]{language} : new String[]{language, query, query, query, query, query, query, query},
                    null, null, orderBy);
        }

        /**
         * Returns every album, with no language filter, ordered by sequence then title ignoring
         * case.
         */
        public Cursor getAlbums(String... columns) {
            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "title");

            SQLiteDatabase db = getWritableDatabase();
            return db.query("Albums", columns, null, null, null, null, orderBy);
        }

        public Cursor getVideoAlbums(String language, String... columns) {
            String whereClause = String.format("%s = ?", "language");
            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "title");

            SQLiteDatabase db = getWritableDatabase();
            return db.query(VIDEO_ALBUMS_TABLE, columns, whereClause, new String[]{language}, null, null, orderBy);
        }

        public Cursor getVideoItems(String language, int albumId, String... columns) {
            String whereClause = String.format("%s = ? AND %s = ?", "album", "language");
            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "title");

            SQLiteDatabase db = getWritableDatabase();
            // Arguments are bound album id first, then language, matching the placeholder order in
            // the clause above.
            return db.query(VIDEO_ITEMS_TABLE, columns, whereClause, new String[]{String.valueOf(albumId), language}, null, null, orderBy);
        }

        /**
         * Follows the rules of getSpeakers for isInEvent, favorites, ids and orderBy; the search
         * spans nine columns, so query is bound nine times after the language.
         */
        public Cursor getParticipants(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
                                      Set<Integer> ids, String query, String orderBy, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_EXTRA_CAPACITY)
                    .append("localizedParticipantFirstName").append(" IS NOT NULL AND ")
                    .append("localizedParticipantFullName").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?")
                    .append(" AND ").append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);

            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            if (favoritesOnly) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (!TextUtils.isEmpty(query)) {
                whereClause.append(" AND (").append("localizedParticipantFirstName").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantBriefDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullDescription").append(" LIKE ?")
                        .append(" OR ").append("insertion").append(" LIKE ?")
                        .append(" OR ").append("company").append(" LIKE ?")
                        .append(" OR ").append("position").append(" LIKE ?")
                        .append(" OR ").append("address").append(" LIKE ?")
                        .append(" OR ").append("nameTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullName").append(" LIKE ?)");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(PARTICIPANTS_TABLE, columns, whereClause.toString(),
                    (TextUtils.isEmpty(query)) ? new String[]{language} : new String[]{language, query, query, query, query, query, query, query, query, query},
                    null, null, orderBy);
        }

        //news table query
        public Cursor getNews(int actionType, boolean includeNoActionTypeItems, String language, Set<Integer> ids, String search, String... projections) {
            // Returns news with a title in the language, optionally limited to ids and to a search
            // over title and both descriptions, and filtered by actionType. Arguments are the
            // language, then the search three times when one is given.
            StringBuilder selection = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("(").append("localizedNewsTitle").append(" is NOT NULL)")
                    .append(" AND ")
                    .append("language")
                    .append(" = ?");

            if (ids != null && !ids.isEmpty()) {
                selection.append(" AND ").append("News")
                        .append(".").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (!TextUtils.isEmpty(search)) {
                selection.append(" AND (")
                        .append("localizedNewsTitle").append(" LIKE ?").append(" OR ")
                        .append("localizedNewsFullDescription").append(" LIKE ?").append(" OR ")
                        .append("localizedNewsBriefDescription").append(" LIKE ?")
                        .append(")");
            }

            // actionType is written as a literal; with 3 and includeNoActionTypeItems the clause
            // reads AND ((actionType = 3) OR (actionType IS NULL)), while the other branch drops
            // rows whose actionType is NULL.
            if (includeNoActionTypeItems) {
                selection.append(" AND ((")
                        .append("actionType").append(" = ").append(actionType)
                        .append(") OR (")
                        .append("actionType").append(" IS NULL))");
            } else {
                selection.append(" AND (")
                        .append("actionType").append(" = ").append(actionType)
                        .append(")");
            }

            CharSequence newTableName = "News";

            // Ten characters per projection is only an initial size; a longer qualified name makes
            // the builder grow.
            int bufferCapacity = 10;
            StringBuilder stringBuilder = new StringBuilder(projections.length * bufferCapacity);

            // qualify the id column, it exists in several joined tables
            for (int i = 0, len = projections.length; i < len; i++) {
                // The loop writes into the caller's projections array, so an array passed in is
                // changed: {"_id", "title"} becomes {"News._id", "title"}.
                if ("_id".equals(projections[i])) {
                    stringBuilder.append(newTableName).append(".").append(projections[i]);
                    projections[i] = stringBuilder.toString();
                    // The builder is emptied after each replacement so the next _id starts from a
                    // clean prefix.
                    stringBuilder.delete(0, stringBuilder.length());
                }
            }

            // Newest date_column first, then title ignoring case.
            String orderBy = String.format("%s DESC, %s COLLATE NOCASE", "date_column", "localizedNewsTitle");
            SQLiteDatabase db = getWritableDatabase();
            return db.query(SUBMODULES_NEWS_TABLE, projections, selection.toString(),
                    (TextUtils.isEmpty(search)) ? new String[]{language} : new String[]{language, search, search, search}, null, null, orderBy);
        }

        public Cursor locationsByIds(String language, Collection<? extends Integer> ids,
                                     String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // ids go into the IN list as literals and only the language is bound; results are
            // ordered by sequence then location title.
            String whereClause = "localizedLocationTitle" + " IS NOT NULL AND "
                    + "_id" + " in (" + TextUtils.join(", ", ids) + ") AND " + "language" + " = ?";
            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, columns, whereClause, new String[]{language}, null, null, orderBy);
        }

        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> ids,
                                               String... columns) {
            // Keeps non-fictive locations among ids that have both a location title and a floor
            // title in the language, with LL and FL each pinned to it; the language is bound
            // twice.
            String whereClause = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                    "localizedLocationTitle", "localizedFloorTitle", "L._id",
                    TextUtils.join(", ", ids), "language", "language",
                    "fictive");

            // Expands to order_column, localizedFloorTitle, sequence, then the location title as
            // text when it contains a letter and as an int otherwise, grouping locations by floor
            // first.
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                    "localizedFloorTitle", "localizedLocationTitle",
                    "order_column", "sequence"
            );

            SQLiteDatabase db = getWritableDatabase();
            return db.query(FLOOR_LOCATIONS_TABLE, columns, whereClause, new String[]{language, language}, null, null, orderBy);
        }

        public Cursor locationsOfExhibitor(String language, String exhibitorId, String... columns) {

            // exhibitorId is a String bound as the second argument and compared with E.exhibitor
            // of the link rows; languages are bound first and third, matching placeholder order.
            String whereClause = String.format("%s IS NOT NULL AND LL.%s = ? AND E.%s = ? AND %s is NOT NULL AND FL.%s = ?",
                    "localizedLocationTitle", "language", "exhibitor",
                    "localizedFloorTitle", "language");

            // Appends L._id as _id so the cursor has a column named _id taken from Locations
            // rather than from one of the other joined tables.
            columns = SQLiteDataHelper.addItemToArray(columns, String.format("L.%s as _id", "_id"));
            SQLiteDatabase db = getWritableDatabase();
            return db.query(EXHIBITORS_LOCATIONS_TABLE, columns, whereClause, new String[]{language, exhibitorId, language}, null, null, "localizedLocationTitle COLLATE NOCASE");

        }

        public Cursor speakersInProgramByIds(String language, Set<Integer> programIds, String... projection) {
            SQLiteDatabase db = getWritableDatabase();
            // Program ids are joined into the IN list as literals; only the language is bound.
            String whereClause = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND %s = ?",
                    "localizedSpeakerFirstName", "localizedSpeakerFullName",
                    "program", TextUtils.join(", ", programIds), "language");

            ArrayList<String> projectionHolder = new ArrayList<>();
            // P.sponsor is placed first, ahead of the caller's projection, so the first column is
            // the link row's speaker reference.
            projectionHolder.add("P.sponsor");
            projectionHolder.addAll(Arrays.asList(projection));

            projection = projectionHolder.toArray(new String[projectionHolder.size()]);
            // Orders by the link row's order_column, then speaker first and full names ignoring
            // case.
            String orderBy = String.format("P.%s, %s COLLATE NOCASE, %s COLLATE NOCASE",
                    "order_column", "localizedSpeakerFirstName",
                    "localizedSpeakerFullName");

            return db.query(SPEAKERS_IN_PROGRAM_TABLE, projection, whereClause, new String[]{language}, null, null, orderBy);
        }

        public Cursor programsInSpeakerById(String language, int speakerId, String... projection) {
            SQLiteDatabase db = getWritableDatabase();
            // speakerId is converted to text and written into sponsor in (...), matched against
            // the ProgramSpeakers row; private programs are excluded and results sort by startTime
            // then title.
            String whereClause = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0",
                    "localizedProgramsTitle", "language",
                    "sponsor", String.valueOf(speakerId),
                    "private");
            String orderBy = String.format("%s, %s COLLATE NOCASE", "startTime",
                    "localizedProgramsTitle");
            return db.query(PROGRAM_IN_SPEAKERS_TABLE, projection, whereClause, new String[]{language}, null, null, orderBy);
        }

        public Cursor usersInProgramByIds(Set<Integer> programIds, String... projection) {
            SQLiteDatabase db = getWritableDatabase();
            // Program ids are literals and there are no bound arguments, so selectionArgs is
            // passed as null; users need a last name or a full name.
            String whereClause = String.format("(%s IS NOT NULL OR %s IS NOT NULL) AND %s in (%s)",
                    "last_name", "full_name", "program",
                    TextUtils.join(", ", programIds));

            ArrayList<String> projectionHolder = new ArrayList<>();
            // P.user is placed first, ahead of the caller's projection.
            projectionHolder.add("P.user");
            projectionHolder.addAll(Arrays.asList(projection));

            projection = projectionHolder.toArray(new String[projectionHolder.size()]);

            // Orders by the link row's order_column, then by MMUserModel.ORDER_BY_CURRENT_NAME.
            String orderBy = String.format("P.%s, %s",
                    "order_column", MMUserModel.ORDER_BY_CURRENT_NAME);

            return db.query(USERS_IN_PROGRAM_TABLE, projection, whereClause, null, null, null, orderBy);
        }

        //building table query
        public Cursor allBuildings(String language, String... columns) {
            // Buildings need a title in the language; results sort by order_column then title
            // ignoring case.
            String whereClause = String.format("%s IS NOT NULL AND %s = ?", "localizedBuildingTitle", "language");
            String orderBy = String.format("%s, %s COLLATE NOCASE", "order_column", "localizedBuildingTitle");
            SQLiteDatabase db = getWritableDatabase();
            return db.query(BUILDINGS_TABLE, columns, whereClause, new String[]{language}, null, null, orderBy);
        }

        /**
         * Returns a boolean, not a count: true when at least one building has a title in the
         * language.
         */
        public boolean countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        //floors table query
        public Cursor getFloors(String language,
                                int buildingId, String... columns) {
            StringBuilder whereClause = new StringBuilder()
                    .append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            // buildingId -1 means every building; any other value is written in as building in
            // (id).
            if (buildingId != -1) {
                whereClause.append(" AND ").append("building")
                        .append(" in (").append(String.valueOf(buildingId)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE NOCASE", "order_column", "localizedFloorTitle");
            SQLiteDatabase db = getWritableDatabase();
            return db.query(FLOORS_TABLE, columns, whereClause.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * orderBy comes from the caller and is used as given; the search runs over title and both
         * descriptions, bound three times after the language.
         */
        public Cursor getNovelties(String language, boolean favoritesOnly, String search, String orderBy, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("title").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            if (favoritesOnly) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(search)) {
                whereClause.append(" AND (").append("title").append(" like ?")
                        .append(" OR ").append("briefDescription").append(" like ?")
                        .append(" OR ").append("fullDescription").append(" like ?)");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(NOVELTY_TABLE, columns, whereClause.toString(),
                    (TextUtils.isEmpty(search)) ? new String[]{language} : new String[]{language, search, search, search},
                    null, null, orderBy);
        }

        /**
         * Returns one row per category that has at least one tourist item shown in the info list,
         * and marked favorite when isNeedFavorite is true, with category and item text both in the
         * language. The item conditions apply before grouping, so a category appears only if one
         * of its items passes them.
         */
        public Cursor categoriesInTourists(String language, String[] projection, boolean isNeedFavorite) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("CL.").append("language").append(" = ? AND ")
                    .append("TL.").append("language").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");

            if (isNeedFavorite) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            ArrayList<String> columns = new ArrayList<>();
            // C._id and C.image as category_logo are placed before the caller's projection.
            columns.add("C._id");
            columns.add("C.image as category_logo");
            columns.addAll(Arrays.asList(projection));
            projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE NOCASE", "sequence", "localizedCategoryTitle");
            // GROUP BY C._id folds the one row per item produced by the inner join into one row
            // per category.
            return db.query(CATEGORIES_EXIST_IN_TOURISTS, projection, whereClause.toString(),
                    new String[]{language, language}, "C._id", null, orderBy);
        }

        /**
         * Ignores any caller projection and always returns _id, favorite, item_logo and
         * item_title. Arguments are the language, then the category id as text.
         */
        public Cursor touristsByCategory(String language, int categoryId, boolean isNeedFavorite) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder whereClause = new StringBuilder(BUILDER_LOW_CAPACITY)
                    .append("language").append(" = ? AND ")
                    .append("category").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");

            if (isNeedFavorite) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }

            ArrayList<String> columns = new ArrayList<>();
            columns.add("_id");
            columns.add("favorite");
            columns.add("T.image as item_logo");
            columns.add("localizedTitle as item_title");
            String[] projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "localizedTitle");
            return db.query(TOURIST_TABLE, projection, whereClause.toString(),
                    new String[]{language, String.valueOf(categoryId)}, null, null, orderBy);
        }

        /**
         * With a search, only categories having a facility whose title or full description matches
         * appear, since the LIKE tests the joined facility rows before grouping by C._id.
         */
        public Cursor categoriesInFacilities(String language, String[] projection, String search) {
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("CL.").append("language").append(" = ? AND ")
                    .append("FL.").append("language").append(" = ?");

            if (!TextUtils.isEmpty(search)) {
                whereClause.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
                        .append(" OR ").append("localizedFacilityTitle").append(" LIKE ?)");
            }

            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");
            columns.addAll(Arrays.asList(projection));
            projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE NOCASE", "sequence", "localizedCategoryTitle");
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, projection, whereClause.toString(),
                    (TextUtils.isEmpty(search)) ? new String[]{language, language} : new String[]{language, language, search, search},
                    "C._id", null, orderBy);
        }

        /**
         * Returns the fixed columns _id, item_logo and item_title for one category; the search,
         * when present, is bound twice after the language and category id.
         */
        public Cursor facilitiesByCategory(String language, int categoryId, String search) {
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("language").append(" = ? AND ")
                    .append("category").append(" = ?");

            if (!TextUtils.isEmpty(search)) {
                whereClause.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
                        .append(" OR ").append("localizedFacilityTitle").append(" LIKE ?)");
            }

            ArrayList<String> columns = new ArrayList<>();
            columns.add("_id");
            columns.add("F.image as item_logo");
            columns.add("localizedFacilityTitle as item_title");

            String[] projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "localizedFacilityTitle");
            return getWritableDatabase().query(FACILITIES_TABLE, projection, whereClause.toString(),
                    (TextUtils.isEmpty(search)) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), search, search},
                    null, null, orderBy);
        }

        /**
         * One row per category with at least one item, both texts in the language; no search is
         * applied.
         */
        public Cursor categoriesInHorecas(String language, String[] projection) {
            String whereClause = String.format("CL.%s = ? AND HL.%s = ?",
                    "language", "language");

            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");
            columns.addAll(Arrays.asList(projection));
            projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE NOCASE", "sequence", "localizedCategoryTitle");
            SQLiteDatabase db = getWritableDatabase();
            return db.query(CATEGORIES_EXIST_IN_HORECAS, projection, whereClause,
                    new String[]{language, language}, "C._id", null, orderBy);
        }

        /**
         * Returns the fixed columns _id, item_logo and item_title for one category, ordered by
         * sequence then title.
         */
        public Cursor horecasByCategory(String language, int categoryId) {
            String whereClause = String.format("%s = ? AND %s = ?", "language", "category");

            ArrayList<String> columns = new ArrayList<>();
            columns.add("_id");
            columns.add("H.image as item_logo");
            columns.add("localizedHorecasTitle as item_title");

            String[] projection = columns.toArray(new String[columns.size()]);

            SQLiteDatabase db = getWritableDatabase();
            String orderBy = String.format("%s, %s COLLATE NOCASE", "sequence", "localizedHorecasTitle");
            return db.query(HORECAS_TABLE, projection, whereClause, new String[]{language, String.valueOf(categoryId)}, null, null, orderBy);
        }

        /**
         * Sections need both a title and a description in the language; item_logo and item_title
         * are placed ahead of the caller's projection.
         */
        public Cursor faqByCategory(String language, int categoryId, String... projection) {
            String whereClause = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language",
                    "category", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columns = new ArrayList<>();
            columns.add("F.image as item_logo");
            columns.add("localizedSectionTitle as item_title");
            columns.addAll(Arrays.asList(projection));

            String[] fullProjection = columns.toArray(new String[columns.size()]);
            String orderBy = String.format("F.%s, %s COLLATE NOCASE", "sequence", "localizedSectionTitle");

            return getWritableDatabase().query(FAQ_TABLE, fullProjection, whereClause,
                    new String[]{language, String.valueOf(categoryId)}, null, null, orderBy);
        }

        /**
         * Only categories with at least one section carrying both a title and a description in the
         * language appear, one row each after GROUP BY C._id.
         */
        public Cursor categoriesInFaq(String language, String[] projection) {
            String whereClause = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL",
                    "language", "language", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");
            columns.addAll(Arrays.asList(projection));
            projection = columns.toArray(new String[columns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE NOCASE", "sequence", "localizedCategoryTitle");
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, projection, whereClause,
                    new String[]{language, language}, "C._id", null, orderBy);
        }

        /**
         * The language is written into the clause in single quotes, so the query takes no
         * selection arguments. actionType and includeNoActionTypeItems behave as in getNews, and
         * rows sort by _order then localized title ignoring case.
         */
        public Cursor getContentList(int actionType, boolean includeNoActionTypeItems, String language, String... projections) {
            StringBuilder selection = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("(").append("localized_title").append(" is NOT NULL)")
                    .append(" and (").append("language").append(" = '").append(language).append("')");

            if (includeNoActionTypeItems) {
                selection.append(" AND ((")
                        .append("actionType").append(" = ")
                        .append(actionType).append(") OR (")
                        .append("actionType").append(" IS NULL))");
            } else {
                selection.append(" AND (")
                        .append("actionType").append(" = ").append(actionType)
                        .append(")");
            }

            String oderBy = String.format("%1$s, %2$s  COLLATE NOCASE", "_order", "localized_title");

            int bufferCapacity = BUILDER_LOW_CAPACITY;
            StringBuilder stringBuilder = new StringBuilder(projections.length * bufferCapacity);

            // As in getNews, a bare _id in the caller's array is rewritten in place, here to
            // Contentlist._id.
            for (int i = 0, len = projections.length; i < len; i++) {
                if ("_id".equals(projections[i])) {
                    stringBuilder.append("Contentlist");
                    stringBuilder.append(".").append(projections[i]);
                    projections[i] = stringBuilder.toString();
                    stringBuilder.delete(0, stringBuilder.length());
                }
            }

            return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, projections, selection.toString(),
                    null, null, null, oderBy);
        }

        /**
         * True when tagsByActionType finds at least one tag for the code, using no saved-only
         * filter and returning tag ids.
         */
        public boolean tagsIsVisible(int actionType, int eventId, Boolean isInEventOnly, String language, boolean sessionsVisible) {
            return tagsByActionType(actionType, eventId, isInEventOnly, language, false, false, sessionsVisible).size() != 0;
        }

        /**
         * Collects ids from the tag join chosen by actionType: 1 programs, 2 exhibitors, 4
         * speakers, 5 news, 6 sponsors. returnItems reads the owner column instead of the tag
         * column, so one query answers either which tags are in use or which items carry them. R
         * and LC must both be in the language, which is bound twice.
         */
        public HashSet<Integer> tagsByActionType(int actionType, int eventId, Boolean isInEventOnly, String language, boolean savedOnly, boolean returnItems, boolean sessionsVisible) {
            HashSet<Integer> modifiedSetOfTagsIds = new HashSet<>();

            String table = "", tagIdColumn = "", ownerIdColumn = "", languageColumn = "", eventIdColumn = "", isInEventColumn = "";

            switch (actionType) {
                case 1:
                    table = PROGRAMS_TAGS_TABLE;
                    tagIdColumn = "tag";
                    ownerIdColumn = "program";
                    languageColumn = "language";
                    eventIdColumn = "P.eventId";
                    isInEventColumn = "P.isInEvent";
                    break;
                case 4:
                    table = SPEAKERS_TAGS_TABLE;
                    tagIdColumn = "tag";
                    ownerIdColumn = "speaker";
                    languageColumn = "language";
                    eventIdColumn = "S.eventId";
                    isInEventColumn = "S.isInEvent";
                    break;
                case 2:
                    table = EXHIBITORS_TAGS_TABLE;
                    tagIdColumn = "tag";
                    ownerIdColumn = "exhibitor";
                    languageColumn = "language";
                    break;
                case 6:
                    table = SPONSORS_TAGS_TABLE;
                    tagIdColumn = "tag";
                    ownerIdColumn = "sponsor";
                    languageColumn = "language";
                    break;
                case 5:
                    table = NEWS_TAGS_TABLE;
                    tagIdColumn = "tag";
                    ownerIdColumn = "news";
                    languageColumn = "language";
                    break;
            }

            String[] columns = {tagIdColumn, ownerIdColumn};

            StringBuilder stringBuilder = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("R.").append("language").append(" = ?")
                    .append(" AND LC.").append(languageColumn).append(" = ?");

            // Only codes 1 and 4 set isInEventColumn, so this filter applies to programs and
            // speakers alone, and a null isInEventOnly skips it.
            if (!TextUtils.isEmpty(isInEventColumn) && isInEventOnly != null) {
                stringBuilder.append(" AND ").append(isInEventColumn).append(" = ").append(isInEventOnly ? 1 : 0);
            }

            // savedOnly left-joins SavedTags for the same code and keeps rows where a saved row
            // matched, so its actionType is not NULL. The join is appended to the local table
            // string; the field it was copied from stays unchanged.
            if (savedOnly) {
                table += String.format(" LEFT JOIN %s as ST on (L.%s = ST.%s AND ST.%s = %d)", "SavedTags",
                        tagIdColumn, "tagId", "actionType", actionType);
                stringBuilder.append(" AND ").append("actionType").append(" IS NOT NULL");
            }

            // eventId is added only when isInEventOnly is true, not merely non-null, and only for
            // codes 1 and 4.
            if (!TextUtils.isEmpty(eventIdColumn) && isInEventOnly != null && isInEventOnly) {
                stringBuilder.append(" AND ").append(eventIdColumn).append(" = ").append(eventId);
            }
            // Programs also hide private rows, and when sessionsVisible is false only programs
            // with sessionsEnabled = 0 are counted.
            if (actionType == 1) {
                stringBuilder.append(" AND ").append("private").append(" = 0");
                if (!sessionsVisible) {
                    stringBuilder.append(" AND ").append("sessionsEnabled").append(" = 0 ");
                }
            }
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(table,
                    columns, stringBuilder.toString(), new String[]{language, language},
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // The column index is looked up once before the loop, and the HashSet drops
                    // repeats, so a tag used by three programs appears once.
                    int columnIndex = cursor.getColumnIndex(returnItems ? ownerIdColumn : tagIdColumn);
                    do {
                        modifiedSetOfTagsIds.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            return modifiedSetOfTagsIds;
        }

        public Cursor tagsByIds(String language, Set<Integer> ids,
                                String... projections) {
            // ids are joined into the IN list as literals; results sort by order_column then tag
            // title ignoring case.
            String whereClause = "language" + " = ? AND "
                    + "_id" + " in (" + TextUtils.join(", ", ids) + ")";
            String orderBy = String.format("%1$s, %2$s COLLATE NOCASE", "order_column", "localizedTagsTitle");
            SQLiteDatabase db = getWritableDatabase();
            return db.query(ALL_TAGS_TABLE, projections, whereClause, new String[]{language}, null, null, orderBy);
        }

        /**
         * Checks exhibitors, speakers, programs, sponsors and news in that order with no event
         * filter and stops at the first code that has a tag; only the program check counts
         * session-enabled programs.
         */
        public boolean allTagsIsVisible(String language) {
            return tagsIsVisible(2, -1, null, language, false) ||
                    tagsIsVisible(4, -1, null, language, false) ||
                    tagsIsVisible(1, -1, null, language, true) ||
                    tagsIsVisible(6, -1, null, language, false) ||
                    tagsIsVisible(5, -1, null, language, false);
        }

        /**
         * eventId is part of the match only when isInEvent is true, so outside events a saved tag
         * matches whatever eventId it was stored with.
         */
        public boolean isTagSaved(int tagId, int actionType, int eventId, boolean isInEvent) {
            String table = "SavedTags";
            String[] columns = {"tagId"};
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("tagId").append(" = ").append(tagId)
                    .append(" AND ").append("actionType").append(" = ").append(actionType)
                    .append(" AND ").append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);

            if (isInEvent) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            Cursor cursor = getWritableDatabase().query(table, columns, whereClause.toString(),
                    null, null, null, null);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Creating fills a SavedTags object and hands it to ORMLite's createOrUpdate. Deleting
         * removes rows matched by the same clause isTagSaved uses, so isTagSaved returns false
         * afterwards for the same arguments.
         */
        public void createOrDeleteSavedTag(int tagId, int actionType, int eventId, boolean isInEvent, boolean create) {
            if (create) {
                SavedTags savedTagsObj = new SavedTags();
                savedTagsObj.setEventId(eventId);
                savedTagsObj.setActionType(actionType);
                savedTagsObj.setIsInEvent(isInEvent);
                savedTagsObj.setTagId(tagId);

                getSavedTagsDAO().createOrUpdate(savedTagsObj);
            } else {
                StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                        .append("tagId").append(" = ").append(tagId)
                        .append(" AND ").append("actionType").append(" = ").append(actionType)
                        .append(" AND ").append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);

                if (isInEvent) {
                    whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
                }

                SQLiteDatabase db = getWritableDatabase();
                db.delete("SavedTags", whereClause.toString(), null);
            }
        }

        public Cursor getHomeButtonsIds(String language, String... projections) {
            // Binds the fixed values 401 to type and 2.0 to the upper bound on version, then the
            // language; only enabled rows are returned, ordered by sequence.
            String whereClause = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?",
                    "type", "enabled",
                    "version", "language");
            String orderBy = String.format("%s", "sequence");
            return getWritableDatabase().query(HOME_BUTTONS_TABLE, projections, whereClause,
                    new String[]{String.valueOf(401), "2.0", language},
                    null, null, orderBy);

        }

        /**
         * Returns look-and-feel rows in the language, optionally limited to ids given as literals,
         * ordered by sequence.
         */
        public Cursor getLooknFeelButtons(String language, Set<Integer> ids, String... projections) {
            StringBuilder whereClause = new StringBuilder(BUILDER_LOW_CAPACITY)
                    .append("language").append(" = ?");

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            String orderBy = String.format("%s", "sequence");
            return getWritableDatabase().query(HOME_BUTTONS_TABLE, projections, whereClause.toString(), new String[]{language},
                    null, null, orderBy);
        }

        /**
         * Parses the color string of the first row for owner and type with Color.parseColor, which
         * throws IllegalArgumentException for a string it cannot read. Returns -1 when no row
         * exists; -1 is also the packed value of opaque white, 0xFFFFFFFF, so the result alone
         * does not tell a missing row from stored white.
         */
        public int getLooknFeelColor(String owner, int type) {
            String whereClause = String.format("%s = ? AND %s = ?",
                    "owner", "type");
            Cursor cursor = getWritableDatabase().query("LooknFeelColor",
                    new String[]{"color"}, whereClause,
                    new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
                } else {
                    return -1;
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns the parameter text of the first row for owner and type, or an empty string when
         * no row exists.
         */
        public String getLooknFeelParameter(String owner, int type) {
            String whereClause = String.format("%s = ? AND %s = ?",
                    "owner", "type");
            Cursor cursor = getWritableDatabase().query("LooknFeelParameters",
                    new String[]{"parameter"}, whereClause,
                    new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("parameter"));
                } else {
                    return "";
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Picks the image column that matches the density and returns its int value from the first
         * row for owner and type, or 0 when no row exists.
         */
        public int getLooknFeelImage(String owner, int type, LFUtils.Dpi dpi) {
            String resourceImageColumn;

            switch (dpi) {
                case MDPI:
                    resourceImageColumn = "imageMdpi";
                    break;
                case HDPI:
                    resourceImageColumn = "imageHdpi";
                    break;
                case XHDPI:
                    resourceImageColumn = "imageXHdpi";
                    break;
                case XXHDPI:
                    resourceImageColumn = "imageXXHdpi";
                    break;
                default:
                    resourceImageColumn = "";
                    break;
            }

            String whereClause = String.format("%s = ? AND %s = ?", "owner",
                    "type");
            Cursor cursor = getWritableDatabase().query("LooknFeelImage", new String[]{resourceImageColumn},
                    whereClause, new String[]{owner, String.valueOf(type)},
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(resourceImageColumn));
                } else {
                    return 0;
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns whether isPublic is 1 on the first row for the language and actionType; a module
         * with no row in that language counts as active.
         */
        public boolean isModuleActive(String language, int actionType) {
            String whereClause = String.format("%s = ? AND %s = %d", "language", "actionType", actionType);
            Cursor cursor = getWritableDatabase().query(
                    HOME_BUTTONS_TABLE,
                    new String[]{"isPublic"},
                    whereClause,
                    new String[]{language},
                    null,
                    null,
                    null);
            try {
                return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("isPublic")) == 1 : true;
            } finally {
                cursor.close();
            }
        }

        public Cursor getPublicEvents(String language, String[] projections) {
            // Events need a title in the language and isPublic = 1; results sort by start time,
            // end time and title, each ignoring case.
            String whereClause = String.format("%s IS NOT NULL AND %s = ? AND %s = 1",
                    "localizedPublicEventTitle", "language", "isPublic");

            String orderBy = String.format("%s COLLATE NOCASE," +
                            "%s COLLATE NOCASE, %s COLLATE NOCASE",
                    "startTime",
                    "endTime",
                    "localizedPublicEventTitle");

            return getWritableDatabase().query(PUBLIC_EVENTS_TABLE, projections, whereClause, new String[]{language},
                    null, null, orderBy);
        }

        public Cursor allProgramForDeleteEvent(int eventId, String... projections) {
            SQLiteDatabase db = getWritableDatabase();
            // Programs marked isInEvent for the event, with no language filter; through
            // PROGRAMS_TABLE a program can appear once per localization row.
            String whereClause = String.format("%s = 1 AND %s = %d",
                    "isInEvent", "eventId", eventId);
            return db.query(PROGRAMS_TABLE, projections, whereClause, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(int eventId, String... projections) {
            // Reads the base Speakers table only, so each speaker of the event appears once;
            // eventId is a literal.
            String whereClause = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase().query("Speakers", projections, whereClause, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(int eventId, String... projections) {
            // Reads the base Participants table only; eventId is a literal.
            String whereClause = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase().query("Participants", projections, whereClause, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(int eventId, String... projections) {
            // Reads the base ContentPages table only; eventId is a literal.
            String whereClause = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase().query("ContentPages", projections, whereClause, null, null, null, null);
        }

        //images
        public boolean shouldWeRemoveImage(String table, int imageID) {
            // True when no row in table refers to imageID in its image column. The table name goes
            // into the SQL as given, so it must name an existing table that has an image column.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query(table, new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveMMImage(String table, int imageID) {
            // Same zero-references test as shouldWeRemoveImage on a caller-named table.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query(table, new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveAlbumImage(int imageID) {
            // Same zero-references test fixed to the Albums table.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query("Albums", new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveAlbumImageImage(int imageID) {
            // Same zero-references test fixed to the AlbumsImages table.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query("AlbumsImages", new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveVideoAlbumImage(int imageID) {
            // Same zero-references test fixed to the VideoAlbums table.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query("VideoAlbums", new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveVideoItemImage(int imageID) {
            // Same zero-references test fixed to the VideoItems table.
            String whereClause = String.format("%s = %d", "image", imageID);
            Cursor cursor = getWritableDatabase().query("VideoItems", new String[]{"image"},
                    whereClause, null, null, null, null);
            try {
                return (cursor.getCount() == 0);
            } finally {
                cursor.close();
            }
        }

        public Cursor getDevices(String language, boolean favoritesOnly, Set<Integer> ids, String query,
                                 String orderBy, String... columns) {
            // favoritesOnly true requires isFavorite = 1 and false requires isFavorite = 0, so
            // false returns non-favorite devices, not all devices. Rows with no localization have
            // a NULL language and are kept.
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("(").append("language").append(" is null or ")
                    .append("language").append(" = ?) AND ")
                    .append("isFavorite").append(" = ").append(favoritesOnly ? 1 : 0);

            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }

            // The search matches only serialNumber and is bound after the language.
            if (!TextUtils.isEmpty(query)) {
                whereClause.append(" AND (").append("serialNumber").append(" LIKE ?)");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(DEVICES_TABLE, columns, whereClause.toString(),
                    (TextUtils.isEmpty(query)) ? new String[]{language} : new String[]{language, query}, null, null, orderBy);
        }

        public int getFavoritesDevices() {
            // Counts rows for favorite devices in Global.currentLanguage, projecting only _id;
            // unsorted because orderBy is null.
            Cursor cursor = getDevices(Global.currentLanguage, true, null, null, null, "_id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Lists files linked to deviceId and userGroup with file and category text in the
         * language. With categoryId -1 it groups by FE.categoryId, giving one row per category in
         * category sequence order; otherwise it keeps that category only and lists its files by
         * title. Bound order is device, user group, language, language.
         */
        public Cursor getDevicePdf(String language, int categoryId, int deviceId, int userGroup, String... projections) {
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("FED.").append("device").append(" = ? AND ")
                    .append("FEUG.").append("userGroup").append(" = ? AND ")
                    .append("FEL.").append("language").append(" = ? AND ")
                    .append("CL.").append("language").append(" = ?");

            if (categoryId != -1) {
                whereClause.append("AND FE.").append("categoryId").append(" = ").append(categoryId);
            }

            String orderBy;
            String groupBy = null;

            if (categoryId != -1) {
                orderBy = String.format("%s COLLATE NOCASE", "title");
            } else {
                groupBy = "FE.categoryId";
                orderBy = String.format("C.%s, CL.%s COLLATE NOCASE", "sequence", "localizedCategoryTitle");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(DEVICES_PDFS_TABLE, projections, whereClause.toString(),
                    new String[]{String.valueOf(deviceId), String.valueOf(userGroup), language, language},
                    groupBy, null, orderBy);
        }

        /**
         * Returns every file linked to deviceId, with no language filter; deviceId is a literal.
         */
        public Cursor allPdfsForDevice(int deviceId, String... projections) {
            String table = String.format("%1$s as F LEFT JOIN %2$s as FD on F.%3$s = FD.%4$s",
                    "FileEntities", "FileEntityDevice",
                    "_id", "fileEntity");
            String whereClause = String.format("FD.%1$s = %2$d",
                    "device", deviceId);
            return getReadableDatabase().query(table, projections, whereClause, null, null, null, null);
        }

        /**
         * From fileIds, returns those also linked to some other device marked favorite. Example:
         * file 5 linked to devices 1 and 2 with device 2 a favorite, asked for device 1, gives
         * {5}; if only device 1 links it, the set is empty.
         */
        public Set<Integer> checkFilesNotForDevice(Set<Integer> fileIds, int deviceId) {
            String tables = String.format("%1$s as F"
                            + " LEFT JOIN %2$s as FD on F.%3$s = FD.%4$s"
                            + " LEFT JOIN %5$s as D on D.%6$s = FD.%7$s",
                    "FileEntities", "FileEntityDevice",
                    "_id", "fileEntity",
                    "Devices", "_id", "device");
            String orderBy = null;
            String[] columns = {"F._id", "F.link", "FD.device"};
            StringBuilder where = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("(FD.").append("device")
                    .append(" != ").append(deviceId).append(") AND F.")
                    .append("_id").append(" IN(");
            int counter = 0;
            for (Integer fId : fileIds) {
                // The counter puts a comma before every id except the first.
                if (counter++ > 0) {
                    where.append(", ");
                }
                where.append(fId);
            }
            where.append(") AND D.").append("isFavorite").append(" = 1");
            Cursor c = getReadableDatabase().query(tables, columns, where.toString(), null, null, null, orderBy);
            try {
                Set<Integer> ret = new HashSet<>(5);
                if (c.moveToFirst()) {
                    do {
                        ret.add(c.getInt(c.getColumnIndex("F._id")));
                    } while (c.moveToNext());
                }
                return ret;
            } finally {
                c.close();
            }
        }

        /**
         * Lists other users, never userId, who have a full or last name. Through the ratings join,
         * only rows carrying the viewer's own rating or no rating at all remain. selectionArgs
         * grows alongside each placeholder as it is appended, so the two stay in the same order,
         * and sortOption is used verbatim as ORDER BY.
         */
        public Cursor getNetworkingUsers(int userId, String query, String sortOption, String filterCity,
                                         String filterPosition, String filterExpertise, String filterSector, String... projection) {
            StringBuilder whereClause = new StringBuilder(BUILDER_LARGE_CAPACITY)
                    .append("(").append("full_name").append(" IS NOT NULL OR ")
                    .append("last_name").append(" IS NOT NULL) AND ")
                    .append("_id").append(" != ").append(userId)
                    .append(" AND (UR.").append("this_user").append(" = ").append(userId)
                    .append(" OR UR.").append("this_user").append(" IS NULL)");

            ArrayList<String> selectionArgs = new ArrayList<>();

            if (!TextUtils.isEmpty(query)) {
                whereClause.append(" AND (").append("full_name").append(" LIKE ?")
                        .append(" OR ").append("first_name").append(" LIKE ?")
                        .append(" OR ").append("last_name").append(" LIKE ?")
                        .append(" OR ").append("company").append(" LIKE ?")
                        .append(" OR ").append("sector").append(" LIKE ?")
                        .append(" OR ").append("expertise").append(" LIKE ?")
                        .append(" OR ").append("name_insertion").append(" LIKE ?")
                        .append(" OR ").append("address").append(" LIKE ?")
                        .append(" OR ").append("position").append(" LIKE ?")
                        .append(")");
                // Nine LIKE placeholders take nine copies of query; the loop count must equal the
                // number of placeholders above.
                for (int i = 0; i < 9; i++) {
                    selectionArgs.add(query);
                }
            }

            if (!TextUtils.isEmpty(filterCity)) {
                // filterCity is compared for equality with the company column.
                whereClause.append(" AND ").append("company").append(" = ?");
                selectionArgs.add(filterCity);
            }

            if (!TextUtils.isEmpty(filterPosition)) {
                whereClause.append(" AND ").append("position").append(" = ?");
                selectionArgs.add(filterPosition);
            }

            // values are stored as "a + b + c", so match the filter at any position of the list
            if (!TextUtils.isEmpty(filterSector)) {
                // Example: a sector of Retail + Energy + Health with filter Energy matches the
                // first pattern, Health the second, Retail the third, and a one-item sector the
                // fourth; a last item Renewable Energy does not match Energy, since it is not
                // preceded by a plus and a space.
                whereClause.append(" AND (").append("sector").append(" LIKE ?")
                        .append(" OR ").append("sector").append(" LIKE ?")
                        .append(" OR ").append("sector").append(" LIKE ?")
                        .append(" OR ").append("sector").append(" LIKE ?")
                        .append(")");
                selectionArgs.add("%+ " + filterSector + " +%");
                selectionArgs.add("%+ " + filterSector);
                selectionArgs.add(filterSector + " +%");
                selectionArgs.add(filterSector);
            }

            // The same four patterns applied to expertiseShort, in the order its four placeholders
            // were appended.
            if (!TextUtils.isEmpty(filterExpertise)) {
                whereClause.append(" AND (").append("expertiseShort").append(" LIKE ?")
                        .append(" OR ").append("expertiseShort").append(" LIKE ?")
                        .append(" OR ").append("expertiseShort").append(" LIKE ?")
                        .append(" OR ").append("expertiseShort").append(" LIKE ?")
                        .append(")");
                selectionArgs.add("%+ " + filterExpertise + " +%");
                selectionArgs.add("%+ " + filterExpertise);
                selectionArgs.add(filterExpertise + " +%");
                selectionArgs.add(filterExpertise);
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(NETWORKING_USERS, projection, whereClause.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null, null, sortOption);
        }

        /**
         * Returns all named users except userId from MMUsers alone, with no rating join and no
         * ordering.
         */
        public Cursor getNetworkingUsersFiltersData(int userId, String... projection) {
            String whereClause = String.format("(%s IS NOT NULL OR %s IS NOT NULL) AND %s != %d",
                    "full_name", "last_name", "_id", userId);

            SQLiteDatabase db = getWritableDatabase();
            return db.query("MMUsers", projection, whereClause,
                    null, null, null, null);
        }

        /**
         * Returns top-level messages, where parent_msg_id is -1, from tableName aliased M, newest
         * first. A correlated subquery counting rows whose parent_msg_id equals M._id is added as
         * the first column, reactionsCount. FAVORITE, SEARCH and MY each add one filter; only
         * SEARCH adds a placeholder, so only it passes query as an argument.
         */
        public Cursor getNetworkingPublicMessages
                (String tableName, NetworkingListFragment.NetworkingListType listType, int userId,
                 String query, String... projection) {
            String finalTableName = String.format("%s as M", tableName);
            StringBuilder whereClause = new StringBuilder(BUILDER_MEDIUM_CAPACITY)
                    .append("parent_msg_id").append(" = -1");
            switch (listType) {
                case FAVORITE:
                    whereClause.append(" AND ").append("favorite").append(" = 1");
                    break;
                case SEARCH:
                    whereClause.append(" AND ").append("text").append(" LIKE ?");
                    break;
                case MY:
                    whereClause.append(" AND ").append("author_id").append(" = ").append(userId);
                    break;
                default:
                    break;
            }
            ArrayList<String> columns = new ArrayList<>();
            columns.add(String.format("(SELECT COUNT(%s) FROM %s WHERE %s = M.%s) as %s",
                    "_id", tableName, "parent_msg_id", "_id", "reactionsCount"));
            columns.addAll(Arrays.asList(projection));
            projection = columns.toArray(new String[columns.size()]);
            String orderBy = String.format("%s DESC", "created");
            String[] selectionArgs = (listType == NetworkingListFragment.NetworkingListType.SEARCH) ?
                    new String[]{query} : null;
            SQLiteDatabase db = getWritableDatabase();
            return db.query(finalTableName, projection, whereClause.toString(),
                    selectionArgs, null, null, orderBy);
        }

        public Cursor getAuctions(String language, String... projections) {
            // Requires both an auction title and an exhibitor title in the language; results sort
            // by auction title ignoring case.
            String whereClause = String.format("ALOC.%s IS NOT NULL AND ELOC.%s IS NOT NULL AND ALOC.%s = ? AND ELOC.%s = ?",
                    "localizedAuctionTitle", "title",
                    "language", "language");
            String orderBy = String.format("%s COLLATE NOCASE", "localizedAuctionTitle");

            SQLiteDatabase db = getWritableDatabase();
            return db.query(AUCTIONS_TABLE, projections, whereClause, new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Each localization level, for device, error and solution, may be absent or in the
         * language; a row needs an error description or a solution description, and userGroup must
         * match or be NULL. deviceId -1 means every device. Bound order is language three times,
         * then userGroup.
         */
        public Cursor getDeviceErrors(String language, int deviceId, int userGroup, String... columns) {
            StringBuilder whereClause = new StringBuilder(BUILDER_SUPER_CAPACITY)
                    .append("(").append("DL.").append("language").append(" IS NULL OR DL.").append("language").append(" = ?) AND")
                    .append(" (DEL.").append("language").append(" IS NULL OR DEL.").append("language").append(" = ?) AND")
                    .append(" (DESL.").append("language").append(" IS NULL OR DESL.").append("language").append(" = ?) AND")
                    .append(" (DEL.").append("description").append(" IS NOT NULL OR DESL.").append("solution_description").append(" IS NOT NULL)")
                    .append(" AND (").append("userGroup").append(" = ? OR ").append("userGroup").append(" IS NULL)");


            if (deviceId != -1) {
                whereClause.append(" AND ").append("DE.").append("deviceId").append(" = ").append(deviceId);
            }

            // Error titles containing a letter sort as text and others as int, with numbers ahead
            // of text, then by title ignoring case.
            StringBuilder orderByStrBuilder = new StringBuilder()
                    .append("CASE WHEN (").append("title").append(" GLOB '*[A-Za-z]*') THEN ").append("title")
                    .append(" ELSE ")
                    .append("CAST(").append("title").append(" AS int)")
                    .append(" END, ").append("title").append(" COLLATE NOCASE");

            return getWritableDatabase().query(DEVICES_ERRORS_TABLE,
                    columns, whereClause.toString(), new String[]{language, language, language, String.valueOf(userGroup)},
                    null, null, orderByStrBuilder.toString());
        }

        /**
         * Returns the fixed columns DE._id, title, description and solution text for one error;
         * the error's localization must exist in the language, while device and solution
         * localization may be absent. Bound order is language three times, deviceId, errorId,
         * userGroup.
         */
        public Cursor getDeviceErrorInfo(String language, int deviceId, int errorId, int userGroup) {
            String whereClause = String.format("(DL.%s IS NULL OR DL.%s = ?)" +
                            " AND DEL.%s = ?" +
                            " AND (DESL.%s = ? OR DESL.%s IS NULL)" +
                            " AND %s = ?" +
                            " AND DE.%s = ?" +
                            " AND (%s = ? OR %s IS NULL)",
                    "language", "language",
                    "language",
                    "language", "language",
                    "deviceId",
                    "_id",
                    "userGroup", "userGroup");

            ArrayList<String> columns = new ArrayList<>();
            columns.add("DE._id");
            columns.add("DEL.title");
            columns.add("DEL.description");
            columns.add("DESL.solution_description");

            return getWritableDatabase().query(DEVICES_ERRORS_TABLE,
                    columns.toArray(new String[columns.size()]), whereClause,
                    new String[]{language, language, language,
                            String.valueOf(deviceId),
                            String.valueOf(errorId),
                            String.valueOf(userGroup)},
                    null, null, null);
        }

        public Cursor hamburgerMenuContentListItems(String currentLanguage, String... projections) {
            // actionType 51 is formatted into the SQL text and only the language is bound; entries
            // sort by list _order, then localized title ignoring case.
            String selection = String.format("(%1$s.%2$s = %3$s) AND %4$s = ? AND %4$s IS NOT NULL",
                    "Submodule", "actionType",
                    String.valueOf(51),
                    "language");
            String orderby = String.format("%1$s.%2$s, %3$s.%4$s COLLATE NOCASE",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE, projections, selection,
                    new String[]{currentLanguage},
                    null, null, orderby);
        }

        /**
         * One row per floor, through GROUP BY F._id, that has at least one non-fictive location
         * used for meetings with both titles in the language; floors sort by order_column then
         * title.
         */
        public Cursor getFloorsForMeetings(String language, String... projections) {
            String criteriaForMeetings = String.format("%1$s IS NOT NULL AND " +
                            "%2$s IS NOT NULL AND " +
                            "LL.%3$s = ? AND " +
                            "FL.%4$s = ? AND " +
                            "L.%5$s = 0 AND " +
                            "L.%6$s = 1",
                    "localizedLocationTitle", "localizedFloorTitle",
                    "language", "language",
                    "fictive", "usedForMeetings");

            String orderBy = String.format("%1$s, %2$s COLLATE NOCASE", "order_column", "localizedFloorTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, projections, criteriaForMeetings,
                    new String[]{language, language}, "F._id", null, orderBy);
        }

        /**
         * Same meeting location filters as getFloorsForMeetings, without grouping; floorId -1
         * means every floor.
         */
        public Cursor getLocationsForMeetings(String language, int floorId, String... projections) {
            StringBuilder criteriaForMeetings = new StringBuilder(BUILDER_LOW_CAPACITY)
                    .append("localizedLocationTitle").append(" IS NOT NULL AND ")
                    .append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("LL.").append("language").append(" = ? AND ")
                    .append("FL.").append("language").append(" = ? AND ")
                    .append("L.").append("fictive").append(" = 0 AND ")
                    .append("L.").append("usedForMeetings").append(" = 1");
            if (floorId != -1) {
                criteriaForMeetings.append(" AND ").append("F.").append("_id").append(" = ").append(floorId);
            }
            // Within sequence, titles with a letter sort as text ignoring case, others as int.
            String orderBy = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE NOCASE ELSE CAST(%2$s AS int) END",
                    "sequence", "localizedLocationTitle");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, projections, criteriaForMeetings.toString(),
                    new String[]{language, language}, null, null, orderBy);
        }

        public boolean haveLocationsForMeetings(String language) {
            // Calls getLocationsForMeetings for every floor with no projection and only checks
            // whether a first row exists.
            Cursor cursor = getLocationsForMeetings(language, -1);

            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }

        }

        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... projections) {

            // Returns the row for one location joined with its floor, both localized in the
            // language; no meeting or fictive filter applies.
            String criteriaForMeetings = String.format("L.%1$s = %2$d AND LL.%3$s = ? AND FL.%4$s = ?",
                    "_id", locationId, "language", "language");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, projections, criteriaForMeetings,
                    new String[]{language, language}, null, null, null);
        }

        public Cursor getInvitations(int invitationId, int userId, String... projections) {
            String INVITATIONS_TABLE = String.format("%s as I LEFT JOIN %s as M on I.%s = M.%s " +
                            "LEFT JOIN %s as U on I.%s = U.%s " +
                            "LEFT JOIN %s as R on U.%s = R.%s",
                    "Invitations",
                    "Meetings", "meetingId", "_id",
                    "MMUsers", "authorId", "_id",
                    "MMUserRatings", "_id", "other_user");

            // Keeps pending invitations, in the UNKNOWN state, whose meeting has a title and whose
            // author has a name; the R.this_user test keeps the viewer's rating row or none.
            StringBuilder whereClause = new StringBuilder()
                    .append("M.").append("title").append(" IS NOT NULL AND ")
                    .append("state").append(" = '").append(InvitationModel.State.UNKNOWN).append("'")
                    .append(" AND (U.").append("full_name").append(" IS NOT NULL ")
                    .append("OR U.").append("last_name").append(" IS NOT NULL) AND ")
                    .append("(R.").append("this_user").append(" = ").append(userId).append(" OR ")
                    .append("R.").append("this_user").append(" IS NULL)");

            // invitationId -1 lists every pending invitation; any other id narrows the result to
            // that one.
            if (invitationId != -1) {
                whereClause.append(" AND ").append("I.").append("_id").append(" = ").append(invitationId);
            }

            String orderBy = String.format("%s, %s, %s", "startTime", "endTime", MMUserModel.ORDER_BY_CURRENT_NAME);
            return getWritableDatabase().query(INVITATIONS_TABLE, projections, whereClause.toString(),
                    null, null, null, orderBy);
        }

        /**
         * Returns the rating thisUserId gave targetUserId, or 0 when no row exists.
         */
        public int getScoreForOneUser(int targetUserId, int thisUserId) {
            String whereClause = String.format("%s = %d AND %s = %d",
                    "this_user", thisUserId,
                    "other_user", targetUserId);
            Cursor cursor = getWritableDatabase().query("MMUserRatings",
                    new String[]{"rating"}, whereClause, null, null, null, null);
            try {
                return cursor.moveToFirst() ?
                        cursor.getInt(cursor.getColumnIndex("rating")) : 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Writes a batch of ratings and returns how many rows were updated or inserted. Example:
         * one stored NOT_CHOSEN pair, one stored LIKED pair and one new pair return 2, because the
         * LIKED pair is left untouched.
         */
        public int createOrUpdateRatingInstances(List<MMUserRatingsModel> userRatings) {
            int nUpdated = 0;

            SQLiteDatabase db = getWritableDatabase();

            // One transaction covers the whole list; an exception skips setTransactionSuccessful,
            // so endTransaction rolls back every update and insert made so far.
            db.beginTransaction();

            try {
                for (MMUserRatingsModel item : userRatings) {
                    ContentValues values = new ContentValues();
                    values.put("rating", item.getRating());

                    // Updates only a row whose like_status is still NOT_CHOSEN, matched by
                    // composite_id, so a status already chosen is never overwritten by a new
                    // rating.
                    String updWhere = String.format("%1$s = '%3$s' AND %2$s = '%4$s'",
                            "composite_id", "like_status",
                            item.getId(), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN);
                    int updated = db.update("MMUserRatings", values,
                            updWhere, null);
                    if (updated == 0) {
                        // Nothing updated means the pair is new or already stored with a chosen
                        // status; a stored pair is skipped, anything else is inserted.
                        if (checkUserRatingExist(db, item.getThisUserId(), item.getOtherUserId().getId())) {
                            continue;
                        }

                        // values already holds the rating, so the remaining columns are added to
                        // the same object for the insert.
                        values.put("composite_id", item.getId());
                        values.put("this_user", item.getThisUserId());
                        values.put("other_user", item.getOtherUserId().getId());
                        values.put("like_status", item.getLikeStatus().toString());
                        values.put("committed", item.isCommitted());
                        values.put("status_uploaded", item.wasLikeStatusUploaded() ? 1 : 0);
                        // insert returns the new row id, or -1 when it fails; only a positive id
                        // counts.
                        long inserted = db.insert("MMUserRatings", null, values);
                        if (inserted > 0) {
                            nUpdated++;
                        }
                    } else {
                        nUpdated++;
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return nUpdated;
        }

        /**
         * Takes the caller's db so the lookup runs inside the open transaction of
         * createOrUpdateRatingInstances.
         */
        private boolean checkUserRatingExist(SQLiteDatabase db, int thisUser, int otherUser) {
            String where = String.format("%1$s = %3$d AND %2$s = %4$d",
                    "this_user", "other_user",
                    thisUser, otherUser);
            Cursor cursor = db.query("MMUserRatings", new String[]{"rating"},
                    where, null, null, null, null);
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }

        }

        /**
         * Deletes this user's NOT_CHOSEN rows whose other_user is not in userRatings; liked or
         * disliked rows stay. Example: stored others 4, 5 and 6, all NOT_CHOSEN, with a list
         * holding 5 deletes 4 and 6 and returns 2.
         */
        public int removeNotNeededUserRatings(int thisUserId, List<MMUserRatingsModel> userRatings) {
            StringBuilder where = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (", "this_user",
                    thisUserId, "other_user"));
            boolean first = true;
            for (MMUserRatingsModel item : userRatings) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }
                where.append(item.getOtherUserId().getId());
            }
            where.append("))");
            where.append(" AND (").append("like_status").append(" = ?)");
            return getWritableDatabase().delete("MMUserRatings", where.toString(),
                    new String[]{MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
        }

        /**
         * Changes like_status only on uncommitted rows, committed = 0; returns true only when
         * exactly one row changed, so a committed or absent pair gives false.
         */
        public boolean updateLikeStatusForSuggestion(int thisUserId, int otherUserId, MMUserRatingsModel.LikeDislikeStatus status) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("like_status", status.toString());

            //only for uncommitted entries
            String whereClause = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0",
                    "this_user", "other_user", "committed",
                    thisUserId, otherUserId);
            int updated = db.update("MMUserRatings", values, whereClause, null);

            return updated == 1;
        }

        /**
         * Sets status_uploaded to 1 on this user's committed rows whose other_user is in the list,
         * which ids 3 and 8 turn into other_user IN (3, 8); uncommitted rows are left alone.
         * Returns the number of rows changed.
         */
        public int setUploadedForSuggestions(int thisUserId, int... otherUserIds) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("status_uploaded", 1);

            StringBuilder where = new StringBuilder(
                    String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (",
                            "this_user", "committed",
                            "other_user", thisUserId));

            boolean first = true;
            for (int id : otherUserIds) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }
                where.append(id);
            }

            where.append(")))");

            return db.update("MMUserRatings", values,
                    where.toString(), null);
        }

        /**
         * Marks uncommitted LIKED or DISLIKED rows as committed, leaving NOT_CHOSEN rows open. Its
         * WHERE clause matches getNReadyForCommitSuggestions, so that count taken just before
         * equals the rows this call changes.
         */
        public int commitAllPreparedSuggestion(int thisUserId) {
            String whereClause = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))",
                    "this_user", "committed", "like_status",
                    thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues values = new ContentValues();
            values.put("committed", 1);

            return getWritableDatabase().update("MMUserRatings", values, whereClause, null);
        }

        /**
         * Counts the rows commitAllPreparedSuggestion would commit; the enum values are written
         * into the clause as quoted text.
         */
        public int getNReadyForCommitSuggestions(int thisUserId) {
            String whereClause = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))",
                    "this_user", "committed", "like_status",
                    thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            Cursor cursor = getReadableDatabase().query("MMUserRatings", new String[]{"other_user"},
                    whereClause, null, null, null, null);
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Lists this user's matches whose matched user has a name, highest rating first; SQLite
         * orders NULL below every number, so matches without a rating come last.
         */
        public Cursor selectMatchedUsers(int thisUserId, String... projections) {
            String where = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)", "this_user",
                    thisUserId, "full_name", "last_name");
            String order = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getReadableDatabase();
            return db.query(MATCHED_USERS_TABLE, projections, where, null, null, null, order);
        }
    }
}
