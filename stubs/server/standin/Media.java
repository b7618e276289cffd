// Stand-in routes for the trailers feed (sections), each trailer section's paged feed, the video URL resolver, and the video player's embed page.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static standin.Data.array;
import static standin.Data.children;
import static standin.Data.obj;
import static standin.Data.page;
import static standin.Data.pages;
import static standin.Data.str;
import static standin.Data.variant;

final class Media {
    private static final int TRAILERS_PER_PAGE = 6;
    private static final int STREAM_SECONDS = 600;
    private static final String TRAILERS = "/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section";

    private final Data data;
    private final byte[] streamKey = new byte[32];

    private Media(Data data) {
        this.data = data;
        new SecureRandom().nextBytes(streamKey);
    }

    static void register(StandInServer s) {
        Media m = new Media(s.data);
        s.route("GET", null, TRAILERS + "\\.feed\\.json", m::sections);
        s.route("GET", null, TRAILERS + "([^/.]+)\\.feed(?:\\.(\\d{1,6}))?\\.json", m::section);
        s.route("GET", null, "/v3/videos/getUrl/\\d+", m::videoUrl);
        s.route("GET", "www\\.youtube\\.com", "/embed/([\\w-]+)", m::embed);
    }

    /** Every section with its first page of trailers. */
    private Reply sections(Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : data.rows("trailers")) {
            out.add(obj("sectionname", str(s, "name"), "sectioncode", str(s, "code"),
                    "article", array(trailers(page(children(s, "trailers"), 1, TRAILERS_PER_PAGE)))));
        }
        JsonArray feed = new JsonArray();
        feed.add(obj("sections", array(out)));
        return Reply.json(feed);
    }

    /** One section's trailers, page by page: none or 0 is the first page, N is page N. */
    private Reply section(Req req) {
        JsonObject s = data.find("trailers", "code", req.group(1));
        if (s == null) return Reply.error(404, "No such trailer section: " + req.group(1));
        List<JsonObject> all = children(s, "trailers");
        int n = req.group(2) == null ? 1 : Math.max(1, Integer.parseInt(req.group(2)));
        JsonArray feed = new JsonArray();
        feed.add(obj("articles", obj("totalPages", pages(all.size(), TRAILERS_PER_PAGE), "name", str(s, "name"),
                "count", all.size()), "article", array(trailers(page(all, n, TRAILERS_PER_PAGE)))));
        return Reply.json(feed);
    }

    private static List<JsonObject> trailers(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : rows) {
            String image = str(t, "image");
            out.add(obj("title", str(t, "title"), "videoUrl", "https://www.youtube.com/watch?v=" + str(t, "youtube"),
                    "imgWeb", image, "imgMob", variant(image, "_mob"), "thumbnail", variant(image, "_thumb")));
        }
        return out;
    }

    /** The stream path to put after a video's base URL: its manifest with a signed token good for ten minutes. */
    private Reply videoUrl(Req req) {
        String token = "exp=" + (System.currentTimeMillis() / 1000 + STREAM_SECONDS);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(streamKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return Reply.json(obj("ModifiedUrl", "master.m3u8?hdnts=" + token + "~hmac=" + hex));
        } catch (GeneralSecurityException e) {
            return Reply.error(500, String.valueOf(e));
        }
    }

    /** A plain player page for the video the path names. */
    private Reply embed(Req req) {
        // Unlike YouTube's embed page, which holds a player for the video, this page only shows
        // the id as text and plays nothing.
        String id = req.group(1);
        return Reply.html(200, "<!DOCTYPE html><html><head><title>Video " + id + "</title></head>"
                + "<body><p>Video " + id + "</p></body></html>");
    }
}
