// Stand-in routes for comments and replies (per type and entity: an article's news_url or an entity_id), votes, abuse reports and comment counts, kept in memory; the Bearer id_token names the user.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Data.array;
import static standin.Data.obj;
import static standin.Data.page;
import static standin.Data.str;

final class Comments {
    private static final int MAX_LENGTH = 250;

    /** A comment (parent "type:entity") or a reply (parent "comment:id"). */
    private static final class Item {
        final int id;
        final String kind;
        final String parent;
        final String user;
        final String name;
        final String img;
        final String content;
        final long time;
        final boolean moderated;

        Item(int id, String kind, String parent, String user, String name, String img, String content, long time, boolean moderated) {
            this.id = id;
            this.kind = kind;
            this.parent = parent;
            this.user = user;
            this.name = name;
            this.img = img;
            this.content = content;
            this.time = time;
            this.moderated = moderated;
        }
    }

    private static final Map<Integer, Item> ITEMS = new LinkedHashMap<>();
    /** "type:id" to user to "YES"/"NO"; and to user to the reason id reported. */
    private static final Map<String, Map<String, String>> VOTES = new HashMap<>();
    private static final Map<String, Map<String, String>> REPORTS = new HashMap<>();
    private static int lastId;
    private static Data data;

    private Comments() {
    }

    static synchronized void register(StandInServer s) {
        if (data == null) {
            data = s.data;
            seed();
        }
        s.route("GET", null, "/comments", Comments::comments);
        s.route("POST", null, "/comments", req -> post(req, "comment"));
        s.route("DELETE", null, "/comments", req -> delete(req, "comment"));
        s.route("GET", null, "/replies", Comments::replies);
        s.route("POST", null, "/replies", req -> post(req, "reply"));
        s.route("DELETE", null, "/replies", req -> delete(req, "reply"));
        s.route("POST", null, "/votes", Comments::vote);
        s.route("GET", null, "/report_abuse", Comments::reasons);
        s.route("POST", null, "/report_abuse", Comments::report);
        s.route("GET", null, "/ccount", req -> Reply.json(obj("total_comments", count(type(req), entity(req)))));
    }

    /** The approved comments on an entity, e.g. ("article", news_url) or ("review", review id). */
    static synchronized int count(String type, String entity) {
        int n = 0;
        for (Item it : ITEMS.values()) {
            if (it.parent.equals(type + ":" + entity) && it.moderated) n++;
        }
        return n;
    }

    /** {"upVotes", "downVotes", "self_vote"} of an entity (self_vote left out when the user has not voted). */
    static synchronized JsonObject votes(String type, String entity, String user) {
        Map<String, String> votes = VOTES.getOrDefault(type + ":" + entity, new HashMap<String, String>());
        int up = 0;
        for (String v : votes.values()) if (v.equals("YES")) up++;
        return obj("upVotes", up, "downVotes", votes.size() - up, "self_vote", user == null ? null : votes.get(user));
    }

    /** The reason id the user gave when reporting the entity, else 0. */
    static synchronized int reported(String type, String entity, String user) {
        String reason = user == null ? null : REPORTS.getOrDefault(type + ":" + entity, new HashMap<String, String>()).get(user);
        return reason == null ? 0 : Integer.parseInt(reason);
    }

    private static String type(Req req) {
        return req.param("news_url") != null ? "article" : req.param("type");
    }

    private static String entity(Req req) {
        return req.param("news_url") != null ? req.param("news_url") : req.param("entity_id");
    }

    /** ?news_url= (or type=&entity_id=) &page_num=&count=: newest first; 404 when there are none. */
    private static synchronized Reply comments(Req req) {
        if (type(req) == null || entity(req) == null) return Reply.error(400, "news_url or type and entity_id needed");
        return listPage(req, type(req) + ":" + entity(req), "comments", "totalComments", "No comments yet");
    }

    /** ?comment_id=&page_num=&count=: the comment's replies, newest first; 404 when there are none. */
    private static synchronized Reply replies(Req req) {
        Item comment = ITEMS.get(req.intParam("comment_id", -1));
        if (comment == null || !comment.kind.equals("comment")) return Reply.error(404, "No such comment");
        return listPage(req, "comment:" + comment.id, "replies", "totalReplies", "No replies yet");
    }

    private static Reply listPage(Req req, String parent, String listKey, String totalKey, String none) {
        String user = Identity.userOf(req);
        List<Item> all = children(parent, user);
        if (all.isEmpty()) return Reply.error(404, none);
        List<JsonElement> out = new ArrayList<>();
        for (Item it : page(all, Math.max(1, req.intParam("page_num", 1)), Math.max(1, req.intParam("count", 5)))) {
            out.add(json(it, user));
        }
        // The review pages read total_comments and up_votes/down_votes; the comments screen the camelCase keys.
        return Reply.json(obj(listKey, array(out), totalKey, all.size(), "total_" + listKey, all.size()));
    }

    /** The approved items under parent, and the user's own awaiting approval, newest first. */
    private static List<Item> children(String parent, String user) {
        List<Item> out = new ArrayList<>();
        for (Item it : ITEMS.values()) {
            if (it.parent.equals(parent) && (it.moderated || it.user.equals(user))) out.add(it);
        }
        out.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        return out;
    }

    private static JsonObject json(Item it, String user) {
        JsonObject o = obj(it.kind + "_id", it.id, "user_id", it.user, "user_name", it.name, "img_url", it.img,
                "content", it.content, "time", it.time, "is_moderated", it.moderated,
                "abuse_reason", reported(it.kind, String.valueOf(it.id), user));
        for (Map.Entry<String, JsonElement> e : votes(it.kind, String.valueOf(it.id), user).entrySet()) o.add(e.getKey(), e.getValue());
        o.add("up_votes", o.get("upVotes"));
        o.add("down_votes", o.get("downVotes"));
        if (it.kind.equals("comment")) o.addProperty("reply_count", String.valueOf(children("comment:" + it.id, user).size()));
        return o;
    }

    /** A comment (type, news_url or entity_id, content) or a reply (comment_id, content) by the signed-in user. */
    private static synchronized Reply post(Req req, String kind) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to post");
        String parent;
        if (kind.equals("reply")) {
            Item comment = ITEMS.get(req.intParam("comment_id", -1));
            if (comment == null || !comment.kind.equals("comment")) return Reply.error(404, "No such comment");
            parent = "comment:" + comment.id;
        } else {
            if (type(req) == null || entity(req) == null) return Reply.error(400, "news_url or type and entity_id needed");
            parent = type(req) + ":" + entity(req);
        }
        String content = req.param("content") == null ? "" : req.param("content").trim();
        if (content.isEmpty() || content.length() > MAX_LENGTH) return Reply.error(400, "Content must be 1 to " + MAX_LENGTH + " characters");
        String name = Identity.nameOf(req);
        Item it = add(kind, parent, user, name == null ? user : name, null, content, System.currentTimeMillis(), true);
        return Reply.json(201, json(it, user));
    }

    /** ?comment_id= or ?reply_id=: only the author's own; a comment goes with its replies. */
    private static synchronized Reply delete(Req req, String kind) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to delete");
        Item it = ITEMS.get(req.intParam(kind + "_id", -1));
        if (it == null || !it.kind.equals(kind) || !it.user.equals(user)) return Reply.error(404, "No such " + kind + " of yours");
        List<Item> gone = new ArrayList<>();
        gone.add(it);
        for (Item r : ITEMS.values()) if (r.parent.equals("comment:" + it.id) && kind.equals("comment")) gone.add(r);
        for (Item g : gone) {
            ITEMS.remove(g.id);
            VOTES.remove(g.kind + ":" + g.id);
            REPORTS.remove(g.kind + ":" + g.id);
        }
        return Reply.json(obj("deleted", it.id));
    }

    /** entity_id, type, vote=YES|NO: one vote per user and entity, a new one replacing the old. */
    private static synchronized Reply vote(Req req) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to vote");
        String type = req.param("type");
        String entity = req.param("entity_id");
        String vote = req.param("vote");
        if (type == null || entity == null || !("YES".equals(vote) || "NO".equals(vote))) return Reply.error(400, "type, entity_id and vote YES or NO needed");
        if (!exists(type, entity)) return Reply.error(404, "No such " + type);
        VOTES.computeIfAbsent(type + ":" + entity, k -> new HashMap<>()).put(user, vote);
        return Reply.json(votes(type, entity, user));
    }

    private static Reply reasons(Req req) {
        return Reply.json(obj("reasons", array(data.rows("reasons"))));
    }

    /** reason, entity_id, type: one report per user and entity; 409 on a repeat. */
    private static synchronized Reply report(Req req) {
        String user = Identity.userOf(req);
        if (user == null) return Reply.error(401, "Sign in to report");
        String type = req.param("type");
        String entity = req.param("entity_id");
        String reason = req.param("reason");
        if (type == null || entity == null || data.find("reasons", "reason_id", reason) == null) return Reply.error(400, "type, entity_id and a known reason needed");
        if (!exists(type, entity)) return Reply.error(404, "No such " + type);
        Map<String, String> reports = REPORTS.computeIfAbsent(type + ":" + entity, k -> new HashMap<>());
        if (reports.containsKey(user)) return Reply.error(409, "Already reported by you");
        reports.put(user, reason);
        return Reply.json(201, obj("reported", entity));
    }

    /** Comments and replies must be in the store; other types (e.g. reviews) are another module's. */
    private static boolean exists(String type, String entity) {
        if (!type.equals("comment") && !type.equals("reply")) return true;
        Item it = entity.matches("\\d{1,9}") ? ITEMS.get(Integer.parseInt(entity)) : null;
        return it != null && it.kind.equals(type);
    }

    private static Item add(String kind, String parent, String user, String name, String img, String content, long time, boolean moderated) {
        Item it = new Item(++lastId, kind, parent, user, name, img, content, time, moderated);
        ITEMS.put(it.id, it);
        return it;
    }

    /** stubs/data/comments.json: rows on an article (by its code) or on a type and entity_id, each with its replies. */
    private static void seed() {
        long now = System.currentTimeMillis();
        for (JsonObject row : data.rows("comments")) {
            String parent = row.has("article")
                    ? "article:" + md5(str(data.find("articles", "code", str(row, "article")), "title").trim())
                    : str(row, "type") + ":" + str(row, "entity_id");
            Item comment = seedItem("comment", parent, row, now);
            if (row.has("replies")) {
                for (JsonElement r : row.getAsJsonArray("replies")) seedItem("reply", "comment:" + comment.id, r.getAsJsonObject(), now);
            }
        }
    }

    private static Item seedItem(String kind, String parent, JsonObject row, long now) {
        Item it = add(kind, parent, str(row, "user_id"), str(row, "user_name"), str(row, "img_url"), str(row, "content"),
                now - row.get("minutesAgo").getAsLong() * 60000, row.get("is_moderated").getAsBoolean());
        for (String vote : new String[]{"up", "down"}) {
            if (!row.has(vote)) continue;
            for (JsonElement u : row.getAsJsonArray(vote)) {
                VOTES.computeIfAbsent(kind + ":" + it.id, k -> new HashMap<>()).put(u.getAsString(), vote.equals("up") ? "YES" : "NO");
            }
        }
        return it;
    }

    /** The app's key for an article: the lower-case hex MD5 of its title. */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
