/*
 * Maps one row of BeaconFloorReference, placing a beacon on a floor at integer x, y and z
 * coordinates relative to that floor. The beacon and the floor are ORMLite foreign fields that
 * store only ids. The int setters create id-only placeholders, reusing an existing object when one
 * is referenced. getBeaconId reads the id back and returns 0 when no beacon is set.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BeaconFloorReference.TABLE_NAME)
public class BeaconFloorReference extends ManyToManyRelation {

    public static final String TABLE_NAME = "BeaconFloorReference";

    public static final String BEACON_COLUMN = "beacon_id";
    public static final String FLOOR_COLUMN = "floor_id";
    public static final String X_COLUMN = "x";
    public static final String Y_COLUMN = "y";
    public static final String Z_COLUMN = "z";

    @DatabaseField(columnName = BEACON_COLUMN,
            foreign = true,
            foreignColumnName = "_id"
    )
    private BeaconModel beacon;

    @DatabaseField(columnName = FLOOR_COLUMN,
            foreign = true,
            foreignColumnName = "_id"
    )
    private FloorModel ownerFloor;

    /**
     * The coordinates are stored as whole numbers; their unit is not defined in this class.
     */
    @DatabaseField(columnName = X_COLUMN)
    private int relativeX;

    @DatabaseField(columnName = Y_COLUMN)
    private int relativeY;

    @DatabaseField(columnName = Z_COLUMN)
    private int relativeZ;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public BeaconFloorReference() {

    }

    public BeaconModel getBeacon() {
        return beacon;
    }

    public int getBeaconId() {
        // Returns 0 when setBeacon was never called and no beacon was loaded. Otherwise it returns
        // the id held by the foreign object.
        return beacon != null ? beacon.getId() : 0;
    }

    public void setBeacon(int beaconId) {
        if (beacon == null)
            beacon = new BeaconModel();
        beacon.setId(beaconId);
    }

    public FloorModel getOwnerFloor() {
        return ownerFloor;
    }

    public void setOwnerFloor(int ownerId) {
        if (ownerFloor == null)
            ownerFloor = new FloorModel();
        ownerFloor.setId(ownerId);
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
