/*
 * Read-only Gson model of an express company choice: two exposed fields with getters only.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 快递公司（选择列表项）
 */
public class CompnyBean implements Serializable {
    @Expose
    private int companyNo;//快递单位代码
    @Expose
    private String companyName;//快递公司名称

    public int getCompanyNo() {
        return companyNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Returns the company name alone, so list widgets that call toString show it.
     */
    @Override
    public String toString() {
        // Returns null when the name is missing.
        return companyName;
    }
}
