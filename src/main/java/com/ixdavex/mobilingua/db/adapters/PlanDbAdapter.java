/*
 * Stores one row per planned day in the Plan table, with targets for words to learn, add and
 * revise, and reads them back as cursors. Each row is keyed by a server UUID kept as text, and
 * dates are stored as epoch milliseconds. Besides these reads and writes, it runs aggregate
 * queries on the Word, Dictionary and History tables to measure progress within a date window. It
 * also checks whether any Word, Plan or Dictionary row has a nonzero State. Every method works
 * through the single writable handle opened in the constructor, and returned cursors are left open
 * for the caller.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.Date;
import java.util.UUID;

/**
 * Адаптер для таблицы плана.
 */
public class PlanDbAdapter {

    public static final String KEY_ROW_ID = "Id";               // идентификатор записи
    private static final String KEY_SERVER_ID = "ServerId";     // идентификатор дня на сервере
    private static final String KEY_DATE = "Date";              // дата дня
    private static final String KEY_LEARN_WORDS = "LearnWords"; // сколько слов должно быть изучено
    private static final String KEY_ADD_WORDS = "AddWords";     // сколько слов нужно добавить
    private static final String KEY_REVISE_WORDS = "ReviseWords"; // сколько слов нужно повторить
    private static final String KEY_STATE = "State";            // состояние записи

    /**
     * Each index is the position of its key in ALL_KEYS, so these are valid only for cursors
     * queried with ALL_KEYS; reordering either list breaks every reader.
     */
    public static final int COL_ROW_ID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_DATE = 2;
    public static final int COL_LEARN_WORDS = 3;
    public static final int COL_ADD_WORDS = 4;
    public static final int COL_REVISE_WORDS = 5;
    public static final int COL_STATE = 6;

    private static final String[] ALL_KEYS = new String[] { KEY_ROW_ID, KEY_SERVER_ID, KEY_DATE, KEY_LEARN_WORDS,
            KEY_ADD_WORDS, KEY_REVISE_WORDS, KEY_STATE };

    private static final String DATABASE_TABLE = "Plan";

    private SQLiteDatabase db;

    /**
     * Takes the writable database once; all later queries and writes reuse this handle.
     */
    public PlanDbAdapter(DatabaseHelper helper) {
        db = helper.getWritableDatabase();
    }

    /**
     * Добавить день в таблицу плана
     */
    public long insertRow(UUID serverId, Date date, int learnWords, int addWords, int reviseWords, int state) {
        ContentValues initialValues = new ContentValues();
        // The UUID is stored in its string form, so getRow and updateRow match it by comparing
        // against that same text in quotes.
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        // Dates are stored as milliseconds since the epoch, so the range filters in getRows
        // compare plain numbers.
        initialValues.put(KEY_DATE, date.getTime());
        initialValues.put(KEY_LEARN_WORDS, learnWords);
        initialValues.put(KEY_ADD_WORDS, addWords);
        initialValues.put(KEY_REVISE_WORDS, reviseWords);
        initialValues.put(KEY_STATE, state);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Обновить день
     */
    public boolean updateRow(UUID serverId, Date date, int learnWords, int addWords, int reviseWords, int state) {
        // ServerId is only the match key and is not itself rewritten; every other column is
        // overwritten with the given values.
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_DATE, date.getTime());
        newValues.put(KEY_LEARN_WORDS, learnWords);
        newValues.put(KEY_ADD_WORDS, addWords);
        newValues.put(KEY_REVISE_WORDS, reviseWords);
        newValues.put(KEY_STATE, state);
        // A result of false means no row had this ServerId.
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }

    /**
     * Получить день из таблицы плана по идентификатору с сервера
     */
    public Cursor getRow(UUID serverId) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // The query is distinct over all columns; the cursor is empty when no row has this
        // ServerId.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }

    /**
     * Получить все дни
     */
    public Cursor getAllRows() {
        String where = null;
        // No filter is applied, so rows in any state are included, ordered from newest date to
        // oldest.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, KEY_DATE + " DESC", null);
        return c;
    }

    /**
     * Получить дни, которые относятся к интервалу
     * @param minDate начальная дата
     * @param maxDate конечная дата
     */
    public Cursor getRows(Date minDate, Date maxDate, int deletedState) {
        // Both bounds are strict and rows in deletedState are skipped. Example: with minDate 1000
        // and maxDate 2000, a day stored at 1000 is excluded and one at 1500 is included.
        String where = KEY_DATE + " > " + minDate.getTime() +
                " AND " + KEY_DATE + " < " + maxDate.getTime() + " AND " + KEY_STATE + " <> " + deletedState;
        String orderBy = KEY_DATE + " DESC";
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, orderBy, null);
        return c;
    }

    /**
     * Получить количество выученных слов
     */
    public int getLearntWordsCount(Date minDate, Date maxDate, int level, String fromLang, int deletedState) {
        // Counts words whose LearnDate falls strictly inside the window, excluding deleted words
        // and words in deleted dictionaries. A null fromLang adds no language filter, and a
        // dictionary matches if either of its languages equals fromLang. A level of 0 adds no
        // level filter; any other level must match exactly. A word whose LearnDate is not later
        // than its AddDate is never counted.
        String sql = "select count(*) from Word w join Dictionary d on d.ServerId = w.DictionaryId where w.State <> " + deletedState +
                (fromLang == null ? "" : " and (d.NativeLanguage = ? or d.TranslateLanguage = ?)") +
                (level == 0 ? "" : " and w.LanguageLevel = " + level) +
                " and w.LearnDate > " + minDate.getTime() + " and w.LearnDate < " + maxDate.getTime() +
                " and w.LearnDate > w.AddDate " +
                " and d.State <> " + deletedState;
        SQLiteStatement statement = db.compileStatement(sql);
        // язык передаётся параметрами запроса
        if (fromLang != null) {
            statement.bindString(1, fromLang);
            statement.bindString(2, fromLang);
        }
        // count(*) always yields exactly one row, so simpleQueryForLong has a value to return.
        int count = (int)statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Получить количество добавленных пользовательских слов
     */
    public int getAddedWordsCount(Date minDate, Date maxDate, int deletedState) {
        // Only dictionaries with a null SystemDictionaryId are counted. Words are matched by an
        // AddDate strictly inside the window, and deleted words and deleted dictionaries are
        // skipped.
        String sql = "select count(*) from Word w join Dictionary d on d.ServerId = w.DictionaryId where d.SystemDictionaryId is null and w.State <> "
                + deletedState + " and w.AddDate > " + minDate.getTime() + " and w.AddDate < " + maxDate.getTime() +
                " and d.State <> " + deletedState;
        SQLiteStatement statement = db.compileStatement(sql);
        int count = (int)statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Получить количество повторенных слов
     */
    public int getRevisedWordsCount(Date minDate, Date maxDate) {
        // Sums History.Total over entries with a Date strictly between the bounds; no state filter
        // is applied here.
        String sql = "select sum(h.Total) from History h where h.Date > " + minDate.getTime() + " and h.Date < " + maxDate.getTime();
        SQLiteStatement statement = db.compileStatement(sql);
        int count = (int)statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Returns true as soon as one table has a row with State other than 0, checking Word, then
     * Plan, then Dictionary. Later tables are queried only when the earlier ones have none.
     * Example: two Word rows with State 1 give true after the first query alone.
     */
    public boolean isModifiedData() {
        boolean result = true;
        String sql = "select count(*) from Word w where w.State <> 0";
        SQLiteStatement statement = db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        if (count <= 0) {
            sql = "select count(*) from Plan p where p.State <> 0";
            statement = db.compileStatement(sql);
            count = statement.simpleQueryForLong();
            statement.close();
            if (count <= 0) {
                sql = "select count(*) from Dictionary d where d.State <> 0";
                statement = db.compileStatement(sql);
                count = statement.simpleQueryForLong();
                statement.close();
                if (count <= 0)
                    result = false;
            }
        }
        return result;
    }

}
