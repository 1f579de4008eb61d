/*
 * Maps a row of the Buildings table. A row holds a title, a latitude and longitude, a map URL, a
 * display sequence, and brief and full description texts. It also holds an indoors building id and
 * map link. The class is plain storage with getters and setters and no logic of its own.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BuildingModel.TABLE_NAME)
public class BuildingModel extends BaseDBModel {

    public static final String TABLE_NAME = "Buildings";
    public static final String TITLE_COLUMN = "title";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String MAP_URL_COLUMN = "mapUrl";
    /**
     * The column name avoids the bare word order, which SQL reserves and would need quoting.
     * Queries must use this constant rather than the field name.
     */
    public static final String ORDER_COLUMN = "order_column";
    public static final String FULL_DESCRIPTION_COLUMN = "fullDescription";
    public static final String BRIEF_DESCRIPTION_COLUMN = "briefDescription";
    public static final String INDOORS_BUILDING_ID_COLUMN = "indoors_building_id";
    public static final String INDOORS_BUILDING_MAP_COLUMN = "indoors_building_map";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * An unset indoors building id reads back as 0, the int default.
     */
    @DatabaseField(columnName = INDOORS_BUILDING_ID_COLUMN)
    private int indoorsBuildingId;

    @DatabaseField(columnName = INDOORS_BUILDING_MAP_COLUMN)
    private String indoorsBuildingMapLink;

    /**
     * Latitude and longitude are stored as whole numbers, so they carry no fractional part. This
     * class applies no scaling to them.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private long latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private long longitude;

    /**
     * mapUrl and indoorsBuildingMapLink are separate columns with separate setters, so setting one
     * leaves the other unchanged.
     */
    @DatabaseField(columnName = MAP_URL_COLUMN)
    private String mapUrl;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * The field names fullInfo and briefInfo differ from their column names, so queries and
     * ordering must go through the column constants.
     */
    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullInfo;

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefInfo;

    public long getLatitude() {
        return latitude;
    }

    public void setLatitude(long latitude) {
        this.latitude = latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    public void setLongitude(long longitude) {
        this.longitude = longitude;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getFullInfo() {
        return fullInfo;
    }

    public void setFullInfo(String fullInfo) {
        this.fullInfo = fullInfo;
    }

    public String getBriefInfo() {
        return briefInfo;
    }

    public void setBriefInfo(String briefInfo) {
        this.briefInfo = briefInfo;
    }

    public int getIndoorsBuildingId() {
        return indoorsBuildingId;
    }

    public void setIndoorsBuildingId(int indoorsBuildingId) {
        this.indoorsBuildingId = indoorsBuildingId;
    }

    public String getIndoorsBuildingMapLink() {
        return indoorsBuildingMapLink;
    }

    public void setIndoorsBuildingMapLink(String indoorsBuildingMapLink) {
        this.indoorsBuildingMapLink = indoorsBuildingMapLink;
    }
}
