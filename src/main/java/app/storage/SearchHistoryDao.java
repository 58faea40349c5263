/*
 * Reads, adds and clears search history in the table defined by SearchDbHelper. Each method opens
 * the database, runs one insert, query or delete, and closes it in finally. Exceptions are caught,
 * so callers receive 0, or an empty or partly filled list, instead of an exception.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tornerel.trafficpolice.bean.SearchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索数据库操作类
 */

public class SearchHistoryDao {
    private SearchDbHelper dbHelper;

    public SearchHistoryDao(Context context) {
        dbHelper = new SearchDbHelper(context);
    }

    public long addSearch(String search) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SearchDbHelper.COLUMN_SEARCH, search);
            // insert returns the new row id, or -1 when the term is already present because of the
            // UNIQUE constraint. The 0 below is returned only after an exception.
            return db.insert(SearchDbHelper.TABLE_SEARCH, null, values);
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }
        return 0;
    }

    public List<SearchInfo> getSearches() {
        List<SearchInfo> searches = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Sorting by _id descending puts the newest search first, since AUTOINCREMENT ids grow
            // with each insert.
            cursor = db.query(SearchDbHelper.TABLE_SEARCH, null, null, null, null, null, SearchDbHelper.COLUMN_ID + " DESC");
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SearchInfo searchInfo = new SearchInfo();
                searchInfo.name = cursor.getString(cursor.getColumnIndex(SearchDbHelper.COLUMN_SEARCH));
                searchInfo.id = cursor.getInt(cursor.getColumnIndex(SearchDbHelper.COLUMN_ID));
                searches.add(searchInfo);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return searches;
    }

    public int clearSearches() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row, and the return value is the number of rows
            // removed.
            return db.delete(SearchDbHelper.TABLE_SEARCH, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return 0;
    }
}
