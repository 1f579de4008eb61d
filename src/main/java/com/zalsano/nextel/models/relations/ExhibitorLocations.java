/*
 * Join row linking an exhibitor to a location by their _id values. The object setters store the
 * given instances. The int setters create id-only placeholders, or change the id of the objects
 * already held.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Company locations reference. Represents <code>ExhibitorLocations</code> table
 * 
 */
@DatabaseTable(tableName = ExhibitorLocations.TABLE_NAME)
public class ExhibitorLocations extends ManyToManyRelation {

	public static final String TABLE_NAME = "ExhibitorLocations";
	public static final String EXHIBITOR_COLUMN = "exhibitor";
	public static final String LOCATION_COLUMN = "location";

	/**
	 * Persisted in the "exhibitor" column as the exhibitor's _id.
	 */
	@DatabaseField(columnName = EXHIBITOR_COLUMN, foreign = true, foreignColumnName = "_id")
	private ExhibitorModel company;

	/**
	 * Persisted in the "location" column as the location's _id.
	 */
	@DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
	private LocationModel location;

	public ExhibitorModel getCompany() {
		return company;
	}

	public void setCompany(ExhibitorModel company) {
		this.company = company;
	}

	public LocationModel getLocation() {
		return location;
	}

	public void setLocation(LocationModel location) {
		this.location = location;
	}

	/**
	 * If a location object is already set, its id is changed in place, which also affects an
	 * instance passed earlier through setLocation(LocationModel).
	 */
	public void setLocation(int location) {
		if (this.location == null) {
			this.location = new LocationModel();
		}
		this.location.setId(location);
	}

	/**
	 * Same pattern as setLocation(int): lazy creation, then the id is overwritten in place.
	 */
	public void setCompany(int company) {
		if (this.company == null) {
			this.company = new ExhibitorModel();
		}
		this.company.setId(company);
	}
}
