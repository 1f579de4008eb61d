/*
 * Background task that builds display names for a building's floor levels. Each requested level
 * first gets a default name from a string template. Rows from the localized floor query then
 * overwrite those entries, and they can also add levels that were not requested. On any exception
 * the partial result is dropped and an empty map is returned.
 */
package com.zalsano.nextel.indoors.task;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.Map;

public class SelectFloorNamesTask extends AsyncTaskCompat<Integer, Void, Map<Integer, String>> {

	private long indoorsBuildingId;
	private String defaultFloorNameTemplate;
	private String titlesFloorNameTemplate;
	private Context mContext;
	
	public SelectFloorNamesTask(Context ctx, long indoorsBuildingId) {
		mContext = ctx;
		this.indoorsBuildingId = indoorsBuildingId;
		defaultFloorNameTemplate = ctx.getString(R.string.indoors_floor_level);
		titlesFloorNameTemplate = ctx.getString(R.string.indoors_titled_floor_name);
	}

	@Override
	protected Map<Integer, String> doInBackground(Integer... params) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
		Cursor c = null;
		Map<Integer, String> ret = null;
		try {
			// Unboxes the varargs; a null element throws NullPointerException here, and the catch
			// below turns that into an empty map.
			int[] levels = new int[params.length];
			for(int i = 0; i < params.length; i++) {
				levels[i] = params[i];
			}
			ret = new HashMap<Integer, String>();
			for(int level : levels) {
				// The level is the only format argument for the default template.
				ret.put(level, String.format(defaultFloorNameTemplate, level));
			}
			// The helper runs the localized-title query for the current language and this
			// building.
			c = dbHelper.getPreparedQueries().getNamesForIndoorsFloors(
			           Global.currentLanguage, indoorsBuildingId,
			           "Floors.indoors_floor_level",
			           "FloorLocalization.localizedFloorTitle");
			if(c.moveToFirst()) {
				do {
					int level = c.getInt(c.getColumnIndex("indoors_floor_level"));
					// The titled template receives two arguments: first the level, then the
					// localized title string.
					String name = String.format(titlesFloorNameTemplate, 
							level, 
							c.getString(c.getColumnIndex("localizedFloorTitle")));
					ret.put(level, name);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = new HashMap<Integer, String>();
		} finally {
			// The cursor is closed before the helper taken from OpenHelperManager is released, and
			// that release happens on both the success path and the exception path.
			if(dbHelper != null) {
				if(c != null && !c.isClosed()) {
					c.close();
				}
				OpenHelperManager.releaseHelper();
			}
		}
		return ret;
	}


}
