/*
 * Small stand-in for LitePal (org.litepal), written for this app: a query built up by
 * LitePal.where / select / order and run by find, findFirst or findLast.
 */
package org.litepal;

import org.litepal.crud.Tables;

import java.util.List;

/**
 * Unlike LitePal's FluentQuery, nothing but where can be chained here: columns and order come only
 * from the static LitePal.select and LitePal.order, and there is no limit or offset.
 */
public class FluentQuery {
    String[] columns;
    String where;
    String[] whereArgs;
    String orderBy;

    /** conditions[0] is the SQL condition with ? placeholders, the rest are its arguments. */
    public FluentQuery where(String... conditions) {
        if (conditions != null && conditions.length > 0) {
            where = conditions[0];
            whereArgs = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, whereArgs, 0, whereArgs.length);
        }
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return Tables.find(modelClass, columns, where, whereArgs, orderBy, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = Tables.find(modelClass, columns, where, whereArgs, orderBy == null ? "id asc" : orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T findLast(Class<T> modelClass) {
        List<T> list = Tables.find(modelClass, columns, where, whereArgs, orderBy == null ? "id asc" : orderBy, null);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
