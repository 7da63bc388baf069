/*
 * Reads and writes the History table, whose rows hold a date, correct and total counts, a
 * dictionary id and a levels value, keyed by the text form of a ServerId UUID. Dates are stored as
 * epoch milliseconds, so the range query compares plain numbers. Both multi-row queries sort
 * newest first. Cursors come back unpositioned.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.Date;
import java.util.UUID;

public class HistoryDbAdapter
{
    public static final String KEY_ROW_ID = "Id";

    private static final String KEY_SERVER_ID = "ServerId";
    private static final String KEY_DATE = "Date";
    private static final String KEY_CORRECT = "Correct";
    private static final String KEY_TOTAL = "Total";
    private static final String KEY_DICTIONARY_ID = "DictionaryId";
    private static final String KEY_LEVELS = "Levels";

    private static final String DATABASE_TABLE = "History";

    /**
     * Cursor indexes follow this order, and the COL_ constants below must match it.
     */
    private static final String[] ALL_KEYS = new String[] 
   	{ 
    	KEY_ROW_ID, 
    	KEY_SERVER_ID, 
    	KEY_DATE, 
    	KEY_CORRECT, 
    	KEY_TOTAL,
    	KEY_DICTIONARY_ID,
    	KEY_LEVELS 
       	};

    // Column number for these keys in the query.
    public static final int COL_ROW_ID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_DATE = 2;
    public static final int COL_CORRECT = 3;
    public static final int COL_TOTAL = 4;
    public static final int COL_DICTIONARY_ID = 5;
    public static final int COL_LEVELS = 6;

    private SQLiteDatabase db;

    public HistoryDbAdapter(DatabaseHelper dbHelper)
    {
        db = dbHelper.getWritableDatabase();
    }

    public long insertRow(UUID serverId, Date date, int correct, int total, UUID dictionaryId, int levels)
    {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        // Stored as milliseconds from Date.getTime so that getRows(start, end) can compare numbers
        // directly.
        initialValues.put(KEY_DATE, date.getTime());
        initialValues.put(KEY_CORRECT, correct);
        initialValues.put(KEY_TOTAL, total);
        // insertRow calls toString on dictionaryId, so it needs a non-null id, while updateRow
        // stores a null id as NULL.
        initialValues.put(KEY_DICTIONARY_ID, dictionaryId.toString());
        initialValues.put(KEY_LEVELS, levels);
        
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean updateRow(UUID serverId, Date date, int correct, int total, UUID dictionaryId, int levels)
    {
        // ServerId is only the match key; update returns false when no row has that id.
        String where = KEY_SERVER_ID + "='" + serverId + "'";

        ContentValues newValues = new ContentValues();
        
        newValues.put(KEY_DATE, date.getTime());
        newValues.put(KEY_CORRECT, correct);
        newValues.put(KEY_TOTAL, total);
        newValues.put(KEY_DICTIONARY_ID, dictionaryId == null ? null : dictionaryId.toString());
        newValues.put(KEY_LEVELS, levels);

        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }
    
    public boolean deleteRow(UUID serverId)
    {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }
    
    public Cursor getRow(UUID serverId)
    {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }

    public Cursor getRows()
    {
        String where = null;

        // Returns every row, newest date first.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, KEY_DATE + " DESC", null);
        return c;
    }
    
    public Cursor getRows(Date startDate, Date endDate)
    {
        // Both bounds are strict, so with start 1000 and end 2000 a row at 1500 is returned but
        // rows at exactly 1000 or 2000 are not.
        String where = KEY_DATE + " > " + startDate.getTime() + " AND " + KEY_DATE + " < " + endDate.getTime();
        String orderBy = KEY_DATE + " DESC";
    	
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, orderBy, null);
        return c;
    }
}
