// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (push
// service, not to be had here). A plain stand-in: topic subscriptions are only recorded, and
// getSubscribedTopics (the stand-in's own) shows them.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Messaging of this process's Firebase (a new process starts with no topics). */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        // As the SDK does, the old form "/topics/<name>" names the topic <name>.
        topics.add(topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }
}
