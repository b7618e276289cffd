package com.renvofen.malayalamtalkies;

import com.android.volley.RequestQueue;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.util.MySingleton;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Robolectric gives each test a new application but keeps static fields: drop the old ones. */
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
}
