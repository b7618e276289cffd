package com.renvofen.malayalamtalkies;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.util.MySingleton;
import com.renvofen.malayalamtalkies.view.WebViewLogin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import standin.Device;
import standin.Identity;

import static org.junit.Assert.assertTrue;

/**
 * Shared test set-up. Robolectric gives each test a new application but keeps static fields: drop
 * the old ones, and let each test's requests finish; and sign a user in as WebViewLogin does.
 */
final class Fresh {

    private Fresh() {
    }

    static void database() throws Exception {
        Field instance = DatabaseHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new bus, so that screens of earlier tests hear nothing of this one. */
    static void bus() throws Exception {
        Field bus = KTAPP.class.getDeclaredField("sBus");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * A fresh app against the stand-in server, holding an API key; returns the requests already in
     * the queue, for drain.
     */
    static Set<Object> session() throws Exception {
        Device.connect();
        database();
        bus();
        KTAPP.get().setAccesTokenVendor("key", "standin", "3600", KTAPP.get());
        return requests();
    }

    /** Lets the requests this test added to the queue finish (see requests). */
    static void drain(Set<Object> earlier) {
        assertTrue(Device.settle(() -> earlier.containsAll(requests())));
    }

    /** Runs the steps with the stand-in server out of reach, as when the network drops. */
    static void serversDown(Runnable steps) throws IOException {
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    /**
     * The requests in the app's Volley queue, which outlives the test: a test lets its own finish,
     * or an answer left undelivered would hold back the same request in the next test.
     */
    static Set<Object> requests() {
        try {
            Field queue = MySingleton.class.getDeclaredField("sRequestQueue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            synchronized (requests) {
                return new HashSet<Object>(requests);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As WebViewLogin's success path: the user from the id token's payload, kept in the app and its prefs. */
    static String signIn(String name) {
        String sub = "u-" + name + "-" + System.nanoTime();
        String json = "{\"sub\":\"" + sub + "\",\"id_token\":\"" + Identity.idToken(sub, name, 3600)
                + "\",\"refresh_token\":\"r\",\"expires_in\":3600000,\"loginTime\":" + System.currentTimeMillis() + "}";
        KTAPP.get().setUser(new Gson().fromJson(json, User.class));
        KTAPP.get().getSharedPreferences(WebViewLogin.USER_DETAILS, Context.MODE_PRIVATE).edit().putString("userDetail", json).apply();
        return sub;
    }
}
