/*
 * Wraps one image path; no field is marked @Expose.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

/**
 * Function:相册图片对象类
 */
public class Photo implements Serializable {

    public String photoPath;

}
