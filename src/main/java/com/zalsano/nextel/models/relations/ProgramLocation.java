package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The program-location relation table in the database.
 * 
 */

@DatabaseTable(tableName = ProgramLocation.TABLE_NAME)
public class ProgramLocation extends ManyToManyRelation {

	/**
	 * the name for the location id column in the database.
	 */
	public static final String LOCATION_COLUMN = "location";

	/**
	 * the name for the program id column in the database.
	 */
	public static final String PROGRAM_COLUMN = "program";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "ProgramLocations";

	/**
	 * The program reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = PROGRAM_COLUMN)
	private ProgramModel program;

	/**
	 * The location reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = LOCATION_COLUMN)
	private LocationModel location;

	public ProgramModel getProgram() {
		return program;
	}
	public void setProgram(ProgramModel program) {
		this.program = program;
	}
	public LocationModel getLocation() {
		return location;
	}
	public void setLocation(LocationModel location) {
		this.location = location;
	}
	/**
	 * Reuses any existing program object and only changes its id. Holders of that object see the
	 * new id, including one given to setProgram(ProgramModel).
	 */
	public void setProgram(int program) {
		if(this.program == null) this.program = new ProgramModel();
		this.program.setId(program);
	}
	/**
	 * Same for the location: it is created once when null, and after that only its id changes.
	 */
	public void setLocation(int location) {
		if(this.location == null) this.location = new LocationModel();
		this.location.setId(location);
	}
}
