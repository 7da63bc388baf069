/*
 * Keeps purchase confirmation data and its signature as text in the Purchase table, one row per
 * server UUID. The class can add a row, overwrite a row matched by ServerId, delete a row by
 * ServerId, or return all rows. All work goes through one writable handle taken from
 * DatabaseHelper in the constructor.
 */
package com.ixdavex.mobilingua.db.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavex.mobilingua.db.DatabaseHelper;

import java.util.UUID;

/**
 * Адаптер для работы с таблицей покупки в БД.
 */
public class PurchaseDBAdapter {

    public static final String KEY_ROWID = "Id";

    private static final String KEY_SERVER_ID = "ServerId";  // идентификатор в БД сервера
    private static final String KEY_DATA = "Data";           // данные подтверждения покупки
    private static final String KEY_SIGNATURE = "Signature"; // подпись подтверждения покупки

    /**
     * These positions follow ALL_KEYS and are valid only for cursors queried with that array.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_SERVER_ID = 1;
    public static final int COL_DATA = 2;
    public static final int COL_SIGNATURE = 3;

    private static final String[] ALL_KEYS = new String[] {
            KEY_ROWID, KEY_SERVER_ID, KEY_DATA, KEY_SIGNATURE };

    private static final String DATABASE_TABLE = "Purchase";

    private SQLiteDatabase db;

    /**
     * The writable handle is opened once here and shared by every method.
     */
    public PurchaseDBAdapter(DatabaseHelper helper) {
        db = helper.getWritableDatabase();
    }

    /**
     * Добавить данные покупки в хранилище.
     */
    public long insertRow(UUID serverId, String data, String signature) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SERVER_ID, serverId.toString());
        initialValues.put(KEY_DATA, data);
        initialValues.put(KEY_SIGNATURE, signature);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Получить данные о покупках.
     * @return курсор с данными о покупках.
     */
    public Cursor getAllRows() {
        String where = null;
        // There is no filter and no ordering, so every purchase is returned in whatever order
        // SQLite yields.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        return c;
    }

    /**
     * Удалить покупку.
     */
    public boolean deleteRow(UUID serverId) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        // Returns true when at least one row with this ServerId was removed.
        return db.delete(DATABASE_TABLE, where, null) != 0;
    }

    /**
     * Обновить данные о покупке.
     */
    public boolean updateRow(UUID serverId, String data, String signature) {
        String where = KEY_SERVER_ID + "='" + serverId + "'";
        ContentValues newValues = new ContentValues();
        // ServerId is written with the same value the where clause matches, so it stays unchanged;
        // only Data and Signature actually change.
        newValues.put(KEY_SERVER_ID, serverId.toString());
        newValues.put(KEY_DATA, data);
        newValues.put(KEY_SIGNATURE, signature);
        // A result of false means no stored purchase had this ServerId.
        return db.update(DATABASE_TABLE, newValues, where, null) != 0;
    }

}
