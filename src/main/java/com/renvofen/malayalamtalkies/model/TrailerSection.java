package com.renvofen.malayalamtalkies.model;

import java.io.Serializable;
import java.util.List;

/**
 * One item of the trailers feed's "sections" (Gson; field names are the JSON keys).
 */
public class TrailerSection implements Serializable {
    private String sectionname;
    private String sectioncode;
    private List<Article> article;

    public String getSectionname() {
        return sectionname;
    }

    public String getSectioncode() {
        return sectioncode;
    }

    public List<Article> getArticle() {
        return article;
    }
}
