package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.LooknFeelLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A look-and-feel row: a decor element (ids 101 home screen, 103 search by tag, 104 action bar,
 * 105 favourite button, 106 share button, 107 twitter, 108 details page header, 109 interactive
 * text, 110 brochure button, 111 auction button, 112 application parameters) or a module button
 * of the home screen (type 401). Colours, images and parameters of a row are kept in
 * LooknFeelColor, LooknFeelImage and LooknFeelParameters with the row id as owner; the caption
 * is kept in the localization rows.
 */
@DatabaseTable(tableName = LooknFeelModel.TABLE_NAME)
public class LooknFeelModel extends BaseLocalizableModel<LooknFeelLocalization> {

    public static final String TABLE_NAME = "LooknFeel";
    public static final String TYPE_COLUMN = "type";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ENABLED_COLUMN = "enabled";
    public static final String PUBLIC_COLUMN = "isPublic";
    public static final String VERSION_COLUMN = "version";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * Module action type -> {LooknFeel row id of the module (a number as text), simple class name
     * of the activity that shows the module, under "<package>.activities."}. The row id owns the
     * module's button colours, icon and caption. Modules that are not opened through an activity
     * of their own (call, route) have no class name. Module 15 (tourist info) names
     * TouristInfoActivity, the host activity of the tourist list and map.
     */
    public static final Map<Integer, String[]> TABLE;

    /**
     * Action types whose badges show the unread notifications.
     */
    public static final int[] NOTIFICATION_MODULES = {7, 53};

    /**
     * Action types whose badges show the unread networking messages.
     */
    public static final int[] CONNECT_MODULES = {12};

    /**
     * Action types whose badges show the new meeting invitations.
     */
    public static final int[] INVITATION_MODULES = {1};

    /**
     * Action types whose badges show the new suggest-and-swipe matches.
     */
    public static final int[] SUGGEST_AND_SWIPE_MODULES = {55};

    static {
        Map<Integer, String[]> table = new HashMap<>();
        addModule(table, 1, "ProgramActivity");
        addModule(table, 2, "ExhibitorsActivity");
        addModule(table, 3, "FloorMapActivity");
        addModule(table, 4, "SpeakersActivity");
        addModule(table, 5, "NewsActivity");
        addModule(table, 6, "SponsorsListActivity");
        addModule(table, 7, "InfoActivity");
        addModule(table, 8, "TwitterFeedActivity");
        addModule(table, 9, "AuctionsListActivity");
        addModule(table, 12, "NetworkingActivity");
        addModule(table, 13, "NoveltyActivity");
        addModule(table, 14, "ParticipantsActivity");
        addModule(table, 15, "TouristInfoActivity");
        addModule(table, 18, "GalleryListActivity");
        addModule(table, 19, "ContentPageActivity");
        addModule(table, 20, "ContentPageActivity");
        addModule(table, 21, "ContentPageActivity");
        addModule(table, 22, "WebViewActivity");
        addModule(table, 23, "WebViewActivity");
        addModule(table, 24, "WebViewActivity");
        addModule(table, 25, null);
        addModule(table, 27, "EventsActivity");
        addModule(table, 28, "ContentListActivity");
        addModule(table, 29, "FacilitiesActivity");
        addModule(table, 30, "HorecasActivity");
        addModule(table, 33, "ContentListActivity");
        addModule(table, 34, "ContentListActivity");
        addModule(table, 36, "FaqActivity");
        addModule(table, 37, "ContentListActivity");
        addModule(table, 38, "ContentListActivity");
        addModule(table, 39, "PollActivity");
        addModule(table, 47, "ManualsActivity");
        addModule(table, 48, "ErrorCodesActivity");
        addModule(table, 51, "MainActivity");
        addModule(table, 52, "MainActivity");
        addModule(table, 53, "InfoActivity");
        addModule(table, 54, null);
        addModule(table, 55, "SuggestAndSwipeActivity");
        addModule(table, 57, "VideoGalleryAlbumsActivity");
        TABLE = Collections.unmodifiableMap(table);
    }

    /**
     * A module's LooknFeel row id is its action type. Action types stay below 101, so module rows
     * never collide with the fixed decor rows.
     */
    private static void addModule(Map<Integer, String[]> table, int actionType, String activityName) {
        table.put(actionType, new String[]{String.valueOf(actionType), activityName});
    }

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ENABLED_COLUMN)
    private boolean enabled;

    @DatabaseField(columnName = PUBLIC_COLUMN)
    private boolean isPublic;

    /**
     * Lowest app version that shows the module, as text such as "2.0".
     */
    @DatabaseField(columnName = VERSION_COLUMN)
    private String version;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<LooknFeelLocalization> localizationFields;

    public void setType(int type) {
        this.type = type;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ForeignCollection<LooknFeelLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * The caption in Global.currentLanguage; "" when there is none.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
