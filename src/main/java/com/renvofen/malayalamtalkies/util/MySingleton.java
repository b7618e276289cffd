package com.renvofen.malayalamtalkies.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley queues: the main one, a general one (tokens, banners) and one for the
 * video gallery.
 */
public class MySingleton {

    private static MySingleton sInstance;
    private static RequestQueue sRequestQueue;
    private static RequestQueue sGeneralRequestQueue;
    private static RequestQueue sGeneralRequestQueueVideo;

    private MySingleton(Context context) {
        Context appContext = context.getApplicationContext();
        sRequestQueue = Volley.newRequestQueue(appContext);
        sGeneralRequestQueue = Volley.newRequestQueue(appContext);
        sGeneralRequestQueueVideo = Volley.newRequestQueue(appContext);
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MySingleton(context);
        }
        return sInstance;
    }

    public static <T> void addToRequestQueue(Request<T> req) {
        sRequestQueue.add(req);
    }

    public static <T> void addToGenearlRequestQueue(Request<T> req) {
        sGeneralRequestQueue.add(req);
    }

    public static <T> void addToGenearlRequestQueueVideo(Request<T> req) {
        sGeneralRequestQueueVideo.add(req);
    }
}
