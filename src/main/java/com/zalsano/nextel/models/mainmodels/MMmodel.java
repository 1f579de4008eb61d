package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A message of the networking message board. Its tags are linked through MMmodelTags.
 */
@DatabaseTable(tableName = MMmodel.TABLE_NAME)
public class MMmodel extends MMBasemodel {

    public static final String TABLE_NAME = "messages_mb";
}
