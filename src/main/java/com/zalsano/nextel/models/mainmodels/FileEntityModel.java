/*
 * Maps a file entry to a row of the FileEntities table with a link, a category and a flag stored
 * in the isNeedUpdate column. Its title comes from the localization selected by the base class,
 * and it is visible only when that title is non-empty. Tags, user groups and devices are attached
 * through relation rows that ORMLite gathers into foreign collections; the device relation is the
 * same FileEntityDevice table that DeviceModel reaches through foreignFileEntities.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.FileEntityLocalization;
import com.zalsano.nextel.models.relations.FileEntityDevice;
import com.zalsano.nextel.models.relations.FileEntityTags;
import com.zalsano.nextel.models.relations.FileEntityUserGroup;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FileEntityModel.TABLE_NAME)
public class FileEntityModel extends BaseLocalizableModel<FileEntityLocalization> {
	
	public static final String TABLE_NAME = "FileEntities";
	public static final String CATEGORY_COLUMN = "categoryId";
	public static final String LINK_COLUMN = "link";
	public static final String IS_NEED_UPDATE = "isNeedUpdate";
	
	/**
	 * Only the category's _id is written; setCategory(int) builds a placeholder holding just that
	 * id, or overwrites the id of the one already attached.
	 */
	@DatabaseField(foreign = true, columnName = CATEGORY_COLUMN, foreignColumnName = "_id")
	private CategoryModel category;
	
	@DatabaseField(columnName = LINK_COLUMN)
	private String link;
	
	@DatabaseField(columnName = IS_NEED_UPDATE)
	private boolean isNeedUpdate;
	
	@ForeignCollectionField
	private ForeignCollection<FileEntityLocalization> localizationsFields;
	
	@ForeignCollectionField
	private ForeignCollection<FileEntityTags> foreignTags;
	
	@ForeignCollectionField
	private ForeignCollection<FileEntityUserGroup> foreignUserGroups;
	
	/**
	 * Filled from FileEntityDevice rows whose foreign field points back to this file entity.
	 */
	@ForeignCollectionField
	private ForeignCollection<FileEntityDevice> foreignDevices;

	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}

	public CategoryModel getCategory() {
		return category;
	}
	
	public void setCategory(int categoryId) {
		if(category == null) {
			category = new CategoryModel();
		}
		category.setId(categoryId);
	}

	@Override
	public ForeignCollection<FileEntityLocalization> getLocalizationFields() {
		return localizationsFields;
	}
	
	public ForeignCollection<FileEntityTags> getForeignTags() {
		return foreignTags;
	}

	public ForeignCollection<FileEntityUserGroup> getForeignUserGroups() {
		return foreignUserGroups;
	}

	public ForeignCollection<FileEntityDevice> getForeignDevices() {
		return foreignDevices;
	}

	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	/**
	 * Returns "" rather than null when no localization is selected.
	 */
	@Override
	public String getTitle() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}
	
	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}

	public void setIsNeedUpdate(boolean isNeedUpdate) {
		this.isNeedUpdate = isNeedUpdate;
	}

}
