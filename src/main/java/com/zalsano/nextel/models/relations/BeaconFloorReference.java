/*
 * Join row between a beacon and a floor. It also carries the beacon's x, y and z position on that
 * floor. The int setters link rows by id alone, creating id-only placeholder objects so ORMLite
 * can write the foreign keys.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.FloorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Beacon to floor entity reference. Represents {@code BeaconFloorReference}
 * table
 */
@DatabaseTable(tableName = BeaconFloorReference.TABLE_NAME)
public class BeaconFloorReference extends ManyToManyRelation {
    public static final String TABLE_NAME = "BeaconFloorReference";
    public static final String BEACON_COLUMN = "beacon_id";
    public static final String FLOOR_COLUMN = "floor_id";
    public static final String X_COLUMN = "x";
    public static final String Y_COLUMN = "y";
    public static final String Z_COLUMN = "z";

    /**
     * Persisted as the beacon's _id in "beacon_id".
     */
    @DatabaseField(columnName = BEACON_COLUMN, foreign = true, foreignColumnName = "_id")
    private BeaconModel beacon;

    /**
     * Persisted as the floor's _id in "floor_id".
     */
    @DatabaseField(columnName = FLOOR_COLUMN, foreign = true, foreignColumnName = "_id")
    private FloorModel ownerFloor;

    /**
     * Integer coordinates stored in columns "x", "y" and "z". An unset value is 0.
     */
    @DatabaseField(columnName = X_COLUMN)
    private int relativeX;

    @DatabaseField(columnName = Y_COLUMN)
    private int relativeY;

    @DatabaseField(columnName = Z_COLUMN)
    private int relativeZ;

    public BeaconModel getBeacon() {
        return beacon;
    }

    public int getBeaconId() {
        // Returns 0 when no beacon is set, so callers can't tell a missing beacon from one with id
        // 0.
        return beacon != null ? beacon.getId() : 0;
    }

    /**
     * Reuses an existing beacon object and overwrites its id, so any other holder of that object
     * sees the change.
     */
    public void setBeacon(int beaconId) {
        if (beacon == null) {
            beacon = new BeaconModel();
        }
        beacon.setId(beaconId);
    }

    public FloorModel getOwnerFloor() {
        return ownerFloor;
    }

    /**
     * Creates an id-only floor when none is set. Otherwise it sets the new id on the existing
     * object.
     */
    public void setOwnerFloor(int ownerFloorId) {
        if (ownerFloor == null) {
            ownerFloor = new FloorModel();
        }
        ownerFloor.setId(ownerFloorId);
    }

    public int getRelativeX() {
        return relativeX;
    }

    public void setRelativeX(int relativeX) {
        this.relativeX = relativeX;
    }

    public int getRelativeY() {
        return relativeY;
    }

    public void setRelativeY(int relativeY) {
        this.relativeY = relativeY;
    }

    public int getRelativeZ() {
        return relativeZ;
    }

    public void setRelativeZ(int relativeZ) {
        this.relativeZ = relativeZ;
    }
}
