/*
 * Opens a database file named "upload" at version 1 and creates a table of the same name whose
 * only column is an autoincrement _id.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 上传数据库初始化创表类
 */
public class UploadDbHelper extends SQLiteOpenHelper {

    public static final String UPLOAD_DB_NAME = "upload";
    public static final int DATABASE_VERSION = 1;
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + UPLOAD_DB_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT)";

    private Context context;

    public UploadDbHelper(Context context) {
        super(context, UPLOAD_DB_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every old version falls through to an empty default, so an upgrade leaves the existing
        // table as it is.
        switch (oldVersion) {
            case 1:
            default:
        }
    }
}
