// Stand-in routes for the API key, channel list, banners, home feed, channel feeds, video gallery and user-review list.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import static standin.Data.array;
import static standin.Data.obj;
import static standin.Data.page;
import static standin.Data.pages;
import static standin.Data.str;
import static standin.Data.variant;

final class Feeds {
    private static final int ARTICLES_PER_PAGE = 10;
    private static final int VIDEOS_PER_PAGE = 6;
    private static final int REVIEWS_PER_PAGE = 5;

    private final Data data;
    private final SecureRandom random = new SecureRandom();

    private Feeds(Data data) {
        this.data = data;
    }

    static void register(StandInServer s) {
        Feeds f = new Feeds(s.data);
        s.route("POST", "apn\\..*", "/token", f::token);
        s.route("GET", null, "/feed_listing\\.feed\\.movie\\.json", f::channelList);
        s.route("GET", null, "/getAdvts", f::banners);
        s.route("GET", null, "/promo/([^/]+)\\.html", f::promoPage);
        s.route("GET", null, "/movie_feed_section\\.feed\\.movieandroid\\.json", f::home);
        s.route("GET", null, "/movie_feed_section([^/.]+)\\.feed(?:\\.(\\d{1,6}))?\\.movieandroid\\.json", f::channelFeed);
        s.route("GET", null, "/feed_sub_section_5\\.feed(?:\\.(\\d{1,6}))?\\.json", f::videoGallery);
        s.route("GET", null, "/v1/yourReview", f::yourReviews);
    }

    /** A new API key on every call; any Authorization value is taken. */
    private Reply token(Req req) {
        return Reply.json(obj("token", new BigInteger(160, random).toString(32), "vendor", "standin", "exp", 3600));
    }

    private Reply channelList(Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ch : data.rows("channels")) out.add(homeChannel(ch));
        return Reply.json(obj("channels", array(out)));
    }

    /** The home feed: every channel as a tile with its newest headline; photos as one item with no name or title. */
    private Reply home(Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ch : data.rows("channels")) {
            if (!"photos".equals(str(ch, "kind"))) {
                out.add(homeChannel(ch));
                continue;
            }
            List<JsonObject> photos = new ArrayList<>();
            for (JsonObject p : data.rows("photos")) {
                photos.add(obj("code", str(p, "code"), "title", str(p, "title"), "previewImage", str(p, "image")));
            }
            out.add(obj("code", str(ch, "code"), "image", str(lead(ch), "image"), "photos", array(photos)));
        }
        return Reply.json(obj("home", array(out)));
    }

    private JsonObject homeChannel(JsonObject ch) {
        JsonObject lead = lead(ch);
        return obj("channelname", str(ch, "channelname"), "code", str(ch, "code"),
                "title", str(lead, "title"), "image", str(lead, "image"));
    }

    /** Title and image that stand for a channel: its newest item, else its own. */
    private JsonObject lead(JsonObject ch) {
        String kind = str(ch, "kind");
        JsonObject first = null;
        if ("articles".equals(kind)) first = data.find("articles", "channel", str(ch, "code"));
        else if ("videos".equals(kind)) first = data.find("videos", null, null);
        else if ("photos".equals(kind)) first = data.find("photos", null, null);
        else if ("yourReview".equals(kind)) {
            JsonObject movie = data.find("movies", "movieId", str(data.find("yourreviews", null, null), "movieId"));
            if (movie != null) first = obj("title", str(movie, "movieTitle"), "image", str(movie, "image"));
        }
        return first != null ? first : ch;
    }

    private Reply channelFeed(Req req) {
        String code = req.group(1);
        JsonObject ch = data.find("channels", "code", code);
        if (ch == null || !"articles".equals(str(ch, "kind"))) return Reply.error(404, "No such channel: " + code);
        List<JsonObject> all = data.where("articles", "channel", code);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : page(all, pageOf(req.group(2)), ARTICLES_PER_PAGE)) {
            String image = str(a, "image");
            items.add(obj("title", str(a, "title"), "code", str(a, "code"),
                    "articleUrl", req.base() + Articles.PATH + str(a, "code") + ".articleandroid.json",
                    "imgWeb", image, "imgMob", variant(image, "_mob"), "thumbnail", variant(image, "_thumb"),
                    "video", "false", "lastModified", str(a, "lastModified")));
        }
        return feed(obj("totalPages", pages(all.size(), ARTICLES_PER_PAGE), "name", str(ch, "channelname"),
                "count", all.size()), items);
    }

    private Reply videoGallery(Req req) {
        List<JsonObject> all = data.rows("videos");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject v : page(all, pageOf(req.group(1)), VIDEOS_PER_PAGE)) {
            String image = str(v, "image");
            List<String> urls = new ArrayList<>();
            String poster = null;
            if (v.has("youtube")) {
                for (JsonElement id : v.getAsJsonArray("youtube")) {
                    urls.add("https://www.youtube.com/watch?v=" + id.getAsString());
                    if (poster == null) poster = "http://img.youtube.com/vi/" + id.getAsString() + "/0.jpg";
                }
            }
            items.add(obj("title", str(v, "title"), "code", str(v, "code"), "video", str(v, "video"),
                    "videoMM", str(v, "videoMM"), "videoYoutube", String.join(",", urls),
                    "mmPosterImg", "true".equals(str(v, "video")) ? image : null, "youTubePosterImg", poster,
                    "imgWeb", image, "imgMob", variant(image, "_mob"), "thumbnail", variant(image, "_thumb")));
        }
        return feed(obj("totalPages", pages(all.size(), VIDEOS_PER_PAGE), "count", all.size()), items);
    }

    /** Movies open for user reviews; page 1 has no offset, later pages ?offset=<page>. */
    private Reply yourReviews(Req req) {
        List<JsonObject> all = data.rows("yourreviews");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject r : page(all, Math.max(1, req.intParam("offset", 1)), REVIEWS_PER_PAGE)) {
            JsonObject m = data.find("movies", "movieId", str(r, "movieId"));
            items.add(obj("code", str(r, "code"), "title", str(m, "movieTitle"), "imgWeb", str(m, "image"),
                    "imgMob", variant(str(m, "image"), "_mob"), "thumbnail", str(m, "thumbnail"),
                    "releaseDate", str(m, "releaseDate")));
        }
        return feed(obj("totalPages", pages(all.size(), REVIEWS_PER_PAGE), "count", all.size()), items);
    }

    /** The active banners, keyed by slot; each url is a page this server serves on the same host. */
    private Reply banners(Req req) {
        JsonObject advts = new JsonObject();
        for (JsonObject b : data.rows("banners")) {
            if (!b.get("active").getAsBoolean()) continue;
            String url = req.base() + "/promo/" + str(b, "page") + ".html";
            String image = str(b, "image");
            advts.add(str(b, "key"), obj("description", str(b, "description"), "url", url, "engUrl", url,
                    "eventType", str(b, "eventType"), "imgLarge", variant(image, "_large"),
                    "imgMedium", variant(image, "_medium"), "imgSmall", variant(image, "_small"),
                    "imgTablet", variant(image, "_tablet")));
        }
        return Reply.json(obj("advts", advts));
    }

    private Reply promoPage(Req req) {
        JsonObject b = data.find("banners", "page", req.group(1));
        if (b == null) return Reply.html(404, "<html><body><h1>Page not found</h1></body></html>");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(str(b, "heading"))).append("</title></head><body><h1>")
                .append(escape(str(b, "heading"))).append("</h1>");
        for (JsonElement p : b.getAsJsonArray("text")) {
            html.append("<p>").append(escape(p.getAsString())).append("</p>");
        }
        return Reply.html(200, html.append("</body></html>").toString());
    }

    /** The paged feed shape: [{"articles": {totalPages, ...}, "article": [items]}]. */
    private static Reply feed(JsonObject articles, List<JsonObject> items) {
        JsonArray out = new JsonArray();
        out.add(obj("articles", articles, "article", array(items)));
        return Reply.json(out);
    }

    /** Feed pages: none or 0 is the first page, N is page N. */
    private static int pageOf(String n) {
        return n == null ? 1 : Math.max(1, Integer.parseInt(n));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
