/*
 * Maps one ORMLite join row that links a file entity to a tag and carries a sort position. Both
 * links are foreign references to the "_id" column of the other table. The int setters build a
 * placeholder model that holds only the id. compareTo sorts rows by that position, then by tag.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FileEntityTags.TABLE_NAME)
public class FileEntityTags extends ManyToManyRelation implements Comparable<FileEntityTags> {
	public static final String ORDER_COLUMN = "ord";

	/**
	 * the name for the file entity id column in the database.
	 */
	public static final String FILE_ENTITY_COLUMN = "fileEntity";

	/**
	 * the name for the tag id column in the database.
	 * 
	 */
	public static final String TAG_COLUMN = "tag";

	/**
	 * the name of the table in the database
	 * 
	 */
	public static final String TABLE_NAME = "FileEntityTags";

	/**
	 * The file entity reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = FILE_ENTITY_COLUMN)
	private FileEntityModel fileEntity;

	/**
	 * The tag reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = TAG_COLUMN)
	private TagModel tag;

	/**
	 * The sort position
	 * 
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;


	/**
	 * Returns whatever the foreign field holds: either a model passed to the setter or an id-only
	 * placeholder.
	 */
	public FileEntityModel getFileEntity() {
		return fileEntity;
	}

	public void setFileEntity(FileEntityModel fileEntity) {
		this.fileEntity = fileEntity;
	}

	public TagModel getTag() {
		return tag;
	}

	public void setTag(TagModel tag) {
		this.tag = tag;
	}

	/**
	 * An already attached model is reused, so this changes the id on that same object rather than
	 * replacing it.
	 */
	public void setFileEntity(int id) {
		if (fileEntity == null) fileEntity = new FileEntityModel();
		fileEntity.setId(id);
	}

	public void setTag(int id) {
		if (tag == null) tag = new TagModel();
		tag.setId(id);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int compareTo(FileEntityTags another) {
		int result = 0;
		// Subtracting orders gives the primary key, for example order 3 against 5 gives -2.
		result = this.order - another.order;
		// On equal order a missing tag sorts first, for example null against present gives 0 - 1 =
		// -1, and two nulls give 0. Titles are then compared ignoring case, and a null title
		// leaves the result at 0.
		if (result == 0 && (getTag() == null || another.getTag() == null))
			result = (getTag() != null ? 1 : 0) - (another.getTag() != null ? 1 : 0);
		else if (result == 0 && getTag().getTitle() != null && another.getTag().getTitle() != null)
			result = getTag().getTitle().compareToIgnoreCase(another.getTag().getTitle());
		return result;
	}
}
