package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The speaker-tag relation table in the database.
 * 
 */

@DatabaseTable(tableName = SpeakersTags.TABLE_NAME)
public class SpeakersTags extends ManyToManyRelation implements Comparable<SpeakersTags> {

	/**
	 * the name for the speaker id column in the database.
	 */
	public static final String SPEAKER_COLUMN = "speaker";

	/**
	 * the name for the tag id column in the database.
	 */
	public static final String TAG_COLUMN = "tag";
	public static final String ORDER_COLUMN = "order";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "SpeakersTags";

	/**
	 * The speaker reference.
	 */

	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = SPEAKER_COLUMN)
	private SpeakerModel speaker;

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

	public SpeakerModel getSpeaker() {
		return speaker;
	}

	/**
	 * Always builds a new speaker object holding only the id. Earlier references are dropped, not
	 * changed.
	 */
	public void setSpeaker(int speaker) {
		this.speaker = new SpeakerModel();
		this.speaker.setId(speaker);
	}

	public TagModel getTag() {
		return tag;
	}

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
	public int compareTo(SpeakersTags another) {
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
