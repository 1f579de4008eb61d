package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The program-tag relation table in the database.
 */

@DatabaseTable(tableName = ProgramsTags.TABLE_NAME)
public class ProgramsTags extends ManyToManyRelation implements Comparable<ProgramsTags> {

	/**
	 * the name for the program id column in the database.
	 */
	public static final String PROGRAM_COLUMN = "program";
	public static final String ORDER_COLUMN = "order";

	/**
	 * the name for the tag id column in the database.
	 */
	public static final String TAG_COLUMN = "tag";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "ProgramsTags";

	/**
	 * The program reference.
	 * 
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = PROGRAM_COLUMN)
	private ProgramModel program;

	/**
	 * The tag reference.
	 * 
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = TAG_COLUMN)
	private TagModel tag;

	/**
	 * The sort position
	 * 
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int SN;

	public ProgramModel getProgram() {
		return program;
	}

	public void setProgram(int programId) {
		this.program = new ProgramModel();
		this.program.setId(programId);
	}

	public TagModel getTag() {
		return tag;
	}

	/**
	 * Replaces the tag with a new object holding only the id, which is enough to write the foreign
	 * column. The title stays unset until the tag is loaded, and compareTo depends on it.
	 */
	public void setTag(int tagId) {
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
	public int compareTo(ProgramsTags another) {
		int result = Integer.valueOf(getSN()).compareTo(Integer.valueOf(another.getSN()));
		if (result == 0) {
			if (getTag() == null || another.getTag() == null
					|| getTag().getTitle() == null || another.getTag().getTitle() == null) {
				return 0;
			}
			result = getTag()
					.getTitle()
					.compareToIgnoreCase(
							another.getTag().getTitle());
		}
		return result;
	}
}
