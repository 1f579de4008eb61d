package com.zalsano.nextel.indoors.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.nextel.indoors.util.IndoorsUtils;

import java.io.File;

public class IndoorsCatalogDbAdapter extends BaseIndoorsDbAdapter {

	private File cacheCatalog;
	
	/**
	 * If no catalog database is found, hasDatabase is false and cacheCatalog stays null.
	 */
	public IndoorsCatalogDbAdapter(Context context) {
		super(context, IndoorsUtils.findIndoorsCatalogDatabase(context));
		if(hasDatabase()) {
			cacheCatalog = getDbFile().getParentFile();
		}
	}
	
	/**
	 * Returns the root of Indoors database cache.
	 * @return File A root of indoors database.
	 */
	public File getCacheCatalog() {
		return cacheCatalog;
	}
	
	/**
	 * Finds and returns an indoors database file for selected building 
	 * @param buildingId
	 * @return File A built indoors map database file.
	 */
	public File getCacheDatabaseForBuilding(long buildingId) {
		// Uses only the first matching row. Returns null when no building entry exists or its path
		// is empty. The path comes back as stored and is not resolved here.
		File ret = null;
		Cursor c = getDatabase().query(
		           "cache_entry", 
		           new String[] {"path"}, 
		           String.format("building_id = %d AND type = 'building'", buildingId), 
		           null, null, null, null);
		try {
			if(c.moveToFirst()) {
				String path = c.getString(0);
				if(!TextUtils.isEmpty(path)) {
					ret = new File(path);
				}
			}
		} finally {
			c.close();
		}
		return ret;
	}
}
