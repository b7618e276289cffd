// The downloader example: the video player's part of HttpDownloader, through StringDownloader,
// against the stand-in server's media files (stubs/data/hls). Loads the master playlist and keeps
// its cookie, then a byte range of a media playlist it names, then a file that does not exist.
// Run: mvn -q test -Dtest=standin.Download
package standin;

import com.akamai.media.hls.httpdownloaders.StringDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Download {

    private static final String MASTER = "http://media.cinemaportal.example/hls/trailer.m3u8";

    @Test
    public void download() throws Exception {
        Device.connect();
        StringDownloader downloader = new StringDownloader();

        String master = downloader.loadFile(MASTER, null, true);
        System.out.println("== " + MASTER + ": " + downloader.getLastHttpResponseCode() + ", cookies kept " + downloader.getCookies());
        System.out.println(master);

        String media = null;
        for (String line : master.split("\n")) {
            if (media == null && !line.isEmpty() && !line.startsWith("#")) {
                media = new URL(new URL(MASTER), line.trim()).toString();
            }
        }
        String part = downloader.loadFile(media, "bytes=0-99", false);
        System.out.println("== " + media + " (bytes=0-99): " + downloader.getLastHttpResponseCode() + ", "
                + (part == null ? "nothing" : part.getBytes(StandardCharsets.UTF_8).length + " bytes") + " read");

        String missing = new URL(new URL(MASTER), "missing.m3u8").toString();
        String none = downloader.loadFile(missing, null, false);
        System.out.println("== " + missing + ": loadFile gave " + none + ", code kept " + downloader.getLastHttpResponseCode());
    }
}
