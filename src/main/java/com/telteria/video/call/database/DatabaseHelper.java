/*
 * Stores report records in one SQLite table keyed by `cid` and `type`, each with a retry counter,
 * the JSON text and a save time. The singleton opens a writable database in its constructor into a
 * static handle that every query method shares. `saveReportData` inserts a row with retry count 1,
 * `updateReportRetryTime` overwrites the count, `getFailedJsonObject` returns rows whose count is
 * at most 3, and `deleteReportData` removes a key's rows. The table is created at version 1, and
 * the upgrade hook does nothing.
 */
package com.telteria.video.call.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteria.video.base.core.VideoContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "telteriaStats.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "telteriaStats";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_CID = "cid";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_RETRY_COUNT = "retry_count";
    /**
     * Opened once in the constructor. Every read and write below goes through this handle, so all
     * of them depend on `getInstance` having succeeded.
     */
    private static SQLiteDatabase database;
    private static DatabaseHelper instance = null;

    /**
     * The database is opened eagerly here with the context from `VideoContext`. If the first open
     * throws it is tried once more, and a second failure propagates out of `getInstance`.
     */
    private DatabaseHelper() {
        super(VideoContext.getInstance().getAndroidContext(), DB_NAME, null, DB_VERSION);
        try {
            database = getWritableDatabase();
        } catch (Exception ex) {
            database = getWritableDatabase();
        }
    }

    /**
     * Creates the helper on the first call and returns the same object afterwards.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * Each call inserts a new row; a repeated `cid`/`type` pair is not merged, so several rows can
     * share a key. The time is epoch milliseconds, and the retry count starts at 1.
     */
    public void saveReportData(String cid, JSONObject data, String type) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CID, cid);
        values.put(COLUMN_DATA, data.toString());
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_TIME, System.currentTimeMillis());
        values.put(COLUMN_RETRY_COUNT, 1);
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row matching both `cid` and `type`. The values are bound as arguments, not
     * spliced into the SQL.
     */
    public void deleteReportData(String cid, String type) {
        String where = COLUMN_CID + " = ? and " + COLUMN_TYPE + " = ?";
        String[] whereArgs = {cid, type};
        database.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Sets `retry_count` on every matching row to exactly `retryTime`; the stored value is
     * replaced, not incremented.
     */
    public void updateReportRetryTime(String cid, String type, int retryTime) {
        String where = COLUMN_CID + " =? and " + COLUMN_TYPE + " =?";
        String[] whereArgs = {cid, type};
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_RETRY_COUNT, retryTime);
        database.update(TABLE_NAME, contentValues, where, whereArgs);
    }

    /**
     * Returns null when no row matches. With several matching rows the loop overwrites
     * `reportInfo`, so the last row the cursor yields is returned.
     */
    public DatabaseReportInfo getSaveReportData(String cid, String type) {
        DatabaseReportInfo reportInfo = null;
        String where = COLUMN_CID + "=? and " + COLUMN_TYPE + " =?";
        String[] whereArgs = {cid, type};
        Cursor cursor = database.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                reportInfo = new DatabaseReportInfo();
                reportInfo.cid = cursor.getString(cursor.getColumnIndex(COLUMN_CID));
                reportInfo.jsonObject = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                reportInfo.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                reportInfo.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                reportInfo.retryTime = cursor.getInt(cursor.getColumnIndex(COLUMN_RETRY_COUNT));
            }
        }

        cursor.close();
        return reportInfo;
    }

    /**
     * Returns rows whose `retry_count` is at most 3. For example, a row saved with 1 and later
     * updated to 4 is no longer returned. The result is an empty list when nothing qualifies, and
     * no ordering is requested.
     */
    public List<DatabaseReportInfo> getFailedJsonObject() {
        List<DatabaseReportInfo> list = new ArrayList<>();
        String where = " " + COLUMN_RETRY_COUNT + " <=3";
        Cursor cursor = database.query(TABLE_NAME, null, where, null, null, null, null, null);
        while (cursor.moveToNext()) {
            DatabaseReportInfo reportInfo = new DatabaseReportInfo();
            reportInfo.cid = cursor.getString(cursor.getColumnIndex(COLUMN_CID));
            reportInfo.jsonObject = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
            reportInfo.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            reportInfo.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
            reportInfo.retryTime = cursor.getInt(cursor.getColumnIndex(COLUMN_RETRY_COUNT));
            list.add(reportInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * Runs when the database file is first created. It builds `CREATE TABLE telteriaStats(id
     * integer primary key autoincrement, cid integer,data text,type text,time integer,retry_count
     * integer)`.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder statement = new StringBuilder();
        statement.append("CREATE TABLE ").append(TABLE_NAME + "(");
        statement.append(COLUMN_ID + " integer primary key autoincrement, ");
        statement.append(COLUMN_CID + " integer,");
        statement.append(COLUMN_DATA + " text,");
        statement.append(COLUMN_TYPE + " text,");
        statement.append(COLUMN_TIME + " integer,");
        statement.append(COLUMN_RETRY_COUNT + " integer" + ")");
        db.execSQL(statement.toString());
    }

    /**
     * With `DB_VERSION` at 1 this is not reached for a database built by `onCreate`. Raising the
     * version would reach it, and since it is empty the existing table would stay as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
