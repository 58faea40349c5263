/*
 * Opens search.db at version 1 and creates a single search table that holds an autoincrement id
 * and a column of search terms.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 搜索数据库
 */
@SuppressWarnings("WeakerAccess")
class SearchDbHelper extends SQLiteOpenHelper {
    //数据表名
    public static final String TABLE_SEARCH = "search";
    //数据库名
    private static final String DATABASE_NAME = "search.db";
    // 搜索表中的字段
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SEARCH = "search";
    private static final int DATABASE_VERSION = 1;

    public SearchDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because the search column is UNIQUE and NOT NULL, inserting a term that is already
        // stored, or null, violates a constraint. SQLiteDatabase.insert then returns -1 instead of
        // adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH
                + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SEARCH + " VARCHAR(50)NOT NULL UNIQUE" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
