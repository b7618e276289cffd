package com.renvofen.malayalamtalkies.model;

import java.util.List;

/**
 * A page of the comments response (Gson; field names are the JSON keys). totalComments counts
 * comments, not pages.
 */
public class CommentsObject {
    private List<Comment> comments;
    private int totalComments;

    public List<Comment> getComments() {
        return comments;
    }

    public int getTotalComments() {
        return totalComments;
    }
}
