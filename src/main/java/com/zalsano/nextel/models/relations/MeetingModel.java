/*
 * Maps one row of the Meetings table through ORMLite. The class has setters only, so values are
 * written through it but never read back through it.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A meeting that an invitation refers to: title, time span and the id of the meeting location.
 */
@DatabaseTable(tableName = MeetingModel.TABLE_NAME)
public class MeetingModel extends BaseDBModel {

    public static final String TABLE_NAME = "Meetings";
    public static final String TITLE_COLUMN = "title";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String LOCATION_COLUMN = "locationId";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Start and end times are stored as given; nothing here checks that the end comes after the
     * start.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    /**
     * A plain int id, not a foreign reference, so ORMLite neither loads the location nor checks
     * that it exists.
     */
    @DatabaseField(columnName = LOCATION_COLUMN)
    private int locationID;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }
}
