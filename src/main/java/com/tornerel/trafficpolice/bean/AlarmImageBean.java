/*
 * Holds image entries in one exposed list, each entry a URL and a creation date string.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * @Description:报警详情页面需要的报警图片信息
 */
public class AlarmImageBean implements Serializable {
    @Expose
    public List<ImageBean> imageList;

    /**
     * Non-static inner class, so each ImageBean keeps a reference to an enclosing AlarmImageBean,
     * and Java serialization of an ImageBean writes that outer object too.
     */
    public class ImageBean implements Serializable {
        @Expose
        public String url;
        @Expose
        public String createDate;
    }
}
