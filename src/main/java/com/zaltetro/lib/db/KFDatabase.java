/*
 * Opens the shared SQLite connections once per process: the first subclass constructor builds a
 * writable and a readable handle, and later constructions reuse them.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class KFDatabase {
	protected static SQLiteDatabase database = null;
	protected static SQLiteDatabase databaseRO = null;
	
	KFDatabase(Context ctx) {
		if(null == database) {
    		KFDatabaseOpenHelper helper = new KFDatabaseOpenHelper(ctx); 
    		database = helper.getWritableDatabase(); 
    		databaseRO = helper.getReadableDatabase();
    	}
	}
}
