// Stand-in routes for the cinema listings: districts, and the movies showing in a district on a day.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static standin.Data.array;
import static standin.Data.obj;
import static standin.Data.str;

final class Listings {
    private final Data data;

    private Listings(Data data) {
        this.data = data;
    }

    static void register(StandInServer s) {
        Listings l = new Listings(s.data);
        s.route("GET", null, "/v1/districts", l::districts);
        s.route("GET", null, "/v1/movies", l::movies);
    }

    private Reply districts(Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : data.rows("districts")) out.add(obj("id", str(d, "id"), "name", str(d, "name")));
        return Reply.json(obj("district", array(out)));
    }

    /** ?did=<district>&fid=<yyyy-MM-dd>: the movies with a show in that district on that day (default: all, today). */
    private Reply movies(Req req) {
        String did = req.param("did");
        LocalDate day;
        try {
            day = req.param("fid") == null ? LocalDate.now() : LocalDate.parse(req.param("fid"));
        } catch (DateTimeParseException e) {
            return Reply.json(obj("error", obj("message", "Invalid date: " + req.param("fid"))));
        }
        if (did != null && data.find("districts", "id", did) == null) {
            return Reply.json(obj("error", obj("message", "No such district: " + did)));
        }
        Set<String> showing = showing(data.where("theatres", "districtId", did), day);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : data.rows("movies")) {
            if (showing.contains(str(m, "movieId"))) out.add(movieRow(m));
        }
        return Reply.json(obj("data", array(out)));
    }

    /** Ids of the movies these theatres show on that day (days are ISO weekdays, 1 = Monday). */
    private static Set<String> showing(List<JsonObject> theatres, LocalDate day) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject t : theatres) {
            for (JsonElement e : t.getAsJsonArray("shows")) {
                JsonObject show = e.getAsJsonObject();
                for (JsonElement d : show.getAsJsonArray("days")) {
                    if (d.getAsInt() == day.getDayOfWeek().getValue()) ids.add(str(show, "movieId"));
                }
            }
        }
        return ids;
    }

    private static JsonObject movieRow(JsonObject m) {
        return obj("movieId", str(m, "movieId"), "movieTitle", str(m, "movieTitle"), "language", str(m, "language"),
                "certificate", str(m, "certificate"), "image", str(m, "image"), "thumbnail", str(m, "thumbnail"));
    }
}
