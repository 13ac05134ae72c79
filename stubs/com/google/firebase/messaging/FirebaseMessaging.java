// Stand-in for Firebase's FirebaseMessaging (Google's servers are out of reach): keeps the topics
// subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Any topic name is kept, unlike Firebase, which throws IllegalArgumentException for an
        // invalid one.
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
