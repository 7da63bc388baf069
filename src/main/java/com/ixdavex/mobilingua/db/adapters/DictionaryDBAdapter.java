/*
 * Reads and writes the Dictionary table through a writable SQLiteDatabase opened once per adapter.
 * Rows are addressed by the text form of their ServerId UUID; booleans are stored as 0 or 1 and
 * optional UUIDs as NULL. Queries use the fixed projection ALL_KEYS, which callers read through
 * the COL_ index constants. Three raw SQL aggregates join Word, WordData and Dictionary to compute
 * a completion percentage and learnt-word counts, and each excludes rows whose State equals the
 * given filter value.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.Date;
import java.util.UUID;

public class DictionaryDBAdapter
{
    public static final String KEY_ROW_ID = "Id";

    private static final String KEY_SERVER_ID = "ServerId";

    private static final String KEY_NAME = "Name";
    private static final String KEY_VERSION = "Version";
    private static final String KEY_ACTIVE = "Active";

    private static final String KEY_NATIVE_LANGUAGE = "NativeLanguage";
    private static final String KEY_TRANSLATE_LANGUAGE = "TranslateLanguage";

    private static final String KEY_PURCHASED = "Purchased";
    private static final String KEY_STATE = "State";

    private static final String KEY_FOLDER_ID = "FolderId";
    private static final String KEY_SYSTEM_DICTIONARY_ID = "SystemDictionaryId";

    private static final String KEY_WORDS_COUNT = "WordsCount";    
    private static final String KEY_DESCRIPTION = "Description";    

    private static final String KEY_LEVELS = "Levels";

    private static final String DATABASE_TABLE = "Dictionary";

    /**
     * The order here defines the cursor column indexes, so it must stay in step with the COL_
     * constants below; for example, Levels is the fourteenth entry and COL_LEVELS is 13.
     */
    private static final String[] ALL_KEYS = new String[] 
	{ 
    	KEY_ROW_ID, 
    	KEY_SERVER_ID, 
    	KEY_NAME, 
    	KEY_VERSION, 
    	KEY_ACTIVE, 
    	KEY_NATIVE_LANGUAGE, 
    	KEY_TRANSLATE_LANGUAGE, 
    	KEY_PURCHASED, 
    	KEY_STATE, 
    	KEY_FOLDER_ID, 
    	KEY_SYSTEM_DICTIONARY_ID, 
    	KEY_WORDS_COUNT, 
    	KEY_DESCRIPTION,
    	KEY_LEVELS
	};

    // Column number for these keys in the query.
    public static final int COL_ROW_ID = 0;
    public static final int COL_SERVER_ID = 1;
    
    public static final int COL_NAME = 2;
    public static final int COL_VERSION = 3;
    public static final int COL_ACTIVE = 4;
    
    public static final int COL_NATIVE_LANGUAGE = 5;
    public static final int COL_TRANSLATE_LANGUAGE = 6;
    
    public static final int COL_PURCHASED = 7;
    public static final int COL_STATE = 8;
    
    public static final int COL_FOLDER_ID = 9;
    public static final int COL_SYSTEM_DICTIONARY_ID = 10;
    
    public static final int COL_WORDS_COUNT = 11;
    public static final int COL_DESCRIPTION = 12;
    
    public static final int COL_LEVELS = 13;
    
    private SQLiteDatabase db;

    public DictionaryDBAdapter(DatabaseHelper dbHelper)
    {
        // The database is opened here once and kept for the adapter's lifetime.
        db = dbHelper.getWritableDatabase();
    }

    public long insertRow(UUID serverId, String name, int version, boolean active, String nativeLanguage, String translateLanguage, 
    		boolean purchased, int state, int wordsCount, String description, UUID folderId, UUID systemDictionaryId, int levels)
    {
        ContentValues initialValues = new ContentValues();
        
        // serverId must be non-null because toString is called on it; insert returns the new row
        // id, or -1 on failure.
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_VERSION, version);
        initialValues.put(KEY_ACTIVE, active ? 1 : 0);
        
        initialValues.put(KEY_NATIVE_LANGUAGE, nativeLanguage);
        initialValues.put(KEY_TRANSLATE_LANGUAGE, translateLanguage);
        
        initialValues.put(KEY_PURCHASED, purchased ? 1 : 0);
        initialValues.put(KEY_STATE, state);
        
        initialValues.put(KEY_WORDS_COUNT, wordsCount);
        initialValues.put(KEY_DESCRIPTION, description);
        
        initialValues.put(KEY_FOLDER_ID, folderId == null ? null : folderId.toString());
        initialValues.put(KEY_SYSTEM_DICTIONARY_ID, systemDictionaryId != null ? systemDictionaryId.toString() : null);

        initialValues.put(KEY_LEVELS, levels);
        
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public Cursor getRow(UUID serverId)
    {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // The cursor is returned unpositioned, so callers must move it before reading, unlike
        // getActiveRow.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }
    
    public Cursor getActiveRow(boolean system)
    {
    	// For system = true the clause reads "Active = 1 AND SystemDictionaryId IS NOT NULL";
    	// false selects active dictionaries with no system dictionary id.
    	String where = KEY_ACTIVE + " = 1 AND " + KEY_SYSTEM_DICTIONARY_ID + " IS " + (system ? "NOT NULL" : "NULL");
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        // If no row matches, moveToFirst returns false and the cursor stays empty rather than
        // null.
        if (c != null) c.moveToFirst();
        return c;        
    }

    public Cursor getAllRows()
    {
        String where = null;

        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }
    
    public Cursor getRows(int levels, int noState)
    {
        // Return rows with specified level
        String where = "((" + KEY_LEVELS + " & " + levels + " > 0) or (" + KEY_LEVELS + " = 0)) and " + KEY_STATE + " <> " + noState;
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }

    public boolean deleteRow(UUID serverId)
    {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // True when at least one row had that server id.
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }

    public boolean updateRow(UUID serverId, String name, int version, boolean active, String nativeLanguage, String translateLanguage, 
    		boolean purchased, int state, int wordsCount, String description, UUID folderId, UUID systemDictionaryId, int levels)
    {
        // ServerId is only the match key and is not rewritten; the call returns false when no row
        // has that id.
        String where = KEY_SERVER_ID + "='" + serverId + "'";

        ContentValues newValues = new ContentValues();
        newValues.put(KEY_NAME, name);
        newValues.put(KEY_VERSION, version);
        newValues.put(KEY_ACTIVE, active ? 1 : 0);
        
        newValues.put(KEY_NATIVE_LANGUAGE, nativeLanguage);
        newValues.put(KEY_TRANSLATE_LANGUAGE, translateLanguage);
        
        newValues.put(KEY_PURCHASED, purchased ? 1 : 0);
        newValues.put(KEY_STATE, state);
        
        newValues.put(KEY_WORDS_COUNT, wordsCount);
        newValues.put(KEY_DESCRIPTION, description);
        
        newValues.put(KEY_FOLDER_ID, folderId == null ? null : folderId.toString());
        newValues.put(KEY_SYSTEM_DICTIONARY_ID, systemDictionaryId != null ? systemDictionaryId.toString() : null);

        newValues.put(KEY_LEVELS, levels);
        
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }    
    
    /**
     * Scores completion out of 10 points per word. Each word's native and translate Marked values
     * count only when their TestDate is later than startTestDate, and negatives are clamped to 0.
     * Because of the left joins, missing or older data adds 0. Words with LanguageLevel 0 count
     * for any level. Example: three words scoring 4+3, 5+0 and 0+0 give done = 12 and max = 30, so
     * the result is 40.
     */
    public int getCompletedPercentage(UUID serverId, Date startTestDate, int stateFilter, int languageLevel)
    {
    	// Get done part
    	String sql = 
    		"select ifnull(sum(" +
	    		"ifnull(case when wdn.Marked < 0 then 0 else wdn.Marked end,0) + " + 
	    		"ifnull(case when wdt.Marked < 0 then 0 else wdt.Marked end,0)" +
	    		"), 0)" +
    		" from Word w " +
    		" left join WordData wdn on w.NativeDataId = wdn.ServerId and wdn.TestDate > " + startTestDate.getTime() + 
    		" left join WordData wdt on w.TranslateDataId = wdt.ServerId and wdt.TestDate > " + startTestDate.getTime() + 
    		" join Dictionary d on d.ServerId = w.DictionaryId" + 
    		" where d.ServerId ='" + serverId + "' and w.State <> " + stateFilter + 
    		" and (w.LanguageLevel = 0 or w.LanguageLevel = " + languageLevel + ")" + 
    		" and d.State <> " + stateFilter;
    		
        SQLiteStatement statement = db.compileStatement(sql);
    	// simpleQueryForLong returns the single value in the first column of the first row; the
    	// outer ifnull turns an empty sum into 0.
    	double done = statement.simpleQueryForLong();
    	statement.close();
    	    	
	   	sql = 
    		"select count(*) * 10" + 
    		" from Word w " +
    		" join Dictionary d on d.ServerId = w.DictionaryId" +
    		" where d.ServerId ='" + serverId + "' and w.State <> " + stateFilter +  
    		" and (w.LanguageLevel = 0 or w.LanguageLevel = " + languageLevel + ")" + 
    		" and d.State <> " + stateFilter;
		    
    	statement = db.compileStatement(sql);
    	double maxMax =  statement.simpleQueryForLong();
    	statement.close();
    	   	    	   	   	    
       	// With no matching words both values are 0, 0/0 gives NaN, and Math.round(NaN) yields 0.
       	return (int)Math.round(done / maxMax * 100.0);
    }

    /**
     * A word counts as learnt when its LearnDate is later than its AddDate, and the language may
     * match either side of its dictionary.
     */
    public int getLearntWordsCount(String language, int stateFilter)
    {
    	String sql = 
    		"select count(*)" + 
    		" from Word w" + 
    		" join Dictionary d on d.ServerId = w.DictionaryId" + 
    		" where w.State <> " + stateFilter +  
    		" and (d.NativeLanguage = ? or d.TranslateLanguage = ?)" +
    		" and w.LearnDate > w.AddDate" + 
    		" and d.State <> " + stateFilter;
		    	
    	SQLiteStatement statement = db.compileStatement(sql);
    	// String.valueOf turns a null language into the text "null", which is then bound as an
    	// ordinary string.
    	statement.bindString(1, String.valueOf(language));
    	statement.bindString(2, String.valueOf(language));
    	int count = (int) statement.simpleQueryForLong();
    	statement.close();
    	return count;
    }
    
    /**
     * Unlike getCompletedPercentage, LanguageLevel must equal level exactly, so words at level 0
     * are counted only when level is 0.
     */
    public int getLearntWordsCount(String language, int level, int stateFilter)
    {
    	String sql = 
    		"select count(*)" + 
    		" from Word w" +
    		" join Dictionary d on d.ServerId = w.DictionaryId" + 
    		" where w.State <> " + stateFilter +  
    		" and (d.NativeLanguage = ? or d.TranslateLanguage = ?)" +
    		" and w.LanguageLevel = " + level +
    		" and w.LearnDate > w.AddDate" + 
    		" and d.State <> " + stateFilter;
			    	
    	SQLiteStatement statement = db.compileStatement(sql);
    	statement.bindString(1, String.valueOf(language));
    	statement.bindString(2, String.valueOf(language));
    	int count = (int)statement.simpleQueryForLong();
    	statement.close();
    	return count;
    }    
}
