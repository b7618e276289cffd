package com.renvofen.malayalamtalkies.model;

/**
 * The signed-in user: "sub" comes from the id token's payload, the rest from the token response
 * (Gson, also to and from the saved preferences). expires_in is in milliseconds, loginTime is epoch
 * milliseconds.
 */
public class User {
    private String sub;
    private String id_token;
    private String access_token;
    private String refresh_token;
    private long expires_in;
    private long loginTime;

    public String getSub() {
        return sub;
    }

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
