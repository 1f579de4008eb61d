package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A submodule that news and content list items belong to. Its action type names the module; 51
 * marks the items of the side menu.
 */
@DatabaseTable(tableName = SubmoduleModel.TABLE_NAME)
public class SubmoduleModel extends BaseDBModel {

    public static final String TABLE_NAME = "Submodule";
    public static final String ACTION_TYPE_COLUMN = "actionType";

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
