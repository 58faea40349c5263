/*
 * LitePal row of one search term, tagged with the search page type and with the user id that
 * AccountManager gives at construction.
 */
package com.tornerel.trafficpolice.bean;

import com.tornerel.trafficpolice.base.AccountManager;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * 历史搜索记录: one row per search, kept per user and per search page type.
 */
public class HistorySearch extends LitePalSupport implements Serializable {
    private String name;
    private int type;
    private String userId;

    public HistorySearch(String name, int type) {
        this.name = name;
        this.type = type;
        // The user id is fixed when the object is built. A record keeps the account it was made
        // under unless setUserId changes it.
        this.userId = AccountManager.getInstance().getUserIdString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
