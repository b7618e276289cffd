// The stand-in server's content: one JSON file per kind in stubs/data, each {"<kind>": [rows]}, read once.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Data {
    final Path dir;
    private final Map<String, List<JsonObject>> kinds = new ConcurrentHashMap<>();

    Data(Path dir) {
        this.dir = dir;
    }

    /** The rows of stubs/data/<kind>.json, in file order. */
    List<JsonObject> rows(String kind) {
        return kinds.computeIfAbsent(kind, k -> {
            try (Reader in = Files.newBufferedReader(dir.resolve(k + ".json"), StandardCharsets.UTF_8)) {
                return children(new JsonParser().parse(in).getAsJsonObject(), k);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Rows whose field equals value (value null: all rows). */
    List<JsonObject> where(String kind, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(kind)) {
            if (value == null || value.equals(str(row, field))) out.add(row);
        }
        return out;
    }

    /** The first row whose field equals value, or null. */
    JsonObject find(String kind, String field, String value) {
        List<JsonObject> found = where(kind, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects of a parent's array field (none when the parent or the field is missing). */
    static List<JsonObject> children(JsonObject parent, String field) {
        List<JsonObject> out = new ArrayList<>();
        if (parent != null && parent.has(field)) {
            for (JsonElement e : parent.getAsJsonArray(field)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from alternating names and values; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static int pages(int count, int size) {
        return (count + size - 1) / size;
    }

    /** Page 1-based; an empty list past the last page. */
    static <T> List<T> page(List<T> rows, int page, int size) {
        int from = Math.min(rows.size(), (page - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    /** "http://x/a/b.jpg" with suffix "_mob" gives "http://x/a/b_mob.jpg". */
    static String variant(String url, String suffix) {
        int dot = url.lastIndexOf('.');
        return dot < url.lastIndexOf('/') ? url + suffix : url.substring(0, dot) + suffix + url.substring(dot);
    }
}
