/*
 * A home banner's image link, target link and title, with no @Expose annotations.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

public class HomeBanner implements Serializable {

    public String imgUrl;
    public String url;
    public String title;
}
