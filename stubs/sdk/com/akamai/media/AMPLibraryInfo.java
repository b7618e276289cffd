// Stand-in for the Akamai AMP player library's version info, which HttpDownloader puts in its User-Agent.
package com.akamai.media;

public class AMPLibraryInfo {

    public static String VERSION = "stand-in";
}
