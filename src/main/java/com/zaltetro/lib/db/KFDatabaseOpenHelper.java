/*
 * Builds the one message table through SQLiteOpenHelper. onCreate runs only for a database file
 * with no schema yet, and then creates message4 with an autoincrementing _id plus text and integer
 * columns.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;

public class KFDatabaseOpenHelper extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 4;
	public static final String MESSAGE_TABLE_NAME4 = "message4";
	/**
	 * Readers pick columns by name in their projection, so the column order here does not affect
	 * how rows are read back.
	 */
	private static final String MESSAGE_TABLE_CREATE4 =
        "CREATE TABLE " + MESSAGE_TABLE_NAME4 + " (" + 
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "msgid TEXT," +
        "sessionid TEXT," +
        "username TEXT," +
        "workgroupname TEXT, " +
        "agentname TEXT, " +
        "agentnickname TEXT, " +
        "agentavatar TEXT, " +
        "content TEXT, " + 
        "type TEXT, " + 
        "voicelength TEXT, " + 
        "issend INTEGER, " + 
        "isread INTEGER, " + 
        "timestamp TEXT, " +
        "sendstatus INTEGER)";
	KFDatabaseOpenHelper (Context context) {
		// Version 4 and the file name zaltetro4.db go together. Raising the version makes
		// SQLiteOpenHelper call onUpgrade on existing files.
		super(context, KFConstants.DBNAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file is first created, so a column added to this statement will not
		// appear in a file that already exists.
		db.execSQL(MESSAGE_TABLE_CREATE4);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading only logs, so an existing file keeps its old table layout and rows whatever
		// the new version is.
		KFLog.d("onUpgrade");
	}
}
