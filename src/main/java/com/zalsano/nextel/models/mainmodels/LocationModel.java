package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.LocationLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A location (booth, room) on a floor. Fictive locations are not shown on the map; locations
 * flagged usedForMeetings can be chosen for meetings. The indoors coordinates are -1 when unknown.
 * On an overview floor the code holds the id of the floor the location leads to.
 */
@DatabaseTable(tableName = LocationModel.TABLE_NAME)
public class LocationModel extends BaseLocalizableModel<LocationLocalization> {

    public static final String TABLE_NAME = "Locations";
    public static final String FLOOR_COLUMN = "floor";
    public static final String CODE_COLUMN = "code";
    public static final String ORDER_COLUMN = "sequence";
    public static final String FICTIVE_COLUMN = "fictive";
    public static final String USED_FOR_MEETINGS_COLUMN = "usedForMeetings";
    public static final String INDOORS_X_COLUMN = "indoors_x";
    public static final String INDOORS_Y_COLUMN = "indoors_y";

    /**
     * Loaded together with the location, so its overview flag and title can be read.
     */
    @DatabaseField(columnName = FLOOR_COLUMN, foreign = true, foreignColumnName = "_id", foreignAutoRefresh = true)
    private FloorModel floor;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = FICTIVE_COLUMN)
    private boolean fictive;

    @DatabaseField(columnName = USED_FOR_MEETINGS_COLUMN)
    private boolean usedForMeetings;

    @DatabaseField(columnName = INDOORS_X_COLUMN)
    private int indoorsX;

    @DatabaseField(columnName = INDOORS_Y_COLUMN)
    private int indoorsY;

    @ForeignCollectionField
    private ForeignCollection<LocationLocalization> localizationFields;

    /**
     * A title given from outside (for example read by a query), shown instead of the localized
     * one. Not stored.
     */
    private String utilityTitle;

    public FloorModel getFloor() {
        refreshIfShell();
        return floor;
    }

    public void setFloor(int floorId) {
        if (floor == null) {
            floor = new FloorModel();
        }
        floor.setId(floorId);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFictive() {
        return fictive;
    }

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public void setUsedForMeetings(boolean usedForMeetings) {
        this.usedForMeetings = usedForMeetings;
    }

    public void setIndoorsX(int indoorsX) {
        this.indoorsX = indoorsX;
    }

    public void setIndoorsY(int indoorsY) {
        this.indoorsY = indoorsY;
    }

    public void setUtilityTitle(String utilityTitle) {
        this.utilityTitle = utilityTitle;
    }

    @Override
    public ForeignCollection<LocationLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * The title set with setUtilityTitle, else the title in Global.currentLanguage, else "".
     */
    @Override
    public String getTitle() {
        if (utilityTitle != null) {
            return utilityTitle;
        }
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
