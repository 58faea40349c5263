/*
 * Holds a ban-breaking query record: deckCarNo and id carry Gson's @Expose, while the syleTo list
 * and its fields carry the project's FieldOption marker instead.
 */
package com.tornerel.trafficpolice.bean;

import com.tornerel.trafficpolice.base.FieldOption;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 闯禁令—查询記錄單
 */
public class BanbreakQueryRecord implements Serializable {

    @Expose
    public String deckCarNo; //车牌
    @Expose
    public int id;
    @FieldOption
    public List<SyleTo> syleTo;

    /**
     * Static nested class, so Gson or a caller can create it without an outer instance.
     */
    public static class SyleTo {
        @FieldOption
        public String address; //地址
        @FieldOption
        public String timeAgo; //几时几刻
        @FieldOption
        public int id;
    }
}
