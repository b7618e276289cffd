package com.renvofen.malayalamtalkies.model;

import java.io.Serializable;

/**
 * One item of an article's "relatedArticles" (Gson; field names are the JSON keys).
 */
public class RelatedArticle implements Serializable {
    private String title;
    private String relatedArticleUrl;

    public String getTitle() {
        return title;
    }

    public String getRelatedArticleUrl() {
        return relatedArticleUrl;
    }
}
