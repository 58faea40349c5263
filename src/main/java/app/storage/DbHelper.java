/*
 * Opens the app's SQLite database through SQLiteOpenHelper at version 1. Its create and upgrade
 * hooks are empty, so this class puts no tables in the file.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库
 */
class DbHelper extends SQLiteOpenHelper {
    //数据库名
    private static final String DATABASE_NAME = "trafficpolice.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onUpgrade is
     * empty, so the schema stays as it was.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * DatabaseManager runs no queries of its own, so no table is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
