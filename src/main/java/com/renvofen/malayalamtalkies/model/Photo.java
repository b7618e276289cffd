package com.renvofen.malayalamtalkies.model;

import java.io.Serializable;

/**
 * One photo of the home feed's photo channel (Gson; field names are the JSON keys).
 */
public class Photo implements Serializable {
    private String code;
    private String previewImage;

    public String getCode() {
        return code;
    }

    public String getPreviewImage() {
        return previewImage;
    }
}
