package com.renvofen.malayalamtalkies.model;

import java.io.Serializable;

/**
 * One "article" item of a channel, video-gallery or your-review feed (Gson; field names are the
 * JSON keys). Lists of it travel as a Serializable intent extra.
 */
public class Movie implements Serializable {
    private String title;
    private String code;
    private String articleUrl;
    private String imgWeb;
    private String imgMob;
    private String thumbnail;
    private String mmPosterImg;
    private String youTubePosterImg;
    private String video;
    private String videoMM;
    private String videoYoutube;

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getArticleUrl() {
        return articleUrl;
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

    public String getMmPosterImg() {
        return mmPosterImg;
    }

    public String getYouTubePosterImg() {
        return youTubePosterImg;
    }

    public String getVideo() {
        return video;
    }

    public String getVideoMM() {
        return videoMM;
    }

    /** Comma-separated YouTube URLs. */
    public String getVideoYoutube() {
        return videoYoutube;
    }
}
