package com.renvofen.malayalamtalkies.model;

/**
 * One item of a comment's replies list (Gson; field names are the JSON keys), with the same
 * meanings as in Comment.
 */
public class Reply {
    private Integer reply_id;
    private String user_id;
    private String user_name;
    private String img_url;
    private String content;
    private Object time;
    private int upVotes;
    private int downVotes;
    private String self_vote;
    private boolean is_moderated;
    private int abuse_reason;

    public Integer getReplyId() {
        return reply_id;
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

    public boolean getIsModerated() {
        return is_moderated;
    }

    public Integer getAbuseReason() {
        return abuse_reason;
    }
}
