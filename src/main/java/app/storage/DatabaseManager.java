/*
 * Keeps one process-wide DatabaseManager around a DbHelper, created lazily with double-checked
 * locking on the volatile instance. startTransaction opens the writable database and begins a
 * transaction on it.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库管理
 */

public class DatabaseManager {
    private DbHelper helper;
    private static volatile DatabaseManager instance;

    private DatabaseManager(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * Only the context from the first call builds the helper; later calls ignore their argument.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 开启事物
     */
    public long startTransaction() {
        long id = 0;

        try {
            SQLiteDatabase sql_Db = helper.getWritableDatabase();
            sql_Db.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

}
