package com.renvofen.malayalamtalkies.model;

/**
 * One item of the comments list (Gson; field names are the JSON keys). time is epoch milliseconds,
 * self_vote is the caller's own vote ("YES", "NO" or null), abuse_reason 0 means the caller has not
 * reported it.
 */
public class Comment {
    private Integer comment_id;
    private String user_id;
    private String user_name;
    private String img_url;
    private String content;
    private Object time;
    private int upVotes;
    private int downVotes;
    private String self_vote;
    private String reply_count;
    private boolean is_moderated;
    private int abuse_reason;

    public Integer getCommentId() {
        return comment_id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getUserName() {
        return user_name;
    }

    public String getImgUrl() {
        return img_url;
    }

    public String getContent() {
        return content;
    }

    public Object getTime() {
        return time;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public void setUpVotes(Integer upVotes) {
        this.upVotes = upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public void setDownVotes(Integer downVotes) {
        this.downVotes = downVotes;
    }

    public String getSelfVote() {
        return self_vote;
    }

    public void setSelfVote(String self_vote) {
        this.self_vote = self_vote;
    }

    public String getReply_count() {
        return reply_count;
    }

    public boolean getIsModerated() {
        return is_moderated;
    }

    public int getAbuseReason() {
        return abuse_reason;
    }
}
