package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A message from another feed (such as twitter) shown on the networking message board.
 */
@DatabaseTable(tableName = MMOtherModel.TABLE_NAME)
public class MMOtherModel extends MMBasemodel {

    public static final String TABLE_NAME = "messages_other";
}
