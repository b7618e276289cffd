// Example subclass of HttpDownloader, as the player library would write one: reads the body as a UTF-8 String (e.g. a playlist).
package com.akamai.media.hls.httpdownloaders;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StringDownloader extends HttpDownloader<String> {

    @Override
    String getTag() {
        return "StringDownloader";
    }

    @Override
    int getLengthInBytes(String object) {
        return object.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String readInputStream(BufferedInputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            if (mCancel) {
                return null;
            }
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
