package com.akamai.media.hls.httpdownloaders;

import java.net.URL;

/**
 * What HttpDownloader.checkInputs hands on: the cleaned path as given, the URL to open (its host
 * may already be an IP) and the original host name for the Host header, or null.
 */
class Inputs {
    private final String mPath;
    private final URL mUrl;
    private final String mHostHeader;

    Inputs(String path, URL url, String hostHeader) {
        mPath = path;
        mUrl = url;
        mHostHeader = hostHeader;
    }

    String getPath() {
        return mPath;
    }

    URL getUrl() {
        return mUrl;
    }

    String getHostHeader() {
        return mHostHeader;
    }
}
