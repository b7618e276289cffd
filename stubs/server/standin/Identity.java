// Stand-in for the sign-in service's tokens, as the other stand-in routes see them: the user that
// a request's "Authorization: Bearer <id_token>" names. An id_token is a JWT whose payload, in
// standard base64, carries sub (the user id), name, exp (seconds since the epoch) and, from a sign-in, its nonce.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Identity {

    private Identity() {
    }

    /** The signed-in user's id (sub) of a request, or null when it carries no valid, unexpired token. */
    public static String userOf(Req req) {
        JsonObject claims = claimsOf(req);
        return claims == null ? null : claims.get("sub").getAsString();
    }

    /** The user's display name of a request, or null. */
    public static String nameOf(Req req) {
        JsonObject claims = claimsOf(req);
        return claims == null || !claims.has("name") ? null : claims.get("name").getAsString();
    }

    private static JsonObject claimsOf(Req req) {
        String auth = req.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = auth.substring(7).trim().split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            JsonObject claims = new JsonParser().parse(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!claims.has("sub") || (claims.has("exp") && claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis())) {
                return null;
            }
            return claims;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Makes an id_token for a user, valid for the given seconds. */
    public static String idToken(String sub, String name, long seconds) {
        return idToken(sub, name, seconds, null);
    }

    /** The same, carrying the nonce of the sign-in that asked for it (none when null). */
    public static String idToken(String sub, String name, long seconds, String nonce) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", sub);
        claims.addProperty("name", name);
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + seconds);
        if (nonce != null) claims.addProperty("nonce", nonce);
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
