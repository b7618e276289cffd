// Stand-in routes for the push server's device registration (tokens kept in memory) and the player library's media files (stubs/data/hls): a master playlist opens a session cookie that the other files need, and byte ranges are served.
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Data.obj;

final class Push {
    private static final String COOKIE = "session";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Path dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private Push(Data data) {
        dir = data.dir.resolve("hls");
    }

    static void register(StandInServer s) {
        Push p = new Push(s.data);
        s.route("POST", "apn\\..*", "/register", p::register);
        s.route("GET", null, "/hls/([\\w.-]+)", p::file);
    }

    private Reply register(Req req) {
        String token = req.param("token");
        if (token == null || token.isEmpty()) return Reply.error(400, "No token");
        tokens.add(token);
        return Reply.json(obj("registered", true, "devices", tokens.size()));
    }

    private Reply file(Req req) throws IOException {
        Path file = dir.resolve(req.group(1));
        if (!Files.isRegularFile(file)) return Reply.error(404, "Not found: " + req.path);
        byte[] body = Files.readAllBytes(file);
        String session = null;
        if (new String(body, "UTF-8").contains("#EXT-X-STREAM-INF")) {
            session = new BigInteger(96, random).toString(32);
            sessions.add(session);
        } else if (!sessions.contains(cookie(req))) {
            return Reply.error(403, "No session");
        }
        Reply reply = range(req.headers.getFirst("Range"), body).header("Accept-Ranges", "bytes");
        return session == null ? reply : reply.header("Set-Cookie", COOKIE + "=" + session + "; Path=/hls; HttpOnly");
    }

    private static String cookie(Req req) {
        String header = req.headers.getFirst("Cookie");
        if (header == null) return "";
        for (String pair : header.split(";\\s*")) {
            if (pair.startsWith(COOKIE + "=")) return pair.substring(COOKIE.length() + 1);
        }
        return "";
    }

    /** The whole file, or 206 with the one range asked for ("bytes=a-b", "bytes=a-", "bytes=-n"), or 416. */
    private static Reply range(String header, byte[] body) {
        String type = "application/vnd.apple.mpegurl";
        if (header == null) return new Reply(200, type, body);
        Matcher m = RANGE.matcher(header.trim());
        int len = body.length;
        long from = -1, to = len - 1;
        if (m.matches() && !m.group(1).isEmpty()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        } else if (m.matches() && !m.group(2).isEmpty()) {
            from = Math.max(0, len - Long.parseLong(m.group(2)));
        }
        // A Range header that does not parse, such as a list of several ranges or "bytes=5-3",
        // gets 416 here. HTTP instead lets a server ignore a Range header it cannot use and send
        // the whole file with 200.
        if (from < 0 || from > to) return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + len);
        return new Reply(206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1))
                .header("Content-Range", "bytes " + from + "-" + to + "/" + len);
    }
}
