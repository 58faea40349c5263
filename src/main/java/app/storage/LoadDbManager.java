/*
 * Creates one shared LoadDbManager on the first getInstance call and returns that same object on
 * every later call.
 */
package app.storage;

import ds.LoadDatabase;

/**
 * 数据库管理对象
 */

public class LoadDbManager {

    private static LoadDbManager loadDbManager = null;
    private LoadDatabase appDatabase;

    private static final String DATABASE_NAME ="Load.db";

    public static LoadDbManager getInstance() {
        if (loadDbManager == null) {
            loadDbManager = new LoadDbManager();
        }
        return loadDbManager;
    }

}
