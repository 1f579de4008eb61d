/*
 * Reads the portals of one building from that building's own database file and groups them by
 * floor level. A caller must call openRead first, because the query runs on the connection that
 * getDatabase returns, and must call close afterwards. One query joins each floor to its portals,
 * and the rows fold into a map from floor level to a list of portals.
 */
package com.zalsano.nextel.indoors.database;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.nextel.indoors.model.IndoorsPortal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndoorsBuildingDbAdapter extends BaseIndoorsDbAdapter {

	private long buildingId;
	
	public IndoorsBuildingDbAdapter(Context context, long buildingId, File dbFile) {
		super(context, dbFile);
		this.buildingId = buildingId;
	}
	
	/**
	 * The LEFT JOIN keeps floors that have no portal, so those rows come back with null portal
	 * columns.
	 */
	private static final String FLOORS_WITH_PORTALS_TABLE	= "floor as F LEFT JOIN portal as P ON F.id = P.floor_id";
	
	private static final String FIELD_FLOOR_ID				= "F.id";
	private static final String FIELD_BUILDING_ID			= "F.building_id";
	private static final String FIELD_FLOOR_LEVEL			= "F.level";
	private static final String FIELD_PORTAL_ID				= "P.id";
	private static final String FIELD_PORTAL_X				= "P.x";
	private static final String FIELD_PORTAL_Y				= "P.y";
	
	public Map<Integer, List<IndoorsPortal>> getSetOfPortals() {
		Map<Integer, List<IndoorsPortal>> ret = new HashMap<Integer, List<IndoorsPortal>>();
		String[] columns = new String[] { 
				FIELD_FLOOR_ID, 
				FIELD_FLOOR_LEVEL, 
				FIELD_PORTAL_ID, 
				FIELD_PORTAL_X,
				FIELD_PORTAL_Y
		};
		// The building id is formatted with %d, so for id 12 the filter reads "F.building_id =
		// 12".
		String where= String.format("%s = %d", FIELD_BUILDING_ID, buildingId);
		Cursor c = getDatabase().query(FLOORS_WITH_PORTALS_TABLE, columns, where, null, null, null, null);
		try {
			// If the query returns no rows, the method returns an empty map.
			if(c.moveToFirst()) {
				do {
					// The cursor indexes follow the columns array: 0 is the floor id, 1 the level,
					// 2 the portal id, 3 x and 4 y.
					IndoorsPortal portal = 
							new IndoorsPortal(
									c.getLong(2),
									c.getLong(0), 
									c.getInt(1), 
									c.getInt(3), 
									c.getInt(4));
					// The list for a level is created before the null check, so a floor without
					// portals still gets its level as a key, mapped to an empty list.
					List<IndoorsPortal> pList = ret.get(portal.getFloorLevel());
					if(pList == null) {
						pList = new ArrayList<IndoorsPortal>();
						ret.put(portal.getFloorLevel(), pList);
					}
					// Only rows that have a portal id add a portal; the null rows from the outer
					// join add none.
					if(!c.isNull(2)) {
						pList.add(portal);
					}
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return ret;
	}

}
