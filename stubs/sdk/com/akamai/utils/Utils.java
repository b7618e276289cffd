// Stand-in for the Akamai AMP utilities HttpDownloader uses: spotting host names that are not plain DNS names (e.g. with '_') and swapping such a host for its IP.
package com.akamai.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

public class Utils {

    /** True for a name with characters outside letters, digits, '-' and '.'; false for IP literals. */
    public static boolean isNonStandardHost(String host) {
        if (host == null || host.isEmpty() || host.startsWith("[")) {
            return false;
        }
        return !host.matches("[A-Za-z0-9.-]+");
    }

    /** The same URL with its host resolved to an IP address. */
    public static URL setIPasHost(URL url) throws IOException {
        String address = InetAddress.getByName(url.getHost()).getHostAddress();
        return new URL(url.getProtocol(), address, url.getPort(), url.getFile());
    }
}
