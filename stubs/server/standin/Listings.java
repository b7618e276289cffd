// Stand-in routes for the cinema listings: districts, towns, localities; the movies showing and the theatres (filtered, paged, nearest first), and a movie's or a theatre's details.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static standin.Data.array;
import static standin.Data.children;
import static standin.Data.obj;
import static standin.Data.page;
import static standin.Data.pages;
import static standin.Data.str;

final class Listings {
    private static final int MOVIES_PAGE = 8;
    private static final int THEATRES_PAGE = 5;

    private final Data data;

    private Listings(Data data) {
        this.data = data;
    }

    static void register(StandInServer s) {
        Listings l = new Listings(s.data);
        s.route("GET", null, "/v1/districts", l::districts);
        s.route("GET", null, "/v1/towns", l::towns);
        s.route("GET", null, "/v1/localities", l::localities);
        s.route("GET", null, "/v1/movies", l::movies);
        s.route("GET", null, "/v1/movies/details", l::movieDetails);
        s.route("GET", null, "/v1/theaters", l::theatres);
        s.route("GET", null, "/v1/theater/details", l::theatreDetails);
    }

    private Reply districts(Req req) {
        return Reply.json(obj("district", array(places(data.rows("districts")))));
    }

    private Reply towns(Req req) {
        JsonObject district = data.find("districts", "id", req.param("did"));
        if (district == null) return Reply.error(404, "No such district: " + req.param("did"));
        return Reply.json(obj("towns", array(places(children(district, "towns")))));
    }

    private Reply localities(Req req) {
        JsonObject town = null;
        for (JsonObject d : data.rows("districts")) {
            if (town == null) town = child(d, "towns", req.param("tid"));
        }
        if (town == null) return Reply.error(404, "No such town: " + req.param("tid"));
        return Reply.json(obj("localities", array(places(children(town, "localities")))));
    }

    /** ?q=<title>&did=&tid=&lid=<id,id>&fid=<yyyy-MM-dd>&page=: movies shown in those places on that day (default: anywhere, today). */
    private Reply movies(Req req) {
        LocalDate day;
        try {
            day = given(req, "fid") == null ? LocalDate.now() : LocalDate.parse(req.param("fid"));
        } catch (DateTimeParseException e) {
            return Reply.json(obj("error", obj("message", "Invalid date: " + req.param("fid"))));
        }
        String did = given(req, "did");
        if (did != null && data.find("districts", "id", did) == null) {
            return Reply.json(obj("error", obj("message", "No such district: " + did)));
        }
        Set<String> showing = showing(inPlace(req), day);
        String q = lower(given(req, "q"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : data.rows("movies")) {
            if (showing.contains(str(m, "movieId")) && (q == null || lower(str(m, "movieTitle")).contains(q))) out.add(movieRow(m));
        }
        return paged(out, req.intParam("page", 1), MOVIES_PAGE);
    }

    /** ?q=<name or place>&did=&tid=&lid=&loc=<lat,lng>&offset=<page>: matching theatres, nearest to loc first ("0,0": unknown, file order). */
    private Reply theatres(Req req) {
        String q = lower(given(req, "q"));
        double[] from = latLng(req.param("loc"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : inPlace(req)) {
            String[] names = names(t);
            boolean match = q == null || lower(str(t, "name")).contains(q);
            for (String name : names) match |= q != null && lower(name).contains(q);
            if (match) found.add(t);
        }
        if (from != null) found.sort(Comparator.comparingDouble(t -> km(from, latLng(str(t, "geo_location")))));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : found) {
            JsonObject exprs = from == null ? null
                    : obj("distance", String.format(Locale.ROOT, "%.3f", km(from, latLng(str(t, "geo_location")))));
            out.add(obj("fields", theatreFields(t), "exprs", exprs));
        }
        return paged(out, req.intParam("offset", 1), THEATRES_PAGE);
    }

    private Reply movieDetails(Req req) {
        JsonObject m = data.find("movies", "movieId", req.param("movieId"));
        if (m == null) return Reply.error(404, "No such movie: " + req.param("movieId"));
        List<JsonObject> videos = new ArrayList<>();
        if (str(m, "trailer") != null) videos.add(obj("youtubeVideo", str(m, "trailer")));
        JsonObject movie = obj("title", str(m, "movieTitle"), "image", str(m, "image"), "language", str(m, "language"),
                "script", str(m, "script"), "cast", str(m, "cast"), "music", str(m, "music"),
                "direction", str(m, "direction"), "production", str(m, "production"),
                "releaseDate", str(m, "releaseDate"), "certificate", str(m, "certificate"), "videoYoutube", array(videos));
        JsonObject photos = new JsonObject();
        for (JsonObject still : children(m, "stills")) {
            photos.add("p" + (photos.size() + 1), obj("photoPath", str(still, "photoPath"), "photoDesc", str(still, "photoDesc")));
        }
        List<JsonObject> playing = new ArrayList<>();
        for (JsonObject t : data.rows("theatres")) {
            if (showing(Arrays.asList(t), LocalDate.now()).contains(str(m, "movieId"))) playing.add(obj("fields", theatreFields(t)));
        }
        return Reply.json(obj("movies", movie, "morePhotos", photos.toString(), "theater", array(playing)));
    }

    private Reply theatreDetails(Req req) {
        JsonObject t = data.find("theatres", "theatre_id", req.param("tid"));
        if (t == null) return Reply.error(404, "No such theatre: " + req.param("tid"));
        String[] names = names(t);
        JsonObject theatre = obj("name", str(t, "name"), "geoLocation", str(t, "geo_location"), "noSeat", str(t, "noSeat"),
                "noScreen", str(t, "noScreen"), "localityName", names[0], "townName", names[1], "districtName", names[2],
                "phoneNumber", str(t, "phone"), "address", str(t, "address"));
        Set<String> showing = showing(Arrays.asList(t), LocalDate.now());
        List<JsonObject> movies = new ArrayList<>();
        for (JsonObject m : data.rows("movies")) {
            if (showing.contains(str(m, "movieId"))) movies.add(movieRow(m));
        }
        return Reply.json(obj("theater", theatre, "movies", array(movies)));
    }

    private static Reply paged(List<JsonObject> rows, int page, int size) {
        return Reply.json(obj("header", obj("totalPage", pages(rows.size(), size)), "data", array(page(rows, page, size))));
    }

    /** The theatres in the district, town and localities given (each optional). */
    private List<JsonObject> inPlace(Req req) {
        String did = given(req, "did");
        String tid = given(req, "tid");
        List<String> lids = given(req, "lid") == null ? null : Arrays.asList(req.param("lid").split(","));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : data.rows("theatres")) {
            if ((did == null || did.equals(str(t, "districtId"))) && (tid == null || tid.equals(str(t, "townId")))
                    && (lids == null || lids.contains(str(t, "localityId")))) out.add(t);
        }
        return out;
    }

    /** Ids of the movies these theatres show on that day (days are ISO weekdays, 1 = Monday). */
    private static Set<String> showing(List<JsonObject> theatres, LocalDate day) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject t : theatres) {
            for (JsonObject show : children(t, "shows")) {
                for (JsonElement d : show.getAsJsonArray("days")) {
                    if (d.getAsInt() == day.getDayOfWeek().getValue()) ids.add(str(show, "movieId"));
                }
            }
        }
        return ids;
    }

    /** Locality, town and district names of a theatre, from districts.json. */
    private String[] names(JsonObject t) {
        JsonObject district = data.find("districts", "id", str(t, "districtId"));
        JsonObject town = child(district, "towns", str(t, "townId"));
        JsonObject locality = child(town, "localities", str(t, "localityId"));
        return new String[]{str(locality, "name"), str(town, "name"), str(district, "name")};
    }

    private JsonObject theatreFields(JsonObject t) {
        String[] names = names(t);
        return obj("theatre_id", str(t, "theatre_id"), "name", str(t, "name"), "locality_name", names[0],
                "town_name", names[1], "district_name", names[2], "phone", str(t, "phone"),
                "geo_location", str(t, "geo_location"));
    }

    private static JsonObject movieRow(JsonObject m) {
        return obj("movieId", str(m, "movieId"), "movieTitle", str(m, "movieTitle"), "language", str(m, "language"),
                "certificate", str(m, "certificate"), "image", str(m, "image"), "thumbnail", str(m, "thumbnail"));
    }

    private static List<JsonObject> places(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : rows) out.add(obj("id", str(p, "id"), "name", str(p, "name")));
        return out;
    }

    private static JsonObject child(JsonObject parent, String field, String id) {
        for (JsonObject c : children(parent, field)) {
            if (str(c, "id").equals(id)) return c;
        }
        return null;
    }

    private static String given(Req req, String name) {
        String v = req.param(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** "lat,lng" as two numbers; null when absent, malformed or 0,0 (the app's "unknown"). */
    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        if (parts.length != 2) return null;
        try {
            double[] p = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return p[0] == 0 && p[1] == 0 ? null : p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
