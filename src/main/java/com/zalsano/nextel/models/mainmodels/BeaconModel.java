/*
 * Maps a row of the Beacons table: the MAC address, the UUID, and the beacon's major and minor
 * numbers. Major and minor are stored both as ints and as hex strings. Three ORMLite foreign
 * collections hang off each beacon: its floor placements, the actions tied to it and its links to
 * exhibitors. getBeaconFloorReference reads only the first placement, through an iterator that it
 * closes.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = BeaconModel.TABLE_NAME)
public class BeaconModel extends BaseDBModel {

    public static final String TABLE_NAME = "Beacons";

    public static final String MAC_COLUMN = "mac";
    public static final String UUID_COLUMN = "uuid";
    public static final String MAJOR_COLUMN = "major";
    public static final String MAJOR_HEX_COLUMN = "major_hex";
    public static final String MINOR_COLUMN = "minor";
    public static final String MINOR_HEX_COLUMN = "minor_hex";

    public static final String FLOOR_REFERENCE_COLUMN = "floor_reference";

    @DatabaseField(columnName = MAC_COLUMN)
    private String macAddress;

    @DatabaseField(columnName = UUID_COLUMN)
    private String uuid;

    @DatabaseField(columnName = MAJOR_COLUMN)
    private int major;

    /**
     * The hex strings and the int values are separate columns, and no code here keeps them in
     * step, so callers must set both.
     */
    @DatabaseField(columnName = MAJOR_HEX_COLUMN)
    private String majorHex;

    @DatabaseField(columnName = MINOR_COLUMN)
    private int minor;

    @DatabaseField(columnName = MINOR_HEX_COLUMN)
    private String minorHex;

    /**
     * The type is fully qualified because this package has its own class named
     * BeaconFloorReference. This collection holds the type from the relations package instead.
     */
    @ForeignCollectionField
    private ForeignCollection<com.zalsano.nextel.models.relations.BeaconFloorReference> beaconFloorReference;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<BeaconRelatedActionModel> beaconActions;

    @ForeignCollectionField
    private ForeignCollection<BeaconsExhibitors> tiedExhibitors;

    public BeaconModel() {
        //empty
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public String getMajorHex() {
        return majorHex;
    }

    public void setMajorHex(String majorHex) {
        this.majorHex = majorHex;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getMinorHex() {
        return minorHex;
    }

    public void setMinorHex(String minorHex) {
        this.minorHex = minorHex;
    }

    // returns the first floor reference of this beacon, or null if there is none
    public com.zalsano.nextel.models.relations.BeaconFloorReference getBeaconFloorReference() {
        com.zalsano.nextel.models.relations.BeaconFloorReference item = null;
        // If the collection is null or empty, the method skips the iterator and returns null.
        if (beaconFloorReference != null && beaconFloorReference.size() != 0) {
            CloseableIterator<com.zalsano.nextel.models.relations.BeaconFloorReference> rEnum = null;
            try {
                rEnum = beaconFloorReference.closeableIterator();
                // This takes only the first row the query returns. No ordering is set here, so
                // which placement that is depends on the database.
                item = rEnum.next();
            } finally {
                // Closing in finally releases the database cursor behind the iterator even if
                // next() throws. A failure to close is only printed, not rethrown.
                try {
                    rEnum.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public ForeignCollection<BeaconRelatedActionModel> getBeaconActions() {
        return beaconActions;
    }

    public ForeignCollection<BeaconsExhibitors> getTiedExhibitors() {
        return tiedExhibitors;
    }

    @Override
    public String toString() {
        // Example: id 3, major 100 and minor 7 give "{3, 100, 7}".
        return "{" +
                getId() + ", " +
                getMajor() + ", " +
                getMinor() + "}";
    }
}
