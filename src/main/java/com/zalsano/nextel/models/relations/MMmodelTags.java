package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The model-tag relation table in the database.
 */

@DatabaseTable(tableName = MMmodelTags.TABLE_NAME)
public class MMmodelTags extends ManyToManyRelation implements Comparable<MMmodelTags> {

	/**
	 * The column name for the model id column in the database.
	 */
	public static final String MMMODEL_COLUMN = "MMmodelModel";

	/**
	 * the name for the tag id column in the database.
	 */
	public static final String TAG_COLUMN = "tag";
	public static final String ORDER_COLUMN = "order";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "MMmodelTags";

	/**
	 * The model reference.
	 */

	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = MMMODEL_COLUMN)
	private MMmodel mmModel;

	/**
	 * The tag reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = TAG_COLUMN)
	private TagModel tag;

	/**
	 * The sort position
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int SN;

	public MMmodel getMMmodel() {
		return mmModel;
	}

	/**
	 * Always creates a new model holding only the id, so an earlier reference is dropped rather
	 * than changed.
	 */
	public void setMMmodel(int mmModel) {
		this.mmModel = new MMmodel();
		this.mmModel.setId(mmModel);
	}

	public TagModel getTag() {
		return tag;
	}

	/**
	 * Like setMMmodel, this replaces the tag with a fresh object holding only the id.
	 */
	public void setTagId(int tagId) {
		this.tag = new TagModel();
		this.tag.setId(tagId);
	}

	public int getSN() {
		return SN;
	}

	public void setSN(int sN) {
		this.SN = sN;
	}

	@Override
	public int compareTo(MMmodelTags another) {
		int result = Integer.valueOf(getSN()).compareTo(Integer.valueOf(another.getSN()));
		if (result == 0) {
			if(getTag() == null || another.getTag() == null ||
					getTag().getTitle() == null || another.getTag().getTitle() == null) {
				return 0;
			}
			return getTag()
					.getTitle()
					.compareToIgnoreCase(
							another.getTag().getTitle());
		}
		return result;
	}
}
