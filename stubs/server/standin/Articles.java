// Stand-in route for an article's JSON at its url: text, header and inline photos, YouTube tiles, video, body links, share url and related articles.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Data.array;
import static standin.Data.children;
import static standin.Data.obj;
import static standin.Data.str;
import static standin.Data.variant;

final class Articles {
    static final String PATH = "/content/mm/ml/articles/";
    private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]+)\">(.*?)</a>");

    private final Data data;

    private Articles(Data data) {
        this.data = data;
    }

    static void register(StandInServer s) {
        s.route("GET", null, PATH + "([^/]+)\\.articleandroid\\.json", new Articles(s.data)::article);
    }

    /** One article; its photos and YouTube tiles carry the paragraph they follow; the next three of its channel are related; "noLinks" leaves out the links object. */
    private Reply article(Req req) {
        JsonObject a = data.find("articles", "code", req.group(1));
        if (a == null) return Reply.error(404, "No such article: " + req.group(1));
        StringBuilder content = new StringBuilder();
        JsonObject links = new JsonObject();
        for (JsonElement p : a.getAsJsonArray("content")) {
            content.append("<p>").append(p.getAsString()).append("</p>");
            Matcher m = LINK.matcher(p.getAsString());
            while (m.find()) links.addProperty(m.group(1), m.group(2));
        }
        List<JsonObject> channel = data.where("articles", "channel", str(a, "channel"));
        int at = channel.indexOf(a);
        List<JsonObject> related = new ArrayList<>();
        for (int i = 1; i <= 3 && i < channel.size(); i++) {
            JsonObject r = channel.get((at + i) % channel.size());
            related.add(obj("title", str(r, "title"), "relatedArticleUrl", req.base() + PATH + str(r, "code") + ".articleandroid.json"));
        }
        List<JsonObject> photos = new ArrayList<>();
        for (JsonObject p : children(a, "photos")) {
            photos.add(obj("photoPath", str(p, "image"), "photoDesc", str(p, "desc"), "photoParaNumber", str(p, "para")));
        }
        List<JsonObject> youtube = new ArrayList<>();
        for (JsonObject y : children(a, "youtube")) {
            youtube.add(obj("youtubeVideo", "https://www.youtube.com/watch?v=" + str(y, "id"),
                    "youTubeVideoDescription", str(y, "desc"), "youTubeVideoParaNo", str(y, "para")));
        }
        String image = str(a, "image");
        JsonArray authors = new JsonArray();
        authors.add(obj("authorname", str(a, "author")));
        JsonObject article = obj("title", str(a, "title"), "authordetails", authors,
                "lastModified", str(a, "lastModified"), "video", String.valueOf(a.has("video")), "videoMob", str(a, "video"),
                "image", image, "imgMob", variant(image, "_mob"), "imageDescription", str(a, "imageDescription"),
                "shareUrl", "http://www.cinemaportal.example/articles/" + str(a, "code") + ".html",
                "youtubeVideos", array(youtube), "links", a.has("noLinks") ? null : links, "content", content.toString());
        return Reply.json(obj("article", article, "morePhotos", array(photos), "relatedArticles", array(related)));
    }
}
