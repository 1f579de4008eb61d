/*
 * Maps one row of the UserGroupLocalization table with ORMLite: the title of one UserGroupModel in
 * one language. It links to the group through a foreign key in the inherited OWNER_COLUMN that
 * matches the group's _id.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a user group in one language.
 */
@DatabaseTable(tableName = UserGroupLocalization.TABLE_NAME)
public class UserGroupLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "UserGroupLocalization";
    public static final String TITLE_COLUMN = "localizedUserGroupTitle";

    /**
     * Read rows carry only the owner's id here; auto-refresh is off, so ORMLite leaves the group's
     * other fields unset.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private UserGroupModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new UserGroupModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
