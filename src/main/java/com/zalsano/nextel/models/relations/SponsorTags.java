/*
 * Maps one row of the SponsorTags join table, which links a sponsor to a tag at an integer
 * position stored in the "order" column. The setters take bare ids and attach placeholder models
 * that hold just that id, which is what the foreign columns store. Rows sort by position, then by
 * tag title ignoring case.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SponsorTags")
public class SponsorTags extends ManyToManyRelation implements Comparable<SponsorTags>{

	public static final String TABLE_NAME = "SponsorTags";
	public static final String SPONSOR_COLUMN = "sponsor";
	public static final String TAG_COLUMN = "tag";
	public static final String ORDER_COLUMN = "order";

	@DatabaseField(columnName = SPONSOR_COLUMN, foreign = true, foreignColumnName = "_id")
	private SponsorModel sponsor;
	@DatabaseField(columnName = TAG_COLUMN, foreign = true, foreignColumnName = "_id")
	private TagModel tag;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int SN;

	public SponsorModel getSponsor() {
		return sponsor;
	}

	/**
	 * Builds a new SponsorModel holding only the given id, rather than looking up a stored one.
	 */
	public void setSponsor(int sponsorId) {
		this.sponsor = new SponsorModel();
		this.sponsor.setId(sponsorId);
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

    public void setSN(int SN) {
      this.SN = SN;
    }

    @Override
    public int compareTo(SponsorTags another) {
        Integer SN = Integer.valueOf(getSN());
        Integer SNAnother = Integer.valueOf(another.getSN());
        int rtnVal = SN.compareTo(SNAnother);
        if (rtnVal == 0) {
            if (getTag() != null && another.getTag() != null
                    && getTag().getTitle() != null && another.getTag().getTitle() != null) {
                rtnVal = getTag().getTitle().compareToIgnoreCase(another.getTag().getTitle());
            } else {
                rtnVal =0;
            }
        }

        return rtnVal;
    }
}
