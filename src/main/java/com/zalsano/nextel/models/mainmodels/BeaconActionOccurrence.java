/*
 * Stores a time for one action type on one beacon, at most one row per beacon and action type
 * thanks to the unique combination of those two columns. The primary key is built from the same
 * two values. So a second occurrence for the same pair has the same key, and equals and hashCode
 * compare by that key too.
 */
package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BeaconActionOccurrence.TABLE_NAME)
public class BeaconActionOccurrence {

    public static final String TABLE_NAME = "BeaconActionOccurrence";
    public static final String ID_COLUMN = "_id";
    public static final String OWNER_ID_COLUMN = "beaconId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String TIME_OCCUR_COLUMN = "time";

    /**
     * With useGetSet, ORMLite saves the value returned by getId and loads through setId. This
     * field therefore only holds what was loaded and is never what gets written.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true, useGetSet = true)
    private String id;

    @DatabaseField(columnName = OWNER_ID_COLUMN, uniqueCombo = true)
    private int beaconId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN, uniqueCombo = true)
    private BeaconRelatedActionModel.BeaconActionType actionType;

    @DatabaseField(columnName = TIME_OCCUR_COLUMN)
    private long timeOccur;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public BeaconActionOccurrence() {

    }

    public BeaconActionOccurrence(int beaconId, BeaconRelatedActionModel.BeaconActionType actionType) {
        this.beaconId = beaconId;
        this.actionType = actionType;
    }

    // the id is always derived from the beacon id and the action type
    public String getId() {
        // Example: beacon 7 with ACTION_PLAY_AUDIO gives "7:ACTION_PLAY_AUDIO". actionType must be
        // set before getId, equals or hashCode runs, because it is dereferenced here.
        return beaconId + ":" + actionType.toString();
    }

    public void setId(String _id) {
        id = _id;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public BeaconRelatedActionModel.BeaconActionType getActionType() {
        return actionType;
    }

    public void setActionType(BeaconRelatedActionModel.BeaconActionType actionType) {
        this.actionType = actionType;
    }

    public long getTimeOccur() {
        return timeOccur;
    }

    public void setTimeOccur(long timeOccur) {
        this.timeOccur = timeOccur;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses getClass rather than instanceof, so an instance of a subclass is never equal
        // to a plain instance.
        if (o == null || getClass() != o.getClass()) return false;
        BeaconActionOccurrence actionOccurrenceObj = (BeaconActionOccurrence) o;
        return getId().equals(actionOccurrenceObj.getId());
    }

    @Override
    public int hashCode() {
        // Changing beaconId or actionType changes this hash, so don't modify an object while it
        // sits in a hash-based set or map.
        return getId().hashCode();
    }
}
