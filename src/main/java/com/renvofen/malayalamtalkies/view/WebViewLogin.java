/*
 * Signs the user in through an authorization-code flow with PKCE shown in a WebView. onCreate
 * builds the authorize URL from a random verifier's SHA-256 challenge and a random nonce. The
 * WebViewClient catches the redirect and passes the code with the verifier to loadTokens. The
 * token reply comes back on the event bus to getAPIResponse, which decodes the id token, checks
 * its nonce, and saves the user in KTAPP and shared preferences. It then finishes with RESULT_OK,
 * carrying the caller's own extras back. Replies arrive only between onResume and onPause, because
 * that is when the activity is registered on the bus.
 */
package com.renvofen.malayalamtalkies.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.Urls;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class WebViewLogin extends Activity {

    private static final String TAG ="WebViewLogin" ;
    private LinearLayout back;
    private Dialog mProgressDialog;
    private String mLoginUrl;
    /**
     * PKCE code verifier. Its hash goes in the authorize URL, and the plain value goes to the
     * token request, so both must come from the same instance.
     */
    private String mRandomString;
    /**
     * Sent with the authorize request and compared with the id token's nonce claim once the token
     * arrives.
     */
    private String mNonce;
    /**
     * Shared-preferences file that holds the saved user under the key "userDetail".
     */
    public static final String USER_DETAILS = "userDetails";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_login);
        back = (LinearLayout) findViewById(R.id.back);
        back.setVisibility(View.GONE);
        showProgressDialog();
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        final WebView webView = (WebView) findViewById(R.id.webView);
        final WebSettings webSettings = webView.getSettings();
        try {

            User user = KTAPP.get().getCurrentUser();
            // With no signed-in user, cache and cookies are cleared so the page does not resume an
            // earlier web session.
            if (user == null) {
                webView.clearCache(true);
                cookieManager.removeAllCookie();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mRandomString = UUID.randomUUID().toString();
            mNonce = UUID.randomUUID().toString();
            MessageDigest digest = null;
            digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash;

            // SHA-256 of the verifier's UTF-8 bytes is what the S256 method requires.
            hash = digest.digest(mRandomString.getBytes("UTF-8"));
            String codeChallenge = Base64.encodeToString(hash, Base64.DEFAULT);
            // Converts standard Base64 to the URL-safe alphabet and drops "=" padding. A 32-byte
            // hash encodes with one trailing "=", which is removed here.
            codeChallenge = codeChallenge.replace("/", "_").replace("+", "-").replace("=", "");
            mLoginUrl = String.format("https://id.media-portal.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://login-redirect.example&nonce=%s&prompt=consent&code_challenge_method=S256&code_challenge=%s",mNonce,codeChallenge);


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // At full progress the dialog is cancelled and set to null. After that, later
                    // page loads show no dialog, so it covers only the first load.
                    if (progress == 100) {
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;

                            }
                        }
                    } else {
                        if (mProgressDialog != null)
                            if (!mProgressDialog.isShowing()) {
                                mProgressDialog.show();

                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect address is intercepted; every other URL just loads.
                if (url.startsWith("http://login-redirect.example")) {

                    showFullScreenProgressDialog();
                    // Turning "#" into "?" lets a code returned in the fragment be read as a query
                    // parameter. For example, "...#code=abc" becomes "...?code=abc".
                    url=url.replace("#","?");
                    Uri uri=Uri.parse(url);
                    String code=uri.getQueryParameter("code");
                    // A redirect without a code, as when consent is refused, closes the screen
                    // without a result.
                    if (code !=null) {
                        loadTokens(code, mRandomString);
                    }
                    else
                        finish();
                }
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(mLoginUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration follows resume and pause, so a token reply posted while the activity is
        // paused is not delivered to it.
        KTAPP.getBus().register(this);
    }

    @Override
    protected void onPause() {
        KTAPP.getBus().unregister(this);
        super.onPause();
    }
    public void showFullScreenProgressDialog() {
        back.setVisibility(View.VISIBLE);
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.MyDialogTheme);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(R.layout.progressdialog);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

    }

    @Override
    public void onBackPressed() {
        // Backing out clears any user held in KTAPP, so leaving the screen counts as signed out.
        KTAPP.get().setUser(null);
        super.onBackPressed();
    }

    private void loadTokens(String code, String codeVerifier) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://id.media-portal.example/token");
        data.put("callback", "tokens");

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", Urls.CLIENT_ID);
        params.put("code", code);
        // The plain verifier lets the token endpoint check it against the challenge sent earlier.
        params.put("code_verifier", codeVerifier);
        params.put("grant_type", "authorization_code");
        params.put("redirect_uri", "http://login-redirect.example");

        KTAPP.get().getToken(data, params);
    }

    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {

        if (mResultMap.get("tag").equals(TAG) && mResultMap.containsKey("data")) {
            Object object = mResultMap.get("data");
            if (object instanceof VolleyError) {
                Toast.makeText(getApplicationContext(), "There is a problem while logging in", Toast.LENGTH_SHORT).show();
                finish();
            } else if (object instanceof JSONObject) {
                SharedPreferences prefs = getSharedPreferences(USER_DETAILS, MODE_PRIVATE);
                if (prefs != null) {
                    try {
                        JSONObject jsonObject = (JSONObject) object;
                        String id_token = jsonObject.getString("id_token");
                        Gson gson = new Gson();
                        // The id token splits as header.payload.signature, so index 1 is the
                        // claims JSON. A token with no dot throws, and the catch below treats that
                        // as a failed sign-in.
                        String[] split_string = id_token.split("\\.");
                        String base64EncodedBody = split_string[1];  //base64url, read as base64
                        byte[] valueDecoded = android.util.Base64.decode(base64EncodedBody.replace("-", "+").replace("_", "/"), Base64.DEFAULT);

                        String result = new String(valueDecoded);
                        // The id token must bring back this sign-in's nonce, or it was not issued for it.
                        if (!mNonce.equals(new JSONObject(result).optString("nonce")))
                            throw new IllegalStateException("id token for another sign-in");

                        // The same decoded claims JSON fills the User fields.
                        User user = gson.fromJson(result, User.class);
                        user.setId_token(id_token);
                        user.setAccess_token(jsonObject.getString("access_token"));
                        user.setRefresh_token(jsonObject.getString("refresh_token"));
                        // expires_in is in seconds and is stored in milliseconds; 3600 becomes
                        // 3600000.
                        user.setExpires_in(jsonObject.getLong("expires_in") * 1000);
                        // Records the sign-in moment in milliseconds, the same unit as the stored
                        // expiry.
                        user.setLoginTime(System.currentTimeMillis());
                        KTAPP.get().setUser(user);
                        String json = gson.toJson(user);
                        prefs.edit().putString("userDetail", json).apply();
                        Bundle b = this.getIntent().getExtras();
                        Intent returnIntent = new Intent();
                        // The caller's extras are passed back unchanged, so the caller can resume
                        // whatever needed the sign-in.
                        if (b != null)
                            returnIntent.putExtras(b);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A token reply that could not be read, or not this sign-in's, ends it as a failed request does.
                    if (!isFinishing()) {
                        Toast.makeText(getApplicationContext(), "There is a problem while logging in", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }

            }

        }
    }

}
