package com.renvofen.malayalamtalkies.model.VersionBanner;

/**
 * One advert of the banner reply, filled by hand from its JSON keys.
 */
public class Advts {
    private String description;
    private String url;
    private String engUrl;
    private String eventType;
    private String imgLarge;
    private String imgMedium;
    private String imgSmall;
    private String imgTablet;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEngUrl(String engUrl) {
        this.engUrl = engUrl;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getImgLarge() {
        return imgLarge;
    }

    public void setImgLarge(String imgLarge) {
        this.imgLarge = imgLarge;
    }

    public String getImgMedium() {
        return imgMedium;
    }

    public void setImgMedium(String imgMedium) {
        this.imgMedium = imgMedium;
    }

    public String getImgSmall() {
        return imgSmall;
    }

    public void setImgSmall(String imgSmall) {
        this.imgSmall = imgSmall;
    }

    public String getImgTablet() {
        return imgTablet;
    }

    public void setImgTablet(String imgTablet) {
        this.imgTablet = imgTablet;
    }
}
