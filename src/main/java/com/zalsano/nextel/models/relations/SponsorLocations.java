package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The sponsor-location relation table in the database.
 * 
 */

@DatabaseTable(tableName = SponsorLocations.TABLE_NAME)
public class SponsorLocations extends ManyToManyRelation {

	/**
	 * the name for the location id column in the database.
	 */
	public static final String LOCATION_COLUMN = "location";

	/**
	 * the name for the sponsor id column in the database.
	 */
	public static final String SPONSOR_COLUMN = "sponsor";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "SponsorLocations";

	/**
	 * The sponsor reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = SPONSOR_COLUMN)
	private SponsorModel sponsor;

	/**
	 * The location reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = LOCATION_COLUMN)
	private LocationModel location;

	public SponsorModel getSponsor() {
		return sponsor;
	}
	public void setSponsor(SponsorModel sponsor) {
		this.sponsor = sponsor;
	}
	public LocationModel getLocation() {
		return location;
	}
	public void setLocation(LocationModel location) {
		this.location = location;
	}
	/**
	 * Reuses any existing location object and only changes its id. Holders of that object see the
	 * new id, including one passed to setLocation(LocationModel).
	 */
	public void setLocation(int location) {
		if(this.location == null) this.location = new LocationModel();
		this.location.setId(location);
	}
	/**
	 * Same for the sponsor: it is created once when null, and later calls only change its id.
	 */
	public void setSponsor(int sponsor) {
		if(this.sponsor == null) this.sponsor = new SponsorModel();
		this.sponsor.setId(sponsor);
	}

}
