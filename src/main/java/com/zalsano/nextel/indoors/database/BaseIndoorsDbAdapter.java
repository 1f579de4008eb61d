package com.zalsano.nextel.indoors.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

public abstract class BaseIndoorsDbAdapter {

	private File dbFile;
	private SQLiteDatabase db;
	private IndoorsDbHelper dbHelper;
	/**
	 * Counts openRead calls still waiting for a close; the connection stays open until every
	 * reader has closed it.
	 */
	private int connectionCount = 0;
	
	/**
	 * A null file leaves the helper null, so hasDatabase is false, openRead does nothing and
	 * getDatabase returns null.
	 */
	public BaseIndoorsDbAdapter(Context context, File dbFile) {
		if(dbFile != null) {
			this.dbFile = dbFile;
			dbHelper = new IndoorsDbHelper(context, dbFile);
		}
	}
	
	/**
	 * Indoors db
	 * @return File Indoors database file
	 */
	protected File getDbFile() {
		return dbFile;
	}
	
	/**
	 * Checks whether an internal database has been defined.
	 *
	 */
	public boolean hasDatabase() {
		return dbHelper != null;
	}
	
	/**
	 * Open the internal database connection in read mode.
	 *
	 */
	synchronized public void openRead() throws SQLException {
		if(dbHelper != null) {
			connectionCount++;
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Closes the internal database.
	 *
	 */
	synchronized public void close() {
		connectionCount--;
		// Extra close calls clamp the count at zero, so one later openRead is matched by one
		// close.
		if(connectionCount <= 0) {
			connectionCount = 0;
			if(db != null) {
				db.close();
				db = null;
			}
		}
	}
	
	/**
	 * 
	 * @return SQLiteDatabase Database for queries
	 */
	protected SQLiteDatabase getDatabase() {
		return db;
	}
}
