/*
 * Upload result whose videoUrl and videoId are exposed. videoPhotoPath and videoPath lack @Expose,
 * so Gson skips them when it filters by exposure.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class VideoUpload implements Serializable {
    @Expose
    public String videoUrl;
    @Expose
    public String videoId;
    public String videoPhotoPath;
    public String videoPath;
}
