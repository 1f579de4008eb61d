/*
 * Persists a user group as an ORMLite row with an order column and per-language localizations. The
 * title comes from the localization for the current language and falls back to an empty string. It
 * drives visibility, sorting and toString.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.UserGroupLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * User group entity. This model represents {@code TABLE_NAME} table.
 */
@DatabaseTable(tableName = UserGroupModel.TABLE_NAME)
public class UserGroupModel extends BaseLocalizableModel<UserGroupLocalization>
		implements Comparable<UserGroupModel> {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "UserGroups";

	/**
	 * Order column
	 */
	public static final String ORDER_COLUMN = "ord";

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	@ForeignCollectionField
	private ForeignCollection<UserGroupLocalization> localizationsFields;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public ForeignCollection<UserGroupLocalization> getLocalizationFields() {
		return localizationsFields;
	}

	@Override
	public boolean isVisible() {
		// A group with no title in the current language is treated as hidden.
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public int compareTo(UserGroupModel another) {
		// Sorts ascending by order, e.g. order 2 before order 5. Groups with equal order are
		// sorted by title, case-sensitively.
		int result = this.order - another.order;
		if (result == 0) {
			result = getTitle().compareTo(another.getTitle());
		}

		return result;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	@Override
	public String getTitle() {
		// Refreshes currentLocalization for the current language before reading it. Returns ""
		// rather than null when no localization is found.
		checkCurrentLocalization();
		return currentLocalization == null ? "": currentLocalization.getTitle();
	}
}
