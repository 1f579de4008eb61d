package com.zalsano.nextel.indoors.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens a database that the indoor SDK wrote, by its file path. The SDK owns the schema, so
 * nothing is created or upgraded here.
 */
public class IndoorsDbHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	public IndoorsDbHelper(Context context, File dbFile) {
		super(context, dbFile.getAbsolutePath(), null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
