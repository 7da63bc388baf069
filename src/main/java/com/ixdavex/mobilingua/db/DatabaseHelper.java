/*
 * Opens the app's SQLite database through SQLiteAssetHelper under one fixed file name and version,
 * and deletes that file using the same name.
 */
package com.ixdavex.mobilingua.db;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper
{
	private static final String DATABASE_NAME = "MobiLingua.db";
	private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void deleteDatabase(Context context)
    {
		context.deleteDatabase(DATABASE_NAME);
    }
}
