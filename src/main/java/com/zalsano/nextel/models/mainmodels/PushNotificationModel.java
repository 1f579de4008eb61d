/*
 * ORMLite table for the entries of the notification list, filled through setters whatever the
 * source of the entry. Only the unread flag and the metadata can be read back through this class;
 * title, message, timestamp and hash have setters but no getters here, so reading them goes
 * through their column names.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A notification shown in the notifications list: from the server, from a push, or from a beacon
 * action. is_new marks it unread.
 */
@DatabaseTable(tableName = PushNotificationModel.TABLE_NAME)
public class PushNotificationModel extends BaseDBModel {

    public static final String TABLE_NAME = "PushNotification";
    public static final String TITLE_COLUMN = "title";
    public static final String MESSAGE_COLUMN = "message";
    public static final String TIMESTAMP_COLUMN = "push_timestamp";
    public static final String IS_NEW_COLUMN = "is_new";
    public static final String METADATA_COLUMN = "metadata";
    public static final String SHA1_COLUMN = "push_sha1";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    /**
     * Milliseconds since the epoch.
     */
    @DatabaseField(columnName = TIMESTAMP_COLUMN)
    private long timeStamp;

    /**
     * Defaults to false, so a row counts as unread only after setIsNew(true) has been called
     * before it is saved.
     */
    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    /**
     * JSON text sent with a push, or null.
     */
    @DatabaseField(columnName = METADATA_COLUMN)
    private String metadata;

    /**
     * Hash text kept per row; this class neither computes nor checks it.
     */
    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
