/*
 * Stores the per-side data of a word in the WordData table: the text and its translation, a
 * keyword, a marked flag, the last test date in epoch milliseconds, an incorrect-answer count, and
 * current and maximum retention. Rows are addressed by ServerId text. WordDBAdapter joins this
 * table twice on that column and builds its select list from the public KEY_ and ALL_KEYS
 * constants declared here. The class supports insert, single and full reads, delete and full-row
 * update, all through a writable handle opened in the constructor.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.Date;
import java.util.UUID;

/**
 * Адаптер для таблицы данных слов.
 */
public class WordDataDBAdapter {
    /**
     * The public names are used inside WordDBAdapter's joins and filters, so renaming one changes
     * those queries too.
     */
    public static final String KEY_ROWID = "Id";
    public static final String KEY_SERVER_ID = "ServerId";
    public static final String KEY_NAME = "Name"; // слово
    public static final String KEY_TRANSLATION = "Translation"; // перевод слова
    private static final String KEY_KEYWORD = "Keyword"; // ключевое слово
    private static final String KEY_MARKED = "Marked"; // отмеченное слово
    private static final String KEY_TEST_DATE = "TestDate"; // дата последней тренировки
    private static final String KEY_INCORRECT = "Incorrect"; // количество неверных ответов
    private static final String KEY_RETENTION = "Retention"; // текущий показатель степени сохранности слова
    private static final String KEY_RETENTION_MAX = "RetentionMax"; // максимальный показатель степени сохранности слова

    /**
     * These indices follow ALL_KEYS. In WordDBAdapter's joined cursors, add 15 for the native side
     * and 25 for the translate side; for example, the native Name moves from 2 to 17.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_NAME = 2;
    public static final int COL_TRANSLATION = 3;
    public static final int COL_KEYWORD = 4;
    public static final int COL_MARKED = 5;
    public static final int COL_TEST_DATE = 6;
    public static final int COL_INCORRECT = 7;
    public static final int COL_RETENTION = 8;
    public static final int COL_RETENTION_MAX = 9;

    /**
     * This order sets both this adapter's cursor layout and the wdn./wdt. part of WordDBAdapter's
     * select list.
     */
    public static final String[] ALL_KEYS = new String[] {
            KEY_ROWID, KEY_SERVER_ID, KEY_NAME, KEY_TRANSLATION, KEY_KEYWORD, KEY_MARKED,
            KEY_TEST_DATE, KEY_INCORRECT, KEY_RETENTION, KEY_RETENTION_MAX};

    private static final String DATABASE_TABLE = "WordData";

    private SQLiteDatabase db;

    public WordDataDBAdapter(DatabaseHelper helper) {
        db = helper.getWritableDatabase();
    }

    public long insertRow(UUID serverId, String name, String translation, String keyword, int marked, Date testDate,
                          int incorrect, int retention, int retentionMax) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_TRANSLATION, translation);
        initialValues.put(KEY_KEYWORD, keyword);
        initialValues.put(KEY_MARKED, marked);
        // testDate is dereferenced, so a null value throws NullPointerException; the date is
        // stored as epoch milliseconds.
        initialValues.put(KEY_TEST_DATE, testDate.getTime());
        initialValues.put(KEY_INCORRECT, incorrect);
        initialValues.put(KEY_RETENTION, retention);
        initialValues.put(KEY_RETENTION_MAX, retentionMax);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /** Получить строку */
    public Cursor getRow(UUID serverId) {
        // The UUID is compared as quoted text against the string stored by insertRow.
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS,
                where, null, null, null, null, null);
        return c;
    }

    /** Получить все строки */
    public Cursor getAllRows() {
        // Returns every row with no filter and no ordering.
        String where = null;
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS,
                where, null, null, null, null, null);
        return c;
    }

    /** Удалить строку */
    public boolean deleteRow(UUID serverId) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // Word rows that reference this ServerId remain, but they drop out of WordDBAdapter's
        // joined reads because those use inner joins.
        return db.delete(DATABASE_TABLE, where , null) != 0;
    }

    /** Обновить строку */
    public boolean updateRow(UUID serverId, String name, String translation, String keyword, int marked, Date testDate,
                             int incorrect, int retention, int retentionMax) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        ContentValues newValues = new ContentValues();
        // ServerId is written with the same value the where clause matches, so it stays as it was.
        newValues.put(KEY_SERVER_ID, serverId.toString());
        newValues.put(KEY_NAME, name);
        newValues.put(KEY_TRANSLATION, translation);
        newValues.put(KEY_KEYWORD, keyword);
        newValues.put(KEY_MARKED, marked);
        newValues.put(KEY_TEST_DATE, testDate.getTime());
        newValues.put(KEY_INCORRECT, incorrect);
        newValues.put(KEY_RETENTION, retention);
        newValues.put(KEY_RETENTION_MAX, retentionMax);
        // Returns false when no row had this ServerId.
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }

}
