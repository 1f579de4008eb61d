package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Company to tag reference. Represents {@code ExhibitorTags} table
 */
@DatabaseTable(tableName = ExhibitorTags.TABLE_NAME)
public class ExhibitorTags extends ManyToManyRelation implements
		Comparable<ExhibitorTags> {

	public static final String TABLE_NAME = "ExhibitorTags";
	public static final String COMPANY_COLUMN = "exhibitor";
	public static final String TAG_COLUMN = "tag";
	public static final String ORDER_COLUMN = "order";

	@DatabaseField(columnName = COMPANY_COLUMN, foreign = true, foreignColumnName = "_id")
	private ExhibitorModel company;

	@DatabaseField(columnName = TAG_COLUMN, foreign = true, foreignColumnName = "_id")
	private TagModel tag;

	/**
	 * SN holds the value of the "order" column.
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int SN;

	public ExhibitorModel getCompany() {
		return company;
	}

	/**
	 * Always replaces the company with a new id-only object, so any previously held instance is
	 * left untouched.
	 */
	public void setCompany(int company) {
		this.company = new ExhibitorModel();
		this.company.setId(company);
	}

	public TagModel getTag() {
		return tag;
	}

	/**
	 * Same for the tag: a new id-only object every time.
	 */
	public void setTagId(int tagId) {
		tag = new TagModel();
		tag.setId(tagId);
	}

	public int getSN() {
		return SN;
	}

	public void setSN(int sN) {
		SN = sN;
	}

	@Override
	public int compareTo(ExhibitorTags arg) {
		// Ascending by SN. Ties are broken by tag title, ignoring case, only when both tags and
		// their titles are set; otherwise they compare equal.
		Integer tempSN = this.getSN();
		int result = tempSN.compareTo(arg.getSN());

		// Same order: fall back to the tag titles
		if (result == 0) {
			if (this.getTag() != null && arg.getTag() != null
					&& this.getTag().getTitle() != null && arg.getTag().getTitle() != null)
				result = this.getTag().getTitle()
						.compareToIgnoreCase(arg.getTag().getTitle());
		}

		return result;
	}
}
