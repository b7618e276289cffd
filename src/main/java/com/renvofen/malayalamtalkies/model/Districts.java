package com.renvofen.malayalamtalkies.model;

/**
 * One item of the districts feed's "district" list (Gson; field names are the JSON keys).
 */
public class Districts {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
