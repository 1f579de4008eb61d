package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Hash of a push notification that was already shown, so the same push is not shown twice. Rows
 * get a generated id, one row per hash.
 */
@DatabaseTable(tableName = TempPushNotificationModel.TABLE_NAME)
public class TempPushNotificationModel {

    public static final String TABLE_NAME = "TempPushNotification";
    public static final String SHA1_COLUMN = "push_sha1";

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
