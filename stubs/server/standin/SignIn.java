// Stand-in for the sign-in service (OAuth code flow with PKCE): authorize signs in the account of stubs/data/users.json and redirects to redirect_uri with a code; token exchanges a code (checking the verifier against the challenge) or a refresh token for tokens. A code's id token carries the nonce that authorize was given.
package standin;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static standin.Data.obj;
import static standin.Data.str;

final class SignIn {
    private static final long TOKEN_SECONDS = 3600;

    private static final class Grant {
        final JsonObject account;
        final String clientId;
        final String redirectUri;
        final String challenge;
        final String nonce;

        Grant(JsonObject account, String clientId, String redirectUri, String challenge, String nonce) {
            this.account = account;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.nonce = nonce;
        }
    }

    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, JsonObject> refreshTokens = new HashMap<>();

    private SignIn(Data data) {
        this.data = data;
    }

    static void register(StandInServer s) {
        SignIn in = new SignIn(s.data);
        s.route("GET", "id\\..*", "/authorize", in::authorize);
        s.route("POST", "id\\..*", "/token", in::token);
    }

    private synchronized Reply authorize(Req req) {
        String redirect = req.param("redirect_uri");
        String challenge = req.param("code_challenge");
        // Only S256 is accepted here; PKCE also defines the plain method, and a request using it
        // gets 400.
        if (redirect == null || challenge == null || !"code".equals(req.param("response_type"))
                || !"S256".equals(req.param("code_challenge_method"))) {
            return Reply.html(400, "<html><body><h1>Invalid sign-in request</h1></body></html>");
        }
        String code = secret();
        // Signs in the first user row without asking anyone, and keeps the code with no expiry
        // until it is used, while an OAuth server authenticates the user and lets an unused code
        // lapse soon after.
        codes.put(code, new Grant(data.rows("users").get(0), req.param("client_id"), redirect, challenge, req.param("nonce")));
        // The redirect carries only the code: a state parameter given to authorize is not handed
        // back, though OAuth requires it to be returned whenever the request included it.
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        return Reply.html(302, "<html><body><a href=\"" + to + "\">Continue</a></body></html>").header("Location", to);
    }

    /** grant_type authorization_code (code, code_verifier, client_id, redirect_uri) or refresh_token. */
    private synchronized Reply token(Req req) {
        JsonObject account;
        String nonce = null;
        if ("authorization_code".equals(req.param("grant_type"))) {
            Grant grant = codes.remove(String.valueOf(req.param("code")));
            String verifier = req.param("code_verifier");
            if (grant == null || verifier == null || !grant.redirectUri.equals(req.param("redirect_uri"))
                    || !String.valueOf(grant.clientId).equals(req.param("client_id"))
                    || !grant.challenge.equals(s256(verifier))) {
                return Reply.error(400, "invalid_grant");
            }
            account = grant.account;
            nonce = grant.nonce;
        } else if ("refresh_token".equals(req.param("grant_type"))) {
            account = refreshTokens.get(String.valueOf(req.param("refresh_token")));
            if (account == null) return Reply.error(400, "invalid_grant");
        } else {
            return Reply.error(400, "unsupported_grant_type");
        }
        String refresh = secret();
        refreshTokens.put(refresh, account);
        return Reply.json(obj("id_token", Identity.idToken(str(account, "sub"), str(account, "name"), TOKEN_SECONDS, nonce),
                "access_token", secret(), "refresh_token", refresh, "token_type", "Bearer", "expires_in", TOKEN_SECONDS));
    }

    /** The PKCE S256 challenge of a verifier: base64url of its SHA-256, unpadded. */
    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String secret() {
        return new BigInteger(160, random).toString(32);
    }
}
