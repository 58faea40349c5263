/*
 * Pairs an uploaded image's id with its URL.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImgUpload implements Serializable {

    @Expose
    public String imgId;
    @Expose
    public String imgUrl;

    /**
     * Yields only imgId, so a list of two uploads with ids a and b prints as [a, b].
     */
    @Override
    public String toString() {
        return imgId;
    }
}
