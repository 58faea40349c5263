/*
 * Small stand-in for LitePal (org.litepal), written for this app: the base class of the app's
 * local records. Each subclass is a table; see Tables for the mapping.
 */
package org.litepal.crud;

public class LitePalSupport {
    /** Row id once saved or read back; 0 while unsaved. */
    transient long baseObjId;

    /** Inserts the record, or rewrites its row when it is already saved; false on failure. */
    public boolean save() {
        try {
            Tables.save(this);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Writes the fields that hold non-default values into row {@code id}; returns the rows changed. */
    public int update(long id) {
        // LitePal's setToDefault is missing here, so update never writes zero, false or null.
        return Tables.update(this, id);
    }
}
