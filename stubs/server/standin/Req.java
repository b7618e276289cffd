// One request as the stand-in server's handlers see it: method, host, path, query and form fields.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class Req {
    public final String method;
    public final String scheme;
    public final String host;
    public final String path;
    public final Headers headers;
    public final Map<String, String> query;
    public final Map<String, String> form;
    Matcher match;

    Req(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        method = ex.getRequestMethod();
        scheme = ex instanceof HttpsExchange ? "https" : "http";
        headers = ex.getRequestHeaders();
        String h = uri.getHost() != null ? uri.getHost() : headers.getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        path = uri.getPath() == null ? "/" : uri.getPath();
        query = decode(uri.getRawQuery());
        String type = headers.getFirst("Content-Type");
        String body = read(ex.getRequestBody());
        form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? decode(body) : new LinkedHashMap<String, String>();
    }

    /** A group of the route's path pattern. */
    public String group(int i) {
        return match.group(i);
    }

    /** A query field, else a form field, else null. */
    public String param(String name) {
        return query.containsKey(name) ? query.get(name) : form.get(name);
    }

    public int intParam(String name, int fallback) {
        String v = param(name);
        return v != null && v.matches("\\d{1,9}") ? Integer.parseInt(v) : fallback;
    }

    /** Scheme and host this request came to, e.g. "https://feeds.example". */
    public String base() {
        return scheme + "://" + host;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }
}
