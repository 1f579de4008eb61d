/*
 * Maps a row of BeaconRelatedActions: one action tied to a beacon through the owner foreign key.
 * The type says what kind of action it is and the condition says when it applies relative to the
 * stored proximity area. A repeatable flag and an interval in seconds control repeats. The row
 * also carries title, message and link texts, and a flag for saving to the database. The class
 * only stores these values; it holds no logic beyond the seconds-to-milliseconds conversion.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.callavio.ibeacon.monitor.models.ProximityArea;

@DatabaseTable(tableName = BeaconRelatedActionModel.TABLE_NAME)
public class BeaconRelatedActionModel extends ManyToManyRelation {

    /**
     * ORMLite stores enum fields by constant name by default, so renaming or removing a constant
     * leaves existing rows with a name that no longer matches.
     */
    public enum BeaconActionType {
        ACTION_NOTIFICATION,
        ACTION_LOAD_URL,
        ACTION_PLAY_AUDIO,
        ACTION_PLAY_VIDEO
    }

    /**
     * This enum is also stored by name, so the same renaming rule applies.
     */
    public enum BeaconActionCondition {
        ENTERING_AREA,
        LEAVING_AREA,
        STAYING_IN_AREA
    }

    public static final String TABLE_NAME = "BeaconRelatedActions";
    public static final String ACTION_TYPE_COLUMN = "type";
    public static final String ACTION_CONDITION_COLUMN = "condition";
    public static final String ACTION_REPEATABLE = "repeatable";
    public static final String ACTION_PERIOD_COLUMN = "repeat_interval"; // in seconds
    public static final String PROXIMITY_DEFINITION_COLUMN = "proximity_definition";
    public static final String ACTION_SAVE_TO_DB = "save_to_db";
    public static final String OWNER_COLUMN = "owner";
    public static final String ACTION_TITLE_COLUMN = "title";
    public static final String ACTION_MESSAGE_COLUMN = "message";
    public static final String ACTION_LINK_COLUMN = "link";

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private BeaconActionType actionType;

    @DatabaseField(columnName = ACTION_CONDITION_COLUMN)
    private BeaconActionCondition actionCondition;

    @DatabaseField(columnName = ACTION_REPEATABLE)
    private boolean repeatable;

    /**
     * This interval is stored independently of repeatable; nothing here ties the two together.
     */
    @DatabaseField(columnName = ACTION_PERIOD_COLUMN)
    private int repeatInterval;

    @DatabaseField(columnName = PROXIMITY_DEFINITION_COLUMN,
            unknownEnumName = "NOT_IN_RANGE")
    private ProximityArea proximityDefinition;

    /**
     * Only the beacon id is stored here. setOwnerId fills in an id-only placeholder, reusing the
     * existing BeaconModel object when one is referenced.
     */
    @DatabaseField(columnName = OWNER_COLUMN,
            foreign = true,
            foreignColumnName = "_id")
    private BeaconModel ownerBeacon;

    @DatabaseField(columnName = ACTION_TITLE_COLUMN)
    private String actionTitle;

    @DatabaseField(columnName = ACTION_MESSAGE_COLUMN)
    private String actionMessage;

    @DatabaseField(columnName = ACTION_LINK_COLUMN)
    private String link;

    /**
     * isNeedSaveNotificationToDb and setNeedSaveNotificationToDb read and write this flag.
     */
    @DatabaseField(columnName = ACTION_SAVE_TO_DB)
    private boolean needSaveToDb;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public BeaconRelatedActionModel() {
        //do nothing
    }

    public void setOwnerId(int beaconId) {
        if (ownerBeacon == null)
            ownerBeacon = new BeaconModel();
        ownerBeacon.setId(beaconId);
    }

    public BeaconActionType getActionType() {
        return actionType;
    }

    public void setActionType(BeaconActionType actionType) {
        this.actionType = actionType;
    }

    public BeaconActionCondition getActionCondition() {
        return actionCondition;
    }

    public void setActionCondition(BeaconActionCondition actionCondition) {
        this.actionCondition = actionCondition;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public int getRepeatIntervalMilliseconds() {
        // Converts the stored seconds to milliseconds; for example, 90 becomes 90000. The product
        // is int arithmetic, which is exact up to 2147483 seconds and wraps beyond that.
        return repeatInterval * 1000;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public ProximityArea getProximityDefinition() {
        return proximityDefinition;
    }

    public void setProximityDefinition(ProximityArea proximityDefinition) {
        this.proximityDefinition = proximityDefinition;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isNeedSaveNotificationToDb() {
        return needSaveToDb;
    }

    public void setNeedSaveNotificationToDb(boolean needSaveToDb) {
        this.needSaveToDb = needSaveToDb;
    }
}
