package com.renvofen.malayalamtalkies.model;

import java.io.Serializable;

/**
 * One trailer of a trailer section (Gson; field names are the JSON keys).
 */
public class Article implements Serializable {
    private String title;
    private String videoUrl;
    private String imgWeb;
    private String imgMob;
    private String thumbnail;

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getImgWeb() {
        return imgWeb;
    }

    public String getImgMob() {
        return imgMob;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
