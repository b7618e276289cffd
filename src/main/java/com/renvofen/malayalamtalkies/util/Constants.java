package com.renvofen.malayalamtalkies.util;

public class Constants {

    public static final String VendorName = "ktapp";

    /**
     * FCM topic names; callers add the "/topics/" prefix.
     */
    public static final String[] TOPICS = {"news"};

    /**
     * Bus-map key holding the id a screen gives its request, so it can pick out its own reply.
     */
    public static final String RANDOM_ID = "randomId";

    public static final String SHARE_ARTICLE_TITLE = "Shared from the film news app";

    /**
     * HTML: the share URL is appended straight after it.
     */
    public static final String SHARE_ARTICLE_TEXT = "I found this article and thought you would like it:<br>";
}
