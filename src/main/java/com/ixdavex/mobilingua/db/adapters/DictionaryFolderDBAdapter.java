/*
 * Reads and writes the DictionaryFolder table, where each folder has a ServerId, an optional
 * ParentFolderId and a name. Rows are matched by the text form of their ServerId, and a null
 * parent id is stored as SQL NULL. Queries return unpositioned cursors over the fixed ALL_KEYS
 * projection, whose order the COL_ constants mirror.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.UUID;

public class DictionaryFolderDBAdapter
{
    public static final String KEY_ROWID = "Id";

    private static final String KEY_SERVER_ID = "ServerId";
    private static final String KEY_PARENT_FOLDER_ID = "ParentFolderId";
    private static final String KEY_NAME = "Name";

    private static final String DATABASE_TABLE = "DictionaryFolder";

    /**
     * The order of these keys gives the cursor indexes used by the COL_ constants, so the two must
     * change together.
     */
    private static final String[] ALL_KEYS = new String[] 
	{ 
    	KEY_ROWID, 
    	KEY_SERVER_ID, 
    	KEY_PARENT_FOLDER_ID, 
    	KEY_NAME
	};

    // Column number for these keys in the query.
    public static final int COL_ROWID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_PARENT_FOLDER_ID = 2;
    public static final int COL_NAME = 3;

    private SQLiteDatabase db;

    public DictionaryFolderDBAdapter(DatabaseHelper dbHelper)
    {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * serverId must be non-null; insert returns the new row id, or -1 on failure.
     */
    public long insertRow(UUID serverId, UUID parentFolderId, String name)
    {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        initialValues.put(KEY_PARENT_FOLDER_ID, parentFolderId != null ? parentFolderId.toString() : null);
        initialValues.put(KEY_NAME, name);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public Cursor getAllRows()
    {
        String where = null;

        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }
    
    public Cursor getRows(int levels)
    {
        // Return all folder data
        String where = null;
        
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }

    public boolean deleteRow(UUID serverId)
    {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }

    public boolean updateRow(UUID serverId, UUID parentFolderId, String name)
    {
        // The row is located by its old ServerId, and the same value is written back at the next
        // step, so the key itself stays unchanged.
        String where = KEY_SERVER_ID + "='" + serverId + "'";

        ContentValues newValues = new ContentValues();
        newValues.put(KEY_SERVER_ID, serverId.toString());
        newValues.put(KEY_NAME, name);
        newValues.put(KEY_PARENT_FOLDER_ID, parentFolderId != null ? parentFolderId.toString() : null);

        // False when no folder has that server id.
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }    
}
