package com.renvofen.malayalamtalkies.model;

import java.util.List;

/**
 * One item of the home feed's "home" list (Gson; field names are the JSON keys). The photo channel
 * has no channelname and no title, only photos.
 */
public class HomeChannel {
    private String channelname;
    private String code;
    private String title;
    private String image;
    private List<Photo> photos;

    public String getChannelname() {
        return channelname;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Photo> getPhotos() {
        return photos;
    }
}
