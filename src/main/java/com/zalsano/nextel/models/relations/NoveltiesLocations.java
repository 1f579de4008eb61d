package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The novelty-location relation table in the database.
 * 
 */

@DatabaseTable(tableName = NoveltiesLocations.TABLE_NAME)
public class NoveltiesLocations extends ManyToManyRelation {

	/**
	 * the name for the location id column in the database.
	 */
	public static final String LOCATION_COLUMN = "location";

	/**
	 * the name for the novelty id column in the database.
	 */
	public static final String NOVELTY_COLUMN = "novelty";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "NoveltiesLocations";

	/**
	 * The novelty reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = NOVELTY_COLUMN)
	private NoveltiesModel novelty;

	/**
	 * The location reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = LOCATION_COLUMN)
	private LocationModel location;

	public NoveltiesModel getNovelty() {
		return novelty;
	}
	public void setNovelty(NoveltiesModel novelty) {
		this.novelty = novelty;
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
	 * Same rule for the novelty: the object is created once and its id changed on later calls.
	 */
	public void setNovelty(int novelty) {
		if(this.novelty == null) this.novelty = new NoveltiesModel();
		this.novelty.setId(novelty);
	}

}
