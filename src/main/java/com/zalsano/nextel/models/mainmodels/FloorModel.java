/*
 * Maps one row of the Floors table with ORMLite. A floor links to its building through an id-only
 * foreign key, and to two child tables through foreign collections: its localized titles and its
 * beacon references. The title is read from the current FloorLocalization, and compareTo uses it
 * only to break ties between equal orders. isOverview calls refreshIfShell before reading its
 * flag; none of the other getters do.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.FloorLocalization;
import com.zalsano.nextel.models.relations.BeaconFloorReference;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A floor of a building. map is the URL of the floor's HTML map page; the floor image is stored
 * under the floor id. An overview floor shows the other floors as locations. Floors sort by
 * order, then by title.
 */
@DatabaseTable(tableName = FloorModel.TABLE_NAME)
public class FloorModel extends BaseLocalizableModel<FloorLocalization> implements Comparable<FloorModel> {

    public static final String TABLE_NAME = "Floors";
    public static final String BUILDING_COLUMN = "building";
    /**
     * The field order is stored as order_column; ORDER is a reserved word in SQL.
     */
    public static final String ORDER_COLUMN = "order_column";
    public static final String CODE_COLUMN = "code";
    public static final String MAP_COLUMN = "map";
    public static final String OVERVIEW_COLUMN = "overview";
    public static final String MAP_SCALE_COLUMN = "map_scale";
    public static final String INDOORS_FLOOR_LEVEL_COLUMN = "indoors_floor_level";

    /**
     * No foreignAutoRefresh: a floor that has been read carries only the building's id.
     */
    @DatabaseField(columnName = BUILDING_COLUMN, foreign = true, foreignColumnName = "_id")
    private BuildingModel building;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = MAP_COLUMN)
    private String map;

    @DatabaseField(columnName = OVERVIEW_COLUMN)
    private boolean overview;

    @DatabaseField(columnName = MAP_SCALE_COLUMN)
    private float mapScale;

    /**
     * Integer.MIN_VALUE when the floor has no indoors level.
     */
    @DatabaseField(columnName = INDOORS_FLOOR_LEVEL_COLUMN)
    private int indoorsFloorLevel;

    @ForeignCollectionField
    private ForeignCollection<FloorLocalization> localizationFields;

    /**
     * ORMLite fills this with the BeaconFloorReference rows that point to this floor when the
     * floor is read through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<BeaconFloorReference> relatedBeacons;

    public BuildingModel getBuilding() {
        return building;
    }

    /**
     * Reuses the current building object with the new id, or creates an id-only BuildingModel.
     */
    public void setBuilding(int buildingId) {
        if (building == null) {
            building = new BuildingModel();
        }
        building.setId(buildingId);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public boolean isOverview() {
        // An id-only FloorModel, such as one made by LocationModel.setFloor, holds the default
        // false, so refreshIfShell is called first.
        refreshIfShell();
        return overview;
    }

    public void setOverview(boolean overview) {
        this.overview = overview;
    }

    public float getMapScale() {
        return mapScale;
    }

    public void setMapScale(float mapScale) {
        this.mapScale = mapScale;
    }

    public void setIndoorsFloorLevel(int indoorsFloorLevel) {
        this.indoorsFloorLevel = indoorsFloorLevel;
    }

    /**
     * The beacons placed on this floor.
     */
    public ForeignCollection<BeaconFloorReference> getRelatedBeacons() {
        return relatedBeacons;
    }

    @Override
    public ForeignCollection<FloorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public int compareTo(FloorModel another) {
        int lOrder = getOrder();
        int rOrder = another.getOrder();
        // Uses < and == instead of subtracting, so extreme orders such as Integer.MIN_VALUE
        // against 1 cannot overflow. Example: orders 2 and 5 give -1, and 5 and 2 give 1.
        int result = lOrder < rOrder ? -1 : (lOrder == rOrder ? 0 : 1);
        // Equal orders fall back to the case-insensitive title.
        if (result == 0) {
            // getTitle returns "" when there is no localization, and "" sorts before any non-empty
            // title. Titles "b" and "A" give a positive result, so "A" comes first.
            result = getTitle().compareToIgnoreCase(another.getTitle());
        }
        return result;
    }
}
