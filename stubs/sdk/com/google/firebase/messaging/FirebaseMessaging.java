// Stand-in for Firebase's FirebaseMessaging: topic subscriptions (names without "/topics/") kept in SharedPreferences "firebase_messaging" (string set "topics") when FirebaseApp knows the application Context, else in memory.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging";
    private static final String KEY_TOPICS = "topics";
    private static final String TOPIC_PREFIX = "/topics/";
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final Set<String> mTopics = new LinkedHashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        update(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        update(topic, false);
    }

    /**
     * Only records the topic locally and checks no name pattern, whereas the library validates the
     * name and subscribes with the server in the background.
     */
    private synchronized void update(String topic, boolean subscribe) {
        if (topic.startsWith(TOPIC_PREFIX)) {
            topic = topic.substring(TOPIC_PREFIX.length());
        }
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            if (subscribe) {
                mTopics.add(topic);
            } else {
                mTopics.remove(topic);
            }
            return;
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> topics = new LinkedHashSet<String>(prefs.getStringSet(KEY_TOPICS, mTopics));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
    }
}
