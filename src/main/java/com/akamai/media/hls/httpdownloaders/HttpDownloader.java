/*
 * Downloads one URL over HttpURLConnection and hands the buffered response body to a subclass,
 * which turns it into T and reports its byte length. loadFile checks and cleans the path, and
 * swaps a non-standard host for an IP address with a Host header. read then opens the request
 * through preProcess, parses the body, and passes the result to postRead, which records bandwidth,
 * optional cookies and the final URL. Connection, stream, response code, expiration, bandwidth and
 * cookies live in fields that each download overwrites, so the getters report the latest download.
 * cancelDownload sets a volatile flag from any thread, and on older SDKs it also closes the stream
 * and connection.
 */
package com.akamai.media.hls.httpdownloaders;

import android.os.Build;
import android.util.Log;

import com.akamai.media.AMPLibraryInfo;
import com.akamai.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class HttpDownloader<T> {
    /**
     * Connection of the current download: replaced in preProcess, disconnected in read's finally
     * block, and possibly set to null by cancelDownload.
     */
    HttpURLConnection mConnection = null;
    BufferedInputStream mInputStream = null;
    /**
     * Expires header in milliseconds since the epoch, as returned by
     * HttpURLConnection.getExpiration, which gives 0 when the header is missing.
     */
    private long mExpiration = 0;
    /**
     * Kilobits per second of the last download with a positive length; failed downloads leave the
     * previous value.
     */
    private int mBandwidth = 0;
    /**
     * Reset to 0 at the start of each preProcess, so it stays 0 when the request fails before a
     * status arrives.
     */
    private int mLastHttpResponseCode = 0;

    /**
     * Volatile so that a cancel from another thread is seen by the downloading thread; loadFile
     * never clears it.
     */
    protected volatile boolean mCancel= false;
    /**
     * Name-to-value map sent as the Cookie header on every request while it is non-null.
     */
    private Hashtable<String, String> mCookies = null;
    /**
     * An empty string means no Referer header is sent.
     */
    private String mReferer = "";

    /**
     * Final URL of the last successful download, taken after any redirects were followed.
     */
    private String mProcessedURL = null;
    /**
     * Once set it stays true, because no code here resets it.
     */
    private boolean mOutOfMemoryRaised = false;

    abstract String getTag();

    /**
     * Used only for bandwidth; a value of zero or less skips the bandwidth calculation and the log
     * line.
     */
    abstract int getLengthInBytes(T object);

    /**
     * Returning null makes read return null and skip postRead.
     */
    public abstract T readInputStream(BufferedInputStream stream) throws IOException;

    protected static final int READ_BUFFER_SIZE = 4096;
    /**
     * 2048 * 1024 = 2097152 bytes, that is 2 MiB.
     */
    protected static final int STORE_BUFFER_SIZE = 2048 * 1024;

    /**
     * Returns null for an empty or malformed path, a 4xx or 5xx status, a null parse or any caught
     * error; rangeHeader is sent verbatim as Range.
     */
    public T loadFile(String pathToFileToRetrieve, String rangeHeader, boolean readCookies) {
        T result = null;
        //make some quick validation tests
        Inputs input = checkInputs(pathToFileToRetrieve);
        if (input != null) {
            //keep some timer
            long startTime = System.currentTimeMillis();

            result = read(input, rangeHeader, readCookies, startTime);
        }
        return result;
    }

    private T read(Inputs input, String rangeHeader, boolean readCookies, long startTime) {
        T result = null;
        try {
            boolean canProceed = preProcess(input, rangeHeader);
            if (!canProceed) return null;

            // get the stream to the data- wrap with a buffered stream for some speed improvement
            mInputStream = new BufferedInputStream(mConnection.getInputStream(), READ_BUFFER_SIZE);

            result = readInputStream(mInputStream);
            // A null result leaves the bandwidth, cookies and processed URL from the previous
            // download in place.
            if (result == null) return null;

            // some more timing
            long ellapsedTimeMillis = System.currentTimeMillis() - startTime;

            postRead(input.getPath(), readCookies, ellapsedTimeMillis, result);

        } catch (UnknownHostException ex1) {
            // Try again with the connection's URL if its host is non-standard
            URL iPURL = mConnection.getURL();
            // The retry goes back through loadFile and its result replaces this one; for a
            // standard host the result stays null.
            if (Utils.isNonStandardHost(iPURL.getHost())) {
                result = loadFile(iPURL.toString(), rangeHeader, readCookies);
            }
        } catch (IOException ioEx) {
            try {
                // The status is read again so that getLastHttpResponseCode shows the failing code
                // even when the body stream throws.
                mLastHttpResponseCode = mConnection.getResponseCode();
            } catch (Exception e) {
                reportException(e, input.getPath());
            }
            reportException(ioEx, input.getPath());
        } catch (OutOfMemoryError err) {
            // The flag lets callers tell memory exhaustion apart from other failures, since all of
            // them return null.
            mOutOfMemoryRaised = true;
            reportException(err, input.getPath());
        } catch (Exception ex) {
            reportException(ex, input.getPath());
        }
        finally {
            // Cancelled or not, the connection is released. On older SDKs cancelDownload has
            // already disconnected it and set it to null.
            if(mConnection != null)
               mConnection.disconnect();
        }
        return result;
    }

    private void reportException(Throwable ex, String path) {
        Log.e(getTag(), ex.getClass().getCanonicalName() + ": " + ex);
        Log.e(getTag(), "Url: " + path);
        ex.printStackTrace();
    }

    private void postRead(String path, boolean readCookies, long ellapsedTimeMillis, T result) {
        // compute and log the download bandwidth
        reportBandwidth(path, ellapsedTimeMillis, result);

        if (readCookies) {
            // startFresh is true, so the stored cookies are replaced by this response's Set-Cookie
            // values rather than merged.
            readCookies(mConnection, false, true);
        }

        // getURL reflects any redirects that were followed, so it can differ from the requested
        // path.
        mProcessedURL = mConnection.getURL().toString();
    }

    private void reportBandwidth(String path, long ellapsedTimeMillis, T result) {
        if (result != null) {
            int fileLength = getLengthInBytes(result);
            if (fileLength > 0) {
                mBandwidth = calculateBandwidth(fileLength, ellapsedTimeMillis);
                // Takes the text after the last slash; with no slash, lastIndexOf gives -1 and the
                // whole path is kept.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                String prettify = prettyPrintFileSize(fileLength);

                Log.d(getTag(), "Downlad complete. File: " + fileName + ". Size: " + prettify + ", Bandwidth: " + mBandwidth + "KB/s");

            }
        }
    }

    /**
     * Uses integer division: 1536 bytes gives "1KB", while exactly 1024 is not above the threshold
     * and gives "1024bytes".
     */
    private String prettyPrintFileSize(int fileLength) {
        String prettify;
        if (fileLength > 1024) {
            int size = fileLength / 1024;
            prettify = String.valueOf(size) + "KB";
        } else {
            prettify = String.valueOf(fileLength) + "bytes";
        }
        return prettify;
    }

    private int calculateBandwidth(int fileLength, long ellapsedTimeMillis) {
        long bandwidthLong;
        // Bits per millisecond, which is the same as kilobits per second. For example, 512000
        // bytes in 2000 ms gives 4096000 / 2000 = 2048.
        // A download within the same millisecond counts as 1 ms.
        bandwidthLong = (fileLength * 8) / Math.max(ellapsedTimeMillis, 1);
        return (int) bandwidthLong;
    }

    /**
     * All request properties are set before getExpiration and getResponseCode, because those calls
     * send the request, and HttpURLConnection rejects new properties once it is connected.
     */
    private boolean preProcess(Inputs input, String rangeHeader) throws IOException {
        mLastHttpResponseCode = 0;
        mConnection = (HttpURLConnection) input.getUrl().openConnection();
        String userAgentValue = String.format("Android SDK HW (%s; %s; %s; %s)", AMPLibraryInfo.VERSION, Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
        Log.d(getTag(), userAgentValue);
        if (input.getHostHeader() != null) {
            // The URL may now point at an IP address, so the original host name still reaches the
            // server through the Host header.
            mConnection.setRequestProperty("Host",input.getHostHeader());
        }
        mConnection.setRequestProperty("User-Agent", userAgentValue);
        if (mReferer.length() > 0) {
            mConnection.setRequestProperty("Referer", mReferer);
        }

        if (rangeHeader != null) {
            mConnection.addRequestProperty("Range", rangeHeader);
        }

        // Add cookies for the request if we are provided with them
        if (mCookies != null) {
            writeCookies(mConnection, mCookies);
        }

        // get the expiration date
        mExpiration = mConnection.getExpiration();

        mLastHttpResponseCode = mConnection.getResponseCode();
        // Only 4xx and 5xx abort the download: 404 returns false, while 200, 206 or 304 go on to
        // read the body.
        if (mLastHttpResponseCode >= 400 && mLastHttpResponseCode < 600) {
            String sub = input.getPath().substring(input.getPath().lastIndexOf('/') + 1);
            Log.e(getTag(), "Aborting download [HTTP response code " + mLastHttpResponseCode + "] for " + sub);
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null or empty path or for a URL that cannot be built, which makes
     * loadFile return null without connecting.
     */
    private Inputs checkInputs(String pathToFileToRetrieve) {
        Inputs input = null;
        if (pathToFileToRetrieve == null || (pathToFileToRetrieve.isEmpty())) {
            Log.e(getTag(), "URL to download is null or empty");
            return null;
        }

        //print name of file that is about to be downloaded
        Log.d(getTag(), "Downloading file: " + pathToFileToRetrieve.substring(pathToFileToRetrieve.lastIndexOf('/') + 1));
        String cleanedUpURL = cleanPath(pathToFileToRetrieve);
        URL url;
        String hostHeader = null;
        try {
            url = new URL(cleanedUpURL);
            // The host name is kept for the Host header before Utils swaps it for an IP address in
            // the URL.
            if (Utils.isNonStandardHost(url.getHost())) {
                hostHeader = url.getHost();
                url = Utils.setIPasHost(url);
            }
        } catch (Exception e) {
            Log.e(getTag(), cleanedUpURL + " " + e.getMessage());
            return input;
        }
        // The cleaned string is kept for logging and for the retry path, and the possibly
        // rewritten URL is kept for the connection.
        input = new Inputs(cleanedUpURL, url, hostHeader);
        return input;
    }

    private String cleanPath(String pathToFileToRetrieve) {
        StringBuilder sb = new StringBuilder(pathToFileToRetrieve);
        //check if url has unexpected char at the first position
        if (sb.charAt(0) == '"') {
            sb.deleteCharAt(0);
        }
        //check if url has unexpected char at the last position
        if (sb.charAt(sb.length() - 1) == '"') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public Hashtable<String, String> getCookies() {
        // An empty table is reported as null, so callers need to check only one case.
        return ((mCookies != null && !mCookies.isEmpty()) ? mCookies : null);
    }

    public void setCookies(Hashtable<String, String> cookies) {
        // The table is kept by reference, so a later readCookies clears and refills this same
        // table.
        mCookies = cookies;
    }

    // Build the Cookie header for the url connection
    public void writeCookies(HttpURLConnection urlConn, Hashtable<String, String> cookies) {
        String cookiesStr = "";
        Enumeration<String> enumKeys = cookies.keys();
        while (enumKeys.hasMoreElements()) {
            String theKey = enumKeys.nextElement();
            cookiesStr += theKey + "=" + cookies.get(theKey);
            if (enumKeys.hasMoreElements()) {
                cookiesStr += "; ";
            }
        }

        urlConn.setRequestProperty("Cookie", cookiesStr);
    }

    // Collect Set-Cookie headers to send back on future requests
    public void readCookies(HttpURLConnection urlConn, boolean printCookies, boolean startFresh) {
        // Header index 0 is the status line, whose key is null and would end the loop at once, so
        // reading starts at 1.
        int i = 1;
        String hdrKey;
        // Get all the cookies from the header
        if (mCookies == null) {
            mCookies = new Hashtable<String, String>();
        }
        if (startFresh) {
            mCookies.clear();
        }
        while ((hdrKey = urlConn.getHeaderFieldKey(i)) != null) {
            if (hdrKey.equalsIgnoreCase("Set-Cookie")) {
                String cookieVal = urlConn.getHeaderField(i);
                String cookie = null;
                int semColonPos = cookieVal.indexOf(";");
                // Only the part before the first semicolon is kept, so "id=42; Path=/" stores id
                // as 42; a cookie with no semicolon is skipped.
                if (cookieVal != null && semColonPos > 0) {
                    cookie = cookieVal.substring(0, semColonPos);
                    int index = cookie.indexOf("=");
                    if (index != -1) {
                        // When a name repeats within one response, the first value wins.
                        if (!mCookies.containsKey(cookie.substring(0, index))) {
                            mCookies.put(cookie.substring(0, index), cookie.substring(index + 1));
                            if (printCookies) {
                                System.out.println("Reading Key: " + cookie.substring(0, index));
                                System.out.println("        Val: " + cookie.substring(index + 1));
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    public boolean getDownloadCanceled() {
        return mCancel;
    }

    // Set a flag to cancellation
    public void cancelDownload() {
        Log.d(getTag(), "Cancel download requested");
        mCancel = true;
        // KITKAT_WATCH is API 20: up to that level the stream is closed to unblock a reading
        // thread, and newer SDKs only set the flag.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
            if(mInputStream != null){
                try{
                    mInputStream.close();
                    mInputStream.notify();
                } catch(IOException ioEx){

                } catch(Exception ex){

                }
                try{
                    // The disconnect runs only when a stream exists, and setting the connection to
                    // null makes read's finally block skip a second disconnect.
                    if(mConnection != null){
                        mConnection.disconnect();
                        mConnection = null;

                    }
                } catch(Exception ex) {

                }
            }
        }
    }

    /**
     * Must be called before reusing this instance after a cancel, since nothing else clears the
     * flag.
     */
    public void resetCancelDownload() {
        mCancel = false;
    }

    public int getLastHttpResponseCode() {
        return mLastHttpResponseCode;
    }

    // Get the bandwidth we used to download the file
    public int getBandwidth() {
        return mBandwidth;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public void setReferer(String value) {
        mReferer = value;
    }

    public String getProcessedURL() {
        return mProcessedURL;
    }

    public boolean isOutOfMemoryRaised() {
        return mOutOfMemoryRaised;
    }
}
