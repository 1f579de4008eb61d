/*
 * Background task that loads a building's portals grouped by floor level. It opens the catalog
 * database and looks up the building's cache path, then resolves that path against the catalog
 * directory. It then opens the building database and copies its portal map into the result. The
 * map stays empty when no cache entry or catalog directory is found, or when a SQLException
 * occurs. Both adapters are closed in the finally block.
 */
package com.zalsano.nextel.indoors.task;

import android.content.Context;

import com.zalsano.nextel.indoors.database.IndoorsBuildingDbAdapter;
import com.zalsano.nextel.indoors.database.IndoorsCatalogDbAdapter;
import com.zalsano.nextel.indoors.model.IndoorsPortal;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPortalsForBuildingTask extends AsyncTaskCompat<Void, Void, Map<Integer, List<IndoorsPortal>>> {

	private long indoorsBuildingId;
	private Context mContext;
	
	public SelectPortalsForBuildingTask(Context context, long indoorsBuildingId) {
		this.mContext = context;
		this.indoorsBuildingId = indoorsBuildingId;
	}

	@Override
	protected Map<Integer, List<IndoorsPortal>> doInBackground(Void... params) {
		Map<Integer, List<IndoorsPortal>> ret = new HashMap<Integer, List<IndoorsPortal>>();
		IndoorsCatalogDbAdapter ca = null;
		IndoorsBuildingDbAdapter ba = null;
		try {
			ca = new IndoorsCatalogDbAdapter(mContext);
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ca.openRead();
			File dbFile = ca.getCacheDatabaseForBuilding(indoorsBuildingId);
			// getCacheCatalog is null when the catalog adapter found no database file.
			if(dbFile != null && ca.getCacheCatalog() != null) {
				// The stored path is relative to the catalog directory.
				dbFile = new File(ca.getCacheCatalog(), dbFile.getPath());
				ba = new IndoorsBuildingDbAdapter(mContext, indoorsBuildingId, dbFile);
				try {
					Thread.sleep(30L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ba.openRead();
				// putAll copies the map entries, but the per-floor lists are the same objects the
				// adapter built.
				ret.putAll(ba.getSetOfPortals());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Each close call lowers that adapter's connection count and closes its database once
			// the count reaches zero.
			if(ca != null) {
				ca.close();
			}
			if(ba != null) {
				ba.close();
			}
		}
		return ret;
	}

}
