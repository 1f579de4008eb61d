/*
 * Join row linking a beacon to an exhibitor by their _id values. The int setters create id-only
 * placeholder objects, or reuse the existing ones, so rows can be written knowing only the ids.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Companies to beacon reference. This model represent
 * {@code BeaconsExhibitors} table
 */

@DatabaseTable(tableName = BeaconsExhibitors.TABLE_NAME)
public class BeaconsExhibitors extends ManyToManyRelation {

	public static final String TABLE_NAME = "BeaconsExhibitors";
	public static final String EXHIBITOR_COLUMN = "exhibitor_id";
	public static final String BEACON_COLUMN = "beacon_id";

	@DatabaseField(columnName = EXHIBITOR_COLUMN, foreign = true, foreignColumnName = "_id")
	private ExhibitorModel exhibitor;

	@DatabaseField(columnName = BEACON_COLUMN, foreign = true, foreignColumnName = "_id")
	private BeaconModel beacon;

	public BeaconModel getBeacon() {
		return beacon;
	}

	/**
	 * Creates the beacon once, then only changes its id. A shared object sees every later change.
	 */
	public void setBeacon(int beaconId) {
		if (beacon == null) {
			beacon = new BeaconModel();
		}
		this.beacon.setId(beaconId);
	}

	public ExhibitorModel getExhibitor() {
		return exhibitor;
	}

	/**
	 * Same pattern as setBeacon: lazy creation, then the id is overwritten in place.
	 */
	public void setExhibitor(int exhibitorId) {
		if (exhibitor == null) {
			exhibitor = new ExhibitorModel();
		}
		this.exhibitor.setId(exhibitorId);
	}

	@Override
	public String toString() {
		return "{beaconId=" + beacon.getId() + ", exhibitorId="
				+ exhibitor.getId() + "}";
	}
}
