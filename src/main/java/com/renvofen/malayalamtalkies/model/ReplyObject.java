package com.renvofen.malayalamtalkies.model;

import java.util.List;

/**
 * A page of the replies response (Gson; field names are the JSON keys). totalReplies counts
 * replies, not pages.
 */
public class ReplyObject {
    private List<Reply> replies;
    private int totalReplies;

    public List<Reply> getReplies() {
        return replies;
    }

    public int getTotalReplies() {
        return totalReplies;
    }
}
