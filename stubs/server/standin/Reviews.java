// Stand-in routes for users' reviews: a movie's review article, its reviews (paged, hot ones, a score each, one per user and movie, delete of one's own) and ratings per movie_url; kept in memory, authored by the Bearer id_token's user.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Data.array;
import static standin.Data.obj;
import static standin.Data.page;
import static standin.Data.str;

final class Reviews {
    private static final int MIN_LENGTH = 50;
    private static final int MAX_LENGTH = 500;
    private static final int HOT = 2;
    private static final String[] ASPECTS = {"overall_rating", "script_rating", "cast_rating", "music_rating", "direction_rating"};

    private final Data data;
    private final Map<Integer, JsonObject> reviews = new LinkedHashMap<>();
    /** movie_url to user to that user's ratings. */
    private final Map<String, Map<String, JsonObject>> ratings = new HashMap<>();
    private int lastId;

    private Reviews(Data data) {
        this.data = data;
        long now = System.currentTimeMillis();
        for (JsonObject row : data.rows("userreviews")) {
            JsonObject r = row.deepCopy();
            r.addProperty("time", now - row.get("minutesAgo").getAsLong() * 60000);
            reviews.put(r.get("review_id").getAsInt(), r);
            lastId = Math.max(lastId, r.get("review_id").getAsInt());
        }
        for (JsonObject row : data.rows("ratings")) {
            ratings.computeIfAbsent(str(row, "movie_url"), k -> new LinkedHashMap<>()).put(str(row, "user_id"), row);
        }
    }

    static void register(StandInServer s) {
        Reviews r = new Reviews(s.data);
        s.route("GET", null, "/v1/yourReview/details", r::details);
        s.route("GET", null, "/reviews", r::list);
        s.route("POST", null, "/reviews", r::post);
        s.route("DELETE", null, "/reviews", r::delete);
        s.route("GET", null, "/ratings", r::ratings);
        s.route("POST", null, "/ratings", req -> r.rate(req, false));
        s.route("PUT", null, "/ratings", req -> r.rate(req, true));
    }

    /** ?review=<yourReview code>: the movie's review article, with its credits, photos and videos. */
    private Reply details(Req req) {
        JsonObject ur = data.find("yourreviews", "code", req.param("review"));
        if (ur == null) return Reply.error(404, "No such review article: " + req.param("review"));
        JsonObject m = data.find("movies", "movieId", str(ur, "movieId"));
        JsonObject a = data.find("reviewarticles", "code", str(ur, "code"));
        List<String> paras = new ArrayList<>();
        JsonObject photos = new JsonObject();
        JsonArray videos = new JsonArray();
        if (a == null) {
            paras.add(str(m, "synopsis"));
        } else {
            for (JsonElement p : a.getAsJsonArray("content")) paras.add(p.getAsString());
            for (JsonElement e : a.getAsJsonArray("photos")) {
                JsonObject p = e.getAsJsonObject();
                photos.add("photo" + (photos.size() + 1), obj("photoPath", str(p, "path"), "photoDesc", str(p, "desc"),
                        "photoParaNumber", str(p, "para")));
            }
            for (JsonElement e : a.getAsJsonArray("youtube")) {
                JsonObject v = e.getAsJsonObject();
                videos.add(obj("youtubeVideo", "https://www.youtube.com/watch?v=" + str(v, "id"),
                        "youTubeVideoDescription", str(v, "desc"), "youTubeVideoParaNo", str(v, "para")));
            }
        }
        JsonObject article = obj("title", str(m, "movieTitle"), "releaseDate", str(m, "releaseDate"),
                "allowComment", str(ur, "allowComment"), "image", str(m, "image"), "thumbnail", str(m, "thumbnail"),
                "imageDescription", str(a, "imageDescription"), "morePhotos", photos.size() > 0 ? photos : null,
                "youtubeVideos", videos.size() > 0 ? videos : null, "content", "<p>" + String.join("</p><p>", paras) + "</p>",
                "script", str(m, "script"), "cast", str(m, "cast"), "music", str(m, "music"),
                "direction", str(m, "direction"), "production", str(m, "production"));
        return Reply.json(obj("article", article));
    }

    /** ?article_url=&count=&page_num=&require_hotreview=yes: newest first, the user's own awaiting approval too. */
    private synchronized Reply list(Req req) {
        String movie = req.param("article_url");
        if (movie == null) return Reply.error(400, "article_url needed");
        String user = Identity.userOf(req);
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject r : reviews.values()) {
            if (movie.equals(str(r, "movie")) && (r.get("is_moderated").getAsBoolean() || str(r, "user_id").equals(user))) {
                visible.add(json(r, user));
            }
        }
        visible.sort((x, y) -> Long.compare(y.get("time").getAsLong(), x.get("time").getAsLong()));
        JsonObject out = obj("total_reviews", visible.size(), "reviews",
                array(page(visible, Math.max(1, req.intParam("page_num", 1)), Math.max(1, req.intParam("count", 5)))));
        if ("yes".equals(req.param("require_hotreview"))) {
            List<JsonObject> hot = new ArrayList<>();
            for (JsonObject r : visible) {
                if (r.get("is_moderated").getAsBoolean() && r.get("score").getAsInt() > 0) hot.add(r);
            }
            hot.sort((x, y) -> y.get("score").getAsInt() - x.get("score").getAsInt());
            if (!hot.isEmpty()) out.add("hot_reviews", array(hot.subList(0, Math.min(HOT, hot.size()))));
        }
        return Reply.json(out);
    }

    /** A review as the user sees it; its score grows with up votes and comments and falls with down votes. */
    private static JsonObject json(JsonObject r, String user) {
        String id = str(r, "review_id");
        JsonObject votes = Comments.votes("review", id, user);
        int up = votes.get("upVotes").getAsInt();
        int down = votes.get("downVotes").getAsInt();
        int comments = Comments.count("review", id);
        return obj("review_id", r.get("review_id"), "user_id", str(r, "user_id"), "user_name", str(r, "user_name"),
                "score", Math.max(0, 100 * (up - down + comments)), "time", r.get("time"), "content", str(r, "content"),
                "comment_count", comments, "is_moderated", r.get("is_moderated"), "up_votes", up, "down_votes", down,
                "self_vote", votes.get("self_vote"), "abuse_reason", Comments.reported("review", id, user));
    }

    /** article_url, content (50 to 500 characters): one review per user and movie, 409 on a second. */
    private synchronized Reply post(Req req) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to review");
        String movie = req.param("article_url");
        if (movie == null || data.find("yourreviews", "code", movie) == null) return Reply.error(404, "No such movie: " + movie);
        String content = req.param("content") == null ? "" : req.param("content").trim();
        if (content.length() < MIN_LENGTH || content.length() > MAX_LENGTH) {
            return Reply.error(400, "A review must be " + MIN_LENGTH + " to " + MAX_LENGTH + " characters");
        }
        for (JsonObject r : reviews.values()) {
            if (movie.equals(str(r, "movie")) && user.equals(str(r, "user_id"))) {
                return Reply.error(409, "You have already reviewed this movie");
            }
        }
        String name = Identity.nameOf(req);
        JsonObject r = obj("review_id", ++lastId, "movie", movie, "user_id", user, "user_name", name == null ? user : name,
                "time", System.currentTimeMillis(), "is_moderated", true, "content", content);
        reviews.put(lastId, r);
        return Reply.json(201, json(r, user));
    }

    /** ?review_id=: only the author's own. */
    private synchronized Reply delete(Req req) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to delete");
        JsonObject r = reviews.get(req.intParam("review_id", -1));
        if (r == null || !user.equals(str(r, "user_id"))) return Reply.error(404, "No such review of yours");
        reviews.remove(r.get("review_id").getAsInt());
        return Reply.json(obj("deleted", r.get("review_id")));
    }

    /** ?movie_url=: the average of each aspect over all users (0 when none), and the user's own. */
    private synchronized Reply ratings(Req req) {
        String movie = req.param("movie_url");
        if (movie == null) return Reply.error(400, "movie_url needed");
        Map<String, JsonObject> byUser = ratings.getOrDefault(movie, Collections.<String, JsonObject>emptyMap());
        JsonObject average = new JsonObject();
        for (String aspect : ASPECTS) {
            double sum = 0;
            for (JsonObject r : byUser.values()) sum += r.get(aspect).getAsInt();
            average.addProperty(aspect, byUser.isEmpty() ? 0 : Math.round(sum * 10 / byUser.size()) / 10.0);
        }
        String user = Identity.userOf(req);
        JsonObject own = user == null ? null : byUser.get(user);
        return Reply.json(obj("average_rating", average, "user_rating", own == null ? null : aspects(own)));
    }

    /** movie_url and the five aspects, 0 to 5 each: POST a first rating (409 if rated), PUT to change it (404 if not). */
    private synchronized Reply rate(Req req, boolean change) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to rate");
        String movie = req.param("movie_url");
        if (movie == null) return Reply.error(400, "movie_url needed");
        JsonObject rating = new JsonObject();
        for (String aspect : ASPECTS) {
            int v = req.intParam(aspect, -1);
            if (v < 0 || v > 5) return Reply.error(400, aspect + " must be 0 to 5");
            rating.addProperty(aspect, v);
        }
        Map<String, JsonObject> byUser = ratings.computeIfAbsent(movie, k -> new LinkedHashMap<>());
        if (change && !byUser.containsKey(user)) return Reply.error(404, "You have not rated this movie");
        if (!change && byUser.containsKey(user)) return Reply.error(409, "You have already rated this movie");
        byUser.put(user, rating);
        return Reply.json(change ? 200 : 201, rating);
    }

    private static JsonObject aspects(JsonObject row) {
        JsonObject out = new JsonObject();
        for (String aspect : ASPECTS) out.add(aspect, row.get(aspect));
        return out;
    }
}
