package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a file entity to a user group. Unlike the tag links, it carries no sort position.
 */
@DatabaseTable(tableName = FileEntityUserGroup.TABLE_NAME)
public class FileEntityUserGroup extends ManyToManyRelation {

	/**
	 * The table name for the file entity / user group table in the database.
	 */
	public final static String TABLE_NAME = "FileEntityUserGroup";

	/**
	 * the name for the user group id column in the database.
	 */
	public static final String USER_GROUP_COLUMN = "userGroup";

	/**
	 * the name for the file entity id column in the database.
	 * 
	 */
	public static final String FILE_ENTITY_COLUMN = "fileEntity";



	/**
	 * The user group reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = USER_GROUP_COLUMN)
	private UserGroupModel userGroup;

	/**
	 * The file entity reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = FILE_ENTITY_COLUMN)
	private FileEntityModel fileEntity;


	public UserGroupModel getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroupModel userGroup) {
		this.userGroup = userGroup;
	}

	public FileEntityModel getFileEntity() {
		return fileEntity;
	}

	public void setFileEntity(FileEntityModel fileEntity) {
		this.fileEntity = fileEntity;
	}

	/**
	 * Reuses any existing user group object and only changes its id, so holders of that object see
	 * the new id. The new object carries only the id.
	 */
	public void setUserGroup(int id) {
		if (userGroup == null)
			userGroup = new UserGroupModel();
		userGroup.setId(id);
	}

	/**
	 * Same rule as setUserGroup(int): any existing file entity object is reused.
	 */
	public void setFileEntity(int id) {
		if (fileEntity == null)
			fileEntity = new FileEntityModel();
		fileEntity.setId(id);
	}
}
