/*
 * A violation rule with code, text, points and fines; isSelected has no @Expose.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IllegalRule implements Serializable {
    @Expose
    public String illegalCode; //违法代码
    @Expose
    public String content; //违法记录
    @Expose
    public String points;
    @Expose
    public String fines;

    public boolean isSelected; //是否选中

    /**
     * Two rules are equal when their illegalCode strings are equal, ignoring content, points,
     * fines and isSelected; any non-IllegalRule gives false. This object's illegalCode must be
     * non-null or the call throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IllegalRule) {
            return illegalCode.equals(((IllegalRule) obj).illegalCode);
        }
        return false;
    }

}
