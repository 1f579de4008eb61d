package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A suggest-and-swipe match: thisUserId and otherUserId liked each other. is_new marks a match
 * the user has not seen yet. The two user ids form the composite id.
 */
@DatabaseTable(tableName = MMUserMatchesModel.TABLE_NAME)
public class MMUserMatchesModel extends BaseDoubleCompIdDBModel {

    public static final String TABLE_NAME = "MMUserMatches";
    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String IS_NEW_COLUMN = "is_new";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = OTHER_USER_COLUMN)
    private int otherUserId;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    /**
     * No-arg constructor that ORMLite uses to build rows.
     */
    public MMUserMatchesModel() {
    }

    public MMUserMatchesModel(int thisUserId, int otherUserId, boolean isNew) {
        this.thisUserId = thisUserId;
        this.otherUserId = otherUserId;
        this.isNew = isNew;
    }

    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    @Override
    protected int getIdPart2() {
        return otherUserId;
    }

    public boolean isNew() {
        return isNew;
    }
}
