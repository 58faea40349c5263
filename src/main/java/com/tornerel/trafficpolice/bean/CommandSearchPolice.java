/*
 * Holds one officer entry for command search, stored through LitePal and mapped by Gson, with
 * group ids and group names kept in two separate arrays.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class CommandSearchPolice extends LitePalSupport implements Serializable {

    @Expose
    public long[] groupIds;
    @Expose
    public String[] groupNames;   //直接传递数据结构，不要限定名和度
    @Expose
    public String plateNo;
    @Expose
    public String string;
    @Expose
    public String userName;
    @Expose
    public long departmentId;
    @Expose
    public String departmentName;
    @Expose
    public boolean isline;
    @Expose
    public int type;
    @Expose
    public double latitude;
    @Expose
    public double longitude;

    @Expose
    public long userId;

    @Expose
    public String telNum;

    /**
     * Scans groupIds in order and returns true on the first match; a null or empty array gives
     * false. Example: with groupIds {3, 7}, groupId 7 returns true and 5 returns false.
     */
    public boolean contains(long groupId) {
        if (groupIds != null && groupIds.length > 0) {
            for (long id : groupIds) {
                if (id == groupId) {
                    return true;
                }
            }
        }
        return false;
    }

}
