/*
 * Small stand-in for LitePal (org.litepal), written for this app: the static entry points the app
 * calls, run against the SQLite database that Tables keeps.
 */
package org.litepal;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.Tables;

import java.util.Collection;
import java.util.List;

public class LitePal {

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery select(String... columns) {
        FluentQuery query = new FluentQuery();
        query.columns = columns;
        return query;
    }

    public static FluentQuery order(String column) {
        FluentQuery query = new FluentQuery();
        query.orderBy = column;
        return query;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return Tables.find(modelClass, null, null, null, null, null);
    }

    /** Saves each record in one transaction; a null or empty collection saves nothing. */
    public static <T extends LitePalSupport> void saveAll(Collection<T> collection) {
        if (collection != null && !collection.isEmpty()) {
            Tables.saveAll(collection);
        }
    }

    /** Deletes row {@code id} and the rows of other tables that point to it. */
    public static int delete(Class<?> modelClass, long id) {
        return Tables.delete(modelClass, "id = ?", new String[]{String.valueOf(id)});
    }

    /** conditions as in where(); none deletes every row. Rows pointing to the deleted ones go too. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        FluentQuery query = new FluentQuery().where(conditions);
        return Tables.delete(modelClass, query.where, query.whereArgs);
    }
}
