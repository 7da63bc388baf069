/*
 * Manages the Word table, where each row ties a word to its dictionary and to two WordData rows, a
 * native side and a translate side, all by server UUID text. Each row also holds example
 * sentences, state, a language level, and add and learn dates in epoch milliseconds. Writes use
 * ContentValues matched by ServerId. Most reads build raw SQL that joins Word to WordData twice,
 * under the aliases wdn and wdt, using the column list from getSelectSql. Because these are inner
 * joins, a word whose native or translate WordData row is absent is left out of those results. The
 * remaining reads use query() over Word columns only, and two methods return COUNT(*) values.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.Date;
import java.util.UUID;

/**
 * Адаптер для таблицы слов.
 */
public class WordDBAdapter {

    public static final String KEY_ROWID = "Id";
    private static final String KEY_SERVER_ID = "ServerId"; // идентификатор слова на сервере
    private static final String KEY_TRANSCRIPTION = "Transcription"; // транскрипция
    private static final String KEY_FLAGS = "Flags"; // флаги
    private static final String KEY_DICTIONARY_ID = "DictionaryId"; // словарь
    private static final String KEY_SOUND = "Sound";  // ссылка на звук произношения
    private static final String KEY_EXAMPLE = "Example";  // пример предложения
    private static final String KEY_TRANSLATE_EXAMPLE = "TranslateExample";  // перевод примера предложения
    private static final String KEY_STATE = "State";
    private static final String KEY_NATIVE_DATA_ID = "NativeDataId";
    private static final String KEY_TRANSLATE_DATA_ID = "TranslateDataId";
    private static final String KEY_ADD_DATE = "AddDate";        // дата добавления
    private static final String KEY_LEARN_DATE = "LearnDate";    // дата выучивания слова
    private static final String KEY_LANGUAGE_LEVEL = "LanguageLevel"; // актуальный уровень языка
    private static final String KEY_COPY_NATIVE = "CopyNative";  // признак вхождения родного слова в другие словари пользователя

    /**
     * The indices follow ALL_KEYS, not the order of the KEY_ declarations; TranslateExample is 11,
     * after AddDate. In the joined cursors the Word columns come first, so these indices work
     * there unchanged.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_TRANSCRIPTION = 2;
    public static final int COL_FLAGS = 3;
    public static final int COL_DICTIONARY_ID = 4;
    public static final int COL_SOUND = 5;
    public static final int COL_EXAMPLE = 6;
    public static final int COL_STATE = 7;
    public static final int COL_NATIVE_DATA_ID = 8;
    public static final int COL_TRANSLATE_DATA_ID = 9;
    public static final int COL_ADD_DATE = 10;
    public static final int COL_TRANSLATE_EXAMPLE = 11;
    public static final int COL_LANGUAGE_LEVEL = 12;
    public static final int COL_COPY_NATIVE = 13;
    public static final int COL_LEARN_DATE = 14;

    /**
     * The 15 names here, in this order, make up the first part of the joined select list. Those
     * cursors repeat names such as Id and ServerId for each table, so columns have to be read by
     * index.
     */
    public static final String[] ALL_KEYS = new String[] {
            KEY_ROWID, KEY_SERVER_ID, KEY_TRANSCRIPTION, KEY_FLAGS, KEY_DICTIONARY_ID, KEY_SOUND, KEY_EXAMPLE,
            KEY_STATE, KEY_NATIVE_DATA_ID, KEY_TRANSLATE_DATA_ID, KEY_ADD_DATE, KEY_TRANSLATE_EXAMPLE, KEY_LANGUAGE_LEVEL,
            KEY_COPY_NATIVE, KEY_LEARN_DATE };

    private static final String DATABASE_TABLE = "Word";

    private SQLiteDatabase db;

    /**
     * The writable handle is opened once here and shared by all queries and writes.
     */
    public WordDBAdapter(DatabaseHelper helper) {
        db = helper.getWritableDatabase();
    }

    /**
     * Сохранить слово в БД
     * @return идентификатор строки слова
     */
    public long insertRow(UUID serverId, String transcription, int flags, UUID dictionaryId, String sound,
                          String example, String translateExample, int state, UUID nativeDataId, UUID translateDataId, Date addDate, Date learnDate,
                          int languageLevel, boolean copyNative) {
        ContentValues initialValues = new ContentValues();
        // serverId, dictionaryId, both data ids and both dates are dereferenced, so passing null
        // for any of them throws NullPointerException before anything is inserted.
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        initialValues.put(KEY_TRANSCRIPTION, transcription);
        initialValues.put(KEY_FLAGS, flags);
        initialValues.put(KEY_DICTIONARY_ID, dictionaryId.toString());
        initialValues.put(KEY_SOUND, sound);
        initialValues.put(KEY_EXAMPLE, example);
        initialValues.put(KEY_TRANSLATE_EXAMPLE, translateExample);
        initialValues.put(KEY_STATE, state);
        initialValues.put(KEY_NATIVE_DATA_ID, nativeDataId.toString());
        initialValues.put(KEY_TRANSLATE_DATA_ID, translateDataId.toString());
        initialValues.put(KEY_ADD_DATE, addDate.getTime());
        initialValues.put(KEY_LEARN_DATE, learnDate.getTime());
        initialValues.put(KEY_LANGUAGE_LEVEL, languageLevel);
        initialValues.put(KEY_COPY_NATIVE, copyNative);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Удалить слово из БД
     */
    public boolean deleteRow(UUID serverId) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // This deletes the Word row only; the WordData rows it references are not touched. It
        // returns true when a row was removed.
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }

    /**
     * Удалить все слова из БД, относящиеся к словарю
     */
    public boolean deleteDictionaryRows(UUID dictionaryServerId) {
        String where = KEY_DICTIONARY_ID + "='" + dictionaryServerId + "'";
        // Deletes every word of the dictionary regardless of State, and returns false when the
        // dictionary had none.
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }

    /**
     * Получить перечень полей для выборки (с присоединением всех полей из WordData с алиасами)
     */
    private String getSelectSql() {
        // keys starts as null, and TextUtils.isEmpty(null) is true, so the first column gets no
        // leading comma. The result reads "w.Id, ..., w.LearnDate, wdn.Id, ..., wdt.RetentionMax".
        // That is 35 columns: Word at 0–14, native WordData at 15–24 and translate WordData at
        // 25–34.
        String keys = null;
        for(String key: ALL_KEYS)
            if (TextUtils.isEmpty(keys))
                keys = "w." + key;
            else
                keys += ", w." + key;

        // These loops append to keys without checking for null, which works because the Word loop
        // above always sets it first.
        for(String key: WordDataDBAdapter.ALL_KEYS)
            keys += ", wdn." + key;

        for(String key: WordDataDBAdapter.ALL_KEYS)
            keys += ", wdt." + key;

        return keys;
    }

    /**
     * Получить все слова из БД
     */
    public Cursor getRows() {
        // Returns Word columns only, with no join and no state filter, so deleted words are
        // included.
        String where = null;
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null,
                null, null, null, null);
        return c;
    }

    /**
     * Получить все слова из БД, относящиеся к словарю
     * @param dictionaryServerId идентификатор словаря на сервере
     * @param deletedState удаленные слова (без них)
     * @param languageLevel актуальные уровни языка
     */
    public Cursor getRows(UUID dictionaryServerId, int deletedState, int languageLevel) {
        // languageLevel is treated as a bit mask, and in SQLite & binds tighter than >. A word
        // matches if its level shares a bit with the mask or its level is 0. Example: with mask 6,
        // level 4 gives 4&6=4 and is included, level 1 gives 0 and is excluded, and level 0 is
        // always included.
        String where = "w." + KEY_DICTIONARY_ID + " = '" + dictionaryServerId + "'"+
                " and w." + KEY_STATE + " <> " + deletedState +
                " and (w." + KEY_LANGUAGE_LEVEL + " & " + languageLevel + " > 0 or w." + KEY_LANGUAGE_LEVEL + " = 0)";

        String sql = "select " + getSelectSql() + " from " + DATABASE_TABLE + " w" +
                " join WordData wdn on wdn." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_NATIVE_DATA_ID +
                " join WordData wdt on wdt." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_TRANSLATE_DATA_ID +
                " where " + where;

        return db.rawQuery(sql, null);
    }

    /**
     * Получить все слова из БД, относящиеся к словарю
     * @param dictionaryServerId идентификатор словаря на сервере
     * @param deletedState удаленные слова (без них)
     */
    public Cursor getRows(UUID dictionaryServerId, int deletedState) {
        // Same joined query as the level-filtered overload, but with no language level condition.
        String where = "w." + KEY_DICTIONARY_ID + " = '" + dictionaryServerId + "'"+
                " and w." + KEY_STATE + " <> " + deletedState;

        String sql = "select " + getSelectSql() + " from " + DATABASE_TABLE + " w" +
                " join WordData wdn on wdn." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_NATIVE_DATA_ID +
                " join WordData wdt on wdt." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_TRANSLATE_DATA_ID +
                " where " + where;

        return db.rawQuery(sql, null);
    }

    /**
     * Получить слово из БД
     * @param serverId идентификатор слова на сервере
     */
    public Cursor getRow(UUID serverId) {
        // No state filter is applied, so a deleted word is still returned. The cursor is empty if
        // the word is unknown or either of its WordData rows is absent.
        String where = "w." + KEY_SERVER_ID + " = '" + serverId  + "' ";

        String sql = "select " + getSelectSql() + " from " + DATABASE_TABLE + " w" +
                " join WordData wdn on wdn." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_NATIVE_DATA_ID +
                " join WordData wdt on wdt." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_TRANSLATE_DATA_ID +
                " where " + where;

        return db.rawQuery(sql, null);
    }

    /**
     * Получить слова, у которых дата добавления относится к интервалу
     * @param dictionaryServerId идентификатор словаря на сервере
     * @param minDate минимальная дата
     * @param maxDate максимальная дата
     * @param deletedState удаленные слова (без них)
     * @param maxRows максимальное количество извлекаемых слов
     */
    public Cursor getRows(UUID dictionaryServerId, Date minDate, Date maxDate, int deletedState, int maxRows) {
        // This query covers the Word table alone, so the column names are not aliased. Both
        // AddDate bounds are strict, and rows come oldest first. The limit keeps only the first
        // maxRows of them; for example, 10 returns at most the ten earliest additions in the
        // window.
        String where = KEY_DICTIONARY_ID + " = '" + dictionaryServerId + "' AND " + KEY_STATE + " <> " + deletedState +
                " AND " + KEY_ADD_DATE + " > " + minDate.getTime() +
                " AND " + KEY_ADD_DATE + " < " + maxDate.getTime();
        String orderBy = KEY_ADD_DATE;
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, orderBy, String.valueOf(maxRows));
        return c;
    }

    /**
     * Получить слова, удовлетворяющие фильтру
     * @param dictionaryServerId идентификатор словаря на сервере
     * @param query строка для фильтрации
     * @param deletedState удаленные слова (без них)
     */
    public Cursor getFilteredRows(UUID dictionaryServerId, String query, int deletedState) {
        // строка фильтра передаётся параметром запроса
        String pattern = "%" + query + "%";
        // A word matches when any of six text fields contains the query as a substring: both
        // sides' Name and Translation, Example and TranslateExample. % and _ inside the query are
        // not escaped, so they act as LIKE wildcards.
        String where = "w." + KEY_DICTIONARY_ID + " = '" + dictionaryServerId + "'" +
                " and w." + KEY_STATE + " <> " + deletedState +
                " and ((wdn." + WordDataDBAdapter.KEY_NAME + " is not null and lower(wdn." + WordDataDBAdapter.KEY_NAME + ") like ?)" +
                " or (wdn." + WordDataDBAdapter.KEY_TRANSLATION + " is not null and lower(wdn." + WordDataDBAdapter.KEY_TRANSLATION + ") like ?)" +
                " or (wdt." + WordDataDBAdapter.KEY_NAME + " is not null and lower(wdt." + WordDataDBAdapter.KEY_NAME + ") like ?)" +
                " or (wdt." + WordDataDBAdapter.KEY_TRANSLATION + " is not null and lower(wdt." + WordDataDBAdapter.KEY_TRANSLATION + ") like ?)" +
                " or (w." + KEY_EXAMPLE + " is not null and lower(w." + KEY_EXAMPLE + ") like ?)" +
                " or (w." + KEY_TRANSLATE_EXAMPLE + " is not null and lower(w." + KEY_TRANSLATE_EXAMPLE + ") like ?))";

        String sql = "select " + getSelectSql() + " from " + DATABASE_TABLE + " w" +
                " join WordData wdn on wdn." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_NATIVE_DATA_ID +
                " join WordData wdt on wdt." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_TRANSLATE_DATA_ID +
                " where " + where;

        // There must be exactly six arguments, one for each ? placeholder in the where clause, all
        // set to the same pattern.
        return db.rawQuery(sql, new String[] { pattern, pattern, pattern, pattern, pattern, pattern });
    }

    /**
     * Получить добавленные в пользовательские словари слова, добавленные в интервале
     */
    public Cursor getUserDictionariesRows(Date minDate, Date maxDate, int deletedState) {
        // Dictionary is joined only for filtering: user dictionaries (null SystemDictionaryId),
        // neither word nor dictionary deleted, and AddDate strictly inside the window. The select
        // list has the same 35-column layout as the other joined reads, ordered newest first.
        String sql = "select " + getSelectSql() + " from " + DATABASE_TABLE + " w " +
                " join WordData wdn on wdn." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_NATIVE_DATA_ID +
                " join WordData wdt on wdt." + WordDataDBAdapter.KEY_SERVER_ID + " = w." + KEY_TRANSLATE_DATA_ID +
                " join Dictionary d on d.ServerId =  w." + KEY_DICTIONARY_ID +
                " where d.SystemDictionaryId is null" +
                " and w." + KEY_STATE + " <> " + deletedState + " and d.State <> " + deletedState +
                " and w." + KEY_ADD_DATE + " > " + minDate.getTime() +
                " and w." + KEY_ADD_DATE + " < " + maxDate.getTime() +
                " order by w." + KEY_ADD_DATE + " desc";

        return db.rawQuery(sql, null);
    }

    /**
     * Обновить слово
     */
    public boolean updateRow(UUID serverId, String transcription, int flags, UUID dictionaryId, String sound,
                             String example, String translateExample, int state, UUID nativeDataId, UUID translateDataId,
                             Date addDate, Date learnDate, int languageLevel, boolean copyNative) {
        // ServerId is only the match key; every other column is overwritten, so callers must pass
        // the current value of any field they do not mean to change.
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TRANSCRIPTION, transcription);
        newValues.put(KEY_FLAGS, flags);
        newValues.put(KEY_DICTIONARY_ID, dictionaryId.toString());
        newValues.put(KEY_SOUND, sound);
        newValues.put(KEY_EXAMPLE, example);
        newValues.put(KEY_TRANSLATE_EXAMPLE, translateExample);
        newValues.put(KEY_STATE, state);
        newValues.put(KEY_NATIVE_DATA_ID, nativeDataId.toString());
        newValues.put(KEY_TRANSLATE_DATA_ID, translateDataId.toString());
        newValues.put(KEY_ADD_DATE, addDate.getTime());
        newValues.put(KEY_LEARN_DATE, learnDate.getTime());
        newValues.put(KEY_LANGUAGE_LEVEL, languageLevel);
        newValues.put(KEY_COPY_NATIVE, copyNative);
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }

    /**
     * Получить количество слов в словаре
     * @param dictionaryId идентификатор словаря, в котором проверяется количество слов.
     * @param deletedState состояние удаленной записи.
     * @return количество слов, добавленных в словарь.
     */
    public long getRowsCount(UUID dictionaryId, int deletedState) {
        // Counts the dictionary's words that are not in deletedState, whatever their language
        // level.
        String sql = "SELECT COUNT(*) FROM " + DATABASE_TABLE +
                " WHERE " + KEY_DICTIONARY_ID + " ='" + dictionaryId +
                "' AND " + KEY_STATE + " <> " + deletedState;

        SQLiteStatement statement = db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Unlike the bit-mask filter in getRows, the level here must match exactly. Example: a level-4
     * word is returned by getRows with mask 6 but not counted here with languageLevel 6.
     */
    public long getRowsCount(UUID dictionaryId, int languageLevel, int deletedState) {
        String sql = "SELECT COUNT(*) FROM " + DATABASE_TABLE +
                " WHERE " + KEY_DICTIONARY_ID + " ='" + dictionaryId +
                "' AND " + KEY_LANGUAGE_LEVEL + " = " + languageLevel +
                " AND " + KEY_STATE + " <> " + deletedState;

        SQLiteStatement statement = db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

}
