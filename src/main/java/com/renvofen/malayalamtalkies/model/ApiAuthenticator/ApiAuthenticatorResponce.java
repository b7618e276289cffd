package com.renvofen.malayalamtalkies.model.ApiAuthenticator;

/**
 * The stored API key and vendor that KTAPP sends as request headers.
 */
public class ApiAuthenticatorResponce {
    private String token;
    private String vendor;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
